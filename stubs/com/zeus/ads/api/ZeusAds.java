// Stand-in for the Zeus platform SDK's ads entry point; not the real SDK.
package com.zeus.ads.api;

import android.app.Activity;
import android.os.Bundle;

/**
 * Turns ads on or off for the app.
 */
public class ZeusAds {

    private static final ZeusAds instance = new ZeusAds();

    /** Whether ads can be shown: init reads the app's "ZEUS_ADS" meta-data (on when absent). */
    public static volatile boolean enabled;

    public static ZeusAds getInstance() {
        return instance;
    }

    public void init(Activity activity) {
        Bundle metaData = activity.getApplicationInfo().metaData;
        enabled = metaData == null || metaData.getBoolean("ZEUS_ADS", true);
        System.out.println("ZeusAds init enabled=" + enabled);
    }
}
