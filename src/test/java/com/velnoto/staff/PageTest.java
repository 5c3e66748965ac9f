/*
 * Checks how the shell reacts to window insets and page loads. The insets helper dispatches a
 * fixed set of bar, cutout and keyboard insets to the decor view; the tests then read the decor
 * padding and the last script the WebView evaluated, which sets the page's safe-area CSS
 * variables. With the bars hidden the cutout goes to the page as a variable and only the keyboard
 * pads the view; once shown, the bars pad the view and the variables drop to zero. xhdpi gives
 * density 2, so 88 pixels become 44 in the script.
 */
package com.velnoto.staff;

import static org.junit.Assert.*;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsCompat.Type;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class PageTest {
    /**
     * Bars hidden: the 88-pixel top cutout at density 2, with nothing on the other edges.
     */
    private static final String SAFE_TOP_44 = "p('--safe-left',0);p('--safe-top',44);p('--safe-right',0);p('--safe-bottom',0);";
    /**
     * Bars shown: the padding takes all insets, so the page gets none.
     */
    private static final String SAFE_ZERO = "p('--safe-left',0);p('--safe-top',0);p('--safe-right',0);p('--safe-bottom',0);";

    private static void insets(Page p, boolean keyboard) {
        // Status bar and cutout 88 pixels at the top, navigation bar 96 at the bottom, keyboard
        // 700 at the bottom only when it is up.
        WindowInsetsCompat.Builder b = new WindowInsetsCompat.Builder()
                .setInsets(Type.statusBars(), Insets.of(0, 88, 0, 0))
                .setInsets(Type.navigationBars(), Insets.of(0, 0, 0, 96))
                .setInsets(Type.displayCutout(), Insets.of(0, 88, 0, 0))
                .setInsets(Type.ime(), Insets.of(0, 0, 0, keyboard ? 700 : 0))
                .setVisible(Type.ime(), keyboard);
        // Idling first flushes earlier work so the last evaluated script comes from this dispatch;
        // idling after runs what the dispatch posts.
        Page.idle();
        ViewCompat.dispatchApplyWindowInsets(p.activity.getWindow().getDecorView(), b.build());
        Page.idle();
    }

    private static String padding(View v) {
        return v.getPaddingLeft() + "," + v.getPaddingTop() + "," + v.getPaddingRight() + "," + v.getPaddingBottom();
    }

    @Test
    public void shellScriptRunsInServerPagesOnly() {
        Page p = new Page();
        p.loaded("https://main.shop.example/pos");
        assertTrue(p.lastScript().contains("window.velnotoShell={"));
        // Lets the first load's posted work finish so it can't be taken for the second load's
        // script.
        Page.idle();
        p.loaded("https://other.example/");
        Page.idle();
        assertFalse(p.lastScript().contains("velnotoShell"));
    }

    @Test
    public void cutoutGoesToPageWhileBarsHidden() {
        Page p = new Page();
        View decor = p.activity.getWindow().getDecorView();
        insets(p, false);
        assertEquals("0,0,0,0", padding(decor));
        assertTrue(p.lastScript(), p.lastScript().contains(SAFE_TOP_44));
        // A marker: if the keyboard change evaluated any script, it would replace this one.
        p.webView.evaluateJavascript("mark", null);
        insets(p, true);
        assertEquals("0,0,0,700", padding(decor));
        // The keyboard only pads the bottom and sends nothing to the page.
        assertEquals("mark", p.lastScript());
        p.loaded("https://main.shop.example/next");
        Page.idle();
        // A new page load sends the same safe-area values again, so the new page gets them too.
        assertTrue(p.lastScript().contains(SAFE_TOP_44));
    }

    @Test
    public void infoGivesPlatformVersionAndServer() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("velnoto_shell", 0).edit()
                .putString("server", "https://pos.example.com").commit();
        JSONObject data = new Page().call("info", "{}").getJSONObject("data");
        // Replacing escaped slashes lets the comparison ignore how JSONObject writes them.
        assertEquals("{\"platform\":\"android\",\"version\":\"1.0.0\",\"server\":\"https://pos.example.com\"}",
                data.toString().replace("\\/", "/"));
    }

    @Test
    public void shownBarsArePaddedAndStayShown() throws Exception {
        Page p = new Page();
        insets(p, false);
        assertTrue(p.call("showSystemBars", "{}").getJSONObject("data").getBoolean("ok"));
        assertTrue(p.barsVisible());
        assertEquals(ShellPlugin.BAR_COLOR, p.activity.getWindow().getStatusBarColor());
        assertEquals(ShellPlugin.BAR_COLOR, p.activity.getWindow().getNavigationBarColor());
        insets(p, false);
        // Shown bars pad the decor by the status bar at the top and the navigation bar at the
        // bottom.
        assertEquals("0,88,0,96", padding(p.activity.getWindow().getDecorView()));
        assertTrue(p.lastScript(), p.lastScript().contains(SAFE_ZERO));
        p.activity.onWindowFocusChanged(true);
        // Unlike at launch, regained focus keeps the bars shown once the page has asked for them.
        assertTrue(p.barsVisible());
    }
}
