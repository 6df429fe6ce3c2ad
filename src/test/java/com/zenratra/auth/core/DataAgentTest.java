package com.zenratra.auth.core;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.cocos.game.AppActivity;
import com.zenratra.auth.bridge.PointTool;
import com.zenratra.auth.bridge2.GlobalState;
import com.zenratra.auth.callback.InitCallback;
import com.zenratra.auth.net.CacheStore;
import com.zenratra.auth.net.ConfigRequester;
import com.zenratra.auth.net.SdkInfo;
import com.zenratra.example.ExampleHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The analytics jobs end to end, as the game runs them, against the stand-ins (SNTP answers +1 h). */
@RunWith(RobolectricTestRunner.class)
public class DataAgentTest {
    /**
     * App id written into the EAS_APP_ID metadata for the second start; records, fid keys and
     * track paths are expected to carry it.
     */
    private static final String APP = "YOUR_POINT_APP_ID";
    private static final long OFFSET = 3_600_000L;
    /**
     * Collects the callbacks of the first init and the exit callback, in the order they run.
     */
    private static final List<String> initErrors = new ArrayList<>();
    /**
     * A non-null value means the shared setup has already run.
     */
    private static ActivityController<AppActivity> host;
    private static int sentBeforeReady;

    /** Once per JVM: an init without EAS_APP_ID, then the game's start with it. */
    @Before
    public void start() throws Exception {
        // @Before runs before every test, so returning early here keeps the setup to the first
        // test only.
        if (host != null) {
            return;
        }
        ExampleHost.startStandIns();
        ExampleHost.sntp.offsetMillis = OFFSET;
        Application app = ExampleHost.hostApplication();
        // Without EAS_APP_ID, the first init reports "appId is NULL" through onError, and its exit
        // callback still runs.
        app.getApplicationInfo().metaData.remove("EAS_APP_ID");
        DataAgent.init(app, new InitCallback() {
            public void onSuccess() { initErrors.add("onSuccess"); }
            public void onError(String msg) { initErrors.add(msg); }
        });
        DataAgent.trackAppEndStatic(() -> initErrors.add("onExit"));
        host = Robolectric.buildActivity(AppActivity.class).setup();
        // Events sent through PointTool before the SDK is ready are dropped; sentBeforeReady is
        // expected to be 0.
        PointTool early = new PointTool(host.get());
        early.trackEvent("level_start", "{\"level\":1}");
        early.trackEvent("runUserAdd", "{\"coins\":1}");
        ExampleHost.settle();
        sentBeforeReady = ExampleHost.analytics.received.size();
        app.getApplicationInfo().metaData.putString("EAS_APP_ID", APP);
        // A gap stored by an earlier start's config (no timed flush during the tests) and a country.
        app.getSharedPreferences("eas_cache", Context.MODE_PRIVATE).edit().putInt("__gap_v", 3600).putString("geo_cty", "DE").commit();
        // The first fid request fails once, so the fid log later shows 500 before the real fid.
        ExampleHost.analytics.fidFailures = 1;
        // Remote config with status 1 that disables the "cheat" event.
        ExampleHost.analytics.config = new JSONObject("{\"status\":1,\"disabled_events\":[\"cheat\"]}");
        // The script's order id is expected as eas_orderid in the eas_iap props.
        GlobalState.orderId = "order-7";
        GlobalState.initSdk(host.get());
        ExampleHost.settle();
    }

    @Test
    public void withoutAppIdInitFailsAndEventsAreDropped() {
        assertEquals(Arrays.asList("appId is NULL", "onExit"), initErrors);
        assertEquals(0, sentBeforeReady);
    }

