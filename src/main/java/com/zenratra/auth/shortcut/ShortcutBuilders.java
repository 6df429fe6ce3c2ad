/*
 * Creates a new ShortcutInfo builder bound to the given context and shortcut id on every call;
 * callers then set its fields and build it.
 */
package com.zenratra.auth.shortcut;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public abstract class ShortcutBuilders {

    public static ShortcutInfo.Builder newBuilder(final Context context, final String id) {
        return new ShortcutInfo.Builder(context, id);
    }
}
