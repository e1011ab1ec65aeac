/*
 * Finds installed content providers that declare the required plugin metadata and hold the plugin
 * permission, and keeps them as Plugin objects in mPlugins. loadPlugins does a full scan on its
 * own thread. Package install and removal broadcasts arrive in onReceive and become messages on a
 * HandlerThread that is started on demand. That thread runs addPackageInternal and
 * removePackageInternal one at a time and quits after five idle seconds. The optional listener is
 * told about added or removed plugins from that worker thread.
 */
package com.sonyericsson.socialengine.plugins;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Pair;

import com.sonyericsson.socialengine.provider.plugins.PluginUpdater;
import com.sonyericsson.socialengine.utils.Logging;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The PluginManager handles plugins to the socialengine.
 */
public class PluginManager extends BroadcastReceiver implements PluginUpdater {

    /**
     * A package must be granted this permission before a new plugin is created from one of its
     * providers.
     */
    private static final String PERMISSION_PROVIDE_PLUGIN =
            "com.sonyericsson.socialengine.PROVIDE_PLUGIN";

    /**
     * Plugins that declare a higher version are rejected; equal or lower versions are accepted.
     */
    public static final int CURRENT_API_VERSION = 2;

    /**
     * The name, API version, icon and capabilities keys are required; the medium and large icon
     * keys are optional.
     */
    public static final String METADATA_KEY_PLUGIN_NAME_RES_ID =
            "com.sonyericsson.socialengine.PLUGIN_NAME_RES_ID";

    public static final String METADATA_KEY_API_VERSION =
            "com.sonyericsson.socialengine.API_VERSION";

    public static final String METADATA_KEY_ICON_RES_ID =
            "com.sonyericsson.socialengine.ICON_RES_ID";

    public static final String METADATA_KEY_ICON_MEDIUM_RES_ID =
            "com.sonyericsson.socialengine.ICON_MEDIUM_RES_ID";

    public static final String METADATA_KEY_ICON_LARGE_RES_ID =
            "com.sonyericsson.socialengine.ICON_LARGE_RES_ID";

    public static final String METADATA_KEY_CAPABILITIES_RES_ID =
            "com.sonyericsson.socialengine.CAPABILITIES_RES_ID";

    private static final String SCHEME_PACKAGE = "package";

    /**
     * Milliseconds the worker thread stays idle before the stop message quits it.
     */
    private static final long STOP_DELAY = 5000L;

    private static final int STOP_MSG = 4;

    private static final int ADD_PACKAGE_MSG = 1;

    private static final int REMOVE_PACKAGE_MSG = 2;

    /**
     * Added to under this object's lock in addPluginsForProviders, removed from under it in
     * removePackageInternal, and read under it by getPlugins and findPlugin.
     */
    private final ArrayList<Plugin> mPlugins = new ArrayList<Plugin>();

    /**
     * Used by other classes to inform them about added and removed plugins
     */
    public interface PluginListener {
        /**
         * Indicates one or several plugins was added
         * @param addedPlugins A list of plugins that was added
         */
        void onPluginsAdded(List<Plugin> addedPlugins);

        /**
         * Indicates one or several plugins was removed
         * @param removedPlugins A list of plugins that was removed
         */
        void onPluginsRemoved(List<Plugin> removedPlugins);
    }

    private PluginListener mListener = null;

    /**
     * Holds the worker Handler while its thread runs, and null otherwise. Locking on this
     * reference orders thread start in sendMessage against thread stop in the callback, so a
     * sender either reuses the live handler or sees null and starts a new thread.
     */
    private AtomicReference<Handler> mHandler = new AtomicReference<Handler>(null);

