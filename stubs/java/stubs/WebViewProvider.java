/*
 * Stand-in for the WebView provider (Chromium), which Robolectric does not have: it names an
 * installed WebView package for Capacitor's minimum-version check, reports a page as fully loaded
 * (Robolectric's WebView loads nothing), and hands out the renderer stand-in (WebViewPrintAdapter)
 * as the WebView's print adapter. Registered for every Robolectric run
 * in robolectric.properties.
 */
package stubs;

import android.content.pm.PackageInfo;
import android.print.PrintDocumentAdapter;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewProvider extends ShadowWebView {
    static final String PACKAGE = "com.google.android.webview";
    static final String VERSION = "130.0.6723.58";

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = VERSION;
        return info;
    }

    @Implementation
    protected int getProgress() {
        // Always 100, even before a load, where a real WebView reports the current load progress
        // from 0 to 100.
        return 100;
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new WebViewPrintAdapter(documentName);
    }
}
