package com.zenratra.auth.abtest;

import com.zenratra.auth.net.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

/**
 * Posts the A/B request parameters and merges the experiments in the answer into the cache.
 */
public class ABTestRequester {

    /**
     * A null url means the CONFIG url of params' appid. The answer is {"code":0,"experiments":[...]};
     * any other code (2001: nothing for this device yet), an HTTP error or unreadable text is a failure.
     */
    public void request(String url, JSONObject params, boolean force, final ABTestCallback callback) {
        if (url == null) url = HttpClient.getUrlForAppidCom("CONFIG", params.optString("appid"));
        HttpClient.post(url, Collections.singletonMap("Content-Type", "application/json"), params.toString(), false,
                new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(HttpClient.HttpResponse response) {
                        JSONObject answer;
                        try {
                            answer = new JSONObject(response.body);
                        } catch (JSONException e) {
                            callback.onFailure(response.statusCode, e.getMessage());
                            return;
                        }
                        int code = answer.optInt("code");
                        if (code != 0) {
                            callback.onFailure(code, answer.optString("msg"));
                        } else {
                            callback.onSuccess(ExperimentCacheManager.getInstance().mergeNewConfig(response.body));
                        }
                    }

                    @Override
                    public void onError(HttpClient.HttpResponse response) {
                        callback.onFailure(response.statusCode, response.errorMessage);
                    }
                });
    }
}
