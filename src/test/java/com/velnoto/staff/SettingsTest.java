/*
 * Tests the settings dialog that the openSettings call shows, worked through Robolectric. Each run
 * posts the call, waits for a new AlertDialog, types into its fields, presses a button and only
 * then waits for the call's answer, so the answer and any reload come after the button. Results
 * are read from the app's preferences, the URL loaded afterwards, and the message dialog or toast
 * shown. Code lookups need the DirectoryServer running; once it is stopped they fail with their
 * own message.
 */
package com.velnoto.staff;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DirectoryServer;

/** The settings dialog worked as a user does: type into its fields, press its buttons. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit makes a new instance per test, so each test has its own freshly started activity.
     */
    private final Page page = new Page();

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("velnoto_shell", 0);
    }

    /** Opens the dialog, types `code` and `address` (null leaves a field as it is) and presses `button`. */
    private JSONObject settings(String code, String address, int button) throws Exception {
        // The dialog open before the call, if any, so the new one is told apart by identity.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        String id = page.post("openSettings", "{}");
        // The dialog may appear only after work off the main thread, so the loop idles and sleeps
        // for up to 500 rounds, about five seconds.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
            Page.idle();
            Thread.sleep(10);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        // Children 1 and 3 of the dialog's layout are the code and address fields.
        if (code != null) ((TextView) fields.getChildAt(1)).setText(code);
        if (address != null) ((TextView) fields.getChildAt(3)).setText(address);
        dialog.getButton(button).performClick();
        return page.answer(id).getJSONObject("data");
    }

    private static String message() {
        // The message of the latest dialog, which after a failed save is the one reporting it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String loadedUrl() {
        // A reload may be posted after the answer, so pending tasks run first.
        Page.idle();
        return shadowOf(page.controller.get().getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void addressIsSavedAsOriginAndReloads() throws Exception {
        // The address is trimmed, its host lower-cased and its path, query and fragment dropped,
        // with https added in front and the port kept, so only the bare origin is saved and
        // loaded.
        assertTrue(settings(null, "  Pos.Example.com:8443/x?y#z ", AlertDialog.BUTTON_POSITIVE).getBoolean("ok"));
        assertEquals("https://pos.example.com:8443", prefs().getString("server", null));
        assertEquals("https://pos.example.com:8443", loadedUrl());
    }

    @Test
    public void badAddressGetsMessageAndNotOk() throws Exception {
        assertFalse(settings(null, "foo", AlertDialog.BUTTON_POSITIVE).getBoolean("ok"));
        // Only the start of the message is checked, and nothing is saved.
        assertTrue(message().startsWith("ঠিকানা ঠিক নেই"));
        assertFalse(prefs().contains("server"));
    }

    @Test
    public void defaultClearsServerAndCode() throws Exception {
        prefs().edit().putString("server", "https://pos.example.com").putString("code", "demo").commit();
        // The neutral button resets: both saved keys go and the default server loads.
        assertTrue(settings(null, null, AlertDialog.BUTTON_NEUTRAL).getBoolean("ok"));
        assertFalse(prefs().contains("server") || prefs().contains("code"));
        assertEquals("https://main.shop.example", loadedUrl());
    }

    @Test
    public void cancelGivesNotOk() throws Exception {
        // Cancel saves nothing even for an address that would pass.
        assertFalse(settings(null, "pos.example.com", AlertDialog.BUTTON_NEGATIVE).getBoolean("ok"));
        assertFalse(prefs().contains("server"));
    }

    @Test
    public void codeFoundInDirectorySavesServerAndReloads() throws Exception {
        // The path is relative to the working directory of the test run.
        DirectoryServer directory = new DirectoryServer(Paths.get("stubs/directory.json"));
        try {
            // The code is trimmed and lower-cased, so "  DEMO " is saved as "demo" along with the
            // server the directory gives for it.
            assertTrue(settings("  DEMO ", null, AlertDialog.BUTTON_POSITIVE).getBoolean("ok"));
        } finally {
            // Stopped in finally so port 443 is free again for the next server, even when the
            // assertion fails.
            directory.stop();
        }
        assertEquals("https://demo.shop.example", prefs().getString("server", null));
        assertEquals("demo", prefs().getString("code", null));
        // The toast names the business and its server.
        assertEquals("Demo Store: https://demo.shop.example", ShadowToast.getTextOfLatestToast());
        assertEquals("https://demo.shop.example", loadedUrl());
    }

    @Test
    public void badUnknownOrPlainHttpCodeAndStoppedDirectoryGetTheirMessages() throws Exception {
        DirectoryServer directory = new DirectoryServer(Paths.get("stubs/directory.json"));
        try {
            // Each bad code gets ok false and its own message; "legacy" gets the same message as a
            // code that is not in the list.
            assertFalse(settings("d_1", null, AlertDialog.BUTTON_POSITIVE).getBoolean("ok"));
            assertTrue(message().startsWith("কোডটি ঠিক নেই"));
            assertFalse(settings("nobody", null, AlertDialog.BUTTON_POSITIVE).getBoolean("ok"));
            assertTrue(message().startsWith("এই কোডে কোনো ব্যবসা"));
            assertFalse(settings("legacy", null, AlertDialog.BUTTON_POSITIVE).getBoolean("ok"));
            assertTrue(message().startsWith("এই কোডে কোনো ব্যবসা"));
        } finally {
            directory.stop();
        }
        // With the server stopped the list can't be fetched, which gets a third message.
        assertFalse(settings("demo", null, AlertDialog.BUTTON_POSITIVE).getBoolean("ok"));
        assertTrue(message().startsWith("কোডের তালিকা খোলা যায়নি"));
        // None of the failures saved anything.
        assertFalse(prefs().contains("server") || prefs().contains("code"));
    }
}
