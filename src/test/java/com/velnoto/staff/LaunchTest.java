/*
 * Checks what MainActivity does as it starts: which server the WebView loads (the default, a saved
 * one, or the default again when the saved value is empty), which links the bridge keeps in the
 * WebView, the full-screen window, bars hidden again on regained focus, and the asset error page
 * after a failed load. Each test builds a fresh activity through Page and reads the outcome from
 * Robolectric shadows, so preferences must be written before the Page is built for startup to see
 * them.
 */
package com.velnoto.staff;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchLoadsDefaultServerFullScreen() {
        Page p = new Page();
        Bridge bridge = p.activity.getBridge();
        // The loaded URL is the bare origin, with no trailing slash.
        assertEquals("https://main.shop.example", shadowOf(p.webView).getLastLoadedUrl());
        assertTrue(p.webView.getSettings().getUserAgentString().endsWith(" ShopdeskStaffApp/1.0.0"));
        // launchIntent gives false for a URL the WebView keeps loading and true for one the bridge
        // sends elsewhere, so only the server's own host stays in the app.
        assertFalse(bridge.launchIntent(Uri.parse("https://main.shop.example/orders")));
        assertTrue(bridge.launchIntent(Uri.parse("https://other.example/")));
        assertFalse(p.barsVisible());
        // Short-edges mode lets the page draw under a display cutout, which is why the cutout
        // reaches the page as a safe-area value in PageTest.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                p.activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertEquals(ShellPlugin.BAR_COLOR, ((ColorDrawable) p.activity.getWindow().getDecorView().getBackground()).getColor());
    }

    @Test
    public void launchLoadsSavedServerAndOnlyItsHost() {
        // commit writes at once, so the activity built next reads the saved server.
        RuntimeEnvironment.getApplication().getSharedPreferences("velnoto_shell", 0).edit()
                .putString("server", "https://pos.example.com:8443").commit();
        Page p = new Page();
        assertEquals("https://pos.example.com:8443", shadowOf(p.webView).getLastLoadedUrl());
        // The port is part of what is kept; with a saved server, the default host is sent out like
        // any other.
        assertFalse(p.activity.getBridge().launchIntent(Uri.parse("https://pos.example.com:8443/sale")));
        assertTrue(p.activity.getBridge().launchIntent(Uri.parse("https://main.shop.example/")));
    }

    @Test
    public void savedEmptyServerCountsAsUnset() {
        // An empty saved server is treated as if none was saved.
        RuntimeEnvironment.getApplication().getSharedPreferences("velnoto_shell", 0).edit().putString("server", "").commit();
        assertEquals("https://main.shop.example", shadowOf(new Page().webView).getLastLoadedUrl());
    }

    @Test
    public void regainedFocusHidesBarsAgain() {
        Page p = new Page();
        // Shows the bars as a swipe by the user would, so the next step has something to undo.
        p.activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        assertTrue(p.barsVisible());
        p.activity.onWindowFocusChanged(true);
        assertFalse(p.barsVisible());
    }

    @Test
    public void unreachableServerShowsErrorPageFromAssets() throws Exception {
        Page p = new Page();
        String errorUrl = p.activity.getBridge().getErrorUrl();
        assertTrue(errorUrl.endsWith("/error.html"));
        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP; the request is for the main frame,
        // which is what makes the bridge switch pages.
        shadowOf(p.webView).getWebViewClient().onReceivedError(p.webView, Page.request("https://main.shop.example/"),
                new WebResourceError() {
                    @Override public int getErrorCode() { return -2; }
                    @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
                });
        assertEquals(errorUrl, shadowOf(p.webView).getLastLoadedUrl());
        // The error page is not read from disk by the WebView: the bridge's client serves it from
        // the app's assets when the WebView asks for it.
        WebResourceResponse page = shadowOf(p.webView).getWebViewClient().shouldInterceptRequest(p.webView, Page.request(errorUrl));
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("The server can't be reached"));
    }
}
