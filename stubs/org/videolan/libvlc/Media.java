// Stand-in for LibVLC: a media item; its length and tracks are read with MediaMetadataRetriever when the source is local.
package org.videolan.libvlc;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

public class Media implements IMedia {
    private static final String TAG = "VlcMedia";

    private final ILibVLC mLibVLC;
    private final Uri mUri;
    private final FileDescriptor mFd;
    private final List<String> mOptions = new ArrayList<String>();
    private boolean mHwEnabled = true;
    private boolean mHwForce = false;
    private List<Track> mTracks;
    private long mDuration;

    public Media(ILibVLC libVLC, String path) {
        this(libVLC, path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path)), null);
    }

    public Media(ILibVLC libVLC, Uri uri) {
        this(libVLC, uri, null);
    }

    public Media(ILibVLC libVLC, FileDescriptor fd) {
        this(libVLC, null, fd);
    }

    private Media(ILibVLC libVLC, Uri uri, FileDescriptor fd) {
        mLibVLC = libVLC;
        mUri = uri;
        mFd = fd;
    }

    public void addOption(String option) {
        // Options are only collected here and change nothing, unlike libVLC, which applies each
        // option to the native media.
        mOptions.add(option);
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        // Only recorded here, unlike libVLC, which turns these flags into decoder options on the
        // media.
        mHwEnabled = enabled;
        mHwForce = force;
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public int getType() {
        if (mUri == null || !"file".equals(mUri.getScheme())) {
            return mFd != null ? Type.File : Type.Unknown;
        }
        return new File(mUri.getPath()).isDirectory() ? Type.Directory : Type.File;
    }

    @Override
    public int getTrackCount() {
        parse();
        return mTracks.size();
    }

    @Override
    public Track getTrack(int idx) {
        parse();
        return idx >= 0 && idx < mTracks.size() ? mTracks.get(idx) : null;
    }

    /** Adds a track of the type with the next free id, as libVLC does for a slave file, and returns its id. */
    synchronized int addTrack(int type) {
        parse();
        int id = 0;
        for (Track track : mTracks) {
            id = Math.max(id, track.id + 1);
        }
        mTracks.add(new Track(type, id, null));
        return id;
    }

    /** Length in ms, 0 when unknown. */
    long getDuration() {
        parse();
        return mDuration;
    }

    /**
     * Probes a local source once: duration, video size and rotation, and whether it has audio.
     * Network streams are not probed and keep no tracks and a length of 0.
     */
    private synchronized void parse() {
        // Unlike libVLC's native parser, which can also probe network streams, only fd, file,
        // content and android.resource sources are read here, and a failed probe leaves an empty
        // track list.
        if (mTracks != null) return;
        mTracks = new ArrayList<Track>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (mFd != null) {
                retriever.setDataSource(mFd);
            } else if ("file".equals(mUri.getScheme())) {
                retriever.setDataSource(mUri.getPath());
            } else if ("content".equals(mUri.getScheme()) || "android.resource".equals(mUri.getScheme())) {
                retriever.setDataSource(mLibVLC.getAppContext(), mUri);
            } else {
                return;
            }
            mDuration = toLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            int width = (int) toLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = (int) toLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rotation = (int) toLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            if (width > 0 && height > 0
                    || "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))) {
                int orientation = rotation == 90 ? 6 : rotation == 180 ? 3 : rotation == 270 ? 5 : 0;
                // The video track always gets id 0 and a 1:1 sample aspect ratio, whatever the
                // file holds, and audio gets id 1; libVLC reports the tracks it finds in the file.
                mTracks.add(new VideoTrack(0, width, height, 1, 1, orientation));
            }
            if ("yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO))) {
                mTracks.add(new Track(Track.Type.Audio, 1, null));
            }
        } catch (Exception e) {
            Log.d(TAG, "cannot probe " + mUri + ": " + e);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static long toLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
