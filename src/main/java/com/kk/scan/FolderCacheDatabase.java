/*
 * Stores a list of path strings in one SQLite table, HISTORY, where each row holds a path and a
 * num text column under an autoincrement _id. Callers share one instance from getInstance, write
 * rows with insert, update, delete or replaceAll, and read them back newest-first through queryAll
 * and getPaths. The protected constructor reuses this schema and every method under another
 * database file name. A version change drops and recreates the table, so stored rows are not
 * carried across it.
 */
package com.kk.scan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderCacheDatabase extends SQLiteOpenHelper {

    /**
     * Created on the first getInstance call and kept in a static field for the rest of the
     * process.
     */
    private static FolderCacheDatabase instance;

    private FolderCacheDatabase(Context mContext) {
        super(mContext, "mydatabase", null, 1);  // mydatabase 数据库名
    }

    /** A database of the same shape under another name (VideoCacheDatabase). */
    protected FolderCacheDatabase(Context mContext, String name) {
        super(mContext, name, null, 1);
    }

    /**
     * Only the first call's context builds the helper; later calls ignore their argument and
     * return the stored instance.
     */
    public static FolderCacheDatabase getInstance(Context mContext){
        if (instance == null){
            instance = new FolderCacheDatabase(mContext);
        }
        return instance;
    }

    /**
     * 当第一次创建数据库的时候，调用该方法
     *
     * @param db
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs lazily on the first getWritableDatabase or getReadableDatabase call, after
        // construction, so the instance fields numColumn and pathColumn are already set here.
        String createTable = "CREATE TABLE HISTORY(_id INTEGER PRIMARY KEY AUTOINCREMENT,"+numColumn+" text,"+pathColumn+" text" +
                ")";
        try {
            db.execSQL(createTable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 版本增加时调用
     *
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        recreate(db);
    }

    private void recreate(SQLiteDatabase db) {
        try{
            // A failure such as the table not existing is ignored, so onCreate still runs and the
            // table exists afterwards.
            db.execSQL("drop table "+TABLE_NAME);
        }catch (Exception e){

        }
        onCreate(db);

    }


    private static final String TABLE_NAME = "HISTORY";
    private String numColumn = "_num";
    private String pathColumn = "_path";

    /**
     * 增加数据
     * @param num
     * @param path
     * @return 返回新插入记录的位置
     */
    public long insert(String num, String path) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // A null num is stored as the fixed string "111"; replaceAll always passes null, so every
        // row it writes carries that value.
        if (num == null){
            num = "111";
        }
        contentValues.put(numColumn, num);
        contentValues.put(pathColumn, path);
        long rowid = sqLiteDatabase.insert(TABLE_NAME, null,
                contentValues);
        return rowid;
    }


    //删除
    public void delete(String path) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        //第一个参数是表名
        //第二个参数String whereClause, 实际上就是sql语句 where 后的条件，例如 id=? and name=?
        //第三个参数 String[] whereArgs,实际上对应的是sql语句where后的条件里的占位符实际的参数值是什么
        sqLiteDatabase.delete(TABLE_NAME, pathColumn+"=?", new String[]{path});
    }

    public void update(String num,String oldPath,String newPath) {
        if (num == null) {
            num ="111";
        }
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(numColumn, num);
        cv.put(pathColumn, newPath);
        //第一个参数是表名
        //第二个参数是ContentValues
        //第三个参数String whereClause, 实际上就是sql语句 where 后的条件，例如 id=? and name=?
        //第四个参数 String[] whereArgs,实际上对应的是sql语句where后的条件里的占位符实际的参数值是什么
        sqLiteDatabase.update(TABLE_NAME, cv, pathColumn +"=?", new String[]{oldPath});
    }

    //查询
    public Cursor queryAll() {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        // Sorted by _id descending, so the most recently inserted row comes first; the caller must
        // close the returned cursor.
        Cursor cursor = sqLiteDatabase.query(TABLE_NAME, new String[]{"_id",numColumn,pathColumn}, null, null, null, null,
                "_id desc");//查询并获得游标
        return cursor;
    }


    public ArrayList<String> getPaths(){
        ArrayList<String> paths = new ArrayList<String>();
        Cursor c = queryAll();
        if (c!=null){
            while (c.moveToNext()){
                //均用于获取相应的列的索引号
                paths.add(c.getString(c.getColumnIndex(pathColumn)));
            }
            c.close();
        }
        return paths;

    }

    public void clearAll(){
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.delete(TABLE_NAME, null, null);
    }

    /**
     * Rows are inserted one by one as absolute paths; since getPaths reads newest-first,
     * replaceAll of [a, b, c] reads back as [c, b, a].
     */
    public void replaceAll(List<File> paths){
        clearAll();
        for (int i=0;i<paths.size();i++){
            insert(null,paths.get(i).getAbsolutePath());
        }
    }

}
