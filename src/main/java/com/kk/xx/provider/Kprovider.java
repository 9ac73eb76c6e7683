package com.kk.xx.provider;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * The app's FileProvider: hands files to other apps as content Uris under the authority
 * "<package>.kprovider" (declared in the manifest with the paths in res/xml/kprovider_paths.xml).
 */
public class Kprovider extends FileProvider {

    public static Uri getUriForFile(Context context, File file) {
        return getUriForFile(context, context.getPackageName() + ".kprovider", file);
    }

    public static Uri getFileUri(Context context, File file) {
        return getUriForFile(context, file);
    }
}
