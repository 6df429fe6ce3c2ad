package com.zenratra.auth.core;

import android.os.SystemClock;

import com.zenratra.auth.net.SdkInfo;

import org.json.JSONObject;

public class PendingEvent {
    public String type;
    public String key;
    public String value;
    public String tag;
    public JSONObject params;
    public long timestamp;
    public int sessionType;
    /**
     * Elapsed realtime is monotonic, so later wall-clock changes do not shift it.
     */
    public long realtimeMillis = SystemClock.elapsedRealtime();

    public PendingEvent() {
        timestamp = SdkInfo.e().h();
        // sessionType is 2 when SdkInfo.e().f is set, otherwise 1.
        sessionType = SdkInfo.e().f ? 2 : 1;
    }

}
