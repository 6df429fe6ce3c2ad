// Stand-in for the Zeus platform SDK's gift code listener; not the real SDK.
package com.zeus.cdkey.api;

/**
 * The result of one gift code entered in the cdkey center.
 */
public interface OnUseCdKeyListener {
    void onFailed(int code, String msg);

    void onSuccess(String giftKeyName);
}
