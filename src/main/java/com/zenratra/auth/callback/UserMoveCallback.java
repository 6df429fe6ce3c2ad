/*
 * Defines the callback that returns the moved user's id and archive id, or an error code and
 * message.
 */
package com.zenratra.auth.callback;

public interface UserMoveCallback {
    /**
     * 用户迁移成功
     * @param userId 新的用户id
     * @param archiveId 存档id
     */
    void onSuccess(String userId, int archiveId);

    /**
     * 获取到移植码数据失败
     * @param code
     * @param msg
     */
    void onFailed(int code, String msg);
}
