/*
 * Builds the endpoint URLs for the version-2 cloud save API by joining a host base with a
 * per-action path label. The host is chosen from the StorageManager singleton each time a URL is
 * built, so switching region takes effect on the next request.
 */
package com.zenratra.auth.storage;

import com.zenratra.auth.api2.AuthManager;
import com.zenratra.auth.util.Logger;

/**
 *
 * 二版接口地址
 */
public abstract class ApiUrls {

    /**
     * Each constant carries the path segment that buildUrl appends; FETCH_V and FETCH share
     * "fetch", and DELETE_V and DELETE share "delete", so each pair yields the same URL.
     */
    public enum ApiAction {

        SETLABEL("setLabel"),
        GETUIDBYSID("getuidbysid"),
        ARCBYSID("existarcbysid"),
        OLD_ARCBYSID("existarcverbysid"),
        GETSIDBYUID("getsidbyuid"),
        OLDARCFET("fetbysid"),
        GETVER("getver"),
        UPDATE("update"),
        FETCH_V("fetch"),
        DELETE_V("delete"),

        FETCH("fetch"),
        SAVE("save"),
        DELETE("delete"),
        FETCHINDEX("fetchindex");
        ApiAction(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        private final String label;
    }

    public static String getVersion() {
        return "2.0";
    }

    /**
     * The host is chosen on each call from isDomesticEnabled(): false gives the overseas base and
     * true the domestic one. The action label is appended to that base.
     */
    public static String buildUrl(ApiAction action) {
        String url = null;
        if (!StorageManager.getInstance().isDomesticEnabled()) {
            if (Logger.isEnabled()) {
                // The value logged here comes from AuthManager, not from the flag tested above;
                // StorageManager.init copies domesticEnabled into AuthManager only once, at
                // startup.
                Logger.debug("getUrlAction 当前是国外地址 ：" + AuthManager.isMoveEnabled());
            }
            url = "https://overseas.cloudsave.example/v2/";
        } else {
            if (Logger.isEnabled()) {
                Logger.debug("getUrlAction 当前是国内地址 ：" + AuthManager.isMoveEnabled());
            }
            url = "https://domestic.cloudsave.example/v2/";
        }
        return url + action.getLabel();
    }
}
