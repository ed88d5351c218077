/*
 * Robolectric shadow that swaps SQLCipher's database for an in-memory host SQLite database: the
 * constructor creates one per instance, and execSQL and rawQuery forward to it, with each result
 * cursor wrapped so it meets SQLCipher's cursor type.
 */
package org.qtproject.example.takmessenger;

import android.database.CursorWrapper;

import net.sqlcipher.database.SQLiteDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * SQLCipher's database on the host's plain SQLite, for tests: SQLCipher's Android native library
 * does not load on the JVM. Needs net.sqlcipher among the instrumented packages.
 */
@Implements(value = SQLiteDatabase.class, isInAndroidSdk = false)
public class HostSqlCipher {
    private android.database.sqlite.SQLiteDatabase mDatabase;

    @Implementation
    protected void __constructor__(String path, char[] password, SQLiteDatabase.CursorFactory factory, int flags) {
        // The path, password and flags are ignored, so each instance starts empty and nothing is
        // written to disk.
        mDatabase = android.database.sqlite.SQLiteDatabase.create(null);
    }

    @Implementation
    protected void execSQL(String sql) {
        mDatabase.execSQL(sql);
    }

    @Implementation
    protected net.sqlcipher.Cursor rawQuery(String sql, String[] args) {
        return new Cursor(mDatabase.rawQuery(sql, args));
    }

    /** The host's cursor as SQLCipher's. */
    static class Cursor extends CursorWrapper implements net.sqlcipher.Cursor {
        Cursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
