/*
 * Drives GlobalState's entry points the way the game scripts call them and checks the answers.
 * Activity rooms and rankings go to ExampleHost's services, while ads, channel, cd keys, analytics
 * and screens go through the Zeus classes. Answers are posted to the main looper and land in
 * CocosJsbBridge as "name=value" strings, so replies idles the looper before reading them.
 * Analytics reports are read from ZeusAnalytics, and printed calls from System.out. setUp sets
 * ANDROID_ID before building the activity and clears both the replies and the reports after
 * start-up, so each test reads only what it caused.
 */
package com.zenratra.auth.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.cocos.game.AppActivity;
import com.cocos.game.CocosJsbBridge;
import com.zenratra.auth.bridge2.GlobalState;
import com.zenratra.example.ExampleHost;
import com.zeus.ads.api.ZeusAds;
import com.zeus.ads.api.reward.ZeusRewardVideoAd;
import com.zeus.analytics.api.ZeusAnalytics;
import com.zeus.cdkey.api.ZeusCdkey;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Activities, rankings and the Zeus platform, called through GlobalState as the scripts call them. */
@RunWith(RobolectricTestRunner.class)
public class ActivityZeusTest {

    /**
     * Closes each join body with weight 1 and this end_time; a join with end_time 1000 is refused
     * in failuresAnswerFailAndMalformedRequestsNothing.
     */
    private static final String END = ",\"weight\":1,\"end_time\":4102444800000}";

    private AppActivity activity;

    @Before
    public void startGame() throws Exception {
        ExampleHost.startStandIns();
        ExampleHost.hostApplication();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        // setup() takes the activity through create, start and resume before initSdk gets it.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        GlobalState.initSdk(activity);
        // Runs start-up's posted work now, so its replies are removed by the clear below.
        shadowOf(Looper.getMainLooper()).idle();
        CocosJsbBridge.clear();
        ZeusAnalytics.getInstance().clear();
    }

    /** Runs the posted callbacks; the values of the replies named name, oldest first. */
    private static List<String> replies(String name) {
        // Replies are posted, so idling first makes them visible. The list is cumulative since
        // setUp, so a second call returns earlier values again.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> values = new ArrayList<>();
        for (String reply : CocosJsbBridge.replies()) {
            // Matching on the name plus "=" stops a name from matching a longer one that starts
            // with it, and the value keeps everything after that "=".
            if (reply.startsWith(name + "=")) values.add(reply.substring(name.length() + 1));
        }
        return values;
    }

    private static String commit(String user, String act, String room, int score, String ext) {
        // Values are inserted unescaped. A null room leaves room_id out, as ranking ids need.
        return "{\"user_id\":\"" + user + "\",\"activity_id\":\"" + act + "\","
                + (room == null ? "" : "\"room_id\":\"" + room + "\",") + "\"score\":" + score + ",\"extends_info\":\"" + ext + "\"}";
    }

    @Test
    public void joinCommitAndFetchARoom() {
        GlobalState.joinActivityJson("{\"user_id\":\"u1\",\"activity_id\":\"spring\"" + END);
        GlobalState.joinActivityJson("{\"user_id\":\"u2\",\"activity_id\":\"spring\"" + END);
        // Both users join the same room, so the first id read stands for both answers.
        String room = replies("joinEPActspring").get(0);
        assertEquals(Arrays.asList(room, room), replies("joinEPActspring"));
        GlobalState.commitActivityJson(commit("u1", "spring", room, 50, "lv3"));
        GlobalState.commitActivityJson(commit("u2", "spring", room, 70, "lv5"));
        // Each accepted commit answers 9999.
        assertEquals(Arrays.asList("9999", "9999"), replies("commitEPActspring"));
        GlobalState.fetchActivityRoomJson("{\"activity_id\":\"spring\",\"room_id\":\"" + room + "\"}");
        // The room comes back as user#extends_info pairs joined by "|", highest score first: u2
        // with 70 before u1 with 50.
        assertEquals(Arrays.asList("u2#lv5|u1#lv3"), replies("fetchEPActspring"));
    }

