/*
 * Runs DataAgent's event queue, held in DbHelper's SQLite table, against the analytics server
 * ExampleHost runs. Rows stay while sends fail and go once one succeeds, and clearAppData prunes
 * one app id's rows by age, then by count. DataAgent is started once for the class, so both tests
 * share its database.
 */
package com.zenratra.auth.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.zenratra.auth.core.DataAgent;
import com.zenratra.auth.core.SdkConfig;
import com.zenratra.example.ExampleHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The event queue: failed uploads keep their rows, and a start drops rows past retention and count. */
@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {
    /**
     * The app id under which DataAgent's own events are queued; the first test counts rows by it.
     */
    private static final String APP = "YOUR_POINT_APP_ID";
    private static Application app;

    @Before
    public void start() throws Exception {
        // The static app limits the start-up to the first test run in this class; later tests
        // reuse it.
        if (app != null) {
            return;
        }
        ExampleHost.startStandIns();
        app = ExampleHost.hostApplication();
        DataAgent.init(app, null);
        ExampleHost.settle();
    }

    @Test
    public void failedUploadKeepsRowsUntilASendSucceeds() throws Exception {
        String trackUrl = SdkConfig.trackUrl;
        // An unreachable track URL makes sends fail; the finally restores it so the next send can
        // go through.
        SdkConfig.trackUrl = "https://offline.example/track/app/";
        try {
            DataAgent.trackEvent("kept", "{\"n\":1}");
            DataAgent.setUserOnce(Collections.singletonMap("kept", 1));
            ExampleHost.settle();
            // The event and the user-once call make one row each, both kept after the failed send.
            assertEquals(2, DbHelper.count(APP));
        } finally {
            SdkConfig.trackUrl = trackUrl;
        }
        int before = ExampleHost.analytics.events.size();
        DataAgent.trackAppEndStatic(null);
        // Polls every 50 ms, at most 200 times or about 10 seconds, until the queue is empty.
        for (int i = 0; i < 200 && DbHelper.count(APP) > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, DbHelper.count(APP));
        // The two kept rows plus at least one more must reach the analytics server.
        assertTrue(ExampleHost.analytics.events.size() >= before + 3);
    }

    @Test
    public void clearAppDataDropsRowsPastRetentionThenPastMaxCount() {
        for (String data : new String[]{"a", "old", "b", "c", "d"}) {
            DbHelper.insert("q1", data);
        }
        DbHelper.insert("q2", "other");
        // Opens the queue's database directly so one row can be aged.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("eas_events.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            // A created time of 0 puts 'old' past any retention period.
            db.execSQL("UPDATE events SET created = 0 WHERE data = 'old'");
        }
        // With the default count limit only the aged row goes, and the others keep their order.
        DbHelper.clearAppData("q1");
        assertEquals("[a, b, c, d]", data("q1"));
        int max = SdkConfig.maxEventCount;
        // A limit of 2 keeps the two newest rows, c and d.
        SdkConfig.maxEventCount = 2;
        try {
            DbHelper.clearAppData("q1");
        } finally {
            SdkConfig.maxEventCount = max;
        }
        assertEquals("[c, d]", data("q1"));
        // q2 is untouched, so pruning works per app id.
        assertEquals("[other]", data("q2"));
        // Long.MAX_VALUE as the bound removes the rows this test left for both app ids.
        DbHelper.delete("q1", String.valueOf(Long.MAX_VALUE));
        DbHelper.delete("q2", String.valueOf(Long.MAX_VALUE));
    }

    /**
     * read gives each row as an array with the data at index 1, here at most 100 rows, listed in
     * the form "[a, b]".
     */
    private static String data(String appId) {
        List<String> data = new ArrayList<>();
        for (String[] row : DbHelper.read(appId, 100)) {
            data.add(row[1]);
        }
        return data.toString();
    }
}
