/*
 * Stores one URI string per numeric id in a single SQLite table named uri, and opens a writable
 * database once in the constructor for every later get and put. put replaces any row for the id by
 * deleting it before inserting. get returns the stored string, or an empty string when the row is
 * missing, holds null, or the query throws. A schema version change drops the table and recreates
 * it, so cached rows are lost on upgrade.
 */
package com.calrolia.forums;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AttachmentCacheHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "sync-calling";
    private static final int DATABASE_VERSION = 3;
    private SQLiteDatabase db = null;
    
    public AttachmentCacheHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening the writable database here runs onCreate on first use, or onUpgrade when the
        // stored version is below DATABASE_VERSION.
        db = this.getWritableDatabase();
    }

    public void onCreate(SQLiteDatabase db) {
        final String DATABASE_CREATE_TABLE = "create table uri (id INTEGER PRIMARY KEY, uri TEXT)";
        db.execSQL(DATABASE_CREATE_TABLE);
    }
    
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stored rows are discarded and onCreate rebuilds an empty table.
        db.execSQL("DROP TABLE IF EXISTS uri");
        onCreate(db);
    }
    
    public void close() {
        db.close();
    }
    
    public String get(String id) {
        System.out.println("[db get] id: " + id);
        String result = "";
        Cursor c = null;
        try {
            // The id is bound as a query argument. Column 1 is uri because of the order of the
            // column array.
            c = db.query(true, "uri", new String[] { "id", "uri" }, "id=?", new String[] { id }, null, null, null, null);
            if(c == null) {
                return result;
            }
            if(c.getCount() <= 0) {
                return result;
            }
            c.moveToFirst();
            result = c.getString(1);
            if(result == null) {
                result = "";
            }
        } catch(Exception e) {
            System.out.println("[db get error] " + e.getMessage());
            result = "";
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return result;
    }

    public long put(long id, String uri) {
        System.out.println("[db put] id: " + id + ", uri: " + uri);
        // Deleting first keeps the insert from clashing with the id primary key. insert returns
        // the new row id, or -1 on failure.
        db.delete("uri", "id=" + id, null);
        ContentValues initialValues = new ContentValues();
        initialValues.put("id", id);
        initialValues.put("uri", uri);
        return db.insert("uri", null, initialValues);
    }
}
