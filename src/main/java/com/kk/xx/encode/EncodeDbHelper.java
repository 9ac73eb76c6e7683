/*
 * Keeps a SQLite list of encoded file paths in table en_code of database "encode". A single shared
 * helper instance serves all callers. insert, update and delete work by path, and
 * getAllEncodedFiles reads every row back, skipping paths whose file no longer exists on disk. The
 * _num column is written as "-1" on every insert and update, so ordering by it does not
 * distinguish one row from another.
 */
package com.kk.xx.encode;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

public class EncodeDbHelper extends SQLiteOpenHelper {

    private static EncodeDbHelper instance;

    private EncodeDbHelper(Context context) {
        super(context, "encode", null, 1);
    }

    public static EncodeDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new EncodeDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column names come from the instance fields numColumn and pathColumn. Field
        // initializers run when the object is constructed, before getWritableDatabase can trigger
        // onCreate, so they are set here.
        String sql = "CREATE TABLE en_code(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + numColumn + " text,"
                + pathColumn + " text"
                + ")";

        try {
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it, so stored paths are lost rather
        // than migrated.
        recreateTable(db);
    }

    private void recreateTable(SQLiteDatabase db) {
        try {
            // The drop error is ignored so that recreation still runs when the table does not
            // exist.
            db.execSQL("drop table en_code");
        } catch (Exception e) {
        }
        onCreate(db);
    }

    private String numColumn = "_num";
    private String pathColumn = "_path";

    /**
     * Returns the new row id, or -1 when the insert fails. Duplicate paths are not checked here;
     * EncodeFileManager.addFile does that check before calling.
     */
    public long insert(EncodedFile item) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(numColumn, "-1");
        values.put(pathColumn, item.getPath());
        return db.insert("en_code", null, values);
    }

    public void delete(String path) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes every row with exactly this path, including duplicates.
        db.delete("en_code", "_path=?", new String[]{path});
    }

    public void update(String path, EncodedFile item) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(numColumn, "-1");
        values.put(pathColumn, item.getPath());
        // Rewrites the path of every row whose path equals the given one.
        db.update("en_code", values, pathColumn + "=?", new String[]{path});

    }

    /**
     * The caller owns the returned cursor and must close it; getAllEncodedFiles does so.
     */
    public Cursor queryAll() {
        SQLiteDatabase db = getReadableDatabase();
        return db.query("en_code",
                new String[]{"_id", numColumn, pathColumn},
                null, null, null, null, "_num desc");
    }

    public ArrayList<EncodedFile> getAllEncodedFiles() {
        ArrayList<EncodedFile> items = new ArrayList<EncodedFile>();

        Cursor cursor = queryAll();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int pathIndex = cursor.getColumnIndex(pathColumn);
                String path = cursor.getString(pathIndex);

                // Rows whose file is missing are left out of the result but remain in the table.
                File file = new File(path);
                if (!file.exists()) {
                    continue;
                }

                EncodedFile item = new EncodedFile(path);
                items.add(item);
            }
            cursor.close();
        }

        return items;
    }

    public void clear() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("en_code", null, null);
    }

}
