/*
 * Plays a local file, a web URL or an intent URI through a LibVLC-backed VideoView, and wires a
 * MediaControllerView, touch gestures and mappable keys to seeking, volume, brightness, speed, A-B
 * looping and track selection. onCreate reads preferences, loadPlayerOptions picks the source from
 * the intent and installs every controller and player callback, and startPlayback hands the source
 * to the view. restartPlayback writes the current state into the intent extras and calls recreate,
 * so the next onCreate and onResume pick that state up. The lifecycle methods save and restore the
 * playback position in a database keyed by file. onStop releases the player, switches to
 * audio-only playback with a notification, or opens a floating window, depending on home-key flags
 * set by two broadcast receivers. A draggable block view is placed, toggled and persisted through
 * shared preferences.
 */
package com.kk.xx.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.demo.floatwindowdemo.FloatWindowController;
import com.demo.floatwindowdemo.NullServices;
import com.kk.scan.ExtensionChecker;
import com.kk.scan.MediaScanner;
import com.kk.xx.brightness.BrightnessUtils;
import com.kk.xx.control.VolumeUtils;
import com.kk.xx.history.HistoryItem;
import com.kk.xx.history.HistoryManager;
import com.kk.xx.newplayer.R;
import com.kk.xx.position.PositionDatabase;
import com.kk.xx.position.PositionEntry;
import com.kk.xx.media.MediaStoreHelper;
import com.kk.xx.media.MediaItem;
import com.kk.xx.upnp.KxDeviceListDialogFragment;
import com.kk.xx.upnp.NetworkAddressProvider;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.media.VideoView;

// Local media player screen: controls, gesture handling, track selection, notifications, and overlay playback.
public class VideoViewLocal extends BasePlayActivity{
	/**
	 * Fragment tag used by onDlnaClick to find and remove an earlier device-list dialog before
	 * showing a new one.
	 */
	private final String dialogTag = "dialog";
	private MediaControllerView mController;

	private VideoView mVideoView;

	/**
	 * Chosen on the first scroll of a touch, while mTouchOnDown is set, and reset to GESTURE_NONE
	 * on ACTION_UP, so one drag keeps adjusting a single thing even if the finger drifts onto the
	 * other axis.
	 */
	private GestureMode mGestureTag = GestureMode.GESTURE_NONE;
	private Uri mUri;
	/**
	 * Length in seconds of a fixed A-B window; 0 selects manual marking, where one press sets A
	 * and the next sets B. loadPlayerOptions raises 1 or 2 to 3.
	 */
	public static int mAbInterval;
	/**
	 * With a fixed window, true makes the current position B and places A mAbInterval seconds
	 * earlier; false makes the current position A.
	 */
	public static boolean mAbEndCurrent;
	/**
	 * Sibling videos of the opened file, in the form collectVideoList returns; getNextPath and
	 * getPreviousPath look up mPath in it by equality.
	 */
	private ArrayList<String> mFileList = new ArrayList<String>();
	/**
	 * True only when the screen was opened with a file path, so only then do next, previous and
	 * folder looping step through mFileList.
	 */
	private boolean mHaveList = false;
	private String mPath = null;
	private String mIntentPath;
	private boolean mIsStream = false;
	private AlertDialog mSubTitleDlg = null;
	private PlayerSettingsDialog mMediaOptsDlg = null;

	private float mCurrentSpeed = 1.0f;
	private float mAudioAmp = 1.0f;
	private String mUrl;
	/**
	 * -99 means no track has been chosen: onPrepared leaves the player's default track, and
	 * onMenuClick replaces -99 with the track currently playing.
	 */
	private int mAudioIndex = -99;
	private int mSubIndex = -99;
	private int mAudioChannel = 0;
	/**
	 * Saved positions for sources without a file path, which have no database key. Being static,
	 * they outlive the recreate done by restartPlayback while the process lives.
	 */
	private static long lastTimeNoPath;
	private static long lastTimeStream;
	/**
	 * Brightness percentage, 0 to 100, or -1 before it is first read. Static so
	 * initGestureAndViews can apply it again after a recreate.
	 */
	private static int mSaveBrightness = -1;
	private DisplayMetrics mDisplayMetrics;

	private TextView mSubTitle;

	private String mOriText;
	private boolean mOrientationLocked;
	private int mMaxVolume;
	private TextView mBrightTextView;
	private TextView mVolumeTextView;
	private SeekBar mBrightSeekBar;
	private SeekBar mVolumeSeekBar;
	private SeekBar mTimeSeekBar;
	private ImageView mSpeedImage;
	private TextView mSpeedTimeText;
	private FrameLayout mBrightLayout;
	private FrameLayout mVolumeLayout;
	private FrameLayout mSpeedLayout;
	/**
	 * Current music-stream volume in device steps, 0 to mMaxVolume; gestures and keys change this
	 * value and then push it to VolumeUtils.
	 */
	private int mVolumeLevel = -1;
	/**
	 * Pixels of vertical drag per brightness step and of horizontal drag per seek step, each one
	 * hundredth of a display side, set in initGestureAndViews.
	 */
	private int mIntervalUnit;
	private int mIntervalXUnit;
	private SystemDialogReceiver mHomeKeyReceiver;
	private KeyClickHelper mKeyClickHelper;

	private VideoView.FastNextOrPreCallBack mFastNextCallback = null;
	private boolean mLoopPlay = false;
	private boolean mLoopPlayFolder = false;
	private String mEnableHardWardDecode = "-1";
	private boolean mPlayNext = false;
	private boolean mFastPlayMode = false;
	/**
	 * Seconds moved per seek step of a horizontal drag; fast play mode raises it to at least 10.
	 */
	public static int mFastPlayInterval;

	private String mVideoSize = "0";
	private boolean mScreenOffPlay = false;
	/**
	 * Static so the chosen orientation survives recreate and is known to floating-window and
	 * screen-size code.
	 */
	public static boolean portraitMode;
	/**
	 * Home-key behaviour from preferences: "1" opens the floating window, "2" keeps audio playing
	 * in the background with a notification, other values let onStop release the player.
	 */
	private String mHomeFun = "0";
	private boolean mVolumeGestureDisabled = false;
	private boolean mBrightnessGestureDisabled = false;
	private boolean mVolumeKeyFF = false;
	private boolean speedLayoutDisable = false;
	private boolean mDoubleClickFF = false;

	public static MediaProjectionManager mediaProjectionManager;
	private MediaProjection mediaProjection = null;
	private static final int SCREEN_SHOT_RECORD_REQUEST_CODE = 1235;
	public static Intent screenCaptureIntent;
	public static int screenShotWidth;
	public static int screenShotHeight;
	public static int screenCaptureResultCode;

	/**
	 * Request code that lets onActivityResult tell the overlay-permission settings screen from the
	 * subtitle picker and the screen capture prompt.
	 */
	private static int overlayRequestCode = 1234;

	/**
	 * Static so the static updateNotification can edit the same RemoteViews; cancelNotification
	 * nulls both, which turns later updateNotification calls into no-ops.
	 */
	private static NotificationManager notificationManager;
	private static String notificationAction;
	public static Notification notification;

	/**
	 * Retries posted by onPrepared when setting a track fails; kept so onDestroy can remove them
	 * from the handler.
	 */
	private Runnable mAudioTrackRetry = null;
	private Runnable mSubTrackRetry = null;
	/**
	 * Set when the screen is leaving on purpose (close, back, restart, end of list). onStop then
	 * releases the player instead of switching to background audio.
	 */
	private boolean destroy = false;

	/**
	 * Set by SystemDialogReceiver and cleared at the end of onStop; together with
	 * isAppInForeground it decides what onStop does.
	 */
	private boolean mHomeKeyPressed = false;

	private boolean mRecentAppsPressed = false;

	/**
	 * True while a long press or the U key has the player at the fast rate, so the next release or
	 * U press knows to restore mCurrentSpeed.
	 */
	private boolean mFastPlaying = false;

	/**
	 * One flag per mappable key, set in onCreate from the key_map_type preference; handleKeyCode
	 * ignores a key whose flag is false and lets the system handle it.
	 */
	private boolean mKeySpace = false;

	private boolean mKeyDpadLeft = false;

	private boolean mKeyDpadRight = false;

	private boolean mKeyDpadUp = false;

	private boolean mKeyDpadDown = false;

	private boolean mKeyRightBracket = false;

	private boolean mKeyLeftBracket = false;

	private boolean mKeyEnter = false;

	private boolean mKeyEquals = false;

	private boolean mKeyH = false;

	private boolean mKeyJ = false;

	private boolean mKeyK = false;

	private boolean mKeyL = false;

	private boolean mKeyU = false;
	private boolean mKeyI = false;
	private boolean mKeyO = false;
	private boolean mKeyP = false;

	/**
	 * Set by onRestart when playback resumes from background audio, so the following onResume does
	 * not seek to the saved position; onResume clears it.
	 */
	private boolean skipResumeOnRestart = false;
	/**
	 * Time of the last onResume. onPause and onDestroy save a position only when at least 2000 ms
	 * have passed since it, and onResume skips its seek when it comes within 2000 ms of the
	 * previous one.
	 */
	private long mLastResumeTime;
	/**
	 * Target position in ms built up during one horizontal drag when not in fast play mode; 0
	 * means not started, and ACTION_UP resets it.
	 */
	private long seekTo = 0;

	private final long PLAYER_PRESS_ON_FOR_UI = 1000;

	private GestureDetector mGestureDetector = null;

	private Handler handler = new Handler();

	/**
	 * Hides all three indicator overlays. showIndicator posts it 1000 ms after each change, and
	 * dispatchTouchEvent runs it at once on ACTION_UP.
	 */
	private Runnable hideIndicatorTask = new Runnable() {
		public void run() {
			mBrightLayout.setVisibility(View.INVISIBLE);
			mVolumeLayout.setVisibility(View.INVISIBLE);
			mSpeedLayout.setVisibility(View.INVISIBLE);

		}
	};

	/**
	 * Set in onDown and cleared after the first onScroll, so the gesture mode is chosen only once
	 * per touch.
	 */
	private boolean mTouchOnDown = false;
	private boolean mLongPressing = false;
	/**
	 * Drag remainders, in pixels, carried between scroll events so that slow drags still add up to
	 * whole seek, brightness and volume steps.
	 */
	private int mDistanceX = 0;
	private int mDistanceBrightnessY = 0;
	private int mDistanceY = 0;
	/**
	 * Set by seekToSecond during a drag; on ACTION_UP outside fast play mode it triggers the
	 * single deferred seek to the time bar's value.
	 */
	private boolean seekedByTime = false;
	/**
	 * Timestamp that limits J-key screenshots to one per 2000 ms.
	 */
	private long lastToggleTime = -1;
	/**
	 * Back must be pressed twice within 2000 ms to leave; this holds the time of the first press.
	 */
	private long backPressedTime = -1;
	private HomeWatcherReceiver mHomeWatcherReceiver = null;

