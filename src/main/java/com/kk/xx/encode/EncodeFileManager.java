/*
 * Keeps an in-memory list of encoded files in step with EncodeDbHelper. Each change goes to the
 * database first, and the list is then reloaded from it or, on clear, replaced by an empty list.
 * addFile reloads from the database before checking for duplicates, so it never relies on an older
 * cached list.
 */
package com.kk.xx.encode;

import android.content.Context;

import java.util.ArrayList;

public class EncodeFileManager {

    private static ArrayList<EncodedFile> cachedFiles;

    public static ArrayList<EncodedFile> loadFiles(Context context) {
        cachedFiles = EncodeDbHelper.getInstance(context).getAllEncodedFiles();
        return cachedFiles;
    }

    public static void addFile(Context context, EncodedFile item) {
        ArrayList<EncodedFile> items = loadFiles(context);
        // contains uses EncodedFile.equals, so a file is added only when no existing file has the
        // same path. Because loading skips missing files, a leftover row for a deleted path does
        // not block a new insert.
        if (items.contains(item)) {
            return;
        } else {
            EncodeDbHelper.getInstance(context).insert(item);
        }
        cachedFiles = EncodeDbHelper.getInstance(context).getAllEncodedFiles();
    }

    public static void removeFile(Context context, String path) {
        EncodeDbHelper.getInstance(context).delete(path);
        cachedFiles = EncodeDbHelper.getInstance(context).getAllEncodedFiles();
    }

    public static void clearFiles(Context context) {
        EncodeDbHelper.getInstance(context).clear();
        cachedFiles = new ArrayList<EncodedFile>();
    }
}