    @Test
    public void scriptEventsArriveAsTheirRecords() throws Exception {
        GlobalState.trackEvent("level_start", "{\"Level\":3,\"Mode\":\"Story\"}");
        GlobalState.trackEvent("eas_iap", "{\"price\":0.99}");
        GlobalState.trackEvent("runUserFirst", "{\"first_level\":1}");
        GlobalState.trackEvent("runUserInfo", "{\"nickname\":\"p1\"}");
        GlobalState.trackEvent("runUserAdd", "{\"coins\":10}");
        JSONObject level = received("level_start", "mode");
        assertEquals("{\"mode\":\"Story\",\"level\":3}", level.getJSONObject("props").toString());
        assertEquals(ExampleHost.analytics.fids.get(APP + "/" + SdkConfig.getInstance().did), level.getString("__fid"));
        assertEquals(Build.MODEL, level.getString("__device_model"));
        assertEquals("DE", level.getString("__reg"));
        assertTrue(level.has("__session_id") && level.has("__network_type"));
        assertEquals("order-7", received("eas_iap", "price").getJSONObject("props").getString("eas_orderid"));
        // The runUser* names become user_setonce, user_set and user_add records, which have a data
        // type and no __event_name.
        assertFalse(received("user_setonce", "first_level").has("__event_name"));
        received("user_set", "nickname");
        received("user_add", "coins");
    }

