/*
 * A serializable holder for one account's identity, platform, device and session details, filled
 * through setters and read through getters. userId, sUserId and dUserId start as empty strings,
 * while the other object fields start as null. bid, dUserId, oldBusinessId, oldDeviceId and
 * businessId have setters but no getters, so their values surface only through toString.
 */
package com.zenratra.auth.model;

import com.zenratra.auth.util.Logger;

import java.io.Serializable;

public class AccountInfo implements Serializable {
    /**
     * 用户id
     */
    private String userId = "";

    /**
     * 第三方平台 的user_id
     */
    private String sUserId = "";

    /**
     * 第三方账号
     */
    private String saccount;

    /**
     * 第三方平台类型
     */
    private PlatformType stype;

    /**
     * 是否是新用户
     */
    private boolean isNew;

    /**
     * 第三方头像
     */
    private String userIcon;

    /**
     * 用户名
     */
    private String userName;

    /**
     * 响应状态
     */
    private int userStats = 0;

    /**
     * 地区码
     */
    private String countryCode;

    /**
     * 用户token
     */
    private int userToken;

    /**
     * The archive id defaults to 0 until setArchiveId is called.
     */
    private int archiveId;

    /**
     * 当前设备id
     */
    private String deviceId;

    /**
     * 包名
     */
    private String bundleId;

    /**
     * bid
     */
    private String bid;

    /**
     * dId
     */
    private String dUserId = "";

    /**
     * 当前用户id，注册和迁移时与 userId 取相同值
     */
    private String stateUserId;

    /**
     * 老系统的 bid 和设备id
     */
    private String oldBusinessId;

    private String oldDeviceId;

    /**
     * 用户账户名称
     */
    private String userAccount;

    /**
     * 用户邮箱
     */
    private String userEmail;

    /**
     * 是否已经完成设备注册
     */
    private boolean registered;

    /**
     * 2.x 业务标识
     */
    private String businessId;

    /**
     * 获取用户id
     * @return
     */
    public String getUserId() {
        // Every read of the user id is logged when Logger.isDebug() is true, so callers that read
        // it often will log that often.
        if (Logger.isDebug())Logger.debug("使用 getUserid :" + userId);
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * 获取第三方登录平台的用户的id
     * @return
     */
    public String getSUserId() {
        return sUserId;
    }

    /**
     * 第三方平台类型
     * @return
     */
    public PlatformType getStype() {
        return stype;
    }

    /**
     * 第三方平台登录的账号
     * @return
     */
    public String getSaccount() {
        return saccount;
    }

    /**
     * 是否是新用户
     * @return
     */
    public boolean isNew() {
        return isNew;
    }

    /**
     * 当前用户第三方平台的 头像
     * @return
     */
    public String getUserIcon() {
        return userIcon;
    }

    /**
     * 用户名称
     * @return
     */
    public String getUserName() {
        return userName;
    }

    /**
     * 用户后台token
     * @return
     */
    public int getUserToken() {
        // The token is an int, not a string, and defaults to 0.
        return userToken;
    }

    /**
     * 标记用户存档id
     * @return
     */
    public int getArchiveId() {
        return archiveId;
    }
    public String getDeviceId() {
        return deviceId;
    }

    /**
     *  包名
     * @return
     */
    public String getBundleId() {
        return bundleId;
    }

    public void setArchiveId(int archiveId) {
        this.archiveId = archiveId;
    }

    /**
     * No getter exists for bid, so toString is the only way it is exposed.
     */
    public void setBid(String bid) {
        this.bid = bid;
    }

    /**
     * 国家码，如：US
     * @param countryCode
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void setSUserId(String sUserId) {
        this.sUserId = sUserId;
    }

    /**
     * dUserId starts as "" and is exposed only through toString.
     */
    public void setDUserId(String dUserId) {
        this.dUserId = dUserId;
    }

    public void setSaccount(String saccount) {
        this.saccount = saccount;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public void setRegisterType(PlatformType stype) {
        this.stype = stype;
    }


    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * userStats defaults to 0.
     */
    public void setUserStatus(int userStats) {
        this.userStats = userStats;
    }

    public int getUserStatus() {
        return userStats;
    }

    public String getStateUserId() {
        return stateUserId;
    }

    public void setStateUserId(String stateUserId) {
        this.stateUserId = stateUserId;
    }

    public void setOldBusinessId(String oldBusinessId) {
        this.oldBusinessId = oldBusinessId;
    }

    public void setOldDeviceId(String oldDeviceId) {
        this.oldDeviceId = oldDeviceId;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public void setUserToken(int userToken) {
        this.userToken = userToken;
    }

    /**
     * 返回国家码字段 如：US
     * @return
     */
    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String toString() {
        // Every value is wrapped in single quotes, so nulls print as 'null' and an empty string as
        // ''. A fresh instance prints d_user_id: '', archive_id: '0' and saccount: 'null'. stype
        // prints as the enum constant name, for example GOOGLE, not its lowercase tag.
        return "{d_user_id: '"+dUserId+"'," +
                " s_user_id: '"+sUserId+"'," +
                " userid: '"+ userId +"'," +
                " userIcon: '"+userIcon+"'," +
                " user_stats: '"+userStats+"'," +
                " countryCode: '"+countryCode+"'," +
                " user_token: '"+userToken+"'," +
                " archive_id: '"+archiveId+"'," +
                " device_id: '"+deviceId+"'," +
                " stype: '"+stype+"'," +
                " isNew: '"+isNew+"'," +
                " bundleid: '"+bundleId+"'," +
                " bid: '"+bid+"'," +
                " userName: '"+userName+"'," +
                " state_userid: '"+stateUserId+"'," +
                " old_bid: '"+oldBusinessId+"'," +
                " old_device_id: '"+oldDeviceId+"'," +
                " userAccount: '"+userAccount+"'," +
                " userEmail: '"+userEmail+"'," +
                " registered: '"+registered+"'," +
                " businessId: '"+businessId+"'," +
                " saccount: '"+saccount+"'}";
    }
}
