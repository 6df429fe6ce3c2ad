/*
 * Connects the game script to the platform SDK singletons: each method forwards to the matching
 * SDK call, and results go back through CocosJsbBridge.backFunc under names such as showVideo,
 * sensitive, showCdKey, getChannelName, getState, getTime and hadVideo. The constructor
 * initializes the platform and the ads SDK and installs the reward video listener that
 * loadAndShowVideo results report through, so it has to run before those calls. Accepting the
 * privacy policy sends a runUserInfo event with device id and country through GlobalState. Methods
 * that take JSON parse it themselves and only print a JSONException, so malformed input records
 * nothing.
 */
package com.zenratra.auth.bridge;

import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.cocos.game.AppActivity;
import com.cocos.game.CocosJsbBridge;
import com.zenratra.auth.bridge2.GlobalState;
import com.zeus.ads.api.ZeusAds;
import com.zeus.ads.api.plugin.AdPlatform;
import com.zeus.ads.api.reward.IRewardVideoAdListener;
import com.zeus.ads.api.reward.ZeusRewardVideoAd;
import com.zeus.analytics.api.ZeusAnalytics;
import com.zeus.analytics.api.entity.PropsInfo;
import com.zeus.cdkey.api.OnUseCdKeyListener;
import com.zeus.cdkey.api.ZeusCdkey;
import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.api.base.ContentType;
import com.zeus.core.api.base.OnRewardCallback;
import com.zeus.core.api.base.OnSensitiveWordsCheckListener;
import com.zeus.core.api.base.OnZeusInitListener;
import com.zeus.indulgence.api.ZeusIndulgence;
import com.zeus.user.api.ZeusUser;
import com.zeus.user.api.entity.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZeusBridge {
    private static final String LOG_ZEUSCTRL = "=ZeusCtrl=";

    /**
     * The activity handed to the SDK calls that need one: platform init, showUserCenter,
     * showCdKeyCenter and loadAndShowVideo.
     */
    private AppActivity activity;
    private boolean inited = false;


    public ZeusBridge(AppActivity activity) {
        super();
        this.activity = activity;
        Log.e(LOG_ZEUSCTRL, "PointTool初始化:");
        // The listener runs later, on the platform's callback; only privacy-policy acceptance does
        // any work, and account switches are ignored.
        ZeusPlatform.getInstance().init(activity, new OnZeusInitListener() {
            @Override
            public void onPrivacyPolicyAccept() {
                //同意隐私协议后的操作
                try {
                    String uniqueID = "";
                    // Android 8 (API 26) and later read ANDROID_ID, since Build.SERIAL reads
                    // "unknown" there; earlier versions read Build.SERIAL.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        //>= 26
                        uniqueID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                    } else {
                        //< 26
                        uniqueID = Build.SERIAL;
                    }
                    // Country comes from the configuration's primary locale, for example US for an
                    // en_US locale, and is empty when the locale has no country.
                    String country = activity.getResources().getConfiguration().locale.getCountry();
                    JSONObject properties = new JSONObject();
                    properties.put("device_id", uniqueID);
                    properties.put("area", country);
                    // 统计用户的信息
                    GlobalState.trackEvent("runUserInfo", properties.toString());
                } catch (JSONException e) {
                    // A JSON failure here only skips the user-info event.
                    e.printStackTrace();
                }
            }
            @Override
            public void onSwitchUserAccount(UserInfo userInfo) {}
        });

        // The ads SDK is initialized here, before the reward video listener is installed on its
        // singleton.
        ZeusAds.getInstance().init(activity);

        // This one listener serves every loadAndShowVideo call, so each result reaches showVideo
        // without the position that was shown; click, close, load, show and play events send
        // nothing.
        ZeusRewardVideoAd.getInstance().setAdListener(new IRewardVideoAdListener() {

            /**
             * 点击广告的回调
             * @param adPlatform
             * @param s
             */
            @Override
            public void onAdClick(AdPlatform adPlatform, String s) {

            }

            /**
             * 广告关闭的回调
             * @param adPlatform
             * @param s
             */
            @Override
            public void onAdClose(AdPlatform adPlatform, String s) {

            }

            /**
             * 错误回调
             * @param i
             * @param s
             */
            @Override
            public void onAdError(int i, String s) {
                // An error sends only FAIL (-1), with no DISMISSED (-2) afterwards, unlike
                // onAdRewardFailed.
                CocosJsbBridge.backFunc("showVideo",AdState.FAIL.code());
            }

            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdReward() {
                // 先回调奖励成功，再回调广告关闭
                CocosJsbBridge.backFunc("showVideo",AdState.SUCC.code());
                // The game therefore sees two showVideo calls in a row: 9999 for the reward, then
                // -2 for the close.
                CocosJsbBridge.backFunc("showVideo",AdState.DISMISSED.code());
            }

            /**
             * 广告被填充失败，没有看完这样的回调
             */
            @Override
            public void onAdRewardFailed() {
                // A reward failure sends FAIL (-1) then DISMISSED (-2), so the game sees the close
                // after the failure just as after a reward.
                CocosJsbBridge.backFunc("showVideo",AdState.FAIL.code());
                CocosJsbBridge.backFunc("showVideo",AdState.DISMISSED.code());
            }

            @Override
            public void onAdShow(AdPlatform adPlatform, String s) {

            }

            @Override
            public void onVideoPlayFinish() {

            }

            @Override
            public void onVideoPlayStart() {

            }
        });
    }

    /**
     * Builds one PropsInfo from each element's propsId, propsNum, beforeNum and afterNum; a
     * non-object element or a missing or non-numeric field throws JSONException and the whole list
     * is lost. An empty array gives an empty list.
     */
    private static List parseProps(JSONArray propsInfoList) throws JSONException {
        List<PropsInfo> propsInfos = new ArrayList<>();
        for (int i = 0; i < propsInfoList.length(); i++) {
            JSONObject jsonObject = propsInfoList.getJSONObject(i);
            PropsInfo propsInfo = new PropsInfo();
            propsInfo.setPropsId(jsonObject.getString("propsId"));
            propsInfo.setPropsNum(jsonObject.getInt("propsNum"));
            propsInfo.setBeforeNum(jsonObject.getInt("beforeNum"));
            propsInfo.setAfterNum(jsonObject.getInt("afterNum"));
            propsInfos.add(propsInfo);
        }
        return propsInfos;
    }

    /**
     * [方法标题:endUserGuide]
     * [方法作用:结束新手引导]
     * @param guideNum：新手引导编号
     */
    public void endUserGuide(int guideNum) {
        //结束新手引导事件
        ZeusAnalytics.getInstance().endNewUserGuide(guideNum);
    }

    /**
     * [方法标题:exitGame]
     * [方法作用:退出游戏]
     */
    public void exitGame() {
        //退出游戏
        ZeusPlatform.getInstance().exitGame();
    }

    /**
     * [方法标题:sendChannelName]
     * [方法作用:获取渠道名称]
     */
    public void sendChannelName() {
        //获取渠道名称
        CocosJsbBridge.backFunc("getChannelName", ZeusPlatform.getInstance().getChannelName());
    }

    /**
     * [方法标题:sendSwitchState]
     * [方法作用:获取开关的标记值]
     * ["@param" sign:标记值]
     */
    public void sendSwitchState(String sign) {
        //获取开关的标记值
        CocosJsbBridge.backFunc("getState", ZeusPlatform.getInstance().getSwitchState(sign) ? "1" : "0");
    }

    /**
     * [方法标题:sendStandardTime]
     * [方法作用:获取标准时间]
     */
    public void sendStandardTime() {
        //获取标准时间
        CocosJsbBridge.backFunc("getTime", String.valueOf(ZeusPlatform.getInstance().getStandardTime()));
    }

    /**
     * [方法标题:sendHadVideo]
     * [方法作用:是否有广告]
     */
    public void sendHadVideo() {
        //是否有广告
        CocosJsbBridge.backFunc("hadVideo", ZeusRewardVideoAd.getInstance().isReady() ? "1" : "0");
    }

    /**
     * [方法标题:setPlayingGame]
     * [方法作用:记录用户游戏时间]
     * ["@param" sign:标记值]
     */
    public void setPlayingGame(final String sign) {
        //记录用户游戏时间，"in"表示开始游戏
        ZeusIndulgence.getInstance().setPlayingGame(sign.equals("in"));
    }

    /**
     * [方法标题:showUserCenter]
     * [方法作用:显示用户中心]
     * @param "无参数":
     */
    public void showUserCenter() {
        //显示用户中心
        ZeusPlatform.getInstance().showUserCenter(activity);
    }

    /**
     * [方法标题:propsConsume]
     * [方法作用:记录消费事件基础信息]
     * @param "json参数":
     */
    public void propsConsume(final String info) {
        // info must be an object with string fields scene and reason and an array propsInfoList,
        // for example
        // {"scene":"shop","reason":"buy","propsInfoList":[{"propsId":"1","propsNum":2,"beforeNum":3,"afterNum":1}]};
        // any missing field stops the call before anything is recorded.
        try {
            JSONObject object = new JSONObject(info);
            String scene = object.getString("scene");
            String reason = object.getString("reason");
            List propsInfoList = parseProps(object.getJSONArray("propsInfoList"));
            //记录消费事件基础信息
            ZeusAnalytics.getInstance().propsConsume(scene, reason, propsInfoList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * [方法标题:propsGet]
     * [方法作用:记录获取事件基础信息]
     * @param "json参数":
     */
    public void propsGet(final String info) {
        // Same payload shape and failure handling as propsConsume.
        try {
            JSONObject object = new JSONObject(info);
            String scene = object.getString("scene");
            String reason = object.getString("reason");
            List propsInfoList = parseProps(object.getJSONArray("propsInfoList"));
            //记录获取事件基础信息
            ZeusAnalytics.getInstance().propsGet(scene, reason, propsInfoList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * [方法标题:gotoMarket]
     * [方法作用:走向商场评分]
     * @param "无参数":
     */
    public void gotoMarket() {
        Log.e(LOG_ZEUSCTRL, "五星好评gotoMarket");
        //五星好评
        ZeusPlatform.getInstance().gotoMarket(new OnRewardCallback() {
            // The reward callback is empty, so the game gets no answer from the rating flow.
            @Override
            public void onReward(String s) {
            }
        });
    }

    /**
     * [方法标题:showLeisureGame]
     * [方法作用:显示休闲游戏中心]
     * @param "无参数":
     */
    public void showLeisureGame(){
        //显示休闲游戏中心
        ZeusUser.getInstance().leisureGameSubject();
    }

    /**
     * [方法标题:checkSensitiveWords]
     * [方法作用:检测昵称敏感词]
     * @param "info参数":
     */
    public void checkSensitiveWords(String info){

        // The text is checked as a nickname; the answer goes to sensitive as -1 when rejected or
        // 9999 when accepted, reusing the AdState codes.
        ZeusPlatform.getInstance().sensitiveWordsCheck(info, ContentType.NICKNAME, new OnSensitiveWordsCheckListener() {
            @Override
            public void onFailed(int i, String s) {
                // 验证不通过
                Log.e(LOG_ZEUSCTRL, i + " sensitiveCheck 验证不通过:" + s);
                CocosJsbBridge.backFunc("sensitive", AdState.FAIL.code());
            }

            @Override
            public void onSuccess(String s) {
                // 验证通过
                Log.e(LOG_ZEUSCTRL, " sensitiveCheck 验证通过:" + s);
                CocosJsbBridge.backFunc("sensitive", AdState.SUCC.code());
            }
        });

    }


    /**
     * [方法标题:showCdKeyCenter]
     * [方法作用:使用礼包码并返回信息]
     * @param "无参数":
     */
    public void showCdKeyCenter() {
        // Failure sends the code and message joined as "code: msg" and success sends the gift key
        // name, both under showCdKey, so the game tells them apart only by content.
        ZeusCdkey.getInstance().showCdKeyCenter(activity, new OnUseCdKeyListener() {
            @Override
            public void onFailed(int code, String msg) {
                //使用礼包码失败
                CocosJsbBridge.backFunc("showCdKey",String.valueOf(code) + ": " + msg);
            }

            @Override
            public void onSuccess(String giftKeyName) {
                //使用礼包码成功
                CocosJsbBridge.backFunc("showCdKey",giftKeyName);
            }
        });
    }

    /**
     * [方法标题:loadAndShowVideo]
     * [方法作用:加载并展示广告]
     * @param position:广告位名称
     */

    public void loadAndShowVideo(final String position){
        Log.e(LOG_ZEUSCTRL, "加载并展示激励视频广告1");
        // Results arrive later through the listener installed in the constructor, not from this
        // call.
        ZeusRewardVideoAd.getInstance().loadAndShow(activity, position);
    }

    /**
     * 开始游戏
     */
    public void startPlayingGame(){
        //开始游戏
        ZeusAnalytics.getInstance().startPlayingGame();
    }

    /**
     * [方法标题:startNewUserGuide]
     * [方法作用:开始新手引导]
     * ["@param" guideNum:新手引导编号]
     */
    public void startNewUserGuide(int guideNum) {
        //开始新手引导，如果有多个新手引导，需要进行区分
        ZeusAnalytics.getInstance().startNewUserGuide(guideNum);
    }

    /**
     * [方法标题:trackLevelEvent]
     * [方法作用:记录关卡事件]
     * ["@param" order:事件名]
     * ["@param" levelId:关卡号]
     */
    public void trackLevelEvent(final String order,final String levelId) {
        // order must not be null; a name matching none of the five branches records nothing, and
        // onLevelStart passes an empty string as its second argument.
        if (order.equals("onUnlockLevel")) {
            //解锁新关卡
            ZeusAnalytics.getInstance().onUnlockLevel(levelId);
        }else if (order.equals("onLevelStart")) {
            //关卡开始
            ZeusAnalytics.getInstance().onLevelStart(levelId,"");
        }else if (order.equals("onLevelGiveUp")) {
            //关卡放弃
            ZeusAnalytics.getInstance().onLevelGiveUp(levelId);
        }else if (order.equals("onLevelFailed")) {
            //关卡失败
            ZeusAnalytics.getInstance().onLevelFailed(levelId);
        }else if (order.equals("onLevelFinish")) {
            //关卡完成
            ZeusAnalytics.getInstance().onLevelFinish(levelId);
        }
    }
}
