/*
 * Wraps an SQLCipher database to run raw SQL and step through the result rows. A query is set with
 * prepare() or passed to exec(String); after a successful exec(), next() advances row by row and
 * getString/getInt read columns of the current row. At most one cursor is held: exec() and
 * finish() close the previous one. A failed exec() returns false and keeps the exception for
 * lastError().
 */
package org.elletor.data;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

public class QueryWrapper {
    private SQLiteDatabase m_localDB = null;
    private Cursor m_cursor = null;
    private String m_query = null;
    private Exception m_lastError = null;

    public QueryWrapper(SQLiteDatabase localDB) {
        m_localDB = localDB;
    }

    /**
     * Stores the query so a later exec() without arguments runs it again.
     */
    public boolean exec(String query)
    {
        this.m_query = query;
        return exec();
    }

    public boolean exec()
    {
        if(m_cursor != null) {
            m_cursor.close();
        }
        m_cursor = null;
        m_lastError = null;

        try {
            if(m_localDB == null) {
                throw new IllegalStateException("database not open");
            }
            // No bind arguments are passed, so the query text must be complete SQL.
            m_cursor = m_localDB.rawQuery(m_query, null);
            return true;
        } catch (Exception e) {
            if(m_cursor != null) {
                m_cursor.close();
            }

            m_cursor = null;
            m_lastError = e;

            return false;
        }
    }

    public void prepare(String query)
    {
        finish();
        m_query = query;
    }

    public void finish()
    {
        if(m_cursor != null) {
            m_cursor.close();
        }

        m_lastError = null;
        m_cursor = null;
        // After finish(), a query must be set again with prepare() or exec(String) before running.
        m_query = "";
    }

    public boolean next()
    {
        // An empty result returns false at once; otherwise the first call moves to the first row,
        // because a new cursor starts before it.
        if(m_cursor != null && m_cursor.getCount() > 0) {
            return m_cursor.moveToNext();
        }

        return false;
    }

    public Exception lastError() {
        return m_lastError;
    }

    public String getString(int columnIndex) {
        // Without a cursor these return "" and -1; with one, next() must have returned true first.
        return m_cursor != null ? m_cursor.getString(columnIndex) : "";
    }

    public int getInt(int index) {
        return m_cursor != null ? m_cursor.getInt(index) : -1;
    }
}
