package com.kk.scan;

import android.content.Context;
import android.provider.MediaStore;
import android.util.Log;

import com.kk.xx.player.Utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Video recognition by extension against Utils.videoTypeSet (upper-case extensions without the
 * dot), and the file operations the lists need.
 */
public class ExtensionChecker {

    /** ext includes the dot, for example ".mp4". */
    public static boolean isVideoExtension(String ext) {
        return ext != null && ext.startsWith(".") && Utils.containsIgnoreCase(Utils.videoTypeSet, ext.substring(1));
    }

    public static boolean isVideoFile(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot != -1 && !file.isDirectory() && isVideoExtension(name.substring(dot));
    }

    /** Videos directly inside dir that the scan would list (at or above Utils.fileSizeLimit); null when dir can't be read. */
    public static File[] listVideoFiles(File dir) {
        return dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return isVideoFile(file) && file.length() >= Utils.fileSizeLimit;
            }
        });
    }

    public static File[] listChildren(File dir) {
        return dir.listFiles();
    }

    /**
     * Deletes a file, or a folder with everything in it, and drops the deleted paths from
     * MediaStore. True when the file no longer exists.
     */
    public static boolean deleteFile(Context context, File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(context, child);
                }
            }
        }
        boolean deleted = file.delete() || !file.exists();
        if (deleted) {
            try {
                context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data=?",
                        new String[]{file.getAbsolutePath()});
            } catch (Exception e) {
                Log.d("ExtensionChecker", "media store delete failed: " + e);
            }
        }
        return deleted;
    }
}
