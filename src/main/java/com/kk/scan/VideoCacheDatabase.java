package com.kk.scan;

import android.content.Context;

/**
 * The scan cache of videos, in its own database; FolderCacheDatabase holds the folders.
 */
public class VideoCacheDatabase extends FolderCacheDatabase {

    private static VideoCacheDatabase instance;

    private VideoCacheDatabase(Context context) {
        super(context, "folderdatabase");
    }

    public static VideoCacheDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new VideoCacheDatabase(context);
        }
        return instance;
    }
}