    @Test
    public void agentStartsOnceAndEndsWithPlayTime() throws Exception {
        List<String> fids = new ArrayList<>();
        for (String line : ExampleHost.analytics.received) {
            // Keeps only APP's fid requests and takes the text after "-> " (indexOf plus 3). Other
            // lines add "", which is removed next.
            fids.add(line.startsWith("fid app=" + APP) ? line.substring(line.indexOf("->") + 3) : "");
        }
        fids.removeAll(Collections.singleton(""));
        // The one failed request (500) followed by the fid the agent now holds.
        assertEquals("[500, " + DataAgent.getFidStatic() + "]", fids.toString());
        // A second init must not restart the agent; the one-time records counted at the end stay
        // at 1.
        DataAgent.init(host.get(), null);
        // Super properties stored as JSON under this key are merged into later records, so vip 2
        // shows in stage and eas_app_end. They are removed again afterwards so later tests don't
        // carry them.
        CacheStore.getInstance().putString("__super_pros" + APP, "{\"vip\":2}");
        DataAgent.trackEvent("stage", "{\"n\":1}");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(42));
        // Expected play time in whole seconds since process start; for example 42,500 ms elapsed
        // gives 42.
        long playTime = (SystemClock.elapsedRealtime() - DataAgent.ActivityTracker.processStartTime) / 1000;
        CountDownLatch exited = new CountDownLatch(1);
        DataAgent.trackAppEndStatic(exited::countDown);
        // The exit callback opens the latch, and the test waits at most 10 s for it.
        assertTrue(exited.await(10, TimeUnit.SECONDS));
        JSONObject end = received("eas_app_end", "__play_time").getJSONObject("props");
        CacheStore.getInstance().putString("__super_pros" + APP, null);
        assertEquals(playTime, end.getLong("__play_time"));
        assertEquals(2, end.getInt("vip"));
        assertEquals(2, received("stage", "n").getJSONObject("props").getInt("vip"));
        ExampleHost.settle();
        assertEquals(1, count("launch", null));
        assertEquals(1, count("user_setonce", "__first_start_time"));
        assertEquals(1, count("user_setonce", "__first_version"));
        assertEquals(1, count("user_add", "__activite_days"));
    }

    @Test
    public void eventsWaitForAFullBatchOrAPause() throws Exception {
        int batch = SdkConfig.batchSize;
        // Batch size 3: two queued events stay unsent and the third sends all three. The finally
        // block restores the size because SdkConfig is shared.
        SdkConfig.batchSize = 3;
        try {
            DataAgent.trackEvent("queued", "{\"n\":1}");
            DataAgent.trackEvent("queued", "{\"n\":2}");
            ExampleHost.settle();
            assertEquals(0, count("queued", "n"));
            DataAgent.trackEvent("queued", "{\"n\":3}");
            received("queued", "n");
            ExampleHost.settle();
            assertEquals(3, count("queued", "n"));
        } finally {
            SdkConfig.batchSize = batch;
        }
        DataAgent.trackEvent("paused", "{\"n\":1}");
        ExampleHost.settle();
        assertEquals(0, count("paused", "n"));
        // At the default size a single event waits until the activity pauses; resume restores the
        // running state for later tests.
        host.pause();
        received("paused", "n");
        host.resume();
    }

    @Test
    public void configDropsEventsAndSwitchesATestDevice() throws Exception {
        try {
            applyConfig(new JSONObject().put("status", 1)
                    .put("test_devices", new JSONArray().put(SdkConfig.getInstance().did)));
            DataAgent.trackEvent("cheat", "{\"n\":1}");
            DataAgent.trackEvent("on_test", "{\"n\":1}");
            DataAgent.setUserOnce(Collections.singletonMap("tester", 1));
            JSONObject row = received("on_test", "n");
            // events and eventPaths are parallel lists, so the row's index gives the path it was
            // posted to.
            assertEquals("/track/test/" + APP, ExampleHost.analytics.eventPaths.get(ExampleHost.analytics.events.indexOf(row)));
            // Status 0 drops both events and user data, which the zero count below shows.
            applyConfig(new JSONObject().put("status", 0));
            DataAgent.trackEvent("when_off", "{\"n\":1}");
            DataAgent.setUserOnce(Collections.singletonMap("when_off", 1));
            ExampleHost.settle();
            assertEquals(0, count("cheat", "n") + count("when_off", "n") + count("user_setonce", "when_off"));
        } finally {
            applyConfig(new JSONObject().put("status", 1).put("test_devices", new JSONArray()));
            // The test-device switch changes environment, so it is set back to 1 along with an
            // empty device list.
            SdkConfig.getInstance().environment = 1;
        }
    }

    @Test
    public void eventTimesCarryTheSntpOffset() throws Exception {
        // Waits up to 10 s for the SNTP calibration to finish.
        for (int i = 0; i < 100 && !SdkInfo.getInstance().calibrated; i++) {
            Thread.sleep(100);
        }
        long before = System.currentTimeMillis();
        DataAgent.trackEvent("timed", "{\"n\":1}");
        DataAgent.setUserOnce(Collections.singletonMap("timed", 1));
        JSONObject row = received("timed", "n");
        long shift = row.getLong("__event_ms") - before;
        // Event time should be device time plus OFFSET, within -1 s to +5 s; with before =
        // 1,000,000 that is 4,599,000 to 4,605,000.
        assertTrue(shift + " ms", shift >= OFFSET - 1000 && shift <= OFFSET + 5000);
        // A calibrated time is marked __data_status 2, where AnalyticsNetTest expects 1 for device
        // time.
        assertEquals(2, row.getInt("__data_status"));
    }

    private static void applyConfig(JSONObject config) throws Exception {
        ExampleHost.analytics.config = config;
        ConfigRequester.request(APP);
        ExampleHost.settle();
    }

    /** The first record named name (event name or data type) whose props hold key, waiting up to 20 s. */
    private static JSONObject received(String name, String key) throws Exception {
        // Polls 200 times at 100 ms, then fails with the name and key if nothing arrived.
        for (int i = 0; i < 200 && rows(name, key).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertFalse(name + " with " + key + " never arrived", rows(name, key).isEmpty());
        return rows(name, key).get(0);
    }

    private static int count(String name, String key) {
        return rows(name, key).size();
    }

    private static List<JSONObject> rows(String name, String key) {
        List<JSONObject> found = new ArrayList<>();
        // Locks the events list while reading, so that rows added by upload threads don't
        // interrupt the loop.
        synchronized (ExampleHost.analytics.events) {
            for (JSONObject row : ExampleHost.analytics.events) {
                JSONObject props = row.optJSONObject("props");
                // A record matches on __event_name, or on __data_type when it has no event name; a
                // null key accepts any props.
                if (name.equals(row.optString("__event_name", row.optString("__data_type")))
                        && (key == null || props != null && props.has(key))) {
                    found.add(row);
                }
            }
        }
        return found;
    }
}
