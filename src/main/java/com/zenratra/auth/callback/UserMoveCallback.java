/*
 * Defines the callback that returns a transfer code with its expiry timestamp, or an error code
 * and message.
 */
package com.zenratra.auth.callback;

public interface UserMoveCallback {
    /**
     * 获取到移植码数据成功
     * @param ky
     * @param exp_at 有效期时间戳
     */
    void onValue(String ky, int exp_at);

    /**
     * 获取到移植码数据失败
     * @param code
     * @param msg
     */
    void onFailed(int code, String msg);
}
