/*
 * Static entry point for device registration, migration of legacy users, social login and reads of
 * the stored account. onApplicationCreated must run before anything else: it stores the
 * Application, initializes lifecycle tracking, PreferenceStore and RequestHelper, and resolves
 * bundleId and businessId. Each successful registration or migration builds an AccountInfo, saves
 * it with RequestHelper.saveUserInfo and then passes it to the caller's RegisterCallback.
 * registerDeviceChecked sends the call to moveLegacyUser when migration applies, and a failed
 * migration falls back to plain registration. The getters read the saved login through
 * RequestHelper.getLoginInfo and return -1, "" or false when nothing is stored.
 */
package com.zenratra.auth.api2;

import android.app.Application;
import android.text.TextUtils;

import com.zenratra.auth.lifecycle.AppLifecycle;
import com.zenratra.auth.util.AppMetaData;
import com.zenratra.auth.util.Logger;
import com.zenratra.auth.callback.DeviceRegCallback;
import com.zenratra.auth.callback.LoginCallback;
import com.zenratra.auth.callback.RegisterCallback;
import com.zenratra.auth.callback.UserMoveCallback;
import com.zenratra.auth.model.AccountInfo;
import com.zenratra.auth.model.PlatformType;
import com.zenratra.auth.model.UserInfo2;
import com.zenratra.auth.request.PreferenceStore;
import com.zenratra.auth.request.RequestHelper;

/**
 * Abstract and made only of static members, so callers use it through the class name and never
 * through an instance.
 */
public abstract class AuthManager {
    /**
     * Set by onApplicationCreated and null until that call.
     */
    public static Application application;
    /**
     * Starts empty so that onApplicationCreated fills it in; a non-empty value assigned before
     * that call is kept in place of the meta-data or the package name.
     */
    public static String bundleId ="";
    /**
     * Resolved by the same rule as bundleId: a preset value wins, then manifest meta-data, then
     * the package name.
     */
    public static String businessId = "";
    /**
     * Reported by isMoveEnabled; setMoveEnabled sets legacyEnabled with it, which the migration
     * branch in registerDeviceChecked checks.
     */
    public static boolean moveEnabled = false; // 是否支持过老系统迁移

    /**
     * False by default, so registerDeviceChecked skips migration until setMoveEnabled(true) is
     * called.
     */
    public static boolean legacyEnabled = false; // 是否支持过老系统迁移

    /**
     * 初始化信息：主要让 SDK 知道应用的Application，因此需要在Application中初始化
     * @param application application
     */
    public static void onApplicationCreated(Application application) {
        Logger.log("[SampleCo_SCAuth] " + "onApploctionCreated20230830");
        // Rejects null before any field is written, so a failed call leaves application and both
        // IDs unchanged.
        if(application == null) {
            throw new RuntimeException("Application is null!");
        }

        AuthManager.application = application;
        AppLifecycle.getInstance().init(application);

        //初始化类对象
        PreferenceStore.init(application);

        //初始化业务标识
        if(TextUtils.isEmpty(AuthManager.businessId)) {

            // Reached only when nothing was preset; the meta-data key is read exactly as written.
            AuthManager.businessId = AppMetaData.getMetaData(application, "ZENRATRA_STORNG_BID");
        }
        if(TextUtils.isEmpty(AuthManager.bundleId)) {

            AuthManager.bundleId = AppMetaData.getMetaData(application, "ZENRATRA_BUNDLEID");
        }
        // Runs after the meta-data lookup, so it also covers a lookup that gave null or "", since
        // TextUtils.isEmpty treats both as empty. For example, with nothing preset and no
        // meta-data, both IDs end up equal to the package name.
        if(TextUtils.isEmpty(AuthManager.bundleId)){
            AuthManager.bundleId = application.getPackageName();
        }
        if(TextUtils.isEmpty(AuthManager.businessId)) {
            AuthManager.businessId = application.getPackageName();
        }

        Logger.log("[SampleCo_SCAuth] 1.x业务标识 bundleid："+AuthManager.bundleId+" 2.x 业务标识 bid:"+AuthManager.businessId);

        //初始化配置信息
        RequestHelper.init(application);
    }

