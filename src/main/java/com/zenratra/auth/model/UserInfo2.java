/*
 * A serializable summary of the current user's id, name, icon, country and login platform, plus
 * the time of the last successful login. Fields are set one at a time through setters. Only userId
 * starts non-null, as an empty string.
 */
package com.zenratra.auth.model;

import java.io.Serializable;

/**
 * 当前用户的相关信息
 */

public class UserInfo2 implements Serializable {
    /**
     * 用户id
     */
    private String userId = "";

    /**
     * 第三方账号
     */
    private String saccount;

    /**
     * 第三方平台类型
     */
    private PlatformType stype;

    /**
     * 第三方头像
     */
    private String userIcon;

    /**
     * 用户名
     */
    private String userName;


    /**
     * 地区码
     */
    private String countryCode;


    /**
     * bid
     */
    private String bid;

    /**
     * 记录上次更新用户信息的时间
     */
    private long loginTime;

    /**
     * 存档id、用户token、邮箱、用户状态、设备id
     */
    private int archiveId;

    private int userToken;

    private String email;

    private int userStatus;

    private String deviceId;
    /**
     * 获取用户id
     * @return
     */
    public String getUserId() {
        // Returns "" rather than null until setUserId is called.
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * 第三方平台登录的账号
     * @return
     */
    public String getAccount() {
        return saccount;
    }

    public void setAccount(String saccount) {
        this.saccount = saccount;
    }

    /**
     * toString omits bid; getBusinessId reads it.
     */
    public void setBid(String bid) {
        this.bid = bid;
    }

    public String getBusinessId() {
        return bid;
    }

    public void setArchiveId(int archiveId) {
        this.archiveId = archiveId;
    }

    public void setUserToken(int userToken) {
        this.userToken = userToken;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * 国家码，如：US
     * @param countryCode
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * 记录登陆成功的时间
     */
    public void commit(){
        // Records wall-clock milliseconds from System.currentTimeMillis; an earlier value is
        // simply overwritten.
        this.loginTime = System.currentTimeMillis();
    }

    public void setStype(PlatformType stype) {
        this.stype = stype;
    }


    public String getUserIcon() {
        return userIcon;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }


    @Override
    public String toString() {
        // loginTime and bid are left out, so two instances with different login times print the
        // same.
        return "{userid: '"+userId+"'," +
                " userName: '"+userName+"'," +
                " userIcon: '"+userIcon+"'," +
                " countryCode: '"+countryCode+"'," +
                " stype: '"+stype+"'," +
                " archive_id: '"+archiveId+"'," +
                " user_token: '"+userToken+"'," +
                " email: '"+email+"'," +
                " user_status: '"+userStatus+"'," +
                " device_id: '"+deviceId+"'," +
                " saccount: '"+saccount+"'}";
    }
}
