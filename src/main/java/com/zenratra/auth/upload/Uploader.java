package com.zenratra.auth.upload;

import android.text.TextUtils;

import com.zenratra.auth.core.SdkConfig;
import com.zenratra.auth.log.AnalyticsLogger;
import com.zenratra.auth.net.HttpClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Posts an app's stored events, SdkConfig.batchSize at a time, as a gzip body to the V5DATA url.
 */
public class Uploader {
    /** Apps with a batch in flight, so no row is sent twice. */
    private static final Set<String> uploading = new HashSet<>();
    private final String appId;

    public Uploader(String appId) {
        this.appId = appId;
    }

    /**
     * Sends the oldest batch; a 2xx deletes it and the next batch follows.
     */
    public void upload() {
        synchronized (uploading) {
            if (!uploading.add(appId)) {
                return;
            }
        }
        List<String[]> rows = DbHelper.read(appId, SdkConfig.batchSize);
        if (rows.isEmpty()) {
            release();
            return;
        }
        List<String> data = new ArrayList<>();
        for (String[] row : rows) {
            data.add(row[1]);
        }
        final String lastId = rows.get(rows.size() - 1)[0];
        String body = "[" + TextUtils.join(",", data) + "]";
        HttpClient.post(HttpClient.getUrlForAppidCom("V5DATA", appId), null, body, true, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(HttpClient.HttpResponse response) {
                DbHelper.delete(appId, lastId);
                release();
                upload();
            }

            @Override
            public void onError(HttpClient.HttpResponse response) {
                AnalyticsLogger.warn("upload " + appId + " onError: " + response.statusCode + " " + response.errorMessage);
                release();
            }
        });
    }

    private void release() {
        synchronized (uploading) {
            uploading.remove(appId);
        }
    }
}
