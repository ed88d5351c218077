/*
 * Gives tests an in-memory media store backed by SQLite, with one table per media kind and
 * thumbnail kind. Every URI is mapped to its table from its path segments; query, update and
 * delete narrow to a single row when the URI ends in an id. insert stamps an ascending date_added
 * when none is given. openFile resolves a row's _data path, and when the row has none, assigns a
 * file under the app's files directory and writes that path back before opening it.
 */
package org.qtproject.example.takmessenger;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * The device's media store for tests, at the system authority: image, video and audio rows and
 * their thumbnail rows in SQLite; a row's file is opened from its _data path (a written row gets
 * one in the provider's folder), and every insert reports a change of its collection.
 */
public class MediaProvider extends ContentProvider {
    /**
     * One column list shared by every table, so any column can be set on any kind; _size and
     * duration are declared TEXT, so SQLite stores numbers given for them as text.
     */
    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size TEXT, date_added INTEGER,"
            + " date_modified INTEGER, duration TEXT, title TEXT, _display_name TEXT, mime_type TEXT, relative_path TEXT,"
            + " is_pending INTEGER, image_id INTEGER, video_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)";
    private SQLiteDatabase db;
    /**
     * Source of date_added for inserts that carry none; it starts at 0, so the first such insert
     * gets 1 and each later one is one higher, which keeps inserts in a strict order.
     */
    private long clock = 0;

    @Override
    public boolean onCreate() {
        // A null path makes the database live in memory, so each provider instance starts empty
        // and keeps nothing after it is gone.
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "image_thumbs", "videos", "video_thumbs", "audio"}) {
            db.execSQL("CREATE TABLE " + table + " " + COLUMNS);
        }
        return true;
    }

    /** The table of content://media/<volume>/<kind>/<media|thumbnails>[/id]. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        String kind = path.get(1);
        boolean thumbs = path.get(2).equals("thumbnails");
        if (kind.equals("images")) return thumbs ? "image_thumbs" : "images";
        if (kind.equals("video")) return thumbs ? "video_thumbs" : "videos";
        return "audio";
    }

    private static String row(Uri uri, String selection) {
        // Only a fourth segment counts as a row id. It is parsed as a long, so a non-numeric
        // segment throws instead of reaching the SQL. For example, .../images/media/7 with "title
        // = ?" becomes "(title = ?) AND _id = 7"; without an id the selection passes through
        // unchanged, null included.
        if (uri.getPathSegments().size() < 4) return selection;
        String id = "_id = " + Long.parseLong(uri.getLastPathSegment());
        return selection == null ? id : "(" + selection + ") AND " + id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query(table(uri), projection, row(uri, selection), args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A date_added supplied by the caller is kept, and the counter does not advance.
        if (!values.containsKey("date_added")) values.put("date_added", ++clock);
        // The appended id is whatever SQLiteDatabase.insert returns, which is -1 when the insert
        // fails.
        Uri inserted = ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        // Observers are notified on the collection URI passed in, not on the new row's URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, row(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), row(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            // A missing row, or a row with a null mime_type, is reported as image/jpeg.
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "image/jpeg";
        }
    }

    /** This store keeps no generated thumbnails to hand out. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        throw new FileNotFoundException("no thumbnail for " + uri);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String data;
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            // A URI that matches no row has no file to open.
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            data = cursor.getString(0);
        }
        if (data == null) {
            File dir = new File(getContext().getFilesDir(), "media-store");
            dir.mkdirs();
            // The file name is the table plus the last segment, for example images-7 inside
            // media-store; writing it back makes later opens of the same row reach the same file.
            data = new File(dir, table(uri) + "-" + uri.getLastPathSegment()).getPath();
            ContentValues values = new ContentValues();
            values.put("_data", data);
            update(uri, values, null, null);
        }
        // parseMode turns a mode string such as "r" or "rw" into the open flags.
        return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.parseMode(mode));
    }
}
