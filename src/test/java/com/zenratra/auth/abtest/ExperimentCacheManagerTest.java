/*
 * Checks how ExperimentCacheManager turns experiment JSON into typed values. exp and all build the
 * server's JSON. loadConfig and mergeNewConfig install maps keyed by param key, and
 * getExperimentValue reads from them; jsonArrayToMap and mergeExperiments work on maps keyed by
 * path. ABTestHelper schedules the requests that fetch new experiments. The first test runs the
 * whole path through GlobalState start-up, using a cache written beforehand under KEY; the last
 * drives the main looper and the Timer threads to follow retries. In these tests s 2 with e 1 is
 * the running case, and t 0 does not end an experiment.
 */
package com.zenratra.auth.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.cocos.game.AppActivity;
import com.zenratra.auth.bridge2.GlobalState;
import com.zenratra.auth.common.MainThreadHandler;
import com.zenratra.auth.model.Experiment;
import com.zenratra.auth.request.PreferenceStore;
import com.zenratra.example.ExampleHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** A/B experiments: requested, merged with the cache, saved and read back typed. */
@RunWith(RobolectricTestRunner.class)
public class ExperimentCacheManagerTest {

    /**
     * PreferenceStore key under which the manager keeps its stored experiment list; mergeNewConfig
     * reads it back in mergeTakesTheNewStateAndValuesKeepsOldExperimentsAndDropsExpired.
     */
    private static final String KEY = "key_experiment_with_distinct_id";
    /**
     * One shared instance for all tests. loadConfig replaces the config that getExperimentValue
     * reads, so each test that reads values loads its own first.
     */
    private final ExperimentCacheManager cache = ExperimentCacheManager.getInstance();

    /** One experiment as the server writes it; params are key, value, type triples. */
    private static String exp(String path, int s, int e, long v, long t, String... params) {
        // Example: exp("a", 2, 1, 1, 0, "k1", "v", "") gives
        // {"path":"a","s":2,"e":1,"v":1,"t":0,"p":[{"k":"k1","v":"v","t":""}]}. So "v" is the
        // experiment version at the top level and the param value inside p.
        StringBuilder p = new StringBuilder();
        // Arguments are inserted unescaped, so none may hold a quote or backslash. Params must
        // come in whole triples, or params[i + 2] runs past the end.
        for (int i = 0; i < params.length; i += 3) {
            p.append(i > 0 ? "," : "").append(String.format("{\"k\":\"%s\",\"v\":\"%s\",\"t\":\"%s\"}", params[i], params[i + 1], params[i + 2]));
        }
        return String.format("{\"path\":\"%s\",\"s\":%d,\"e\":%d,\"v\":%d,\"t\":%d,\"p\":[%s]}", path, s, e, v, t, p);
    }

    /**
     * Wraps the experiments in the top-level object the manager parses; with no arguments the list
     * is empty.
     */
    private static String all(String... experiments) {
        return "{\"experiments\":[" + String.join(",", experiments) + "]}";
    }

