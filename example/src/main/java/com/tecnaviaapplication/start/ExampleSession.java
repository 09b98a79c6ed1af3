/*
 * Drives the example app under Robolectric from a script on standard input. It starts MainActivity
 * and waits for React Native to come up. Then, for each line, it performs an Android action or a
 * native module call, and prints what reached JavaScript, the ad SDK, broadcasts and the analytics
 * WebView. After every line it pumps until each pending promise has settled, waits again for the
 * current React context, and reports. The counters kept into the recorded lists make each report
 * show only what is new since the previous one.
 */
package com.tecnaviaapplication.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.facebook.react.bridge.ReactContext;
import com.quadevia.tabridge.TaReactNative;
import com.tecnaviaapplication.MainActivity;

import net.nativo.sdk.NativoSDK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import standin.reactnative.JsBridge;
import standin.reactnative.JsBridge.JsCall;
import standin.reactnative.JsBridge.JsPromise;

/**
 * The example app's session: one line of standard input is one action of the JavaScript side or
 * of Android, and what comes back is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleSession {

    /**
     * Kept so that actions can hand the activity new intents and configuration changes, and so
     * that report can ask whether it is finishing.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Promises from module calls that are not yet printed, each with the Module.method that made
     * it; insertion order keeps the report in call order.
     */
    private final Map<JsPromise, String> pending = new LinkedHashMap<>();
    /**
     * How many entries of JsBridge.calls, NativoSDK.calls and the application's broadcast intents
     * have been printed so far; report resumes from each of them.
     */
    private int calls, adCalls, broadcasts;
    /**
     * The script last seen in the WebView, compared by reference in report.
     */
    private String lastScript;
    /**
     * Set the first time the activity is seen finishing, so the notice prints only once.
     */
    private boolean finishing;

    @Test
    public void run() throws Exception {
        // setup takes MainActivity through creation to resumed and visible, and onCreate adds the
        // TaFragment along the way.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        awaitApp();
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without being echoed or followed
            // by a report.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                act(line);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            // Stops once every pending promise has settled, or after about three seconds. With
            // nothing pending, allMatch over the empty set is true, so it returns after one round.
            JsBridge.pump(() -> pending.keySet().stream().allMatch(JsPromise::settled), 3_000);
            // Waiting again covers lines after which the host's React context is replaced.
            awaitApp();
            report();
        }
    }

    /**
     * Waits until React Native has set up the current host's context (after a restart, the new
     * one), run the app and told its listeners, such as the fragment that the modules call.
     */
    private static void awaitApp() {
        // Runs what the last action posted to the main looper before the context is looked at.
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to ten seconds for the host to have a current context.
        JsBridge.pump(() -> reactContext() != null, 10_000);
        // A task queued on the native modules thread counts this down, which shows that the setup
        // work queued before it has finished.
        CountDownLatch setUp = new CountDownLatch(1);
        // the context is set up on the native modules thread, which then posts to the listeners
        reactContext().runOnNativeModulesQueueThread(setUp::countDown);
        JsBridge.pump(() -> setUp.getCount() == 0, 3_000);
        // This final idle runs what the native modules thread posted to the main looper, such as
        // the listener calls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void act(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        Activity activity = controller.get();
        switch (words[0]) {
            case "key":
                String[] key = rest.split("\\s+");
                // "key up 24" sends ACTION_UP with key code 24; any first word other than up sends
                // ACTION_DOWN. A missing code throws, and run prints the error.
                int action = key[0].equals("up") ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN;
                activity.dispatchKeyEvent(new KeyEvent(action, Integer.parseInt(key[1])));
                break;
            case "intent":
                // An Intent with no action that carries only the JSON object's entries as string
                // extras.
                Intent extras = new Intent();
                JSONObject values = new JSONObject(rest);
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String name = keys.next();
                    extras.putExtra(name, values.getString(name));
                }
                // Delivered to the running activity's onNewIntent.
                controller.newIntent(extras);
                break;
            case "link":
                // A deep link: ACTION_VIEW with the rest of the line as the URI.
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
                break;
            case "interact":
                activity.onUserInteraction();
                break;
            case "focus":
                activity.onWindowFocusChanged(Boolean.parseBoolean(rest));
                break;
            case "back":
                // Going through the OnBackPressedDispatcher lets registered callbacks take the
                // press before the activity's default handling.
                controller.get().getOnBackPressedDispatcher().onBackPressed();
                break;
            case "rotate":
                Configuration config = new Configuration(activity.getResources().getConfiguration());
                // Landscape becomes portrait; any other orientation, undefined included, becomes
                // landscape.
                config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
                // Robolectric either recreates the activity or calls onConfigurationChanged,
                // depending on the changes the manifest says the activity handles.
                controller.configurationChange(config);
                break;
            case "page":
                // Calls the WebViewClient directly, as if the analytics page had finished loading
                // a fixed local URL; nothing is actually loaded.
                shadowOf(analyticsPage()).getWebViewClient().onPageFinished(analyticsPage(), "http://localhost/");
                break;
            case "navigate":
                // Only getUrl is backed by the anonymous object, and it answers with the rest of
                // the line.
                WebResourceRequest request = ReflectionHelpers.createDelegatingProxy(WebResourceRequest.class, new Object() {
                    public Uri getUrl() {
                        return Uri.parse(rest);
                    }
                });
                boolean handled = shadowOf(analyticsPage()).getWebViewClient().shouldOverrideUrlLoading(analyticsPage(), request);
                System.out.println("  navigation kept by the app: " + handled);
                break;
            default:
                // Any other first word is taken as Module.method.
                callModule(words[0], rest);
        }
    }

    /** Module.method followed by its arguments in JSON, as JavaScript passes them. */
    private void callModule(String name, String arguments) throws Exception {
        int dot = name.indexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException("unknown action " + name);
        }
        List<Object> args = new ArrayList<>();
        // Wrapping the text in brackets reads it as an argument list: "a", 2 becomes ["a", 2]. An
        // empty rest gives no arguments.
        JSONArray json = new JSONArray("[" + arguments + "]");
        for (int i = 0; i < json.length(); i++) {
            args.add(plain(json.get(i)));
        }
        // Only methods that take a promise return one, so other calls are not tracked in pending.
        JsPromise promise = JsBridge.callNativeModule(reactContext(), name.substring(0, dot), name.substring(dot + 1), args);
        if (promise != null) {
            pending.put(promise, name);
        }
    }

    /**
     * Converts org.json values into the values JsBridge passes on. JSONObject.NULL becomes null,
     * and every number becomes a Double, so 2 becomes 2.0. Arrays become lists and objects become
     * insertion-ordered maps, converted recursively. Strings and booleans pass through unchanged.
     */
    private static Object plain(Object json) throws Exception {
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof Number) {
            return ((Number) json).doubleValue();
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        } else if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        return json;
    }

    /**
     * The current context of the host that TaReactNative keeps for the application; it is null
     * until React Native has built one, which is what awaitApp waits for.
     */
    private static ReactContext reactContext() {
        return TaReactNative.getInstance().getHost(RuntimeEnvironment.getApplication(), null).getReactInstanceManager().getCurrentReactContext();
    }

    /**
     * Reads the WebAnalytics module's private wb field by reflection; that module must be
     * registered, or the call on a null module throws.
     */
    private static WebView analyticsPage() {
        WebView page = ReflectionHelpers.getField(reactContext().getCatalystInstance().getNativeModule("WebAnalytics"), "wb");
        if (page == null) {
            throw new IllegalStateException("no page: call WebAnalytics.initializeWebMode first");
        }
        return page;
    }

    /** Prints what came back since the last report. */
    private void report() {
        // Callback entries are not printed themselves; their results appear in the promise lines
        // below.
        for (; calls < JsBridge.calls.size(); calls++) {
            JsCall call = JsBridge.calls.get(calls);
            if (!call.module.equals("callback")) {
                System.out.println("  JS <- " + call);
            }
            // After runApplication, the report also shows which bundle React Native asked to load.
            if (call.module.equals("AppRegistry") && call.method.equals("runApplication")) {
                System.out.println("  bundle: " + JsBridge.loadedBundle);
            }
        }
        // Settled promises are printed once and removed, while the rest wait for a later report.
        for (Iterator<Map.Entry<JsPromise, String>> it = pending.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<JsPromise, String> entry = it.next();
            if (entry.getKey().settled()) {
                System.out.println("  " + entry.getValue() + ": " + entry.getKey());
                it.remove();
            }
        }
        for (; adCalls < NativoSDK.calls.size(); adCalls++) {
            System.out.println("  ad SDK <- " + NativoSDK.calls.get(adCalls));
        }
        if (!finishing && controller.get().isFinishing()) {
            finishing = true;
            System.out.println("  activity finishing");
        }
        // The list of broadcast intents keeps growing over the whole run, and the counter skips
        // the ones already printed.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (; broadcasts < sent.size(); broadcasts++) {
            System.out.println("  broadcast " + sent.get(broadcasts).getAction());
        }
        try {
            // analyticsPage throws until a page exists, and the catch below turns that into
            // silence.
            String script = shadowOf(analyticsPage()).getLastEvaluatedJavascript();
            if (script != null && script != lastScript) {
                System.out.println("  WebView <- " + script);
            }
            lastScript = script;
        } catch (RuntimeException noPageYet) {
            // nothing to show before WebAnalytics.initializeWebMode
        }
    }
}
