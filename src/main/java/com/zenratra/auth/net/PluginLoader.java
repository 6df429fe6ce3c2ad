package com.zenratra.auth.net;

import android.content.Context;

import com.zenratra.auth.log.AnalyticsLogger;
import com.zenratra.auth.util.AppMetaData;

/**
 * The plugin the app names in its "EAS_PLUGIN" meta-data: a Runnable class with a no-argument
 * constructor, run on SdkInfo's worker.
 */
public class PluginLoader {
    private final Runnable plugin;

    private PluginLoader(Runnable plugin) {
        this.plugin = plugin;
    }

    /**
     * Null when the app declares no plugin or its class cannot be made.
     */
    public static PluginLoader load(Context context) {
        String name = AppMetaData.getMetaData(context, "EAS_PLUGIN");
        if (StringUtil.isEmpty(name)) {
            return null;
        }
        try {
            return new PluginLoader((Runnable) Class.forName(name).getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            AnalyticsLogger.error("plugin " + name + ": " + e);
            return null;
        }
    }

    public void start() {
        SdkInfo.getInstance().postTask(plugin);
    }
}