	/**
	 * A and B of the A-B loop in ms, each -1 when unset; mAbRunnable loops only while both are
	 * set.
	 */
	private long mStartTime = -1;
	private long mEndTime = -1;
	/**
	 * Polls once a second; with A = 10000 and B = 20000, a check at 20500 seeks back to 10000.
	 * Because of the one-second poll, playback can run up to about a second past B before the
	 * jump.
	 */
	private Runnable mAbRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				if (mStartTime!= -1 && mEndTime != -1
						&& mVideoView != null) {
					if (mEndTime > mStartTime) {
						if (mVideoView.getCurrentPosition() > mEndTime) {
							mVideoView.seekTo(mStartTime);
						}
					}
				}
			}catch(Throwable ignored){}
			// Removing before posting keeps exactly one pending copy, even though onCreate also
			// posts this runnable.
			handler.removeCallbacks(mAbRunnable);
			handler.postDelayed(mAbRunnable, 1000);
		}
	};

	private float mSavedRate = 1.0f;
	private boolean mFastPlay = false;
	private final String mLogTag = "XXXXP:";
	private DecimalFormat mDecimalFormat = new DecimalFormat("#.0");

	/**
	 * Height in pixels of the block view and whether the feature is on, both read from preferences
	 * in loadPlayerOptions.
	 */
	public static int mBlockOverFlowHeight;
	public static boolean mBlockOverFlowEnable;
	private TextView mBlockOverFlow;

	/**
	 * Margins of the block view after the latest drag move, or -1 when it has not been dragged
	 * since it was last placed; saveDragPosition ignores -1.
	 */
	private int mBlockOverFlowX = -1;
	private int mBlockOverFlowY = -1;

	/**
	 * Times of the last pointer-up and of the last second-finger down, compared by
	 * handlePointerEvent against a 200 ms window.
	 */
	private long prevUpTime;
	private long prevMultiTouchTime;

	/**
	 * Lets other code mark the screen as leaving, so onStop releases the player instead of
	 * continuing in the background.
	 */
	public void markExiting() {
		destroy = true;
	}

	/**
	 * The order is fixed: orientation and window flags are set before super.onCreate and
	 * setContentView, and loadPlayerOptions must run after setContentView because it looks up the
	 * views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppInitializer.getInstance().init(KKApplication.getInstance());

		 SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this); 
		 AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		 // The resource array is the default set, used when the key_map_type preference has never
		 // been saved.
		 Set<String> defaultKeyMaps = new HashSet<String>(
		         Arrays.asList(getResources().getStringArray(R.array.map_key_default_value)));
		 // Retrieve the enabled key mappings, or the default set if none is saved
		 Set<String> finalMaps = preferences.getStringSet("key_map_type", defaultKeyMaps);
		 if (finalMaps.contains("KEYCODE_SPACE")) this.mKeySpace = true;
		 if (finalMaps.contains("KEYCODE_DPAD_LEFT")) this.mKeyDpadLeft = true;
		 if (finalMaps.contains("KEYCODE_DPAD_RIGHT")) this.mKeyDpadRight = true;
		 if (finalMaps.contains("KEYCODE_DPAD_UP")) this.mKeyDpadUp = true;
		 if (finalMaps.contains("KEYCODE_DPAD_DOWN")) this.mKeyDpadDown = true;
		 if (finalMaps.contains("KEYCODE_RIGHT_BRACKET")) this.mKeyRightBracket = true;
		 if (finalMaps.contains("KEYCODE_LEFT_BRACKET")) this.mKeyLeftBracket = true;
		 if (finalMaps.contains("KEYCODE_ENTER")) this.mKeyEnter = true;
		 if (finalMaps.contains("KEYCODE_EQUALS")) this.mKeyEquals = true;
		 if (finalMaps.contains("KEYCODE_H")) this.mKeyH = true;
		 if (finalMaps.contains("KEYCODE_J")) this.mKeyJ = true;
		 if (finalMaps.contains("KEYCODE_K")) this.mKeyK = true;
		 if (finalMaps.contains("KEYCODE_L")) this.mKeyL = true;
		 if (finalMaps.contains("KEYCODE_U")) this.mKeyU = true;
		 if (finalMaps.contains("KEYCODE_I")) this.mKeyI = true;
		 if (finalMaps.contains("KEYCODE_O")) this.mKeyO = true;
		 if (finalMaps.contains("KEYCODE_P")) this.mKeyP = true;


		 // Maximum of the music stream; it bounds the volume seek bar, the volume keys and
		 // getVolumeInterval.
		 mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        mOrientationLocked = preferences
                .getBoolean("play_screen_orientation_disable", false);
        mVideoSize = preferences.getString("video_size", "0");
        mScreenOffPlay = preferences.getBoolean("key_screen_off_playing", false);
        Log.d("","KKKK:mScreenOffPlay:" + mScreenOffPlay);
        mHomeFun = preferences.getString("home_fun", "0");
        mBrightnessGestureDisabled = preferences.getBoolean(
                "key_disable_light", false);
        mVolumeGestureDisabled = preferences.getBoolean(
                "key_disable_volume", false);
		mVolumeKeyFF = preferences.getBoolean("play_setting_volume_key_ff", false);
        speedLayoutDisable = false;
        mDoubleClickFF = preferences.getBoolean("key_double_ff", false);
        // The orientation-lock preference wins over portraitMode, and sensor landscape is used
        // otherwise.
        if (mOrientationLocked) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (portraitMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
		// Window features must be requested before any content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		disableTitleBar();
		super.onCreate(savedInstanceState);
		hideSystemUi(this);



		setContentView(R.layout.videoview);

		// Also resolves mIntentPath from the intent, which the floating-window check below reads.
		loadPlayerOptions();

        Utils.cleanupLegacyPrefs(this);

        // When a floating window is active and a file path was passed, the window is closed and
        // the screen recreated so the next onCreate sees an idle controller. Without a path the
        // user is told to retry. The return skips startPlayback, the A-B poll, the receiver and
        // the key helper; onDestroy copes through its try block and null check.
        if(!FloatWindowController.isIdle()){
            if(mIntentPath !=null) {
                FloatWindowController.close(this);
                restartPlayback(true, false);
            }else {
                Toast.makeText(this, R.string.video_is_playing_try_agagin,Toast.LENGTH_LONG).show();
                FloatWindowController.close(this);
            }
             return;
        }

        startPlayback();


		handler.removeCallbacks(mAbRunnable);
		handler.postDelayed(mAbRunnable, 1000);

        // Records home and recent-apps presses for onStop. It lives from here until onDestroy,
        // while HomeWatcherReceiver is registered in onStart and removed in onStop.
        mHomeKeyReceiver = new SystemDialogReceiver();

        final IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        registerReceiver(mHomeKeyReceiver, filter);


		// Keys listed here go through KeyClickHelper so a click and a long press can be told
		// apart; other keys reach handleKeyCode straight from onKeyDown.
		mKeyClickHelper = new KeyClickHelper(new int[]{KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_DPAD_LEFT,KeyEvent.KEYCODE_DPAD_RIGHT,KeyEvent.KEYCODE_DPAD_UP,KeyEvent.KEYCODE_DPAD_DOWN,KeyEvent.KEYCODE_ENTER,KeyEvent.KEYCODE_EQUALS,
				KeyEvent.KEYCODE_H,KeyEvent.KEYCODE_J,KeyEvent.KEYCODE_U,KeyEvent.KEYCODE_P});
		mKeyClickHelper.setOnKeyClickListener(new KeyClickHelper.OnKeyClickListener() {
			@Override
			public boolean onClick(View v, int keyCode) {
				return handleKeyCode(keyCode);
			}

			@Override
			public boolean onLongClick(View v, int keyCode) {
				return handleKeyLongClick(keyCode);
			}
		});

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The saved block position is stored per orientation, so it is placed again after a
		// rotation.
		if(mBlockOverFlowEnable && isBlockOverFlowShown(this)){
			handleDragging(mBlockOverFlow,null);
		}

	}

	/**
	 * Reads playback preferences, finds the player views, picks the source from the intent (file
	 * path, then web URL, then intent data) and installs all controller and player callbacks.
	 */
	private void loadPlayerOptions() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		mLoopPlay = preferences.getBoolean("key_play_loop", false);
		mLoopPlayFolder = preferences.getBoolean("key_play_loop_floder", false);
		mEnableHardWardDecode = preferences.getString("key_hardward_decode_vlc", "-1");
		// When hardware decoding failed to load, "0" is forced and saved, so later openings use
		// that value from the start.
		if(LibVLC.isLoadHwFailed){
			mEnableHardWardDecode = "0";
			SharedPreferences.Editor editor = preferences
					.edit();
			editor.putString(
					"key_hardward_decode_vlc",
					mEnableHardWardDecode);

			editor.commit();
		}
		mPlayNext = preferences.getBoolean("key_play_next", true);

		// key_ff_mode "0" selects fast play mode, where a drag seeks live; in the other mode the
		// drag only moves the bar and the seek happens on release.
		String temp = preferences.getString("key_ff_mode","1");
		mFastPlayMode = Integer.valueOf(temp) == 0;
		mFastPlayInterval = preferences.getInt("key_fast_interval", 2) ;
		// Stored slider values pass through SeekBarPreference converters before use.
		mFastPlayInterval= SeekBarPreference.addOne(mFastPlayInterval);
		mAbInterval = preferences.getInt("key_ab_interval", 0);
		mAbInterval= SeekBarPreference.identity(mAbInterval);
		// A stored value of 1 becomes 3 seconds; 0 stays 0 and selects manual A-B marking.
		if (mAbInterval > 0 && mAbInterval < 3) {
			mAbInterval = 3;
		}

		mAbEndCurrent = preferences.getBoolean("key_ab_end_flag", true);

		mBlockOverFlowHeight = preferences.getInt("key_block_overflow_height",30);
		mBlockOverFlowHeight= SeekBarPreference.addHundred(mBlockOverFlowHeight);
		mBlockOverFlowEnable = preferences.getBoolean("key_block_overflow_enable",false);

	    mBlockOverFlow = findViewById(R.id.blockOverFlow);

	    // The block is shown only when the feature is on and the last toggle left it visible; the
	    // default for that flag is true.
	    if(mBlockOverFlowEnable && isBlockOverFlowShown(this)) {
            handleDragging(mBlockOverFlow, null);
            mBlockOverFlow.setVisibility(View.VISIBLE);
        }else {
            mBlockOverFlow.setVisibility(View.GONE);
        }

		if (mFastPlayMode) {
			if(mFastPlayInterval < 10) {
				mFastPlayInterval = 10;
			}
		}
		// getParamValue maps the stored slider index to the actual rate and amplification used by
		// the player.
		mCurrentSpeed = PlayerSettingsDialog.getParamValue(PlayerSettingsDialog.ParamType.SPEED,preferences.getInt("key_play_speed_vlc", 7));
		mAudioAmp = PlayerSettingsDialog.getParamValue(PlayerSettingsDialog.ParamType.AUDIO,preferences.getInt("key_play_audio_vlc", 0));
		Log.d("", "kang:mFastPlayInterval=" + mFastPlayInterval
				+ ",mPlaySpeed=" + mCurrentSpeed);

		mVideoView = findViewById(R.id.player_surface);
		// Notification buttons land here. Without a UI (background audio) the next file is loaded
		// in place and the notification title updated; with a UI the screen is recreated. The path
		// goes into the intent either way so a recreate opens it.
		mVideoView.setNotificationPlayNextOrPreCallBack(new VideoView.NotificationPlayNextOrPreCallBack() {

			@Override
			public void onPlayPre() {
				if (mHaveList) {
					String path = getPreviousPath();
					if (path != null) {
						getIntent().putExtra("data.Extra.path", path);
						if (!mVideoView.isHasUI()) {
							updateNotification(VideoViewLocal.this,NotificationReceiver.PlaybackAction.UPDATE_TITLE, path);
							setBackgroundVideo(path);
						}else{
							restartPlayback(false, true);
						}
					}
				}
			}

			@Override
			public void onPlayNext() {
				if (mHaveList) {
					String path = getNextPath();
					if (path != null) {
						getIntent().putExtra("data.Extra.path", path);
						if (!mVideoView.isHasUI()) {
							updateNotification(VideoViewLocal.this,NotificationReceiver.PlaybackAction.UPDATE_TITLE, path);
							setBackgroundVideo(path);
						}else{
							restartPlayback(false, true);
						}
					}
				}
			}

			@Override
			public void onClose() {
				// destroy keeps onStop from moving to background audio while the screen finishes.
				destroy = true;
				cancelNotification();
				finish();
			}
		});
		mSubTitle = findViewById(R.id.subTitle);
		mSubTitle.setVisibility(View.GONE);
		// Static hand-off of the player view to ScreenStatusReceiver.
		ScreenStatusReceiver.videoView=mVideoView;

        // Only a file path gives a playlist, track extras and a database position; URL and
        // intent-data sources are treated as streams.
        mIntentPath = getIntent().getStringExtra("data.Extra.path");
        String webUrl = getIntent().getStringExtra("data.Extra.web.url");

        if (mIntentPath != null) {
			Utils.setLastPlayPath(mIntentPath);
			// Track and channel choices come back through extras written by restartPlayback; -99
			// and 0 are the defaults when absent.
			mAudioIndex = getAudioTrackExtra();
			mSubIndex = getSubTitleExtra();
			mAudioChannel = getChannelExtra();
			mHaveList = true;
			mPath = mIntentPath;
			mFileList = listVideosInSameFolder(mPath);
            // Each opening of a file path adds a history entry stamped with the current time.
            HistoryManager.addHistory(this, new HistoryItem(mIntentPath, String.valueOf(System.currentTimeMillis())));
			mIsStream = false;
        } else if (webUrl != null) {
            mUrl = webUrl;
            mIsStream = true;
        } else{
            mUri = getIntent().getData();
            mIsStream = true;
        }

        // Fills mDisplayMetrics, which the screen-span helpers and the settings dialog below
        // depend on.
        initGestureAndViews();

		mController = new MediaControllerView(this, false, portraitMode, null, mIsStream);

        // System bars are shown while the controller is visible and hidden again with it.
        mController.setOnShownListener(new MediaControllerView.OnShownListener() {
			@Override
			public void onShown() {
				restoreSystemUi(VideoViewLocal.this);
			}
		});
		mController.setOnHiddenListener(new MediaControllerView.OnHiddenListener() {
			@Override
			public void onHidden() {
				hideSystemUi(VideoViewLocal.this);
			}
		});

		// A long press clears the loop. A click with mAbInterval set builds a fixed window around
		// the current position; with mAbInterval 0 the clicks mark A, then B, then clear.
		mController.setABCallBack(new MediaControllerView.VideoPlayAbCallback() {

			@Override
			public void onAbChanged(boolean longClick) {
				if (longClick) {
					mStartTime = -1;
					mEndTime = -1;
					mController.setAbButtonEnable(MediaControllerView.AbState.AB_DISABLE);
				} else {
					if(mAbInterval != 0) {
						if (mStartTime != -1 && mEndTime != -1){
							mStartTime = -1;
							mEndTime = -1;
							mController.setAbButtonEnable(MediaControllerView.AbState.AB_DISABLE);
						}else {
							long time = mVideoView.getCurrentPosition();
							// Needs at least 5 s left. Example: interval 10, position 30000 in a
							// 60000 ms video gives A = 30000, B = 40000; B is capped at duration
							// minus 2000.
							if (!mAbEndCurrent && time <= mVideoView.getDuration() - 5000) {
								mStartTime = time;
								mEndTime = mStartTime + mAbInterval * 1000;
								if (mEndTime > mVideoView.getDuration() - 2000) {
									mEndTime = mVideoView.getDuration() - 2000;
								}
								if (mStartTime != -1 && mEndTime != -1)
									mController.setAbButtonEnable(MediaControllerView.AbState.AB_ENABLE_B);
							} else if (mAbEndCurrent && time >= 5000) {
								mEndTime = time;
								mStartTime = mEndTime - mAbInterval * 1000;
								if (mStartTime <= 2000) {
									mStartTime = 2000;
								}
								if (mStartTime != -1 && mEndTime != -1)
									mController.setAbButtonEnable(MediaControllerView.AbState.AB_ENABLE_B);
							} else {
								Toast.makeText(VideoViewLocal.this, R.string.ab_time_set_start_time_error, Toast.LENGTH_LONG).show();
							}
						}
					}else {
						// First press marks A, capped at 3 s before the end so a B can still
						// follow.
						if (mStartTime == -1 && mEndTime == -1) {
							long time = mVideoView.getCurrentPosition();
							if (mVideoView.getDuration() < 5){
								return;
							}
							if (time >= mVideoView.getDuration() - 3000){
								time = mVideoView.getDuration() - 3000;
							}
							mStartTime = time;
							mController.setAbButtonEnable(MediaControllerView.AbState.AB_ENABLE_A);
						}else if(mStartTime != -1 && mEndTime == -1){
							long time = mVideoView.getCurrentPosition();
							if(time<= mStartTime){
								mStartTime = -1;
								mEndTime = -1;
								mController.setAbButtonEnable(MediaControllerView.AbState.AB_DISABLE);
							}else if(time - mStartTime < 3000){
								mEndTime = time + 3000;
								if(mEndTime > mVideoView.getDuration()){
									mEndTime = mVideoView.getDuration();
								}
								mController.setAbButtonEnable(MediaControllerView.AbState.AB_ENABLE_B);
							}else{
								mEndTime = time;
								mController.setAbButtonEnable(MediaControllerView.AbState.AB_ENABLE_B);
							}
						}else{
							mStartTime = -1;
							mEndTime = -1;
							mController.setAbButtonEnable(MediaControllerView.AbState.AB_DISABLE);
						}

					}
				}
			}
		});

		mController.setPlayFFCallBack(new MediaControllerView.VideoPlayFfCallback() {

			@Override
			public void onPlayFf(boolean back, boolean longClick) {
				try {
					// The back flag is inverted because fastNextOrPre takes a forward flag.
					mVideoView.fastNextOrPre(handler, !back, longClick, mFastNextCallback);
				} catch (Exception ignored) {
				}
			}
		});
		mController.setPlayPreCallBack(new OnPreviousClickListener() {

			@Override
			public void onPreviousClick() {
				// The toast appears only at the first item of a list without folder looping;
				// otherwise playPrevious runs, which can wrap to the last item.
				if (mHaveList && getPreviousPath() == null
						&& !mLoopPlayFolder) {
					Toast.makeText(VideoViewLocal.this, R.string.already_first,
							Toast.LENGTH_SHORT).show();
				} else {
					playPrevious();
				}
			}
		});
		mController.setPlayNextCallBack(new OnNextClickListener() {

			@Override
			public void onNextClick() {
				// Mirrors the previous button: at the last item without folder looping only a
				// toast is shown.
				if (mHaveList && getNextPath() == null && !mLoopPlayFolder) {
					Toast.makeText(VideoViewLocal.this, R.string.already_last,
							Toast.LENGTH_SHORT).show();
				} else {
					playNext();
				}
			}
		});

        mController.setPlayShotCallBack(new OnShotClickListener() {
            @Override
            public void onShotClick() {
                // A true result from requestStoragePermission stops here; capture also needs API
                // 21 for MediaProjection.
                if(MainActivity.requestStoragePermission(VideoViewLocal.this , false , null)){
                    return;
                }
                if (Build.VERSION.SDK_INT >= 21){
                    startScreenCapture();
                }
			}
		});
		mController.setPlayMenuCallBack(new OnMenuClickListener() {
			float prevPlaySpeed;

			@Override
			public void onMenuClick() {
				// Only one settings dialog at a time; a showing dialog is left as it is.
				if (mMediaOptsDlg == null || !mMediaOptsDlg.isShowing()) {
					MediaPlayer.TrackDescription[] audioTracks = mVideoView.getAudioTracks();
					MediaPlayer.TrackDescription[] subTracks = mVideoView.getSubTracks();
					// Unset tracks are replaced with the current ones so the dialog opens with a
					// selection.
					if (mAudioIndex == -99)
						mAudioIndex = mVideoView.getAudioTrack();
					if (mSubIndex == -99)
						mSubIndex = mVideoView.getSubTrack();
					mMediaOptsDlg = new PlayerSettingsDialog(VideoViewLocal.this,mDisplayMetrics.widthPixels,mDisplayMetrics.heightPixels,
							audioTracks, subTracks, mAudioIndex, mSubIndex,
							mAudioChannel, mOriText);
					mMediaOptsDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});
					// Each callback applies speed, amplification and loop flags, then at most one
					// of: a subtitle change, else an audio change, else a decoding-preference
					// change. A track change dismisses the dialog; a decoding change restarts
					// playback at the same time.
					mMediaOptsDlg.setListener(new PlaybackParamsListener() {

						@Override
						public void onParamsChanged(float speed, float amp) {
							try {
								mLoopPlay = mMediaOptsDlg.isPlayLoop();
								mLoopPlayFolder = mMediaOptsDlg
										.isPlayLoopFolder();

								int channel = mMediaOptsDlg.getChannelIndex();
								// The channel is only stored; restartPlayback and the floating
								// window pass it on.
								if (mAudioChannel != channel) {
									mAudioChannel = channel;
								}

								mCurrentSpeed = speed;
								mVideoView.setRate(mCurrentSpeed);

								if (amp != mAudioAmp) {
									mAudioAmp = amp;
									mVideoView.setAudioAmplify(mAudioAmp);
								}

								int index = mMediaOptsDlg.getSubtitleTrackId();

								if (mSubIndex != index) {
									boolean resetSub = mVideoView
											.setSubTrack(index);
									if (resetSub) {
										mSubIndex = index;
									}

									if (mMediaOptsDlg != null
											&& mMediaOptsDlg.isShowing()) {
										mMediaOptsDlg.dismiss();
									}
								} else {
									index = mMediaOptsDlg.getAudioTrackId();
									if (mAudioIndex != index) {
										boolean resetAudio = mVideoView
												.setAudioTrack(index);
										if (resetAudio) {
											mAudioIndex = index;
										}

										if (mMediaOptsDlg != null
												&& mMediaOptsDlg.isShowing()) {
											mMediaOptsDlg.dismiss();
										}
									} else {
										SharedPreferences preferences = PreferenceManager
												.getDefaultSharedPreferences(VideoViewLocal.this);
										String hardWDecode = preferences
												.getString(
														"key_hardward_decode_vlc",
														"-1");

										// The dialog saves the decoding choice to preferences, so
										// a mismatch with the value loaded at start means the user
										// changed it, and the player must be rebuilt.
										if (!hardWDecode
												.equals(mEnableHardWardDecode)) {
											if (mMediaOptsDlg != null
													&& mMediaOptsDlg
															.isShowing()) {
												mMediaOptsDlg.dismiss();
											}

											// sameTime true leaves the history seek on, so the
											// rebuilt player resumes where it was.
											restartPlayback(true, false);
										}
									}
								}
							} catch (Exception ignoored) {
								Log.e("", "player state error");
							}
						}
					});
					mMediaOptsDlg.show();
					prevPlaySpeed = mCurrentSpeed;
				}

			}
		});
		mController.setPlaySubTitleCallBack(new OnSubtitleClickListener() {

			@Override
			public void onSubtitleClick() {
				if (mSubTitleDlg == null || !mSubTitleDlg.isShowing()) {
					showSubTitleDlg(VideoViewLocal.this);
				}
			}
		});

		mController.setPlayScaleCallBack(new OnScaleClickListener() {

			@Override
			public void onScaleClick() {
				startFloatPlayback();
			}
		});

		mController.setPlayFullScreenCallBack(new OnFullScreenClickListener() {

			@Override
			public void onFullScreenClick() {
				restartPlayback(true, false);

			}
		});

		mController.setPlayScreenOrientationCallBack(new OnOrientationClickListener() {

			@Override
			public void onOrientationClick() {
				if (mOrientationLocked) {
					Toast.makeText(VideoViewLocal.this,
							R.string.orientation_disable_toast,
							Toast.LENGTH_LONG).show();
					return;
				}
				// portraitMode is static, so the new orientation also applies after recreate.
				portraitMode = !portraitMode;

				if (portraitMode) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
				if (mController != null) {
					mController.toggleExpanded();
				}
			}
		});
		mController.setPlaySpeedChangeCallback(new MediaControllerView.VideoPlaySpeedChangeCallback() {
			@Override
			public void onSpeedChanged(float rate) {
				mCurrentSpeed = rate;
				mVideoView.setRate(mCurrentSpeed);
			}
		});

		mController.setPlayDlnaCallBack(new OnDlnaClickListener() {

			@Override
			public void onDlnaClick() {
                // The device list runs only after the notification-permission check completes.
                Utils.checkNotifyPermission(new Utils.NotifyCallback() {
					@Override
					public void onDone() {

						if(!NetHelper.isWifiConnected(VideoViewLocal.this)) {
							Toast.makeText(VideoViewLocal.this,R.string.no_wifi_hint, Toast.LENGTH_LONG).show();
							return;
						}
						// Without a known duration there is nothing to send to a renderer.
						long duration = mVideoView.getDuration();
						if(duration <= 0){
							return;
						}
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						// Removing an earlier dialog with the same tag keeps only one device list
						// on screen.
						final Fragment prev = getSupportFragmentManager().findFragmentByTag(dialogTag);
						if (prev != null) {
							ft.remove(prev);
						}
						String url = null;
						ft.addToBackStack(null);
						if(mPath != null){
							url = mPath;
						}else if(mUrl != null) {
							url = mUrl;
						}else if(mUri != null){
							url = Utils.getPathFromUri(mUri);
						}

						// A localhost URL is rewritten to the device's network address so a
						// renderer elsewhere on the network can reach it; file paths are left as
						// they are.
						if((mUrl != null || mUri != null) && (url.startsWith("http://localhost:") || url.startsWith("https://localhost:"))){
							String replacementAddr = NetworkAddressProvider.getLocalAddress(true);
							if(replacementAddr != null && !replacementAddr.equals("")){
								url =  url.replaceFirst("localhost", replacementAddr);
							}
						}
						KxDeviceListDialogFragment.newInstance(url,duration,true).show(ft, dialogTag);
					}

					@Override
					public void onSettingsOpened() {

					}
				},VideoViewLocal.this);
			}
		});
		mVideoView.requestFocus();
		// Applies amplification and any restored tracks once the media is ready; a track that
		// cannot be set yet is retried once 3000 ms later.
		mVideoView
				.setOnPreparedListener(new VideoView.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mVideoView.setAudioAmplify(mAudioAmp);
						if (mAudioIndex != -99) {

							boolean resetAudio = mVideoView
									.setAudioTrack(mAudioIndex);
							if (!resetAudio) {
								mAudioTrackRetry = new Runnable() {

									@Override
									public void run() {
										mVideoView.setAudioTrack(mAudioIndex);
									}
								};
								handler.postDelayed(mAudioTrackRetry, 3000);
							}
						}
						if (mSubIndex != -99) {
							boolean resetSub = mVideoView.setSubTrack(mSubIndex);
							if (!resetSub) {
								mSubTrackRetry = new Runnable() {

									@Override
									public void run() {
										mVideoView.setSubTrack(mSubIndex);
									}
								};
								handler.postDelayed(mSubTrackRetry, 3000);
							}
						}
					}
				});

		mVideoView
				.setOnCompletionListener(new VideoView.OnCompletionListener() {
					@Override
					public void onCompletion() {

						// Looping reloads the same source: in background mode it is set again in
						// place, otherwise the screen is recreated. Play-next advances through the
						// list, and otherwise the screen closes.
						if (mLoopPlay) {
							mVideoView.seekTo(0);
							if(!mVideoView.isHasUI()){
								if (mPath != null) {
									mVideoView.setVideoPathBackground(mPath, null, true);
								} else if (mUri != null) {
									mVideoView.setVideoPathBackground(null, mUri, true);
								} else if(mUrl != null){
									mVideoView.setVideoPathBackground(null, Uri.parse(mUrl), true);
								}
							}else{
								restartPlayback(false, true);
							}
						} else if (mPlayNext) {
							mVideoView.seekTo(0);
							playNext();
						} else {
							mVideoView.seekTo(0);
							destroy = true;
							cancelNotification();
							finish();
						}
					}
				});
	}

	/**
	 * Called through mFastNextCallback after each fast-forward or rewind step to show direction
	 * and time.
	 */
	private void updateSpeedPlayBar(boolean isFront) {
		try {
			if (isFront) {
				mSpeedImage.setImageResource(R.drawable.ff_right);
			} else {
				mSpeedImage.setImageResource(R.drawable.ff_left);
			}
			// The position is cut to whole seconds before formatting: 65432 ms shows as 65000 ms.
			mSpeedTimeText.setText(TimeFormatter.formatDuration(mVideoView
					.getCurrentPosition() / 1000 * 1000)
					+ "/"
					+ TimeFormatter.formatDuration(mVideoView.getDuration()));
			showIndicator(IndicatorType.Time);
		} catch (Throwable ex) {
		}
	}

	/**
	 * 搜索文件夹内的所有的视频文件。
	 *
	 * @param path
	 *            当前播放的视频文件的路径
	 */

	public static ArrayList<String> listVideosInSameFolder(String path) {
		// A null parent folder makes collectVideoList return an empty list.
		String folderPath = null;
		if(Utils.isDocumentMode()) {
			folderPath = MediaStoreHelper.getParentFolder(KKApplication.getInstance(), new File(path));
		}else {
			folderPath = new File(path).getParent();
		}

		return collectVideoList(folderPath, path);

	}

	/**
	 * mPath changes before the load so later next and previous lookups start from the new file.
	 */
	private void setBackgroundVideo(String path) {
		try {
			mPath = path;
			mVideoView.setVideoPathBackground(path, null, false);
		} catch (Exception ignored) {
		}
	}

	private void playNext() {
		playNextOrFirst(false);
	}

	/**
	 * first=true restarts from index 0; this is the wrap used by folder looping. When there is no
	 * list, the list is empty, or the end is reached without folder looping, the screen closes.
	 */
	private void playNextOrFirst(boolean first) {
		if (mHaveList) {
			String path = null;
			if (first) {
				path = mFileList.isEmpty() ? null : mFileList.get(0);
				if (path == null) {
					destroy = true;
					cancelNotification();
					finish();
					return;
				}
			} else {
				path = getNextPath();
			}
			if (path != null) {
				// The intent carries the path so a recreate opens this file.
				getIntent().putExtra("data.Extra.path", path);

                if (!mVideoView.isHasUI()) {
                    updateNotification(this,NotificationReceiver.PlaybackAction.UPDATE_TITLE, path);
                    setBackgroundVideo(path);
                }else {
					restartPlayback(false, true);
				}
			} else if (mLoopPlayFolder) {
				// Wraps to the first item; the first=true branch never recurses, so this goes at
				// most one level deep.
				playNextOrFirst(true);
			} else {
				destroy = true;
				cancelNotification();
				finish();
			}
		} else {
			destroy = true;
			cancelNotification();
			finish();
		}
	}

	/**
	 * sameTime false turns off the seek to the saved position for the new instance.
	 * resetTrackSettings clears track extras because track indexes belong to the file they were
	 * read from. destroy makes onStop release the player.
	 */
	private synchronized void restartPlayback(boolean sameTime,
											  boolean resetTrackSettings) {
		getIntent().putExtra("extra.not.seek.to.history", !sameTime);
		if (resetTrackSettings) {
			getIntent().putExtra("data.Extra.audio.track.index", -99);
			getIntent().putExtra("data.Extra.sub.title.index", -99);
			getIntent().putExtra("data.Extra.audio.channedl", 0);
		} else {
			getIntent().putExtra("data.Extra.audio.track.index", mAudioIndex);
			getIntent().putExtra("data.Extra.sub.title.index", mSubIndex);
			getIntent().putExtra("data.Extra.audio.channedl", mAudioChannel);
		}

		destroy = true;
		// The new instance reads the path and track extras in loadPlayerOptions and the seek flag
		// in onResume.
		recreate();
	}

	private void playPrevious() {
		playPreviousOrLast(false);
	}

	/**
	 * At the first item this wraps to the last without checking mLoopPlayFolder; the
	 * previous-button handler does that check first. In background mode a found path closes the
	 * screen rather than loading it in place.
	 */
	private void playPreviousOrLast(boolean last) {
		if (mHaveList) {
			String path = null;
			if (last) {
				path = mFileList.isEmpty() ? null : mFileList.get((mFileList.size() - 1));
				if (path == null) {
					return;
				}
			} else {
				path = getPreviousPath();
			}
			if (path != null) {
				getIntent().putExtra("data.Extra.path", path);
				if(!mVideoView.isHasUI()){
                    destroy = true;
                    cancelNotification();
                    finish();
                }else {
					restartPlayback(false, true);
				}
			} else {
				// Recursion with last=true cannot go deeper, since that branch returns or plays
				// directly.
				playPreviousOrLast(true);
			}
		}
	}

	/**
	 * Returns an empty list when folderPath is null or the folder has no matches. Sorting applies
	 * only outside the document-mode branch.
	 */
	public static ArrayList<String> collectVideoList(String folderPath,
			String currentPath) {

		// An empty result leaves getNextPath and getPreviousPath returning null, so next ends
		// playback unless folder looping is on.
		ArrayList<String> paths = new ArrayList<String>();

		ArrayList<File> list = new ArrayList<File>();

		if (folderPath != null) {
			if (Utils.isDocumentMode()) {
				ArrayList<MediaItem> mediaList = MainActivity.scanVideos(new File(folderPath));
				if(mediaList.size() > 0){
					list = MediaScanner.toFiles(mediaList);
				}
			} else {
				File[] files = ExtensionChecker.listVideoFiles(new File(folderPath));
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						list.add(files[i]);
					}
				}
			}
		}

		if (!Utils.isDocumentMode()) {
			// The order follows the app's file-list setting, so next and previous match the
			// browsing order.
			int sortType = Utils.getFileOrder();
			if (sortType == Utils.ORDER_BY_NAME) {
				Utils.sortByName(list);
			} else if (sortType == Utils.ORDER_BY_SIZE) {
				Utils.sortBySize(list);
			} else if (sortType == Utils.ORDER_BY_DATE) {
				Utils.sortByDate(list);
			}
		}

		// The document-mode branch keeps getPath() and the other keeps absolute paths. mPath must use
		// the same form for indexOf lookups.
		for (int i = 0; i < list.size(); i++) {
			if(Utils.isDocumentMode()) {
				paths.add(list.get(i).getPath());
			}else{
				paths.add(list.get(i).getAbsolutePath());
			}
		}

		return paths;
	}

	/**
	 * 下一个播放项。
	 *
	 * @return 下一个。如果没有，返回空。
	 */
	private String getNextPath() {
		String result = null;
		if (mPath != null) {
			int currentIndex = mFileList.indexOf(mPath);
			if (currentIndex != -1) {
				if ((currentIndex + 1) < mFileList.size()) {
					result = mFileList.get(currentIndex + 1);
				}
			}
		}
		return result;
	}

	/**
	 * 前一个播放项。
	 *
	 * @return 前一个。如果没有，返回空。
	 */
	private String getPreviousPath() {
		String result = null;
		if (mPath != null) {
			int currentIndex = mFileList.indexOf(mPath);
			if (currentIndex != -1) {
				if ((currentIndex - 1) >= 0) {
					result = mFileList.get(currentIndex - 1);
				}
			}
		}
		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new HomeWatcherReceiver is created on each start and removed in onStop.
		registerReceiver();

	}

	/**
	 * A player that is still alive without a UI was left in background audio by onStop; it is
	 * switched back to video, its controller attached again and resumed, and onResume is told not
	 * to seek. Otherwise onStop released it and startPlayback loads the source again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		boolean isRelease = true;
		boolean hasUI = true;
		try {
			// If these calls throw, isRelease stays true, so the source is reloaded.
			isRelease = mVideoView.isRelease();
			hasUI = mVideoView.isHasUI();
		} catch (Exception ex) {
			hasUI = true;
		}
		if (!isRelease && !hasUI) {
			cancelNotification();
			mVideoView.switchToAudio(false);
			try{
                if(mController != null){
                    mVideoView.setMediaController(mController);
                }
            }catch (Exception ex){

            }


			skipResumeOnRestart = true;
			if (mVideoView != null && !mVideoView.isRelease()
					&& !mVideoView.isPlaying()) {
				mVideoView.start();
			}
		} else {
			startPlayback();
		}
	}

	private void startPlayback() {
		// mPath is used rather than mIntentPath, since background next and previous may have moved
		// mPath to another file.
		if (mIntentPath != null) {
			mVideoView.setVideoPath(mPath, mEnableHardWardDecode, null,
					mVideoSize, mCurrentSpeed);
		} else if(mUrl != null){
			mVideoView.setVideoURI(Uri.parse(mUrl), mEnableHardWardDecode,
					mVideoSize, mCurrentSpeed, false);
		} else {
			Uri uri = getIntent().getData();
			mVideoView.setVideoURI(uri, mEnableHardWardDecode, mVideoSize,
					mCurrentSpeed, true);
		}
		mVideoView.setMediaController(mController);
	}

	/**
	 * Seeks to the saved position unless told not to. With a file path the default is to seek;
	 * without one the default is not to. The flag is reset after reading so it affects only this
	 * resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		boolean isNotSeekToRecordedTime = false;
		if (mPath == null) {
			isNotSeekToRecordedTime = getIntent().getBooleanExtra(
					"extra.not.seek.to.history", true);
		} else {
			isNotSeekToRecordedTime = getIntent().getBooleanExtra(
					"extra.not.seek.to.history", false);
		}
		getIntent().putExtra("extra.not.seek.to.history", false);

		// A resume right after onRestart's background return, or within 2000 ms of the last
		// resume, keeps the current position.
		if (skipResumeOnRestart
				|| System.currentTimeMillis() - mLastResumeTime < 2000) {
			skipResumeOnRestart = false;
		} else {
			if (!isNotSeekToRecordedTime) {

				long timepos = getSavedPosition();
				mVideoView.seekTo(timepos);
			}
		}
		mLastResumeTime = System.currentTimeMillis();

	}


	/**
	 * Hides the controller and saves the position. At least 2000 ms must have passed since resume,
	 * so a quick pause after a seek does not overwrite the record; a position at the very end is
	 * stored as 0 so the file starts over next time.
	 */
	@Override
	protected void onPause() {
		try {
		    if(mController != null && mController.isShowing()){
                mController.hide();
            }
        }catch (Exception ex){

        }


		try {
			long duration = mVideoView.getDuration();
			long currentTime = System.currentTimeMillis();
			if (duration > 0 && currentTime - mLastResumeTime >= 2000) {
				long position = mVideoView.getCurrentPosition();

				if(position == duration){
					resetSavedPosition();
				}else {
				savePosition(position);
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		super.onPause();

	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		Log.d("","here");

	}

	/**
	 * When the app has left the foreground without a home-key press, mHomeFun "1" opens the
	 * floating window, then screen-off playing (API 24+, outside multi-window) or mHomeFun "2"
	 * moves to audio with a notification, and other cases release the player. Otherwise screen-off
	 * playing or "2" with a home press keeps audio, and the rest release. destroy blocks every
	 * background branch.
	 */
	@Override
	protected void onStop() {
		try{
		    if(!mHomeKeyPressed && !isAppInForeground()){
                Log.d("","test");
                if(mHomeFun.equals("1")){
                    startFloatPlayback();
                }

                if (mScreenOffPlay && !destroy) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        if (!isInMultiWindowMode()) {
                            cancelNotification();
                            showNotification(isPlaying());
                            mVideoView.switchToAudio(true);
                        }
                    }
                }else if (mHomeFun.equals("2") && !destroy) {
                    cancelNotification();
                    showNotification(isPlaying());
                    mVideoView.switchToAudio(true);
                }else {
                    cancelNotification();
                    mVideoView.release();
                }



            }else if (mScreenOffPlay && !destroy) {
                if (Build.VERSION.SDK_INT >= 24) {
                    if (!isInMultiWindowMode()) {
                        cancelNotification();
                        showNotification(isPlaying());
                        mVideoView.switchToAudio(true);
                    }
                }
            }else if (mHomeFun.equals("2") && mHomeKeyPressed && !destroy) {
                cancelNotification();
                showNotification(isPlaying());
                mVideoView.switchToAudio(true);
            } else {
                cancelNotification();
                mVideoView.release();
            }

		    // Both flags are single use and are cleared after every stop.
		    if(mRecentAppsPressed){
                mRecentAppsPressed = false;
            }

            if(mHomeKeyPressed){
                mHomeKeyPressed = false;
            }
        }catch(Exception ex){

        }
        if(mHomeWatcherReceiver != null){
		    try{
		        unregisterReceiver(mHomeWatcherReceiver);
            }catch (Exception ex){

            }
        }
		super.onStop();
	}

	/**
	 * -99 means no track chosen, matching the sentinel checked in onPrepared and onMenuClick.
	 */
	private int getAudioTrackExtra() {
		return getIntent()
				.getIntExtra("data.Extra.audio.track.index", -99);
	}

	private int getSubTitleExtra() {
		return getIntent().getIntExtra("data.Extra.sub.title.index",-99);
	}

	private int getChannelExtra() {
		return getIntent().getIntExtra("data.Extra.audio.channedl", 0);
	}

	/**
	 * Adding the file's modification time means a replaced file at the same path gets a fresh
	 * position. Example: /v/a.mp4 modified at 12345 gives /v/a.mp412345; a missing file gives the
	 * bare path. Document mode uses the MediaStoreHelper signature instead.
	 */
	public static String buildCacheKey(String filePath) {

		if(Utils.isDocumentMode()) {
			return filePath + MediaStoreHelper.getFileSignature(KKApplication.getInstance() ,new File(filePath));
		}else{
			File file = new File(filePath);
			if(file.exists()){
				return filePath + file.lastModified();
			}else{
				return filePath;
			}
		}
	}

	private long getSavedPosition() {
		if (mPath != null) {

			// The key is the md5 of buildCacheKey, the same key savePosition writes.
			String key = Utils.md5(buildCacheKey(mPath));
			return PositionDatabase.getInstance(KKApplication.getInstance())
					.queryTime(key);
		} else if (mUrl != null) {
			return lastTimeStream;
		} else {
			return lastTimeNoPath;
		}
	}
	
	/**
	 * Deleting before inserting keeps a single row per key.
	 */
	private void savePosition(long postion) {
		if (mPath != null) {
			String key = Utils.md5(buildCacheKey(mPath));
			
			PositionDatabase.getInstance(KKApplication.getInstance()).delete(key);
			PositionDatabase.getInstance(KKApplication.getInstance()).insert(
					new PositionEntry(key, postion));
		} else {
			if (mUrl == null) {
				lastTimeNoPath = postion;
			} else {
				lastTimeStream = postion;
			}
		}
	}
	
	private void resetSavedPosition() {
		savePosition(0);
	}

	/**
	 * The dialog is built once and reused. Opening a subtitle goes through FileManagerActivity
	 * with request code 1, handled in onActivityResult; closing sets track -1 and records it only
	 * if the player accepts.
	 */
	private void showSubTitleDlg(Context context) {
		if (mSubTitleDlg == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.dialog_opt_msg);
			builder.setItems(
					new CharSequence[] {
							context.getString(R.string.dialog_opt_open_subtitle),
							context.getString(R.string.dialog_opt_close_subtitle) },
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								dialog.dismiss();
								startActivityForResult(new Intent(VideoViewLocal.this, FileManagerActivity.class)
										.putExtra("extra.find.uri", true), 1);
								break;
							case 1:
								dialog.dismiss();
								if (mVideoView.setSubTrack(-1)) {
									mSubIndex = -1;
								}
								break;

							default:
								break;
							}
						}
					});
			mSubTitleDlg = builder.create();
		}

		mSubTitleDlg.show();
	}

	@Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		 if (requestCode == 1 && resultCode == RESULT_OK) {
			if (mVideoView.addSubTrack(data.getStringExtra("extra.find.uri.result"))) {
				mSubIndex = mVideoView.getSubTrack();
			}
		}else if(requestCode == VideoViewLocal.overlayRequestCode){
			if (Build.VERSION.SDK_INT >= 23) {
				try {
					if (!Settings.canDrawOverlays(this)) {
						Toast.makeText(this, R.string.request_permission_failed, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(this, R.string.request_permission_successful, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Log.d("","error:" + e.toString());
				}
			}
		}else if (requestCode == SCREEN_SHOT_RECORD_REQUEST_CODE) {
            // The grant, result code and capture size go into statics for ScreenShotService
            // to read.
            if (resultCode == Activity.RESULT_OK) {
                Intent screenShotService = new Intent(VideoViewLocal.this,ScreenShotService.class);
                // Capture size follows the orientation: in landscape the long display side is the
                // width.
                screenShotWidth = getScreenSpan();
                screenShotHeight = getScreenOtherSpan();
                screenCaptureResultCode = resultCode;
                screenCaptureIntent = data;
                startService(screenShotService);
            } else {
                Toast.makeText(VideoViewLocal.this, R.string.screen_shot_failed_permission,Toast.LENGTH_LONG).show();
            }
        }

	}
	/**
	 * Returns the short display side in portrait and the long side in landscape, that is the
	 * horizontal extent for the chosen mode. Example: metrics 1080x2340 give 1080 in portrait and
	 * 2340 in landscape.
	 */
	private int getScreenSpan() {
		int widthPixels = mDisplayMetrics.widthPixels;
		int heightPixels = mDisplayMetrics.heightPixels;

		if(portraitMode) {
			return widthPixels<=heightPixels?widthPixels:heightPixels;
		}else {
			return widthPixels>heightPixels?widthPixels:heightPixels;
		}
	}

	/**
	 * Complement of getScreenSpan: the long side in portrait and the short side in landscape, so
	 * 2340 and 1080 for 1080x2340.
	 */
	private int getScreenOtherSpan() {
		int widthPixels = mDisplayMetrics.widthPixels;
		int heightPixels = mDisplayMetrics.heightPixels;
		if(portraitMode) {
			return widthPixels<=heightPixels?heightPixels:widthPixels;
		}else {
			return widthPixels<=heightPixels?widthPixels:heightPixels;
		}
	}

	/**
	 * Shows one overlay and hides the others; each call cancels the pending hide and schedules a
	 * new one 1000 ms later, so the overlay stays while changes keep coming.
	 */
	private void showIndicator(IndicatorType type) {
		if (type == IndicatorType.BRIGHTNESS) {
			handler.removeCallbacks(hideIndicatorTask);
			mVolumeLayout.setVisibility(View.INVISIBLE);
			mSpeedLayout.setVisibility(View.INVISIBLE);
			mBrightLayout.setVisibility(View.VISIBLE);
			handler.postDelayed(hideIndicatorTask, 1000);
		} else if (type == IndicatorType.VOLUME) {
			handler.removeCallbacks(hideIndicatorTask);
			mBrightLayout.setVisibility(View.INVISIBLE);
			mSpeedLayout.setVisibility(View.INVISIBLE);
			mVolumeLayout.setVisibility(View.VISIBLE);
			handler.postDelayed(hideIndicatorTask, 1000);
		} else if (type == IndicatorType.Time) {
			handler.removeCallbacks(hideIndicatorTask);
			mBrightLayout.setVisibility(View.INVISIBLE);
			if(speedLayoutDisable) {
				mSpeedLayout.setVisibility(View.INVISIBLE);
			}else{
                mSpeedLayout.setVisibility(View.VISIBLE);
            }
			mVolumeLayout.setVisibility(View.INVISIBLE);
			handler.postDelayed(hideIndicatorTask, 1000);
		}
	}

	private enum IndicatorType {
		BRIGHTNESS, VOLUME, Time
	}

	/**
	 * Display metrics are read once here, so later size checks use the size at creation time.
	 */
	private void initGestureAndViews() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		mGestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapUp(MotionEvent event) {
						return super.onSingleTapUp(event);
					}

					@Override
					public void onLongPress(MotionEvent e) {
						super.onLongPress(e);

						// Long press switches to fast playback at the configured rate;
						// dispatchTouchEvent restores mCurrentSpeed on ACTION_UP.
						if (Utils.isRecordingAllowed(VideoViewLocal.this)) {
							mLongPressing = true;
							mVideoView.seekFastBack();
							mVideoView.setRate(Utils.getSpeed(VideoViewLocal.this));
							mFastPlaying = true;
						}
					}

					// 滑动,根据手指滑动方向来调节音量、亮度以及进度
					@Override
					public boolean onScroll(MotionEvent mEvent1, MotionEvent event,
							float distanceX, float distanceY) {
						Log.d("","kang:onscroll");
						// && binds tighter than ||, so a two-pointer count in either event passes
						// the scroll to the default handler.
						if (mEvent1 != null
								&& mEvent1.getPointerCount() == 2 || event != null
								&& event.getPointerCount() == 2) {
							return super.onScroll(mEvent1, event, distanceX,
									distanceY);
						}

						// The first scroll sets the mode: mostly horizontal seeks, otherwise the
						// right half of the screen changes volume and the left half brightness,
						// judged by where the touch started.
						if (mTouchOnDown) {

							if (isHorizontalScroll(distanceX, distanceY)) {
								mGestureTag = GestureMode.GESTURE_MODIFY_PROGRESS;
							} else if (isInRightHalf(mEvent1.getX())) {
								mGestureTag = GestureMode.GESTURE_MODIFY_VOLUME;
							} else if (isInLeftHalf(mEvent1.getX())) {
								mGestureTag = GestureMode.GESTURE_MODIFY_BRIGHT;
							}
						}
						if (mGestureTag == GestureMode.GESTURE_MODIFY_PROGRESS) {
							if (isWithinWidth(mEvent1.getX())) {
								seekByFloat(distanceX);
							}
						} else if (mGestureTag == GestureMode.GESTURE_MODIFY_VOLUME) {
							if (!mVolumeGestureDisabled && isWithinHeight(mEvent1.getY())) {
								adjustBrightnessOrVolume(IndicatorType.VOLUME,
										distanceY);
							}
						} else if (mGestureTag == GestureMode.GESTURE_MODIFY_BRIGHT) {
							if (!mBrightnessGestureDisabled && isWithinHeight(mEvent1.getY())) {
								adjustBrightnessOrVolume(IndicatorType.BRIGHTNESS,
										distanceY);
							}
						}

						// Clearing this locks the mode for the rest of the touch.
						mTouchOnDown = false;

						return false;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						return super.onFling(e1, e2, velocityX, velocityY);
					}

					@Override
					public void onShowPress(MotionEvent e) {
						super.onShowPress(e);
					}

					@Override
					public boolean onDown(MotionEvent event) {

						if(event.getPointerCount() == 2){
							return super.onDown(event);
						}

						mTouchOnDown = true;
						Log.d("", "kang:down down");
						return super.onDown(event);
					}

					// 双击
					@Override
					public boolean onDoubleTap(MotionEvent event) {
						if (event.getPointerCount() == 2) {
							return super.onDoubleTap(event);
						}
						// With double-tap seeking on, the right fifth goes forward and the left
						// fifth back; elsewhere, or with it off, play and pause toggle. A locked
						// screen falls through to the default handler.
						if (mController != null && !MediaControllerView.isScreenLocked()) {
							if(mDoubleClickFF && isInRightFifth(event.getX())){
					        	try {
						        mVideoView.fastNextOrPre(handler, true, false,
									mFastNextCallback);
					        	}catch(Exception e){
					        	}
						    }else if (mDoubleClickFF && isInLeftFifth(event.getX())) {
					        	try {
						        mVideoView.fastNextOrPre(handler, false, false,
									mFastNextCallback);
					        	}catch(Exception e){
					        	}
						    }else{
						    	mController.togglePlayPause();
						    }

							return true;
						}
						return super.onDoubleTap(event);
					}

					@Override
					public boolean onDoubleTapEvent(MotionEvent event) {
						return super.onDoubleTapEvent(event);
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent event) {
						if(event.getPointerCount() == 2){
							return super.onSingleTapConfirmed(event);
						}
						// A confirmed single tap shows or hides the controller.
						if (mController != null && !mController.isShowing()) {
							mController.showDefault();
						}else if(mController != null && mController.isShowing()){
							mController.hide();
						}
						return true;
					}
				});

		mBrightTextView = findViewById(R.id.brightness);
		mVolumeTextView = findViewById(R.id.volume);
		mSpeedImage = findViewById(R.id.speed_img);
		mSpeedImage.setVisibility(preferences.getBoolean("key_disable_ff_icon", false) ? View.INVISIBLE : View.VISIBLE);
		mSpeedTimeText = findViewById(R.id.speed_textview);
		mSpeedTimeText.setVisibility(preferences.getBoolean("key_disable_ff_time", false) ? View.INVISIBLE : View.VISIBLE);
		mBrightSeekBar = findViewById(R.id.brightness_seekbar);
		// Brightness runs 0 to 100, matching the percentage stored in mSaveBrightness.
		mBrightSeekBar.setMax(100);

		mBrightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int brightness = progress * 100 / seekBar.getMax();
				mBrightTextView.setText(brightness + "%");
			}
		});
		mVolumeSeekBar = findViewById(R.id.volume_seekbar);
		mVolumeSeekBar.setMax(mMaxVolume);
		mVolumeSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {

						// Steps are shown as a percentage: 7 of 15 gives 46%.
						int volume = progress * 100 / seekBar.getMax();
						mVolumeTextView.setText(volume + "%");

					}
				});

		// 设置快进进度条
		mTimeSeekBar = findViewById(R.id.time_seekbar);
		// Progress is in seconds; now holds the previous value so the arrow shows the direction of
		// each change.
		mTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			private int now = 0;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				if (progress >= now) {
					mSpeedImage.setImageResource(R.drawable.ff_right);
				} else {
					mSpeedImage.setImageResource(R.drawable.ff_left);
				}
				now = progress;
				mSpeedTimeText.setText(TimeFormatter.formatDuration(progress * 1000)
						+ "/" + TimeFormatter.formatDuration(mVideoView.getDuration()));
			}
		});
		// The bars only display values; gestures and keys set them, so user input on them is off.
		mBrightSeekBar.setEnabled(false);
		mVolumeSeekBar.setEnabled(false);
		mTimeSeekBar.setEnabled(false);
		mBrightLayout = findViewById(R.id.brightness_layout);
		mVolumeLayout = findViewById(R.id.volume_layout);
		mSpeedLayout = findViewById(R.id.speed_layout);

        // One hundredth of a display side; a 1080 span gives 10, since the cast drops the .8.
        mIntervalUnit = (int) getBrightnessUnit();

		mIntervalXUnit = (int) getSeekUnit();

		// The current system volume is read and applied again so the bar and mVolumeLevel start in
		// step with it.
		mVolumeLevel = VolumeUtils.getVolume(this);
		// A brightness set earlier in this process is applied again after a recreate.
		if (mSaveBrightness != -1) {
			mBrightTextView.setText(""+ mSaveBrightness);
			mBrightSeekBar.setProgress(mSaveBrightness);
			BrightnessUtils.setBrightness(this, mSaveBrightness);
		}

		mVolumeTextView.setText("" + mVolumeLevel);
		mVolumeSeekBar.setProgress(mVolumeLevel);
		VolumeUtils.setVolume(this, mVolumeLevel);

		// Posting to the handler, created on the main thread with the activity, keeps the view
		// updates on that thread.
		mFastNextCallback = new VideoView.FastNextOrPreCallBack() {
			@Override
			public void doCallback(final boolean isFront) {
				try {
					handler.post(new Runnable() {
						@Override
						public void run() {
							updateSpeedPlayBar(isFront);
						}
					});
				}catch(Exception ex){

				}}
		};


	}

	/**
	 * Both branches resolve to the shorter display side, for example 1080 on a 1080x2340 display.
	 */
	private float getBrightnessUnit(){
	    int span = 0;
	    if(portraitMode){
            span = getScreenSpan();
        }else {
            span = getScreenOtherSpan();
        }
        return (float) span  / 100;

    }

	/**
	 * Both branches resolve to the longer display side, for example 2340 on a 1080x2340 display.
	 */
	private float getSeekUnit(){
		int span = 0;
		if(portraitMode){
			span = getScreenOtherSpan();
		}else {
			span = getScreenSpan();
		}
		return (float) span  / 100;

	}

	private boolean isHorizontalScroll(float distanceX, float distanceY) {
		return Math.abs(distanceX) > Math.abs(distanceY);
	}

	private boolean isInLeftHalf(float x) {
		int half = getScreenSpan() / 2;
		// Compared against half of getScreenSpan, the horizontal extent for the current mode.
		return Math.abs(x) < half;
	}

	private boolean isInLeftFifth(float x) {
		int fifth = getScreenSpan() / 5;
		return Math.abs(x) < fifth;
	}

	private boolean isInRightHalf(float x) {
		int half = getScreenSpan() * 1 / 2;
		return Math.abs(x) > half;
	}

	private boolean isInRightFifth(float x) {
		// Past four fifths of the span: with a span of 2340, x must exceed 1872.
		int fifth = getScreenSpan() * 4 / 5;
		return Math.abs(x) > fifth;
	}

	private boolean isWithinHeight(float y) {
		return y <= getScreenOtherSpan();
	}

	private boolean isWithinWidth(float x) {
		return x < getScreenSpan();
	}

	/**
	 * Adds the drag to the remainder, dropping the remainder when the direction flips, and returns
	 * whole steps while keeping the rest. Example: unit 23, remainder 10, drag 30 gives 40, so 1
	 * step with 17 kept. Java's % keeps the sign of the running total.
	 */
	private int getSeekInterval(int distanceX) {
		Log.d("", "kang:distanceX=" + distanceX + ",mDistanceX=" + mDistanceX
				+ ",mIntervalXUnit=" + mIntervalXUnit);
		if(distanceX > 0 && mDistanceX < 0){
			mDistanceX = 0;
		}else if(distanceX < 0 && mDistanceX > 0){
			mDistanceX = 0;
		}
		mDistanceX += distanceX;
		int interval = Math.abs(mDistanceX) / mIntervalXUnit;
		mDistanceX = mDistanceX % mIntervalXUnit;
		return interval;
	}

	/**
	 * Same accumulation as getSeekInterval, using the vertical brightness unit.
	 */
	private int getBrightnessInterval(int distanceY) {
		Log.d("", "kang:distanceY=" + distanceY + ",mDistanceBrightnessY="
				+ mDistanceBrightnessY + ",mIntervalUnit=" + mIntervalUnit);
		if(distanceY > 0 && mDistanceBrightnessY < 0){
			mDistanceBrightnessY = 0;
		}else if(distanceY < 0 && mDistanceBrightnessY > 0){
			mDistanceBrightnessY = 0;
		}
		mDistanceBrightnessY += distanceY;
		int interval = Math.abs(mDistanceBrightnessY) / mIntervalUnit;
		mDistanceBrightnessY = mDistanceBrightnessY % mIntervalUnit;
		return interval;
	}

	/**
	 * The step size is half of the short side divided by the number of volume steps: 1080 / 15 / 2
	 * = 36 pixels per step.
	 */
	private int getVolumeInterval(int distanceY) {
		int finalScreenDistance = 0;

		if (portraitMode) {
			finalScreenDistance = getScreenSpan();
		} else {
			finalScreenDistance = getScreenOtherSpan();
		}
		int intervalVolume = finalScreenDistance / mMaxVolume / 2;
		if(distanceY > 0 && mDistanceY < 0){
			mDistanceY = 0;
		}else if(distanceY < 0 && mDistanceY > 0){
			mDistanceY = 0;
		}
		mDistanceY += distanceY;
		int interval = Math.abs(mDistanceY) / intervalVolume;
		mDistanceY = mDistanceY % intervalVolume;
		return interval;
	}

	/**
	 * GestureDetector reports distanceX as previous minus current x, so a negative value means the
	 * finger moved right, which seeks forward. Fast play mode starts each step from the live
	 * position; otherwise steps add up from seekTo, which starts at the position when the drag
	 * begins.
	 */
	private void seekByFloat(float xFloat) {
		long duration = mVideoView.getDuration();
		long currentPos = mVideoView.getCurrentPosition();
		if (duration > 0 && currentPos >= 0) {
			if(seekTo == 0){
				seekTo = currentPos;
			}

			int maxSec = (int) (duration / 1000);
			mTimeSeekBar.setMax(maxSec);

			if(mController != null && MediaControllerView.isScreenLocked()){
				return;
			}

			// Drags shorter than one seek unit change nothing and only grow the remainder.
			int interval = getSeekInterval((int) xFloat);
			if (interval == 0) {
				return;
			}
			int currentTime = 0;
			if (xFloat < 0) {
				int preTime = 0;
				if (mFastPlayMode) {
					preTime = (int) (currentPos / 1000);
				} else {
					preTime = (int) (seekTo / 1000);
				}
				Log.d("","kang:step="+interval+",value="+preTime);
				// Example: seekTo 60000, 2 steps and 3 seconds per step give 66 s, capped at the
				// duration in seconds.
				currentTime = preTime + interval * mFastPlayInterval;
				Log.d("","kang:value2="+currentTime);
				if (currentTime > maxSec) {
					currentTime = maxSec;
				}
			} else if (xFloat > 0) {
				int preTime = 0;
				if (mFastPlayMode) {
					preTime = (int) (currentPos / 1000);
				} else {
					preTime = (int) (seekTo / 1000);
				}
				int backTime = preTime - interval * mFastPlayInterval;
				// A backward step that would pass 0 leaves currentTime at 0.
				if (backTime >= 0) {
					currentTime = backTime;
				}
			}
			seekTo = currentTime * 1000;
			mTimeSeekBar.setProgress(currentTime);

			seekToSecond(currentTime);

			showIndicator(IndicatorType.Time);
		}
	}

	/**
	 * Positive distanceY means the finger moved up, which raises the value. Brightness tops out at
	 * 100 and volume at mMaxVolume; both stop at 0 going down.
	 */
	private void adjustBrightnessOrVolume(IndicatorType type, float yFloat) {

		if (mController != null && MediaControllerView.isScreenLocked()) {
			return;
		}
		int value = 0;
		int interval = 0;
		if (type == IndicatorType.BRIGHTNESS) {
			if(mSaveBrightness == -1){
				mSaveBrightness = BrightnessUtils.getBrightness(this);
			}
			value = mSaveBrightness;
			interval = getBrightnessInterval((int) yFloat);

		} else if (type == IndicatorType.VOLUME) {
			value = mVolumeLevel;
			interval = getVolumeInterval((int) yFloat);
		} else {
			return;
		}
		// If a brightness sum goes above 100, result keeps this starting value of 100.
		int result = 100;
		if (yFloat > 0) {
			int sum = value + interval;
			if (type == IndicatorType.BRIGHTNESS) {
				if (sum <= 100) {
					result = sum;
				}
			} else if (type == IndicatorType.VOLUME) {
				result = mMaxVolume;
				if (sum <= result) {
					result = sum;
				}
			} else {
				result = sum;
			}
		} else {
			result = value - interval;
			if (result < 0) {
				result = 0;
			}
		}
		if (type == IndicatorType.BRIGHTNESS) {
			mSaveBrightness = result;
			BrightnessUtils.setBrightness(this, result);
			mBrightSeekBar.setProgress(result);
			showIndicator(IndicatorType.BRIGHTNESS);
		} else if (type == IndicatorType.VOLUME) {
			mVolumeLevel = result;
			VolumeUtils.setVolume(this, result);
			mVolumeSeekBar.setProgress(result);
			showIndicator(IndicatorType.VOLUME);
		}

	}

	/**
	 * Only fast play mode seeks here; otherwise seekedByTime defers the seek to ACTION_UP. A call
	 * for second 0 at position 0 does nothing.
	 */
	private void seekToSecond(int second) {
		if (mVideoView.getDuration() <= 0) {
			return;
		}
		if (mVideoView != null) {
			if (mVideoView.getCurrentPosition() != 0 || second != 0) {
				Log.d("", "kang:seek to:" + second);
				seekedByTime = true;
				if(mFastPlayMode){
					mVideoView.seekTo(second * 1000);
				}
			}
		}
	}

	/**
	 * Order matters: a drag of the block view comes first, then two-finger handling, then the
	 * ACTION_UP cleanup before the gesture detector sees the event. Events the detector does not
	 * consume go to super so controller views still receive them.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
        if(mBlockOverFlowEnable){
			if (handleDragging(mBlockOverFlow, ev)) {
				return true;
			}
		}

		if (handlePointerEvent(ev)) {
			return true;
		}

		if (mGestureDetector == null) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			Log.d("", "kang: action up");
			// Ending a long press returns the player to the user's chosen speed.
			if(mLongPressing){
				mLongPressing = false;
				mVideoView.seekFastBack();
				mVideoView.setRate(mCurrentSpeed);
				mFastPlaying = false;

			}
			mGestureTag = GestureMode.GESTURE_NONE;
			hideIndicatorTask.run();
			if (seekedByTime && !mFastPlayMode) {
				if(mVideoView != null) {
					// The deferred drag seek: bar progress is in seconds, so 66 becomes 66000 ms.
					mVideoView.seekTo(mTimeSeekBar.getProgress() * 1000);
				}
			}
			seekedByTime = false;
			seekTo = 0;
		}

		boolean handled = mGestureDetector.onTouchEvent(ev);
		if (!handled) {
			return super.dispatchTouchEvent(ev);
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning true consumes the release of keys the helper tracks.
        if(mKeyClickHelper != null && mKeyClickHelper.handleKey(getWindow().getDecorView(), keyCode, KeyEvent.ACTION_UP, true)){
            return true;
        }
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(mKeyClickHelper != null && mKeyClickHelper.handleKey(getWindow().getDecorView(), keyCode, KeyEvent.ACTION_DOWN, true)){
            return true;
        }

        if(handleKeyCode(keyCode)){
        	return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs a mapped key action and returns true when consumed. Volume keys are always consumed:
	 * they seek when volume-key seeking is on, with the direction swapped when isLandscapeRotated
	 * holds, and otherwise step the volume by one within 0 to mMaxVolume.
	 */
	private boolean handleKeyCode(int keyCode){

		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (mVolumeKeyFF) {
				boolean front = false;
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					front = true;
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					front = false;
				}

				if(isLandscapeRotated()){
					front = !front;
				}


				try {
                    mVideoView.fastNextOrPre(handler, front, false,
                            mFastNextCallback);
                }catch(Exception  ex){

                }



			} else {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					mVolumeLevel = mVolumeLevel + 1 > mMaxVolume ? mMaxVolume : mVolumeLevel + 1;
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					mVolumeLevel = mVolumeLevel - 1 < 0 ? 0 : mVolumeLevel - 1;
				}
			}

			if (!mVolumeKeyFF) {

				VolumeUtils.setVolume(this, mVolumeLevel);
				mVolumeSeekBar.setProgress(mVolumeLevel);

				showIndicator(IndicatorType.VOLUME);
			}

			return true;
		}else if (keyCode == KeyEvent.KEYCODE_SPACE && mKeySpace) {
			try {
				if (mVideoView != null) {
					if(mVideoView.isPlaying()){
						mVideoView.pause();
					}else{
						mVideoView.seekFastBack();
						mVideoView.start();

					}
				}
			} catch (Exception ignored) {
			}
			return true;

		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && mKeyDpadLeft) {
			try {
				if (mVideoView != null) {
					mVideoView.fastNextOrPre(handler, false, false,
							mFastNextCallback);
				}
			} catch (Exception ignored) {
			}
			return true;

		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && mKeyDpadRight) {
			try {
				if (mVideoView != null) {
					mVideoView.fastNextOrPre(handler, true, false,
							mFastNextCallback);
				}
			} catch (Exception ignored) {
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && mKeyDpadUp) {
			try {
				if (mVideoView != null) {
					mVideoView.playPre();
				}
			} catch (Exception ignored) {
			}
			return true;

		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && mKeyDpadDown) {
			try {
				if (mVideoView != null) {
					mVideoView.playNext();
				}
			} catch (Exception ignored) {
			}
			return true;

		} else if (keyCode == KeyEvent.KEYCODE_RIGHT_BRACKET && mKeyRightBracket) {
			// Bracket and Enter keys are consumed only when a controller exists; otherwise they
			// fall through to the final false.
			if (mController != null) {
				mController.adjustSpeed(true, 1, false);
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_LEFT_BRACKET && mKeyLeftBracket) {
			if (mController != null) {
				mController.adjustSpeed(false, 1, false);
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_ENTER && mKeyEnter) {
			if (mController != null) {
				mController.adjustSpeed(true, 1, true);
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_EQUALS && mKeyEquals) {
			if (mController != null) {
				// A click sends false, which sets or advances A-B. A long press, through
				// handleKeyLongClick, sends true, which clears it.
				mController.notifyAbCallback(false);
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_H && mKeyH) {
			// Falls through unconsumed when the block feature is off.
			if(toggleBlockOverFlow()){
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_J && mKeyJ) {
		    long current = System.currentTimeMillis();
		    // The key is consumed only when a capture is actually started; a repeat within 2000 ms
		    // or a pending permission request lets it fall through.
		    if(current - lastToggleTime > 2000L) {
                lastToggleTime = current;
                if(!MainActivity.requestStoragePermission(VideoViewLocal.this , false , null)
                        && Build.VERSION.SDK_INT >= 21){
                    startScreenCapture();
                    return true;
                }
            }
		} else if (keyCode == KeyEvent.KEYCODE_K && mKeyK) {

			mVolumeLevel = (mVolumeLevel + 1) > mMaxVolume ? mMaxVolume : (mVolumeLevel + 1);
			VolumeUtils.setVolume(this, mVolumeLevel);
			mVolumeSeekBar.setProgress(mVolumeLevel);
			showIndicator(IndicatorType.VOLUME);


			return true;


		} else if (keyCode == KeyEvent.KEYCODE_L && mKeyL) {

			mVolumeLevel = (mVolumeLevel -1) < 0 ? 0 : (mVolumeLevel-1);
			VolumeUtils.setVolume(this, mVolumeLevel);
			mVolumeSeekBar.setProgress(mVolumeLevel);
			showIndicator(IndicatorType.VOLUME);


			return true;


		} else if (keyCode == KeyEvent.KEYCODE_U && mKeyU) {
			// U toggles between the configured fast rate and the user's chosen speed.
			if(mFastPlaying){
				mVideoView.seekFastBack();
				mVideoView.setRate(mCurrentSpeed);
				mFastPlaying = false;
			}else {
				mVideoView.seekFastBack();
				mVideoView.setRate(Utils.getSpeed(this));
				mFastPlaying = true;
			}

			return true;
		}else if (keyCode == KeyEvent.KEYCODE_I && mKeyI) {


			// Brightness starts from the system value the first time and then moves one step at a
			// time within 0 to 100.
			if(mSaveBrightness == -1){
				mSaveBrightness = BrightnessUtils.getBrightness(this);
			}
			int value = mSaveBrightness;
			int maxValue = 100;
			++value;
			if(value > maxValue){
				value = maxValue;
			}

			mSaveBrightness = value;
			BrightnessUtils.setBrightness(this, value);
			mBrightSeekBar.setProgress(value);
			showIndicator(IndicatorType.BRIGHTNESS);

			return true;


		} else if (keyCode == KeyEvent.KEYCODE_O && mKeyO){
			if(mSaveBrightness == -1){
				mSaveBrightness = BrightnessUtils.getBrightness(this);
			}
			int value = mSaveBrightness;
			--value;
			if(value < 0){
				value = 0;
			}

			mSaveBrightness = value;
			BrightnessUtils.setBrightness(this, value);
			mBrightSeekBar.setProgress(value);
			showIndicator(IndicatorType.BRIGHTNESS);

			return true;


  		} else if (keyCode == KeyEvent.KEYCODE_P && mKeyP){

			// P shows or hides the controller, the same as a single tap.
			if(mController != null && !mController.isShowing()) {
				mController.showDefault();
			}else if(mController != null && mController.isShowing()){
				mController.hide();
			}

			return true;

		}


		return false;
	}

	/**
	 * Returns false when the feature is off or the view is neither visible nor gone, so the key
	 * can go elsewhere. Showing places the block at its saved position first, and each toggle is
	 * saved for the next start.
	 */
	private boolean toggleBlockOverFlow() {
		if(mBlockOverFlowEnable){
			if(mBlockOverFlow != null && mBlockOverFlow.getVisibility() == View.VISIBLE){
				mBlockOverFlow.setVisibility(View.GONE);
				saveBlockOverFlowShown(this,false);
				return true;
			}else if(mBlockOverFlow != null && mBlockOverFlow.getVisibility() == View.GONE){
				handleDragging(mBlockOverFlow,null);
				mBlockOverFlow.setVisibility(View.VISIBLE);
				saveBlockOverFlowShown(this,true);
				return true;
			}
		}
		return false;
	}

	/**
	 * A long press on Equals clears the A-B loop, on U ends fast playback, and on left or right
	 * runs a long seek step. Only Equals and U report the key as consumed.
	 */
	private boolean handleKeyLongClick(int keyCode){
		if (mController != null) {

			 if (keyCode == KeyEvent.KEYCODE_EQUALS && mKeyEquals) {
				if (mController != null) {
					mController.notifyAbCallback(true);
					return true;
				}
			} else if (keyCode == KeyEvent.KEYCODE_U && mKeyU) {
				if(mFastPlaying){
					mVideoView.seekFastBack();

					mVideoView.setRate(mCurrentSpeed);

					mFastPlaying = false;
				}
				return true;

			 } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && mKeyDpadLeft) {
				 try {
					 if (mVideoView != null) {
						 mVideoView.fastNextOrPre(handler, false, true,
								 mFastNextCallback);
					 }
				 } catch (Exception ignored) {
				 }

			 } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && mKeyDpadRight) {
				 try {
					 if (mVideoView != null) {
						 mVideoView.fastNextOrPre(handler, true, true,
								 mFastNextCallback);
					 }
				 } catch (Exception ignored) {
				 }
			 }
		}
		return false;
	}

	@Override
	public void onBackPressed() {
        long current = System.currentTimeMillis();
        // The first press only shows a hint; a second within 2000 ms leaves.
        if(current - backPressedTime > 2000){
            Toast.makeText(this,VideoViewLocal.this.getString(R.string.confirm_back), Toast.LENGTH_SHORT).show();
            backPressedTime = System.currentTimeMillis();
            return;
        }
        // destroy makes onStop release the player instead of moving to background audio.
        destroy = true;
		super.onBackPressed();
	}

	private static final String PARAMS_SCALE_SHOW = "scale_show";

	private static final String PREF_FLOAT_PLAY = "kk_pref";

	/**
	 * Set from the checkbox in showScaleDialog; once true, startFloatPlayback goes to the
	 * permission request without the dialog.
	 */
	private boolean isScaleShown() {

		SharedPreferences preferences = getSharedPreferences(PREF_FLOAT_PLAY,Context.MODE_PRIVATE);

		return preferences.getBoolean(PARAMS_SCALE_SHOW, false);

	}

	private void setScaleShown(boolean show) {

		SharedPreferences preferences = getSharedPreferences(PREF_FLOAT_PLAY,Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();

		editor.putBoolean(PARAMS_SCALE_SHOW, show);

		editor.commit();

	}

	/**
	 * Works only for a file path with a list. The screen finishes first so its player is released,
	 * then a background thread waits 2000 ms and opens the floating window with the video's aspect
	 * ratio and track choices. Example: 1920x1080 gives a ratio of about 1.78. A zero size
	 * finishes the screen without opening a window.
	 */
	private void startFloatingWindow() {
		if (mPath != null && mHaveList) {
            destroy = true;
            finish();
            if (mVideoView != null) {
				final float width = mVideoView.getMediaplayerWidth();
				final float height = mVideoView.getMediaplayerHeight();
				if(width != 0 && height != 0) {
					final float ratio = width / height;

					Runnable runnable = new Runnable() {

						@Override
						public void run() {
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
                            }
							FloatWindowController.showFloatWindow(VideoViewLocal.this,mPath,ratio, portraitMode,mAudioIndex,mSubIndex,mAudioChannel);
						}
					};
					new Thread(runnable).start();
				}

			}
		}
	}




	  @RequiresApi(api = Build.VERSION_CODES.M)
	  private boolean hasOverlayPermission() {
		  return Settings.canDrawOverlays(this);
	}

    /**
     * Opens the system overlay settings when the permission is missing; its result only shows a
     * toast, so the window opens right away only when the permission is already granted.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestOverlayPermission() {
		if (!Settings.canDrawOverlays(this)) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, VideoViewLocal.overlayRequestCode);

		}else{
			startFloatingWindow();
		}
	}

    /**
     * Explains the floating window before asking for the overlay permission; Yes stores the
     * checkbox and continues to the permission step.
     */
    private void showScaleDialog(Context context) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.scale_dialog, null);

		final CheckBox showCheckBox = view
				.findViewById(R.id.show_checkbox);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.scale_title);

		builder.setView(view);

		builder.setPositiveButton(R.string.scale_yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
						}

						setScaleShown(showCheckBox.isChecked());
						if (Build.VERSION.SDK_INT >= 23) {
							try {
                                requestOverlayPermission();
                            }catch (Exception ex){

                            }
						} else {
							startFloatingWindow();
						}
					}
				});

		builder.setNegativeButton(R.string.scale_no,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});

		builder.show();
	}
	
	/**
	 * Removes receivers, helper and the A-B poll, saves the position under the same 2000 ms rule
	 * as onPause, releases the player, then dismisses dialogs and cancels pending retries so no
	 * runnable touches the released player.
	 */
	@Override
	protected void onDestroy() {
        try{
	        unregisterReceiver(mHomeKeyReceiver);
        }catch(Exception ex){

        }
		if(mKeyClickHelper != null ){
			mKeyClickHelper.release();
		}
		handler.removeCallbacks(mAbRunnable);

		try{
			if (mVideoView != null && !mVideoView.isRelease()) {
				try {

				long duration = mVideoView.getDuration();
				long currentTime = System.currentTimeMillis();
				if (duration > 0 && currentTime - mLastResumeTime >= 2000 ) {
					long position = mVideoView.getCurrentPosition();

					if(position == duration){
						resetSavedPosition();
					}else {
					savePosition(position);
					}
					
				}
				}catch(Exception e) {

				}
			mVideoView.release();
			}
		
		}catch(Exception ex) {

		}
		if (mSubTitleDlg != null && mSubTitleDlg.isShowing()) {
			mSubTitleDlg.dismiss();
		}

		if (mMediaOptsDlg != null && mMediaOptsDlg.isShowing()) {
			mMediaOptsDlg.dismiss();
		}

		if (mAudioTrackRetry != null) {
			handler.removeCallbacks(mAudioTrackRetry);
		}

		if (mSubTrackRetry != null) {
			handler.removeCallbacks(mSubTrackRetry);
		}

		handler.removeCallbacks(hideIndicatorTask);
		super.onDestroy();
	}

	/**
	 * Immersive sticky mode (API 19+) hides status and navigation bars until the user swipes them
	 * in.
	 */
	protected void hideSystemUi(Activity activity) {
		try {
			if (Build.VERSION.SDK_INT >= 19) {
                activity.getWindow()
                        .getDecorView()
                        .setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_FULLSCREEN

                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
		} catch (Exception ignored) {
		}
	}

	/**
	 * Clears the hide flags so the bars return with the controller, unless the navigation-button
	 * preference is on, in which case the flags are left as they are.
	 */
	private void restoreSystemUi(Activity activity) {
		try {
			if (Build.VERSION.SDK_INT >= 19) {
				View decor = activity.getWindow().getDecorView();
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(this);
                boolean isNavEnable = preferences.getBoolean(
                        "key_enable_navigation_btn", false);
				if(!isNavEnable) {
					decor.setSystemUiVisibility(0);
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Asks the user to allow screen capture; the answer arrives in onActivityResult under
	 * SCREEN_SHOT_RECORD_REQUEST_CODE.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private void startScreenCapture() {
		mediaProjectionManager = (MediaProjectionManager)this.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		// 请求屏幕捕获
		this.startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), SCREEN_SHOT_RECORD_REQUEST_CODE);
    }

/**
 * A new instance each time, so onStop unregisters the one registered by the latest onStart.
 */
private void registerReceiver() {
    mHomeWatcherReceiver = new HomeWatcherReceiver();
    final IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    registerReceiver(mHomeWatcherReceiver, filter);
}

    /**
     * Once notifications are allowed: with the overlay permission (API 23+) the window opens; if
     * the user already went through the explanation dialog, the permission is requested (or,
     * before API 23, the window opens); otherwise the dialog is shown first.
     */
    private void startFloatPlayback() {
        Utils.checkNotifyPermission(new Utils.NotifyCallback() {
            @Override
            public void onDone() {
                if (Build.VERSION.SDK_INT >= 23 && hasOverlayPermission()) {
                    startFloatingWindow();
                } else if (isScaleShown()) {

                    if (Build.VERSION.SDK_INT >= 23) {
                        try {
                            requestOverlayPermission();
                        } catch (Exception ex) {

                        }
                    } else {
                        startFloatingWindow();
                    }
                } else {
                    showScaleDialog(VideoViewLocal.this);
                }
            }

            @Override
            public void onSettingsOpened() {

            }
        },this);
    }

	// Builds the background-playback notification; NullServices posts it.
	private void showNotification(boolean playing) {
		// Streams have no file, so their title stays empty.
		String title = "";
		if (mPath != null) {
			try {
				title = Utils.isDocumentMode() ? MediaStoreHelper.getFileName(KKApplication.getInstance(), new File(mPath))
						: new File(mPath).getName();
			} catch (Exception ignored) {
			}
		}
		notificationAction = "com.kk.xx.newplayer.NotificationAction";
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String packageName = getPackageName();
		// The channel, named after the package, is created on API 26+ without sound or vibration.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(packageName,
					getString(R.string.notification_channel), NotificationManager.IMPORTANCE_HIGH);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			channel.enableVibration(false);
			channel.setVibrationPattern(new long[]{0L});
			channel.setSound(null, null);
			notificationManager.createNotificationChannel(channel);
		}
		Notification.Builder builder = new Notification.Builder(this);
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_control);
		Intent playIntent = new Intent(notificationAction);
		views.setTextViewText(R.id.tv_title, title);
		// The play button carries the opposite action: while playing it shows pause and sends
		// "pause".
		if (playing) {
			views.setImageViewResource(R.id.iv_play, R.drawable.mediacontroller_pause);
			playIntent.putExtra("status", "pause");
		} else {
			views.setImageViewResource(R.id.iv_play, R.drawable.mediacontroller_play);
			playIntent.putExtra("status", "play");
		}
		views.setOnClickPendingIntent(R.id.iv_play,
				PendingIntent.getBroadcast(this, 2, playIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		Intent preIntent = new Intent(notificationAction);
		preIntent.putExtra("status", "pre");
		views.setOnClickPendingIntent(R.id.iv_play_pre,
				PendingIntent.getBroadcast(this, 4, preIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		Intent nextIntent = new Intent(notificationAction);
		nextIntent.putExtra("status", "next");
		views.setOnClickPendingIntent(R.id.iv_play_next,
				PendingIntent.getBroadcast(this, 6, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		Intent closeIntent = new Intent(notificationAction);
		closeIntent.putExtra("status", "close");
		views.setOnClickPendingIntent(R.id.iv_play_close,
				PendingIntent.getBroadcast(this, 8, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, VideoViewLocal.class), 0);
		builder.setContent(views).setSmallIcon(R.drawable.title_bar_icon).setContentIntent(contentIntent);
		if (Build.VERSION.SDK_INT >= 26) {
			builder.setChannelId(packageName);
		} else {
			builder.setVibrate(new long[]{0L});
		}
		builder.setSound(null);
		notification = builder.build();
		// FLAG_NO_CLEAR keeps a swipe from dismissing the notification while audio plays in the
		// background.
		notification.flags = Notification.FLAG_NO_CLEAR;
		startService(new Intent(this, NullServices.class));
	}

	/**
	 * Id 111 matches the notify in updateNotification. Nulling the statics stops later updates,
	 * and stopping NullServices ends the notification's service.
	 */
	private void cancelNotification() {
		try {
			if (notificationManager != null) {
				notificationManager.cancel(111);
				notificationManager = null;
				notification = null;
			}
		} catch (Exception e) {
			notificationManager = null;
			notification = null;
		} catch (Throwable e) {
			notificationManager = null;
			notification = null;
		}
		try {
			stopService(new Intent(this, NullServices.class));
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Any path that yields a readable name wins over the action: the title is replaced and the
	 * button set to the playing state. PLAY and PAUSE only change the button when no title could
	 * be read, for example when path is null and new File throws.
	 */
	public static void updateNotification(Context context, NotificationReceiver.PlaybackAction action, String path) {
		try {
			if (notification == null || notificationManager == null) {
				return;
			}
			String title = null;
			try {
				if (Utils.isDocumentMode()) {
					title = MediaStoreHelper.getFileName(KKApplication.getInstance(), new File(path));
				} else {
					title = new File(path).getName();
				}
			} catch (Exception ignored) {
			}
			if (title != null) {
				Intent intent = new Intent(notificationAction);
				notification.contentView.setImageViewResource(R.id.iv_play, R.drawable.mediacontroller_pause);
				notification.contentView.setTextViewText(R.id.tv_title, title);
				intent.putExtra("status", "pause");
				PendingIntent broadcast = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.contentView.setOnClickPendingIntent(R.id.iv_play, broadcast);
			} else if (action == NotificationReceiver.PlaybackAction.PLAY) {
				notification.contentView.setImageViewResource(R.id.iv_play, R.drawable.mediacontroller_pause);
				Intent intent = new Intent(notificationAction);
				intent.putExtra("status", "pause");
				PendingIntent broadcast = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.contentView.setOnClickPendingIntent(R.id.iv_play, broadcast);
			} else if (action == NotificationReceiver.PlaybackAction.PAUSE) {
				notification.contentView.setImageViewResource(R.id.iv_play, R.drawable.mediacontroller_play);
				Intent intent = new Intent(notificationAction);
				intent.putExtra("status", "play");
				PendingIntent broadcast = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.contentView.setOnClickPendingIntent(R.id.iv_play, broadcast);
			}
			notificationManager.notify(111, notification);
		} catch (Throwable ignored) {
		}
	}

/**
 * True when any process with this app's process name is foreground. A failed query counts as
 * foreground, which sends onStop down the home-key branch.
 */
private boolean isAppInForeground(){
    try {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo runningAppProcess : activityManager.getRunningAppProcesses()) {
            if (runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && runningAppProcess.processName.equals(getApplicationInfo().processName)) {
                return true;
            }
        }
        return false;
    }catch(Exception e){
        Log.d("","kkk isRunningForeground exception:"+e.toString());
        return true;
    }
}

/**
 * The key gets an orientation suffix, so each orientation keeps its own spot, stored as "x,y". -1
 * means no drag since the last placement, so nothing is written.
 */
private void saveDragPosition(final Context context,final String tag, final int x,final int y){
	if(x == -1 || y == -1){
		return;
	}
	SharedPreferences preferences  = context.getSharedPreferences("drag_state_prefs", Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = preferences.edit();

	String key =  tag + (portraitMode ? "_portrait":"_landscape");

	editor.putString(key,x + "," +y);

	editor.commit();
}

/**
 * Falls back to the given defaults when nothing is saved or the stored text is not two integers.
 */
private int[] loadDragPosition(final Context context, final String tag, final int x, final int y){
    SharedPreferences preferences  = context.getSharedPreferences("drag_state_prefs", Context.MODE_PRIVATE);


    String key =  tag + (portraitMode ? "_portrait":"_landscape");

    String raw = preferences.getString(key,null);


    int position[] = new int[2];

    if (raw != null) {
        String parts[] = raw.split(",");
        if (parts.length == 2) {
			try {
				position[0] = Integer.parseInt(parts[0]);
				position[1] = Integer.parseInt(parts[1]);
			}catch(NumberFormatException ex){
				position[0] = x;
				position[1] = y;
			}
        }else {
            position[0] = x;
            position[1] = y;
        }
    }else {
        position[0] = x;
        position[1] = y;
    }
    return position;
}

private void saveBlockOverFlowShown(final Context context,final boolean show){

	SharedPreferences preferences  = context.getSharedPreferences("drag_state_prefs", Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = preferences.edit();

	String key =  "block_overflow_is_show";

	editor.putBoolean(key,show);

	editor.commit();
}

private static boolean isBlockOverFlowShown(final Context context){

	SharedPreferences preferences  = context.getSharedPreferences("drag_state_prefs", Context.MODE_PRIVATE);
	// Defaults to true, so an enabled block starts visible until it is first hidden.
	return preferences.getBoolean("block_overflow_is_show",true);
}

/**
 * With a null event the view is placed at its saved spot, by default at left 0 along the bottom
 * edge, and the drag state is reset. With an event, a down inside the view starts a drag, moves
 * shift it within the screen, and up or cancel saves the spot. Returns true only for consumed
 * events.
 */
public boolean handleDragging(View v,MotionEvent ev){
        if(v != null && v.getParent() != null
                && (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            Context context = v.getContext();
            if(ev == null){
                int[] position = loadDragPosition(context, "block_overflow_pos",0,
                        context.getResources().getDisplayMetrics().heightPixels - mBlockOverFlowHeight);

                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

                lp.leftMargin = position[0];
                lp.topMargin = position[1];
                lp.height = mBlockOverFlowHeight;
                v.setLayoutParams(lp);
                v.setTag(null);

                this.mBlockOverFlowX = -1;
                this.mBlockOverFlowY = -1;
                return true;

            }else{
                final Object tag = v.getTag();
                TouchState touchState = null;

                if(tag instanceof TouchState){
                    touchState = (TouchState) tag;
                }else{
                    touchState = new TouchState();
                    v.setTag(touchState);
                }
                final  int viewOnScreen[] = new int[2];
                v.getLocationOnScreen(viewOnScreen);
                final Rect viewRect = new Rect();
                viewRect.set(viewOnScreen[0],viewOnScreen[1], viewOnScreen[0] + v.getWidth(),viewOnScreen[1] + v.getHeight());

                switch(ev.getAction()){
                    case MotionEvent.ACTION_DOWN:{
                        // Raw screen coordinates are compared with the view's on-screen rectangle,
                        // since the event comes from the whole window.
                        if(viewRect.contains((int)ev.getRawX(),(int)ev.getRawY())){
                            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                            touchState.originLeft =lp.leftMargin;
                            touchState.originTop = lp.topMargin;
                            touchState.touchDownX = ev.getRawX();
                            touchState.touchDownY =ev.getRawY();
                            touchState.dragging = true;
                            return true;
                        }else{
                            touchState.dragging = false;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:{
                        if(touchState.dragging){
                            final int dx = (int)(ev.getRawX() - touchState.touchDownX);
                            final int dy = (int)(ev.getRawY() - touchState.touchDownY);

                            int tryX = touchState.originLeft + dx;
                            int tryY = touchState.originTop + dy;

                            final DisplayMetrics dm = v.getResources().getDisplayMetrics();
                            int finalScreenX = dm.widthPixels;
                            int finalScreenY = dm.heightPixels;

                            // Keeps the block fully on screen: on a 1080-wide screen a 300-wide
                            // block can sit from 0 to 780.
                            tryX = Math.max(0, Math.min(tryX,finalScreenX - v.getWidth()));
                            tryY = Math.max(0, Math.min(tryY,finalScreenY - mBlockOverFlowHeight));

                            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                            lp.leftMargin = tryX;
                            lp.topMargin = tryY;
                            v.setLayoutParams(lp);

                            this.mBlockOverFlowX = tryX;
                            this.mBlockOverFlowY = tryY;

                            return true;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        touchState.dragging = false;
                        // Up is not consumed, so the gesture detector still sees it and ends its
                        // own gesture.
                        saveDragPosition(VideoViewLocal.this,"block_overflow_pos",mBlockOverFlowX,mBlockOverFlowY);
                        break;
                }
            }
            return false;
        }
        return false;
    }

 // A quick two-finger tap toggles the overflow block; touches right after it are swallowed.
 private boolean handlePointerEvent(MotionEvent ev){
        // Masking drops the pointer index so second-finger down and up events match these cases.
        switch(ev.getAction() & MotionEvent.ACTION_MASK ){
            case MotionEvent.ACTION_POINTER_DOWN:{
                      if( ev.getPointerCount() == 2){
                          prevMultiTouchTime = System.currentTimeMillis();
                      }
                      break;
            }
            case MotionEvent.ACTION_POINTER_UP:{
                prevUpTime = System.currentTimeMillis();
                // A second finger lifted within 200 ms of landing counts as a two-finger tap.
                if(prevUpTime - prevMultiTouchTime < 200){

                    toggleBlockOverFlow();
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:{
                break;
            }
            default:
                break;
        }

        // Every event within 200 ms of a pointer-up is swallowed, so the finger still down cannot
        // start a tap or scroll.
        if(System.currentTimeMillis() - prevUpTime < 200){
            return true;
        }

        return false;
}

private boolean isPlaying(){
	try {
		// The result sets the initial play or pause button of the notification.
		return mVideoView != null && mVideoView.isPlaying();
	}catch(Throwable ex){
		//视为永远播放
		return true;
	}
}


/**
 * True only for sensor landscape at ROTATION_90; handleKeyCode then swaps the volume-key seek
 * direction so it follows the device's turn.
 */
private boolean isLandscapeRotated(){
	try{
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();
		
		if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
			return false;
		}
		if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
				&& rotation == Surface.ROTATION_90){
			return true;
		}
	}catch(Throwable ex){
	}
	return false;
}

/**
 * Kept in the view's tag for the duration of a drag. It is dropped when handleDragging
 * repositions the view.
 */
private static class TouchState {
    /**
     * Margins and raw touch coordinates at touch down; each move is applied as an offset from
     * these.
     */
    public int originLeft;
    public int originTop;
    public float touchDownX;
    public float touchDownY;
    public boolean dragging;
}

/**
 * On a home-key press, "0" or any value other than "1" and "2" sets destroy so onStop releases the
 * player, "1" opens the floating window, and "2" leaves destroy unset so onStop can keep audio
 * playing.
 */
public class HomeWatcherReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (TextUtils.equals(action, Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
				&& TextUtils.equals("homekey", intent.getStringExtra("reason"))) {
			    Log.d("","home");
			    if(mHomeFun.equals("0")){
                    destroy = true;
                }else if(mHomeFun.equals("1")){
                    startFloatPlayback();
                }else if(!mHomeFun.equals("2")){
                    destroy = true;
                }
		}
	}
}

/**
 * Only records which system key closed the dialogs; onStop reads and clears the flags.
 */
private class SystemDialogReceiver extends BroadcastReceiver {
	final String SYSTEM_DIALOG_REASON_KEY;
	final String SYSTEM_DIALOG_REASON_RECENT_APPS;
	final String SYSTEM_DIALOG_REASON_HOME_KEY;

	private SystemDialogReceiver() {
		SYSTEM_DIALOG_REASON_KEY = "reason";
		SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
		SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
			String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
			if (reason != null) {
				if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
					mHomeKeyPressed = true;
				} else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
					mRecentAppsPressed = true;
				}
			}
		}
	}
}

/**
 * The active drag target for one touch, set in onScroll and reset on ACTION_UP.
 */
private enum GestureMode {
	GESTURE_NONE,
	GESTURE_MODIFY_PROGRESS,
	GESTURE_MODIFY_BRIGHT,
	GESTURE_MODIFY_VOLUME
}

}
