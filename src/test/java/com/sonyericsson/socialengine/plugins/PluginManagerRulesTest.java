/*
 * Adds packages through Robolectric's package manager shadow, broadcasts their addition, and reads
 * the engine's plugins list to see which of their providers become plugins and with what enabled
 * flag. Each added provider is a MetaDataProvider, and the suffix of its authority picks both its
 * meta_data answer and whether the icon key is set. Expected lists start with notes, status and
 * broken, which are listed before any package is added, followed by the accepted providers in the
 * order they were added.
 */
package com.sonyericsson.socialengine.plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.example.host.PluginHost;
import com.example.plugin.R;
import com.sonyericsson.socialengine.api.SocialEngineApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Which providers of an added package become plugins, and their enabled flag.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerRulesTest {

    /** Answers meta_data queries by its authority: null, no row, or a row holding 2 */
    public static class MetaDataProvider extends ContentProvider {
        /**
         * Picks its answer from the authority alone, ignoring path, projection and selection.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            String authority = uri.getAuthority();
            // An authority ending in null gives a null cursor; the expectations show such a plugin
            // still listed as enabled.
            if (authority.endsWith("null")) {
                return null;
            }
            MatrixCursor c = new MatrixCursor(new String[] {"enabled"});
            // Only an authority ending in two gets a row; any other gives a cursor with the
            // enabled column and no rows.
            if (authority.endsWith("two")) {
                c.addRow(new Object[] {2});
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Builds a PackageInfo requesting the plugin permission, granted or not, with one exported
     * provider per authority carrying the name, API version and capabilities keys, then installs
     * it and broadcasts ACTION_PACKAGE_ADDED for it.
     */
    private static void addPackage(String name, boolean granted, String... authorities) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = name;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = name;
        // The stand-in plugin's apk gives the resources
        pkg.applicationInfo.sourceDir = System.getProperty("plugin.apk");
        pkg.applicationInfo.publicSourceDir = pkg.applicationInfo.sourceDir;
        // requestedPermissions and requestedPermissionsFlags match by index; with granted false
        // the flag is 0, so the permission is requested but not granted.
        pkg.requestedPermissions = new String[] {"com.sonyericsson.socialengine.PROVIDE_PLUGIN"};
        pkg.requestedPermissionsFlags =
                new int[] {granted ? PackageInfo.REQUESTED_PERMISSION_GRANTED : 0};
        List<ProviderInfo> providers = new ArrayList<ProviderInfo>();
        for (String authority : authorities) {
            ProviderInfo pi = new ProviderInfo();
            pi.authority = authority;
            pi.name = MetaDataProvider.class.getName();
            pi.packageName = name;
            pi.applicationInfo = pkg.applicationInfo;
            pi.exported = true;
            pi.metaData = new Bundle();
            // The metadata values are resource ids from the plugin's R, plus API version 1.
            pi.metaData.putInt(PluginManager.METADATA_KEY_PLUGIN_NAME_RES_ID, R.string.notes);
            pi.metaData.putInt(PluginManager.METADATA_KEY_API_VERSION, 1);
            pi.metaData.putInt(PluginManager.METADATA_KEY_CAPABILITIES_RES_ID,
                    R.xml.status_capabilities);
            // An authority ending in noicon lacks the icon key, and
            // pluginsNeedPermissionAndRequiredKeys expects such a provider to be left out.
            if (!authority.endsWith("noicon")) {
                pi.metaData.putInt(PluginManager.METADATA_KEY_ICON_RES_ID, R.drawable.notes_icon);
            }
            providers.add(pi);
        }
        pkg.providers = providers.toArray(new ProviderInfo[0]);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
        // The broadcast carries the package as package:<name>, which is what brings the engine to
        // look at the newly installed package.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.fromParts("package", name, null)));
    }

    /**
     * Flattens the engine's plugins list to one "authority=enabled" string a row in cursor order,
     * for example "rules.two=0".
     */
    private static List<String> plugins() {
        List<String> plugins = new ArrayList<String>();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(SocialEngineApi.PLUGINS_URI, new String[] {"_id", "enabled"}, null, null,
                        null);
        while (c.moveToNext()) {
            plugins.add(c.getString(0) + "=" + c.getInt(1));
        }
        c.close();
        return plugins;
    }

    @Test
    public void pluginsNeedPermissionAndRequiredKeys() throws Exception {
        PluginHost host = new PluginHost();
        // This package's permission is not granted, so its provider is expected to be ignored even
        // with every key present.
        addPackage("com.example.unpermitted", false, "rules.unpermitted.null");
        addPackage("com.example.rules", true, "rules.noicon", "rules.null");
        host.settle();
        // Of the three added providers only rules.null is expected: rules.unpermitted.null lacks
        // the permission and rules.noicon the icon key.
        assertEquals(Arrays.asList("com.example.plugin.notes=1", "com.example.plugin.status=1",
                "com.example.plugin.broken=1", "rules.null=1"), plugins());
    }

    @Test
    public void enabledUnlessMetaDataHoldsOtherThanOne() throws Exception {
        PluginHost host = new PluginHost();
        // rules.null answers with a null cursor and rules.empty with no row, and both stay
        // enabled; rules.two, whose row holds 2, is expected as 0, since only 1 counts as enabled.
        addPackage("com.example.rules", true, "rules.null", "rules.empty", "rules.two");
        host.settle();
        assertEquals(Arrays.asList("com.example.plugin.notes=1", "com.example.plugin.status=1",
                "com.example.plugin.broken=1", "rules.null=1", "rules.empty=1", "rules.two=0"),
                plugins());
    }
}
