package com.sonyericsson.socialengine.plugins;

import android.content.Context;

import com.sonyericsson.socialengine.provider.plugins.PluginUpdater;

/**
 * Holds the one PluginManager of the process.
 */
public final class PluginManagerFactory {

    private static PluginManager sManager = null;

    private PluginManagerFactory() {
    }

    /**
     * @param context used for registering the manager's package receiver on creation
     * @return the process' PluginManager, created on the first call
     */
    public static synchronized PluginManager getOrCreateManager(Context context) {
        if (sManager == null) {
            sManager = new PluginManager(context);
        }
        return sManager;
    }

    /**
     * @return the process' PluginManager as a PluginUpdater, or null if none was created yet
     */
    public static synchronized PluginUpdater getPluginUpdater() {
        return sManager;
    }
}
