/*
 * SQLite helper for the appdatapreferences database, which holds one table with a single
 * autoincrement id column; an upgrade discards the table and builds it again empty.
 */
package com.fennolor.apps.sbxconsole.appdatapreferences;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the provider's "entry" table. The rows only give the sync adapter a content authority to
 * watch; the settings themselves travel as one JSON file.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "appdatapreferences.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE entry (" + EntryColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing is migrated: every existing row is lost and onCreate rebuilds the empty table.
        db.execSQL("DROP TABLE IF EXISTS entry");
        onCreate(db);
    }
}
