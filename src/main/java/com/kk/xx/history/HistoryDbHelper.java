/*
 * Stores play history rows (path and time, both as text) in table play_history of database
 * "playhistory" through one shared helper instance. Rows are matched by path for update and
 * delete. getAllItems returns every row ordered by the time column, newest first. Changing the
 * database version drops and recreates the table, so all rows are discarded.
 */
package com.kk.xx.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class HistoryDbHelper extends SQLiteOpenHelper {

    private static HistoryDbHelper instance;

    private HistoryDbHelper(Context context) {
        super(context, "playhistory", null, 1);
    }

    public static HistoryDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new HistoryDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // numColumn, pathColumn and timeColumn are instance fields set at construction, before
        // onCreate can be triggered by getWritableDatabase.
        String sql = "CREATE TABLE play_history(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + numColumn + " text,"
                + pathColumn + " text,"
                + timeColumn + " text"
                + ")";

        try {
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        recreateTable(db);
    }

    private void recreateTable(SQLiteDatabase db) {
        try {
            // The failure is ignored so that onCreate still runs when the table is missing.
            db.execSQL("drop table play_history");
        } catch (Exception e) {
        }
        onCreate(db);
    }

    private String numColumn = "_num";
    private String pathColumn = "_path";
    private String timeColumn = "_time";


    public long insert(HistoryItem item) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(numColumn, "-1");
        values.put(pathColumn, item.getPath());
        // The time goes in as text, so the database never checks that it is numeric.
        values.put(timeColumn, item.getTime());
        return db.insert("play_history", null, values);
    }

    public void delete(String path) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("play_history", "_path=?", new String[]{path});
    }

    /**
     * Rewrites path and time on every row matching the old path. HistoryManager passes the item's
     * own path, so in practice only the time changes.
     */
    public void update(String path, HistoryItem item) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(numColumn, "-1");
        values.put(pathColumn, item.getPath());
        values.put(timeColumn, item.getTime());
        db.update("play_history", values, pathColumn + "=?", new String[]{path});

    }

    public Cursor queryAll() {
        SQLiteDatabase db = getReadableDatabase();
        // "_time desc" sorts a text column lexically. Millisecond strings of equal length still
        // sort by value, so "1700000000000" comes before "1600000000000".
        return db.query("play_history",
                new String[]{"_id", numColumn, pathColumn, timeColumn},
                null, null, null, null, "_time desc");
    }

    /**
     * Unlike EncodeDbHelper, every row is returned whether or not its file still exists.
     */
    public ArrayList<HistoryItem> getAllItems() {
        ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();

        Cursor cursor = queryAll();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int pathIndex = cursor.getColumnIndex(pathColumn);
                String path = cursor.getString(pathIndex);
                int timeIndex = cursor.getColumnIndex(timeColumn);
                String time = cursor.getString(timeIndex);

                HistoryItem item = new HistoryItem(path, time);
                items.add(item);
            }
            cursor.close();
        }

        return items;
    }

    public void clear() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("play_history", null, null);
    }

}
