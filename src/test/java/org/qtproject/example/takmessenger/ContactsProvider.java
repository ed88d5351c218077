/*
 * Keeps contacts in an in-memory SQLite database that lives only as long as the provider. onCreate
 * builds the tables and the phones view. table() turns every request URI into a table or view
 * name, so reads, writes and deletes share one mapping. Inserts and updates stamp raw contacts
 * with a counter and notify contact observers, except inside applyBatch, which holds the notice
 * back and sends a single one when the batch ends.
 */
package org.qtproject.example.takmessenger;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * The device's contacts store for tests, at the system authority: raw contacts and their data
 * rows (names and phone numbers) in SQLite, with the phone and phone-lookup views the app reads.
 */
public class ContactsProvider extends ContentProvider {
    /**
     * Created with a null path, so nothing reaches disk and every provider instance starts empty.
     */
    private SQLiteDatabase db;
    /**
     * Counter used as the updated timestamp; each stamp is one higher than the last, so a later
     * change always sorts as newer.
     */
    private long clock = 0;
    /**
     * True only while applyBatch runs, so changed() stays silent for each operation inside it.
     */
    private boolean inBatch = false;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT, updated INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT)");
        // One row per phone data row, with its raw contact's stamp; the LEFT JOIN keeps a number
        // that has no name row, with display_name left null.
        db.execSQL("CREATE VIEW phones AS SELECT p._id AS _id, p.raw_contact_id AS raw_contact_id, p.data1 AS data1,"
                + " n.data1 AS display_name, r.updated AS contact_last_updated_timestamp, 1 AS has_phone_number"
                + " FROM data p JOIN raw_contacts r ON r._id = p.raw_contact_id"
                + " LEFT JOIN data n ON n.raw_contact_id = p.raw_contact_id AND n.mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'"
                + " WHERE p.mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    /**
     * The first path segment names the table, except that data with more segments (for example
     * data/phones) reads the phones view; plain data writes to the base table.
     */
    private String table(Uri uri) {
        String first = uri.getPathSegments().get(0);
        if (first.equals("data") && uri.getPathSegments().size() > 1) return "phones";
        return first;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The last segment is the number and must equal data1 exactly; the raw contact id is
        // returned as _id.
        if (uri.getPathSegments().get(0).equals("phone_lookup")) {
            return db.rawQuery("SELECT raw_contact_id AS _id FROM phones WHERE data1 = ?", new String[]{uri.getLastPathSegment()});
        }
        return db.query(table(uri), projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only raw contact rows carry a stamp; data rows get theirs through the view's join.
        if (table(uri).equals("raw_contacts")) values.put("updated", ++clock);
        long id = db.insert(table(uri), null, values);
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int rows = db.update(table(uri), values, selection, args);
        ContentValues touched = new ContentValues();
        touched.put("updated", ++clock);
        // Reuses the caller's selection inside a subquery over data, so every raw contact owning a
        // matched row gets a fresh stamp; the counter advances even when nothing matched.
        db.update("raw_contacts", touched, "_id IN (SELECT raw_contact_id FROM data WHERE " + selection + ")", args);
        changed();
        return rows;
    }

    /** A batch, like the system's store, reports one change when it is done. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        inBatch = true;
        try {
            return super.applyBatch(operations);
        } finally {
            inBatch = false;
            changed();
        }
    }

    /**
     * Every change is reported on the contacts URI, whatever table was written.
     */
    private void changed() {
        if (inBatch) return;
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Removes rows without stamping or notifying.
        return db.delete(table(uri), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
