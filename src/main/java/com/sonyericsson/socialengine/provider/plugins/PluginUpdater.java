package com.sonyericsson.socialengine.provider.plugins;

import android.content.Context;

/**
 * Refreshes what the engine knows about a plugin after the plugin announced a change.
 */
public interface PluginUpdater {
    /**
     * Updates the plugin with the given authority. Blocking; call it off the main thread.
     * @param context used for querying the plugin
     * @param authority the content provider authority of the plugin
     */
    void updatePlugin(Context context, String authority);
}
