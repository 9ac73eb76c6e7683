/*
 * Opens a video in an app the user picks from the system chooser. When no Uri is given, the local
 * path becomes a Kprovider.getUriForFile Uri and its MIME type comes from the file extension;
 * openWith and open both just call launch.
 */
package com.kk.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.kk.xx.provider.Kprovider;

import java.io.File;
import java.util.Locale;

/**
 * Lets the user open a video in another app: a local file by path, or a Uri.
 */
public class ExternalAppLauncher {

    public static void launch(Context context, String path, Uri uri) {
        try {
            String type = null;
            if (uri == null) {
                File file = new File(path);
                uri = Kprovider.getUriForFile(context, file);
                String name = file.getName();
                int dot = name.lastIndexOf('.');
                if (dot != -1) {
                    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
                }
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, type != null ? type : "video/*");
            // Lets the chosen app read the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, null);
            if (!(context instanceof Activity)) {
                // Starting an activity from a non-Activity context needs a new task.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        } catch (Exception e) {
            // Any failure inside the try, including no app able to open the video, is only logged.
            Log.d("ExternalAppLauncher", "no app to open " + (uri != null ? uri : path) + ": " + e);
        }
    }

    public static void openWith(Context context, String path, Uri uri) {
        launch(context, path, uri);
    }

    public static void open(Context context, String path, Uri uri) {
        launch(context, path, uri);
    }
}
