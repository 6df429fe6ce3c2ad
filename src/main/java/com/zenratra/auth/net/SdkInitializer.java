/*
 * Keeps one application Context and answers whether a network is connected and of which kind,
 * delegating the lookup to NetworkUtils. init must run before the queries; until then the context
 * is null and NetworkUtils reports no network.
 */
package com.zenratra.auth.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenratra.auth.util.NetworkUtils;

/**
 * Holds the application context for the agent's network checks.
 */
public class SdkInitializer {
    private static final SdkInitializer instance = new SdkInitializer();
    private Context context;

    public static SdkInitializer getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(context);
    }

    /**
     * "wifi", "mobile" or "none".
     */
    public String getNetworkType() {
        NetworkInfo info = NetworkUtils.getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than Wi-Fi, Ethernet included, is reported as mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }
}
