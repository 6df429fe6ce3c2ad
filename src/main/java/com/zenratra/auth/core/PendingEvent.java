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
        timestamp = SdkInfo.getInstance().currentTimeMillis();
        // sessionType is 2 when SdkInfo.getInstance().calibrated is set, otherwise 1.
        sessionType = SdkInfo.getInstance().calibrated ? 2 : 1;
    }

}
