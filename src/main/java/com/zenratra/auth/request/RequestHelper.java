/*
 * Holds the auth module's process-wide static state and sends the device registration, login and
 * user move requests. Those three request methods share one pipeline. They check the network and
 * their required parameters and report any failure through the callback before returning.
 * Otherwise they serialise a protobuf request, gzip it when GzipUtils asks for it, XOR it with the
 * bundle id, sign the XORed bytes with a fresh nonce, and send them with the headers from
 * buildHeaders. saveUserInfo replaces the in-memory account and passes the old and new values to
 * both the callbacks list and the listeners list. init is expected to run first, because the
 * request methods pass appContext to the network check.
 */
package com.zenratra.auth.request;

import android.content.Context;
import android.text.TextUtils;

import com.zenratra.auth.StringUtils.Auth;
import com.zenratra.auth.codec.CryptoUtils;
import com.zenratra.auth.codec.GzipUtils;
import com.zenratra.auth.util.AppMetaData;
import com.zenratra.auth.util.Logger;
import com.zenratra.auth.util.NetworkUtils;
import com.zenratra.auth.api2.AuthManager;
import com.zenratra.auth.api2.OnUserChangedListener;
import com.zenratra.auth.http.HttpCallback;
import com.zenratra.auth.http.HttpClient;
import com.zenratra.auth.http.HttpResponse;
import com.zenratra.auth.callback.DeviceRegCallback;
import com.zenratra.auth.callback.LoginCallback;
import com.zenratra.auth.callback.UserMoveCallback;
import com.zenratra.auth.model.AccountInfo;
import com.zenratra.auth.model.UserInfo2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class RequestHelper {
    /**
     * Set by init to the application context rather than the caller's context, so this static
     * field does not keep a short-lived component alive.
     */
    public static Context appContext;
    /**
     * Starts empty. init replaces it with the APP_KEY metadata value or the package name; if that
     * lookup throws, it keeps its previous value.
     */
    public static String appKey = "";
    /**
     * Loaded once in init. saveUserInfo does not update it.
     */
    public static UserInfo2 currentUser;
    /**
     * The in-memory account. init loads it from UserStore and saveUserInfo replaces it; it can be
     * null after either.
     */
    public static AccountInfo loginInfo;
    /**
     * Written only through setLoggedIn; userLogin sets it to true after a 200 response, and
     * nothing in this class sets it back to false.
     */
    public static boolean loggedIn;
    /**
     * Each element is handed to UserChangeNotifier.dispatch. This class never assigns the list, so
     * dispatchUserChange does nothing while it is null.
     */
    public static List<Object> listeners;
    /**
     * Created lazily by addCallback and read by notifyCallbacks; stays null until the first
     * callback is added.
     */
    public static List<OnUserChangedListener> callbacks;

    /**
     * Returns the user read by init, so it is null before init runs or when UserStore had no
     * stored user.
     */
    public static UserInfo2 getCurrentUser() {
        return currentUser;
    }

    /**
     * The sn header is the signature over the exact body bytes, and nid is the nonce used to make
     * it. content-encoding is added only when the body was gzipped, so an uncompressed body
     * carries just the three x-ass headers.
     */
    public static Map<String, String> buildHeaders(String bundleId, String nid, String sn, boolean hasGzip) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("x-ass-bid", bundleId);
        headers.put("x-ass-nid", nid);
        headers.put("x-ass-sn", sn);
        if (hasGzip) {
            headers.put("content-encoding", "gzip");
        }
        return headers;
    }

    /**
     * A null context fails fast with a RuntimeException. Otherwise the saved user and account are
     * copied from UserStore into the static fields, then appKey is resolved. An exception from the
     * metadata lookup is logged and swallowed, so init still returns normally.
     */
    public static void init(Context context) {
        if (context == null) {
            throw new RuntimeException("Context is null!");
        }
        appContext = context.getApplicationContext();
        currentUser = UserStore.getUser();
        loginInfo = UserStore.getAccount();
        if (currentUser == null) {
            Logger.info("RequestHelper--当前老用户不存在");
        } else {
            Logger.info("RequestHelper--取出上个版本设置的信息:" + currentUser.toString());
        }

        try {
            appKey = AppMetaData.getMetaData(appContext, "APP_KEY");
            // TextUtils.isEmpty is true for both null and "", so either result falls back to the
            // package name.
            if (TextUtils.isEmpty(appKey)) {
                appKey = appContext.getPackageName();
            }
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    // region user changes
    public static void addCallback(OnUserChangedListener onUserChangedListener) {
        if (callbacks == null) {
            callbacks = new ArrayList<OnUserChangedListener>();
        }
        Logger.info("当前前添加了回调" + callbacks.hashCode());
        callbacks.add(onUserChangedListener);
    }

    /**
     * The order is: swap the in-memory account, persist it, notify callbacks, then dispatch to
     * listeners. The static currentUser is left unchanged. A null
     * account is passed through to both notifications.
     */
    public static void saveUserInfo(AccountInfo accountInfo) {
        // The previous account is kept so that both notifications can receive the old and new
        // values as a pair.
        AccountInfo oldInfo = loginInfo;
        loginInfo = accountInfo;
        // Persisting happens before any listener is called; for a null account the null is still
        // passed to UserStore.saveAccount.
        UserStore.saveAccount(accountInfo);
        notifyCallbacks(oldInfo, loginInfo);

        convertAndDispatch(oldInfo, loginInfo);
    }

    /**
     * The loginInfo parameter shadows the static field; the value passed in is what listeners get.
     * Callbacks run in the order they were added. One try block wraps the whole loop, so an
     * exception from one listener is logged and any later listeners are skipped for that change. A
     * null or empty list only logs.
     */
    public static void notifyCallbacks(AccountInfo oldInfo, AccountInfo loginInfo) {
        if (loginInfo != null)
            Logger.info("保存用户信息，并通知到存档当前登录信息 类型:" + loginInfo.toString());
        Logger.info("保存用户信息，修改");
        try {
            if (callbacks != null && callbacks.size() > 0) {
                Logger.info("当前使用了回调" + callbacks.hashCode());
                for (OnUserChangedListener l : callbacks) {
                    l.onUserChanged(oldInfo, loginInfo);
                }
            } else {
                Logger.info("保存用户信息，回调为空   ");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e);
        }
    }

    public static void dispatchUserChange(UserInfo2 oldUser, UserInfo2 currentUser) {
        // Reads the static list into a local once, so the loop keeps working on the same list even
        // if the field is reassigned during dispatch.
        List<Object> listeners = RequestHelper.listeners;
        if (listeners != null) {
            Iterator<Object> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                // Each listener object is passed to UserChangeNotifier.dispatch in list order.
                UserChangeNotifier.dispatch(iterator.next());
            }
        }
    }

    // endregion

    // region businesses
    public static void deviceReg(final String device_id, final DeviceRegCallback deviceRegCallback) {
        if (!NetworkUtils.isNetworkAvailable(appContext)) {
            if (deviceRegCallback != null) {
                deviceRegCallback.onFailed(NETWORK_ERROR_CODE, "Network has disconnected!");
            }
            return;
        }
        // Read only after the network check passes. The same bundle id goes into the request, the
        // XOR key, the x-ass-bid header and the XOR of the response, so all four must match.
        final String bundle_id = AuthManager.getBusinessId();
        if (Logger.isDebug()) {
            Logger.info(TAG + " deviceReg 设备注册接口 bid:" + bundle_id + " device_id:" + device_id);
        }
        if (TextUtils.isEmpty(device_id)) {
            if (Logger.isDebug()) {
                Logger.warn("[Nimbus_Auth] http deviceReg device_id is null");
            }
            if (deviceRegCallback != null) {
                deviceRegCallback.onFailed(PARAM_ERROR_CODE, "Failed, device_id is null!");
            }
            return;
        }

        // The request carries only the bundle id and the device id.
        Auth.DeviceRegReq deviceRegReq = Auth.DeviceRegReq.newBuilder().setBundleId(bundle_id).setDeviceId(device_id).build();
        byte[] requestContet = deviceRegReq.toByteArray();
        if (Logger.isDebug()) {
            try {
                Logger.info("Ddvice_TEST--" + TAG + " deviceReg requestContet=> " + new String(requestContet, "utf-8"));
            } catch (Exception e) {
            }
        }
        String url = ApiUrl.buildUrl(ApiUrl.UrlAction.REG);
        if (Logger.isDebug()) {
            Logger.info("Ddvice_TEST--" + TAG + " http deviceReg url=> " + url);
        }
        try {
            String nid = CryptoUtils.generateNonce();
            byte[] content;
            // GzipUtils decides compression per payload. The compressed or plain bytes picked here
            // are what gets XORed and signed, and hasGzip later controls the content-encoding
            // header.
            boolean hasGzip = GzipUtils.shouldCompress(requestContet);
            content = requestContet;
            if (hasGzip) {
                content = GzipUtils.compress(content);
                if (Logger.isDebug()) {
                    Logger.info( "[Nimbus_Auth] hasGzip " );
                }
            }else{
                if (Logger.isDebug()) {
                    Logger.info( "[Nimbus_Auth] not hasGzip " );
                }
            }
            // XOR is applied after compression. sn is then computed over these XORed bytes
            // together with nid, so it covers exactly the body that is sent.
            byte[] xor = CryptoUtils.xor(content, bundle_id);
            String sn = CryptoUtils.sign(xor, nid);
            if (Logger.isDebug()) {
                Logger.info("Ddvice_TEST-- deviceReg bid:" + bundle_id + " nid:" + nid + " xor:" + xor + " sign:" + sn + " 是否压缩:" + hasGzip);
            }
            Map<String, String> headers = buildHeaders(bundle_id, nid, sn, hasGzip);
            // The XORed bytes are the request body. The outcome arrives on exactly one of the two
            // overrides below.
            HttpClient.send(url, ApiUrl.getApiVersion(), null, false, headers, xor, new HttpCallback() {
                @Override
                public void onFailure(HttpResponse response, int errorCode, String msg) {
                    if (Logger.isDebug()) {
                        Logger.info("[Nimbus_YFAuth] http deviceReg onFailure errorCode=> " + errorCode + "; errorMsg: " + msg);
                    }
                    if (deviceRegCallback != null) {
                        deviceRegCallback.onFailed(errorCode, msg);
                    }
                }

                @Override
                public void onSuccess(HttpResponse response) {
                    if (Logger.isDebug()) {
                        try {
                            Logger.info("Ddvice_TEST--" + TAG + " http deviceReg response=> " + new String(response.body, "utf-8"));
                        } catch (Exception e) {

                        }
                    }
                    try {
                        // The body is XORed with the same bundle id before parsing. Any exception
                        // from the XOR, the parse or the callback is mapped to DATA_ERROR (401)
                        // with the exception's message.
                        Auth.DeviceRegResp regResp = Auth.DeviceRegResp.parseFrom(CryptoUtils.xor(response.body, bundle_id));
                        String userId = regResp.getUserId();
                        int archiveId = regResp.getArchiveId();
                        int userToken = regResp.getUserToken();
                        if (deviceRegCallback != null) {
                            deviceRegCallback.onSuccess(userId, archiveId, userToken);
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                        if (deviceRegCallback != null) {
                            deviceRegCallback.onFailed(DATA_ERROR, e.getLocalizedMessage());
                        }
                    }
                }
            });
        } catch (Exception e) {
            // An exception while preparing or starting the send is only logged; deviceRegCallback
            // is not called in that case.
            Logger.error(e);
        }
    }

    /**
     * The bundle id is read before any check, so the debug log can show it. Checks run in this
     * order: network (404), userId (101), then device_id (PARAM_ERROR_CODE + 1, which is 102). For
     * example, with both ids empty the caller gets onFailed(101, "Failed, userid is null!") and
     * device_id is never checked.
     */
    public static void userLogin(final String device_id, final String userId, final String sAccount, final LoginCallback loginCallback) {
        final String bundle_id = AuthManager.getBusinessId();
        if (Logger.isDebug()) {
            String thatUserId = userId;
            String thatAcc = sAccount;
            String thatBid = bundle_id;
            String thatDId = device_id;
            Logger.info( "[Nimbus_YFAuth] userLogin 登录接口 " + "userid：" + thatUserId + " sAccount:" + thatAcc + "\n" +
                    "bid:" + thatBid + " device_id:" + thatDId);
        }
        if (!NetworkUtils.isNetworkAvailable(appContext)) {
            if (loginCallback != null) {
                loginCallback.onFailed(NETWORK_ERROR_CODE, "Network has disconnected!");
            }
            return;
        }

        if (TextUtils.isEmpty(userId)) {
            if (Logger.isDebug()) {
                Logger.warn("[Nimbus_Auth] http userLogin userid is null");
            }
            if (loginCallback != null) {
                loginCallback.onFailed(PARAM_ERROR_CODE, "Failed, userid is null!");
            }
            return;
        }
        if (TextUtils.isEmpty(device_id)) {
            if (Logger.isDebug()) {
                Logger.warn("[Nimbus_Auth] http userLogin device_id is null");
            }
            if (loginCallback != null) {
                loginCallback.onFailed(PARAM_ERROR_CODE + 1, "Failed, device_id is null!");
            }
            return;
        }
        Auth.UserLoginReq.Builder loginReq;
        // Only a null sAccount leaves social_id out. An empty but non-null sAccount is still
        // encrypted with CryptoUtils.encrypt and sent.
        if (sAccount != null) {
            String social_id = CryptoUtils.encrypt(sAccount);
            loginReq = Auth.UserLoginReq.newBuilder().setBundleId(bundle_id).setUserId(userId).setDeviceId(device_id).setSocialId(social_id);
        } else {
            loginReq = Auth.UserLoginReq.newBuilder().setBundleId(bundle_id).setUserId(userId).setDeviceId(device_id);
        }
        byte[] requestContet = loginReq.build().toByteArray();
        if (Logger.isDebug()) {
            try {
                Logger.info( "[Nimbus_YFAuth] userLogin requestContet=> " + new String(requestContet, "utf-8"));
            } catch (Exception e) {
            }
        }
        // Compression, XOR, signing and headers follow the same order as in deviceReg, so the same
        // body and header rules apply to this request.
        String url = ApiUrl.buildUrl(ApiUrl.UrlAction.LOGIN_V);
        if (Logger.isDebug()) {
            Logger.info( "[Nimbus_YFAuth] http userLogin url=> " + url);
        }
        try {
            String nid = CryptoUtils.generateNonce();
            byte[] content;
            boolean hasGzip = GzipUtils.shouldCompress(requestContet);
            content = requestContet;
            if (hasGzip) {
                content = GzipUtils.compress(content);
                if (Logger.isDebug()) {
                    Logger.info( "[Nimbus_Auth] hasGzip " );
                }
            }else{
                if (Logger.isDebug()) {
                    Logger.info( "[Nimbus_Auth] not hasGzip " );
                }
            }
            byte[] xor = CryptoUtils.xor(content, bundle_id);
            String sn = CryptoUtils.sign(xor, nid);
            if (Logger.isDebug()) {
                Logger.info( "[Nimbus_YFAuth] userLogin bid:" + bundle_id + " nid:" + nid + " xor:" + xor + " sign:" + sn + " 是否压缩:" + hasGzip);
            }
            Map<String, String> headers = buildHeaders( bundle_id, nid, sn, hasGzip);

            HttpClient.send(url, ApiUrl.getApiVersion(), null, false, headers, xor, new HttpCallback() {
                @Override
                public void onSuccess(HttpResponse response) {

                    if (Logger.isDebug()) {
                        try {
                            Logger.info("[Nimbus_YFAuth] http userLogin response=> " + new String(response.body, "utf-8"));
                        } catch (Exception e) {

                        }
                    }
                    // The response body is not parsed. Only a 200 sets loggedIn; any other code
                    // reaching onSuccess is reported through onFailed with that code.
                    if (response.code == 200) {
                        if (Logger.isDebug()) {
                            Logger.info("[Nimbus_YFAuth] http userLogin 登录成功");
                        }
                        // loggedIn is set before loginCallback.onSuccess runs, so the callback
                        // already sees the logged-in state.
                        RequestHelper.setLoggedIn(true);
                        if (loginCallback != null) {
                            loginCallback.onSuccess();
                        }
                    } else if (loginCallback != null) {
                        // The HTTP status itself is passed as the error code, so codes from this
                        // path share the value space with the local 404, 401 and 101 codes.
                        loginCallback.onFailed(response.code, "Failed, http code " + response.code);
                    }
                }

                @Override
                public void onFailure(HttpResponse response, int errorCode, String msg) {
                    if (Logger.isDebug()) {
                        Logger.info( "[Nimbus_YFAuth] http userLogin onFailure errorCode=> " + errorCode + "; errorMsg: " + msg);
                    }
                    if (loginCallback != null) {
                        loginCallback.onFailed(errorCode, msg);
                    }
                }
            });

        } catch (Exception e) {
            // As in deviceReg, an exception while preparing or starting the send is logged and
            // loginCallback is not called.
            Logger.error(e);
        }
    }

    /**
     * The network check runs before the bundle id is read. Parameter checks come in the opposite
     * order to userLogin: an empty device_id gives 101 and an empty userId gives 102. On success
     * the callback gets a user id and archive id from UserMoveResp; unlike deviceReg there is no
     * user token.
     */
    public static void userMove(final String device_id, final String userId, final String sAccount, final UserMoveCallback moveCallback) {

        if (!NetworkUtils.isNetworkAvailable(appContext)) {
            if (moveCallback != null) {
                moveCallback.onFailed(NETWORK_ERROR_CODE, "Network has disconnected!");
            }
            return;
        }

        final String bundle_id = AuthManager.getBusinessId();

        if (Logger.isDebug()) {
            Logger.info( "[Nimbus_YFAuth] userMove 用户迁移接口 " + "userid：" + userId + " sAccount:" + sAccount + "\n" +
                    "bid:" + bundle_id + " device_id:" + device_id);
        }


        if (TextUtils.isEmpty(device_id)) {
            if (Logger.isDebug()) {
                Logger.warn("[Nimbus_Auth] http userMove device_id is null");
            }
            if (moveCallback != null) {
                moveCallback.onFailed(PARAM_ERROR_CODE, "Failed, device_id is null!");
            }
            return;
        }

        if (TextUtils.isEmpty(userId)) {
            if (Logger.isDebug()) {
                Logger.warn("[Nimbus_Auth] http userMove userid is null");
            }
            if (moveCallback != null) {
                moveCallback.onFailed(PARAM_ERROR_CODE + 1, "Failed, userid is null!");
            }
            return;
        }

        Auth.UserMoveReq.Builder moveReq;
        // A null sAccount omits the social id. Any other value, even an empty one, is encrypted
        // and attached.
        if (sAccount == null) {
            moveReq = Auth.UserMoveReq.newBuilder().setBundleId(bundle_id).setDeviceId(device_id).setUserId(userId);
        } else {
            String socialId = CryptoUtils.encrypt(sAccount);
            moveReq = Auth.UserMoveReq.newBuilder().setBundleId(bundle_id).setDeviceId(device_id).setUserId(userId).setSocialId(socialId);
        }
        byte[] requestContet = moveReq.build().toByteArray();
        if (Logger.isDebug()) {
            try {
                Logger.info( "MOVE_USER_TEST--[Nimbus_YFAuth] userMove requestContet=> " + new String(requestContet, "utf-8"));
            } catch (Exception e) {
            }
        }
        String url = ApiUrl.buildUrl(ApiUrl.UrlAction.MOVE);
        if (Logger.isDebug()) {
            Logger.info( "MOVE_USER_TEST--[Nimbus_YFAuth] http userMove url=> " + url);
        }
        try {
            String nid = CryptoUtils.generateNonce();
            byte[] content;
            boolean hasGzip = GzipUtils.shouldCompress(requestContet);
            content = requestContet;
            if (hasGzip) {
                content = GzipUtils.compress(content);
                if (Logger.isDebug()) {
                    Logger.info( "[Nimbus_Auth] hasGzip " );
                }
            }else{
                if (Logger.isDebug()) {
                    Logger.info( "[Nimbus_Auth] not hasGzip " );
                }
            }
            // sn is computed over the XORed, possibly compressed body together with nid, as in the
            // other two requests.
            byte[] xor = CryptoUtils.xor(content, bundle_id);
            String sn = CryptoUtils.sign(xor, nid);
            if (Logger.isDebug()) {
                Logger.info( "MOVE_USER_TEST--[Nimbus_YFAuth] userMove bid:" + bundle_id + " nid:" + nid + " xor:" + xor + " sign:" + sn + " 是否压缩:" + hasGzip);
            }
            Map<String, String> headers = buildHeaders(bundle_id, nid, sn, hasGzip);

            HttpClient.send(url, ApiUrl.getApiVersion(), null, false, headers, xor, new HttpCallback() {

                @Override
                public void onFailure(HttpResponse response, int errorCode, String msg) {
                    if (Logger.isDebug()) {
                        Logger.info( "MOVE_USER_TEST--[Nimbus_YFAuth] http userMove onFailure errorCode=> " + errorCode + "; errorMsg: " + msg);
                    }
                    if (moveCallback != null) {
                        moveCallback.onFailed(errorCode, msg);
                    }
                }

                @Override
                public void onSuccess(HttpResponse response) {
                    if (Logger.isDebug()) {
                        try {
                            Logger.info( "MOVE_USER_TEST--[Nimbus_YFAuth] http userMove response=> " + new String(response.body, "utf-8"));
                        } catch (Exception e) {
                        }
                    }
                    try {
                        // Same decoding as deviceReg: XOR with the bundle id, then parse. An
                        // exception here yields DATA_ERROR (401) with the exception's message.
                        Auth.UserMoveResp moveResp = Auth.UserMoveResp.parseFrom(CryptoUtils.xor(response.body, bundle_id));
                        // This local shadows the userId parameter, so the callback gets the id
                        // returned by the server, not the one that was sent.
                        String userId = moveResp.getUserId();
                        int archiveId = moveResp.getArchiveId();
                        if (moveCallback != null) {
                            moveCallback.onSuccess(userId, archiveId);
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                        if (moveCallback != null) {
                            moveCallback.onFailed(DATA_ERROR, e.getLocalizedMessage());
                        }
                    }
                }
            });

        } catch (Exception e) {
            // An exception while preparing or starting the send is only logged; moveCallback is
            // not called.
            Logger.error(e);
        }
    }

    // endregion

    private static final String TAG = "[Nimbus_YFAuth]";
    /**
     * These local codes reach callbacks through the same onFailed(int, String) as codes coming
     * from HttpClient, so the message text is what tells them apart.
     */
    private static final int NETWORK_ERROR_CODE = 404;
    private static final int DATA_ERROR = 401;
    /**
     * The second parameter check in userLogin and userMove reports PARAM_ERROR_CODE + 1.
     */
    private static final int PARAM_ERROR_CODE = 101;

    /**
     * Returns the value just stored, since a Java assignment expression evaluates to the assigned
     * value.
     */
    public static boolean setLoggedIn(boolean loggedIn) {
        return RequestHelper.loggedIn = loggedIn;
    }

    /**
     * Each non-null AccountInfo is copied field by field into a new UserInfo2, and a null input
     * stays null. For example, a first login with no previous account dispatches (null, newUser).
     * In both copies commit() runs after the five identity fields are set and before
     * setUserStatus. The resulting objects are local and are not written to the static
     * currentUser.
     */
    public static void convertAndDispatch(AccountInfo oldUserInfo, AccountInfo loginInfo) {
        UserInfo2 oldUser = null;
        if (oldUserInfo != null) {
            oldUser = new UserInfo2();
            oldUser.setUserId(oldUserInfo.getUserId());
            oldUser.setArchiveId(oldUserInfo.getArchiveId());
            oldUser.setUserToken(oldUserInfo.getUserToken());
            oldUser.setEmail(oldUserInfo.getUserEmail());
            oldUser.setAccount(oldUserInfo.getUserAccount());
            oldUser.commit();
            oldUser.setUserStatus(oldUserInfo.getUserStatus());
        }


        // This local shadows the static currentUser field of the same name.
        UserInfo2 currentUser = null;
        if (loginInfo != null) {
            currentUser = new UserInfo2();
            currentUser.setUserId(loginInfo.getUserId());
            currentUser.setArchiveId(loginInfo.getArchiveId());
            currentUser.setUserToken(loginInfo.getUserToken());
            currentUser.setEmail(loginInfo.getUserEmail());
            currentUser.setAccount(loginInfo.getUserAccount());
            currentUser.commit();
            currentUser.setUserStatus(loginInfo.getUserStatus());
        }
        dispatchUserChange(oldUser, currentUser);
    }

    /**
     * May be null, because init copies whatever UserStore.getAccount returns and saveUserInfo
     * accepts a null account.
     */
    public static AccountInfo getLoginInfo() {
        return loginInfo;
    }

}
