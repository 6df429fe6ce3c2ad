package com.zenratra.auth.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.zenratra.auth.core.AppSession;
import com.zenratra.auth.core.DataAgent;
import com.zenratra.auth.core.PendingEvent;
import com.zenratra.auth.core.SdkConfig;
import com.zenratra.example.ExampleHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The agent's time without an SNTP answer, its event records, fid requests and URL choice. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsNetTest {
    private static final String APP = "YOUR_POINT_APP_ID";
    /**
     * Static flag so the setup runs only before the first test.
     */
    private static boolean started;

    @Before
    public void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        ExampleHost.startStandIns();
        ExampleHost.sntp.stop();
        DataAgent.init(ExampleHost.hostApplication(), null);
        // The agent's own fid request must be over, callback included, before the tests send theirs.
        java.lang.reflect.Field busy = FidManager.class.getDeclaredField("fidInProgress");
        busy.setAccessible(true);
        for (int i = 0; i < 100 && (CacheStore.getInstance().getString("__fid_" + APP) == null || busy.getBoolean(null)); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void withoutSntpAnswerEventsCarryDeviceTime() throws Exception {
        CountDownLatch calibrationDone = new CountDownLatch(1);
        // The latch opens when the posted task runs; calibrated is then expected to be false,
        // because no SNTP answer came.
        SdkInfo.getInstance().postTask(calibrationDone::countDown);
        assertTrue(calibrationDone.await(30, TimeUnit.SECONDS));
        assertFalse(SdkInfo.getInstance().calibrated);
        int sent = ExampleHost.analytics.events.size();
        long before = System.currentTimeMillis();
        DataAgent.trackEvent("timed", "{\"n\":1}");
        DataAgent.setUserOnce(Collections.singletonMap("n", 1));
        long after = System.currentTimeMillis();
        // Waits up to 20 s for both new records, the event and the user data.
        for (int i = 0; i < 200 && ExampleHost.analytics.events.size() < sent + 2; i++) {
            Thread.sleep(100);
        }
        JSONObject row = ExampleHost.analytics.events.get(sent);
        assertEquals("timed", row.getString("__event_name"));
        long ms = row.getLong("__event_ms");
        // Without calibration the event time lies between the device clock before and after the
        // calls, and the record is marked __data_status 1.
        assertTrue(ms >= before && ms <= after);
        assertEquals(1, row.getInt("__data_status"));
    }

    @Test
    public void recordsAreBuiltByKindWithLowerCaseProps() throws Exception {
        PendingEvent event = new PendingEvent();
        event.appId = APP;
        // Key "event" builds an event record: lower-cased props, __event_time in seconds
        // (timestamp / 1000), and no __data_type.
        event.key = "event";
        event.eventName = "level_up";
        event.params = new JSONObject("{\"Level\":3,\"MODE\":\"Story\"}");
        JSONObject json = EventJsonBuilder.buildJson(event);
        assertEquals("{\"mode\":\"Story\",\"level\":3}", json.getJSONObject("props").toString());
        assertEquals("level_up", json.getString("__event_name"));
        assertEquals(APP, json.getString("__appid"));
        assertEquals(event.timestamp / 1000, json.getLong("__event_time"));
        assertEquals(Build.MANUFACTURER, json.getString("__device_vender"));
        assertFalse(json.has("__data_type"));

        PendingEvent user = new PendingEvent();
        user.appId = APP;
        // A user_add with no params gets a JSON null for props, has neither __event_name nor
        // __os_version, and takes __did from SdkConfig.
        user.type = "user_add";
        JSONObject data = EventJsonBuilder.buildJson(user);
        assertEquals("user_add", data.getString("__data_type"));
        assertTrue(data.isNull("props"));
        assertFalse(data.has("__event_name") || data.has("__os_version"));
        assertEquals(SdkConfig.getInstance().did, data.getString("__did"));
    }

    @Test
    public void fidRequestsDoNotOverlapAndFallBackOnFailure() throws Exception {
        List<String> results = Collections.synchronizedList(new ArrayList<>());
        FidManager.FidCallback callback = new FidManager.FidCallback() {
            public void onSuccess(String fid) { results.add("ok " + fid); }
            public void onError(String result) { results.add("error"); }
        };
        // While one request for app1 is in flight, the other one fails. The results hold one error
        // and one success, with the error first.
        FidManager.requestFid("app1", "first", callback);
        FidManager.requestFid("app1", "second", callback);
        waitFor(results, 2);
        assertEquals("[error, ok " + AppSession.getInstance("app1").fidValue + "]", results.toString());
        // The main path fails once, and the fallback supplies a fid that is cached under
        // __fid_app2 and put into the session.
        ExampleHost.analytics.fidFailures = 1;
        FidManager.requestFid("app2", "fallback", callback);
        waitFor(results, 3);
        String fid = CacheStore.getInstance().getString("__fid_app2");
        assertEquals("ok " + fid, results.get(2));
        assertEquals(fid, AppSession.getInstance("app2").fidValue);
        // When both paths fail the request reports an error; the next request succeeds and caches
        // fid3.
        ExampleHost.analytics.fidFailures = 2;
        FidManager.requestFid("app3", "both fail", callback);
        waitFor(results, 4);
        FidManager.requestFid("app3", "after failure", callback);
        waitFor(results, 5);
        String fid3 = CacheStore.getInstance().getString("__fid_app3");
        assertEquals("[error, ok " + fid3 + "]", results.subList(3, 5).toString());
        // 200 with an unparsable body, on the main path and on the fallback; then a fallback without a fid
        String[] bodies = {"not json", "not json", "{\"appid\":\"app3\"}"};
        for (int i = 0; i < bodies.length; i++) {
            // The first body goes through the main path; the later ones fail the main path once so
            // that the fallback body is used.
            ExampleHost.analytics.fidFailures = i == 0 ? 0 : 1;
            ExampleHost.analytics.fidBody = bodies[i];
            FidManager.requestFid("app3", bodies[i], callback);
            waitFor(results, 6 + i);
        }
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The network is restored right after the call returns, so the offline error comes from a
        // check made during the call.
        shadowOf(cm).setActiveNetworkInfo(null);
        FidManager.requestFid("app3", "offline", callback);
        shadowOf(cm).setActiveNetworkInfo(network);
        waitFor(results, 9);
        assertEquals("[error, error, error, error]", results.subList(5, 9).toString());
        // None of these failures replaces the cached fid or the session's value.
        assertEquals(fid3, CacheStore.getInstance().getString("__fid_app3"));
        assertEquals(fid3, AppSession.getInstance("app3").fidValue);
    }

    @Test
    public void urlsFollowInlandAndTestDevice() {
        SdkConfig config = SdkConfig.getInstance();
        // A global, non-test device posts data to the tracker host's app path.
        assertEquals("https://e5log1.tracker.example/track/app/" + APP, HttpClient.getUrlForAppidCom("V5DATA", APP));
        // Inland mode moves the config, fid and data URLs to the -cn hosts.
        config.inland = true;
        try {
            assertEquals("https://epcfg.analytics-cn.example/sapi/v5/config/a1", HttpClient.getUrlForAppidCom("CONFIG", "a1"));
            assertEquals("https://epcfg.analytics-cn.example/sapi/v5/1/a1", HttpClient.getUrlForAppidCom("FID", "a1"));
            assertEquals("https://e5log1.tracker-cn.example/track/app/" + APP, HttpClient.getUrlForAppidCom("V5DATA", APP));
            config.testDevices = Collections.singletonList("other-device");
            assertFalse(HttpClient.isTestDevice());
            // Once this did is listed, data goes to the test path on the analytics host and
            // environment becomes 0.
            config.testDevices = Collections.singletonList(config.did);
            assertEquals("https://e5log1.analytics-cn.example/track/test/" + APP, HttpClient.getUrlForAppidCom("V5DATA", APP));
            assertEquals(0, config.environment);
        } finally {
            // Restores the shared SdkConfig; the global config host is checked again afterwards.
            config.inland = false;
            config.testDevices = null;
            config.environment = 1;
        }
        assertEquals("https://epcfg.analytics-global.example/sapi/v5/config/a1", HttpClient.getUrlForAppidCom("CONFIG", "a1"));
    }

    private static void waitFor(List<String> results, int size) throws InterruptedException {
        // Polls up to 10 s (200 × 50 ms), then requires the exact size and shows the results if it
        // differs.
        for (int i = 0; i < 200 && results.size() < size; i++) {
            Thread.sleep(50);
        }
        assertEquals(results.toString(), size, results.size());
    }
}
