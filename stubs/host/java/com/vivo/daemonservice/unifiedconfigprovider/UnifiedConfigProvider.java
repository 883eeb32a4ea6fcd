/*
 * Stand-in for vivo's unified-config provider (the daemon service's
 * content://com.vivo.daemonservice.unifiedconfigprovider/configs and its successor in com.vivo.abe,
 * content://com.vivo.abe.unifiedconfig.provider/configs): serves the config files the host puts, one row
 * (id, identifier, fileversion, filecontent) per file of the queried module and identifier, and announces
 * an update with the update_finish broadcast to the module's app.
 */
package com.vivo.daemonservice.unifiedconfigprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class UnifiedConfigProvider extends ContentProvider {
    public static final String AUTHORITY = "com.vivo.daemonservice.unifiedconfigprovider";
    public static final String ABE_AUTHORITY = "com.vivo.abe.unifiedconfig.provider";
    public static final String ACTION_UPDATE_FINISH = "com.vivo.daemonService.unifiedconfig.update_finish_broadcast_";
    private static final String[] COLUMNS = {"id", "identifier", "fileversion", "filecontent"};
    /** module, identifier, fileversion, filecontent (byte[]) */
    private static final List<Object[]> FILES = new ArrayList<>();

    /** Registers the provider under both authorities, with no config files yet. */
    public static void register() {
        synchronized (FILES) {
            FILES.clear();
        }
        Robolectric.setupContentProvider(UnifiedConfigProvider.class, AUTHORITY);
        Robolectric.setupContentProvider(UnifiedConfigProvider.class, ABE_AUTHORITY);
    }

    /** Puts (or replaces) a module's config file. */
    public static void put(String module, String identifier, String fileVersion, byte[] content) {
        synchronized (FILES) {
            FILES.removeIf(f -> f[0].equals(module) && f[1].equals(identifier));
            FILES.add(new Object[]{module, identifier, fileVersion, content});
        }
    }

    /** Tells the module's app that these identifiers were updated. */
    public static void announce(Context context, String targetPackage, String module, String... identifiers) {
        Intent intent = new Intent(ACTION_UPDATE_FINISH + module);
        intent.setPackage(targetPackage);
        intent.putExtra("identifiers", identifiers);
        context.sendBroadcast(intent);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** selectionArgs: module, app version, current config version, identifier. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"/configs".equals(uri.getPath()) || selectionArgs == null || selectionArgs.length < 4) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        synchronized (FILES) {
            for (int i = 0; i < FILES.size(); i++) {
                Object[] f = FILES.get(i);
                if (f[0].equals(selectionArgs[0]) && f[1].equals(selectionArgs[3])) {
                    cursor.addRow(new Object[]{i + 1, f[1], f[2], f[3]});
                }
            }
        }
        return cursor;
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
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
