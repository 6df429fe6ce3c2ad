/*
 * Defines the callback that reports a device registration result or a failure.
 */
package com.zenratra.auth.callback;

public interface DeviceRegCallback {
    void onSuccess(String userId, int archiveId, int userToken);
    void onFailed(int code, String msg);
}
