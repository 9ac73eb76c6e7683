// Stand-in for VLC's FileUtils: uri helpers.
package org.videolan.vlc.util;

import android.net.Uri;

public class FileUtils {
    /**
     * VLC turns a content uri into a path its native core can open. The stand-in Media opens
     * content uris itself, so the uri is passed on as it is.
     */
    public static Uri getUri(Uri uri) {
        return uri;
    }
}
