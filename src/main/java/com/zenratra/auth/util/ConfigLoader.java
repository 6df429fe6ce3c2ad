package com.zenratra.auth.util;

import android.content.Context;

import com.zenratra.auth.abtest.ExperimentCacheManager;
import com.zenratra.auth.core.SdkConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the A/B request parameters.
 */
public class ConfigLoader {

    /**
     * {"appid", "did", "package", "history"}; history (the cached experiments) is left out when
     * nothing is cached.
     */
    public static JSONObject load(Context ctx) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("appid", AppMetaData.getMetaData(ctx, "EAS_APP_ID"));
        params.put("did", SdkConfig.getInstance().did);
        params.put("package", ctx.getPackageName());
        params.putOpt("history", ExperimentCacheManager.getInstance().getHistoryFromDiskCache());
        return params;
    }
}
