// Stand-in for LibVLC: the media interface with its track descriptions.
package org.videolan.libvlc.interfaces;

import android.net.Uri;

public interface IMedia {
    /**
     * Only the first three of libVLC's media types, which also include disc, stream and playlist.
     */
    class Type {
        public static final int Unknown = 0;
        public static final int File = 1;
        public static final int Directory = 2;
    }

    class Track {
        public static class Type {
            public static final int Unknown = -1;
            public static final int Audio = 0;
            public static final int Video = 1;
            public static final int Text = 2;
        }

        public final int type;
        public final int id;
        public final String language;

        public Track(int type, int id, String language) {
            this.type = type;
            this.id = id;
            this.language = language;
        }
    }

    /** A file added to a playing media, such as a subtitle file. */
    class Slave {
        public static class Type {
            /**
             * libVLC also defines an audio slave type.
             */
            public static final int Subtitle = 0;
        }
    }

    class VideoTrack extends Track {
        /** libVLC orientation: 0 normal, 3 rotated 180, 5 rotated 90 anticlockwise, 6 rotated 90 clockwise. */
        public final int width;
        public final int height;
        public final int sarNum;
        public final int sarDen;
        public final int orientation;

        public VideoTrack(int id, int width, int height, int sarNum, int sarDen, int orientation) {
            super(Track.Type.Video, id, null);
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
            this.orientation = orientation;
        }
    }

    Uri getUri();

    int getType();

    int getTrackCount();

    Track getTrack(int idx);
}
