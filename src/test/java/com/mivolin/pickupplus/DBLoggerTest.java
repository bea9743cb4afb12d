/*
 * Tests DBLogger against the API server: an entry is posted with its trigger and message intact,
 * non-ASCII character included, and a success dialog is shown. An empty message is refused by the
 * server, its reason is shown and nothing is stored.
 */
package com.mivolin.pickupplus;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DBLoggerTest extends AppTest {

    @Test
    public void logPostsTheEntryAndSaysSo() throws Exception {
        Activity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The accented character checks that the message keeps its characters through the request.
        new DBLogger(activity).log(DBLogger.APP_ERROR, "RegisterActivity", "The date picker failed at the Caf\u00e9");
        settle();
        assertEquals("Error report sent", sweet().getTitleText());
        assertEquals(1, api.logs().size());
        assertEquals("The date picker failed at the Caf\u00e9", api.logs().get(0).getString("message"));
        assertEquals("RegisterActivity", api.logs().get(0).getString("trigger"));
    }

    @Test
    public void aRefusedReportShowsTheFailure() {
        Activity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The empty message alone is what makes the server refuse the entry.
        new DBLogger(activity).log(DBLogger.APP_ERROR, "RegisterActivity", "");
        settle();
        assertEquals("Error report failed", sweet().getTitleText());
        assertEquals("The log entry has no message", sweet().getContentText());
        assertEquals(0, api.logs().size());
    }
}
