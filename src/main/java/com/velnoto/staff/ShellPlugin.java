package com.velnoto.staff;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Capacitor plugin exposing the app shell to the page as `window.velnotoShell`:
 * server settings, system bars, barcode scanning and printing.
 */
@CapacitorPlugin(name = "VelnotoShell")
public class ShellPlugin extends Plugin {
    static final String DEFAULT_SERVER = "https://main.shop.example";
    // Directory that maps business codes to servers.
    static final String DIRECTORY_URL = "https://hub.shop.example/directory.json";

    private static final String PREFS = "velnoto_shell";
    // Colour of the system bars while they are shown.
    static final int BAR_COLOR = Color.parseColor("#0b0b0d");

    // Whether the system bars have been shown; they start hidden.
    static volatile boolean barsShown = false;

    // Last applied display-cutout insets (px, l,t,r,b), mirrored into the
    // WebView as CSS vars.
    private static volatile int[] safe = new int[] { 0, 0, 0, 0 };

    /** The script injected before any page script runs. */
    private static final String SHELL_JS = "(function(){"
        + "if(window.velnotoShell)return;"
        // Mark the document as running inside the Android app.
        + "var P=function(n){return window.Capacitor&&window.Capacitor.Plugins[n];};"
        + "var mark=function(){document.documentElement&&document.documentElement.classList.add('in-app','in-app-android');};"
        + "if(document.documentElement)mark();else document.addEventListener('DOMContentLoaded',mark,{once:true});"
        + "window.velnotoShell={"
        + "platform:'android', "
        + "info:function(){return P('VelnotoShell').info();}, "
        + "openSettings:function(){return P('VelnotoShell').openSettings();}, "
        + "showSystemBars:function(){return P('VelnotoShell').showSystemBars();}, "
        + "scanBarcode:function(){var B=P('BarcodeScanning');if(!B)return Promise.resolve('');"
        + "return B.isGoogleBarcodeScannerModuleAvailable().then(function(a){"
        + " if(!a.available){B.installGoogleBarcodeScannerModule();"
        + "alert('ক্যামেরা স্ক্যানার প্রথমবার নামানো হচ্ছে। এক মিনিট পর আবার চাপুন।');return '';}"
        + " return B.scan().then(function(r){return (r.barcodes&&r.barcodes[0]&&r.barcodes[0].rawValue)||'';});"
        + "}).catch(function(){return '';});}};"
        // window.print goes through the native print({paper, name}); paper is
        // taken from the last style[data-page-size] element.
        + "var paper=function(){var s=document.querySelectorAll('style[data-page-size]');"
        + "return s.length?(s[s.length-1].getAttribute('data-page-size')||''):'';};"
        + "var busy=false;window.print=function(){if(busy)return;busy=true;"
        + "window.dispatchEvent(new Event('beforeprint'));"
        + "var done=function(){busy=false;window.dispatchEvent(new Event('afterprint'));};"
        + "P('VelnotoShell').print({paper:paper(),name:document.title||'Receipt'})"
        + ".then(done,done);};"
        + "})();";

