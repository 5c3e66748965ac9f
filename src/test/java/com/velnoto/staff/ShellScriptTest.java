/*
 * Runs the script the app injects into server pages in Rhino, with a small fake window, document
 * and Capacitor plugins, then a snippet of page code, and compares the JSON log they build. The
 * tests cover window.print being sent to the shell plugin as a paper and job name, and how
 * scanBarcode resolves when the scanner module is there, missing, absent or failing.
 */
package com.velnoto.staff;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;

/** The page side of `SHELL_JS`, as the WebView gets it, run in Rhino with a minimal window and document. */
@RunWith(RobolectricTestRunner.class)
public class ShellScriptTest {
    /**
     * The log records dispatched event types, alerts and whatever fake plugins push; the document
     * offers two page-size styles, A4 then 80mm, and the print test expecting 80mm shows the last
     * one is used.
     */
    private static final String WINDOW = "var window = this, log = [];"
            + "function Event(type) { this.type = type; }"
            + "function alert(message) { log.push('alert'); }"
            + "window.dispatchEvent = function (e) { log.push(e.type); };"
            + "function style(size) { return { getAttribute: function () { return size; } }; }"
            + "var document = { title: 'Receipt 7', documentElement: { classList: { add: function () {} } },"
            + " querySelectorAll: function (q) { return q == 'style[data-page-size]' ? [style('A4'), style('80mm')] : []; } };";

    /** Runs the page script with `plugins` as `window.Capacitor.Plugins`, then `page`; returns the log. */
    private static String run(String plugins, String page) {
        Page app = new Page();
        // After this load the last evaluated script is the injected one, which the run evaluates
        // below.
        app.loaded("https://main.shop.example/");
        Context cx = Context.enter();
        try {
            // The script's promises need Rhino's ES6 language level.
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setInterpretedMode(true);
            Scriptable scope = cx.initStandardObjects();
            // window is the global scope itself, so globals the script defines are reachable as
            // window properties.
            cx.evaluateString(scope, WINDOW + "window.Capacitor = { Plugins: " + plugins + " };", "window", 1, null);
            cx.evaluateString(scope, app.lastScript(), "SHELL_JS", 1, null);
            cx.evaluateString(scope, page, "page", 1, null);
            // Promise callbacks run only here, so without this the then handlers would never log.
            cx.processMicrotasks();
            return (String) cx.evaluateString(scope, "JSON.stringify(log)", "log", 1, null);
        } finally {
            Context.exit();
        }
    }

    private static final String SCAN = "velnotoShell.scanBarcode().then(function (v) { log.push(v); });";

    @Test
    public void windowPrintSendsLastPaperAndTitleToShellPlugin() {
        String shell = "{ VelnotoShell: { print: function (o) { log.push(o.paper + '|' + o.name); return Promise.resolve({ ok: true }); } } }";
        // beforeprint and afterprint bracket the plugin call, which gets the last page-size style
        // and the document title.
        assertEquals("[\"beforeprint\",\"80mm|Receipt 7\",\"afterprint\"]", run(shell, "window.print();"));
    }

    @Test
    public void scanBarcodeResolvesFirstRawValue() {
        String scanner = "{ BarcodeScanning: { isGoogleBarcodeScannerModuleAvailable: function () { return Promise.resolve({ available: true }); },"
                + " scan: function () { return Promise.resolve({ barcodes: [{ rawValue: '4006381333931' }, { rawValue: '2' }] }); } } }";
        // Only the first barcode's raw value is resolved; the second is ignored.
        assertEquals("[\"4006381333931\"]", run(scanner, SCAN));
    }

    @Test
    public void missingScannerModuleIsInstalledAndScanResolvesEmpty() {
        String scanner = "{ BarcodeScanning: { isGoogleBarcodeScannerModuleAvailable: function () { return Promise.resolve({ available: false }); },"
                + " installGoogleBarcodeScannerModule: function () { log.push('install'); } } }";
        // A missing module is installed, the user is alerted, and the scan resolves to an empty
        // string.
        assertEquals("[\"install\",\"alert\",\"\"]", run(scanner, SCAN));
    }

    @Test
    public void scanResolvesEmptyWithoutPluginOrOnFailure() {
        // With no scanner plugin, or when its check rejects, scanBarcode still resolves, to an
        // empty string, rather than rejecting.
        assertEquals("[\"\"]", run("{}", SCAN));
        String failing = "{ BarcodeScanning: { isGoogleBarcodeScannerModuleAvailable: function () { return Promise.reject(new Error('no camera')); } } }";
        assertEquals("[\"\"]", run(failing, SCAN));
    }
}
