/*
 * Tests the WebAnalytics native module, which loads the given HTML into its own WebView and passes
 * analytics calls to that page as JavaScript. Each test first starts web mode and waits until the
 * module's wb field holds the WebView. It then acts as the page engine through the view's
 * WebViewClient, reporting a finished page or a link request, and reads the scripts the module
 * evaluates from Robolectric's WebView shadow.
 */
package com.quadevia.webanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.facebook.react.bridge.ReactContext;
import com.quadevia.tabridge.FragmentHost;
import com.quadevia.tabridge.TaFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.reactnative.JsBridge;
import standin.reactnative.JsBridge.JsPromise;

@RunWith(RobolectricTestRunner.class)
public class WebAnalyticsModuleTest {

    private FragmentHost host;
    private WebView page;
    private JsPromise initialized;

    /**
     * The initializeWebMode promise is kept unsettled so a test can watch it settle. The WebView
     * is read by reflection and appears only after pumping.
     */
    @Before
    public void initializeWebMode() {
        Bundle build = new Bundle();
        build.putString("appVersionName", "1.0");
        host = new FragmentHost(new TaFragment().setBuildProps(build), new Intent());
        initialized = JsBridge.callNativeModule(host.reactContext(), "WebAnalytics", "initializeWebMode", List.of("<html>ga</html>"));
        Object module = host.reactContext().getCatalystInstance().getNativeModule("WebAnalytics");
        JsBridge.pump(() -> ReflectionHelpers.getField(module, "wb") != null, 5_000);
        page = ReflectionHelpers.getField(module, "wb");
    }

    /** The next script the module gives the page, after the action. */
    private String scriptAfter(Runnable action) {
        String before = shadowOf(page).getLastEvaluatedJavascript();
        action.run();
        // Waits up to 2_000 for a different script object than the one held before the action. If
        // none arrives, it returns null, which the tests use to assert that nothing was sent.
        JsBridge.pump(() -> shadowOf(page).getLastEvaluatedJavascript() != before, 2_000);
        String script = shadowOf(page).getLastEvaluatedJavascript();
        return script == before ? null : script;
    }

    /** Decodes each quoted argument as the page's decodeURIComponent does; none holds a raw quote. */
    private static List<String> arguments(String script) throws Exception {
        // Accepts only name('a') or name('a', 'b') where no argument holds a quote or backslash,
        // so the check fails if the module leaves such characters unencoded.
        Matcher call = Pattern.compile("\\w+\\('([^'\\\\]*)'(?:, '([^'\\\\]*)')?\\)").matcher(script);
        assertTrue(script, call.matches());
        return Arrays.asList(URLDecoder.decode(call.group(1), "UTF-8"), call.group(2) == null ? null : URLDecoder.decode(call.group(2), "UTF-8"));
    }

    /** The page engine reports the page loaded. */
    private void finishPage() {
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://localhost/");
    }