    @Test
    public void experimentsFromTheServerAreMergedSavedAndReadTyped() throws Exception {
        // The cache is filled before GlobalState starts, so the abtest request finds exp-old and
        // exp-gone already stored. The server then returns a newer exp-ad, an exp-off with s 1,
        // and an exp-late whose t is 1000.
        ExampleHost.startStandIns();
        PreferenceStore.init(ExampleHost.hostApplication());
        PreferenceStore.getInstance().putString(KEY, all(exp("exp-old", 2, 1, 1, 0, "old_key", "7", "integer"),
                exp("exp-ad", 2, 1, 1, 0, "ad_gap", "40", "string"), exp("exp-gone", 2, 1, 1, 1000, "gone", "1", "string")));
        ExampleHost.analytics.experiments = new JSONArray("[" + exp("exp-ad", 2, 1, 2, 0, "ad_speed", "1.5", "double") + ","
                + exp("exp-off", 1, 1, 1, 0, "off_key", "1", "string") + "," + exp("exp-late", 2, 1, 1, 1000, "late_key", "1", "string") + "]");
        GlobalState.initSdk(Robolectric.buildActivity(AppActivity.class).setup().get());
        GlobalState.initConfig();
        ExampleHost.settle();

        // The recorded request names the stored paths, including the expired exp-gone, and ends
        // with the answer code 0.
        String request = ExampleHost.analytics.received.stream().filter(r -> r.startsWith("abtest")).findFirst().get();
        assertTrue(request, request.contains("exp-old") && request.contains("exp-gone") && request.endsWith("code 0"));
        // Values from both sides are readable: old_key comes from the cache typed as an integer,
        // and ad_gap from the stored version 1 of exp-ad stays alongside ad_speed from version 2.
        assertEquals(7, cache.getExperimentValue("old_key", null));
        assertEquals("40", cache.getExperimentValue("ad_gap", "none"));
        assertEquals(1.5, cache.getExperimentValue("ad_speed", null));
        // A value comes back null, not the default, when its experiment is stopped (off_key),
        // ended on the server side (late_key) or ended in the cache (gone).
        assertNull(cache.getExperimentValue("off_key", "none"));
        assertNull(cache.getExperimentValue("late_key", "none"));
        assertNull(cache.getExperimentValue("gone", "none"));
        // The saved history drops only the expired stored exp-gone; exp-late and exp-off from the
        // server stay in it.
        JSONArray history = cache.getHistoryFromDiskCache();
        HashSet<String> paths = new HashSet<>();
        for (int i = 0; i < history.length(); i++) paths.add(history.getJSONObject(i).getString("path"));
        assertEquals(new HashSet<>(Arrays.asList("exp-old", "exp-ad", "exp-off", "exp-late")), paths);
    }

    @Test
    public void runningExperimentsOnlyAndTheFirstDeclarationOfAKeyWins() {
        // loadConfig returns the map keyed by param key. It leaves out k4 (s 1), k5 (e 0) and k6
        // (an entry with no path), and also k7 of f, which follows that path-less entry.
        Map<String, Experiment> map = cache.loadConfig(all(exp("a", 2, 1, 1, 0, "k1", "a", "", "k2", "a", ""),
                exp("b", 2, 1, 1, 0, "k2", "b", "", "k3", "b", ""), exp("c", 1, 1, 1, 0, "k4", "c", ""),
                exp("d", 2, 0, 1, 0, "k5", "d", ""), "{\"s\":2,\"e\":1,\"p\":[{\"k\":\"k6\"}]}", exp("f", 2, 1, 1, 0, "k7", "f", "")));
        assertEquals(new HashSet<>(Arrays.asList("k1", "k2", "k3")), map.keySet());
        // k2 is declared first by a and then by b, and a's value is the one read.
        assertEquals("a", cache.getExperimentValue("k2", "none"));
        assertEquals("b", cache.getExperimentValue("k3", "none"));
    }

    @Test
    public void mergeTakesTheNewStateAndValuesKeepsOldExperimentsAndDropsExpired() {
        // jsonArrayToMap keys by path. fresh holds a with a new state and two new values, plus n,
        // and bare with one value.
        ConcurrentHashMap<String, Experiment> fresh = cache.jsonArrayToMap(all(exp("a", 1, 0, 2, 0, "k1", "new", "", "k2", "new", ""),
                exp("n", 2, 1, 1, 0, "k3", "n", ""), exp("bare", 2, 1, 2, 0, "k4", "new", "")));
        // With no old map, the fresh map itself comes back.
        assertSame(fresh, cache.mergeExperiments(fresh, null));
        ConcurrentHashMap<String, Experiment> merged = cache.mergeExperiments(fresh, cache.jsonArrayToMap(all(
                exp("a", 2, 1, 1, 0, "k1", "old", ""), exp("keep", 2, 1, 1, 0), exp("bare", 2, 1, 1, 0), exp("gone", 2, 1, 1, 1000))));
        assertEquals(new HashSet<>(Arrays.asList("a", "n", "keep", "bare")), merged.keySet());
        Experiment a = merged.get("a");
        // Boxed equality makes the types part of the check: status and exist are ints and version
        // is a long.
        assertEquals(Arrays.asList(1, 0, 2L), Arrays.asList(a.status, a.exist, a.version));
        assertEquals("new", a.params.get("k1").value);
        assertEquals("new", a.params.get("k2").value);
        // bare had no params in the old map, so it takes k4 from the new one.
        assertEquals("new", merged.get("bare").params.get("k4").value);

        // An empty new config keeps the stored experiments.
        PreferenceStore.init(RuntimeEnvironment.getApplication());
        // mergeNewConfig with an empty string leaves the stored a in force. The result is keyed by
        // param key, hence get("k1") twice.
        PreferenceStore.getInstance().putString(KEY, all(exp("a", 2, 1, 1, 0, "k1", "old", "")));
        assertEquals("old", cache.mergeNewConfig("").get("k1").params.get("k1").value);
    }

