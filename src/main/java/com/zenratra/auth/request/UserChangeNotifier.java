package com.zenratra.auth.request;

import com.zenratra.auth.util.Logger;

/**
 * Hands a user change to one of RequestHelper.listeners; it only logs the listener.
 */
public abstract class UserChangeNotifier {

    public static void dispatch(Object listener) {
        Logger.debug("UserChangeNotifier dispatch to " + listener);
    }
}
