/*
 * Keeps a list of up to 30 file paths in a SQLite table, ordered by the time each was added. Each
 * time the list is loaded, paths whose files no longer exist are pruned from the table, and a
 * static in-memory list mirrors the last load so indexOf can answer without a query. add and
 * remove change the table and then reload that list. Public methods synchronize on the single
 * instance from getInstance.
 */
package com.kk.xx.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

public class TopFileCache extends SQLiteOpenHelper {
	private String timeColumn = "_time";
	private String pathColumn = "_path";
	private static TopFileCache instance;

	private TopFileCache(Context context){
		// Database "top_db" at version 1; raising the version runs onUpgrade, which drops and
		// recreates the table and loses all entries.
		super(context, "top_db", null, 1);
	}

	public static synchronized TopFileCache getInstance(){
		if (instance == null){
			instance = new TopFileCache(KKApplication.getInstance());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		String sql = "CREATE TABLE top_tab(_id INTEGER PRIMARY KEY AUTOINCREMENT," + timeColumn + " INTEGER," + pathColumn + " text)";
		try {
			sqLiteDatabase.execSQL(sql);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		recreateTable(sqLiteDatabase);
	}

	private void recreateTable(SQLiteDatabase sqLiteDatabase){
		try {
			sqLiteDatabase.execSQL("drop table top_tab");
		} catch (Exception e){

		}
		onCreate(sqLiteDatabase);
		cachedPaths = null;
	}

	/**
	 * Static, so it is shared across instances. null means it is not loaded yet, and recreateTable
	 * resets it so the next indexOf reloads.
	 */
	private static ArrayList<String> cachedPaths;

	/**
	 * Gives the position in time order, oldest first, or -1 when the file is null, missing or not
	 * listed, or when any error occurs.
	 */
	public synchronized int indexOf(File file){
		try {
			if (file == null || !file.exists()){
				return -1;
			}
			if (cachedPaths == null){
				cachedPaths = loadExistingPaths();
			}
			return cachedPaths.indexOf(file.getAbsolutePath());
		} catch (Exception e){

		}
		return -1;
	}

	public synchronized  boolean contains(File file){
		try {
			if (file == null || !file.exists()){
				return false;
			}
			// Goes through the singleton; with a single instance the same lock is simply
			// re-entered.
			if (TopFileCache.getInstance().indexOf(file) >= 0) {
				return true;
			}
		} catch (Exception e){

		}
		return false;
	}

	public synchronized void add(File file){
		try {
			if (file == null || !file.exists()){
				return;
			}

			// Read fresh from the table rather than from cachedPaths, which also prunes missing
			// files before the duplicate check.
			ArrayList<String> existingFiles = loadExistingPaths();
			if (existingFiles.contains(file.getAbsolutePath())){
				return;
			}
			// keep at most 30 entries, dropping the oldest ones
			int deleteCount = existingFiles.size() + 1 - 30;
			// With 30 stored paths, deleteCount is 1, so the oldest one (index 0 in ascending time
			// order) is removed before the insert.
			if (deleteCount > 0){
				for (int i = 0; i < deleteCount; ++i){
					delete(existingFiles.get(i));
				}
			}
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			long timeStamp = System.currentTimeMillis();
			cv.put(timeColumn, timeStamp);
			cv.put(pathColumn, file.getAbsolutePath());
			db.insert("top_tab", null, cv);
			// Reloading keeps cachedPaths in step with the table.
			cachedPaths = loadExistingPaths();
		} catch (Exception e){

		}
	}

	public synchronized void remove(File file){
		try {
			if (file == null || !file.exists()) {
				return;
			}
			delete(file.getAbsolutePath());
			cachedPaths = loadExistingPaths();
		} catch (Exception e){
		}
	}

	private void delete(String path){
		getWritableDatabase().delete("top_tab", pathColumn + "=?", new String[]{path});

	}

	private Cursor queryAll(){
		SQLiteDatabase db = getReadableDatabase();
		return db.query("top_tab", new String[]{timeColumn, pathColumn}, null, null, null, null, timeColumn + " asc");
	}

	/**
	 * Reads all rows oldest first and keeps the paths whose files exist. The rest are deleted from
	 * the table after the cursor closes, so one call both reads and cleans.
	 */
	private ArrayList<String> loadExistingPaths(){
		ArrayList<String> files = new ArrayList<String>();
		Cursor cursor = queryAll();
		ArrayList<String> notExistingFiles = new ArrayList<String>();
		if (cursor != null) {
			while (cursor.moveToNext()) {

				String path = cursor.getString(cursor.getColumnIndex(pathColumn));
				File pathFile = new File(path);
				if (pathFile.exists()) {
					files.add(path);
				} else {
					notExistingFiles.add(path);
				}
			}
			cursor.close();
		}
		for (int i = 0; i < notExistingFiles.size(); ++i){
			delete(notExistingFiles.get(i));
		}
		return files;
	}
}
