// Stand-in for the Zeus platform SDK's core platform API; not the real SDK.
package com.zeus.core.api;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zeus.core.api.base.ContentType;
import com.zeus.core.api.base.OnRewardCallback;
import com.zeus.core.api.base.OnSensitiveWordsCheckListener;
import com.zeus.core.api.base.OnZeusInitListener;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Channel and switches come from the app's meta-data ("ZEUS_CHANNEL", "ZEUS_SWITCH_" + sign),
 * standard time from the clock, the nickname check from sensitiveWords.
 */
public class ZeusPlatform {

    private static final ZeusPlatform instance = new ZeusPlatform();

    /** Words a checked text must not contain (case ignored). */
    public static final List<String> sensitiveWords =
            new CopyOnWriteArrayList<>(Arrays.asList("admin", "official", "fuck"));

    private Activity activity;

    public static ZeusPlatform getInstance() {
        return instance;
    }

    /** Keeps the activity; the user accepts the privacy policy once the main looper runs on. */
    public void init(Activity activity, OnZeusInitListener listener) {
        this.activity = activity;
        System.out.println("ZeusPlatform init");
        new Handler(Looper.getMainLooper()).post(listener::onPrivacyPolicyAccept);
    }

    private Bundle metaData() {
        Bundle metaData = activity.getApplicationInfo().metaData;
        return metaData == null ? new Bundle() : metaData;
    }

    public String getChannelName() {
        Object channel = metaData().get("ZEUS_CHANNEL");
        return channel == null ? "" : String.valueOf(channel);
    }

    public boolean getSwitchState(String sign) {
        return metaData().getBoolean("ZEUS_SWITCH_" + sign);
    }

    public long getStandardTime() {
        return System.currentTimeMillis();
    }

    public void exitGame() {
        System.out.println("ZeusPlatform exitGame");
        activity.finish();
    }

    /** Shows the user center (here: says so on stdout). */
    public void showUserCenter(Activity activity) {
        System.out.println("ZeusPlatform showUserCenter for " + activity.getPackageName());
    }

    /** Sends the user to the app's store page to rate it; the reward names the page. */
    public void gotoMarket(OnRewardCallback callback) {
        String page = "market://details?id=" + activity.getPackageName();
        System.out.println("ZeusPlatform gotoMarket " + page);
        callback.onReward(page);
    }

    public void sensitiveWordsCheck(String text, ContentType type, OnSensitiveWordsCheckListener listener) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String word : sensitiveWords) {
            if (lower.contains(word.toLowerCase(Locale.ROOT))) {
                listener.onFailed(1, type + " contains sensitive word: " + word);
                return;
            }
        }
        listener.onSuccess(text);
    }
}
