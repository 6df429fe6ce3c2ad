/*
 * Keeps remote config in two stages. start loads the active values saved in PreferenceStore and
 * starts the A/B helper, and with autoFetch set it GETs new values, which wait in fetched.
 * activate moves fetched into active, saves it and tells the fetch listener, and getValue reads
 * only active. The setters must come before start, since start hands updateListener on and reads
 * autoFetch. getAbValue reads from ExperimentCacheManager instead.
 */
package com.zenratra.auth.config;

import android.content.Context;

import com.zenratra.auth.abtest.ABTestHelper;
import com.zenratra.auth.abtest.ExperimentCacheManager;
import com.zenratra.auth.listener.ConfigFetchListener;
import com.zenratra.auth.listener.ConfigUpdateListener;
import com.zenratra.auth.net.HttpClient;
import com.zenratra.auth.request.PreferenceStore;
import com.zenratra.auth.util.AppMetaData;
import com.zenratra.auth.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote config: fetched values wait until activate makes them the active ones, kept in PreferenceStore.
 */
public class ConfigManager {

    private static final String KEY_ACTIVE = "key_remote_config_active";

    private static final ConfigManager INSTANCE = new ConfigManager();

    private ConfigOptions options;
    private ConfigFetchListener fetchListener;
    private ConfigUpdateListener updateListener;
    private boolean autoFetch;
    private JSONObject fetched;
    private JSONObject active;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public void setOptions(ConfigOptions options) {
        this.options = options;
    }

    public void setFetchListener(ConfigFetchListener fetchListener) {
        this.fetchListener = fetchListener;
    }

    public void setUpdateListener(ConfigUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    public void setAutoFetch(boolean autoFetch) {
        this.autoFetch = autoFetch;
    }

    public void start(Context ctx) {
        PreferenceStore.init(ctx);
        try {
            // A missing saved value gives "{}", an empty map. Saved text that does not parse also
            // leaves active empty rather than failing start.
            active = new JSONObject(PreferenceStore.getInstance().getString(KEY_ACTIVE, "{}"));
        } catch (JSONException e) {
            active = new JSONObject();
        }
        new ABTestHelper().initialize(ctx, updateListener);
        if (autoFetch) fetch(AppMetaData.getMetaData(ctx, "EAS_APP_ID"));
    }

    /**
     * GETs the CONFIG url; the "configs" object of the answer waits for activate.
     */
    private void fetch(String appId) {
        HttpClient.get(HttpClient.getUrlForAppidCom("CONFIG", appId), null, null, false, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(HttpClient.HttpResponse response) {
                try {
                    JSONObject configs = new JSONObject(response.body).getJSONObject("configs");
                    // The swap happens under the same lock activate holds, so activate takes
                    // either the old or the new object whole.
                    synchronized (ConfigManager.this) {
                        fetched = configs;
                    }
                } catch (JSONException e) {
                    Logger.error("config fetch answer unreadable: " + e.getMessage());
                    // An unreadable answer keeps any earlier fetched value and does not tell the
                    // listener.
                    return;
                }
                if (fetchListener != null) fetchListener.onFetchComplete();
            }

            @Override
            public void onError(HttpClient.HttpResponse response) {
                Logger.error("config fetch failed: " + response.statusCode + " " + response.errorMessage);
            }
        });
    }

    public void activate() {
        synchronized (this) {
            // With nothing fetched since the last activate, nothing changes and the listener is
            // not told. Two activates in a row make the second a no-op.
            if (fetched == null) return;
            active = fetched;
            fetched = null;
            PreferenceStore.getInstance().putString(KEY_ACTIVE, active.toString());
        }
        // The listener is called after the lock is released, so it may call back into this object.
        if (fetchListener != null) fetchListener.onActiveComplete();
    }

    /**
     * The active value of key as text, null when absent.
     */
    public String getValue(String key) {
        // active is read once into a local, so the checks and the read below all use the same
        // object even if activate runs meanwhile.
        JSONObject values = active;
        // A JSON null counts as absent. Numbers and booleans come back as text: 30 gives "30".
        return values == null || !values.has(key) || values.isNull(key) ? null : values.optString(key);
    }

    public Object getAbValue(String key, Object defaultValue) {
        return ExperimentCacheManager.getInstance().getExperimentValue(key, defaultValue);
    }
}
