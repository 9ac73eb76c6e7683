/*
 * Plays media through libVLC's MediaPlayer on a SurfaceView and serves as the PlayerControl behind
 * a MediaControllerView. setVideoPath and setVideoURI release any current player, build a new one
 * in initVlc, build a Media with options from the preferences and the hardware-mode string, then
 * start playback. setVideoPathBackground instead swaps the Media on the existing player and marks
 * the view as having no UI. libVLC events reach onEvent, which turns the first playing state into
 * a prepared message and the ended state into a completion message, both delivered to listeners
 * through mHandler. Video layout reports and view layout changes feed updateVideoSurfaces, which
 * sizes the view according to CURRENT_SIZE.
 */
package org.videolan.libvlc.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.kk.xx.media.MediaStoreHelper;
import com.kk.xx.position.PositionDatabase;
import com.kk.xx.position.PositionEntry;
import com.kk.xx.player.AppFlags;
import com.kk.xx.player.AppInitializer;
import com.kk.xx.player.DisplayUtils;
import com.kk.xx.player.KKApplication;
import com.kk.xx.player.LibVlcProvider;
import com.kk.xx.player.MediaControllerView;
import com.kk.xx.player.VideoSizeChangeCallBack;
import com.kk.xx.player.Utils;
import com.kk.xx.player.VideoViewLocal;

import java.io.File;
import java.io.FileDescriptor;
import java.util.List;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;
import org.videolan.vlc.util.FileUtils;

/**
 * Implements three roles: the controller's PlayerControl, the listener that receives every player
 * event in onEvent, and the vout callback told when libVLC creates or destroys its surfaces.
 */
public class VideoView extends SurfaceView implements MediaControllerView.PlayerControl, MediaPlayer.EventListener, IVLCVout.Callback
{
    private final static String TAG = VideoView.class.getName();

    // all possible internal states
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;
    private static final int STATE_SUSPEND = 6;
    private static final int STATE_RESUME = 7;
    private static final int STATE_SUSPEND_UNSUPPORTED = 8;

    /**
     * These values are stored in CURRENT_SIZE and pick the sizing branch in both
     * updateVideoSurfaces and changeMediaPlayerLayout; setVideoPath and setVideoURI map the
     * display-mode strings "0" to "3" onto four of them.
     */
    public static final int SURFACE_BEST_FIT = 0;
    public static final int SURFACE_FIT_SCREEN = 1;
    public static final int SURFACE_FILL = 2;
    public static final int SURFACE_16_9 = 3;
    public static final int SURFACE_4_3 = 4;
    public static final int SURFACE_ORIGINAL = 5;

    /**
     * File path of the current media, or null when playback came from a Uri; attachMediaController
     * uses it for the shown name and savePosition uses it for the storage key.
     */
    private String curPlayPath;
    private Uri mUri;
    private int mCurrentState;
    private MediaPlayer mMediaPlayer;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Cached media length in milliseconds, where -1 means not known yet; each load resets it, and
     * the vout layout listener, getDuration and seekTo fill it.
     */
    private long mTotalTime = -1;
    /**
     * Overwritten by onEvent on every player event and returned as is by getBufferPercentage.
     */
    private int mBufferPercentage;
    /**
     * Stays 0 until updateVideoSurfaces first gets past its size checks with a known video size.
     */
    private float mVideoAspectRatio;
    private MediaControllerView mMediaController;
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;

    // All the stuff we need for playing and showing a video
    private int     mSurfaceWidth;
    private int     mSurfaceHeight;
    /**
     * Message codes posted to mHandler; only MSG_PREPARED and MSG_COMPLETION reach a listener,
     * while the other three are received and dropped by the switch.
     */
    private final static int MSG_PREPARED = 0;
    private final static int MSG_COMPLETION = 1;
    private final static int MSG_ERROR = 2;
    private final static int MSG_BUFFERING_UPDATE = 3;
    private final static int MSG_CURRENT_TIME_UPDATE = 4;
    /**
     * Visible size and sample aspect ratio as last reported by libVLC's new-video-layout callback;
     * equal numerator and denominator, including both 0, count as square pixels in
     * updateVideoSurfaces.
     */
    private int     mVideoVisibleHeight = 0;
    private int     mVideoVisibleWidth = 0;
    private int     mVideoSarNum = 0;
    private int     mVideoSarDen = 0;
    /**
     * Current SURFACE_* mode, starting at SURFACE_BEST_FIT (0); the display-mode strings and
     * setVideoLayout change it.
     */
    private int     CURRENT_SIZE = 0;
    /**
     * Created lazily and shared by initVlc and switchToAudioVLC; release and the switch to audio
     * remove it and set it back to null, so the next attach builds a new one.
     */
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;

    /**
     * Target in milliseconds kept by seekTo while the player can't seek yet; onEvent replays it on
     * a playing state. 0 means nothing is pending, so a pending seek to 0 can't be told apart from
     * none.
     */
    private long mSeekWhenPrepared = 0;

    /**
     * A single shared instance, so removeCallbacks followed by post collapses a burst of layout
     * changes into one pending updateVideoSurfaces.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            updateVideoSurfaces();
        }
    };

    private Context mContext;
    private NotificationPlayNextOrPreCallBack mNotificationPlayNextOrPreCallBack = null;
    private VideoSizeChangeCallBack mVideoSizeChangeCallBack = null;

    /**
     * Handler() binds to the Looper of the thread that constructs the view, so the prepared and
     * completion listeners run on that thread rather than inside onEvent.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PREPARED: {
                    if (mOnPreparedListener != null) {
                        mOnPreparedListener.onPrepared(mMediaPlayer);
                    }
                    break;
                }
                case MSG_COMPLETION: {
                    if (mOnCompletionListener != null) {
                        mOnCompletionListener.onCompletion();
                    }
                    break;
                }
                case MSG_ERROR: {
                    break;
                }
                case MSG_BUFFERING_UPDATE: {
                    break;
                }
                case MSG_CURRENT_TIME_UPDATE: {
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Receiver for previous, next and close requests; playPre, playNext and playClose forward to
     * it and do nothing while it is unset.
     */
    public interface NotificationPlayNextOrPreCallBack {
        public void onPlayPre();

