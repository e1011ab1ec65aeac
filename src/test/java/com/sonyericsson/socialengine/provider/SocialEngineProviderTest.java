/*
 * Drives the engine's content provider through the ContentResolver: listing and querying plugins,
 * forwarding item queries, inserts, updates, deletes, calls and files to a plugin within what its
 * capabilities name, serving plugin icons, listing the implementors of an API, and following
 * package removal and reinstallation. Each test first creates a PluginHost, whose package holds
 * the notes, status and broken plugins, broken being one whose capabilities could not be read. The
 * query helper flattens cursors into strings, so a whole result compares in one assertEquals, and
 * null stays distinct from an empty list.
 */
package com.sonyericsson.socialengine.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.example.host.PluginHost;
import com.example.plugin.R;
import com.sonyericsson.socialengine.api.SocialEngineApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The engine's jobs, through its provider as Robolectric creates it from the manifest, with the
 * stand-in plugin package installed.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialEngineProviderTest {

    /**
     * Engine paths of the three plugins, each plugins/<authority>.
     */
    private static final String NOTES = "plugins/com.example.plugin.notes";

    private static final String STATUS = "plugins/com.example.plugin.status";

    private static final String BROKEN = "plugins/com.example.plugin.broken";

    private PluginHost mHost;

    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        mHost = new PluginHost();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static Uri engine(String path) {
        // Concatenates ROOT_URI's string, a slash and the path, so the path may bring its own
        // query string, as in "plugins?apis_required=...".
        return Uri.parse(SocialEngineApi.ROOT_URI + "/" + path);
    }

    /** The rows of a query on the engine, one "column=value,..." string a row, or null */
    private List<String> query(String path, String... projection) {
        // An empty projection is passed as null, asking for every column.
        Cursor c = mResolver.query(engine(path), projection.length == 0 ? null : projection,
                null, null, null);
        // A null cursor marks a refusal, such as an unknown plugin or an unsupported path.
        if (c == null) {
            return null;
        }
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                // Each row becomes, for example, "_id=1,text=one".
                row.append(i == 0 ? "" : ",").append(c.getColumnName(i)).append('=')
                        .append(c.getString(i));
            }
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }

    private byte[] read(Uri uri) throws Exception {
        // Opens read-only; FileNotFoundException escapes to the caller where the engine serves no
        // file, and the tests catch it.
        try (InputStream in = mResolver.openAssetFileDescriptor(uri, "r").createInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * One text column, the item field the notes plugin stores.
     */
    private static ContentValues text(String text) {
        ContentValues values = new ContentValues();
        values.put("text", text);
        return values;
    }

    @Test
    public void scanLoadsPluginsUpToCurrentApiVersion() {
        // Plugins are listed as notes, status, broken, each enabled as 1.
        assertEquals(Arrays.asList("_id=com.example.plugin.notes,name=Notes,enabled=1",
                "_id=com.example.plugin.status,name=Status,enabled=1",
                "_id=com.example.plugin.broken,name=Broken,enabled=1"), query("plugins"));
    }

    @Test
    public void listsPluginsWithProjectionAndRequiredApis() {
        assertEquals(Arrays.asList("name=Notes", "name=Status", "name=Broken"),
                query("plugins", "name"));
        // broken's API classes are unknown, so no required API leaves it out
        assertEquals(Arrays.asList("_id=com.example.plugin.notes,name=Notes,enabled=1",
                "_id=com.example.plugin.broken,name=Broken,enabled=1"),
                query("plugins?apis_required="
                        + SocialEngineApi.Plugins.MetaData.class.getName()));
    }

    @Test
    public void queriesOnePlugin() {
        assertEquals(Arrays.asList("_id=com.example.plugin.status,name=Status,enabled=1"),
                query(STATUS));
        // An unknown authority gives a null cursor, not an empty one.
        assertNull(query("plugins/com.example.plugin.unknown"));
    }

    @Test
    public void disablingReachesPluginAndComesBackThroughService() {
        ContentValues values = new ContentValues();
        values.put("enabled", false);
        // Updating one plugin's Uri counts one row.
        assertEquals(1, mResolver.update(engine(NOTES), values, null, null));
        mHost.settle();

        // Querying the plugin's own provider directly shows the update reached its meta_data as 0.
        Cursor metaData = mResolver.query(Uri.parse("content://com.example.plugin.notes/meta_data"),
                null, null, null, null);
        assertTrue(metaData.moveToFirst());
        assertEquals(0, metaData.getInt(0));
        assertEquals(Arrays.asList("enabled=0"), query(NOTES, "enabled"));
        // The first broadcast recorded by the host is NOTIFY_CHANGE carrying the plugin's engine
        // Uri.
        Intent broadcast = mHost.broadcasts.get(0);
        assertEquals(PluginHost.NOTIFY_CHANGE, broadcast.getAction());
        assertEquals(engine(NOTES), broadcast.getData());
        // Once disabled, the plugin's items are no longer forwarded, so the query gives null.
        assertNull(query(NOTES + "/items"));
    }

    @Test
    public void forwardsDataWithinCapabilities() {
        Uri items = engine(NOTES + "/items");
        // The returned Uri is the engine's items Uri with the plugin's new row id appended.
        assertEquals(engine(NOTES + "/items/1"), mResolver.insert(items, text("one")));
        mResolver.insert(items, text("two"));
        // limit is an items query param that notes accepts, so one of the two rows comes back.
        assertEquals(Arrays.asList("_id=1,text=one"), query(NOTES + "/items?limit=1"));
        assertEquals(1, mResolver.update(engine(NOTES + "/items/2"), text("2"), null, null));
        assertEquals(Arrays.asList("_id=1,text=one", "_id=2,text=2"), query(NOTES + "/items"));
        // Deleting the collection Uri removes both rows, counted as 2.
        assertEquals(2, mResolver.delete(items, null, null));
        // status names no meta_data API
        assertNull(query(STATUS + "/meta_data"));
    }

    @Test
    public void forwardsNothingToPluginWhoseCapabilitiesFailed() throws Exception {
        Uri items = engine(BROKEN + "/items");
        assertNull(query(BROKEN + "/items"));
        // Every operation on broken gives the empty answer of its kind: null, 0 or
        // FileNotFoundException.
        assertNull(mResolver.insert(items, text("one")));
        assertEquals(0, mResolver.update(items, text("one"), null, null));
        assertEquals(0, mResolver.delete(items, null, null));
        // The call method is the engine path with a leading slash, relative to ROOT_URI.
        assertNull(mResolver.call(SocialEngineApi.ROOT_URI, "/" + BROKEN + "/items", null, null));
        try {
            read(items);
            fail();
        } catch (FileNotFoundException expected) {
            // No capabilities, so no file
        }
    }

    @Test
    public void writesAndReadsItemFile() throws Exception {
        mResolver.insert(engine(NOTES + "/items"), text("old"));
        Uri item = engine(NOTES + "/items/1");
        // Mode "w" opens the item's file for writing through the engine; the read that follows
        // must return exactly what was written.
        try (OutputStream out = mResolver.openAssetFileDescriptor(item, "w").createOutputStream()) {
            out.write("new".getBytes());
        }
        assertArrayEquals("new".getBytes(), read(item));
    }

    @Test
    public void callReturnsPluginBundle() {
        mResolver.insert(engine(NOTES + "/items"), text("one"));
        Bundle result = mResolver.call(SocialEngineApi.ROOT_URI,
                "/" + NOTES + "/items", null, null);
        // count reflects the one row inserted just before.
        assertEquals(1, result.getInt("count"));
    }

    @Test
    public void servesPluginIcons() throws Exception {
        // The query param names the dimension key whose suffix picks the icon size.
        String dimen = "?plugin_icon_dimen_key=plugin_icon_dimen_";
        // Notes has a large icon, so large gives it.
        assertArrayEquals(icon(R.drawable.notes_icon_large), read(engine(NOTES + dimen + "large")));
        assertArrayEquals(icon(R.drawable.status_icon_medium),
                read(engine(STATUS + dimen + "medium")));
        // Notes has no medium icon, so the expected bytes are its default icon.
        assertArrayEquals(icon(R.drawable.notes_icon), read(engine(NOTES + dimen + "medium")));
        // Without the param the plugin's default icon is served.
        assertArrayEquals(icon(R.drawable.status_icon), read(engine(STATUS)));
        try {
            read(engine("plugins/com.example.plugin.unknown"));
            fail();
        } catch (FileNotFoundException expected) {
            // No such plugin
        }
    }

    /**
     * Reads the raw bytes of a resource from the plugin package for comparing with what the engine
     * serves.
     */
    private byte[] icon(int resId) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication()
                .createPackageContext(PluginHost.PLUGIN_PACKAGE, 0).getResources()
                .openRawResource(resId)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void listsImplementors() {
        // Both notes and status name items, while broken is not listed.
        assertEquals(Arrays.asList("_id=com.example.plugin.notes", "_id=com.example.plugin.status"),
                query("implementors/items"));
        // Naming limit in params keeps only notes of the two.
        assertEquals(Arrays.asList("_id=com.example.plugin.notes"),
                query("implementors/items?params=limit"));
        // Only notes names meta_data, matching the null query for status's meta_data.
        assertEquals(Arrays.asList("_id=com.example.plugin.notes"), query("implementors/meta_data"));
    }

    @Test
    public void followsPackageRemovedAndAdded() throws Exception {
        // After the package is removed no plugins remain.
        mHost.remove();
        assertEquals(Arrays.asList(), query("plugins"));
        mHost.install();
        assertEquals(Arrays.asList("name=Notes", "name=Status", "name=Broken"),
                query("plugins", "name"));
        List<Uri> changed = Arrays.asList(engine(NOTES), engine(STATUS), engine(BROKEN));
        // The first three notifications come from removal and the next three from reinstallation,
        // each in notes, status, broken order.
        assertEquals(changed, mHost.notified.subList(0, 3));
        assertEquals(changed, mHost.notified.subList(3, 6));
    }
}
