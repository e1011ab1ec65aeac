/*
 * Acts as one front content provider for many plugin providers: requests under
 * plugins/<authority>/... are checked against each plugin's declared capabilities and forwarded to
 * that plugin's own authority. The loader callback set up in onCreate parses the API path tree,
 * builds a UriHelper and API class list per plugin, and then releases mReadyLatch. Every public
 * entry point first waits on that latch through isReady. Each one then matches the URI with
 * MATCHER for the plugin list itself, or with pathPointsToPlugin plus the plugin's UriHelper for
 * forwarding. query also answers implementors/... lookups. The two per-plugin maps are refilled or
 * emptied by the plugin listener as plugins come and go.
 */
package com.sonyericsson.socialengine.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetFileDescriptor;
import android.content.res.XmlResourceParser;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sonyericsson.socialengine.api.Capabilities;
import com.sonyericsson.socialengine.api.Capabilities.ParseError;
import com.sonyericsson.socialengine.api.Capabilities.PathError;
import com.sonyericsson.socialengine.api.Capabilities.PathsAndApis;
import com.sonyericsson.socialengine.api.SocialEngineApi;
import com.sonyericsson.socialengine.api.metadata.MetadataReader;
import com.sonyericsson.socialengine.api.metadata.MetadataReader.MetadataParseException;
import com.sonyericsson.socialengine.api.metadata.MetadataReader.PathEntry;
import com.sonyericsson.socialengine.api.metadata.MetadataReader.PathEntry.QueryParamEntry;
import com.sonyericsson.socialengine.plugins.Plugin;
import com.sonyericsson.socialengine.plugins.PluginManager;
import com.sonyericsson.socialengine.plugins.PluginManager.PluginListener;
import com.sonyericsson.socialengine.plugins.PluginManagerFactory;
import com.sonyericsson.socialengine.provider.UriHelper.MatchInfo;
import com.sonyericsson.socialengine.utils.Logging;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Content provider that is responsible for collecting metadata from different plugins that have all of
 * their own provider authorities. The metadata is then available via one interface URI,
 * content://com.sonyericsson.socialengine/plugins .
 */
public class SocialEngineProvider extends ContentProvider {

    private static final int PLUGIN_ALL = 1;
    private static final int PLUGIN_SINGLE = 2;
    static final UriMatcher MATCHER;
    static {
        MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        MATCHER.addURI("com.sonyericsson.socialengine", "plugins", PLUGIN_ALL);
        MATCHER.addURI("com.sonyericsson.socialengine", "plugins/*", PLUGIN_SINGLE);
    }
    /**
     * Seconds isReady waits on mReadyLatch before giving up; a request may block this long on a
     * binder thread.
     */
    private static final long INIT_TIMEOUT = 10;
    private static final Uri META_DATA_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority("com.sonyericsson.socialengine")
            .appendPath("plugins")
            .appendPath("foo")
            .appendPath("meta_data")
            .build();