    /**
     * 设置是否允许用户迁移 ，mode= false 不允许 true 允许
     * @param mode
     */
    public static void setMoveEnabled(boolean mode){
        AuthManager.moveEnabled = mode;
        // Both flags change together; registerDeviceChecked reads legacyEnabled when it is called,
        // so the new value applies from the next registration.
        AuthManager.legacyEnabled = mode;
    }
    /**
     * 请求迁移的接口
     * @param did 设备id
     * @param userid 旧的用户ID
     * @param saccount 旧的社交账户
     * @param callback 回调接口
     */
    public static void requestUserMove(String did,String userid,String saccount ,UserMoveCallback callback){
        // A synchronous exception from RequestHelper.userMove is logged and turned into
        // onFailed(401, message); all other results reach the caller through callback.
        try {
            RequestHelper.userMove(did,userid,saccount,callback);
        } catch (Exception e) {
            Logger.logException(e);
            if (callback != null) {
                callback.onFailed(401, e.getLocalizedMessage());
            }
        }
    }

    /**
     * 设备注册，自动带出ArchiveId 具体使用参考 getUserArchiveId
     * @param did
     * @param bid
     * @param callback
     */
    public static void registerDevice(String did, String bid, RegisterCallback callback){
        // Skips the migration check entirely; moveLegacyUser depends on this when it falls back
        // after a failed migration.
        registerDeviceInternal(did,bid,callback);
    }

