/*
 * Turning debug on or off only switches the Logger's output.
 */
package com.zenratra.auth.settings;

import com.zenratra.auth.util.Logger;

/**
 * SDK-wide switches.
 */
public class SdkSettings {

    public static void setDebug(boolean debug) {
        Logger.setLogEnabled(debug);
    }
}
