/*
 * A queued event record stamped at construction with SdkInfo's wall-clock time and with a
 * monotonic elapsedRealtime reading, which device clock changes do not alter.
 */
package com.zenratra.auth.core;

import android.os.SystemClock;

import com.zenratra.auth.net.SdkInfo;

import org.json.JSONObject;

public class PendingEvent {
    public String type;
    public String key;
    public String appId;
    public String eventName;
    public JSONObject params;
    public long timestamp;
    public int dataStatus;
    public long realtimeMillis = SystemClock.elapsedRealtime();

    public PendingEvent() {
        timestamp = SdkInfo.getInstance().currentTimeMillis();
        // dataStatus is 2 when SdkInfo.getInstance().calibrated is set, otherwise 1.
        dataStatus = SdkInfo.getInstance().calibrated ? 2 : 1;
    }

}