    static String versionName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) { return ""; }
    }

    static String getServer(Context ctx) {
        String saved = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("server", null);
        // A saved empty string counts as unset.
        return (saved != null && !saved.isEmpty()) ? saved : DEFAULT_SERVER;
    }

    /** scheme://host[:port] origin of a URL, or null. */
    static String normalise(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        // Input without a scheme is treated as https. The result keeps only the scheme, the
        // lowercased host and an explicit port; path, query and fragment are dropped.
        if (!s.matches("(?i)^https?://.*")) s = "https://" + s;
        Uri u = Uri.parse(s);
        String host = u.getHost();
        if (host == null || host.isEmpty()) return null;
        // A bare word with no dot is rejected unless it is `localhost`.
        if (!host.contains(".") && !"localhost".equals(host)) return null;
        String out = (u.getScheme() + "://" + host).toLowerCase();
        if (u.getPort() != -1) out += ":" + u.getPort();
        return out;
    }

    /**
     * Pads the DecorView for the system bars only while they are shown, and
     * for a visible keyboard. While the bars are hidden, the display-cutout
     * insets are mirrored into the page as CSS vars instead.
     */
    static void watchInsets(Activity activity, WebView wv) {
        View decorView = activity.getWindow().getDecorView();
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) -> {
            int sys = WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout();
            Insets bars = barsShown
                    ? insets.getInsets(sys)
                    : Insets.NONE;
            // The cutout goes to the page only while the bars are hidden. Once they are shown,
            // `sys` includes the cutout and the padding covers it, so the CSS vars drop to zero.
            Insets cutout = barsShown
                    ? Insets.NONE
                    : insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
            // A visible keyboard reserves its height, at least the bottom bar inset.
            v.setPadding(bars.left, bars.top, bars.right,
                    imeVisible ? Math.max(ime.bottom, bars.bottom) : bars.bottom);
            int[] now = new int[] { cutout.left, cutout.top, cutout.right, cutout.bottom };
            // Push only on a real change, so repeated inset passes do not re-run the script in the
            // page.
            if (!Arrays.equals(now, safe)) {
                safe = now;
                pushSafeArea(wv);
            }
            // Consume the bar and cutout insets after padding the DecorView, so the WebView below
            // does not pad for them a second time. Keyboard insets still pass through.
            return new WindowInsetsCompat.Builder(insets).setInsets(sys, Insets.NONE).build();
        });
    }

    /** Mirror the safe-area CSS vars into the page (px → CSS px). */
    static void pushSafeArea(WebView wv) {
        if (wv == null) return;
        final float d = wv.getResources().getDisplayMetrics().density;
        // Read the volatile array once, so all four values come from the same inset pass.
        final int[] s = safe;
        // Pixels are divided by density. For example, a 88 px top cutout at density 2.75 becomes
        // `--safe-top: 32px`.
        final String js = "(function(){var e=document.documentElement;if(!e)return;"
                + "var p=function(n,v){e.style.setProperty(n,v+'px');};"
                + "p('--safe-left'," + Math.round(s[0] / d) + ");"
                + "p('--safe-top'," + Math.round(s[1] / d) + ");"
                + "p('--safe-right'," + Math.round(s[2] / d) + ");"
                + "p('--safe-bottom'," + Math.round(s[3] / d) + ");})();";
        // Posted so `evaluateJavascript` runs on the WebView's UI thread, whichever thread called
        // this.
        wv.post(() -> wv.evaluateJavascript(js, null));
    }

    /** Hide status+nav bars (shown transiently by swipe) unless they were shown. */
    static void hideBars(Activity activity) {
        // Once the bars have been shown they are never hidden again here.
        if (barsShown || activity == null) return;
        Window window = activity.getWindow();
        WindowInsetsControllerCompat c =
                WindowCompat.getInsetsController(window, window.getDecorView());
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        c.hide(WindowInsetsCompat.Type.systemBars());
    }

    /** Paint status+nav bars dark and show them, then re-run the insets pass.
     *  Only the first call has an effect; runs on the UI thread. */
    static void showBars(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        activity.runOnUiThread(() -> {
            // The flag is checked and set on the UI thread, so only the first of several queued
            // calls paints and shows the bars.
            if (barsShown) return;
            barsShown = true;
            Window window = activity.getWindow();
            window.setStatusBarColor(BAR_COLOR);
            window.setNavigationBarColor(BAR_COLOR);
            WindowInsetsControllerCompat c =
                    WindowCompat.getInsetsController(window, window.getDecorView());
            c.setAppearanceLightStatusBars(false);
            c.setAppearanceLightNavigationBars(false);
            c.show(WindowInsetsCompat.Type.systemBars());
            // Re-running the insets listener switches it from cutout CSS vars to DecorView padding
            // now that `barsShown` is true.
            ViewCompat.requestApplyInsets(window.getDecorView());
        });
    }

    /** Page-callable: show the system bars. Returns {ok}. */
    @PluginMethod
    public void showSystemBars(PluginCall call) {
        showBars(getActivity());
        call.resolve(result(true));
    }

    // Set once this plugin's listeners are on its bridge.
    private boolean listening = false;

    // Runs on start, not in `load`: the bridge takes the builder's listener list after its plugins
    // load, so listeners added there are lost.
    @Override
    protected void handleOnStart() {
        if (listening) return;
        listening = true;
        // Keep the mirrored safe-area vars fresh across navigations.
        bridge.addWebViewListener(new WebViewListener() {
            @Override public void onPageCommitVisible(WebView view, String url) { pushSafeArea(view); }
            @Override public void onPageLoaded(WebView view) { pushSafeArea(view); }
        });
        final String origin = getServer(getContext());
        WebView wv = bridge.getWebView();
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // The script is limited to the server origin read at the first start. A newly saved
            // server is covered by the plugin of the recreated activity.
            WebViewCompat.addDocumentStartJavaScript(wv, SHELL_JS, Collections.singleton(origin));
        } else {
            // Without document-start support, the script runs after each page load instead, so
            // page code runs before it. The `window.velnotoShell` guard in the script makes
            // repeat runs a no-op.
            bridge.addWebViewListener(new WebViewListener() {
                @Override
                public void onPageLoaded(WebView view) {
                    String url = view.getUrl();
                    if (url != null && url.startsWith(origin)) {
                        view.evaluateJavascript(SHELL_JS, null);
                    }
                }
            });
        }
    }

    @PluginMethod
    public void info(PluginCall call) {
        JSObject o = new JSObject();
        o.put("platform", "android");
        o.put("version", versionName(getContext()));
        o.put("server", getServer(getContext()));
        call.resolve(o);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            Context ctx = getActivity();
            // 20 dp converted to pixels for the dialog padding.
            int pad = (int) (20 * ctx.getResources().getDisplayMetrics().density);
            LinearLayout layout = new LinearLayout(ctx);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(pad, pad / 2, pad, 0);

            final SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

            // Business code field, resolved through the directory on save.
            final EditText codeInput;
            // With an empty directory URL the code field is left out and `codeInput` stays null,
            // which the save handler checks.
            if (!DIRECTORY_URL.isEmpty()) {
                TextView howCode = new TextView(ctx);
                howCode.setText("ব্যবসার কোড (Shop Hub থেকে পাওয়া)। কোড দিলে সার্ভারের ঠিকানা নিজে থেকেই বসে যাবে।");
                codeInput = new EditText(ctx);
                codeInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                codeInput.setSingleLine(true);
                codeInput.setHint("যেমন: demo");
                codeInput.setText(prefs.getString("code", ""));
                layout.addView(howCode);
                layout.addView(codeInput);
            } else {
                codeInput = null;
            }

            TextView how = new TextView(ctx);
            how.setText("অথবা সার্ভারের ঠিকানা লিখুন। যেমন: pos.example.com\nShop Hub Demo · ভার্সন " + versionName(ctx));
            how.setPadding(0, pad / 2, 0, 0);
            final EditText input = new EditText(ctx);
            input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
            input.setSingleLine(true);
            input.setText(getServer(ctx));
            layout.addView(how);
            layout.addView(input);

            new AlertDialog.Builder(ctx)
                .setTitle("অ্যাপ সেটিংস — সার্ভারের ঠিকানা")
                .setView(layout)
                .setPositiveButton("সেভ করুন", (d, w) -> {
                    final String code = codeInput == null ? "" : codeInput.getText().toString().trim().toLowerCase(Locale.ROOT);
                    // The directory is asked only for a new non-empty code. Re-saving the stored
                    // code falls through to the address field and keeps that code.
                    if (!DIRECTORY_URL.isEmpty() && !code.isEmpty() && !code.equals(prefs.getString("code", ""))) {
                        lookupAndSave(code, call);
                        // Here the call is resolved by `lookupAndSave`, on success or failure.
                        return;
                    }
                    String origin = normalise(input.getText().toString());
                    if (origin == null) {
                        new AlertDialog.Builder(ctx).setMessage("ঠিকানা ঠিক নেই। যেমন: pos.example.com")
                                .setPositiveButton("ঠিক আছে", null).show();
                        call.resolve(result(false));
                        return;
                    }
                    SharedPreferences.Editor ed = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("server", origin);
                    // An empty code field clears the stored code. A non-empty, unchanged code
                    // stays stored alongside the typed address.
                    if (code.isEmpty()) ed.remove("code");
                    ed.apply();
                    call.resolve(result(true));
                    // Recreating the activity reloads the page from the newly saved server.
                    getActivity().recreate();
                })
                .setNeutralButton("ডিফল্ট", (d, w) -> {
                    // Removing both keys makes `getServer` fall back to `DEFAULT_SERVER`.
                    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("server").remove("code").apply();
                    call.resolve(result(true));
                    getActivity().recreate();
                })
                .setNegativeButton("বাতিল", (d, w) -> call.resolve(result(false)))
                .setOnCancelListener(d -> call.resolve(result(false)))
                .show();
        });
    }

    /** Resolve {code} against the directory and persist server+code, or
     *  report a failure. The fetch runs on a background thread and the
     *  outcome is handled back on the UI thread. */
    private void lookupAndSave(final String code, final PluginCall call) {
        final Activity activity = getActivity();
        // The code arrives trimmed and lowercased. It must be 2 to 40 characters, start with a
        // letter or digit, and contain only lowercase letters, digits and hyphens.
        if (!code.matches("^[a-z0-9][a-z0-9-]{1,39}$")) {
            showMessage(activity, "কোডটি ঠিক নেই। শুধু ইংরেজি অক্ষর, সংখ্যা আর - দিন।");
            call.resolve(result(false));
            return;
        }
        new Thread(() -> {
            String server = null;
            String error = null;
            String name = "";
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(DIRECTORY_URL).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                c.setUseCaches(false);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("http " + c.getResponseCode());
                }
                // Stop reading once about 1 MB has been buffered.
                InputStream in = c.getInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    // The size check runs before the write, so the buffer can end up to one chunk
                    // (8192 bytes) past 1,000,000. A body cut short this way fails JSON parsing
                    // and is reported as a fetch error.
                    if (buf.size() >= 1000000) break;
                    buf.write(chunk, 0, n);
                }
                JSONObject root = new JSONObject(buf.toString("UTF-8"));
                JSONObject businesses = root.optJSONObject("businesses");
                JSONObject entry = businesses == null ? null : businesses.optJSONObject(code);
                String remote = entry == null ? "" : entry.optString("server", "");
                // Only https servers from the directory are accepted.
                if (remote.toLowerCase(Locale.ROOT).startsWith("https://")) {
                    server = normalise(remote);
                }
                // The business name is used only in the confirmation toast, and the code is shown
                // when the name is empty.
                name = entry == null ? "" : entry.optString("name", "");
                if (server == null) {
                    error = "এই কোডে কোনো ব্যবসা পাওয়া যায়নি। কোডটি মিলিয়ে দেখুন।";
                }
            } catch (Exception e) {
                // Every failure lands here: timeouts, non-200 responses and unparsable JSON. An
                // unknown code still gets its own message above.
                error = "কোডের তালিকা খোলা যায়নি। ইন্টারনেট সংযোগ দেখে আবার চেষ্টা করুন।";
            } finally {
                if (c != null) c.disconnect();
            }
            final String resolved = server;
            final String failure = error;
            final String businessName = name;
            // The preferences write, the dialogs and `recreate` run back on the UI thread.
            activity.runOnUiThread(() -> {
                if (resolved == null) {
                    showMessage(activity, failure);
                    call.resolve(result(false));
                    return;
                }
                activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString("server", resolved).putString("code", code).apply();
                call.resolve(result(true));
                Toast.makeText(activity,
                        (businessName.isEmpty() ? code : businessName) + ": " + resolved, Toast.LENGTH_LONG).show();
                activity.recreate();
            });
        }).start();
    }

    private static void showMessage(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton("ঠিক আছে", null).show();
    }

    private static JSObject result(boolean ok) {
        JSObject o = new JSObject();
        o.put("ok", ok);
        return o;
    }

    /** Print through the WebView's own system adapter. {paper} selects a
     *  58 mm / 80 mm roll, A4 or A5 media size. Resolves when the adapter
     *  finishes. */
    @PluginMethod
    public void print(PluginCall call) {
        final String paper = call.getString("paper", "");
        final String name = call.getString("name", "Shop Hub Demo");
        getActivity().runOnUiThread(() -> {
            PrintManager pm = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
            final PrintDocumentAdapter inner = bridge.getWebView().createPrintDocumentAdapter(name);
            PrintDocumentAdapter wrapper = new PrintDocumentAdapter() {
                // Each step is delegated to the WebView's adapter. The wrapper exists only to
                // resolve the call in `onFinish`.
                @Override public void onStart() { inner.onStart(); }
                @Override public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal s,
                        LayoutResultCallback cb, Bundle b) { inner.onLayout(o, n, s, cb, b); }
                @Override public void onWrite(PageRange[] r, ParcelFileDescriptor d, CancellationSignal s,
                        WriteResultCallback cb) { inner.onWrite(r, d, s, cb); }
                // `onFinish` also runs when the user cancels the print dialog, so the page gets
                // `{ok: true}` either way. That result lets the page's `window.print` clear its
                // busy flag.
                @Override public void onFinish() { inner.onFinish(); call.resolve(result(true)); }
            };
            PrintAttributes.Builder b = new PrintAttributes.Builder()
                    .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
            // An unrecognised or empty paper value leaves the media size unset, so the print
            // dialog's default applies.
            String p = paper.toLowerCase();
            if (p.startsWith("80mm") || p.startsWith("58mm")) {
                // Roll paper: page as wide as the roll, in mils.
                int widthMils = p.startsWith("58mm") ? 2283 : 3150; // 58 mm or 80 mm
                b.setMediaSize(new PrintAttributes.MediaSize("dp_roll", "Receipt roll", widthMils, 11693))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS);
            } else if (p.startsWith("a4")) {
                b.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
            } else if (p.startsWith("a5")) {
                b.setMediaSize(PrintAttributes.MediaSize.ISO_A5);
            }
            try {
                pm.print(name, wrapper, b.build());
            } catch (Exception e) {
                // Only a failure to start the job rejects the call. Once `print` starts, the call
                // is resolved in `onFinish`.
                call.reject("print failed: " + e.getMessage());
            }
        });
    }
}
