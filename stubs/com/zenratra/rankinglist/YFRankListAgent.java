// Stand-in for the YF rank-list agent and its ranking server; not the real SDK.
package com.zenratra.rankinglist;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenratra.rankinglist.d.ActivtyRoomInfo;
import com.zenratra.rankinglist.d.RankingInfo;
import com.zenratra.rankinglist.m.CommitCallBack;
import com.zenratra.rankinglist.m.FetchActivityRoomCallBack;
import com.zenratra.rankinglist.m.FetchRankingCallBack;
import com.zenratra.rankinglist.m.JoinActivityCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps activities in memory: each has its users' latest score and extends_info, ranked highest
 * first, and once joined one room; a join past its end_time fails. Callbacks are posted to the main looper.
 */
public class YFRankListAgent {

    private static final class Entry {
        final String user;
        String ext;
        long score;

        Entry(String user) {
            this.user = user;
        }
    }

    private static final class Act {
        String roomId;
        final Map<String, Entry> members = new LinkedHashMap<>();
    }

    private static final Map<String, Act> acts = new HashMap<>();
    private static int roomCount;

    private static boolean debug;
    private static boolean inLand;
    private static String userGeo;
    private static String bid;
    private static Application application;

    public static void setDebug(boolean debug) {
        YFRankListAgent.debug = debug;
    }

    public static void setInLand(boolean inLand) {
        YFRankListAgent.inLand = inLand;
    }

    public static void setUser_geo(String userGeo) {
        YFRankListAgent.userGeo = userGeo;
    }

    public static void onApplicationCreate(Application application) {
        YFRankListAgent.application = application;
    }

    public static void setRankListBid(String bid) {
        YFRankListAgent.bid = bid;
    }

    /** Logs what is answered (when debug) and answers on the main looper. */
    private static void reply(String what, Runnable callback) {
        if (debug) Log.d("YFRankListAgent", bid + "/" + userGeo + (inLand ? " inland " : " ") + what);
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** The user's entry in the activity, made when new, with its extends_info set. */
    private static Entry enter(String activity_id, String user_id, String extends_info) {
        Entry entry = acts.computeIfAbsent(activity_id, k -> new Act()).members.computeIfAbsent(user_id, Entry::new);
        entry.ext = extends_info;
        return entry;
    }

    /** The activity's entries, highest score first (ties in order of arrival). */
    private static List<Entry> ranked(Act act) {
        List<Entry> entries = new ArrayList<>(act.members.values());
        entries.sort((a, b) -> Long.compare(b.score, a.score));
        return entries;
    }

    /** Why the activity's room room_id can't be used, or null when it can. */
    private static String roomError(String activity_id, String room_id) {
        Act act = acts.get(activity_id);
        if (act == null) return "unknown activity " + activity_id;
        return room_id.equals(act.roomId) ? null : "unknown room " + room_id;
    }

    /** Puts the user into the activity's room (made at the first join) and answers its id. */
    public static synchronized void joinActivity(String user_id, String activity_id, int weight, long end_time,
                                                 int type, String tag, String extends_info, int flag,
                                                 JoinActivityCallBack callBack) {
        if (end_time < System.currentTimeMillis()) {
            reply("join " + activity_id + " ended", () -> callBack.onFailed(410, "activity " + activity_id + " ended"));
            return;
        }
        enter(activity_id, user_id, extends_info);
        Act act = acts.get(activity_id);
        if (act.roomId == null) act.roomId = "room" + (++roomCount);
        String room_id = act.roomId;
        reply("join " + activity_id + " " + user_id + " -> " + room_id, () -> callBack.onSuccess(room_id));
    }

    public static synchronized void commitActivityScore(String user_id, String activity_id, String room_id,
                                                        String extends_info, String device_id, int score, int state,
                                                        JoinActivityCallBack callBack) {
        String error = roomError(activity_id, room_id);
        if (error != null) {
            reply(error, () -> callBack.onFailed(404, error));
            return;
        }
        enter(activity_id, user_id, extends_info).score = score;
        reply("commit " + activity_id + "/" + room_id + " " + user_id + " " + score, () -> callBack.onSuccess(room_id));
    }

    /** Ranks by the first score. */
    public static synchronized void commitRankingScore(String activity_id, String user_id, List scores,
                                                       String extends_info, CommitCallBack callBack) {
        long score = ((Number) scores.get(0)).longValue();
        enter(activity_id, user_id, extends_info).score = score;
        reply("commit " + activity_id + " " + user_id + " " + score, callBack::onSuccess);
    }

    public static synchronized void fetchActivityRoom(String activity_id, String room_id,
                                                      FetchActivityRoomCallBack callBack) {
        String error = roomError(activity_id, room_id);
        if (error != null) {
            reply(error, () -> callBack.onFailed(404, error));
            return;
        }
        List<ActivtyRoomInfo> rooms = new ArrayList<>();
        for (Entry entry : ranked(acts.get(activity_id))) {
            rooms.add(new ActivtyRoomInfo(entry.user, entry.ext));
        }
        reply("fetch " + activity_id + "/" + room_id + " " + rooms.size(), () -> callBack.onSuccess(rooms));
    }

    /** Ranks start to end, counted from 0, both included. */
    public static synchronized void fetchRanking(String activity_id, int start, int end, FetchRankingCallBack callBack) {
        Act act = acts.get(activity_id);
        if (act == null) {
            reply("unknown activity " + activity_id, () -> callBack.onFailed(404, "unknown activity " + activity_id));
            return;
        }
        List<Entry> ranked = ranked(act);
        List<RankingInfo> rows = new ArrayList<>();
        for (int i = Math.max(start, 0); i <= end && i < ranked.size(); i++) {
            rows.add(new RankingInfo(ranked.get(i).user, ranked.get(i).ext));
        }
        reply("fetch " + activity_id + " " + start + ".." + end + " " + rows.size(), () -> callBack.onSuccess(rows));
    }
}