    private boolean navigate(String url) {
        // The proxy answers getUrl with the parsed URL, and the client's boolean says whether it
        // intercepted the request.
        WebResourceRequest request = ReflectionHelpers.createDelegatingProxy(WebResourceRequest.class, new Object() {
            public Uri getUrl() {
                return Uri.parse(url);
            }
        });
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request);
    }

    @Test
    public void pageLoadSettlesInitialization() {
        assertEquals("<html>ga</html>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        // The promise stays open after the HTML is loaded and resolves only once onPageFinished is
        // reported.
        assertFalse(initialized.settled());
        finishPage();
        assertTrue(JsBridge.pump(initialized::settled, 5_000));
        assertTrue(initialized.resolved());
        assertTrue(host.call("WebAnalytics", "debugMode", true).resolved());
    }

    @Test
    public void withoutAnActivityInitializationRejectsAndDebugModeStillSettles() {
        ReactContext context = host.reactContext();
        // The context is kept in a local before the activity is paused, stopped and destroyed.
        // After that, initializeWebMode rejects while debugMode still resolves.
        host.controller.pause().stop().destroy();
        JsPromise again = JsBridge.callNativeModule(context, "WebAnalytics", "initializeWebMode", List.of("<html></html>"));
        JsPromise debug = JsBridge.callNativeModule(context, "WebAnalytics", "debugMode", List.of(true));
        assertTrue(JsBridge.pump(() -> again.settled() && debug.settled(), 5_000));
        assertFalse(again.resolved());
        assertTrue(debug.resolved());
    }

    @Test
    public void storedCookiesAreHandedBackOnlyWhilePersisted() {
        assertTrue(navigate("local://store_cookies?cookies=a%3Db"));
        assertEquals(null, scriptAfter(() -> finishPage()));

        host.call("WebAnalytics", "persistCookies", true);
        // Only the cookies key is used: %3D and %27 decode to _ga=GA1'x, which the script passes
        // as '_ga=GA1\'x' with the quote escaped.
        assertTrue(navigate("local://store_cookies?x=1&cookies=_ga%3DGA1%27x"));
        assertEquals("loadGA4Cookies('_ga=GA1\\'x')", scriptAfter(() -> finishPage()));

        // Turning persistence off and on again between page loads drops the earlier cookies. An
        // ordinary https link is not intercepted.
        host.call("WebAnalytics", "persistCookies", false);
        finishPage();
        host.call("WebAnalytics", "persistCookies", true);
        assertEquals(null, scriptAfter(() -> finishPage()));
        assertFalse(navigate("https://example.com/"));
    }

    @Test
    public void instancesAreAddedWithDebugModeAndUserAndRemoved() throws Exception {
        // debugMode and setUserId, set beforehand, reach the instance config as debug_mode true
        // and user_id next to measurementId. Removal sends only the instance name.
        host.call("WebAnalytics", "debugMode", true);
        host.call("WebAnalytics", "setUserId", "user-1");
        List<String> added = arguments(scriptAfter(() -> host.call("WebAnalytics", "addInstance", Map.of("name", "ga", "measurementId", "G-1"))));
        assertEquals("ga", added.get(0));
        JSONObject config = new JSONObject(added.get(1));
        assertEquals("G-1", config.getString("measurementId"));
        assertTrue(config.getBoolean("debug_mode"));
        assertEquals("user-1", config.getString("user_id"));

        assertEquals("deleteProject('ga')", scriptAfter(() -> host.call("WebAnalytics", "removeInstance", "ga")));
    }

    @Test
    public void eventsAndViewsReachThePageAsTheSameJson() throws Exception {
        Map<String, Object> data = new LinkedHashMap<>();
        // The title mixes an apostrophe, backslash, double quotes, percent, plus and a non-ASCII
        // letter, so the JSON must be encoded to pass the argument check and still decode to the
        // same text.
        data.put("title", "it's \\ \"100%\" + más");
        data.put("count", 2.5);
        data.put("nested", Map.of("list", Arrays.asList(1.0, "x", null, true)));
        JSONObject expected = new JSONObject("{\"title\":\"it's \\\\ \\\"100%\\\" + más\",\"count\":2.5,\"nested\":{\"list\":[1,\"x\",null,true]}}");

        List<String> event = arguments(scriptAfter(() -> host.call("WebAnalytics", "logEvent", "read", data)));
        assertEquals("read", event.get(0));
        assertEquals(expected.toString(), new JSONObject(event.get(1)).toString());

        // logPageView and logScreenView send the same JSON as their only argument, with no event
        // name.
        String pageView = scriptAfter(() -> host.call("WebAnalytics", "logPageView", data));
        assertTrue(pageView.startsWith("logPageView('"));
        assertEquals(expected.toString(), new JSONObject(arguments(pageView).get(0)).toString());

        String screenView = scriptAfter(() -> host.call("WebAnalytics", "logScreenView", data));
        assertTrue(screenView.startsWith("logScreenView('"));
        assertEquals(expected.toString(), new JSONObject(arguments(screenView).get(0)).toString());
    }
}
