package com.zenratra.auth.request;

import com.zenratra.auth.model.AccountInfo;
import com.zenratra.auth.model.UserInfo2;
import com.zenratra.auth.util.BaseStore;
import com.zenratra.auth.util.Logger;

import java.io.Serializable;

/**
 * Keeps the signed-in AccountInfo, and reads the UserInfo2 of the older version, in PreferenceStore
 * as Base64 of their Java serialization. PreferenceStore.init must run first.
 */
public abstract class UserStore {

    private static final String KEY_ACCOUNT = "login_account";
    private static final String KEY_OLD_USER = "current_user";

    /**
     * A null account removes the stored one.
     */
    public static void saveAccount(AccountInfo account) {
        PreferenceStore.getInstance().putString(KEY_ACCOUNT, account == null ? null : encode(account));
    }

    public static AccountInfo getAccount() {
        return (AccountInfo) decode(PreferenceStore.getInstance().getString(KEY_ACCOUNT, null));
    }

    /**
     * The user the older version stored, or null.
     */
    public static UserInfo2 getUser() {
        return (UserInfo2) decode(PreferenceStore.getInstance().getString(KEY_OLD_USER, null));
    }

    private static String encode(Serializable value) {
        try {
            return BaseStore.encode(value);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * Null when nothing is stored or the stored value cannot be read back.
     */
    private static Object decode(String text) {
        try {
            return BaseStore.decode(text);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }
}
