/*
 * Lists the account platforms a login can come from, each paired with a lowercase tag string. The
 * enum constant itself, not the tag, is what AccountInfo and UserInfo2 store and print.
 */
package com.zenratra.auth.model;

public enum PlatformType {
    /**
     * Facebook登录
     */
    FACEBOOK("facebook"),
    /**
     * 谷歌
     */
    GOOGLE("google"),
    /**
     * 推特
     */
    TWITER("twiter"),
    /**
     * 亚马逊
     */
    AMAZON("amazon"),
    /**
     * 微信
     */
    WECHAT("wechat"),

    /**
     * QQ
     */
    QQ("qq"),

    /**
     * 华为
     */
    HUAWEI("huawei"),

    /**
     * oppo
     */
    OPPO("oppo"),

    /**
     * vivo
     */
    VIVO("vivo"),

    /**
     * mi
     */
    MI("mi"),

    /**
     * 邮箱
     */
    EMAIL("email"),

    /**
     * 手机号
     */
    PHONE("phone"),
    /**
     * adjust
     */
    ADJUST("adjust"),
    /**
     * 密码登录
     */
    PASSWORD("password"),
    /**
     * iDFA登录
     */
    IDFA("idfa"),

    /**
     * 移植用户登录
     */
    MOVEUSER("moveuser"),

    /**
     * 移植账号密码登录
     */
    MOVESID("movesid"),
    /**
     * 其他设备ID登录
     */
    OTHER_DID("otherdid"),

    /**
     * 安卓ANDROID_ID登录
     */
    ANDROID_DID("android_id"),
    /**
     * 第三方
     */
    OTHERS("others");

    /**
     * Holds the tag given in the constant list, such as "android_id" for ANDROID_DID; no accessor
     * for it appears here.
     */
    private final String value;

    /**
     * Enum constructors are implicitly private, so tags are fixed at the constant declarations and
     * cannot vary at runtime.
     */
    private PlatformType(String value) {
        this.value = value;
    }
}
