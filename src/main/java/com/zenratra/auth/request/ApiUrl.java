/*
 * Builds the full endpoint URL for each auth server call. buildUrl picks one of two fixed hosts
 * based on AuthManager.isMoveEnabled(), then appends the "v2" segment and the path of the given
 * UrlAction. For example, UrlAction.REG gives a URL ending in "/v2/reg" on whichever host is
 * selected.
 */
package com.zenratra.auth.request;

import com.zenratra.auth.util.Logger;
import com.zenratra.auth.api2.AuthManager;

public abstract class ApiUrl {

    /**
     * The host is chosen on every call, not cached, so a change in AuthManager.isMoveEnabled()
     * applies to the next URL built.
     */
    public static String buildUrl(UrlAction url_action) {
        StringBuilder url = new StringBuilder();
        if (!AuthManager.isMoveEnabled()) {
            if (Logger.isDebug()) {
                Logger.info("getUrlAction 当前是国外地址：" + AuthManager.isMoveEnabled());
            }
            url.append("https://ass.nimbus.example").append("/");
        } else {
            if (Logger.isDebug()) {
                Logger.info("getUrlAction 当前是国内地址：" + AuthManager.isMoveEnabled());
            }
            url.append("https://ass.nimbus-cn.example").append("/");
        }
        url.append("v2").append("/");
        return url.append(url_action.getPath()).toString();
    }

    /**
     * Passed as the version argument to HttpClient.send by each request method in RequestHelper.
     */
    public static String getApiVersion() {
        return "2.0";
    }

    /**
     * Each constant holds only the last path segment that buildUrl appends.
     */
    public enum UrlAction {
        ACQUERY("acquery"),
        ACREG("accountreg"),
        ACVERIFY("acregcodeverify"),
        MOVE("move"),
        REG("reg"),
        SREG("sreg"),
        LOGIN_V("login"),
        CODE("verifycode"),
        CHECK_CODE("checkcode"),
        ABNORMAL("abnormal"),
        DESTROY_VTWO("deluser"),
        SOCIAL_LOGIN("sociallogin"),
        BIND("bind"),
        UNBIND("sociallogout"),
        UPDATE_USER_INFO("update"),
        FETCH("fetch"),
        DESTROY("destroy");
        private final String path;

        UrlAction(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }
}
