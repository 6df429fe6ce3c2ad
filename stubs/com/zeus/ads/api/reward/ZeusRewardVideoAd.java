// Stand-in for the Zeus platform SDK's rewarded video ad; not the real SDK.
package com.zeus.ads.api.reward;

import android.app.Activity;

import com.zeus.ads.api.ZeusAds;
import com.zeus.ads.api.plugin.AdPlatform;

/**
 * Plays a rewarded video at once and reports its events to the listener, in the order a real ad
 * gives them.
 */
public class ZeusRewardVideoAd {

    private static final ZeusRewardVideoAd instance = new ZeusRewardVideoAd();

    /** Whether the user watches the video to the end (else the reward fails). */
    public static volatile boolean watchToEnd = true;

    private IRewardVideoAdListener listener;

    public static ZeusRewardVideoAd getInstance() {
        return instance;
    }

    public void setAdListener(IRewardVideoAdListener listener) {
        this.listener = listener;
    }

    /** An ad is ready whenever ads are on. */
    public boolean isReady() {
        return ZeusAds.enabled;
    }

    public void loadAndShow(Activity activity, String position) {
        System.out.println("ZeusRewardVideoAd loadAndShow " + position);
        if (position == null || position.isEmpty() || !isReady()) {
            listener.onAdError(1, "no ad for position '" + position + "'");
            return;
        }
        listener.onAdLoaded();
        listener.onAdShow(AdPlatform.LOCAL, position);
        listener.onVideoPlayStart();
        if (watchToEnd) {
            listener.onVideoPlayFinish();
            listener.onAdReward();
        } else {
            listener.onAdRewardFailed();
        }
        listener.onAdClose(AdPlatform.LOCAL, position);
    }
}