    @Test
    public void rankingIdsCommitWithoutARoomAndFetchInRankOrder() {
        GlobalState.commitActivityJson(commit("u1", "allWin", null, 12, "w12"));
        GlobalState.commitActivityJson(commit("u2", "allWin", null, 30, "w30"));
        GlobalState.commitActivityJson(commit("u3", "allLev", null, 4, "l4"));
        // an ordinary id needs a room: without one the request is malformed and answers nothing
        GlobalState.commitActivityJson(commit("u1", "summer", null, 4, "x"));
        // allWin and allLev take commits without a room, while summer gives no reply.
        assertEquals(Arrays.asList("9999", "9999"), replies("commitEPActallWin"));
        assertEquals(Arrays.asList("9999"), replies("commitEPActallLev"));
        assertEquals(0, replies("commitEPActsummer").size());
        GlobalState.fetchRankingJson("{\"activity_id\":\"allWin\",\"start\":0,\"end\":9}");
        GlobalState.fetchRankingJson("{\"activity_id\":\"allWin\",\"start\":1,\"end\":1}");
        GlobalState.fetchRankingJson("{\"activity_id\":\"allWin\",\"start\":5,\"end\":9}");
        // start and end are inclusive rank positions from 0. 0 to 9 gives both users, 1 to 1 only
        // the second, and 5 to 9, past the two entries, an empty string.
        assertEquals(Arrays.asList("u2#w30|u1#w12", "u1#w12", ""), replies("fetchRankingallWin"));
        GlobalState.fetchRankingJson("{\"activity_id\":\"allLev\",\"start\":0,\"end\":9}");
        assertEquals(Arrays.asList("u3#l4"), replies("fetchRankingallLev"));
    }

    @Test
    public void failuresAnswerFailAndMalformedRequestsNothing() {
        // Each of these is well formed but fails with -1: a join with end_time 1000, a commit to
        // autumn's room1 with no join, a fetch of room9 and an unknown ranking.
        GlobalState.joinActivityJson("{\"user_id\":\"u1\",\"activity_id\":\"winter\",\"weight\":1,\"end_time\":1000}");
        GlobalState.commitActivityJson(commit("u1", "autumn", "room1", 5, "x"));
        GlobalState.fetchActivityRoomJson("{\"activity_id\":\"autumn\",\"room_id\":\"room9\"}");
        GlobalState.fetchRankingJson("{\"activity_id\":\"allNone\",\"start\":0,\"end\":9}");
        assertEquals(Arrays.asList("-1"), replies("joinEPActwinter"));
        assertEquals(Arrays.asList("-1"), replies("commitEPActautumn"));
        assertEquals(Arrays.asList("-1"), replies("fetchEPActautumn"));
        assertEquals(Arrays.asList("-1"), replies("fetchRankingallNone"));
        int before = CocosJsbBridge.replies().size();
        // Malformed input gives no reply at all: cut-off JSON, text that is not JSON, a fetch
        // without room_id, and a non-numeric start.
        GlobalState.joinActivityJson("{\"user_id\":\"u1\"");
        GlobalState.commitActivityJson("not json");
        GlobalState.fetchActivityRoomJson("{\"activity_id\":\"autumn\"}");
        GlobalState.fetchRankingJson("{\"activity_id\":\"allWin\",\"start\":\"a\",\"end\":9}");
        // Called only for its idle, so any reply to the four calls above has been posted before
        // the count is compared.
        replies("");
        assertEquals(before, CocosJsbBridge.replies().size());
    }

    @Test
    public void rewardedVideo() {
        // hadVideo answers 1 while ZeusAds is enabled and 0 once it is disabled; a video watched
        // to the end answers showVideo 9999.
        GlobalState.resumeRank();
        GlobalState.loadRankList("reward_coins");
        ZeusRewardVideoAd.watchToEnd = false;
        GlobalState.loadRankList("reward_coins");
        ZeusRewardVideoAd.watchToEnd = true;
        GlobalState.loadRankList("");
        // Three loadRankList calls give five answers: 9999 for the full watch, then the unfinished
        // video and the empty placement add the four values after it.
        assertEquals(Arrays.asList("9999", "-2", "-1", "-2", "-1"), replies("showVideo"));
        ZeusAds.enabled = false;
        GlobalState.resumeRank();
        GlobalState.loadRankList("reward_coins");
        // ZeusAds.enabled and watchToEnd are static, so both are set back to true.
        ZeusAds.enabled = true;
        assertEquals(Arrays.asList("1", "0"), replies("hadVideo"));
        // The list is cumulative, so index 5 is the answer to the call made with ads disabled.
        assertEquals("-1", replies("showVideo").get(5));
    }

    @Test
    public void platformAnswers() {
        long before = System.currentTimeMillis();
        GlobalState.showInterstitial("inters_main");
        GlobalState.startRank();
        GlobalState.setRankKey("ads");
        GlobalState.setRankKey("music");
        GlobalState.pauseRank();
        GlobalState.submitRankingScore("player1");
        GlobalState.submitRankingScore("admin_king");
        // The code is registered once and nextCode is set before each updateRankList, so the
        // second call presents an already used code and gets the error text.
        ZeusCdkey.codes.put("GIFT2026", "100 coins");
        ZeusCdkey.nextCode = "GIFT2026";
        GlobalState.updateRankList();
        ZeusCdkey.nextCode = "GIFT2026";
        GlobalState.updateRankList();
        assertEquals(Arrays.asList("10"), replies("showInters"));
        assertEquals(Arrays.asList("example-channel"), replies("getChannelName"));
        assertEquals(Arrays.asList("1", "0"), replies("getState"));
        // The time answer must fall between the moment taken before the calls and the moment after
        // the replies are read.
        long time = Long.parseLong(replies("getTime").get(0));
        assertTrue(time >= before && time <= System.currentTimeMillis());
        // player1 passes with 9999, and admin_king is refused with -1.
        assertEquals(Arrays.asList("9999", "-1"), replies("sensitive"));
        assertEquals(Arrays.asList("100 coins", "1: invalid or used code: GIFT2026"), replies("showCdKey"));
    }

