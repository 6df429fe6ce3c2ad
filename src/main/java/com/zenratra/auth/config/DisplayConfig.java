/*
 * Writes the given mode straight into the Configuration's colorMode field, without checking its
 * value.
 */
package com.zenratra.auth.config;

import android.content.res.Configuration;

@SuppressWarnings("unused")
public abstract class DisplayConfig {
    public static void setColorMode(Configuration configuration, int mode) {
        configuration.colorMode = mode;
    }
}
