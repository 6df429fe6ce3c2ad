/*
 * Defines the callback that signals login success, or failure with a code.
 */
package com.zenratra.auth.callback;

public interface LoginCallback {
    //登录成功回调
    void onSuccess();

    //登录失败回调
    void onFailed(int code, String msg);
}
