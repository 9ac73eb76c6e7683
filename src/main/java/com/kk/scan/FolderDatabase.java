package com.kk.scan;

import android.content.Context;

/**
 * The scan cache of videos, in its own database; HistoryDatabase holds the folders.
 */
public class FolderDatabase extends HistoryDatabase {

    private static FolderDatabase instance;

    private FolderDatabase(Context context) {
        super(context, "folderdatabase");
    }

    public static FolderDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new FolderDatabase(context);
        }
        return instance;
    }
}
