package com.velnoto.staff;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the native shell plugin before the bridge initialises.
        registerPlugin(ShellPlugin.class);

        // Build the bridge config from the server URL supplied by the shell plugin.
        String server = ShellPlugin.getServer(this);
        // Navigation is limited to the server's own host, so pages on any other host are not
        // allowed to load in the WebView.
        String host = Uri.parse(server).getHost();

        // Assigned before super.onCreate so the bridge is built with this config instead of the
        // default one.
        this.config = new CapConfig.Builder(this)
            .setServerUrl(server)
            .setErrorPath("error.html")
            .setAllowNavigation(new String[] { host })
            .setBackgroundColor(BuildConfig.BG_COLOR)
            .setAppendedUserAgentString("ShopdeskStaffApp/" + ShellPlugin.versionName(this))
            .setPluginsConfiguration(systemBarsConfig())
            .create();

        super.onCreate(savedInstanceState);
        // Runs after super.onCreate because getBridge() only has a WebView once the bridge exists.
        startFullScreen();
    }

    private static JSONObject systemBarsConfig() {
        try {
            return new JSONObject(
                "{\"SystemBars\":{\"insetsHandling\":\"disable\",\"style\":\"DARK\",\"hidden\":true}}");
        } catch (Exception e) {
            // A parse failure yields an empty plugin config instead of aborting onCreate.
            return new JSONObject();
        }
    }

    /**
     * Kiosk chrome: go fully edge-to-edge and hide the bars so the web page owns
     * the top of the screen. The bars re-hide whenever the app regains focus.
     */
    private void startFullScreen() {
        ShellPlugin.barsShown = false; // re-assert fullscreen on (re)start

        Window window = getWindow();
        // Content draws behind the bars, so the decor background colour shows in those areas.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        // Let content fill the notch / cutout area on API 28+ as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }

        // Match the dark bar colour behind the bar areas.
        window.getDecorView().setBackgroundColor(ShellPlugin.BAR_COLOR);

        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(window, window.getDecorView());
        // A swipe shows the bars only temporarily; they hide again by themselves.
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // False keeps the bar icons light, so they stay readable on the dark bar colour.
        c.setAppearanceLightStatusBars(false);
        c.setAppearanceLightNavigationBars(false);
        c.hide(WindowInsetsCompat.Type.systemBars());

        // Let the shell plugin react to inset changes on the WebView.
        ShellPlugin.watchInsets(this, getBridge().getWebView());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) ShellPlugin.hideBars(this);
    }
}
