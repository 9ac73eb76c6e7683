// Stand-in for VLC's medialibrary: a media entry built from a libVLC media; its type comes from the media (folder) or the name's MIME type.
package org.videolan.medialibrary.media;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.medialibrary.interfaces.media.MediaWrapper;

import java.net.URLConnection;

public class MediaWrapperImpl extends MediaWrapper {
    private final Uri mUri;
    private final int mType;

    public MediaWrapperImpl(IMedia media) {
        mUri = media.getUri();
        String name = mUri.getLastPathSegment() != null ? mUri.getLastPathSegment() : mUri.toString();
        mTitle = name;
        if (media.getType() == IMedia.Type.Directory) {
            mType = TYPE_DIR;
        } else {
            String mime = URLConnection.guessContentTypeFromName(name);
            mType = mime == null ? TYPE_ALL : mime.startsWith("video/") ? TYPE_VIDEO
                    : mime.startsWith("audio/") ? TYPE_AUDIO : TYPE_ALL;
        }
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public int getType() {
        return mType;
    }
}
