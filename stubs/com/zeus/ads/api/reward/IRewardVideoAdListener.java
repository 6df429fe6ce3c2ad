// Stand-in for the Zeus platform SDK's rewarded video listener; not the real SDK.
package com.zeus.ads.api.reward;

import com.zeus.ads.api.plugin.AdPlatform;

/**
 * Events of one rewarded video.
 */
public interface IRewardVideoAdListener {
    void onAdClick(AdPlatform adPlatform, String position);

    void onAdClose(AdPlatform adPlatform, String position);

    void onAdError(int code, String msg);

    void onAdLoaded();

    void onAdReward();

    void onAdRewardFailed();

    void onAdShow(AdPlatform adPlatform, String position);

    void onVideoPlayFinish();

    void onVideoPlayStart();
}