        public void onPlayNext();

        public void onClose();
    }

    /**
     * Called after each fast-seek step with the step's direction.
     */
    public interface FastNextOrPreCallBack {
        public void doCallback(boolean isNext);
    }

    /**
     * Receives the player once per load, when onEvent first sees the playing state.
     */
    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    /**
     * Called once per load, when onEvent first sees the ended state.
     */
    public interface OnCompletionListener {
        void onCompletion();
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setVideoSizeChangeCallBack(VideoSizeChangeCallBack mVideoSizeChangeCallBack) {
        this.mVideoSizeChangeCallBack = mVideoSizeChangeCallBack;
    }

    public VideoView(Context context) {
        super(context);
        mContext = context;
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        mContext = context;
    }

    /**
     * False while playing without a video output; the wake lock is held exactly while this is
     * false.
     */
    private boolean mIsHasUI = true;

    public boolean isHasUI() {
        return mIsHasUI;
    }

    /**
     * Passing true moves playback to audio only, and false brings the video output back.
     */
    public void switchToAudio(boolean b) {
        switchToAudioVLC(b);
    }

    /**
     * Does nothing without a player; playback continues in both directions, and any exception is
     * swallowed. The audio branch stops all view-driven work and detaches libVLC from the surface.
     * The video branch re-registers the vout callback and layout listener the same way initVlc
     * does, and one second later seeks to the position already reached when it is above 0.
     */
    private void switchToAudioVLC(boolean b) {
        if (mMediaPlayer == null) return;
        try {
            mIsHasUI = !b;
            if (!mIsHasUI) {
                Utils.acquireWakeLock();
            } else {
                Utils.releaseWakeLock();
            }
            if (b) {
                //switch to audio play
                mHandler.removeCallbacksAndMessages(null);
                removeOnLayoutChangeListener(mOnLayoutChangeListener);
                mOnLayoutChangeListener = null;
                mMediaPlayer.getVLCVout().removeCallback(this);
                mMediaPlayer.getVLCVout().detachViews();
            } else {
                //switch to video play
                mMediaPlayer.getVLCVout().addCallback(this);
                mMediaPlayer.getVLCVout().setVideoView(this);
                // Runs on mHandler one second after reattaching; the current position is read when
                // the runnable runs, not when it is posted.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            long pos = getCurrentPosition();
                            if (pos > 0) {
                                seekTo(pos);
                            }
                        } catch (Exception e) {

                        }
                    }
                }, 1000);
                // Same listener as in initVlc: it stores the new dimensions and the length, then
                // recomputes the view size.
                mMediaPlayer.getVLCVout().attachViews(new IVLCVout.OnNewVideoLayoutListener() {
                    @Override
                    public void onNewVideoLayout(IVLCVout vlcVout, int
                            width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
                        mTotalTime = mMediaPlayer.getLength();
                        mVideoWidth = width;
                        mVideoHeight = height;
                        mVideoVisibleWidth = visibleWidth;
                        mVideoVisibleHeight = visibleHeight;
                        mVideoSarNum = sarNum;
                        mVideoSarDen = sarDen;
                        updateVideoSurfaces();
                    }
                });
                // The audio branch nulled the field, so after an audio switch this always builds a
                // new listener.
                if (mOnLayoutChangeListener == null) {
                    mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            // Reacts only when the bounds actually moved; removing before posting
                            // keeps at most one mRunnable queued.
                            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                                mHandler.removeCallbacks(mRunnable);
                                mHandler.post(mRunnable);
                            }
                        }
                    };
                }
                addOnLayoutChangeListener(mOnLayoutChangeListener);
            }
        } catch (Exception e) {

        }
    }

    /**
     * With AppFlags.forceAvformatDemux set, the avformat demuxer is forced for every media. Every media gets
     * the caches and the subtitle encoding, size and colour chosen in the settings.
     */
    private void initMedia(Media media) {
        if (AppFlags.forceAvformatDemux) {
            media.addOption(":demux=avformat");
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KKApplication.getInstance());
        // Preferences are read each time a Media is built, so changed settings apply from the next
        // load on; the caching defaults are 1000 ms for files and 3000 ms for network streams.
        media.addOption(":file-caching=" + prefs.getInt("key_play_file_cache1", 1000));
        media.addOption(":network-caching=" + prefs.getInt("key_play_net_cache", 3000));
        media.addOption(":subsdec-encoding=" + prefs.getString("subtitle_encode_vlc", "UTF-8"));
        media.addOption(":freetype-rel-fontsize=" + prefs.getString("subtitle_size_vlc", "16"));
        media.addOption(":freetype-color=" + prefs.getString("subtitle_color_vlc", "16777215"));
    }

    /**
     * Builds a fresh player, resets the per-load flags, the cached length and the pending seek,
     * attaches this view as video output and keeps the screen on.
     */
    private void initVlc() {
        // The wake lock is only for UI-less playback; in video mode the screen is kept on through
        // the surface holder at the end of this method.
        Utils.releaseWakeLock();
        mIsHasUI = true;
        mSeekWhenPrepared = 0;
        mTotalTime = -1;
        // These two flags let onEvent deliver prepared and completion only once for each load.
        mIsNeedSendOnPrepare = true;
        mIsNeedSendOnComplete = true;
        // Every player is created from the shared LibVLC instance of the provider; callers release
        // the previous player before this assignment replaces it.
        mMediaPlayer = new MediaPlayer(LibVlcProvider.getInstance());
        mMediaPlayer.getVLCVout().addCallback(this);
        mMediaPlayer.getVLCVout().setVideoView(this);
        // Called when libVLC reports a new video geometry; the length is read here too, since it
        // is usually known by then.
        mMediaPlayer.getVLCVout().attachViews(new IVLCVout.OnNewVideoLayoutListener() {
            @Override
            public void onNewVideoLayout(IVLCVout vlcVout, int
                    width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
                mTotalTime = mMediaPlayer.getLength();
                mVideoWidth = width;
                mVideoHeight = height;
                mVideoVisibleWidth = visibleWidth;
                mVideoVisibleHeight = visibleHeight;
                mVideoSarNum = sarNum;
                mVideoSarDen = sarDen;
                updateVideoSurfaces();
            }
        });
        mMediaPlayer.setEventListener(this);
        // Reuses the listener if one survived, so the same object is never added twice with
        // different identities.
        if (mOnLayoutChangeListener == null) {
            mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.post(mRunnable);
                    }
                }
            };
        }
        addOnLayoutChangeListener(mOnLayoutChangeListener);
        getHolder().setKeepScreenOn(true);
    }

    /**
     * Needs a player from an earlier setVideoPath or setVideoURI, because it only swaps the Media
     * and never creates one. A non-null path wins over uri. With sendPrepare false the prepare
     * flag keeps its old value, the hardware mode comes from the last foreground load, and
     * mSeekWhenPrepared is not reset.
     */
    public void setVideoPathBackground(String path, Uri uri, boolean sendPrepare) {
        mCurrentState = STATE_IDLE;
        mIsNeedSendOnComplete = true;
        mTotalTime = -1;
        mIsHasUI = false;
        Utils.acquireWakeLock();
        if (sendPrepare) {
            mIsNeedSendOnPrepare = true;
        }
        if (path != null) {
            curPlayPath = path;
            isNeedFileCache(path);
            // In document mode the path becomes an encoded content Uri for mUri, while the Media
            // is built from the path that MediaStoreHelper resolves.
            if (Utils.isDocumentMode()) {
                mUri = MediaStoreHelper.toUri(MediaStoreHelper.encodePath(path));
                mMedia = new Media(LibVlcProvider.getInstance(), MediaStoreHelper.resolveMediaPath(path));
            } else {
                mUri = Uri.parse(path);
                mMedia = new Media(LibVlcProvider.getInstance(), path);
            }
        } else {
            mUri = uri;
            curPlayPath = null;
            if (Utils.isDocumentMode()) {
                // Tries an open file descriptor first and falls back to a Uri-based Media when
                // none can be opened.
                FileDescriptor outputFd = MediaStoreHelper.openFileDescriptor(mUri);
                if (outputFd == null) {
                    mMedia = new Media(LibVlcProvider.getInstance(), mUri);
                } else {
                    mMedia = new Media(LibVlcProvider.getInstance(), outputFd);
                }
            } else {
                mMedia = new Media(LibVlcProvider.getInstance(), FileUtils.getUri(uri));
            }
        }
        initMedia(mMedia);
        // "-1" leaves libVLC's decoder choice alone, "0" turns hardware decoding off, and "1" and
        // "2" force it on; "1" also adds the two no-direct-rendering options.
        if (!mHardwareMode.equals("-1")) {
            if (mHardwareMode.equals("0")) {
                mMedia.setHWDecoderEnabled(false, false);
            } else if (mHardwareMode.equals("1") || mHardwareMode.equals("2")) {
                mMedia.setHWDecoderEnabled(true, true);
                if (mHardwareMode.equals("1")) {
                    mMedia.addOption(":no-mediacodec-dr");
                    mMedia.addOption(":no-omxil-dr");
                }
            }
        }
        mMediaPlayer.setMedia(mMedia);
        start();
    }

    /**
     * Returns true in document mode or when the path is not an existing file, such as a stream
     * URL, and false for an existing local file; an exception leaves the result true.
     */
    private boolean isNeedFileCache(String path) {
        if (Utils.isDocumentMode()) {
            return true;
        }
        boolean ret = true;
        try {
            File f = new File(path);
            if (f.exists()) {
                ret = false;
            }
        } catch (Exception e) {

        }
        return ret;
    }

    private Media mMedia = null;
    /**
     * Hardware-mode string from the last setVideoPath or setVideoURI; setVideoPathBackground reads
     * it back.
     */
    private String mHardwareMode = "-1";
    /**
     * Set true on each load and cleared by onEvent after the first prepared message.
     */
    private boolean mIsNeedSendOnPrepare = false;
    /**
     * Set true on each load and cleared by onEvent after the first completion message.
     */
    private boolean mIsNeedSendOnComplete = false;

    /**
     * Full foreground load: sets the display mode, releases the old player, builds a new one,
     * configures the Media, sets rate and equalizer, then plays. A displayMode other than "0" to
     * "3" keeps the previous CURRENT_SIZE.
     */
    public void setVideoPath(String path, String hardwareMode, String fastCache, String displayMode, float rate) {
        mCurrentState = STATE_IDLE;
        if (displayMode.equals("1")) {
            CURRENT_SIZE = SURFACE_FILL;
        } else if (displayMode.equals("0")) {
            CURRENT_SIZE = SURFACE_BEST_FIT;
        } else if (displayMode.equals("2")) {
            CURRENT_SIZE = SURFACE_16_9;
        } else if (displayMode.equals("3")) {
            CURRENT_SIZE = SURFACE_4_3;
        }

        curPlayPath = path;
        // In document mode mUri is left as it was, so it may still hold the previous media's Uri.
        if (!Utils.isDocumentMode()) {
            mUri = Uri.parse(curPlayPath);
        }
        isNeedFileCache(curPlayPath);
        mHardwareMode = hardwareMode;
        // The old player must go before initVlc overwrites mMediaPlayer; a failure while releasing
        // is ignored and loading goes on.
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception e) {

        }
        initVlc();
        if (Utils.isDocumentMode()) {
            mMedia = new Media(LibVlcProvider.getInstance(), MediaStoreHelper.resolveMediaPath(curPlayPath));
        } else {
            mMedia = new Media(LibVlcProvider.getInstance(), curPlayPath);
        }
        initMedia(mMedia);
        if (!hardwareMode.equals("-1")) {
            if (hardwareMode.equals("0")) {
                mMedia.setHWDecoderEnabled(false, false);
            } else if (hardwareMode.equals("1") || hardwareMode.equals("2")) {
                mMedia.setHWDecoderEnabled(true, true);
                if (hardwareMode.equals("1")) {
                    mMedia.addOption(":no-mediacodec-dr");
                    mMedia.addOption(":no-omxil-dr");
                }
            }
        }

        Log.d("", "jdoe:setMedia 1");
        mMediaPlayer.setMedia(mMedia);
        Log.d("", "jdoe:setMedia 2");
        // Rate and equalizer are applied after setMedia and before start, so playback begins with
        // them already set.
        mMediaPlayer.setRate(rate);
        // The equalizer applies only when the sound type differs from the first entry of
        // AppInitializer.soundEn and a preset is stored; index -1 means no preset.
        if (!Utils.getSoundType().equals(AppInitializer.soundEn[0])) {
            int mLastEqualizePreset = Utils.getCurrentPresetIndex();
            if (mLastEqualizePreset != -1) {
                MediaPlayer.Equalizer eu = MediaPlayer.Equalizer.createFromPreset(mLastEqualizePreset);
                mMediaPlayer.setEqualizer(eu);
            }
        }
        start();
    }

    /**
     * Same sequence as setVideoPath for a Uri source; curPlayPath is cleared, so the controller
     * name comes from the Uri.
     */
    public void setVideoURI(Uri uri, String hardwareMode, String displayMode, float rate, boolean isIntentData) {
        mCurrentState = STATE_IDLE;
        if (displayMode.equals("1")) {
            CURRENT_SIZE = SURFACE_FILL;
        } else if (displayMode.equals("0")) {
            CURRENT_SIZE = SURFACE_BEST_FIT;
        } else if (displayMode.equals("2")) {
            CURRENT_SIZE = SURFACE_16_9;
        } else if (displayMode.equals("3")) {
            CURRENT_SIZE = SURFACE_4_3;
        }
        mHardwareMode = hardwareMode;
        curPlayPath = null;
        mUri = uri;
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception e) {

        }
        initVlc();
        // Document mode prefers a file descriptor opened from the Uri and falls back to the Uri
        // itself; otherwise FileUtils.getUri converts the Uri before the Media is built.
        if (Utils.isDocumentMode()) {
            FileDescriptor outputFd = MediaStoreHelper.openFileDescriptor(mUri);
            if (outputFd == null) {
                mMedia = new Media(LibVlcProvider.getInstance(), mUri);
            } else {
                mMedia = new Media(LibVlcProvider.getInstance(), outputFd);
            }
        } else {
            mMedia = new Media(LibVlcProvider.getInstance(), FileUtils.getUri(uri));
        }
        initMedia(mMedia);
        if (!hardwareMode.equals("-1")) {
            if (hardwareMode.equals("0")) {
                mMedia.setHWDecoderEnabled(false, false);
            } else if (hardwareMode.equals("1") || hardwareMode.equals("2")) {
                mMedia.setHWDecoderEnabled(true, true);
                if (hardwareMode.equals("1")) {
                    mMedia.addOption(":no-mediacodec-dr");
                    mMedia.addOption(":no-omxil-dr");
                }
            }
        }

        Log.d("", "jdoe:setMedia 3,uri:" + uri.toString());
        mMediaPlayer.setMedia(mMedia);
        Log.d("", "jdoe:setMedia 4");
        mMediaPlayer.setRate(rate);
        if (!Utils.getSoundType().equals(AppInitializer.soundEn[0])) {
            int mLastEqualizePreset = Utils.getCurrentPresetIndex();
            if (mLastEqualizePreset != -1) {
                MediaPlayer.Equalizer eu = MediaPlayer.Equalizer.createFromPreset(mLastEqualizePreset);
                mMediaPlayer.setEqualizer(eu);
            }
        }
        Log.d("", "jdoe:setMedia 5");
        start();
        Log.d("", "jdoe:setMedia 6");
    }

    /**
     * Also used after setMedia to begin playback of a freshly loaded Media, not only to resume.
     */
    @Override
    public void start() {
        if (mMediaPlayer != null) {
            mMediaPlayer.play();//continue playing
        }
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
    }

    /**
     * Needs a live player, since it dereferences mMediaPlayer without a check. The player is
     * stopped and its views detached before it is released, and the field is cleared so the other
     * guarded methods become no-ops.
     */
    public void release() {
        Utils.releaseWakeLock();
        if (mOnLayoutChangeListener != null) {
            removeOnLayoutChangeListener(mOnLayoutChangeListener);
            mOnLayoutChangeListener = null;
        }
        mHandler.removeCallbacks(mRunnable);
        mMediaPlayer.stop();
        mMediaPlayer.getVLCVout().detachViews();
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    /**
     * Returns the cached length when known; otherwise it asks a live player and caches any
     * positive value, and it returns 0 while the length is unknown. Example: with mTotalTime at -1
     * and getLength giving 120000, the cache becomes 120000 and 120000 is returned.
     */
    @Override
    public long getDuration() {
        long l;
        if (mTotalTime > 0) {
            return mTotalTime;
        }
        if (mMediaPlayer != null && !mMediaPlayer.isReleased() && (l = mMediaPlayer.getLength()) > 0) {
            if (mTotalTime <= 0) {
                mTotalTime = l;
            }
            return l;
        }
        return 0;
    }

    /**
     * Returns 0 when there is no player or it has been released.
     */
    @Override
    public long getCurrentPosition() {
        long time;
        if (mMediaPlayer != null && !mMediaPlayer.isReleased()) {
            time = mMediaPlayer.getTime();
        } else {
            time = 0;
        }
        return time;
    }

    /**
     * The step is mFastPlayInterval plus fastAddSec seconds, with 2 more while playing, in either
     * direction. Example: interval 10, fastAddSec 5, playing, at 60000 ms going forward gives 17 s
     * and a target of 77000 ms; seekTo clamps the result into the media's length.
     */
    private void fastNextOrPreIml(boolean isNext, int fastAddSec) {
        int sec;
        if (isPlaying()) {
            if (isNext) {
                sec = VideoViewLocal.mFastPlayInterval + fastAddSec + 2;
            } else {
                sec = VideoViewLocal.mFastPlayInterval + fastAddSec + 2;
            }
        } else {
            sec = VideoViewLocal.mFastPlayInterval + fastAddSec;
        }
        long currentPosition = getCurrentPosition();
        long pos;
        if (isNext) {
            pos = currentPosition + sec * 1000;
        } else {
            pos = currentPosition - sec * 1000;
        }
        seekTo(pos);
    }

    /**
     * The factor becomes a percentage clamped to 100..200 before it is passed as volume. Example:
     * 1.5 gives 150, 0.8 gives 100 and 2.5 gives 200.
     */
    public void setAudioAmplify(float amplify) {
        try {
            if (mMediaPlayer != null) {
                int value = (int) (amplify * 100);
                if (value < 100) {
                    value = 100;
                } else if (value > 200) {
                    value = 200;
                }
                mMediaPlayer.setVolume(value);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Synchronized on the view so the length check and setTime of one seek don't interleave with
     * another caller. If the player can't seek yet, the target is stored for onEvent. If the
     * length is still not positive, the seek is dropped without being stored. Otherwise the target
     * is clamped to 0..length: with a length of 90000, 95000 becomes 90000 and -3000 becomes 0.
     */
    @Override
    public synchronized void seekTo(long millis) {
        try {
            if (mMediaPlayer != null && mMediaPlayer.isSeekable()) {
                if (mTotalTime == -1) {
                    mTotalTime = mMediaPlayer.getLength();
                    if (mTotalTime <= 0) {
                        mTotalTime = -1;
                        return;
                    }
                }
                if (millis > mTotalTime) millis = mTotalTime;
                else if (millis < 0) millis = 0;
                mSeekWhenPrepared = 0;
                boolean ret = mMediaPlayer.setTime(millis);
                Log.d("", "ret:" + ret);
            } else {
                mSeekWhenPrepared = millis;
            }
        } catch (Exception e) {
            // Any failure clears the pending seek, so it is not replayed on the next playing
            // event.
            mSeekWhenPrepared = 0;
        }
    }

    /**
     * Jumps back by the "fast_back_sec" preference in seconds, stored as a string with default
     * "0". Nothing happens when the setting is 0 or the position is 0. Example: 10 s back from
     * 4000 ms gives -6000, which is clamped to 0.
     */
    @Override
    public void seekFastBack() {
        String value = PreferenceManager.getDefaultSharedPreferences(KKApplication.getInstance())
                .getString("fast_back_sec", "0");
        int fastBack = Integer.valueOf(value);
        long curr = getCurrentPosition();
        if (fastBack != 0 && curr != 0) {
            long pos = curr - fastBack * 1000;
            if (pos < 0) {
                pos = 0;
            }
            Log.d("", "TTTT:2:" + fastBack + "," + pos + "," + curr);
            seekTo(pos);
        }
    }

    /**
     * Returns false without a player or when the query throws.
     */
    @Override
    public boolean isPlaying() {
        boolean ret = false;
        try {
            if (mMediaPlayer != null) {
                ret = mMediaPlayer.isPlaying();
            }
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * With no player the dereference throws and the method returns true, so a null player counts
     * as released.
     */
    public boolean isRelease() {
        try {
            return mMediaPlayer.isReleased();
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public int getBufferPercentage() {
        return mBufferPercentage;
    }

    /**
     * Returns -1 without a player.
     */
    public int getAudioTrack() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getAudioTrack();
        }
        return -1;
    }

    /**
     * Sizes the view itself from the video and view geometry. It returns early while the view has
     * no area or no player exists. When the video size is still unknown, the view fills its parent
     * and scaling is left to libVLC through changeMediaPlayerLayout. Any exception is swallowed.
     */
    private void updateVideoSurfaces() {
        try {
            int sw = getWidth();
            int sh = getHeight();
            DisplayUtils.getScreenSize(KKApplication.getInstance());
            if (sw * sh == 0) {
                Log.e(TAG, "Invalid surface size");
                return;
            }

            if (mMediaPlayer == null) {
                return;
            }

            // libVLC needs the current window size before the layout below can change.
            mMediaPlayer.getVLCVout().setWindowSize(sw, sh);
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (mVideoWidth * mVideoHeight == 0) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                setLayoutParams(lp);
                changeMediaPlayerLayout(sw, sh);
                return;
            }

            // While the view still fills its parent, libVLC's own aspect and scale are reset so
            // its scaling doesn't stack on the size computed here.
            if (lp.width == lp.height && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                // We handle the aspect ratio ourself
                if (mMediaPlayer != null) {
                    mMediaPlayer.setAspectRatio(null);
                    mMediaPlayer.setScale(0);
                }
            }

            double dw = sw, dh = sh;

            boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // Swaps the dimensions when the view's shape disagrees with the configuration's
            // orientation. Example: 1920x1080 while in portrait gives dw 1080 and dh 1920.
            if (sw > sh && isPortrait || sw < sh && !isPortrait) {
                double d = dw;
                dw = dh;
                dh = d;
            }

            // compute the aspect ratio
            double ar, vw;
            // Example: visible 720x576 with a 16:15 sample ratio gives vw 768 and ar 768/576,
            // about 1.333.
            if (mVideoSarDen == mVideoSarNum) {
                /* No indication about the density, assuming 1:1 */
                vw = mVideoVisibleWidth;
                ar = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;
            } else {
                /* Use the specified aspect ratio */
                vw = mVideoVisibleWidth * (double) mVideoSarNum / mVideoSarDen;
                ar = vw / mVideoVisibleHeight;
            }
            // The video's own ratio is setVideoLayout's fallback.
            mVideoAspectRatio = (float) ar;

            // compute the display aspect ratio
            double dar = dw / dh;

            // With dw 1920, dh 1080 (dar about 1.778) and ar 1.333, best fit keeps dh and sets dw
            // to 1440, while fit screen keeps dw and grows dh to 1440, overflowing the view. Fill
            // keeps the view size, the 4:3 and 16:9 cases force those ratios regardless of the
            // video, and original uses the video's own pixel size.
            switch (CURRENT_SIZE) {
                case SURFACE_FIT_SCREEN:
                    if (dar >= ar) {
                        dh = dw / ar;
                    } else {
                        dw = dh * ar;
                    }
                    break;
                case SURFACE_FILL:
                    break;
                case SURFACE_4_3:
                    if (dar < 4.0 / 3.0)
                        dh = dw * 3.0 / 4.0;
                    else
                        dw = dh * 4.0 / 3.0;
                    break;
                case SURFACE_16_9:
                    if (dar < 16.0 / 9.0)
                        dh = dw * 9.0 / 16.0;
                    else
                        dw = dh * 16.0 / 9.0;
                    break;
                case SURFACE_ORIGINAL:
                    dh = mVideoVisibleHeight;
                    dw = vw;
                    break;

                case SURFACE_BEST_FIT:
                    if (dar < ar)
                        dh = dw / ar;
                    else
                        dw = dh * ar;
                    break;
            }


            // Scales from the visible area to the full buffer, which may carry padding. Example:
            // height 1088 with 1080 visible and dh 1080 gives ceil(1080*1088/1080), which is 1088.
            lp.width = (int) Math.ceil(dw * mVideoWidth / mVideoVisibleWidth);
            lp.height = (int) Math.ceil(dh * mVideoHeight / mVideoVisibleHeight);

            // Fill takes the view size directly and ignores buffer padding.
            if (CURRENT_SIZE == SURFACE_FILL) {
                lp.width = (int) Math.abs(dw);
                lp.height = (int) Math.abs(dh);
            }

            setLayoutParams(lp);
            invalidate();
        } catch (Exception e) {

        }
    }

    /**
     * Used while the view fills its parent, so libVLC's aspect ratio and scale decide how the
     * video sits inside it. Best fit resets both to libVLC's defaults, and original sets scale 1.
     * With no video track, fit screen does nothing, and fill forces the window ratio only when the
     * window is at least as wide as tall.
     */
    private void changeMediaPlayerLayout(final int sw, final int sh) {
        if (mMediaPlayer == null) {
            return;
        }
        switch (CURRENT_SIZE) {
            case SURFACE_BEST_FIT:
                if (mMediaPlayer != null) {
                    mMediaPlayer.setAspectRatio(null);
                    mMediaPlayer.setScale(0);
                }
                break;
            case SURFACE_FIT_SCREEN:
            case SURFACE_FILL:
                IMedia.VideoTrack vtrack = mMediaPlayer.getCurrentVideoTrack();
                if (vtrack == null) {
                    if (CURRENT_SIZE == SURFACE_FIT_SCREEN) break;
                    if (sw >= sh) {
                        mMediaPlayer.setScale(0);
                        mMediaPlayer.setAspectRatio(sw + ":" + sh);
                    }
                } else {
                    // Track orientation 5 or 6 makes the code swap width and height before any
                    // ratio is computed.
                    final boolean videoSwapped = vtrack.orientation == 5
                            || vtrack.orientation == 6;
                    if (CURRENT_SIZE == SURFACE_FIT_SCREEN) {
                        int videoW = vtrack.width;
                        int videoH = vtrack.height;

                        if (videoSwapped) {
                            int swap = videoW;
                            videoW = videoH;
                            videoH = swap;
                        }
                        if (vtrack.sarNum != vtrack.sarDen)
                            videoW = videoW * vtrack.sarNum / vtrack.sarDen;

                        float ar = (float) videoW / (float) videoH;
                        float dar = (float) sw / (float) sh;

                        // Picks the scale that covers the whole window. Example: video 1280x720 in
                        // a 1080x1920 window gives ar 1.778 and dar 0.5625, so the scale is
                        // 1920/720, about 2.667, filling the height and cropping the sides.
                        float scale = dar >= ar ? sw / (float) videoW : sh / (float) videoH;
                        mMediaPlayer.setScale(scale);
                        mMediaPlayer.setAspectRatio(null);
                    } else {
                        mMediaPlayer.setScale(0);
                        // The forced ratio is the window's own, swapped for those orientations, so
                        // the picture stretches to fill.
                        mMediaPlayer.setAspectRatio(videoSwapped ? "" + sh + ":" + sw
                                : "" + sw + ":" + sh);
                    }
                }
                break;
            case SURFACE_16_9:
                mMediaPlayer.setAspectRatio("16:9");
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_4_3:
                mMediaPlayer.setAspectRatio("4:3");
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_ORIGINAL:
                mMediaPlayer.setAspectRatio(null);
                mMediaPlayer.setScale(1);
                break;
        }
    }

    @Override
    public void setOnScrollChangeListener(OnScrollChangeListener l) {
        super.setOnScrollChangeListener(l);
    }

    /**
     * Once libVLC has its surfaces, the view size is recomputed with the geometry known so far.
     */
    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
        Log.d("", "surface create");
        updateVideoSurfaces();

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
        Log.d("", "surface destory");
    }

    /**
     * Runs for every player event and decides by the player's current state, not by the event
     * type. States 3, 6 and 7 are handled as the existing notes say, and exceptions are only
     * logged.
     */
    @Override
    public void onEvent(MediaPlayer.Event event) {
        try {
            // The buffer value is taken from every event, not only buffering ones.
            mBufferPercentage = (int) event.getBuffering();
            mHandler.obtainMessage(MSG_BUFFERING_UPDATE).sendToTarget();
            mHandler.obtainMessage(MSG_CURRENT_TIME_UPDATE).sendToTarget();
            if (mMediaPlayer == null) return;
            switch (mMediaPlayer.getPlayerState()) {
                case 3: // playing
                    if (mIsNeedSendOnPrepare) {
                        mIsNeedSendOnPrepare = false;
                        mHandler.obtainMessage(MSG_PREPARED).sendToTarget();
                    }
                    // Track dimensions are read while either is still 0, so getWH runs on playing
                    // events until a video track gives both.
                    if (mMediaPlayerWidth == 0 || mMediaPlayerHeight == 0) {
                        getWH();
                    }
                    // A pending seek is retried on each playing event; seekTo clears it only when
                    // the seek is issued or fails.
                    if (mSeekWhenPrepared != 0) {
                        seekTo(mSeekWhenPrepared);
                    }

                    break;
                case 6: // ended
                    if (mIsNeedSendOnComplete) {
                        mIsNeedSendOnComplete = false;
                        mHandler.obtainMessage(MSG_COMPLETION).sendToTarget();
                    }
                    break;
                case 7: // error
                    mHandler.obtainMessage(MSG_ERROR).sendToTarget();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Hides the old controller. The new one is wired up only when a player exists, so this must
     * follow setVideoPath or setVideoURI.
     */
    public void setMediaController(MediaControllerView mediaController) {
        if (mMediaController != null) {
            mMediaController.hide();
        }
        mMediaController = mediaController;
        attachMediaController();
    }

    /**
     * The controller is anchored to the parent view when there is one. In document mode the name
     * comes from MediaStoreHelper for a path or the last Uri segment otherwise, with "" when none
     * is found. Outside document mode the last Uri segment is used, "null" when there are no
     * segments and "" on error; with no Uri no name is set.
     */
    private void attachMediaController() {
        if (mMediaPlayer != null && mMediaController != null) {
            mMediaController.setMediaPlayer(this);
            View anchorView = this.getParent() instanceof View ?
                    (View) this.getParent() : this;
            mMediaController.setAnchorView(anchorView);
            mMediaController.setEnabled(true);
            if (Utils.isDocumentMode()) {
                String name = null;
                if (curPlayPath != null) {
                    name = MediaStoreHelper.getDisplayName(KKApplication.getInstance(), new File(curPlayPath));
                } else if (mUri != null) {
                    try {
                        List<String> path = mUri.getPathSegments();
                        if (path == null || path.isEmpty()) {
                            name = "null";
                        } else {
                            name = path.get(path.size() - 1);
                        }
                    } catch (Exception e) {

                    }
                }
                if (name == null) {
                    name = "";
                }
                mMediaController.setFileName(name);
            } else if (mUri != null) {
                try {
                    List<String> path = mUri.getPathSegments();
                    String name;
                    if (path == null || path.isEmpty()) {
                        name = "null";
                    } else {
                        name = path.get(path.size() - 1);
                    }
                    mMediaController.setFileName(name);
                } catch (Exception e) {
                    mMediaController.setFileName("");
                }
            }
        }
    }

    /**
     * Each of these track accessors falls back to null, -1 or false when there is no player.
     */
    public MediaPlayer.TrackDescription[] getAudioTracks() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getAudioTracks();
        }
        return null;
    }

    public MediaPlayer.TrackDescription[] getSubTracks() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getSpuTracks();
        }
        return null;
    }


    public int getSubTrack() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getSpuTrack();
        }
        return -1;
    }

    public boolean setAudioTrack(int trackId) {
        if (mMediaPlayer != null) {
            return mMediaPlayer.setAudioTrack(trackId);
        }
        return false;
    }

    public boolean setSubTrack(int trackId) {
        if (mMediaPlayer != null) {
            return mMediaPlayer.setSpuTrack(trackId);
        }
        return false;
    }

    /** Adds a subtitle file to the playing media as a subtitle track, and selects it. */
    public boolean addSubTrack(String path) {
        if (mMediaPlayer != null) {
            // The path is wrapped as a file Uri, and true makes libVLC select the added track.
            return mMediaPlayer.addSlave(IMedia.Slave.Type.Subtitle, Uri.fromFile(new File(path)), true);
        }
        return false;
    }

    public void setRate(float rate) {

        if (mMediaPlayer != null) {
            mMediaPlayer.setRate(rate);
        }
    }

    /**
     * Receives width, height and orientation of a video track once getWH finds one.
     */
    public interface MediaPlayerWHChangeCallBack {
        public void onMediaPlayerWHChange(int width, int height, int orientation);
    }

    private MediaPlayerWHChangeCallBack mMediaPlayerWHChangeCallBack = null;

    public void setMediaPlayerWHChangeCallBack(MediaPlayerWHChangeCallBack callBack) {
        mMediaPlayerWHChangeCallBack = callBack;
    }

    /**
     * 0 until getWH finds a video track; with several video tracks the last one's size remains.
     */
    private int mMediaPlayerWidth = 0;
    private int mMediaPlayerHeight = 0;

    /**
     * Walks every track of the current Media and, for each video track, stores its size and
     * notifies the callback, so several video tracks give several calls.
     */
    private synchronized void getWH() {
        if (mMedia != null) {
            int count = mMedia.getTrackCount();
            for (int i = 0; i < count; ++i) {
                IMedia.Track track = mMedia.getTrack(i);
                if (track == null) continue;
                if (track.type == IMedia.Track.Type.Video) {
                    IMedia.VideoTrack vid = (IMedia.VideoTrack) track;
                    mMediaPlayerWidth = vid.width;
                    mMediaPlayerHeight = vid.height;
                    if (mMediaPlayerWHChangeCallBack != null) {
                        mMediaPlayerWHChangeCallBack.onMediaPlayerWHChange(mMediaPlayerWidth, mMediaPlayerHeight, vid.orientation);
                    }
                }
            }
        }
    }

    public int getMediaplayerHeight() {
        return mMediaPlayerHeight;
    }

    public int getMediaplayerWidth() {
        return mMediaPlayerWidth;
    }

    private void fun() {
        IMedia media = mMediaPlayer.getMedia();
        for (int i = 0; i < media.getTrackCount(); i++) {
            IMedia.Track mediaTrack = media.getTrack(i);
            if (mediaTrack == null)
                continue;
            if ((mediaTrack.type) == IMedia.Track.Type.Video) {
                IMedia.VideoTrack videoTrack = (IMedia.VideoTrack) mediaTrack;
            }
        }
    }

    private float mAspectRatio = 0.0f;

    /**
     * Keys other than back, volume, menu and the call keys are handled only while a controller is
     * attached. Headset hook, play/pause and space toggle playback, play only starts, and stop and
     * pause both just pause. Other keys, or any exception such as one from a null player, fall
     * through to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            boolean playing = mMediaPlayer.isPlaying();
            boolean isKeyCodeSupported = keyCode != KeyEvent.KEYCODE_BACK &&
                    keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
                    keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
                    keyCode != KeyEvent.KEYCODE_MENU &&
                    keyCode != KeyEvent.KEYCODE_CALL &&
                    keyCode != KeyEvent.KEYCODE_ENDCALL;

            if (isKeyCodeSupported && mMediaController != null) {
                if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                        keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                        keyCode == KeyEvent.KEYCODE_SPACE) {
                    if (playing) {
                        pause();
                    } else {
                        start();
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                    if (!playing) {
                        start();
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                        || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    if (playing) {
                        pause();
                    }
                    return true;
                }
            }
        } catch (Exception e) {

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hides the controller when it is showing and shows its default view otherwise; nothing
     * happens without a controller.
     */
    private void toggleMediaControlsVisiblity() {
        if (mMediaController != null && mMediaController.isShowing()) {
            mMediaController.hide();
        } else if (mMediaController != null && !mMediaController.isShowing()) {
            mMediaController.showDefault();
        }
    }

    /**
     * Sizes the view from the screen, with width and height swapped to match
     * VideoViewLocal.portraitMode. Mode 2 fills the screen; other modes fit the video ratio, using
     * aspectRatio when above 0.01 and mVideoAspectRatio otherwise. Example: a 1920x1080 screen
     * with ratio 1.333 gives 1440x1080; with ratio 2.35 it gives 1920x817.
     */
    public void setVideoLayout(int layoutMode, float aspectRatio) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        Pair<Integer, Integer> dis = DisplayUtils.getScreenSize(mContext);
        int W = dis.first;
        int H = dis.second;

        int temp;
        if (VideoViewLocal.portraitMode ? W > H : H > W) {
            temp = W;
            W = H;
            H = temp;
        }

        boolean sar_match = false;
        if (layoutMode == 2) {
            sar_match = true;
        }

        float screenAr = (float) W / (float) H;

        float videoAr;
        if (aspectRatio > 0.01f) {
            videoAr = aspectRatio;
        } else {
            videoAr = mVideoAspectRatio;
        }


        mSurfaceHeight = mVideoHeight;
        mSurfaceWidth = mVideoWidth;

        lp.width = !sar_match && !(screenAr < videoAr) ? (int) (H * videoAr) : W;
        lp.height = !sar_match && !(screenAr > videoAr) ? (int) (W / videoAr) : H;

        setLayoutParams(lp);
        SurfaceHolder lph = getHolder();
        // The surface buffer is fixed to the video's pixel size, while the layout params decide
        // its on-screen size.
        lph.setFixedSize(mSurfaceWidth, mSurfaceHeight);

        // Later updateVideoSurfaces and changeMediaPlayerLayout calls use this mode.
        CURRENT_SIZE = layoutMode;
        mAspectRatio = aspectRatio;
    }

    public float getVideoAspectRatio() {
        return mVideoAspectRatio;
    }

    /**
     * Records the surface size whenever the holder reports a change.
     */
    private SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            mSurfaceWidth = w;
            mSurfaceHeight = h;
            boolean hasValidSize = (mVideoWidth == w && mVideoHeight == h);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };

    /**
     * The key is the md5 of VideoViewLocal.buildCacheKey(curPlayPath); deleting before inserting
     * keeps one entry per key, holding the current position in milliseconds.
     */
    public void savePosition() {
        String md5 = Utils.md5(VideoViewLocal.buildCacheKey(curPlayPath));
        PositionDatabase.getInstance(KKApplication.getInstance()).delete(md5);
        PositionEntry entry = new PositionEntry(md5, getCurrentPosition());
        PositionDatabase.getInstance(KKApplication.getInstance()).insert(entry);
    }

    public void setNotificationPlayNextOrPreCallBack(NotificationPlayNextOrPreCallBack mNotificationPlayNextOrPreCallBack) {
        this.mNotificationPlayNextOrPreCallBack = mNotificationPlayNextOrPreCallBack;
    }

    public void playPre() {
        if (mNotificationPlayNextOrPreCallBack != null) {
            mNotificationPlayNextOrPreCallBack.onPlayPre();
        }
    }

    public void playClose() {
        if (mNotificationPlayNextOrPreCallBack != null) {
            mNotificationPlayNextOrPreCallBack.onClose();
        }
    }

    public void playNext() {
        if (mNotificationPlayNextOrPreCallBack != null) {
            mNotificationPlayNextOrPreCallBack.onPlayNext();
        }
    }

    /**
     * One runnable is reused for every long press; it reposts itself every mLongFFRunnableDelay
     * milliseconds, 500 by default.
     */
    private LongFFRunnable mLongFFRunnable = null;
    private int mLongFFRunnableDelay = 500;

    //isNext:向前还是向后快进
    //keydown:是keyup,还是keydown
    public void fastNextOrPre(Handler handler, boolean isNext, boolean keydown, FastNextOrPreCallBack back) {
        // The runnable is bound to the handler given on the first call, and later calls remove it
        // from the handler they are given, so callers must pass the same handler every time.
        if (mLongFFRunnable == null) {
            mLongFFRunnable = new LongFFRunnable(handler);
        } else {
            handler.removeCallbacks(mLongFFRunnable);
        }
        // Key up cancels any repeating step and makes one final step with no extra seconds; key
        // down resets the extra seconds and starts the repeating runnable.
        if (!keydown) {
            fastNextOrPreIml(isNext, 0);
            if (back != null) {
                back.doCallback(isNext);
            }
        } else {
            mLongFFRunnable.setKeyArrow(isNext, back);
            handler.post(mLongFFRunnable);
        }
    }

    /**
     * Each run adds 5 s to the step, up to 180 s, performs a fast seek, reports it and reposts
     * itself until fastNextOrPre cancels it. Example: with an interval of 10 while playing, the
     * steps are 17, 22, 27 s and so on, reaching 192 s from the 36th run.
     */
    private class LongFFRunnable implements Runnable {
        private int addSec = 0;//从0秒开始
        private Handler handler = null;
        private boolean mIsNext;
        private FastNextOrPreCallBack callBack = null;

        public LongFFRunnable(Handler handler) {
            this.handler = handler;
        }

        public void setKeyArrow(boolean isNext, FastNextOrPreCallBack callBack) {
            addSec = 0;
            mIsNext = isNext;
            this.callBack = callBack;
        }

        @Override
        public void run() {
            if (addSec < 180) {//最多180秒
                addSec = addSec + 5;//每次增加5秒
            }
            if (addSec > 180) addSec = 180;
            fastNextOrPreIml(mIsNext, addSec);
            if (callBack != null) {
                callBack.doCallback(mIsNext);
            }
            handler.postDelayed(mLongFFRunnable, mLongFFRunnableDelay);
        }
    }

}
