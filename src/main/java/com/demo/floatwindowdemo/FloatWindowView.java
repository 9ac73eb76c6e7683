/*
 * Floating video player hosted as a WindowManager overlay view. The constructor reads playback
 * preferences, sizes the VideoView to the display width and the given aspect ratio, wires the
 * MediaControllerView callbacks, sets the video path and seeks to a position saved per path.
 * Touches go first to a GestureDetector that drags the window, toggles the controller and toggles
 * play/pause on double tap. Moving to another file goes through FloatWindowController, which
 * removes this window and shows a new one, so per-window state does not carry over. setParams must
 * supply the window's LayoutParams before any drag or resize.
 */
package com.demo.floatwindowdemo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.xx.newplayer.R;
import com.kk.xx.player.OnZoomOutClickListener;
import com.kk.xx.player.KKApplication;
import com.kk.xx.player.MediaControllerView;
import com.kk.xx.player.OnExitClickListener;
import com.kk.xx.player.OnNextClickListener;
import com.kk.xx.player.OnPreviousClickListener;
import com.kk.xx.player.OnScaleClickListener;
import com.kk.xx.player.PlayerSettingsDialog;
import com.kk.xx.player.OnZoomInClickListener;
import com.kk.xx.player.ScreenStatusReceiver;
import com.kk.xx.player.Utils;
import com.kk.xx.player.VideoViewLocal;
import com.kk.xx.position.PositionDatabase;
import com.kk.xx.position.PositionEntry;

import java.util.ArrayList;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.media.VideoView;

public class FloatWindowView extends LinearLayout {

    /**
     * Shared static size of the video area in pixels. The constructor, the size callback and
     * changeSize rewrite it, and updateWindowLayout reads it to size the window.
     */
    public static int windowWidth;
    public static int windowHeight;

    private String videoSize = "0";//视频尺寸
    /**
     * Width in tenths of the display width. changeSize keeps it within 2..10 and the rotation
     * callback sets it to 3. At 2 or less, updateWindowLayout uses getMinMarginTop instead of
     * getStatusBarHeight for the extra height.
     */
    private int sizeStep = 10;
    /**
     * -1 means no exit press has happened yet, so the first press always shows the confirm toast.
     */
    private long lastBackPressTime = -1;
    private int audioTrackIndex;
    private int subTrackIndex;
    private int audioChannelIndex;


    /**
     * 用于更新小悬浮窗的位置
     */
    private WindowManager.LayoutParams layoutParams;

    /**
     * 用于显示小悬浮窗
     */
    private WindowManager windowManager;

    private Context context;
    private MediaControllerView mediaController;
    private Handler handler;
    private float aspectRatio;

    /**
     * Raw screen position of the finger and its offset inside the view. updateWindowLayout places
     * the window at raw minus offset, so the touched point stays under the finger.
     */
    private float touchRawX;
    private float touchRawY;
    private float downRawX;
    private float downRawY;
    private float touchOffsetX;
    private float touchOffsetY;

    private ArrayList<String> playlist = new ArrayList<>();
    private String currentPath;

    private GestureDetector gestureDetector = null;

    private String hardwareDecodeMode = "-1";
    private boolean loopPlaylist = false;
    private boolean playNextEnabled = false;
    private float playSpeed = 1;
    private float audioAmplify = 1;
    private boolean loopFolder = false;
    private boolean screenOffPlaying = false;
    private boolean hasPlaylist = true;

    private VideoView videoView;
    private TextView subtitleView;

