/*
 * Drives the ActivityStarter native module through FragmentHost.call and checks whether each
 * call's promise resolves or rejects, and with what value. Every test starts a fragment whose
 * delegate records each handler it receives in handled, so the tests can tell which calls reached
 * the delegate and in what order. JUnit builds a new instance for every test method, so handled
 * starts empty each time. Numbers are passed as doubles, the form in which JavaScript numbers
 * reach a React Native module.
 */
package com.quadevia.tabridge.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.uimanager.UIManagerModule;
import com.quadevia.tabridge.FragmentHost;
import com.quadevia.tabridge.TaFragment;
import com.quadevia.tabridge.TaReactNative;
import com.quadevia.tabridge.listeners.TaFragmentDelegate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.reactnative.JsBridge;
import standin.reactnative.JsBridge.JsPromise;

@RunWith(RobolectricTestRunner.class)
public class ActivityStarterModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> handled = new ArrayList<>();

    /**
     * Accepts every URL and track action and always reports action mode as visible. recreate adds
     * "recreate", handleOpenUrl adds the URL and handleTrackAction adds the bundle's action value.
     * isActionModeVisible adds nothing.
     */
    private final TaFragmentDelegate delegate = new TaFragmentDelegate() {
        @Override
        public void recreate() {
            handled.add("recreate");
        }

        @Override
        public boolean handleOpenUrl(String url) {
            handled.add(url);
            return true;
        }

        @Override
        public boolean handleTrackAction(Bundle data) {
            handled.add(data.getString("action"));
            return true;
        }

        @Override
        public boolean isActionModeVisible() {
            return true;
        }
    };

    /**
     * Builds a fresh fragment host with appVersionName 1.0 as the only build prop and the
     * recording delegate attached.
     */
    private FragmentHost start() {
        Bundle build = new Bundle();
        build.putString("appVersionName", "1.0");
        return new FragmentHost(new TaFragment().setBuildProps(build).setDelegate(delegate), new Intent());
    }

    @Test
    public void bundleNameIsSavedAndRead() {
        FragmentHost host = start();
        assertTrue(host.call("ActivityStarter", "saveBundleName", "/data/bundle.js", "2.0").resolved());
        assertEquals(Map.of("bundleName", "/data/bundle.js", "bundleAppVersion", "2.0"), host.call("ActivityStarter", "getBundleName").value());
    }

    @Test
    public void initializeGlobalsGivesBuildConfigWithOptionalPropsWhenTheListenerHasNone() {
        // pSetup, machine and universalLinks match PSETUP, SERVER and UNIVERSAL_LINKS in the test
        // BuildConfig, and its DEBUG_MODE string "1" arrives as boolean true. isAddon and apiKey
        // come back as false and an empty string with this delegate.
        Map<?, ?> globals = (Map<?, ?>) start().call("ActivityStarter", "initializeGlobals").value();
        assertEquals("TEST", globals.get("pSetup"));
        assertEquals("test.example.com", globals.get("machine"));
        assertEquals("links.example.com", globals.get("universalLinks"));
        assertEquals(true, globals.get("debugMode"));
        assertEquals(false, globals.get("isAddon"));
        assertEquals("", globals.get("apiKey"));
    }

    @Test
    public void deviceQueriesAndRemovedCallsAnswer() {
        FragmentHost host = start();
        // isKindle rejects here instead of resolving, and so do startNewsmemory and
        // closeNativeNewsMemory.
        assertFalse(host.call("ActivityStarter", "isKindle").resolved());
        assertEquals(Map.of("locked", true, "orientation", "PORTRAIT"), host.call("ActivityStarter", "isOrientationLocked").value());
        assertFalse(host.call("ActivityStarter", "startNewsmemory", Map.of()).resolved());
        assertFalse(host.call("ActivityStarter", "closeNativeNewsMemory").resolved());
    }

    @Test
    public void drawableIsGivenAsBase64Png() {
        FragmentHost host = start();
        // A known drawable resolves to Base64 text starting with the asserted prefix, while an
        // unknown name rejects instead of resolving with an empty value.
        assertTrue(((String) host.call("ActivityStarter", "getBase64FromRes", "logo").value()).startsWith("iVBORw0KGgo"));
        assertFalse(host.call("ActivityStarter", "getBase64FromRes", "missing").resolved());
    }

    @Test
    public void assetsFolderIsCopiedOnceAndAMissingAssetLeavesNothing() throws Exception {
        FragmentHost host = start();
        String destination = folder.getRoot().getPath();
        // Copies the whole www asset folder into a www folder under the destination, keeping its
        // subfolders, and resolves with "done".
        assertEquals("done", host.call("ActivityStarter", "assetsCopy", "www", destination).value());
        File script = new File(destination, "www/js/app.js");
        assertEquals("console.log('www');\n", new String(Files.readAllBytes(script.toPath())));
        assertTrue(new File(destination, "www/index.html").isFile());

        // A second copy leaves an existing file alone: the edited script keeps its new text even
        // though "done" is returned again.
        Files.write(script.toPath(), "changed".getBytes());
        assertEquals("done", host.call("ActivityStarter", "assetsCopy", "www", destination).value());
        assertEquals("changed", new String(Files.readAllBytes(script.toPath())));

        // A name that is not in assets rejects and leaves no file behind at the destination.
        assertFalse(host.call("ActivityStarter", "assetsCopy", "missing.txt", destination).resolved());
        assertFalse(new File(destination, "missing.txt").exists());
    }

    @Test
    public void uiBlocksRunOnTheRootView() {
        FragmentHost host = start();
        ReactRootView root = host.rootView();
        List<Integer> touches = new ArrayList<>();
        // add returns true, so "&& false" makes the listener return false and leaves the event
        // unconsumed for the view's own handling.
        root.setOnTouchListener((v, event) -> touches.add(event.getAction()) && false);

        // One tap yields ACTION_DOWN (0) then ACTION_UP (1) on the view with that tag, and an
        // unknown tag such as 999 rejects.
        assertEquals("dispatched", host.call("ActivityStarter", "dispatchTap", (double) root.getRootViewTag(), 5.0, 5.0).value());
        assertEquals(List.of(0, 1), touches);
        assertFalse(host.call("ActivityStarter", "dispatchTap", 999.0, 5.0, 5.0).resolved());

        // focusable true is applied and "blockDescendants" maps to FOCUS_BLOCK_DESCENDANTS. "yes"
        // is not a boolean, so focusableInTouchMode is the only key in the returned error map. A
        // tag given as a string rejects the whole call.
        Object errors = host.call("ActivityStarter", "setCustomNativeProps",
                Map.of("tag", (double) root.getRootViewTag(), "focusable", true, "focusableInTouchMode", "yes", "descendantFocusability", "blockDescendants")).value();
        assertEquals(Set.of("focusableInTouchMode"), ((Map<?, ?>) errors).keySet());
        assertTrue(root.isFocusable());
        assertEquals(ViewGroup.FOCUS_BLOCK_DESCENDANTS, root.getDescendantFocusability());
        assertFalse(host.call("ActivityStarter", "setCustomNativeProps", Map.of("tag", "1")).resolved());

        // The root view's own handler sends a tap's end to JavaScript; a one-finger tap is filtered out
        List<String> jsTouches = new ArrayList<>();
        host.reactContext().getNativeModule(UIManagerModule.class).getEventDispatcher().addListener(event -> jsTouches.add(event.getEventName()));
        // setCustomOnTouch replaces the listener set above: after it, touches stays empty while
        // the tap is still dispatched. jsTouches.toString() serves as the failure message and
        // shows which events were seen.
        assertTrue(host.call("ActivityStarter", "setCustomOnTouch", Map.of("tag", (double) root.getRootViewTag(), "minPointers", 2.0)).resolved());
        touches.clear();
        assertEquals("dispatched", host.call("ActivityStarter", "dispatchTap", (double) root.getRootViewTag(), 5.0, 5.0).value());
        assertEquals(List.of(), touches);
        assertFalse(jsTouches.toString(), jsTouches.contains("topTouchEnd"));
        // With minPointers lowered to 1, the same one-finger tap reaches JavaScript as
        // topTouchEnd. A map without a tag rejects.
        assertTrue(host.call("ActivityStarter", "setCustomOnTouch", Map.of("tag", (double) root.getRootViewTag(), "minPointers", 1.0)).resolved());
        host.call("ActivityStarter", "dispatchTap", (double) root.getRootViewTag(), 5.0, 5.0);
        assertTrue(jsTouches.toString(), jsTouches.contains("topTouchEnd"));
        assertFalse(host.call("ActivityStarter", "setCustomOnTouch", Map.of()).resolved());
    }

    @Test
    public void handlersGoToTheFragmentDelegate() {
        FragmentHost host = start();
        // onClose and onTokenExpired resolve false and add nothing to handled. willOpenURL and
        // onTrackAction resolve with the delegate's true and are recorded in call order.
        // isActionModeVisible wraps its answer under "result".
        assertEquals(false, host.call("ActivityStarter", "onClose").value());
        assertEquals(true, host.call("ActivityStarter", "willOpenURL", "https://example.com").value());
        assertEquals(true, host.call("ActivityStarter", "onTrackAction", Map.of("action", "read")).value());
        assertEquals(false, host.call("ActivityStarter", "onTokenExpired").value());
        assertEquals(Map.of("result", true), host.call("ActivityStarter", "isActionModeVisible").value());
        assertEquals(List.of("https://example.com", "read"), handled);
    }

    @Test
    public void restartReactContextDestroysTheHostAndRecreates() {
        FragmentHost host = start();
        Object before = TaReactNative.getInstance();
        // The delegate's recreate can arrive after the promise settles, so the test pumps until it
        // is recorded. It then expects a new TaReactNative instance in place of the old one.
        assertTrue(host.call("ActivityStarter", "restartReactContext").resolved());
        JsBridge.pump(() -> handled.contains("recreate"), 5_000);
        assertEquals(List.of("recreate"), handled);
        assertNotSame(before, TaReactNative.getInstance());
    }
}
