// Stand-in for VLC's medialibrary: the media database; nothing is ever indexed into it, so no media is found.
package org.videolan.medialibrary.interfaces;

import android.net.Uri;

import org.videolan.medialibrary.interfaces.media.MediaWrapper;

public class Medialibrary {
    private static final Medialibrary sInstance = new Medialibrary();

    public static Medialibrary getInstance() {
        return sInstance;
    }

    /** The stored entry for the uri, or null when the library does not hold it. */
    public MediaWrapper getMedia(Uri uri) {
        return null;
    }
}