    @Test
    public void propsLevelsGuidesAndPlay() {
        // Two props in a spend report; their toString form appears in the expected report list.
        GlobalState.setRankUser("{\"scene\":\"shop\",\"reason\":\"buy\",\"propsInfoList\":[{\"propsId\":\"gem\","
                + "\"propsNum\":5,\"beforeNum\":10,\"afterNum\":5},{\"propsId\":\"key\",\"propsNum\":1,\"beforeNum\":1,\"afterNum\":0}]}");
        // The three setRankId calls, with an empty list, no list, and a list holding a non-numeric
        // propsNum, add a single report between them: propsGet with an empty list.
        GlobalState.setRankId("{\"scene\":\"level\",\"reason\":\"reward\",\"propsInfoList\":[]}");
        GlobalState.setRankId("{\"scene\":\"level\",\"reason\":\"reward\"}");
        GlobalState.setRankId("{\"scene\":\"level\",\"reason\":\"reward\",\"propsInfoList\":[{\"propsId\":\"coin\","
                + "\"propsNum\":20,\"beforeNum\":0,\"afterNum\":20},{\"propsId\":\"gem\",\"propsNum\":\"x\"}]}");
        // onLevelBogus adds no report, and onLevelStart's report keeps a trailing space.
        for (String order : new String[]{"onUnlockLevel", "onLevelStart", "onLevelGiveUp", "onLevelFailed", "onLevelFinish", "onLevelBogus"}) {
            GlobalState.submitRankWithId(order, "3");
        }
        GlobalState.setRankType(1);
        GlobalState.setRankLevel(1);
        GlobalState.resetRank();
        // Reports come in call order, so the list also fixes which call made each one.
        assertEquals(Arrays.asList(
                "propsConsume shop buy [PropsInfo{propsId=gem, propsNum=5, beforeNum=10, afterNum=5}, "
                        + "PropsInfo{propsId=key, propsNum=1, beforeNum=1, afterNum=0}]",
                "propsGet level reward []",
                "onUnlockLevel 3", "onLevelStart 3 ", "onLevelGiveUp 3", "onLevelFailed 3", "onLevelFinish 3",
                "startNewUserGuide 1", "endNewUserGuide 1", "startPlayingGame"), ZeusAnalytics.getInstance().getReports());
    }

    @Test
    public void screensAntiAddictionAndExit() {
        // These calls print rather than reply, so System.out is captured; the finally restores it
        // even if a call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            GlobalState.setRankName("in");
            GlobalState.setRankName("out");
            GlobalState.cancelRank();
            GlobalState.clearRank();
            GlobalState.syncRanking();
            GlobalState.fetchRankList();
        } finally {
            System.setOut(out);
        }
        String lines = printed.toString();
        for (String line : new String[]{"ZeusIndulgence playing=true", "ZeusIndulgence playing=false",
                "showUserCenter", "gotoMarket market://", "leisureGameSubject", "exitGame"}) {
            assertTrue(line, lines.contains(line));
        }
        // The last call, which prints exitGame, leaves the activity finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyAcceptanceSendsUserInfo() throws Exception {
        // The first report uses the ANDROID_ID written in setUp.
        userInfoCarries("a1b2c3d4e5f60789");
        // Android 9: Build.SERIAL reads "unknown" there, so the id is still ANDROID_ID
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9f8e7d6c5b4a3210");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static, so the finally restores it for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            // A new bridge sends the user information again, now with the new ANDROID_ID.
            new ZeusBridge(activity);
            userInfoCarries("9f8e7d6c5b4a3210");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private static void userInfoCarries(String deviceId) throws Exception {
        // Polls up to 200 times, 100 ms apart (about 20 s), idling the looper each round so that
        // posted work can send the event.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Holds the list's lock while iterating, as rows may be added from another thread
            // meanwhile.
            synchronized (ExampleHost.analytics.events) {
                for (JSONObject row : ExampleHost.analytics.events) {
                    JSONObject props = row.optJSONObject("props");
                    // Matches only a user_set row whose props carry this device id, then checks
                    // its area.
                    if ("user_set".equals(row.optString("__data_type")) && deviceId.equals(props.optString("device_id"))) {
                        assertEquals("US", props.getString("area"));
                        return;
                    }
                }
            }
            Thread.sleep(100);
        }
        // The failure lists everything the analytics service received, to show what arrived
        // instead.
        throw new AssertionError("no runUserInfo event: " + ExampleHost.analytics.received);
    }
}