    public FloatWindowView(final Handler handler, final Context context, final String videoPath, float aspectRatio, int audioTrackIndex, int subTrackIndex, int audioChannelIndex) {
        super(context);
        this.handler = handler;
        this.audioTrackIndex = audioTrackIndex;
        this.subTrackIndex = subTrackIndex;
        this.audioChannelIndex = audioChannelIndex;
        this.aspectRatio = aspectRatio;
        this.context = context;
        currentPath = videoPath;
        Utils.setLastPlayPath(currentPath);
        // The playlist comes from the folder of videoPath; navigation finds currentPath in it by
        // equality.
        playlist = VideoViewLocal.listVideosInSameFolder(videoPath);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        View view = LayoutInflater.from(context).inflate(R.layout.float_window_small, this);
        // getStatusBarHeight returns 0, so no top padding is applied.
        view.setPadding(0, getStatusBarHeight(), 0, 0);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
        hardwareDecodeMode = sharedPref.getString("key_hardward_decode_vlc", "-1");
        playNextEnabled = sharedPref.getBoolean("key_play_next", true);
        // Speed and volume preferences are stored as indices and turned into values by
        // PlayerSettingsDialog.getParamValue; the default indices are 7 and 0.
        playSpeed = PlayerSettingsDialog.getParamValue(PlayerSettingsDialog.ParamType.SPEED, sharedPref.getInt("key_play_speed_vlc", 7));
        audioAmplify = PlayerSettingsDialog.getParamValue(PlayerSettingsDialog.ParamType.AUDIO, sharedPref.getInt("key_play_audio_vlc", 0));
        loopPlaylist = sharedPref.getBoolean("key_play_loop", false);
        loopFolder = sharedPref.getBoolean("key_play_loop_floder", false);
        videoSize = sharedPref.getString("video_size", "0");
        screenOffPlaying = sharedPref.getBoolean("key_screen_off_playing", false);

        subtitleView = findViewById(R.id.subTitle);
        subtitleView.setVisibility(GONE);
        videoView = findViewById(R.id.player_surface);

        // A transparent surface format with Z order on top places the video surface above the
        // window itself.
        videoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        videoView.setZOrderOnTop(true);

        ScreenStatusReceiver.videoView = videoView;
        ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
        // The initial size is the full display width, with the height taken from the aspect ratio.
        // For example, width 1080 with ratio 1.9 gives 568 pixels (568.4 truncated).
        layoutParams.width = FloatWindowView.windowWidth = windowManager.getDefaultDisplay().getWidth();
        layoutParams.height = FloatWindowView.windowHeight = (int) (layoutParams.width / aspectRatio);
        videoView.setLayoutParams(layoutParams);

        videoView.setOnPreparedListener(new VideoView.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.setAudioAmplify(audioAmplify);
                // -99 means the track is left as the player chose; playPath passes -99 for every
                // later file. If the call returns false, the track is tried once more from a
                // background thread after two seconds, and a second failure is not reported.
                if (audioTrackIndex != -99) {
                    if (!videoView.setAudioTrack(audioTrackIndex)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(2000);
                                    videoView.setAudioTrack(audioTrackIndex);
                                } catch (Exception e) {

                                }
                            }
                        }).start();
                    }
                }
                // The same -99 rule and single delayed retry apply to the subtitle track.
                if (subTrackIndex != -99) {
                    if (!videoView.setSubTrack(subTrackIndex)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(2000);
                                    videoView.setSubTrack(subTrackIndex);
                                } catch (Exception e) {

                                }
                            }
                        }).start();
                    }
                }
            }
        });

        videoView.setOnCompletionListener(new VideoView.OnCompletionListener() {
            @Override
            public void onCompletion() {
                // Either way playback is rewound. With play-next enabled, playNextItem chooses
                // what comes next; otherwise the window is removed.
                if (playNextEnabled) {
                    videoView.seekTo(0);
                    playNext();
                } else {
                    videoView.seekTo(0);
                    FloatWindowController.removeWindow(context);
                }
            }
        });

        mediaController = new MediaControllerView(context, true, true, this, false);
        videoView.setMediaPlayerWHChangeCallBack(new VideoView.MediaPlayerWHChangeCallBack() {
            @Override
            public void onMediaPlayerWHChange(int w, int h, int degree) {
                // Zero sizes are ignored. For example, 1920x1080 with degree 6 on a 1080-wide
                // display gives ratio 0.5625, width 324 (three tenths) and height 576. It also
                // sets sizeStep to 3, so later zoom steps start from there.
                if (w > 0 && h > 0) {
                    // rotations 5 and 6 swap width and height
                    float newRatio = degree == 5 || degree == 6 ? h * 1F / w : w * 1F / h;
                    FloatWindowView.this.aspectRatio = newRatio;

                    ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
                    layoutParams.width = FloatWindowView.windowWidth = windowManager.getDefaultDisplay().getWidth();
                    if (degree == 5 || degree == 6) {
                        sizeStep = 3;
                        layoutParams.width = FloatWindowView.windowWidth = windowManager.getDefaultDisplay().getWidth() * 3 / 10;
                    }
                    layoutParams.height = FloatWindowView.windowHeight = (int) (layoutParams.width / newRatio);
                    videoView.setLayoutParams(layoutParams);
                    videoView.invalidate();
                    // Applies the new size to the overlay window itself; this needs setParams to
                    // have run.
                    updateWindowLayout();
                }
            }
        });
        // hardwareDecodeMode, videoSize and playSpeed come from the preferences read above.
        videoView.setVideoPath(videoPath, hardwareDecodeMode, null, videoSize, playSpeed);

        videoView.setMediaController(mediaController);
        // The start position is looked up under the md5 of currentPath's cache key, the same key
        // writePosition writes.
        videoView.seekTo(getSavedPosition(context));
        mediaController.setPlayFFCallBack(new MediaControllerView.VideoPlayFfCallback() {
            @Override
            public void onPlayFf(boolean isBackFast, boolean isLongTouch) {
                try {
                    videoView.fastNextOrPre(handler, !isBackFast, isLongTouch, null);
                } catch (Exception e) {

                }
            }
        });
        mediaController.setPlayScaleCallBack(new OnScaleClickListener() {
            @Override
            public void onScaleClick() {
                // The full-screen player is opened only when removeWindow reports true. It
                // receives the original path and track choices under the player's extra keys.
                if (FloatWindowController.removeWindow(context)) {
                    Intent intent = new Intent(context, VideoViewLocal.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("data.Extra.path", videoPath);
                    intent.putExtra("data.Extra.audio.track.index", audioTrackIndex);
                    intent.putExtra("data.Extra.sub.title.index", subTrackIndex);
                    intent.putExtra("data.Extra.audio.channedl", audioChannelIndex);
                    context.startActivity(intent);
                }
            }
        });
        mediaController.setPlayZoomOutCallBack(new OnZoomOutClickListener() {
            @Override
            public void onZoomOutClick() {

                zoomOut();
            }
        });
        mediaController.setPlayZoomInCallBack(new OnZoomInClickListener() {
            @Override
            public void onZoomInClick() {
                zoomIn();
            }
        });
        mediaController.setPlayExitCallBack(new OnExitClickListener() {
            @Override
            public void onExitClick() {
                // Exit needs two presses within two seconds. The first shows a confirm toast and
                // records the time; the second removes the window.
                if (System.currentTimeMillis() - lastBackPressTime > 2000L) {
                    Toast.makeText(FloatWindowView.this.context, FloatWindowView.this.context.getString(R.string.confirm_back), Toast.LENGTH_SHORT).show();
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    FloatWindowController.removeWindow(context);
                }
            }
        });
        mediaController.setPlaySpeedChangeCallback(new MediaControllerView.VideoPlaySpeedChangeCallback() {
            @Override
            public void onSpeedChanged(float newSpeedValue) {
                playSpeed = newSpeedValue;
                videoView.setRate(playSpeed);
            }
        });
        mediaController.setPlayPreCallBack(new OnPreviousClickListener() {
            @Override
            public void onPreviousClick() {
                // Previous and next run only if a neighbour exists in the playlist or folder
                // looping is on; otherwise a toast says the end was reached.
                if (hasPlaylist) {
                    String prePath = getPrePlayPath();
                    if (prePath != null || loopFolder) {
                        playPrevious();
                    } else {
                        Toast.makeText(FloatWindowView.this.context, R.string.already_first, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        mediaController.setPlayNextCallBack(new OnNextClickListener() {
            @Override
            public void onNextClick() {
                if (hasPlaylist) {
                    String nextPath = getNextPlayPath();
                    if (nextPath != null || loopFolder) {
                        playNext();
                    } else {
                        Toast.makeText(FloatWindowView.this.context, R.string.already_last, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // onDown records where the finger lands and onScroll moves the window. A single tap
        // toggles the controller, and a double tap toggles play/pause unless the screen is locked.
        // A fling is consumed, so it does nothing.
        gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return super.onSingleTapUp(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                touchRawX = e2.getRawX();
                touchRawY = e2.getRawY() - getStatusBarHeight();
                updateWindowLayout();
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                super.onShowPress(e);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Offset of the finger inside this view; when the controller is showing, the
                // window origin is subtracted as well.
                touchOffsetX = e.getX();
                touchOffsetY = e.getY();
                if (mediaController != null && mediaController.isShowing()) {
                    touchOffsetX -= FloatWindowView.this.layoutParams.x;
                    touchOffsetY -= FloatWindowView.this.layoutParams.y;
                }
                downRawX = e.getRawX();
                downRawY = e.getRawY() - getStatusBarHeight();
                touchRawX = e.getRawX();
                touchRawY = e.getRawY() - getStatusBarHeight();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mediaController != null && !MediaControllerView.isScreenLocked()) {
                    mediaController.togglePlayPause();
                    return true;
                }
                return super.onDoubleTap(e);

            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return super.onDoubleTapEvent(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mediaController != null && !mediaController.isShowing()) {
                    mediaController.showControl(0);
                } else if (mediaController != null && mediaController.isShowing()) {
                    mediaController.hide();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return true;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Until the detector exists, every touch returns false. After that, children only see
        // events the detector did not consume.
        if (gestureDetector == null) {
            return false;
        }

        boolean handled = gestureDetector.onTouchEvent(ev);
        if (!handled) {
            return super.dispatchTouchEvent(ev);
        }
        return handled;
    }

    public void setParams(WindowManager.LayoutParams params) {
        layoutParams = params;
    }

    /**
     * Moves and resizes the overlay from the touch fields and the static size. For example, a
     * finger at raw (500, 800) with offset (100, 50) puts the window at (400, 750).
     */
    private void updateWindowLayout() {
        layoutParams.x = (int) (touchRawX - touchOffsetX);
        layoutParams.y = (int) (touchRawY - touchOffsetY);
        layoutParams.width = windowWidth;
        layoutParams.height = windowHeight + getStatusBarHeight();
        if (sizeStep <= 2) {
            layoutParams.height = windowHeight + getMinMarginTop();
        }
        setParams(layoutParams);
        requestLayout();
        invalidate();
        windowManager.updateViewLayout(this, layoutParams);
    }

    private int getStatusBarHeight() {
        return 0;
    }


    /**
     * 动态获取到 通知栏 的高度
     */
    private int getMinMarginTop() {
        try {
            // Reads the platform's internal status_bar_height dimension by reflection; any failure
            // is logged and the result falls back to 100 pixels.
            Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
            Object dimen = dimenClass.newInstance();
            int resId = Integer.parseInt(dimenClass.getField("status_bar_height").get(dimen).toString());
            return getResources().getDimensionPixelSize(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 100;
    }

    private void playNext() {
        playNextItem(false);
    }

    /**
     * firstOne starts from the first playlist entry and closes the window if the list is empty.
     * Otherwise loopPlaylist repeats currentPath, or else the next entry is used. At the end of
     * the list, folder looping restarts from the first entry by recursing once; without it the
     * window closes. Example: [a, b, c] at c with loopFolder goes to a.
     */
    private void playNextItem(boolean firstOne) {
        if (!hasPlaylist) {
            return;
        }
        String playPath = null;
        if (firstOne) {
            playPath = playlist.isEmpty() ? null : playlist.get(0);
            if (playPath == null) {
                FloatWindowController.removeWindow(context);
                return;
            }
        } else if (loopPlaylist) {
            playPath = currentPath;
        } else {
            playPath = getNextPlayPath();
        }
        if (playPath != null) {
            playPath(playPath);
        } else if (loopFolder) {
            playNextItem(true);
        } else {
            FloatWindowController.removeWindow(context);
        }
    }

    private void playPrevious() {
        playPreviousItem(false);
    }

    /**
     * With no previous entry it wraps to the last one, whatever loopFolder is; an empty list does
     * nothing. The previous button only calls this when a previous entry exists or loopFolder is
     * on.
     */
    private void playPreviousItem(boolean lastOne) {
        if (hasPlaylist) {
            String playPath = null;
            if (lastOne) {
                playPath = playlist.isEmpty() ? null : playlist.get(playlist.size() - 1);
                if (playPath == null) {
                    return;
                }
            } else {
                playPath = getPrePlayPath();
            }
            if (playPath != null) {
                playPath(playPath);
            } else {
                playPreviousItem(true);
            }
        }
    }

    /**
     * Index-based lookup: with [a, b, c], b gives c and c gives null. A currentPath missing from
     * the list also gives null.
     */
    private String getNextPlayPath() {
        if (currentPath != null) {
            int currentIndex = playlist.indexOf(currentPath);
            if (currentIndex != -1 && ++currentIndex < playlist.size()) {
                return playlist.get(currentIndex);
            }
        }
        return null;
    }

    /**
     * Mirror of getNextPlayPath: with [a, b, c], b gives a and a gives null.
     */
    private String getPrePlayPath() {
        if (currentPath != null) {
            int currentIndex = playlist.indexOf(currentPath);
            if (currentIndex != -1 && --currentIndex >= 0) {
                return playlist.get(currentIndex);
            }
        }
        return null;
    }

    /**
     * Switches files by replacing the whole window through the controller with ratio 1.9 and -99
     * tracks. The new view therefore keeps the player's default tracks and audio channel 0. Errors
     * are swallowed.
     */
    private void playPath(String newPlayPath) {
        try {
            FloatWindowController.removeWindow(context);
            FloatWindowController.showFloatWindow(context, newPlayPath, 1.9F, false, -99, -99, 0);
        } catch (Exception e) {

        }
    }

    private long getSavedPosition(Context context) {
        String key = Utils.md5(VideoViewLocal.buildCacheKey(currentPath));
        return PositionDatabase.getInstance(KKApplication.getInstance()).queryTime(key);
    }

    private void zoomIn() {
        changeSize(true);
    }

    private void zoomOut() {
        changeSize(false);
    }

    /**
     * Zoom in lowers the step and zoom out raises it, each wrapping within 2..10: going in past 2
     * jumps to 10, and going out past 10 jumps to 2. Example: step 10 zoomed in becomes 9, so a
     * 1080-wide display gives width 972 and, at ratio 1.9, height 511.
     */
    private void changeSize(boolean bigger) {

        if (bigger) {
            sizeStep--;
            if (sizeStep < 2) {
                sizeStep = 10;
            }
        } else {
            sizeStep++;
            if (sizeStep > 10) {
                sizeStep = 2;
            }
        }

        int newWidth = windowManager.getDefaultDisplay().getWidth();

        ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
        layoutParams.width = FloatWindowView.windowWidth = sizeStep * newWidth / 10;
        layoutParams.height = FloatWindowView.windowHeight = (int) (layoutParams.width / aspectRatio);
        videoView.setLayoutParams(layoutParams);
        // Sets the surface buffer to the same size as the view.
        videoView.getHolder().setFixedSize(FloatWindowView.windowWidth, FloatWindowView.windowHeight);

        updateWindowLayout();
    }

    /**
     * Nothing is saved or stopped when the duration is 0. A position equal to the duration is
     * stored as 0, so the next open starts at the beginning; any other position is stored as is.
     */
    public void savePlaybackState() {
        long duration = videoView.getDuration();
        if (duration == 0L) {
            return;
        }
        long position = videoView.getCurrentPosition();
        if (position == duration) {
            clearSavedPosition();
        } else {
            savePosition();
        }
        if (videoView != null) {
            videoView.stop();
        }
    }

    private void clearSavedPosition() {
        writePosition(0L);
    }

    /**
     * Deleting before inserting replaces any earlier entry under the same key.
     */
    private void writePosition(long position) {
        String key = Utils.md5(VideoViewLocal.buildCacheKey(currentPath));
        PositionDatabase.getInstance(KKApplication.getInstance()).delete(key);
        PositionDatabase.getInstance(KKApplication.getInstance()).insert(new PositionEntry(key, position));
    }

    private void savePosition() {
        writePosition(videoView.getCurrentPosition());
    }
}
