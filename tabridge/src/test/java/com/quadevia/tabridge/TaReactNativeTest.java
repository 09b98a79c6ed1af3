/*
 * Checks that a fragment's bridge comes up with the ActivityStarter, Notifications and
 * WebAnalytics modules, and how TaReactNative picks the JavaScript bundle for a new React context.
 * The stored bundle path is used only when the stored version equals the version the host is asked
 * for and the file still exists. In every other case the assets bundle is loaded. Each bundle
 * check starts from a fresh TaReactNative and JsBridge, so a host from an earlier step cannot
 * answer.
 */
package com.quadevia.tabridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.CatalystInstance;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.reactnative.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class TaReactNativeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void packagesListedInAssetsRegisterTheBridgeModules() {
        Bundle build = new Bundle();
        build.putString("appVersionName", "1.0");
        CatalystInstance bridge = new FragmentHost(new TaFragment().setBuildProps(build), new Intent()).reactContext().getCatalystInstance();
        assertNotNull(bridge.getNativeModule("ActivityStarter"));
        assertNotNull(bridge.getNativeModule("Notifications"));
        assertNotNull(bridge.getNativeModule("WebAnalytics"));
    }

    /**
     * Destroys the shared TaReactNative first, because getHost keeps returning the existing host
     * whatever version it is given. It then starts a context and pumps, with a limit of 10_000,
     * until JsBridge records which bundle was loaded. It returns that path, or null if none was
     * recorded in time.
     */
    private static String loadedBundle(Application app, String versionName) {
        TaReactNative.destroy();
        JsBridge.reset();
        TaReactNative.getInstance().getHost(app, versionName).getReactInstanceManager().createReactContextInBackground();
        JsBridge.pump(() -> JsBridge.loadedBundle != null, 10_000);
        return JsBridge.loadedBundle;
    }

    @Test
    public void storedBundleIsUsedOnlyForItsAppVersionWhileItsFileExists() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File bundle = folder.newFile("index.android.bundle");
        TaReactNative.setBundleName(app, bundle.getPath());
        TaReactNative.setBundleVersion(app, "2.0");
        assertEquals(bundle.getPath(), loadedBundle(app, "2.0"));

        ReactNativeHost host = TaReactNative.getInstance().getHost(app, "2.0");
        assertSame(host, TaReactNative.getInstance().getHost(app, "3.0"));
        // Asking for 3.0 against a stored 2.0 loads the assets bundle, replaces the host and
        // clears the stored bundle name.
        assertEquals("assets://index.android.bundle", loadedBundle(app, "3.0"));
        assertNotSame(host, TaReactNative.getInstance().getHost(app, "3.0"));
        assertEquals("", TaReactNative.getBundleName(app));

        TaReactNative.setBundleName(app, bundle.getPath());
        bundle.delete();
        assertEquals("assets://index.android.bundle", loadedBundle(app, "2.0"));
    }
}
