/*
 * Holds one shared configuration object, created once through the nested holder, whose app id is
 * looked up from app meta data and cached in a public field.
 */
package com.zenratra.auth.wechat;

import android.content.Context;
import android.text.TextUtils;
import com.zenratra.auth.util.AppMetaData;

public class WeChatLoginConfig {
    public String appId;
    public Context context;
    public final String logPrefix = "AuthKit_[WeChatLogin] ";

    public static WeChatLoginConfig getInstance() {
        return Holder.instance;
    }

    public abstract static class Holder {
        public static WeChatLoginConfig instance = new WeChatLoginConfig();
    }

    /**
     * A null or empty cached id triggers a new meta data lookup, so a missing entry is looked up
     * again on every call.
     */
    public String getAppId(Context ctx) {
        if (!TextUtils.isEmpty(appId)) {
            return appId;
        }
        return appId = AppMetaData.getMetaData(ctx, "WECHAT_APPID");
    }
}