    @Test
    public void valuesAreTypedByTheParamElseByTheDefaultAndExpiredGiveNull() {
        // One hour ahead, so x is still running while old, ending at 1000, is over.
        long future = System.currentTimeMillis() + 3600_000L;
        cache.loadConfig(all(exp("x", 2, 1, 1, future, "i", "3", "integer", "l", "4", "long", "f", "1.5", "float",
                "d", "2.5", "double", "b", "true", "boolean", "s", "hi", "string", "n", "8", "", "bad", "x", "integer"),
                exp("old", 2, 1, 1, 1000, "ended", "1", "string")));
        // List equality compares boxed types too: "integer" must give Integer, "long" Long,
        // "float" Float, "double" Double and "boolean" Boolean.
        assertEquals(Arrays.asList(3, 4L, 1.5f, 2.5, true, "hi"), Arrays.asList(cache.getExperimentValue("i", null),
                cache.getExperimentValue("l", null), cache.getExperimentValue("f", null), cache.getExperimentValue("d", null),
                cache.getExperimentValue("b", null), cache.getExperimentValue("s", null)));
        // n has no type, so the default's class decides: 0 reads it as the int 8, and "none" reads
        // it as the string "8".
        assertEquals(8, cache.getExperimentValue("n", 0));
        assertEquals("8", cache.getExperimentValue("n", "none"));
        // "x" cannot be read as an integer, so the default -1 comes back.
        assertEquals(-1, cache.getExperimentValue("bad", -1));
        assertNull(cache.getExperimentValue("ended", "none"));
        // An empty key gives null even when a default is passed.
        assertNull(cache.getExperimentValue("", "none"));
    }

    /** Delay of the next task on the main looper, -1 when none waits. */
    private static long nextDelay() {
        // Robolectric reports the next task as an uptime instant, or a zero Duration when the
        // queue is empty, so subtracting the current uptime gives the wait still to come.
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        return next.isZero() ? -1 : next.toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void requestsFollowTheRetryScheduleAnd2001SwitchesToTheTimer() throws Exception {
        ABTestHelper helper = new ABTestHelper();
        JSONObject params = new JSONObject().put("appid", "app1");
        // Pairs remaining attempts with the expected wait: 4 runs at once, 3 and 1 wait 20 s, 0
        // waits 5 min, and -1 schedules nothing.
        int[] times = {4, 3, 1, 0, -1};
        long[] delays = {0, 20000, 20000, 300000, -1};
        for (int i = 0; i < times.length; i++) {
            // Clears the earlier attempt's task so nextDelay sees only the one just posted.
            MainThreadHandler.getInstance().removeCallbacksAndMessages(null);
            helper.scheduleRequest(params, times[i], false);
            assertEquals("times " + times[i], delays[i], nextDelay());
        }
        ExampleHost.startStandIns();
        ExampleHost.analytics.experiments = null; // the stand-in answers 500
        // A failed first attempt is followed by a retry 20 s later.
        helper.scheduleRequest(params, 4, false);
        ExampleHost.settle();
        assertEquals(20000, nextDelay());
        // Records the threads alive now, so any Timer thread started by the 2001 answers can be
        // told apart from older ones.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ExampleHost.analytics.experiments = new JSONArray(); // code 2001
        // Advances the looper 20 s to run that retry, which now gets 2001 and leaves nothing on
        // the looper. The refresh moves to a java.util.Timer, whose threads are named Timer-N.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        ExampleHost.settle();
        assertTrue(ExampleHost.analytics.received.get(ExampleHost.analytics.received.size() - 1).endsWith("code 2001"));
        assertEquals(-1, nextDelay());
        // Another 2001 replaces the refresh timer rather than adding one.
        helper.scheduleRequest(params, 4, false);
        ExampleHost.settle();
        // Counting only threads absent before the first 2001 keeps timers from earlier work out of
        // the count.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).count());
    }
}
