/*
 * Drives MainActivity under Robolectric as the host and the page would. Building a Page runs the
 * full activity lifecycle, then keeps the bridge's WebView for shadow lookups. post and answer
 * together make one plugin call: post hands a Capacitor message to the androidBridge interface,
 * and answer steps the main looper until the reply script for that callback id is evaluated.
 * loaded, request and idle fake the load, request and looper events the WebView would otherwise
 * produce.
 */
package com.velnoto.staff;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The app as the host starts it, and the page's side of its bridge, as the WebView would call it. */
final class Page {
    /**
     * setup runs create, start, resume and visible, so the bridge and its WebView exist by the
     * next lines.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final WebView webView = activity.getBridge().getWebView();
    /**
     * Counts calls made through this Page, so each call gets its own callback id.
     */
    private int calls;

    /** Posts a call of the shell plugin through the `androidBridge` interface, as the page does. */
    String post(String method, String options) {
        // Pre-increment makes the first id "cb1", the second "cb2"; options go in as raw JSON text
        // and must already be valid JSON.
        String id = "cb" + ++calls;
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"VelnotoShell\",\"methodName\":\""
                        + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** The answer of call `id` as the page gets it from `window.Capacitor.fromNative(...)`. */
    JSONObject answer(String id) throws Exception {
        // One task at a time: what the app evaluates after the answer, such as events on pause, would hide it.
        for (int i = 0; i < 1000; i++) {
            // When the looper is idle, sleeping lets background threads post their work; each
            // round runs at most one task, so the wait is at most 1000 rounds, about ten seconds
            // when idle throughout.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // The id is matched with its quotes, so waiting for "cb1" is not fooled by a reply to
            // "cb10".
            if (js != null && js.startsWith("window.Capacitor.fromNative(") && js.contains("\"" + id + "\"")) {
                // The JSON argument lies between the first opening and the last closing
                // parenthesis of the call.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
        }
        throw new AssertionError("no answer to " + id);
    }

    JSONObject call(String method, String options) throws Exception {
        return answer(post(method, options));
    }

    /** A page of `url` finishes loading in the bridge's WebViewClient. */
    void loaded(String url) {
        // Robolectric's loadUrl only records the URL, so the client's onPageFinished is called by
        // hand to run what the bridge does after a load.
        webView.loadUrl(url);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    boolean barsVisible() {
        // Nonzero when any system bar type is still requested visible.
        return (activity.getWindow().getInsetsController().getRequestedVisibleTypes() & WindowInsets.Type.systemBars()) != 0;
    }

    static void idle() {
        // Runs the tasks due now on the main looper, so work the app posted takes effect before
        // the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebResourceRequest request(String url) {
        // Always a main-frame GET with no headers, as a top-level navigation would be.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
