/*
 * Makes print calls on the shell plugin and reads the job that the PrintSystem shadow records: the
 * paper name picks the media size and margins, the job is always monochrome and carries the name
 * given, and a job that can't start makes the call fail. Roll papers become a custom size of the
 * listed width in mils and 11693 mils long with no margins; A4 and A5 match in either case; an
 * empty paper leaves the media size null.
 */
package com.velnoto.staff;

import static org.junit.Assert.*;

import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PrintSystem;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    private final Page page = new Page();

    private JSONObject print(String paper, String name) throws Exception {
        return page.call("print", new JSONObject().put("paper", paper).put("name", name).toString());
    }

    @Test
    public void paperSelectsMediaOfAMonochromeJob() throws Exception {
        Object[][] cases = {
            { "80mm", 3150 }, { "58mm-roll", 2283 }, { "A4", MediaSize.ISO_A4 }, { "a5", MediaSize.ISO_A5 }, { "", null },
        };
        for (Object[] c : cases) {
            // Cleared each round so a job that was never started shows as null rather than as the
            // last round's job.
            PrintSystem.jobAttributes = null;
            assertTrue(print((String) c[0], "Receipt " + c[0]).getJSONObject("data").getBoolean("ok"));
            PrintAttributes job = PrintSystem.jobAttributes;
            assertEquals("Receipt " + c[0], PrintSystem.jobName);
            assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, job.getColorMode());
            if (c[1] instanceof Integer) {
                assertEquals(c[1], job.getMediaSize().getWidthMils());
                assertEquals(11693, job.getMediaSize().getHeightMils());
                assertEquals(PrintAttributes.Margins.NO_MARGINS, job.getMinMargins());
            } else {
                assertEquals(c[1], job.getMediaSize());
            }
        }
    }

    @Test
    public void jobThatCannotStartRejectsTheCall() throws Exception {
        // An empty job name makes PrintManager.print throw, which the plugin turns into a rejected
        // call.
        JSONObject answer = print("A4", "");
        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.toString(), answer.getJSONObject("error").getString("message").startsWith("print failed: "));
    }
}
