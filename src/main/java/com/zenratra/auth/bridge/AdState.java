/*
 * Integer status codes that ZeusBridge sends to the game script as showVideo and sensitive
 * results; code() returns the number each constant was built with.
 */
package com.zenratra.auth.bridge;

public enum AdState {

    /**
     * 关闭回调 修改时要注意项目相关功能的回调是否也要修改
     */
    DISMISSED(-2),
    /**
     * 失败回调
     */
    FAIL(-1),

    /**
     * 加载广告
     */
    LOAD(10),
    /**
     * 加载广告成功
     */
    LOAD_SUCC(11),
    /**
     * 点击广告
     */
    CLICKED(12),
    /**
     * 成功回调
     */
    SUCC(9999),
    ;

    private final int code;

    AdState(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