    private PluginManager mPluginManager = null;
    /**
     * Counted down once, after root paths are parsed and initial helpers are built; until then
     * isReady reports false.
     */
    private CountDownLatch mReadyLatch = new CountDownLatch(1);
    /**
     * Per-plugin UriHelper keyed by plugin authority; a plugin without an entry cannot be routed
     * to, so its forwarded requests return null, 0 or the default. Concurrent because the plugin
     * listener and binder threads both touch it.
     */
    private final Map<String, UriHelper> mUriHelpersForPlugins =
            new ConcurrentHashMap<String, UriHelper>();
    /**
     * API classes each plugin declares in its capabilities, keyed by authority; handleQuery uses
     * them to filter on apis_required.
     */
    private final Map<String, List<Class<?>>> mApiClassesForPlugins =
            new ConcurrentHashMap<String, List<Class<?>>>();
    /**
     * Top-level path tree parsed from SocialEngineApi; its "plugins" entry's children are the
     * paths a plugin may implement. Stays null if parsing fails.
     */
    private List<PathEntry> mRootPaths = null;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // The rest of setup happens in the callback given to loadPlugins, so onCreate itself
        // returns at once and requests are held back by the latch instead.
        mPluginManager = PluginManagerFactory.getOrCreateManager(context);
        mPluginManager.loadPlugins(context, new Runnable() {

            @Override
            public void run() {
                // Keeps both maps in step with installed plugins and notifies observers of
                // PLUGINS_URI/<authority> for each added or removed plugin.
                mPluginManager.setPluginListener(new PluginListener() {
                    @Override
                    public void onPluginsAdded(List<Plugin> pluginsAdded) {
                        addUriHelpersForPlugins(pluginsAdded);
                        for (Plugin plugin : pluginsAdded) {
                            notifyChange(plugin);
                        }
                    }

                    @Override
                    public void onPluginsRemoved(List<Plugin> pluginsRemoved) {
                        removeUriHelpersForPlugins(pluginsRemoved);
                        for (Plugin plugin : pluginsRemoved) {
                            notifyChange(plugin);
                        }
                    }

                    private void notifyChange(Plugin plugin) {
                        Uri uri = SocialEngineApi.PLUGINS_URI.buildUpon()
                                .appendPath(plugin.getAuthority()).build();
                        getContext().getContentResolver().notifyChange(uri, null);
                    }
                });

                // Parse root paths
                try {
                    // If this parse fails the callback returns before countDown, so each later
                    // request waits the full INIT_TIMEOUT and then gets its not-ready result.
                    mRootPaths = MetadataReader.getPaths(SocialEngineApi.class, null);
                } catch (MetadataParseException e) {
                    Logging.logE(MessageFormat.format(
                            "Failed to parse API class {0}", SocialEngineApi.class.getName()));
                    return;
                }

                List<Plugin> plugins = mPluginManager.getPlugins();
                addUriHelpersForPlugins(plugins);
                mReadyLatch.countDown();
            }
        });
        return true;
    }

    /**
     * Builds the routing data for each given plugin from the capabilities XML in the plugin's own
     * package. The XML is read through a package context, since the resource id belongs to the
     * plugin. Capabilities is validated against the children of the "plugins" root entry, while
     * the UriHelper gets the whole root tree. A plugin whose XML cannot be opened or parsed is
     * logged and skipped, so it has no helper.
     */
    private void addUriHelpersForPlugins(List<Plugin> plugins) {
        for (Plugin p : plugins) {
                int capabilitiesResId = p.getCapabilitiesResId();
                try {
                    Context pluginContext =
                            getContext().createPackageContext(p.getProvider().getPackageName(), 0);
                    XmlResourceParser parser = pluginContext.getResources().getXml(capabilitiesResId);
                    List<PathEntry> rootPaths = new ArrayList<PathEntry>();
                    // Finds the "plugins" subtree; if none exists rootPaths stays empty.
                    for (PathEntry pe : mRootPaths) {
                        if ("plugins".equals(pe.getName())) {
                            rootPaths.addAll(pe.getChildPaths());
                            break;
                        }
                    }
                    PathsAndApis pathsAndApis =
                            Capabilities.getSupportedPathsAndApis(parser, rootPaths);
                    UriHelper uriHelper = new UriHelper(
                            mRootPaths,
                            "com.sonyericsson.socialengine",
                            pathsAndApis.getSupportedPaths(),
                            pathsAndApis.getUnsupportedParams());
                    // Both maps are written only after every step succeeded, so a plugin never has
                    // one entry without the other from this method.
                    mUriHelpersForPlugins.put(p.getAuthority(), uriHelper);
                    mApiClassesForPlugins.put(p.getAuthority(), pathsAndApis.getApiClasses());
                } catch (ParseError e) {
                    Logging.logE("Failed to parse capabilitites for " + p.toString());
                } catch (PathError e) {
                    Logging.logE("Bad API-meta data for " + p.toString());
                } catch (NameNotFoundException e) {
                    Logging.logE("Failed to open capabilitites for " + p.toString());
                }
        }
    }

    /**
     * Drops both map entries for each removed plugin by authority; a missing entry is only logged,
     * so removing the same plugin twice is harmless.
     */
    private void removeUriHelpersForPlugins(List<Plugin> plugins) {
        for (Plugin p : plugins) {
            String authority = p.getAuthority();
            if (mUriHelpersForPlugins.containsKey(authority)) {
                mUriHelpersForPlugins.remove(authority);
            } else {
                Logging.logE("Failed to remove uri helper for " + p.toString());
            }
            if (mApiClassesForPlugins.containsKey(authority)) {
                mApiClassesForPlugins.remove(authority);
            } else {
                Logging.logE("Failed to remove api-classes helper for " + p.toString());
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are reported for any URI.
        return null;
    }

    /**
     * Three kinds of query are served. plugins and plugins/<authority> list plugins, optionally
     * filtered by apis_required. plugins/<authority>/<path> is forwarded to that plugin.
     * implementors/<path> lists the authorities of plugins able to serve that path. Returns null
     * when not ready or when nothing matches.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = null;

        if (!isReady()) {
            return cursor;
        }

        List<String> segments = uri.getPathSegments();
        int match = MATCHER.match(uri);
        switch (match) {
            case PLUGIN_ALL:
                String requiredApis = uri.getQueryParameter("apis_required");
                cursor = handleQuery(null, projection, requiredApis);
                break;
            case PLUGIN_SINGLE:
                // Segment 1 is the authority, e.g. plugins/abc gives abc.
                String authority = segments.get(1);
                requiredApis = uri.getQueryParameter("apis_required");
                cursor = handleQuery(authority, projection, requiredApis);
                break;
            case UriMatcher.NO_MATCH:
                // Maybe query for a plugin provider
                Plugin p = pathPointsToPlugin(uri);
                // Disabled plugins are not forwarded to; the result then stays null.
                if (p != null && p.isEnabled()) {
                    UriHelper uriHelper = mUriHelpersForPlugins.get(p.getAuthority());
                    MatchInfo matchInfo = uriHelper == null ? null
                            : uriHelper.match(uri, 1, p.getApiVersion());
                    if (matchInfo != null) {
                        Uri newUri = getUriForPlugin(uri, p, matchInfo.getPathEntry());
                        cursor = getContext().getContentResolver().query(newUri, projection,
                                selection, selectionArgs, sortOrder);
                        // Normalises the plugin's result. A CrossProcessCursor is returned as is.
                        // A CursorWrapper is unwrapped by reflection, and its inner cursor is used
                        // if that is a CrossProcessCursor. Otherwise every row is copied into a
                        // MatrixCursor and the original is closed.
                        if (!(cursor instanceof CrossProcessCursor) && cursor instanceof CursorWrapper) {
                            Cursor wrapped = getWrappedCursor((CursorWrapper) cursor);
                            if (wrapped instanceof CrossProcessCursor) {
                                cursor = wrapped;
                            } else {
                                String[] columnNames = cursor.getColumnNames();
                                // One buffer is reused for all rows. Values are read with
                                // getString, so numeric columns come back as text in the copy.
                                String[] rowValues = new String[columnNames.length];
                                MatrixCursor mc = new MatrixCursor(columnNames, cursor.getCount());
                                while (cursor.moveToNext()) {
                                    for (int i = 0; i < columnNames.length; i++) {
                                        rowValues[i] = cursor.getString(i);
                                    }
                                    mc.addRow(rowValues);
                                }
                                cursor.close();
                                cursor = mc;
                            }
                        }
                    }
                } else if (pathPointsToImplementors(uri)) {
                    // Extract the sub-path of the possible API (after "implementors")
                    List<String> allPathSegments = uri.getPathSegments();
                    // Drops "implementors", e.g. implementors/items/photos gives [items, photos],
                    // which is then walked from the children of the "plugins" root entry.
                    List<String> subPath = allPathSegments.subList(1, allPathSegments.size());

                    // Find the path-object in our API-path-tree.
                    PathEntry currentPath = null;
                    List<PathEntry> expectPaths = null;
                    // The first step must be "plugins"
                    for (PathEntry candidate : mRootPaths) {
                        if ("plugins".equals(candidate.getName())) {
                            expectPaths = candidate.getChildPaths();
                            break;
                        }
                    }
                    if (expectPaths == null) {
                        // Should never happen
                        Logging.logE("Should never happend - failed to find plugin path");
                        break ;
                    }
                    // Walks one tree level per segment; any unknown segment resets currentPath to
                    // null, so a partial match returns null.
                    for (String name : subPath) {
                        boolean found = false;
                        for (PathEntry candidate : expectPaths) {
                            if (candidate.getName().equals(name)) {
                                currentPath = candidate;
                                expectPaths = candidate.getChildPaths();
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            currentPath = null;
                            break;
                        }
                    }
                    // Setup a list with the plugins
                    if (currentPath != null) {
                        // Decide a valid operation suitable for this path
                        int operation = 0;
                        // Picks the first operation in UriHelper.ALL_OPERATIONS order that the
                        // path entry supports, and tests plugins against that single operation
                        // only. If none is supported the cursor stays null.
                        for (int op : UriHelper.ALL_OPERATIONS) {
                            if (currentPath.isSupported(op)) {
                                operation = op;
                                break;
                            }
                        }
                        if (operation != 0) {
                            MatrixCursor mc = new MatrixCursor(new String[]{"_id"});
                            String[] params = null;
                            String paramStr = uri.getQueryParameter("params");
                            if (paramStr != null) {
                                // Spaces are removed before splitting, e.g. "a, b" becomes
                                // ["a","b"]. TextUtils.split on an empty string yields an empty
                                // array, which skips the parameter check.
                                params = TextUtils.split(paramStr.replace(" ", ""), ",");
                            }
                            List<Plugin> plugins = mPluginManager.getPlugins();
                            for (Plugin plugin : plugins) {
                                String pluginAuth = plugin.getAuthority();
                                UriHelper uriHelper = mUriHelpersForPlugins.get(pluginAuth);
                                // Plugins without a helper, such as those whose capabilities
                                // failed to parse, are never listed.
                                if (uriHelper == null) {
                                    continue;
                                }
                                boolean operationOk = uriHelper.isOperationSupported(operation, currentPath);
                                boolean paramsOk = true;
                                if (params != null && params.length > 0) {
                                    for (String param : params) {
                                        // A plugin must support every listed query parameter on
                                        // this path to be included.
                                        paramsOk = paramsOk &&
                                                uriHelper.isQueryParamSupported(currentPath, param);
                                    }
                                }
                                if (operationOk && paramsOk) {
                                    // The only column, _id, holds the plugin authority rather than
                                    // a number.
                                    Object[] rowValues = {pluginAuth};
                                    mc.addRow(rowValues);
                                }
                            }
                            cursor = mc;
                        }
                    }
                }
                break;
            default:
                // Nothing to do
                break;
        }

        if (cursor == null) {
            Logging.logI("Query resulted in null cursor: " + uri);
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri uriForNewRow = null;

        if (!isReady()) {
            return uriForNewRow;
        }

        Plugin p = pathPointsToPlugin(uri);
        if (p != null && p.isEnabled()) {
            UriHelper uriHelper = mUriHelpersForPlugins.get(p.getAuthority());
            MatchInfo matchInfo = uriHelper == null ? null
                    : uriHelper.match(uri, 2, p.getApiVersion());
            if (matchInfo != null) {
                Uri newUri = getUriForPlugin(uri, p, matchInfo.getPathEntry());
                uriForNewRow = getContext().getContentResolver().insert(newUri, values);
                if (uriForNewRow != null && uriForNewRow.getAuthority().equals(p.getAuthority())) {
                    // Rebuild the URI so that the authority is the SEP
                    Uri.Builder builder = uri.buildUpon();
                    builder.appendEncodedPath(uriForNewRow.getLastPathSegment());
                    uriForNewRow = builder.build();
                }
            }
        }

        return uriForNewRow;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int nbrRowsDeleted = 0;

        if (!isReady()) {
            return nbrRowsDeleted;
        }

        Plugin p = pathPointsToPlugin(uri);
        if (p != null && p.isEnabled()) {
            UriHelper uriHelper = mUriHelpersForPlugins.get(p.getAuthority());
            MatchInfo matchInfo = uriHelper == null ? null
                    : uriHelper.match(uri, 4, p.getApiVersion());
            if (matchInfo != null) {
                Uri newUri = getUriForPlugin(uri, p, matchInfo.getPathEntry());
                nbrRowsDeleted = getContext().getContentResolver().delete(newUri, selection, selectionArgs);
            }
        }

        return nbrRowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int nbrRowsUpdated = 0;

        if (!isReady()) {
            return nbrRowsUpdated;
        }

        List<String> segments = uri.getPathSegments();
        int match = MATCHER.match(uri);
        Plugin p;
        switch (match) {
            case PLUGIN_SINGLE:
                String authority = segments.get(1);
                p = mPluginManager.findPlugin(authority);
                if (p == null) {
                    break;
                }
                if (values.containsKey("enabled")) {
                    boolean newEnabled = values.getAsBoolean("enabled");
                    ContentValues cv = new ContentValues();
                    cv.put("enabled", newEnabled);
                    updateMetaData(p, cv);
                    // Reports one row whenever "enabled" was present, whatever the forwarded
                    // meta_data update returned.
                    nbrRowsUpdated = 1;
                }
                break;
            case UriMatcher.NO_MATCH:
                p = pathPointsToPlugin(uri);
                if (p != null) {
                    UriHelper uriHelper = mUriHelpersForPlugins.get(p.getAuthority());
                    MatchInfo matchInfo = uriHelper == null ? null
                            : uriHelper.match(uri, 8, p.getApiVersion());
                    if (matchInfo != null) {
                        Uri newUri = getUriForPlugin(uri, p, matchInfo.getPathEntry());
                        nbrRowsUpdated = getContext().getContentResolver().update(newUri, values,
                                selection, selectionArgs);
                    }
                }
                break;
            default:
                // Nothing to do
                break;
        }
        return nbrRowsUpdated;

    }

    /**
     * Sends the given values to the plugin's meta_data path, found by matching META_DATA_URI
     * against the plugin's helper. If the plugin lacks a helper this only logs a warning; if the
     * path does not match, nothing happens.
     */
    private void updateMetaData(Plugin plugin, ContentValues values) {
        UriHelper uriHelper = mUriHelpersForPlugins.get(plugin.getAuthority());
        if (uriHelper != null) {
            MatchInfo matchInfo = uriHelper.match(META_DATA_URI, 8,
                    plugin.getApiVersion());
            if (matchInfo != null) {
                Uri newUri = getUriForPlugin(META_DATA_URI, plugin, matchInfo.getPathEntry());
                getContext().getContentResolver().update(newUri, values, null, null);
            }
        } else {
            Logging.logW(MessageFormat.format(
                    "Unable to update meta_data for plugin {0}", plugin.getAuthority()));
        }
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        AssetFileDescriptor afd = null;

        if (!isReady()) {
            return super.openAssetFile(uri, mode);
        }

        List<String> segments = uri.getPathSegments();
        int match = MATCHER.match(uri);
        switch (match) {
            case PLUGIN_SINGLE:
                String authority = segments.get(1);
                // Only handle "r" mode
                if (mode.equals("r")) {
                    Plugin plugin = mPluginManager.findPlugin(authority);
                    if (plugin == null) {
                        throw new FileNotFoundException("Plugin not found: " + uri.toString());
                    }
                    // The plugin_icon_dimen_key query parameter selects a large or medium icon
                    // when the plugin has one. Otherwise, or when the id is NO_RESOURCE_ID, the
                    // default icon id stays.
                    int iconResId = plugin.getIconResId();
                    String dimen = uri.getQueryParameter("plugin_icon_dimen_key");
                    if ("plugin_icon_dimen_large".equals(dimen)) {
                        int largeResId = plugin.getIconLargeResId();
                        if (largeResId != Plugin.NO_RESOURCE_ID) {
                            iconResId = largeResId;
                        }
                    } else if ("plugin_icon_dimen_medium".equals(dimen)) {
                        int mediumResId = plugin.getIconMediumResId();
                        if (mediumResId != Plugin.NO_RESOURCE_ID) {
                            iconResId = mediumResId;
                        }
                    }
                    Uri iconUri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(plugin.getProvider().getPackageName())
                    .appendPath(Integer.toString(iconResId))
                    .build();
                    try {
                        afd = getContext().getContentResolver().openAssetFileDescriptor(iconUri, "r");
                    } catch (FileNotFoundException e) {
                        // If the plugin icon cannot be opened, the platform default application
                        // icon is opened through this package instead; a failure there propagates
                        // as FileNotFoundException.
                        Uri defaultIconUri = new Uri.Builder()
                                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                                .authority("com.sonyericsson.socialengine")
                                .appendPath(Integer.toString(android.R.drawable.sym_def_app_icon))
                                .build();
                        afd = getContext().getContentResolver().openAssetFileDescriptor(defaultIconUri, "r");
                    }
                }
                break;
            case UriMatcher.NO_MATCH:
                // Maybe open a file in a plugin provider
                Plugin p = pathPointsToPlugin(uri);
                if (p != null) {
                    UriHelper uriHelper = mUriHelpersForPlugins.get(p.getAuthority());
                    MatchInfo matchInfo = uriHelper == null ? null
                            : uriHelper.match(uri, "r".equals(mode) ? 16 : 32, p.getApiVersion());
                    if (matchInfo != null) {
                        Uri newUri = getUriForPlugin(uri, p, matchInfo.getPathEntry());
                        afd = getContext().getContentResolver().openAssetFileDescriptor(newUri, mode);
                    }
                }
                break;
            default:
                break;
        }
        if (afd == null) {
            afd = super.openAssetFile(uri, mode);
        }
        return afd;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!isReady()) {
            return super.call(method, arg, extras);
        }

        Uri uri = Uri.parse(SocialEngineApi.ROOT_URI.toString() + method);
        Plugin plugin = pathPointsToPlugin(uri);
        if (plugin != null) {
            UriHelper helper = mUriHelpersForPlugins.get(plugin.getAuthority());
            MatchInfo info = helper == null ? null : helper.match(uri, 64, plugin.getApiVersion());
            if (info != null) {
                Uri newUri = getUriForPlugin(uri, plugin, info.getPathEntry());
                return getContext().getContentResolver().call(newUri, newUri.getPath(), arg, extras);
            }
        }
        return super.call(method, arg, extras);
    }

    /**
     * Blocks up to INIT_TIMEOUT seconds on the first requests; once the latch has reached zero it
     * returns true at once. An interrupt gives false.
     */
    private boolean isReady() {
        boolean isReady = false;
        try {
            isReady = mReadyLatch.await(INIT_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Do nothing, will return false
        }
        return isReady;
    }

    /**
     * Returns the plugin only for paths with at least three segments starting with "plugins", e.g.
     * plugins/abc/items gives plugin abc. plugins/abc alone yields null because MATCHER handles
     * it.
     */
    private Plugin pathPointsToPlugin(Uri uri) {
        List<String> segments = uri.getPathSegments();
        Plugin p = null;
        if (segments.size() > 2 && "plugins".equals(segments.get(0))) {
            String authority = segments.get(1);
            p = mPluginManager.findPlugin(authority);
        }
        return p;
    }

    private boolean pathPointsToImplementors(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return (segments.size() > 1 && "implementors".equals(segments.get(0)));
    }

    private Uri getUriForPlugin(Uri uri, Plugin p, PathEntry pathEntry) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(uri.getScheme());
        // Override the authority
        builder.authority(p.getAuthority());
        // Copy path skipping the plugins dir and authority
        List<String> pathSegments = uri.getPathSegments();
        for (int i = 2; i < pathSegments.size(); i++) {
            builder.appendPath(pathSegments.get(i));
        }
        // Copy query parameters that are supported
        for (QueryParamEntry qpe : pathEntry.getQueryParams()) {
            String name = qpe.getName();
            String value = uri.getQueryParameter(name);
            if (value != null) {
                builder.appendQueryParameter(name, value);
            }
        }

        // Done - build.
        return builder.build();
    }

    /**
     * Builds the plugin list cursor for one authority, or for all plugins when aAuthority is null.
     * Returns null for an unknown authority.
     */
    private Cursor handleQuery(String aAuthority, String[] projection, String requiredApis) {

        if (projection == null) {
            // Default columns when the caller passes no projection; _id holds the authority and
            // enabled is 1 or 0. Keys other than these three add no value to the row.
            projection = new String[] {"_id", "name", "enabled"};
        }

        MatrixCursor matrixCursor = new MatrixCursor(projection);
        List<Plugin> plugins = new ArrayList<Plugin>();
        if (aAuthority != null) {
            Plugin plugin = mPluginManager.findPlugin(aAuthority);
            if (plugin == null) {
                return null;
            }
            plugins.add(plugin);
        } else {
            plugins.addAll(mPluginManager.getPlugins());
        }

        // Check the required APIs
        List<Class<?>> reqApiClasses = new ArrayList<>();
        if (requiredApis != null) {
            // A comma-separated list of class names, trimmed and loaded with Class.forName. Names
            // that do not resolve are logged and dropped, so if none resolve no filtering takes
            // place.
            String[] apis = requiredApis.split(",");
            for (String api : apis) {
                try {
                    Class<?> clazz = Class.forName(api.trim());
                    reqApiClasses.add(clazz);
                } catch (ClassNotFoundException e) {
                    Logging.logW("The required API does not exists: " + api);
                }
            }
        }

        // For each plugin, match the required APIs against implemented ones.
        for (Plugin plugin : plugins) {
            if (requiredApis != null && !reqApiClasses.isEmpty()) {
                List<Class<?>> apiClasses = mApiClassesForPlugins.get(plugin.getAuthority());
                // A plugin is skipped only if its declared API classes lack one of the required
                // ones. A plugin with no entry in mApiClassesForPlugins passes.
                if (apiClasses != null && !apiClasses.containsAll(reqApiClasses)) {
                    continue;
                }
            }

            List<Object> values = new ArrayList<Object>();
            for (String key : projection) {
                if (key.equals("_id")) {
                    values.add(plugin.getAuthority());
                } else if (key.equals("name")) {
                    values.add(plugin.getName());
                } else if (key.equals("enabled")) {
                    values.add(plugin.isEnabled() ? 1 : 0);
                }
            }
            matrixCursor.addRow(values.toArray());
        }
        return matrixCursor;
    }

    /**
     * Reads the private mCursor field of CursorWrapper by reflection to get the wrapped cursor. On
     * any of the caught reflection errors it logs and returns null, and query then copies the rows
     * instead.
     */
    private Cursor getWrappedCursor(CursorWrapper cursor) {
        Cursor wrapped = null;
        Field mCursor;
        try {
            mCursor = CursorWrapper.class.getDeclaredField("mCursor");
            mCursor.setAccessible(true);
            wrapped = (Cursor) mCursor.get(cursor);
        } catch (NoSuchFieldException e) {
            Logging.logE(e.getMessage());
        } catch (IllegalArgumentException e) {
            Logging.logE(e.getMessage());
        } catch (IllegalAccessException e) {
            Logging.logE(e.getMessage());
        }
        return wrapped;
    }
}
