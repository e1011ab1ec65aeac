/*
 * Stand-in for a plugin app's content provider (stubs/, not engine code). One class serves the
 * three providers of stubs/plugin/AndroidManifest.xml, each instance with its own state:
 * meta_data, one row whose first column is the enabled flag, and items, rows of _id and text
 * whose text is kept in a file per row, so that openFile reads and writes the row itself.
 */
package com.example.plugin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PluginProvider extends ContentProvider {

    private String mAuthority;
    private File mItemsDir;
    private boolean mEnabled = true;
    private long mNextId = 1;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        mAuthority = info.authority;
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        mItemsDir = new File(getContext().getFilesDir(), mAuthority);
        return mItemsDir.mkdirs() || mItemsDir.isDirectory();
    }

    /**
     * Projection, selection, selection arguments and sort order are ignored in this stub: an items
     * query always gives _id and text for each stored row in id order, cut only by the limit query
     * parameter.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (isMetaData(uri)) {
            MatrixCursor c = new MatrixCursor(new String[] {"enabled"});
            c.addRow(new Object[] {mEnabled ? 1 : 0});
            return c;
        }
        MatrixCursor c = new MatrixCursor(new String[] {"_id", "text"});
        String limit = uri.getQueryParameter("limit");
        for (File row : rows(uri)) {
            if (limit != null && c.getCount() >= Integer.parseInt(limit)) {
                break;
            }
            c.addRow(new Object[] {Long.parseLong(row.getName()), read(row)});
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mNextId++;
        write(new File(mItemsDir, Long.toString(id)), values.getAsString("text"));
        return ContentUris.withAppendedId(Uri.parse("content://" + mAuthority + "/items"), id);
    }

    /**
     * Selection and its arguments are ignored in this stub, as in delete: an items URI changes
     * every stored row and an items/<id> URI only that row.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (isMetaData(uri)) {
            if (!values.containsKey("enabled")) {
                return 0;
            }
            mEnabled = values.getAsBoolean("enabled");
            // Announce the change to the engine, as a plugin does
            Intent changed = new Intent("com.sonyericsson.socialengine.PLUGIN_CHANGED",
                    Uri.parse("content://" + mAuthority));
            changed.setPackage("com.sonyericsson.socialengine");
            getContext().startService(changed);
            return 1;
        }
        List<File> rows = rows(uri);
        for (File row : rows) {
            write(row, values.getAsString("text"));
        }
        return rows.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        for (File row : rows(uri)) {
            count += row.delete() ? 1 : 0;
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<File> rows = rows(uri);
        if (rows.size() != 1 || "items".equals(uri.getLastPathSegment())) {
            throw new FileNotFoundException("No item: " + uri);
        }
        return ParcelFileDescriptor.open(rows.get(0), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"/items".equals(method)) {
            return null;
        }
        Bundle result = new Bundle();
        result.putInt("count", rows(Uri.parse("content://" + mAuthority + "/items")).size());
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static boolean isMetaData(Uri uri) {
        return "meta_data".equals(uri.getLastPathSegment());
    }

    /**
     * The row files that items or items/<id> addresses, by id
     */
    private List<File> rows(Uri uri) {
        List<File> rows = new ArrayList<File>();
        if (!"items".equals(uri.getLastPathSegment())) {
            File row = new File(mItemsDir, Long.toString(ContentUris.parseId(uri)));
            if (row.isFile()) {
                rows.add(row);
            }
            return rows;
        }
        for (long id = 1; id < mNextId; id++) {
            File row = new File(mItemsDir, Long.toString(id));
            if (row.isFile()) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(File file, String text) {
        try {
            Files.write(file.toPath(), (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
