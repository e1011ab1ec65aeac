/*
 * Holds what the socialengine knows about one plugin: its resolved display name, API version,
 * provider component, authority and resource ids, all fixed by the constructor. The only state
 * that changes afterwards is the enabled flag. PluginManager sets that flag after querying the
 * plugin's own provider, and again through setPluginEnabled or updatePlugin.
 */
package com.sonyericsson.socialengine.plugins;

import android.content.ComponentName;

/**
 * Plugin represents a provider that supplies data to the socialengine.
 * It contains information about the plugin and methods to enable/disable the plugin.
 */
public final class Plugin {

    /**
     * Indicates that the Plugin has no resource for a specific field  
     */
    public static final int NO_RESOURCE_ID = -1;

    /**
     * Already a resolved display string: the manager looks up the name resource in the plugin's
     * package before constructing this object.
     */
    private final String mName;

    /**
     * The manager only builds plugins whose version is at most CURRENT_API_VERSION, so a loaded
     * plugin never holds a higher value.
     */
    private final int mApiVersion;

    private final ComponentName mProvider;

    /**
     * Acts as the plugin's key: findPlugin matches on it, and a provider whose authority is
     * already known is never added twice.
     */
    private final String mAuthority;

    private int mIconResId;

    /**
     * The initializer is always overwritten by the constructor; the manager passes NO_RESOURCE_ID
     * itself when the optional metadata key is absent.
     */
    private int mIconMediumResId = NO_RESOURCE_ID;

    private int mIconLargeResId = NO_RESOURCE_ID;

    private int mCapabilitiesResId;

    /**
     * False until setEnabled is called; the manager sets it from the provider query right after
     * construction.
     */
    private boolean mEnabled;

    /**
     * Creates a new plugin
     * @param name the name of the plugin
     * @param apiVersion the API-version used by the plugin
     * @param provider the {@link ComponentName} of the plugin's content provider
     * @param authority the content provider authority used by the plugin
     * @param iconResId resource id for the icon
     * @param iconMediumResId resource id for the medium icon
     * @param iconLargeResId resource id for the large icon
     * @param capabilitiesResId resource id for the capabilities
     */
    public Plugin(String name, int apiVersion, ComponentName provider, String authority,
            int iconResId,
            int iconMediumResId, int iconLargeResId, int capabilitiesResId) {
        mName = name;
        mApiVersion = apiVersion;
        mProvider = provider;
        mAuthority = authority;
        mIconResId = iconResId;
        mIconMediumResId = iconMediumResId;
        mIconLargeResId = iconLargeResId;
        mCapabilitiesResId = capabilitiesResId;
    }

    /**
     * @return the name of the plugin
     */
    public String getName() {
        return mName;
    }

    /**
     * @return the API-version used by the plugin
     */
    public int getApiVersion() {
        return mApiVersion;
    }

    /**
     * @return the {@link ComponentName} of the plugin's content provider
     */
    public ComponentName getProvider() {
        return mProvider;
    }

    /**
     * @return the content provider authority used by the plugin
     */
    public String getAuthority() {
        return mAuthority;
    }

    /**
     * @return the resource id for the icon
     */
    public int getIconResId() {
        return mIconResId;
    }

    /**
     * @return the resource id for the medium icon
     */
    public int getIconMediumResId() {
        return mIconMediumResId;
    }

    /**
     * @return the resource id for the large icon
     */
    public int getIconLargeResId() {
        return mIconLargeResId;
    }

    /**
     * @return the resource id for the capabilities
     */
    public int getCapabilitiesResId() {
        return mCapabilitiesResId;
    }

    /**
     * @return whether the plugin is enabled or not
     */
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Enables or disables the plugin
     * @param enabled whether the plugin should be enabled or not
     */
    protected void setEnabled(boolean enabled) {
        // Because the class is final, protected here limits callers to the same package, such as
        // PluginManager.
        mEnabled = enabled;
    }

    @Override
    public String toString() {
        // mProvider.toString() needs a non-null provider; the manager always builds one from the
        // package and class name.
        return String
                .format("Plugin [name=%s, apiVersion=%d, provider=%s, authority=%s, enabled=%b]",
                        mName, mApiVersion, mProvider.toString(), mAuthority, mEnabled);
    }
}