    /**
     * 设备注册，不检查老系统用户迁移
     * @param did
     * @param bid
     * @param callback
     */
    public static void registerDeviceInternal(String did, String bid, RegisterCallback callback){
        try {
            // Wraps the caller's RegisterCallback, so the caller never sees the raw user_id,
            // archive_id and user_token, only the AccountInfo built from them.
            AuthManager.requestDeviceRegistration(did, new DeviceRegCallback() {
                @Override
                public void onSuccess(String user_id, int archive_id, int user_token) {
                    Logger.log("Ddvice_TEST--deviceReg-onSuccess设备注册完成 " + " user_id："+user_id+" archive_id:"+archive_id+" userToken:"+user_token);
                    try {
                        // Account, email and registered flag are read here, before saveUserInfo
                        // below, so they come from the login that was stored before this
                        // registration.
                        AccountInfo accountInfo = new AccountInfo();
                        accountInfo.setUserStatus(0);
                        //两个用户ID字段取相同值
                        accountInfo.setUserId(user_id);
                        accountInfo.setStateUserId(user_id);
                        accountInfo.setArchiveId(archive_id);
                        accountInfo.setOldBusinessId(AuthManager.getOldBusinessId());
                        accountInfo.setOldDeviceId(AuthManager.getOldDeviceId());
                        // Plain registration records OTHER_DID, while moveLegacyUser records
                        // MOVEUSER.
                        accountInfo.setRegisterType(PlatformType.OTHER_DID);

                        accountInfo.setUserToken(user_token);
                        accountInfo.setUserAccount(AuthManager.getUserAccount());
                        accountInfo.setUserEmail(AuthManager.getUserEmail());
                        accountInfo.setRegistered(AuthManager.isRegistered());
                        accountInfo.setBid(bid);
                        accountInfo.setBundleId(AuthManager.getBundleId());
                        accountInfo.setBusinessId(AuthManager.getBusinessId());
                        accountInfo.setDeviceId(did);
                        //切换用户，保存用户信息
                        RequestHelper.saveUserInfo(accountInfo);
                        if (callback != null) {
                            callback.onSuccess(accountInfo);
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                        if(callback != null) {
                            callback.onFailed(401,e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailed(int code, String msg) {
                    if (callback != null) {
                        callback.onFailed(code, msg);
                    }
                }
            });
        } catch (Exception e) {
            Logger.logException(e);
            if(callback != null) {
                callback.onFailed(401,e.getLocalizedMessage());
            }
        }
    }

    /**
     * 注册完成后，自动提供用户中心的用户id ，用于各个模块的支持
     * @param did
     * @param bid
     * @param callback
     */
    public static void registerDeviceWithMigration(String did, String bid, RegisterCallback callback){
        registerDeviceChecked(did,bid,callback);
    }

    /**
     * 新设备注册方案
     * @param did 设备id
     * @param bid 业务id
     * @param callback 回调接口
     */
    public static void registerDeviceChecked(String did, String bid, RegisterCallback callback) {
        if(Logger.isEnabled()) {
            Logger.log("[SampleCo_SCAuth] " + "deviceRegist device_id :" + did);
        }
        // Validation failures report -8809 and return before any request is made or migration is
        // checked.
        if (TextUtils.isEmpty(did)) {
            if (callback != null) {
                callback.onFailed(-8809, "did cannot null");
            }
            return;
        }
        // The length limit is 36: a 36-character id passes and a 37-character id is rejected.
        if (did.length() > 36) {
            if (callback != null) {
                callback.onFailed(-8809, "did cannot exceed 36 characters");
            }
            return;
        }
        if (Logger.isEnabled()) {
            Logger.log("[SampleCo_SCAuth] deviceRegist 开始进行设备注册");
        }
        // Persisted flag that moveLegacyUser sets after a successful migration; while it is true,
        // registration takes the plain branch.
        boolean cachisMove = PreferenceStore.isUserMoved();
        if(Logger.isEnabled()) {
            Logger.log("MOVE_USER_TEST--开始检测是否需要进行老系统用户迁移 cachisMove:"+cachisMove);
        }
        //未迁移过且存在老的用户数据时进行迁移

        if (!cachisMove
                && legacyEnabled && !TextUtils.isEmpty(getOldAccount()) && !TextUtils.isEmpty(getOldUserId())) {
            // Reached only when all four conditions hold: no migration was recorded, legacyEnabled
            // is set, and both the legacy account and the legacy user id are non-empty. For
            // example, with legacyEnabled false the plain branch runs even if legacy data exists.
            if (Logger.isEnabled()) {
                Logger.log("MOVE_USER_TEST--checkMoveReg-升级用户存在社交账户，开始进行老系统用户迁移 OldSaccount：" + AuthManager.getOldAccount() + "oldUserid:" + AuthManager.getOldUserId());
            }
            // Hands the whole flow, including the caller's callback, to moveLegacyUser, which on
            // failure falls back to registerDevice itself.
            AuthManager.moveLegacyUser(did, AuthManager.getOldUserId(), AuthManager.getOldAccount(),bid,callback);
        } else {
            if (Logger.isEnabled()) {
                Logger.log("MOVE_USER_TEST--当前未使用过老系统，不需要进行老系统用户迁移");
            }
            try {
                // Same request, build, save and notify sequence as registerDeviceInternal, with
                // the same 401 mapping for local exceptions.
                AuthManager.requestDeviceRegistration(did, new DeviceRegCallback() {
                    @Override
                    public void onSuccess(String user_id, int archive_id, int user_token) {
                        Logger.log("Ddvice_TEST--deviceReg-onSuccess设备注册完成 " + " user_id："+user_id+" archive_id:"+archive_id+" userToken:"+user_token);
                        try {
                            AccountInfo accountInfo = new AccountInfo();
                            accountInfo.setUserStatus(0);
                            //两个用户ID字段取相同值
                            accountInfo.setUserId(user_id);
                            accountInfo.setStateUserId(user_id);
                            accountInfo.setArchiveId(archive_id);
                            accountInfo.setOldBusinessId(AuthManager.getOldBusinessId());
                            accountInfo.setOldDeviceId(AuthManager.getOldDeviceId());
                            accountInfo.setRegisterType(PlatformType.OTHER_DID);

                            accountInfo.setUserToken(user_token);
                            accountInfo.setUserAccount(AuthManager.getUserAccount());
                            accountInfo.setUserEmail(AuthManager.getUserEmail());
                            accountInfo.setRegistered(AuthManager.isRegistered());
                            accountInfo.setBid(bid);
                            accountInfo.setBundleId(AuthManager.getBundleId());
                            accountInfo.setBusinessId(AuthManager.getBusinessId());
                            accountInfo.setDeviceId(did);
                            //切换用户，保存用户信息
                            RequestHelper.saveUserInfo(accountInfo);
                            if (callback != null) {
                                callback.onSuccess(accountInfo);
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                            if(callback != null) {
                                callback.onFailed(401,e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        if (callback != null) {
                            callback.onFailed(code, msg);
                        }
                    }
                });
            } catch (Exception e) {
                Logger.logException(e);
                if(callback != null) {
                    callback.onFailed(401,e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * 设备注册 ,不支持迁移老的接口
     * @param deviceid 设备id
     * @param callback
     */
    public static void requestDeviceRegistration(String deviceid, DeviceRegCallback callback) {
        try {
            // Lowest level of device registration, used by both registration paths; unlike
            // registerDeviceChecked, it does not check the length or emptiness of did here.
            RequestHelper.deviceReg(deviceid, callback);
        } catch (Exception e) {
            Logger.logException(e);
            if(callback != null) {
                callback.onFailed(401,e.getLocalizedMessage());
            }
        }
    }
    /***获得用户绑定的archiveid ，无则是-1
     */
    public static int getUserArchiveId() {
        AccountInfo accountInfo = RequestHelper.getLoginInfo();
        // -1 means no login is stored; otherwise the archive id saved by the last registration or
        // migration is returned.
        return accountInfo == null?-1:accountInfo.getArchiveId();
    }
    /**
     * 获得当前用户状态，无则是-1
     */
    public static int getUserStatus() {
        AccountInfo accountInfo = RequestHelper.getLoginInfo();
        return accountInfo == null?-1:accountInfo.getUserStatus();
    }
    /***业务标识
     */
    public static String getBusinessId() {
        // Resolved by onApplicationCreated; it is "" before that call unless preset.
        return businessId;
    }
    /***
     * 获得用户id
     */
    public static String getUserId() {
        AccountInfo accountInfo = RequestHelper.getLoginInfo();
        // Returns "" when no login is stored, which is what loginWithSocial then sends.
        return accountInfo == null?"":accountInfo.getUserId();
    }
    /**
     * 获取旧的用户account
     */
    public static String getOldAccount(){
        // Reads the legacy record from RequestHelper.getCurrentUser, not the saved login; a ""
        // result turns off the migration branch in registerDeviceChecked.
        UserInfo2 info = RequestHelper.getCurrentUser();
        return info == null?"":info.getAccount();
    }
    /**
     * 获取旧的Bid
     * 用于用户迁移 迁移的时候用
     */

    public static String getOldBusinessId() {
        UserInfo2 info = RequestHelper.getCurrentUser();
        // Copied into every new AccountInfo as its old business id, and "" when there is no legacy
        // record.
        return info == null?"":info.getBusinessId();
    }
    /**
     * 获取旧的did
     */
    public static String getOldDeviceId() {
        UserInfo2 info = RequestHelper.getCurrentUser();
        // Copied into every new AccountInfo as its old device id, and "" when there is no legacy
        // record.
        return info == null?"":info.getDeviceId();
    }
    /***
     * 获取旧的用户自己的用户ID
     * 用于用户迁移 迁移的时候用
     */
    public static String getOldUserId() {
        UserInfo2 info = RequestHelper.getCurrentUser();
        // Together with getOldAccount, this must be non-empty for registerDeviceChecked to attempt
        // migration.
        return info == null?"":info.getUserId();
    }

    /***
     * 业务标识，独立包名
     */
    public static String getBundleId() {
        // Resolved by onApplicationCreated; it is "" before that call unless preset.
        return bundleId;
    }

    /***
     * 返回用户的账户名称
     */

    public static String getUserAccount() {
        AccountInfo accountInfo = RequestHelper.getLoginInfo();
        return accountInfo == null?"":accountInfo.getUserAccount();
    }
    /**
     * 返回用户的邮箱
     */
    public static String getUserEmail() {
        AccountInfo accountInfo = RequestHelper.getLoginInfo();
        return accountInfo == null?"":accountInfo.getUserEmail();
    }

    /***
     * 当前用户id
     * 使用了 getStateUserid,实际是获取当前用户id
     */
    public static String getStateUserId() {
        if(Logger.isEnabled()){
            // Warns because this is an alias; the value comes from getCurrentUserId.
            Logger.logWarning("使用了 getStateUserid");
        }
        return getCurrentUserId();
    }

    /***
     * 当前用户id
     */
    public static String getCurrentUserId() {
        AccountInfo accountInfo = RequestHelper.getLoginInfo();
        // Reads the stateUserId field, which every registration and migration path here sets equal
        // to userId.
        return accountInfo == null?"":accountInfo.getStateUserId();
    }
    /***
     * 当前用户
     */
    public static AccountInfo getCurrentUser() {
        // Can be null when nothing is stored; the other getters map that case to their defaults.
        return RequestHelper.getLoginInfo();
    }
    /***
     * 是否支持用户迁移
     */
    public static boolean isMoveEnabled(){
        // Reports moveEnabled rather than legacyEnabled; the two differ only if one field is
        // assigned directly instead of through setMoveEnabled.
        return AuthManager.moveEnabled;
}

    /***
     * 是否已经完成设备注册
     */
    public static boolean isRegistered() {
        AccountInfo accountInfo = RequestHelper.getLoginInfo();
        // Returns false when no login is stored.
        return accountInfo == null?false:accountInfo.isRegistered();
    }
    /***
     * 添加用户变更的回调接口
     * @param listener
     */
    public static void addUserChangedListener(OnUserChangedListener listener) {
        // Registration of the listener is delegated to RequestHelper, and the listener receives
        // the old and the new AccountInfo.
        RequestHelper.addCallback(listener);
    }

    /**
     * 获得ArchiveId
     * @see AuthManager#getUserArchiveId()
     */

    public static int getArchiveId(){
        // Alias of getUserArchiveId, with the same -1 for no login.
        return getUserArchiveId();
    }

    /**
     * 使用社交id登录
     */
    public static void loginWithSocialId(String socialId, LoginCallback callback) {
        // Sends a null social token.
        loginWithSocial(socialId, null, callback);
    }

    /**
     * 使用社交id和社交token登录
     */
    public static void loginWithSocial(String socialId, String socialToken, final LoginCallback callback) {
        try {
            // Sends the stored user id, or "" when none is stored. A synchronous exception is
            // reported as code 401.
            RequestHelper.userLogin(AuthManager.getUserId(), socialId, socialToken, callback);
        } catch (Exception e) {
            if(Logger.isEnabled()){
                Logger.log("[SampleCo_SCAuth] " + "loginWithSocial onFailed code:401 msg:"+ e.getLocalizedMessage());
            }
            if (callback != null) {
                callback.onFailed(401, e.getLocalizedMessage());
            }
        }
    }

    /**
     * 迁移用户
     * @param deviceid 设备id
     * @param olduserid 老的用户id
     * @param oldsocialid 老的社交id
     * @param mybid 业务id
     * @param callback   回调接口
     */
    public static void moveLegacyUser(String deviceid, String olduserid, String oldsocialid,String mybid, RegisterCallback callback){
        if (Logger.isEnabled()) {
            Logger.log("[SampleCo_SCAuth] moveUser 老系统用户迁移开始 olduserid："+olduserid+" oldsaccount:"+oldsocialid);
        }
        try {
            // The legacy ids come from the caller; registerDeviceChecked passes getOldUserId and
            // getOldAccount.
            AuthManager.requestUserMove(deviceid, olduserid, oldsocialid, new UserMoveCallback() {
                @Override
                public void onSuccess(String userid, int archive_id) {
                    // 设备id留存，其他user_id saccount 、ArchiveId 新的数值
                    Logger.log("[SampleCo_SCAuth] userMove-onSuccess 用户迁移成功 userid:"+userid+" archive_id:"+archive_id);
                    // Like the registration paths, the carried-over account, email and registered
                    // flag are read before saveUserInfo, so they come from the previously stored
                    // login.
                    AccountInfo accountInfo = new AccountInfo();
                    accountInfo.setUserStatus(0);
                    //两个用户ID字段取相同值
                    accountInfo.setUserId(userid);
                    accountInfo.setStateUserId(userid);
                    accountInfo.setOldBusinessId(AuthManager.getOldBusinessId());
                    accountInfo.setOldDeviceId(AuthManager.getOldDeviceId());
                    accountInfo.setArchiveId(archive_id);
                    accountInfo.setRegisterType(PlatformType.MOVEUSER);
                    accountInfo.setBid(mybid);
                    accountInfo.setRegistered(AuthManager.isRegistered());
                    accountInfo.setUserEmail(AuthManager.getUserEmail());
                    accountInfo.setBundleId(AuthManager.getBundleId());
                    accountInfo.setBusinessId(AuthManager.getBusinessId());
                    accountInfo.setUserAccount(AuthManager.getUserAccount());
                    accountInfo.setUserToken(AuthManager.getArchiveId());
                    accountInfo.setDeviceId(deviceid);
                    Logger.log("MOVE_USER_TEST--用户迁移成功 保存用户信息 setNewCurrentUser:"+accountInfo.toString());
                    RequestHelper.saveUserInfo(accountInfo);
                    //迁移完成，记录迁移状态
                    PreferenceStore.setUserMoved(true);
                    if (callback != null) {
                        callback.onSuccess(accountInfo);
                    }
                }

                @Override
                public void onFailed(int code, String msg) {
                    // Falls back to registerDevice, which skips the migration check, so this
                    // cannot loop back into moveLegacyUser; the caller gets the registration
                    // result instead of the migration error.
                    Logger.log("MOVE_USER_TEST--用户迁移失败 code:"+code+" msg:"+msg);
                    //重新进行设备注册
                    registerDevice(deviceid,mybid,callback);
                }

            });
        } catch (Exception e) {
            // requestUserMove already turns its own exceptions into onFailed, which takes the
            // fallback above; this catch reports anything else as 401, with no fallback.
            Logger.logException(e);
            if (callback != null) {
                callback.onFailed(401, e.getLocalizedMessage());
            }
        }
    }


}
