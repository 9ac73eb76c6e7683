// Stand-in for VLC's medialibrary: the base of library items.
package org.videolan.medialibrary.media;

public abstract class MediaLibraryItem {
    protected String mTitle;

    public String getTitle() {
        return mTitle;
    }
}
