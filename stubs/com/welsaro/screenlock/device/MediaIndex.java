/*
 * Stand-in for the device's MediaStore provider (authority "media") and its media scanner, which
 * exist only on a device: one SQLite table holds the image and video rows, answers queries with
 * the callers' selections, deletes rows and tells observers of each change; a scan request
 * (ACTION_MEDIA_SCANNER_SCAN_FILE) indexes the file as it is on disk, or drops it when it is
 * gone, and a query lists no row whose file is gone. Tests register it for the "media" authority.
 */
package com.welsaro.screenlock.device;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaIndex extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The table lives in memory and starts empty each time the provider is created, where the
        // device's media index persists across restarts.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, _data TEXT,"
                + " title TEXT, _display_name TEXT, mime_type TEXT, width INTEGER, height INTEGER,"
                + " _size INTEGER, datetaken INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " is_pending INTEGER)");
        IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scan.addDataScheme("file");
        getContext().registerReceiver(scanner, scan);
        return true;
    }

    private final BroadcastReceiver scanner = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            File file = new File(intent.getData().getPath());
            Uri collection = file.getName().endsWith(".mp4")
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            delete(collection, "_data = ?", new String[]{file.getPath()});
            if (file.isFile()) {
                // Only _data, _display_name and date_added are filled, and only a ".mp4" name
                // counts as video; the device's scanner also records the MIME type, size,
                // dimensions and title it reads from the file.
                ContentValues row = new ContentValues();
                row.put("_data", file.getPath());
                row.put("_display_name", file.getName());
                row.put("date_added", file.lastModified() / 1000);
                insert(collection, row);
            }
        }
    };

    /** "images" or "video", from content://media/external/{images,video}/media[/id]. */
    private static String kind(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /** The caller's selection, narrowed to the uri's kind and, when the uri ends in one, its id. */
    private static String where(Uri uri, String selection) {
        String where = "kind = ?";
        if (uri.getPathSegments().size() > 3) {
            where += " AND _id = ?";
        }
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        int own = uri.getPathSegments().size() > 3 ? 2 : 1;
        String[] args = new String[own + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = kind(uri);
        if (own == 2) {
            args[1] = uri.getLastPathSegment();
        }
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, own, selectionArgs.length);
        }
        return args;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("kind", kind(uri));
        Uri inserted = ContentUris.withAppendedId(uri, db.insert("files", null, row));
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        dropDeletedFiles();
        return db.query("files", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    /** As the device's MediaStore does from Android 11 on: the rows of files deleted on disk go. */
    private void dropDeletedFiles() {
        List<String> gone = new ArrayList<>();
        try (Cursor rows = db.query("files", new String[]{"_id", "_data"}, "_data IS NOT NULL", null, null, null, null)) {
            while (rows.moveToNext()) {
                if (!new File(rows.getString(1)).exists()) {
                    gone.add(rows.getString(0));
                }
            }
        }
        for (String id : gone) {
            db.delete("files", "_id = ?", new String[]{id});
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted = db.delete("files", where(uri, selection), args(uri, selectionArgs));
        if (deleted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return deleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Observers are not told of updated rows here, unlike the device's MediaStore.
        return db.update("files", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, where the device's MediaStore answers with a MIME type for its
        // uris.
        return null;
    }
}
