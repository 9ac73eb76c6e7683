/*
 * Stores a playback position for each media path in an SQLite table, reached through one lazily
 * created instance. Callers record a position with insert, change it with update, read it with
 * queryTime and remove it with delete or clearAll. Times are stored as decimal text.
 */
package com.kk.xx.position;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PositionDatabase extends SQLiteOpenHelper {
    private String numColumn = "_num";
    private String pathColumn = "_path";
    private String timeColumn = "_time";
    private static PositionDatabase instance = null;

    private PositionDatabase(Context context) {
        super(context, "playposition", null, 1);
    }

    /**
     * Builds the helper on the first call only. Later calls return that instance and ignore their
     * context argument.
     */
    public static PositionDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new PositionDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createSQL = "CREATE TABLE play_position(_id INTEGER PRIMARY KEY AUTOINCREMENT," + numColumn + " text," + pathColumn + " text," + timeColumn + " text)";
        try {
            db.execSQL(createSQL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any schema version change drops and recreates the table, so stored positions are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropAndRecreate(db);
    }

    private void dropAndRecreate(SQLiteDatabase db) {
        try {
            // A failed drop, such as when the table does not exist, is ignored so that onCreate
            // still runs.
            db.execSQL("drop table play_position");
        } catch (Exception e) {
        }
        onCreate(db);
    }

    public long insert(PositionEntry entry) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // The num column is always written as -1. Path has no unique constraint, so inserting the
        // same path twice leaves two rows. Returns the new row id, or -1 on failure.
        values.put(numColumn, "-1");
        values.put(pathColumn, entry.getPath());
        values.put(timeColumn, String.valueOf(entry.getTime()));
        return db.insert("play_position", null, values);
    }

    public void delete(String path) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("play_position", pathColumn + "=?", new String[]{path});
    }

    public void update(String path, PositionEntry entry) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(numColumn, "-1");
        values.put(pathColumn, entry.getPath());
        values.put(timeColumn, String.valueOf(entry.getTime()));
        // Rows are matched by the old path argument, and their path may be rewritten to the
        // entry's path.
        db.update("play_position", values, pathColumn + "=?", new String[]{path});
    }

    public long queryTime(String path) {

        SQLiteDatabase db = getReadableDatabase();
        String[] projection = {"_id", numColumn, pathColumn, timeColumn};
        Cursor cursor = db.query("play_position", projection, pathColumn + "=?", new String[]{path}, null, null, null);
        // Stays 0 when no row matches. With duplicate paths, only the first row returned is read.
        long time = 0;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                time = Long.valueOf(cursor.getString(cursor.getColumnIndex(timeColumn)));
            }
            cursor.close();
        }

        return time;
    }


    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("play_position", null, null);
    }

}
