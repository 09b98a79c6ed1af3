/*
 * The constructor clears the React host and the recorded bridge traffic, then builds and starts
 * the activity. It commits the fragment synchronously and blocks until runApplication shows up in
 * JsBridge.calls. Tests then read calls and emitted events from that one list. Its lookups scan it
 * to the end, so the newest match wins.
 */
package com.quadevia.tabridge;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import standin.reactnative.JsBridge;
import standin.reactnative.JsBridge.JsCall;
import standin.reactnative.JsBridge.JsPromise;

/**
 * Adds a TaFragment to a TaActivity as a host app does, waits until React Native runs the app,
 * and plays the JavaScript side through the stand-in.
 */
public class FragmentHost {
    public final ActivityController<TaActivity> controller;
    public final TaFragment fragment;

    public FragmentHost(TaFragment fragment, Intent intent) {
        // Both resets come before the activity is built, so nothing left by an earlier test is
        // present when this fragment starts.
        TaReactNative.destroy();
        JsBridge.reset();
        this.fragment = fragment;
        controller = Robolectric.buildActivity(TaActivity.class, intent).setup();
        // commitNow adds the fragment at once, so its React start is under way before the wait
        // below.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The test fails here if runApplication is not recorded within the 10 000 ms given to
        // pump.
        assertTrue(JsBridge.pump(() -> lastCall("AppRegistry", "runApplication") != null, 10_000));
    }

    public ReactContext reactContext() {
        // This is null until the React instance has started, and the constructor's wait is what
        // makes it ready.
        return fragment.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    public ReactRootView rootView() {
        return (ReactRootView) fragment.getView();
    }

    /** Calls a module method as JavaScript does and waits until its promise settles. */
    public JsPromise call(String module, String method, Object... args) {
        // The varargs become the argument list in their given order.
        JsPromise promise = JsBridge.callNativeModule(reactContext(), module, method, Arrays.asList(args));
        assertTrue(module + "." + method + " settles", JsBridge.pump(promise::settled, 10_000));
        return promise;
    }

    public static JsCall lastCall(String module, String method) {
        // The whole list is scanned and each match overwrites the last one, so the latest call is
        // returned. It returns null when nothing matches.
        JsCall last = null;
        for (JsCall call : JsBridge.calls) {
            if (call.module.equals(module) && call.method.equals(method)) {
                last = call;
            }
        }
        return last;
    }

    /** The last device event of that name that reached JavaScript, after waiting for it. */
    public static JsCall awaitEvent(String name) {
        // The pump result is ignored, so on timeout this returns null instead of failing, and the
        // callers assert on it.
        JsBridge.pump(() -> lastEvent(name) != null, 5_000);
        return lastEvent(name);
    }

    public static JsCall lastEvent(String name) {
        JsCall last = null;
        for (JsCall call : JsBridge.calls) {
            // An event is recorded as an "emit" call whose first argument is the event name. The
            // module is not checked.
            if (call.method.equals("emit") && name.equals(call.args.get(0))) {
                last = call;
            }
        }
        return last;
    }
}
