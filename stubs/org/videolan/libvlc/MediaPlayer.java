// Stand-in for LibVLC: a player that keeps real state (play/pause/stop, clock, rate, volume, tracks) and sends events on the main looper; it decodes and draws nothing.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {

    public static class Event {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int TimeChanged = 0x10b;
        public static final int LengthChanged = 0x111;
        public static final int Vout = 0x112;

        public final int type;
        private final float buffering;

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** Preset names of libVLC's equalizer. Audio is not processed here, so a preset only records its index. */
    public static class Equalizer {
        private static final String[] PRESETS = {"Flat", "Classical", "Club", "Dance", "Full bass",
                "Full bass and treble", "Full treble", "Headphones", "Large Hall", "Live", "Party", "Pop",
                "Reggae", "Rock", "Ska", "Soft", "Soft rock", "Techno"};

        private final int preset;

        private Equalizer(int preset) {
            this.preset = preset;
        }

        public static int getPresetCount() {
            return PRESETS.length;
        }

        public static String getPresetName(int index) {
            return index >= 0 && index < PRESETS.length ? PRESETS[index] : null;
        }

        public static Equalizer createFromPreset(int index) {
            return index >= 0 && index < PRESETS.length ? new Equalizer(index) : null;
        }
    }

    /** libvlc_state_t values, as getPlayerState returns them. */
    private static final int STATE_IDLE = 0;
    private static final int STATE_OPENING = 1;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_STOPPED = 5;
    private static final int STATE_ENDED = 6;

    private static final long TICK_MS = 250;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final VLCVout mVout = new VLCVout();
    private EventListener mListener;
    private Media mMedia;
    private boolean mReleased;
    private int mState = STATE_IDLE;
    /** Position at mClockBase (uptime ms); while playing the position advances with the clock times the rate. */
    private long mPosition;
    private long mClockBase;
    private float mRate = 1f;
    private int mVolume = 100;
    private Equalizer mEqualizer;
    private String mAspectRatio;
    private float mScale;
    private int mAudioTrack = -1;
    private int mSpuTrack = -1;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Time here comes from the uptime clock, not from decoded frames as in libVLC:
            // TimeChanged fires every 250 ms, and EndReached fires once the clock passes the
            // probed length, never when that length is 0.
            if (mState != STATE_PLAYING) return;
            long length = getLength();
            if (length > 0 && getTime() >= length) {
                mPosition = length;
                mState = STATE_ENDED;
                send(Event.EndReached);
                return;
            }
            send(Event.TimeChanged);
            mHandler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * The instance is ignored here, while libVLC creates a native player bound to it.
     */
    public MediaPlayer(ILibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    public void setMedia(IMedia media) {
        stop();
        mMedia = (Media) media;
        mPosition = 0;
        mAudioTrack = -1;
        mSpuTrack = -1;
        send(Event.MediaChanged);
    }

    public IMedia getMedia() {
        return mMedia;
    }

    public void play() {
        if (mReleased || mMedia == null || mState == STATE_PLAYING) return;
        if (mState != STATE_PAUSED) {
            if (mState == STATE_ENDED) mPosition = 0;
            mState = STATE_OPENING;
            send(Event.Opening);
            send(Event.LengthChanged);
            mAudioTrack = firstTrackId(IMedia.Track.Type.Audio);
        }
        mClockBase = SystemClock.uptimeMillis();
        mState = STATE_PLAYING;
        send(Event.Playing);
        mVout.layout();
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, TICK_MS);
    }

    public void pause() {
        if (mState != STATE_PLAYING) return;
        mPosition = getTime();
        mHandler.removeCallbacks(mTick);
        mState = STATE_PAUSED;
        send(Event.Paused);
    }

    public void stop() {
        mHandler.removeCallbacks(mTick);
        if (mState == STATE_IDLE || mState == STATE_STOPPED) return;
        mPosition = 0;
        mState = STATE_STOPPED;
        send(Event.Stopped);
    }

    public void release() {
        stop();
        mReleased = true;
        mListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }

    public boolean isReleased() {
        return mReleased;
    }

    public boolean isPlaying() {
        return mState == STATE_PLAYING;
    }

    public boolean isSeekable() {
        return mState == STATE_PLAYING || mState == STATE_PAUSED;
    }

    public int getPlayerState() {
        return mState;
    }

    /** Length in ms, 0 while unknown. */
    public long getLength() {
        return mMedia != null && mState != STATE_IDLE ? mMedia.getDuration() : 0;
    }

    public long getTime() {
        if (mState != STATE_PLAYING) return mPosition;
        long time = mPosition + (long) ((SystemClock.uptimeMillis() - mClockBase) * mRate);
        long length = getLength();
        return length > 0 && time > length ? length : time;
    }

    public boolean setTime(long time) {
        if (!isSeekable()) return false;
        mPosition = Math.max(0, time);
        mClockBase = SystemClock.uptimeMillis();
        send(Event.TimeChanged);
        return true;
    }

    public void setRate(float rate) {
        mPosition = getTime();
        mClockBase = SystemClock.uptimeMillis();
        mRate = rate;
    }

    public int setVolume(int volume) {
        // The volume is only stored, since nothing is played, and 0 is always returned, where
        // libVLC returns -1 on failure.
        mVolume = volume;
        return 0;
    }

    public boolean setEqualizer(Equalizer equalizer) {
        // Always succeeds and only stores the equalizer, while libVLC applies its bands to the
        // audio output.
        mEqualizer = equalizer;
        return true;
    }

    public void setAspectRatio(String aspect) {
        // Only recorded here, since no video is scaled or cropped, unlike libVLC.
        mAspectRatio = aspect;
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    /** The video track of the media while there is video output, else null. */
    public IMedia.VideoTrack getCurrentVideoTrack() {
        if (mMedia == null || !isSeekable()) return null;
        for (int i = 0; i < mMedia.getTrackCount(); i++) {
            IMedia.Track track = mMedia.getTrack(i);
            if (track instanceof IMedia.VideoTrack) return (IMedia.VideoTrack) track;
        }
        return null;
    }

    public TrackDescription[] getAudioTracks() {
        return describe(IMedia.Track.Type.Audio, "Track ");
    }

    public TrackDescription[] getSpuTracks() {
        return describe(IMedia.Track.Type.Text, "Subtitle ");
    }

    public int getAudioTrack() {
        return mAudioTrack;
    }

    public boolean setAudioTrack(int id) {
        if (id != -1 && !hasTrack(IMedia.Track.Type.Audio, id)) return false;
        mAudioTrack = id;
        return true;
    }

    public int getSpuTrack() {
        return mSpuTrack;
    }

    public boolean setSpuTrack(int id) {
        if (id != -1 && !hasTrack(IMedia.Track.Type.Text, id)) return false;
        mSpuTrack = id;
        return true;
    }

    /**
     * Adds a subtitle file to the media as one more subtitle track, selected when asked. A local
     * file that does not exist gives no track.
     */
    public boolean addSlave(int type, Uri uri, boolean select) {
        // Only subtitle slaves are accepted and nothing is read from the file, while libVLC also
        // takes audio slaves and loads the tracks the file holds.
        if (mMedia == null || type != IMedia.Slave.Type.Subtitle
                || "file".equals(uri.getScheme()) && !new File(uri.getPath()).isFile()) return false;
        int id = mMedia.addTrack(IMedia.Track.Type.Text);
        if (select) mSpuTrack = id;
        return true;
    }

    /** Like libVLC: null when the media has no track of the type, else "Disable" (-1) and one entry per track. */
    private TrackDescription[] describe(int type, String prefix) {
        if (mMedia == null) return null;
        List<TrackDescription> list = new ArrayList<TrackDescription>();
        for (int i = 0; i < mMedia.getTrackCount(); i++) {
            IMedia.Track track = mMedia.getTrack(i);
            if (track.type == type) {
                // Unlike libVLC, which names tracks from their metadata, a track with no language
                // is named here by prefix and position, so the second subtitle becomes "Subtitle
                // 2".
                list.add(new TrackDescription(track.id, track.language != null ? track.language : prefix + (list.size() + 1)));
            }
        }
        if (list.isEmpty()) return null;
        list.add(0, new TrackDescription(-1, "Disable"));
        return list.toArray(new TrackDescription[list.size()]);
    }

    private boolean hasTrack(int type, int id) {
        if (mMedia == null) return false;
        for (int i = 0; i < mMedia.getTrackCount(); i++) {
            IMedia.Track track = mMedia.getTrack(i);
            if (track.type == type && track.id == id) return true;
        }
        return false;
    }

    private int firstTrackId(int type) {
        if (mMedia == null) return -1;
        for (int i = 0; i < mMedia.getTrackCount(); i++) {
            IMedia.Track track = mMedia.getTrack(i);
            if (track.type == type) return track.id;
        }
        return -1;
    }

    private void send(final int type) {
        // No buffering stage exists here: each event reports 100 while playing or paused and 0
        // otherwise.
        final float buffering = mState == STATE_PLAYING || mState == STATE_PAUSED ? 100f : 0f;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mReleased && mListener != null) {
                    mListener.onEvent(new Event(type, buffering));
                }
            }
        });
    }

    /** Video output: keeps the attached view and callbacks, reports the video size once playback runs. */
    private class VLCVout implements IVLCVout {
        private final List<Callback> mCallbacks = new ArrayList<Callback>();
        private SurfaceView mView;
        private OnNewVideoLayoutListener mLayoutListener;
        private boolean mAttached;
        private int mWindowWidth;
        private int mWindowHeight;

        @Override
        public void setVideoView(SurfaceView videoView) {
            // The view is only kept here, and nothing is ever drawn to it, unlike libVLC.
            mView = videoView;
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener listener) {
            mLayoutListener = listener;
            mAttached = true;
            for (final Callback callback : new ArrayList<Callback>(mCallbacks)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSurfacesCreated(VLCVout.this);
                    }
                });
            }
            layout();
        }

        @Override
        public void detachViews() {
            if (!mAttached) return;
            mAttached = false;
            mLayoutListener = null;
            for (Callback callback : new ArrayList<Callback>(mCallbacks)) {
                callback.onSurfacesDestroyed(this);
            }
        }

        @Override
        public void setWindowSize(int width, int height) {
            // Only recorded here, and nothing reads the window size.
            mWindowWidth = width;
            mWindowHeight = height;
        }

        @Override
        public void addCallback(Callback callback) {
            if (!mCallbacks.contains(callback)) mCallbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            mCallbacks.remove(callback);
        }

        /** Sends the video size to the layout listener when views are attached and a video track is playing. */
        void layout() {
            final IMedia.VideoTrack track = getCurrentVideoTrack();
            if (!mAttached || mLayoutListener == null || track == null || track.width <= 0) return;
            final OnNewVideoLayoutListener listener = mLayoutListener;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The visible size here always equals the probed video size and the aspect
                    // ratio is 1:1.
                    if (!mReleased && mAttached && listener == mLayoutListener) {
                        listener.onNewVideoLayout(VLCVout.this, track.width, track.height, track.width,
                                track.height, track.sarNum, track.sarDen);
                    }
                }
            });
        }
    }
}
