/*
 * Bridges the game script and the YFRankListAgent ranking service for activity rooms and fixed
 * leaderboards. Each public Json method parses a JSON request, extracts the fields its private
 * counterpart needs and starts an asynchronous agent call. The agent's callback answers through
 * CocosJsbBridge.backFunc on a channel named by a prefix plus the activity id, carrying data on
 * success and AdState.FAIL.code() on failure. A JSONException only prints a stack trace, so a
 * malformed request never gets a reply on any channel.
 */
package com.zenratra.auth.bridge;

import android.util.Log;

import com.cocos.game.AppActivity;
import com.cocos.game.CocosJsbBridge;
import com.zenratra.rankinglist.YFRankListAgent;
import com.zenratra.rankinglist.d.ActivtyRoomInfo;
import com.zenratra.rankinglist.d.RankingInfo;
import com.zenratra.rankinglist.m.CommitCallBack;
import com.zenratra.rankinglist.m.FetchActivityRoomCallBack;
import com.zenratra.rankinglist.m.FetchRankingCallBack;
import com.zenratra.rankinglist.m.JoinActivityCallBack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// 桥接 活动排行榜
public class ActivityTool {

    /**
     * Kept from construction; no method shown here reads it again.
     */
    private AppActivity activity;
    //普通排名榜单的活动id
    private static final String[] rankActivityIds = {"allWin", "allLev"};

    /**
     * 初始化 SDK
     * @param activity
     */
    public ActivityTool(AppActivity activity) {
        // The agent is set up with logging off, inland mode off, geo "us", the application object
        // and a fixed bundle id. This happens once per ActivityTool, before any commit, fetch or
        // join call can reach the agent.
        this.activity = activity;
        Log.e("=ACT=", "ActTool初始化:");
        //是否打印 Log：false 不打印 true 打印
        YFRankListAgent.setDebug(false);
        YFRankListAgent.setInLand(false);
        YFRankListAgent.setUser_geo("us");
        YFRankListAgent.onApplicationCreate(activity.getApplication());

        // 这个包名
        YFRankListAgent.setRankListBid("com.example.game");
    }

    /**
     * 提交活动
     * @param user_id
     * @param activity_id
     * @param room_id
     * @param score
     */
    private void commitActivity (String user_id,
                                 final String activity_id,
                                 String room_id,
                                 int score,
                                 String extends_info) {
        // An empty device id and state 1 are always passed. Success and failure both answer on
        // "commitEPAct" plus the activity id, the same channel commitRanking uses, so the script
        // sees one result channel per activity whatever path was taken.
        String device_id = "";
        int state =1;
        // The callback runs later on the agent's schedule. The returned room_id is only logged,
        // and the script receives just the SUCC code.
        YFRankListAgent.commitActivityScore(user_id,activity_id,room_id,extends_info,device_id,score, state,new JoinActivityCallBack() {
            //交易成功回调 返回房间ID room_id
            @Override
            public void onSuccess(String room_id) {
                Log.e("=ACT=", activity_id + "提交活动commitActivityScore " + user_id+" 成功" + room_id);
                CocosJsbBridge.backFunc("commitEPAct" + activity_id, AdState.SUCC.code());
            }

            //交易失败回调 返回错误码 errcde
            @Override
            public void onFailed(int errcde, String msg) {
                Log.e("=ACT=", activity_id + "提交活动commitActivityScore onFailed 失败！" + errcde + " msg:" + msg);
                CocosJsbBridge.backFunc("commitEPAct" + activity_id, AdState.FAIL.code());
            }
        });
    }

    /**
     * 提交排行榜信息
     * @param user_id
     * @param activity_id
     * @param scores
     * @param extends_info
     */
    private void commitRanking (String user_id,
                               final String activity_id,
                               List scores,
                               String extends_info) {
        // The score list is passed through unchanged; commitActivityJson always builds it with
        // exactly one element.
        YFRankListAgent.commitRankingScore(activity_id, user_id, scores,extends_info ,new CommitCallBack() {
            //交易成功回调
            @Override
            public void onSuccess() {
                Log.e("=ACT=", activity_id + "提交排行榜信息 commitRankingScore 成功" + user_id);
                CocosJsbBridge.backFunc("commitEPAct" + activity_id, AdState.SUCC.code());
            }

            //交易失败回调 返回错误码 errcde
            @Override
            public void onFailed(int errcde, String msg) {
                Log.e("=ACT=", activity_id + "提交排行榜信息 commitRankingScore onFailed 失败！" + errcde + " msg:" + msg);
                CocosJsbBridge.backFunc("commitEPAct" + activity_id, AdState.FAIL.code());
            }
        });
    }

