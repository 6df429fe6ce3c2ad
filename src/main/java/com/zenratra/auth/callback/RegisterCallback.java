/*
 * Defines the callback that a registration flow uses to return the resulting AccountInfo, or an
 * error code and message.
 */
package com.zenratra.auth.callback;

import com.zenratra.auth.model.AccountInfo;

public interface RegisterCallback {
    /**
     * 注册成功
     * @param accountInfo
     */
    void onSuccess(AccountInfo accountInfo);

    /**
     * 注册失败
     * @param code
     * @param msg
     */
    void onFailed(int code, String msg);
}
