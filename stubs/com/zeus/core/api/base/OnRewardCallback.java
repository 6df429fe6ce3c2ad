// Stand-in for the Zeus platform SDK's reward callback; not the real SDK.
package com.zeus.core.api.base;

/**
 * Told the reward of a finished flow.
 */
public interface OnRewardCallback {
    void onReward(String reward);
}