    /**
     * 查询活动房间信息
     * @param activity_id
     * @param room_id
     */
    private void fetchActivityRoom(final String activity_id, String room_id) {
        YFRankListAgent.fetchActivityRoom(activity_id, room_id,new FetchActivityRoomCallBack() {
            @Override
            public void onSuccess(List activityRooms) {
                // Entries are joined as "|user#extends", and the leading bar is stripped before
                // sending. For example, rooms (u1, a) and (u2, b) give "|u1#a|u2#b", which becomes
                // "u1#a|u2#b". There is no escaping, so the script can split the result correctly
                // only if ids and extends_info contain neither '|' nor '#'.
                String success_back_str = "";
                String user_id;
                String extends_info;
                // The agent hands back a raw List, which is cast to ActivtyRoomInfo elements here;
                // any other element type would throw ClassCastException inside the callback.
                for(ActivtyRoomInfo item:(List<ActivtyRoomInfo>)activityRooms){
                    user_id = item.getUser_id();
                    extends_info = item.getExtends_info();
                    success_back_str += "|" + user_id + "#" + extends_info;
                    Log.e("=ACT=", activity_id + "查询活动房间信息成功 user_id:" + user_id + " extends_info:" + extends_info);
                }
                // 去掉开头的 "|"，空列表时回调空串
                CocosJsbBridge.backFunc("fetchEPAct" + activity_id,
                        success_back_str.isEmpty() ? "" : success_back_str.substring(1));
            }

            @Override
            public void onFailed(int errcde, String msg) {
                Log.e("=ACT=", activity_id + " 查询活动房间 onFailed code" + errcde + " msg:" + msg);
                // Failure uses the same channel as the data reply, so the script must tell
                // AdState.FAIL.code() apart from a joined entry string.
                CocosJsbBridge.backFunc("fetchEPAct" + activity_id, AdState.FAIL.code());
            }
        });
    }

    /**
     * 查询展示排名信息
     * @param activity_id
     * @param start
     * @param end
     */
    private void fetchFixedRanking(final String activity_id,int start, int end) {
        // start and end are forwarded unchecked; the agent defines how the range is read.
        YFRankListAgent.fetchRanking(activity_id,start,end,new FetchRankingCallBack() {
            @Override
            public void onSuccess(List rankingInfos) {
                Log.e("=ACT=", activity_id + " 查询固定榜单 成功：" + rankingInfos);
                // Builds the same "user#extends" list joined by '|' as fetchActivityRoom, with the
                // same no-escaping limit. An empty result sends "" rather than a failure code.
                String item_string = "";
                for(RankingInfo item:(List<RankingInfo>)rankingInfos){
                    item_string = item_string + "|" + item.getUser_id() + "#" + item.getExtends_info();
                }
                // 去掉开头的 "|"，空列表时回调空串
                CocosJsbBridge.backFunc("fetchRanking" + activity_id,
                        item_string.isEmpty() ? "" : item_string.substring(1));
            }

            @Override
            public void onFailed(int errcde, String msg) {
                Log.e("=ACT=", activity_id + " 查询固定榜单 onFailed code" + errcde + " msg:" + msg);
                CocosJsbBridge.backFunc("fetchRanking" + activity_id, AdState.FAIL.code());
            }
        });
    }