    /**
     * Runs on the worker thread, so add and remove work is handled strictly in the order the
     * messages were sent.
     */
    private Handler.Callback mCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            boolean retVal = false;
            // Handle add package message
            if (msg.what == ADD_PACKAGE_MSG) {
                // The Pair is built in addPackage and carries the package name and the receiving
                // context.
                @SuppressWarnings("unchecked")
                Pair<String, Context> p = (Pair<String, Context>) msg.obj;
                // Handle the newly added package
                String packageName = p.first;
                Context context = p.second;
                addPackageInternal(packageName, context);
                retVal = true;
                // Handle remove package message
            } else if (msg.what == REMOVE_PACKAGE_MSG) {
                String packageName = (String) msg.obj;
                removePackageInternal(packageName);
                retVal = true;
                // Handle the stop message
            } else if (msg.what == STOP_MSG) {
                synchronized (mHandler) {
                    // Clearing the reference before quitting makes the next sendMessage start a
                    // fresh thread. A stop message still queued means that sendMessage posted work
                    // after this one was taken, so the thread stays for it.
                    Handler h = mHandler.get();
                    if (h != null && !h.hasMessages(STOP_MSG)) {
                        mHandler.set(null);
                        h.getLooper().quit();
                    }
                    retVal = true;
                }
            }
            // False for unknown codes lets the Handler fall back to its own handleMessage.
            return retVal;
        }
    };

    /**
     * Creates a PluginManager.
     * @param context context used for registering the broadcast receiver
     */
    protected PluginManager(Context context) {
        // Register package added receiver
        IntentFilter added = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a data URI with the package scheme, and a filter without a data
        // scheme would not match them.
        added.addDataScheme(SCHEME_PACKAGE);
        context.registerReceiver(this, added);

        // Register package removal receiver
        IntentFilter removed = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        removed.addDataScheme(SCHEME_PACKAGE);
        // Both filters deliver to the same onReceive, which tells them apart by action.
        context.registerReceiver(this, removed);
    }

    /**
     * Loads all available plugins
     * @param context for reading package and plugin information
     * @param onComplete a Runnable that will be executed once all plugins are fully loaded.
     * This runs on a background thread so don't do any user interface operations
     * in the Runnable. Pass null to disable callback.
     */
    public void loadPlugins(final Context context, final Runnable onComplete) {
        // Uses a plain thread rather than the handler thread; addPluginsForProviders locks this
        // object, so the scan cannot interleave with a package add. A repeated call finds known
        // authorities and only refreshes their enabled state.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // GET_META_DATA is needed so that pi.metaData is filled; without it every provider
                // fails the plugin check.
                List<ProviderInfo> contentProviders = context.getPackageManager()
                        .queryContentProviders(null, 0, PackageManager.GET_META_DATA);
                addPluginsForProviders(contentProviders, context);
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        }).start();
    }

    @Override
    public void updatePlugin(Context context, String authority) {
        if (authority != null) {
            // The blocking provider query runs before the lookup, even when no plugin has this
            // authority, so callers must stay off the main thread.
            boolean enabled = queryPluginEnabled(context, authority);
            Plugin p = findPlugin(authority);
            if (p != null) {
                p.setEnabled(enabled);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Extract information about the package
        final Uri uri = intent.getData();
        // Example: the data URI "package:com.example.app" has its colon at index 7, so the
        // substring gives "com.example.app".
        if (uri != null && SCHEME_PACKAGE.equals(uri.getScheme())) {
            final String uriAsString = uri.toString();
            final int indexOfColon = uriAsString.indexOf(':');
            if (indexOfColon > 0) {
                String packageName = uriAsString.substring(indexOfColon + 1);
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    Logging.logI("Package " + packageName + " was added");
                    // Both branches only post a message, so onReceive returns without doing the
                    // blocking work.
                    addPackage(packageName, context);
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    Logging.logI("Package " + packageName + " was removed");
                    removePackage(packageName);
                }
            }
        }
    }

    /**
     * Handle an added package
     * @param packageName the name of the package
     * @param context for checking package permissions
     */
    protected void addPackage(String packageName, Context context) {
        // The context goes along because addPackageInternal needs its PackageManager on the worker
        // thread.
        sendMessage(ADD_PACKAGE_MSG, Pair.create(packageName, context));
    }

    /**
     * Handle a removed package
     * @param packageName the name of the package
     */
    protected void removePackage(String packageName) {
        sendMessage(REMOVE_PACKAGE_MSG, packageName);
    }

    /**
     * Helper method to handle starting and stopping the worker thread.
     * @param what the message command
     * @param obj the object parameter to the message
     */
    private void sendMessage(int what, Object obj) {
        synchronized (mHandler) {
            if (mHandler.get() == null) {
                HandlerThread t = new HandlerThread("PluginManagerHandler");
                t.start();
                mHandler.set(new Handler(t.getLooper(), mCallback));
            }
            Handler h = mHandler.get();
            // Removing the pending stop and posting a new one after the work message restarts the
            // idle countdown. For example, messages at 0 s and 3 s keep the thread alive until
            // about 8 s.
            h.removeMessages(STOP_MSG);
            Message msg = h.obtainMessage(what, obj);
            h.sendMessage(msg);
            h.sendEmptyMessageDelayed(STOP_MSG, STOP_DELAY);
        }
    }

    /**
     * Extract the information whether the plugin is enabled or not.
     * This is a blocking database operation that must be called on a background thread.
     * @param context used for accessing the {@link ContentResolver}
     * @param authority the authority of the plugin
     * @return true if the plugin is enabled, false otherwise.
     */
    private boolean queryPluginEnabled(Context context, String authority) {
        Uri metaData = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath("meta_data")
                .build();
        ContentResolver cr = context.getContentResolver();
        // A null cursor or an empty result counts as enabled. With a row present, only the value 1
        // in the first column means enabled; any other value disables the plugin.
        boolean enabled = true;
        Cursor c = cr.query(metaData, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    enabled = c.getInt(0) == 1;
                }
            } finally {
                // Closes the cursor in finally, even if reading the column throws.
                c.close();
            }
        }
        return enabled;
    }

    /**
     * Runs on the worker thread. The query is not limited to one package, so all providers are
     * fetched and then filtered by package name.
     */
    protected void addPackageInternal(String packageName, Context context) {
        // Get a list of all content providers
        List<ProviderInfo> providerInfos = context.getPackageManager()
                .queryContentProviders(null, 0, PackageManager.GET_META_DATA);

        // Keep the providers that belong to this package
        List<ProviderInfo> contentProviders = new ArrayList<ProviderInfo>();
        for (ProviderInfo pi : providerInfos) {
            if (pi.packageName.equals(packageName)) {
                contentProviders.add(pi);
            }
        }

        // Create the plugins and notify if any plugin was added
        List<Plugin> pluginsAdded = addPluginsForProviders(contentProviders, context);
        // Only newly created plugins are reported; known ones just have their enabled flag
        // refreshed.
        if (mListener != null && !pluginsAdded.isEmpty()) {
            mListener.onPluginsAdded(pluginsAdded);
        }
    }

    /**
     * Runs on the worker thread. Matching plugins are collected first because removing inside the
     * for-each loop would throw ConcurrentModificationException.
     */
    protected synchronized void removePackageInternal(String packageName) {
        // Find and remove the plugins in case package added/removed several
        // plugins
        List<Plugin> pluginsToRemove = new ArrayList<Plugin>();
        for (Plugin p : mPlugins) {
            if (p.getProvider().getPackageName().equals(packageName)) {
                pluginsToRemove.add(p);
            }
        }

        // Remove the plugins
        for (Plugin p : pluginsToRemove) {
            // Plugin does not override equals, so this removes the exact instance that was found.
            mPlugins.remove(p);
            Logging.logD("Removing " + p.toString());
        }
        if (mListener != null && !pluginsToRemove.isEmpty()) {
            mListener.onPluginsRemoved(pluginsToRemove);
        }
    }

    /**
     * Adds plugins for all content providers that are plugins and are called with the correct
     * api version. Use this method either on system boot or when a package has been installed.
     * @param contentProviders a list of content providers
     * @param context used to get the image and string resources
     * @return a list of plugins that was created
     */
    private synchronized List<Plugin> addPluginsForProviders(List<ProviderInfo> contentProviders,
            Context context) {
        List<Plugin> pluginsAdded = new ArrayList<Plugin>();
        for (ProviderInfo pi : contentProviders) {
            // Verify the content provider has the information required
            boolean potentialPlugin = pi.authority != null && pi.metaData != null
                    && pi.name != null && pi.packageName != null
                    && pi.metaData.containsKey(METADATA_KEY_PLUGIN_NAME_RES_ID)
                    && pi.metaData.containsKey(METADATA_KEY_API_VERSION)
                    && pi.metaData.containsKey(METADATA_KEY_ICON_RES_ID)
                    && pi.metaData.containsKey(METADATA_KEY_CAPABILITIES_RES_ID);

            if (potentialPlugin) {
                String authority = pi.authority;
                ComponentName provider = new ComponentName(pi.packageName, pi.name);
                // Handle plugins already added
                Plugin p = findPlugin(authority);
                if (p != null) {
                    boolean enabled = queryPluginEnabled(context, p.getAuthority());
                    p.setEnabled(enabled);
                    continue;
                }

                // Handle new plugins
                if (context.getPackageManager().checkPermission(PERMISSION_PROVIDE_PLUGIN,
                        pi.packageName) != PackageManager.PERMISSION_GRANTED) {
                    Logging.logW("Can not load plugin " + provider.toString() +
                            " (it does not use the " + PERMISSION_PROVIDE_PLUGIN + " permission)");
                    continue;
                }

                // Bundle.getInt returns 0 if the value is not stored as an int.
                int nameResId = pi.metaData.getInt(METADATA_KEY_PLUGIN_NAME_RES_ID);
                int apiVersion = pi.metaData.getInt(METADATA_KEY_API_VERSION);
                int iconResId = pi.metaData.getInt(METADATA_KEY_ICON_RES_ID);
                int capabilitiesResId = pi.metaData.getInt(METADATA_KEY_CAPABILITIES_RES_ID);
                int iconLargeResId = Plugin.NO_RESOURCE_ID;
                if (pi.metaData.containsKey(METADATA_KEY_ICON_LARGE_RES_ID)) {
                    iconLargeResId = pi.metaData.getInt(METADATA_KEY_ICON_LARGE_RES_ID);
                }
                int iconMediumResId = Plugin.NO_RESOURCE_ID;
                if (pi.metaData.containsKey(METADATA_KEY_ICON_MEDIUM_RES_ID)) {
                    iconMediumResId = pi.metaData.getInt(METADATA_KEY_ICON_MEDIUM_RES_ID);
                }

                // Only allow plugins with the correct api-version
                if (apiVersion > CURRENT_API_VERSION) {
                    Logging.logW("Can not load plugin " + provider.toString() + " (requires "
                            + "API-version " + apiVersion + ")");
                    continue;
                }

                try {
                    // Get the real name
                    Context packageContext = context.createPackageContext(pi.packageName, 0);
                    String name = packageContext.getResources().getString(nameResId);

                    // Create the plugin
                    Plugin plugin = new Plugin(name, apiVersion, provider, authority,
                            iconResId, iconMediumResId, iconLargeResId, capabilitiesResId);
                    // This blocking provider query runs while this object's lock is held, so
                    // getPlugins and findPlugin wait until the scan finishes.
                    boolean enabled = queryPluginEnabled(context, authority);
                    plugin.setEnabled(enabled);
                    mPlugins.add(plugin);
                    pluginsAdded.add(plugin);
                    Logging.logD("Added plugin: " + plugin.toString());
                } catch (PackageManager.NameNotFoundException e) {
                    Logging.logE("Can not load plugin " + provider.toString()
                            + ", failed to load name");
                }
            }
        }
        return pluginsAdded;
    }

    /**
     * Retrieves a list of all plugins
     * @return a list of all plugins
     */
    public synchronized List<Plugin> getPlugins() {
        // Returns a copy, so callers can iterate without the lock; the Plugin objects themselves
        // are shared, so enabled changes stay visible.
        return new ArrayList<Plugin>(mPlugins);
    }

    /**
     * Get the plugin for the plugin with the provided authority
     * @param authority the content provider authority for the plugin
     * @return the plugin, or null if none was found
     */
    public synchronized Plugin findPlugin(String authority) {
        for (Plugin plugin : mPlugins) {
            // Returns the first match. Authorities are unique in the list because known ones are
            // never added again.
            if (plugin.getAuthority().equals(authority)) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * Enables and disables plugins
     * @param plugin the plugin to enable or disable
     * @param enabled whether the plugin should be enabled
     */
    public void setPluginEnabled(Plugin plugin, boolean enabled) {
        // Changes only the in-memory flag. A later updatePlugin or rescan overwrites it with the
        // value queried from the provider.
        plugin.setEnabled(enabled);
    }

    /**
     * Sets the listener for updates about plugins
     * @param listener the plugin listener, or null
     */
    public void setPluginListener(PluginListener listener) {
        // With null, no notifications are sent, since each callback site checks for it.
        mListener = listener;
    }

}
