/*
 * Deletes the app's stored data in five areas: internal cache, external cache, the files
 * directory, the databases directory and shared_prefs, where every preference file except
 * kk_shareware.xml is removed. clearAppData combines each area's result with &=, so one failure
 * makes it return false while the remaining areas are still cleaned.
 */
package com.kk.xx.player;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * 应用数据清理工具类
 */
public class DataCleaner {
    
    /**
     * 清空应用全部数据
     * @param context 应用上下文
     * @return 是否清理成功
     */
    public static boolean clearAppData(Context context) {
        boolean success = true;
        
        // 清理应用缓存目录
        success &= clearDirectory(context.getCacheDir(), null);
        
        // 清理外部缓存目录
        File externalCacheDir = context.getExternalCacheDir();
        success &= clearDirectory(externalCacheDir, null);
        
        // 清理files目录，跳过shared_prefs子目录
        success &= clearDirectory(context.getFilesDir(), new String[]{"shared_prefs"});
        
        // 清理数据库
        File databasesDir = new File(context.getApplicationInfo().dataDir, "databases");
        success &= clearDirectory(databasesDir, null);
        
        // 删除所有SharedPreferences，除了kk_shareware
        File sharedPrefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        // Handled here rather than through clearDirectory because the entry to keep is a file, and
        // clearDirectory only skips directories.
        if (sharedPrefsDir.exists() && sharedPrefsDir.isDirectory()) {
            File[] prefFiles = sharedPrefsDir.listFiles();
            for (File file : prefFiles) {
                if (file != null && file.exists()) {
                    String fileName = file.getName();
                    // 跳过kk_shareware文件
                    if (!fileName.equals("kk_shareware" + ".xml")) {
                        if (!deleteRecursive(file)) {
                            success = false;
                        }
                    }
                }
            }
        }
        
        return success;
    }
    
    /**
     * 清理指定目录下的所有文件，但可以指定要跳过的子目录
     * @param dir 要清理的目录
     * @param skipDirs 要跳过的子目录名称数组，可以为null
     * @return 是否清理成功
     */
    private static boolean clearDirectory(File dir, String[] skipDirs) {
        // A null, missing or non-directory path counts as success, for example when
        // getExternalCacheDir() returns null because external storage is unavailable.
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return true;
        }
        
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file != null && file.exists()) {
                // 检查是否需要跳过此目录
                boolean skip = false;
                if (skipDirs != null && file.isDirectory()) {
                    for (String skipDir : skipDirs) {
                        if (file.getName().equals(skipDir)) {
                            // 跳过这个目录
                            android.util.Log.d("DataCleaner", "跳过目录: " + file.getName());
                            skip = true;
                        }
                    }
                }
                if (skip) {
                    continue;
                }
                
                // Stops at the first entry that cannot be deleted and returns false, leaving the
                // entries after it in place.
                if (!deleteRecursive(file)) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * 递归删除目录或文件
     * @param fileOrDirectory 要删除的文件或目录
     * @return 是否删除成功
     */
    private static boolean deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete() removes only empty directories. One
        // failing child aborts the walk and returns false, leaving this directory in place.
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!deleteRecursive(child)) {
                        return false;
                    }
                }
            }
        }
        return fileOrDirectory.delete();
    }
}
