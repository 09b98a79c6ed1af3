/*
 * Robolectric tests that run a TaFragment in TaActivity through FragmentHost and check what
 * reaches JavaScript. They cover launch props, key, intent and interaction events, back presses,
 * lifecycle calls to the ad SDK, configuration broadcasts, listener cleanup on the shared React
 * host and permission callbacks. Each test builds its own host from the build props given by
 * buildProps.
 */
package com.quadevia.tabridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReadableMap;

import net.nativo.sdk.NativoSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaFragmentTest {

    /**
     * densityDPI 1 and url "from-build" are there to be overridden. The launch test expects 160
     * from the device and the intent's link instead.
     */
    private static Bundle buildProps() {
        Bundle build = new Bundle();
        build.putString("appVersionName", "1.0");
        build.putString("language", "en");
        build.putString("url", "from-build");
        build.putDouble("densityDPI", 1);
        // This host matches the link used in the launch test.
        build.putString("universalLinks", "links.example.com");
        build.putString("androidUrlSchema", "testapp");
        return build;
    }

    @Test
    public void launchPropsLayerBuildOptionalDeviceAndIntentUrl() {
        // The optional "it" must win over the build props' "en".
        Bundle optional = new Bundle();
        optional.putString("language", "it");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example.com/a"));
        new FragmentHost(new TaFragment().setBuildProps(buildProps()).setOptionalProps(optional), link);

        // The second runApplication argument is the app parameters map, whose initialProps hold
        // the merged launch props.
        ReadableMap appParams = (ReadableMap) FragmentHost.lastCall("AppRegistry", "runApplication").args.get(1);
        ReadableMap props = appParams.getMap("initialProps");
        assertEquals("it", props.getString("language"));
        // 160 is Robolectric's default density, and it replaces the build value 1.
        assertEquals(160, props.getInt("densityDPI"));
        // The intent's link replaces "from-build".
        assertEquals("https://links.example.com/a", props.getString("url"));
        assertEquals("1.0", props.getString("appVersionName"));
        assertFalse(props.getBoolean("isKindle"));
    }

    @Test
    public void keysIntentsAndInteractionReachJavaScript() {
        FragmentHost host = new FragmentHost(new TaFragment().setBuildProps(buildProps()), new Intent());

        host.fragment.keyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // 66 is KEYCODE_ENTER, so the event map carries the raw key code.
        assertEquals(66, ((ReadableMap) FragmentHost.awaitEvent("onKeyDown").args.get(1)).getInt("keyCode"));
        host.fragment.keyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertEquals(KeyEvent.KEYCODE_A, ((ReadableMap) FragmentHost.awaitEvent("onKeyUp").args.get(1)).getInt("keyCode"));

        // The extras include a token and a framework-prefixed key, so the test can check what the
        // built url keeps and drops.
        Intent extras = new Intent().putExtra("path", "article").putExtra("id", "7").putExtra("token", "t0k3n").putExtra("android.intent.extra.X", "no");
        host.fragment.handleNewIntent(extras);
        String url = ((ReadableMap) FragmentHost.awaitEvent("onNewIntent").args.get(1)).getString("url");
        // The url is built from the schema "testapp" with the path extra as host, and each extra
        // becomes a query pair followed by "&". The android.intent key is left out.
        assertTrue(url, url.startsWith("testapp://article/?") && url.contains("path=article&") && url.contains("id=7&"));
        assertFalse(url, url.contains("android.intent"));
        // The props go to this app only, and stay out of the log
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), sent.get(sent.size() - 1).getPackage());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, String.valueOf(item.msg).contains("t0k3n"));
        }

        // onUserInteraction must emit onUserInteract.
        host.fragment.onUserInteraction();
        assertNotNull(FragmentHost.awaitEvent("onUserInteract"));
    }

    @Test
    public void intentWithoutLinkOrDataIsNotSentButStillReachesReact() {
        FragmentHost host = new FragmentHost(new TaFragment().setBuildProps(buildProps()), new Intent());
        // Neither extras without pSetup nor a link outside universalLinks may emit onNewIntent.
        host.fragment.handleNewIntent(new Intent().putExtra("machine", "m"));
        host.fragment.handleNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example.com/a")));
        // React Native itself hands the link on as its "url" event
        assertEquals("https://other.example.com/a", ((ReadableMap) FragmentHost.awaitEvent("url").args.get(1)).getString("url"));
        assertEquals(null, FragmentHost.lastEvent("onNewIntent"));

        // Adding pSetup to the same extras is enough for them to be sent.
        host.fragment.handleNewIntent(new Intent().putExtra("machine", "m").putExtra("pSetup", "p"));
        assertNotNull(FragmentHost.awaitEvent("onNewIntent"));
    }

    @Test
    public void aDestroyedFragmentLeavesNoListenerOnTheSharedHost() {
        FragmentHost host = new FragmentHost(new TaFragment().setBuildProps(buildProps()), new Intent());
        ReactInstanceManager manager = host.fragment.getReactNativeHost().getReactInstanceManager();
        // The instance manager outlives fragments, so its listener list is read by reflection
        // before and after the replace. Equal sizes mean the old fragment took back what it added.
        Collection<?> listeners = ReflectionHelpers.getField(manager, "mReactInstanceEventListeners");
        int registered = listeners.size();
        host.controller.get().getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new TaFragment().setBuildProps(buildProps())).commitNow();
        assertEquals(registered, listeners.size());
    }

    @Test
    public void backGoesToReact() {
        FragmentHost host = new FragmentHost(new TaFragment().setBuildProps(buildProps()), new Intent());
        // The dispatcher hands back to React as hardwareBackPress, and the activity keeps running.
        host.controller.get().getOnBackPressedDispatcher().onBackPressed();
        assertNotNull(FragmentHost.awaitEvent("hardwareBackPress"));
        assertFalse(host.controller.get().isFinishing());
    }

    @Test
    public void lifecycleReachesTheAdSdkAndConfigurationIsBroadcast() {
        // NativoSDK.calls is a static list that lasts across tests, so it is emptied first.
        NativoSDK.calls.clear();
        FragmentHost host = new FragmentHost(new TaFragment().setBuildProps(buildProps()), new Intent());
        // setup() already ran create and resume, so pause adds onPause after init and onResume.
        host.controller.pause();
        Configuration landscape = new Configuration(host.controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Calling the activity directly must forward the config to the SDK and broadcast it with
        // the action "onConfigurationChanged" and extra "newConfig".
        host.controller.get().onConfigurationChanged(landscape);

        assertEquals(List.of("init", "onResume", "onPause", "onConfigurationChanged"), NativoSDK.calls);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals("onConfigurationChanged", broadcast.getAction());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, ((Configuration) broadcast.getParcelableExtra("newConfig")).orientation);
    }

    @Test
    public void permissionResultGoesToTheListenerOnce() {
        FragmentHost host = new FragmentHost(new TaFragment().setBuildProps(buildProps()), new Intent());
        List<Integer> results = new ArrayList<>();
        String[] permissions = {"android.permission.CAMERA"};
        // Request code 7 is registered with a listener that records each code it gets.
        host.fragment.requestPermissions(permissions, 7, (code, perms, grants) -> results.add(code));
        host.fragment.onRequestPermissionsResult(7, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The result is delivered twice but recorded once, because the listener is dropped after
        // the first result.
        host.fragment.onRequestPermissionsResult(7, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(7), results);
        // The fake result does not grant anything: checkSelfPermission still reports a non-zero
        // value, which means not granted.
        assertTrue(host.fragment.checkSelfPermission("android.permission.CAMERA") != 0);
    }
}
