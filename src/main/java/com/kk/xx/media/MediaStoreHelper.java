package com.kk.xx.media;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.kk.scan.ExtensionChecker;
import com.kk.xx.player.KKApplication;
import com.kk.xx.player.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;

/**
 * Document mode (Utils.isDocumentMode): videos are found, named, measured and opened through
 * MediaStore's video table instead of the file system. Paths are MediaStore's _data paths.
 */
public class MediaStoreHelper {

    private static final String TAG = "MediaStoreHelper";
    private static final Uri VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    /** The descriptor last opened for playback and for a thumbnail; each is closed when the next one opens. */
    private static ParcelFileDescriptor playDescriptor;
    private static ParcelFileDescriptor thumbDescriptor;

    private static Cursor query(Context context, String[] columns, String selection, String[] args) {
        try {
            return context.getContentResolver().query(VIDEO_URI, columns, selection, args, null);
        } catch (Exception e) {
            Log.d(TAG, "query failed: " + e);
            return null;
        }
    }

    /** The first column of the row whose _data is path, or null. */
    private static String queryByPath(Context context, String column, String path) {
        return queryFirst(context, column, "_data=?", path);
    }

    private static String queryFirst(Context context, String column, String selection, String arg) {
        Cursor c = query(context, new String[]{column}, selection, new String[]{arg});
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public static String pathFromId(long id) {
        return queryFirst(KKApplication.getInstance(), "_data", "_id=?", String.valueOf(id));
    }

    public static boolean isVideoPath(String path) {
        return path != null && ExtensionChecker.isVideoFile(new File(path));
    }

    /** The content Uri of the item's video, which thumbnail loaders can open. */
    public static Uri buildThumb(Context context, MediaItem item) {
        Long id = item.getId();
        return id == null ? null : ContentUris.withAppendedId(VIDEO_URI, id);
    }

    /**
     * Videos directly inside folder, at or above Utils.fileSizeLimit.
     */
    public static ArrayList<MediaItem> listMedia(Context context, File folder) {
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        Cursor c = query(context, new String[]{"duration", "width", "height", "bucket_display_name", "bucket_id",
                "date_modified", "_display_name", "mime_type", "_id", "_data", "_size"}, "_data LIKE ?",
                new String[]{folder.getPath() + "/%"});
        if (c == null) {
            return items;
        }
        try {
            while (c.moveToNext()) {
                String path = c.getString(9);
                long size = c.getLong(10);
                if (path == null || size < Utils.fileSizeLimit || !isVideoPath(path)
                        || !folder.getPath().equals(new File(path).getParent())) {
                    continue;
                }
                items.add(new MediaItem(c.getLong(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4),
                        c.getLong(5), c.getString(6), c.getString(7), c.getLong(8), path, size, false));
            }
        } finally {
            c.close();
        }
        return items;
    }

    public static int getFileCount(Context context, File folder) {
        return listMedia(context, folder).size();
    }

    public static long getFileSize(Context context, File file) {
        String size = queryByPath(context, "_size", file.getPath());
        try {
            return size == null ? 0 : Long.parseLong(size);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getDisplayName(Context context, File file) {
        String name = queryByPath(context, "_display_name", file.getPath());
        return name != null ? name : file.getName();
    }

    public static String getFileName(Context context, File file) {
        return getDisplayName(context, file);
    }

    public static String getParentFolder(Context context, File file) {
        return file.getParent();
    }

    /** MediaStore's modification time, so a replaced video gets a new signature; empty when unknown. */
    public static String getFileSignature(Context context, File file) {
        String date = queryByPath(context, "date_modified", file.getPath());
        return date != null ? date : "";
    }

    /** True when MediaStore lists a video at path. */
    public static boolean exists(String path) {
        return path != null && queryByPath(KKApplication.getInstance(), "_id", path) != null;
    }

    public static boolean isAccessible(String path) {
        return exists(path);
    }

    /** The content Uri text of the video at path, or a file Uri when MediaStore does not list it. */
    public static String encodePath(String path) {
        String id = queryByPath(KKApplication.getInstance(), "_id", path);
        if (id != null) {
            return ContentUris.withAppendedId(VIDEO_URI, Long.parseLong(id)).toString();
        }
        return Uri.fromFile(new File(path)).toString();
    }

    public static Uri toUri(String encoded) {
        return Uri.parse(encoded);
    }

    public static Uri resolveMediaPath(String path) {
        return toUri(encodePath(path));
    }

    /** Null when the Uri can't be opened for reading. */
    public static synchronized FileDescriptor openFileDescriptor(Uri uri) {
        playDescriptor = reopen(playDescriptor, uri);
        return playDescriptor != null ? playDescriptor.getFileDescriptor() : null;
    }

    public static synchronized FileDescriptor toDataSource(String path) {
        thumbDescriptor = reopen(thumbDescriptor, resolveMediaPath(path));
        return thumbDescriptor != null ? thumbDescriptor.getFileDescriptor() : null;
    }

    private static ParcelFileDescriptor reopen(ParcelFileDescriptor old, Uri uri) {
        try {
            if (old != null) {
                old.close();
            }
        } catch (Exception e) {
        }
        try {
            return KKApplication.getInstance().getContentResolver().openFileDescriptor(uri, "r");
        } catch (Exception e) {
            Log.d(TAG, "open failed: " + uri);
            return null;
        }
    }
}
