/*
 * Writes the requested display mode id directly into the given window layout parameters, with no
 * range check.
 */
package com.zenratra.auth.display;

import android.view.WindowManager;

public abstract class DisplayUtils {
    public static void setPreferredDisplayMode(WindowManager.LayoutParams params, int displayModeId) {
       params.preferredDisplayModeId = displayModeId;
    }

}