    /**
     * 加入活动
     * @param user_id
     * @param activity_id
     * @param weight
     * @param end_time
     */
    private void joinActivity(String user_id,final String activity_id, int weight,long end_time, String extends_info) {
        // The literals 1, "" and 0 passed to joinActivity are fixed for every join; only user,
        // activity, weight, end_time and extends_info come from the request.
        Log.e("=ACT=", user_id + "-joinActivity-添加活动信息获取加入的房间id: " + activity_id);
        YFRankListAgent.joinActivity(user_id, activity_id, weight, end_time,1,"",extends_info,0,new JoinActivityCallBack() {
            //交易成功回调 返回房间ID room_id
            @Override
            public void onSuccess(String room_id) {
                Log.e("=ACT=", activity_id + " -joinActivity 用户加入活动成功，对应房间 room_id:" + room_id);
                // On success the script receives the room id itself, which it needs later as
                // room_id when committing to a non-ranking activity.
                CocosJsbBridge.backFunc("joinEPAct" + activity_id, room_id);
            }

            //交易失败回调 返回错误码 errcde
            @Override
            public void onFailed(int errcde, String msg) {
                Log.e("=ACT=", activity_id + " -joinActivity onFailed code" + errcde + " msg:" + msg);
                CocosJsbBridge.backFunc("joinEPAct" + activity_id, AdState.FAIL.code());
            }
        });
    }


    /**
     * 提交活动内容
     * @param jsonData
     */
    public void commitActivityJson(String jsonData) {

        // Requests whose activity_id is "allWin" or "allLev" go to the leaderboard commit and need
        // user_id, score and extends_info. Every other activity_id goes to the room commit and
        // also needs room_id.
        Log.e("=ACT=", "收到来自ccc提交本玩家EP活动内容:" + jsonData);

        try {
            JSONObject rootData = new JSONObject(jsonData);
            String activity_id = rootData.getString("activity_id");
            // 如果是，排行榜相关
            if (Arrays.asList(rankActivityIds).contains(activity_id)) {
                // Index 0 of a new list, so the leaderboard always receives exactly one score,
                // stored as a boxed Integer.
                List param_scores = new ArrayList();
                param_scores.add(0, rootData.getInt("score"));

                // Any missing field throws before the agent is called, so nothing is submitted and
                // no reply is sent.
                commitRanking(
                        rootData.getString("user_id")
                        ,activity_id
                        , param_scores
                        ,rootData.getString("extends_info")
                );
            } else {
                commitActivity(
                        rootData.getString("user_id")
                        ,activity_id
                        ,rootData.getString("room_id")
                        ,rootData.getInt("score")
                        ,rootData.getString("extends_info")
                );
            }

        } catch (JSONException e) {
            // Parse errors are swallowed here, so the script waits on "commitEPAct" plus the id
            // without ever getting an answer.
            e.printStackTrace();
        }

    }

    /**
     * 查询展示活动结果
     * @param jsonData
     */
    public void fetchActivityRoomJson(String jsonData) {
        // Needs activity_id and room_id. The reply arrives on "fetchEPAct" plus the activity id.
        Log.e("=ACT=", "收到来自ccc查询展示EP活动:" + jsonData);

        try {
            JSONObject rootData = new JSONObject(jsonData);
            fetchActivityRoom(
                    rootData.getString("activity_id")
                    ,rootData.getString("room_id")
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询排名信息
     * @param jsonData
     */
    public void fetchRankingJson(String jsonData) {
        // Needs activity_id, start and end as ints. The reply arrives on "fetchRanking" plus the
        // activity id.
        Log.e("=ACT=", "收到来自ccc 查询固定榜单:" + jsonData);
        try {
            JSONObject rootData = new JSONObject(jsonData);
            fetchFixedRanking(
                    rootData.getString("activity_id")
                    , rootData.getInt("start")
                    , rootData.getInt("end")
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求加入活动
     * @param jsonData
     */
    public void joinActivityJson(String jsonData) {
        Log.e("=ACT=", "收到来自ccc请求加入EP活动:" + jsonData);
        try {
            JSONObject rootData = new JSONObject(jsonData);
            // Defaults to "join" when extends_info is absent or an explicit JSON null, so the
            // agent always receives a non-null value.
            String param_extends_info = "join";
            if (rootData.has("extends_info") && !rootData.isNull("extends_info")) {
                param_extends_info = rootData.getString("extends_info");
            }

            // user_id, activity_id, weight and end_time are required; end_time is read as a long
            // so that large timestamps fit.
            joinActivity(
                    rootData.getString("user_id")
                    , rootData.getString("activity_id")
                    , rootData.getInt("weight")
                    , rootData.getLong("end_time")
                    , param_extends_info
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
