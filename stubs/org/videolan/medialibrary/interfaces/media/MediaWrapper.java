// Stand-in for VLC's medialibrary: a media entry (video, audio, folder...).
package org.videolan.medialibrary.interfaces.media;

import android.net.Uri;

import org.videolan.medialibrary.media.MediaLibraryItem;

public abstract class MediaWrapper extends MediaLibraryItem {
    public static final int TYPE_ALL = -1;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_GROUP = 2;
    public static final int TYPE_DIR = 3;
    public static final int TYPE_SUBTITLE = 4;
    public static final int TYPE_PLAYLIST = 5;

    /**
     * Only these two getters are kept, while the library's class has many more members.
     */
    public abstract Uri getUri();

    public abstract int getType();
}
