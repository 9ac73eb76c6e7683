/*
 * Draws a video player's on-screen controls in a full-size popup window laid over an anchor view,
 * and passes each button press to a listener that the host sets. The constructor reads the hide
 * delay and creates the popup. setAnchorView inflates the layout, and bindViews finds the widgets,
 * wires this class as their click and long-click listener and applies compact-mode, lock and
 * margin rules. showControl shows the popup and drives a Handler loop: SHOW_PROGRESS messages
 * refresh the seek bar and time labels about once a second, and a FADE_OUT message hides the
 * controls after a delay. A seek-bar drag pauses that loop through the seeking flag. The static
 * lock flag is shared by every instance. Two speed indexes are kept in preferences and stepped by
 * clicks, or by a task that repeats every 50 ms while a button is held.
 */
package com.kk.xx.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.xx.newplayer.R;

import java.lang.reflect.Method;

public class MediaControllerView extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {

    private Context context;
    private PopupWindow popupWindow;
    private View anchorView;
    private View controlView;
    private SeekBar seekBar;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView leftTimeText;
    private KKCustomScrollTextView fileNameText;
    private ImageView lockImage;
    private PlayerControl mediaPlayer;
    private OutlineTextView infoView;

    private ImageButton playPauseButton;
    private ImageButton unlockButton;
    private ImageButton dlnaButton;
    private ImageButton orientationButton;
    private LinearLayout bottomLayout;
    private ImageView backImage;

    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton prevFloatButton;
    private ImageButton nextFloatButton;
    private ImageButton ffPreButton;
    private ImageButton ffBackButton;

    private ImageButton speedUpButton;
    private ImageButton speedDownButton;

    private TextView speedText;

    private ImageButton speedUpPressButton;
    private ImageButton speedDownPressButton;

    private TextView speedTextPress;
    private LinearLayout speedLayout;

    private LinearLayout abLayout;
    private ImageButton abButton;

    private ImageButton shotButton;
    private ImageButton subTitleButton;
    private ImageButton menuButton;
    private RelativeLayout topLayout;
    private ImageButton scaleButton;
    private ImageButton fullScreenButton;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private ImageButton exitButton;


    /**
     * True from a successful showControl until hide or detachment; it decides whether showControl
     * opens the popup again and whether the progress loop reschedules itself.
     */
    private boolean showing;
    /**
     * Set while the user drags the seek bar; updateProgress then returns 0 without touching the
     * views, and the SHOW_PROGRESS loop stops rescheduling.
     */
    private boolean seeking;
    /**
     * When true, every drag movement seeks the player at once and the music stream is muted for
     * the drag; when false, the only seek happens when the finger lifts.
     */
    private boolean instantSeeking = false;
    /**
     * Static, so every controller shares it; setupContext overwrites it on each construction, and
     * every default show and touch uses it.
     */
    private static int hideDelayMs = 3000;
    /**
     * 18,000,000 ms, five hours; resetHideTimer and the end of a drag use it, so in practice the
     * controls stay up until something else hides them.
     */
    private static int longHideDelayMs = 18000000;
    /**
     * Last duration read by updateProgress, in ms; the seek-bar listener uses it to turn progress
     * (0..1000) into a position, so it is 0 until the first refresh.
     */
    private long duration;
    /**
     * When true, the controller shows and hides itself through its own visibility instead of the
     * popup, and the constructor and setAnchorView skip popup creation and inflation.
     */
    private boolean embedded = false;
    private RelativeLayout centerLayout;
    /**
     * Index into the SPEED table of PlayerSettingsDialog, clamped to 0..37; 7 is the value a reset
     * returns to. It is stored under "key_play_speed_vlc".
     */
    private int normalSpeedValue = 7;
    /**
     * Second speed index with the same 0..37 range and reset value 7, read and written through
     * Utils rather than a preference key in this class.
     */
    private int pressSpeedValue = 7;

    /**
     * Static so a lock outlives one controller: bindViews calls lockScreen again when a new
     * instance binds while this flag is still true.
     */
    private static boolean screenLocked = false;

    private VideoPlayFfCallback ffCallback;
    private VideoPlayAbCallback abCallback;
    private VideoPlaySpeedChangeCallback speedChangeCallback;
    private OnExitClickListener exitCallback;
    private OnScaleClickListener scaleCallback;
    private OnFullScreenClickListener fullScreenCallback;
    private OnZoomOutClickListener zoomOutCallback;
    private OnZoomInClickListener zoomInCallback;

    private OnNextClickListener nextCallback;
    private OnPreviousClickListener prevCallback;
    private OnMenuClickListener menuCallback;
    private OnShotClickListener shotCallback;

    private OnSubtitleClickListener subTitleCallback;
    private OnDlnaClickListener dlnaCallback;
    private OnOrientationClickListener orientationCallback;

    /**
     * Set by the constructor after the popup exists. It switches to floating prev/next, zoom and
     * exit buttons, hides the fast-seek buttons in landscape, and stops clicks and touches from
     * restarting the short hide timer.
     */
    private boolean compactMode = false;
    private boolean expandedLayout = false;
    private boolean hideNextPrev = false;

    private GestureDetector gestureDetector = null;


    /**
     * Kept so updateLayoutMargins can put the title back after it changes the layout, even if
     * setFileName ran before the views were bound.
     */
    private String fileName;

    public static boolean isScreenLocked() {
        return screenLocked;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public void setPlayExitCallBack(OnExitClickListener back) {
        exitCallback = back;
    }

    public void setPlayTimeUpdateCallBack(OnPositionListener update) {
        timeUpdateCallback = update;
    }

    public void setPlayNextCallBack(OnNextClickListener next) {
        nextCallback = next;
    }

    public void setPlayPreCallBack(OnPreviousClickListener pre) {
        prevCallback = pre;
    }

    public void setPlayMenuCallBack(OnMenuClickListener menu) {
        menuCallback = menu;
    }

    public void setPlayShotCallBack(OnShotClickListener shot) {
        shotCallback = shot;
    }

    public void setPlaySubTitleCallBack(OnSubtitleClickListener subTitle) {
        subTitleCallback = subTitle;
    }

    public void setPlayDlnaCallBack(OnDlnaClickListener dlna) {
        dlnaCallback = dlna;
    }

    public void setPlayScreenOrientationCallBack(OnOrientationClickListener orientation) {
        orientationCallback = orientation;
    }

    public void setPlayScaleCallBack(OnScaleClickListener scale) {
        scaleCallback = scale;
    }

    public void setPlayFullScreenCallBack(OnFullScreenClickListener full) {
        fullScreenCallback = full;
    }

    public void setPlayZoomInCallBack(OnZoomInClickListener zoomIn) {
        zoomInCallback = zoomIn;
    }

    public void setPlayZoomOutCallBack(OnZoomOutClickListener zoomOut) {
        zoomOutCallback = zoomOut;
    }

    /**
     * Same rule as the end of bindViews: the two fast-seek buttons are hidden only in landscape
     * compact mode. It relies on bindViews having run, since it uses those button fields directly.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                compactMode) {
            ffBackButton.setVisibility(View.GONE);
            ffPreButton.setVisibility(View.GONE);
        } else {
            ffBackButton.setVisibility(View.VISIBLE);
            ffPreButton.setVisibility(View.VISIBLE);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * bindViews does not run here; the widgets exist only after setAnchorView. setupContext always
     * returns true, so a non-embedded controller always gets a popup. compat is applied last, but
     * createPopup does not read it.
     */
    public MediaControllerView(Context context, boolean compat, boolean expanded, View touch, boolean next) {
        super(context);
        hideNextPrev = next;
        parentTouchView = touch;
        expandedLayout = expanded;
        if (!embedded && setupContext(context)) {
            createPopup();
        }
        if (compat) {
            compactMode = true;
        }
    }

    /**
     * Chooses the shared hide delay from the "play_alaways_show_control" preference, keeps the
     * context for later view lookups and toasts, and fetches the AudioManager that the seek
     * listener uses for muting. It always returns true.
     */
    private boolean setupContext(Context context) {
        if (PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("play_alaways_show_control", false)) {
            hideDelayMs = longHideDelayMs;
        } else {
            // hideDelayMs is static, so it is reset for a controller made after the preference is
            // turned off.
            hideDelayMs = 3000;
        }
        this.context = context;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        return true;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        if (controlView != null) {
            this.bindViews(controlView);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The popup's window is gone, so no queued hide, refresh or speed step may keep holding
        // this view and its activity. The controller counts as hidden, so the next showControl
        // shows it again.
        handler.removeCallbacksAndMessages(null);
        showing = false;
    }

    public static interface PlayerControl {
        void start();

        void pause();

        void seekTo(long pos);

        void seekFastBack();

        long getDuration();

        long getCurrentPosition();

        boolean isPlaying();

        int getBufferPercentage();
    }

    /**
     * The popup takes no focus and no background, and touches outside it are allowed. The default
     * animation is kept in animationStyle until setAnimationStyle replaces it; it is applied on
     * each show.
     */
    private void createPopup() {
        popupWindow = new PopupWindow(context);
        popupWindow.setFocusable(false);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setOutsideTouchable(true);
        animationStyle = android.R.style.Animation;
    }

    /**
     * Runs before every showAtLocation. It asks the anchor to lay out as if the navigation bar
     * were hidden, and in compact mode sets the popup's window type to an attached dialog:
     * directly on Android M and later, through reflection on older versions. Any exception is
     * ignored, so the popup then shows with its default type.
     */
    public void applyPopupFlags() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                anchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                if (compactMode) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        popupWindow.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
                    } else {
                        Method setWindowLayoutType = PopupWindow.class.getMethod("setWindowLayoutType", int.class);
                        setWindowLayoutType.invoke(popupWindow, WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Must be called before showControl, which does nothing while anchorView is null.
     * removeAllViews first keeps repeated calls from stacking copies of the layout inside this
     * frame; the inflated result becomes the popup content at full width and height before
     * bindViews wires it.
     */
    public void setAnchorView(View view) {
        anchorView = view;

        if (!embedded) {
            removeAllViews();
            View v = inflateControlView();
            controlView = v;
            popupWindow.setContentView(v);
            popupWindow.setWidth(LayoutParams.FILL_PARENT);
            popupWindow.setHeight(LayoutParams.FILL_PARENT);
        }
        bindViews(controlView);
    }

    /**
     * The layout is looked up by name at runtime. Because inflate is given this view as the root,
     * the layout is attached to this frame and the frame itself is returned, so controlView and
     * this are the same view, and the plain findViewById calls in bindViews find the same widgets.
     */
    protected View inflateControlView() {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(getResources().getIdentifier("mediacontroller", "layout", context.getPackageName()), this);
    }

    /**
     * Flips between the two bottom-bar heights and margin sets; it takes effect only once
     * bindViews has set the button fields.
     */
    public void toggleExpanded() {
        expandedLayout = !expandedLayout;
        updateLayoutMargins();
    }

    /**
     * Right margins of six top-bar buttons, captured from the layout the first time
     * updateLayoutMargins runs. They stay as the reference for both modes, so halving is never
     * applied twice.
     */
    private int savedMargin1 = 0;
    private int savedMargin2 = 0;
    private int savedMargin3 = 0;
    private int savedMargin4 = 0;
    private int savedMargin5 = 0;
    private int savedMargin6 = 0;

    /**
     * Expanded mode makes the bottom bar 120 dp and hides the title; normal mode makes it 80 dp
     * and shows the title. dp becomes pixels through the display metrics, e.g. density 2.0 gives
     * 240 or 160 px. Any exception, such as a field that is still null before binding, silently
     * abandons the rest.
     */
    private void updateLayoutMargins() {
        try {
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) orientationButton.getLayoutParams();
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) unlockButton.getLayoutParams();
            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) dlnaButton.getLayoutParams();
            RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) shotButton.getLayoutParams();
            RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams) subTitleButton.getLayoutParams();
            RelativeLayout.LayoutParams params6 = (RelativeLayout.LayoutParams) menuButton.getLayoutParams();
            // Captured only while the first saved margin is still 0, e.g. an original 80 px is
            // kept, expanded uses 40 and normal goes back to 80.
            if (savedMargin1 == 0) {
                savedMargin1 = params1.rightMargin;
                savedMargin2 = params2.rightMargin;
                savedMargin3 = params3.rightMargin;
                savedMargin4 = params4.rightMargin;
                savedMargin5 = params5.rightMargin;
                savedMargin6 = params6.rightMargin;
            }
            // With hideNextPrev the inline prev/next buttons are removed and scale keeps its space
            // but is not drawn; otherwise compact mode keeps prev/next as bindViews left them
            // (invisible).
            if (hideNextPrev) {
                nextButton.setVisibility(View.GONE);
                prevButton.setVisibility(View.GONE);
                scaleButton.setVisibility(View.INVISIBLE);
            } else {
                if (!compactMode) {
                    nextButton.setVisibility(View.VISIBLE);
                    prevButton.setVisibility(View.VISIBLE);
                }
                scaleButton.setVisibility(View.VISIBLE);
            }
            if (expandedLayout) {
                ViewGroup.LayoutParams lp = bottomLayout.getLayoutParams();
                lp.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        120f, KKApplication.getInstance().getResources().getDisplayMetrics());
                bottomLayout.setLayoutParams(lp);
                fileNameText.setVisibility(View.GONE);
                params1.rightMargin = savedMargin1 / 2;
                params2.rightMargin = savedMargin2 / 2;
                params3.rightMargin = savedMargin3 / 2;
                params4.rightMargin = savedMargin4 / 2;
                params5.rightMargin = savedMargin5 / 2;
                params6.rightMargin = savedMargin6 / 2;
            } else {
                ViewGroup.LayoutParams lp = bottomLayout.getLayoutParams();
                lp.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        80f, KKApplication.getInstance().getResources().getDisplayMetrics());
                bottomLayout.setLayoutParams(lp);
                fileNameText.setVisibility(View.VISIBLE);
                params1.rightMargin = savedMargin1;
                params2.rightMargin = savedMargin2;
                params3.rightMargin = savedMargin3;
                params4.rightMargin = savedMargin4;
                params5.rightMargin = savedMargin5;
                params6.rightMargin = savedMargin6;
            }
            orientationButton.setLayoutParams(params1);
            unlockButton.setLayoutParams(params2);
            dlnaButton.setLayoutParams(params3);
            shotButton.setLayoutParams(params4);
            subTitleButton.setLayoutParams(params5);
            menuButton.setLayoutParams(params6);
            // Puts the stored title back after the layout change.
            if (fileNameText != null) {
                fileNameText.setText(fileName);
                fileNameText.forceFocus();
            }
            this.requestLayout();
            this.invalidate();
        } catch (Exception ex) {
            // Ignore.
        }
    }

    /**
     * Finds every widget, wires this class as its click and long-click listener, then applies
     * compact mode, orientation, lock state and margins. Some ids are found by resource name and
     * others through R.id, some through controlView and others through this; both work because
     * controlView is this frame. Every method that touches a button field depends on this having
     * run.
     */
    private void bindViews(View controlView) {
        playPauseButton = (ImageButton) controlView.findViewById(getResources().getIdentifier("mediacontroller_play_pause", "id", context.getPackageName()));
        if (playPauseButton != null) {
            playPauseButton.requestFocus();
            playPauseButton.setOnClickListener(this);
        }

        // Progress is per mille of the duration: on a 120,000 ms clip, progress 250 means 30,000
        // ms.
        seekBar = (SeekBar) controlView.findViewById(getResources().getIdentifier("mediacontroller_seekbar", "id", context.getPackageName()));

        if (seekBar != null) {
            if (seekBar instanceof SeekBar) {
                seekBar.setMax(1000);
                seekBar.setOnSeekBarChangeListener(seekBarListener);
            }
            seekBar.setMax(1000);
        }
        totalTimeText = (TextView) controlView.findViewById(getResources().getIdentifier("mediacontroller_time_total", "id", context.getPackageName()));
        currentTimeText = (TextView) controlView.findViewById(getResources().getIdentifier("mediacontroller_time_current", "id", context.getPackageName()));
        leftTimeText = (TextView) controlView.findViewById(getResources().getIdentifier("mediacontroller_time_left", "id", context.getPackageName()));
        fileNameText = (KKCustomScrollTextView) controlView.findViewById(getResources().getIdentifier("mediacontroller_file_name", "id", context.getPackageName()));
        centerLayout = (RelativeLayout) controlView.findViewById(R.id.centerLayout);
        // Each override defers to SimpleOnGestureListener, whose callbacks return false, so
        // touches are generally not consumed here and go on to the forwarding below.
        gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);

            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public void onShowPress(MotionEvent e) {
                super.onShowPress(e);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return super.onDown(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return super.onDoubleTapEvent(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return super.onSingleTapConfirmed(e);
            }
        });
        // Touches the gesture detector does not consume are passed on to the activity or the parent view
        centerLayout.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When the context is an Activity, the event goes to the whole activity and that
                // result is returned. Otherwise it goes to parentTouchView if there is one, and
                // the event counts as consumed either way.
                if (!gestureDetector.onTouchEvent(event)) {
                    if (context instanceof Activity) {

                        return ((Activity) context).dispatchTouchEvent(event);
                    } else if (parentTouchView != null) {
                        parentTouchView.dispatchTouchEvent(event);
                    }
                }
                return true;
            }
        });
        unlockButton = (ImageButton) controlView.findViewById(R.id.mediacontroller_play_unlock);
        dlnaButton = (ImageButton) controlView.findViewById(R.id.mediacontroller_dlan);
        orientationButton = (ImageButton) controlView.findViewById(R.id.mediacontroller_screen_oritation);
        bottomLayout = (LinearLayout) controlView.findViewById(R.id.bottomLayout);
        backImage = (ImageView) controlView.findViewById(R.id.mainBack);
        // The back image acts only when the context is a VideoViewLocal: it marks the activity as
        // exiting before finishing it, and ignores any exception.
        backImage.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (context instanceof VideoViewLocal) {
                        ((VideoViewLocal) context).markExiting();
                        ((VideoViewLocal) context).finish();
                    }
                } catch (Exception ex) {

                }
            }
        });
        unlockButton.setOnClickListener(this);
        dlnaButton.setOnClickListener(this);
        orientationButton.setOnClickListener(this);


        prevButton = (ImageButton) controlView.findViewById(R.id.mediacontroller_play_pre);
        nextButton = (ImageButton) controlView.findViewById(R.id.mediacontroller_play_next);
        prevFloatButton = (ImageButton) controlView.findViewById(R.id.mediacontroller_play_pre_float);
        nextFloatButton = (ImageButton) controlView.findViewById(R.id.mediacontroller_play_next_float);
        ffBackButton = (ImageButton) controlView.findViewById(R.id.mediacontroller_play_ff_back);
        ffPreButton = (ImageButton) controlView.findViewById(R.id.mediacontroller_play_ff_pre);
        // Long press on the fast-seek buttons reports longClick = true through ffCallback, as
        // onLongClick shows.
        ffBackButton.setOnLongClickListener(this);
        ffPreButton.setOnLongClickListener(this);
        // These speed and A-B widgets are found through this instead of controlView, which is the
        // same view once setAnchorView has inflated the layout into it.
        speedUpButton = (ImageButton) findViewById(R.id.speedUp);
        speedDownButton = (ImageButton) findViewById(R.id.speedDown);
        speedText = (TextView) findViewById(R.id.speedText);

        speedUpPressButton = (ImageButton) findViewById(R.id.speedUpPress);
        speedDownPressButton = (ImageButton) findViewById(R.id.speedDownPress);

        speedTextPress = (TextView) findViewById(R.id.speedTextPress);
        findViewById(R.id.textviewSpeedPress).setOnClickListener(this);
        findViewById(R.id.textviewSpeedNormal).setOnClickListener(this);
        findViewById(R.id.textviewSpeedNormal).setOnLongClickListener(this);
        findViewById(R.id.textviewSpeedPress).setOnLongClickListener(this);
        speedText.setOnLongClickListener(this);
        speedTextPress.setOnLongClickListener(this);

        speedLayout = (LinearLayout) findViewById(R.id.speedLayout);

        abLayout = (LinearLayout) findViewById(R.id.abLayout);
        abButton = (ImageButton) findViewById(R.id.abButton);
        abButton.setOnLongClickListener(this);
        // Labels are filled from the stored indexes as soon as the speed views exist.
        updateSpeedText();
        updatePressSpeedText();
        TextView playCoreText = (TextView) findViewById(R.id.playCoreText);
        String playCore = PreferenceManager.getDefaultSharedPreferences(KKApplication.getInstance()).getString("key_player_core", "0");
        // A stored core value of "1" selects the second label. Any other value, including the
        // default "0", picks between the other two by AppFlags.forceAvformatDemux.
        if (playCore.equals("1")) {
            playCoreText.setText(R.string.player_core2);
        } else {
            if (AppFlags.forceAvformatDemux) {
                playCoreText.setText(R.string.player_core1);
            } else {
                playCoreText.setText(R.string.player_core3);
            }
        }
        playCoreText.setOnClickListener(this);

        menuButton = (ImageButton) controlView.findViewById(R.id.mediacontroller_menu);
        shotButton = (ImageButton) controlView.findViewById(R.id.mediacontroller_shot);
        // The screenshot button is removed below Android Lollipop (API 21).
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            shotButton.setVisibility(View.GONE);
        }
        subTitleButton = (ImageButton) controlView.findViewById(R.id.mediacontroller_sub_title);
        exitButton = (ImageButton) controlView.findViewById(R.id.mediacontroller_exit);
        scaleButton = (ImageButton) controlView.findViewById(R.id.mediacontroller_scale);
        fullScreenButton = (ImageButton) controlView.findViewById(R.id.mediacontroller_full_screen);
        // The icon follows the "video_size" preference at bind time; the full-screen click case
        // updates it again after toggling.
        updateFullScreenIcon();
        zoomOutButton = (ImageButton) controlView.findViewById(R.id.mediacontroller_zoom_out);
        zoomInButton = (ImageButton) controlView.findViewById(R.id.mediacontroller_zoom_in);

        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        prevFloatButton.setOnClickListener(this);
        nextFloatButton.setOnClickListener(this);
        ffPreButton.setOnClickListener(this);
        ffBackButton.setOnClickListener(this);
        speedUpButton.setOnClickListener(this);
        speedUpButton.setOnLongClickListener(this);
        speedDownButton.setOnClickListener(this);
        speedText.setOnClickListener(this);
        speedDownButton.setOnLongClickListener(this);
        speedUpPressButton.setOnClickListener(this);
        speedUpPressButton.setOnLongClickListener(this);
        speedDownPressButton.setOnClickListener(this);
        speedTextPress.setOnClickListener(this);
        speedDownPressButton.setOnLongClickListener(this);
        abButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        shotButton.setOnClickListener(this);
        subTitleButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        scaleButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);
        zoomInButton.setOnClickListener(this);
        lockImage = (ImageView) controlView.findViewById(R.id.lockImage);
        topLayout = (RelativeLayout) controlView.findViewById(R.id.topLayout);
        // Compact mode swaps the inline prev/next for the floating pair, drops the top bar,
        // full-screen and A-B buttons, and shows exit and zoom. Normal mode does the reverse and
        // uses the small scale icon.
        if (compactMode) {
            prevButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            prevFloatButton.setVisibility(View.VISIBLE);
            nextFloatButton.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.GONE);
            exitButton.setVisibility(View.VISIBLE);
            scaleButton.setImageResource(R.drawable.mediacontroller_big);
            fullScreenButton.setVisibility(View.GONE);
            zoomOutButton.setVisibility(View.VISIBLE);
            zoomInButton.setVisibility(View.VISIBLE);
            abButton.setVisibility(View.GONE);
        } else {
            exitButton.setVisibility(View.INVISIBLE);
            scaleButton.setImageResource(R.drawable.mediacontroller_small);
            fullScreenButton.setVisibility(View.VISIBLE);
            zoomOutButton.setVisibility(View.INVISIBLE);
            zoomInButton.setVisibility(View.INVISIBLE);
            abButton.setVisibility(View.VISIBLE);
            prevFloatButton.setVisibility(View.GONE);
            nextFloatButton.setVisibility(View.GONE);
        }
        boolean isLand = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
        if (isLand && compactMode) {
            ffBackButton.setVisibility(View.GONE);
            ffPreButton.setVisibility(View.GONE);
        } else {
            ffBackButton.setVisibility(View.VISIBLE);
            ffPreButton.setVisibility(View.VISIBLE);
        }
        // Applies a lock left over from an earlier instance, since screenLocked is static.
        if (screenLocked) {
            lockScreen();
        }
        // Runs last because it uses all six top-bar buttons, bottomLayout, fileNameText and
        // scaleButton, which are only set above.
        updateLayoutMargins();
    }

    /**
     * updatePlayPauseIcon returns early until controlView is set, so before setAnchorView this
     * only stores the player.
     */
    public void setMediaPlayer(PlayerControl player) {
        mediaPlayer = player;
        updatePlayPauseIcon();
    }

    public void setInstantSeeking(boolean instantSeeking) {
        this.instantSeeking = instantSeeking;
    }

    public void showDefault() {
        showControl(hideDelayMs);
    }

    /**
     * The label changes now if it is bound; otherwise updateLayoutMargins shows the stored name
     * when bindViews runs.
     */
    public void setFileName(String theFileName) {
        fileName = theFileName;
        if (fileNameText != null) {
            fileNameText.setText(fileName);
        }
    }


    public String getTitle() {
        return fileName;
    }


    /**
     * Optional overlay: during a drag it shows the target time, and it is cleared and hidden when
     * the drag ends.
     */
    public void setInfoView(OutlineTextView v) {
        infoView = v;
    }


    private int animationStyle;

    public void setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
    }

    /**
     * Speed labels are re-read from preferences on every call. The popup opens only if it is not
     * already showing and the anchor is attached to a window (non-null window token). Either way,
     * the icon is refreshed, a progress refresh is queued, and FADE_OUT is rescheduled; timeout 0
     * leaves the controls up until hide is called.
     */
    public void showControl(int timeout) {
        updateSpeedText();
        updatePressSpeedText();
        if (!showing && anchorView != null && anchorView.getWindowToken() != null) {
            if (playPauseButton != null) {
                playPauseButton.requestFocus();
            }

            if (embedded) {
                setVisibility(VISIBLE);
            } else {
                int[] location = new int[2];
                anchorView.getLocationOnScreen(location);
                // The popup's top-left is the anchor's bottom-left on screen: an anchor at (0,
                // 100) that is 1080×600 gives x = 0, y = 700.
                Rect anchorRect = new Rect(location[0],
                        location[1],
                        location[0] + anchorView.getWidth(),
                        location[1] + anchorView.getHeight());
                popupWindow.setAnimationStyle(animationStyle);
                applyPopupFlags();
                popupWindow.showAtLocation(anchorView,
                        Gravity.START | Gravity.TOP,
                        anchorRect.left, anchorRect.bottom);
           }
            // Set before the shown listener runs, so isShowing is already true inside onShown.
            showing = true;
            if (onShownListener != null) {
                onShownListener.onShown();
            }
        }
        updatePlayPauseIcon();
        handler.sendEmptyMessage(SHOW_PROGRESS);
        handler.removeMessages(FADE_OUT);
        if (timeout != 0) {
            handler.sendMessageDelayed(handler.obtainMessage(FADE_OUT), timeout);
        }
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * The speed repeat tasks are cancelled even when nothing is showing. Removing SHOW_PROGRESS
     * ends the refresh loop. An IllegalArgumentException from dismissal is ignored, and the state
     * is reset anyway; any other exception leaves the method without changes.
     */
    public void hide() {
        try {
            handler.removeCallbacks(normalSpeedTask);
            handler.removeCallbacks(pressSpeedTask);
            if (anchorView == null) {
                return;
            }
            if (showing) {
                try {
                    handler.removeMessages(SHOW_PROGRESS);
                    if (embedded) {
                        setVisibility(GONE);
                    } else {
                        popupWindow.dismiss();
                    }
                } catch (IllegalArgumentException ex) {
                }
                showing = false;
                if (onHiddenListener != null) {
                    onHiddenListener.onHidden();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Called once each time showControl actually opens the controls, not on calls that only
     * restart the timer.
     */
    public interface OnShownListener {
        void onShown();
    }

    private OnShownListener onShownListener;

    public void setOnShownListener(OnShownListener listener) {
        onShownListener = listener;
    }

    /**
     * Called after hide has dismissed a showing controller; onDetachedFromWindow clears showing
     * without calling it.
     */
    public interface OnHiddenListener {
        void onHidden();
    }

    private OnHiddenListener onHiddenListener;

    public void setOnHiddenListener(OnHiddenListener listener) {
        onHiddenListener = listener;
    }

    /**
     * Returns 0 without touching the views when no player is set or a drag is in progress.
     * Otherwise it returns the raw position, which the handler uses to time the next tick.
     */
    private long updateProgress() {
        if (mediaPlayer == null || seeking) {
            return 0;
        }
        long position = mediaPlayer.getCurrentPosition();
        long duration = mediaPlayer.getDuration();
        if (seekBar != null) {
            if (duration > 0) {
                // 30,000 ms into 120,000 ms gives 1000 × 30,000 / 120,000 = 250; a duration of 0
                // skips this, which avoids dividing by zero.
                long pos = 1000L * position / duration;
                seekBar.setProgress((int) pos);
                if (timeUpdateCallback != null) {
                    timeUpdateCallback.onPosition(1000L * position / duration);
                }
            }
            int percent = mediaPlayer.getBufferPercentage();
            // Buffer percent is scaled to the 0..1000 bar: 40 % becomes 400.
            seekBar.setSecondaryProgress(percent * 10);
        }

        this.duration = duration;

        if (totalTimeText != null) {
            // Times are cut to whole seconds before formatting: 61,750 ms shows as 61,000 ms.
            totalTimeText.setText(TimeFormatter.formatDuration(this.duration / 1000 * 1000));
        }
        if (currentTimeText != null) {
            currentTimeText.setText(TimeFormatter.formatDuration(position / 1000 * 1000));
        }
        try {
            if (leftTimeText != null) {
                // Remaining time is shown only when the truncated duration is at least the
                // truncated position, so a negative value is never formatted; otherwise the old
                // text stays.
                if (this.duration / 1000 * 1000 >= position / 1000 * 1000) {
                    leftTimeText.setText(TimeFormatter.formatDuration(this.duration / 1000 * 1000 - position / 1000 * 1000));
                }
            }
        } catch (Exception e) {
        }
        return position;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        showControl(hideDelayMs);
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only the first key-down of a key press toggles, so neither the key-up nor holding
        // play/pause flips the state again.
        if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_SPACE)) {
            togglePlayPause();
            showControl(hideDelayMs);
            if (playPauseButton != null) {
                playPauseButton.requestFocus();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                updatePlayPauseIcon();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            hide();
            return true;
        } else {
            showControl(hideDelayMs);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Drawables are looked up by name; it needs bound views, and with those it also needs a
     * player, because it calls isPlaying.
     */
    private void updatePlayPauseIcon() {
        if (controlView == null) {
            return;
        }

        if (playPauseButton == null) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            playPauseButton.setImageResource(getResources().getIdentifier("mediacontroller_pause", "drawable", context.getPackageName()));
        } else {
            playPauseButton.setImageResource(getResources().getIdentifier("mediacontroller_play", "drawable", context.getPackageName()));
        }
    }

    /**
     * Resuming calls seekFastBack on the player before start; the icon then follows the new state.
     */
    public void togglePlayPause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.seekFastBack();
            mediaPlayer.start();
        }
        updatePlayPauseIcon();
    }

    /**
     * Only the play/pause button and the seek bar follow this, besides the frame itself.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (playPauseButton != null) {
            playPauseButton.setEnabled(enabled);
        }
        if (seekBar != null) {
            seekBar.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    private OnClickListener hideOnClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePlayPause();
            showControl(hideDelayMs);
        }
    };

    /**
     * Unless compact, every click first restarts the short hide timer, even when the lock check
     * below rejects the click. While locked, only the unlock button acts; every other click shows
     * a toast and returns. The A-B and play-core ids are handled before the switch. The switch
     * needs the R.id values to be compile-time constants.
     */
    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (!compactMode){
            showControl(hideDelayMs);
        }
        if (id != R.id.mediacontroller_play_unlock && screenLocked) {
            if (context != null) {
                Toast.makeText(context, R.string.screen_have_lock, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.abButton) {
            resetHideTimer();
            if (abCallback != null) {
                abCallback.onAbChanged(false);
            }
            return;
        }
        if (id == R.id.playCoreText) {
            Toast.makeText(context, R.string.switch_core_toast, Toast.LENGTH_LONG).show();
            return;
        }
        switch (id) {
            // Each speed click cancels its repeat task, so the click that follows a long press
            // stops the stepping. The label ids reset the index to 7 instead of stepping it.
            case R.id.speedUp:
                resetHideTimer();
                handler.removeCallbacks(normalSpeedTask);
                changeSpeed(true, 1, false);
                break;
            case R.id.speedDown:
                resetHideTimer();
                changeSpeed(false, 1, false);
                handler.removeCallbacks(normalSpeedTask);
                break;
            case R.id.speedText:
                resetHideTimer();
                changeSpeed(true, 1, true);
                handler.removeCallbacks(normalSpeedTask);
                break;
            case R.id.speedUpPress:
                resetHideTimer();
                handler.removeCallbacks(pressSpeedTask);
                changePressSpeed(true, 1, false);
                break;
            case R.id.speedDownPress:
                resetHideTimer();
                changePressSpeed(false, 1, false);
                handler.removeCallbacks(pressSpeedTask);
                break;
            case R.id.speedTextPress:
                resetHideTimer();
                changePressSpeed(true, 1, true);
                handler.removeCallbacks(pressSpeedTask);
                break;
            case R.id.textviewSpeedPress:
                Toast.makeText(context, R.string.speed_press_hint, Toast.LENGTH_LONG).show();
                break;
            case R.id.textviewSpeedNormal:
                Toast.makeText(context, R.string.speed_normal_hint, Toast.LENGTH_LONG).show();
                break;
            case R.id.mediacontroller_play_pause:
                togglePlayPause();
                break;
            case R.id.mediacontroller_play_pre:
            case R.id.mediacontroller_play_pre_float:
                if (prevCallback != null) {
                    prevCallback.onPreviousClick();
                }
                break;
            case R.id.mediacontroller_play_next:
            case R.id.mediacontroller_play_next_float:
                if (nextCallback != null) {
                    nextCallback.onNextClick();
                }
                break;
            case R.id.mediacontroller_menu:
                if (menuCallback != null) {
                    menuCallback.onMenuClick();
                }
                break;
            case R.id.mediacontroller_shot:
                if (shotCallback != null) {
                    shotCallback.onShotClick();
                }
                break;
            case R.id.mediacontroller_sub_title:
                if (subTitleCallback != null) {
                    subTitleCallback.onSubtitleClick();
                }
                break;
            case R.id.mediacontroller_exit:
                if (exitCallback != null) {
                    exitCallback.onExitClick();
                }
                break;
            case R.id.mediacontroller_scale:
                if (scaleCallback != null) {
                    scaleCallback.onScaleClick();
                }
                break;
            // Toggles "video_size" between "1" and "0" with a synchronous commit, then updates the
            // icon and calls the listener, so the listener reads the new value. Nothing changes
            // when no listener is set.
            case R.id.mediacontroller_full_screen:
                if (fullScreenCallback != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KKApplication.getInstance());
                    String playerVideoSize = prefs.getString("video_size", "0");
                    if (playerVideoSize.equals("1")) {
                        prefs.edit().putString("video_size", "0").commit();
                        Toast.makeText(KKApplication.getInstance(), R.string.full_screen_mode_full_not_hint, Toast.LENGTH_LONG).show();
                    } else {
                        prefs.edit().putString("video_size", "1").commit();
                        Toast.makeText(KKApplication.getInstance(), R.string.full_screen_mode_full_hint, Toast.LENGTH_LONG).show();
                    }
                    updateFullScreenIcon();
                    fullScreenCallback.onFullScreenClick();
                }
                break;
            case R.id.mediacontroller_dlan:
                if (dlnaCallback != null) {
                    dlnaCallback.onDlnaClick();
                }
                break;
            case R.id.mediacontroller_screen_oritation:
                if (orientationCallback != null) {
                    orientationCallback.onOrientationClick();
                }
                break;
            // Toggles the static lock; the toast shown depends on the state before the change.
            case R.id.mediacontroller_play_unlock:
                if (screenLocked) {
                    unlockScreen();
                    if (context != null) {
                        Toast.makeText(context, R.string.screen_have_unlock, Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (context != null) {
                        Toast.makeText(context, R.string.screen_have_lock, Toast.LENGTH_LONG).show();
                    }
                    lockScreen();
                }

                break;

            // showControl(0) drops the pending fade-out, so the controls stay up after a zoom
            // step.
            case R.id.mediacontroller_zoom_out:
                if (zoomOutCallback != null) {
                    showControl(0);
                    zoomOutCallback.onZoomOutClick();
                }
                break;
            case R.id.mediacontroller_zoom_in:
                if (zoomInCallback != null) {
                    showControl(0);
                    zoomInCallback.onZoomInClick();
                }
                break;
            // ff_pre reports back = false and ff_back reports back = true, both with longClick =
            // false.
            case R.id.mediacontroller_play_ff_pre:
                resetHideTimer();
                if (ffCallback != null) {
                    ffCallback.onPlayFf(false, false);
                }
                break;
            case R.id.mediacontroller_play_ff_back:
                resetHideTimer();
                if (ffCallback != null) {
                    ffCallback.onPlayFf(true, false);
                }
                break;


        }
    }

    /**
     * The flag is set before any view is touched, so an exception from a missing view still leaves
     * the controller locked. The unlock, exit and zoom buttons are not disabled here.
     */
    public void lockScreen() {
        screenLocked = true;
        try {
            unlockButton.setImageResource(R.drawable.mediacontroller_lock);
            dlnaButton.setEnabled(false);
            orientationButton.setEnabled(false);
            seekBar.setEnabled(false);
            playPauseButton.setEnabled(false);
            nextButton.setEnabled(false);
            prevButton.setEnabled(false);
            nextFloatButton.setEnabled(false);
            ffBackButton.setEnabled(false);
            ffPreButton.setEnabled(false);
            prevFloatButton.setEnabled(false);
            speedUpButton.setEnabled(false);
            speedDownButton.setEnabled(false);
            speedText.setEnabled(false);

            speedUpPressButton.setEnabled(false);
            speedDownPressButton.setEnabled(false);
            speedTextPress.setEnabled(false);

            abButton.setEnabled(false);
            menuButton.setEnabled(false);
            subTitleButton.setEnabled(false);
            shotButton.setEnabled(false);
            scaleButton.setEnabled(false);
            fullScreenButton.setEnabled(false);
            updateLockVisibility();
        } catch( Exception ex) {

        }
    }

    /**
     * No exception handling here; the flag is cleared only after all views are re-enabled, so a
     * failure part-way leaves the state locked.
     */
    public void unlockScreen() {
        unlockButton.setImageResource(R.drawable.mediacontroller_unlock);
        dlnaButton.setEnabled(true);
        orientationButton.setEnabled(true);
        seekBar.setEnabled(true);
        playPauseButton.setEnabled(true);
        nextButton.setEnabled(true);
        prevButton.setEnabled(true);
        nextFloatButton.setEnabled(true);
        prevFloatButton.setEnabled(true);
        ffBackButton.setEnabled(true);
        ffPreButton.setEnabled(true);
        speedUpButton.setEnabled(true);
        speedDownButton.setEnabled(true);
        speedText.setEnabled(true);

        speedUpPressButton.setEnabled(true);
        speedDownPressButton.setEnabled(true);
        speedTextPress.setEnabled(true);

        abButton.setEnabled(true);
        menuButton.setEnabled(true);
        subTitleButton.setEnabled(true);
        shotButton.setEnabled(true);
        scaleButton.setEnabled(true);
        fullScreenButton.setEnabled(true);

        screenLocked = false;
        updateLockVisibility();
    }

    /**
     * Maps the three A-B states to icons; any other value, including null, leaves the icon
     * unchanged.
     */
    public void setAbButtonEnable(AbState state) {
        if (state == AbState.AB_ENABLE_B) {
            abButton.setImageResource(R.drawable.mediacontroller_ab_enable);
        } else if (state == AbState.AB_DISABLE) {
            abButton.setImageResource(R.drawable.mediacontroller_ab);
        } else if (state == AbState.AB_ENABLE_A) {
            abButton.setImageResource(R.drawable.mediacontroller_ab_a);
        }
    }

    /**
     * longClick is false for a tap on the A-B button and true for a long press.
     */
    public static interface VideoPlayAbCallback {
        void onAbChanged(boolean longClick);
    }
    public static interface VideoPlaySpeedChangeCallback {
        void onSpeedChanged(float speed);
    }


    /**
     * back picks the direction (true for ff_back); longClick tells a long press from a tap.
     */
    public static interface VideoPlayFfCallback {
        void onPlayFf(boolean back, boolean longClick);
    }

    public void setPlaySpeedChangeCallback(VideoPlaySpeedChangeCallback callback) {
        speedChangeCallback = callback;
    }


    public void setPlayFFCallBack(VideoPlayFfCallback callback) {
        ffCallback = callback;
    }

    public void setABCallBack(VideoPlayAbCallback callback) {
        abCallback = callback;
    }

    private OnPositionListener timeUpdateCallback;

    private void updateLockVisibility() {
        if (screenLocked) {
            lockImage.setVisibility(View.VISIBLE);
        } else {
            lockImage.setVisibility(View.INVISIBLE);
        }
    }

    private View parentTouchView;
    private AudioManager audioManager;

    /**
     * Speed labels and the A-B button return true, so no click follows. Speed and fast-seek
     * buttons return false, so the click listener still runs on release; for speed buttons that
     * click cancels the repeat task, which is what ends hold-to-repeat.
     */
    @Override
    public boolean onLongClick(View view) {
        int id = view.getId();
        if (id == R.id.textviewSpeedPress || id == R.id.speedTextPress) {
            if (!screenLocked) {
                Toast.makeText(context, R.string.speed_press_hint, Toast.LENGTH_LONG).show();
            }

            return true;
        }
        if (id == R.id.textviewSpeedNormal || id == R.id.speedText) {
            if (!screenLocked) {
                Toast.makeText(context, R.string.speed_normal_hint, Toast.LENGTH_LONG).show();
            }
            return true;
        }

        // The shared task gets its direction, then runs once at once and repeats from there.
        if (id == R.id.speedDown) {
            resetHideTimer();
            normalSpeedTask.setDirection(false);
            handler.post(normalSpeedTask);
        }
        if (id == R.id.speedUp) {
            resetHideTimer();
            normalSpeedTask.setDirection(true);
            handler.post(normalSpeedTask);
        }
        if (id == R.id.speedDownPress) {
            resetHideTimer();
            pressSpeedTask.setDirection(false);
            handler.post(pressSpeedTask);
        }
        if (id == R.id.speedUpPress) {
            resetHideTimer();
            pressSpeedTask.setDirection(true);
            handler.post(pressSpeedTask);
        }
        if (id == R.id.abButton) {
            resetHideTimer();
            Toast.makeText(context, R.string.ab_dialog_hint, Toast.LENGTH_LONG).show();
            if (abCallback != null) {
                abCallback.onAbChanged(true);
            }
            return true;
        }
        if (id == R.id.mediacontroller_play_ff_pre) {
            resetHideTimer();
            if (ffCallback != null) {
                ffCallback.onPlayFf(false, true);
            }
        }
        if (id == R.id.mediacontroller_play_ff_back) {
            resetHideTimer();
            if (ffCallback != null) {
                ffCallback.onPlayFf(true, true);
            }
        }
        return false;
    }

    // Repeats a speed step every 50 ms while a speed button is held down
    private class SpeedRepeater implements Runnable {
        /**
         * Chooses which index the task drives: true for the press speed, false for the normal
         * speed. direction picks up or down.
         */
        boolean forPressSpeed = false;
        /**
         * True steps the index up, false steps it down.
         */
        private boolean direction;
        public SpeedRepeater(boolean pressSpeed) {
            forPressSpeed = pressSpeed;
        }
        public void setDirection(boolean dir) {
            direction = dir;
        }
        @Override
        public void run() {
            if (forPressSpeed) {
                handler.postDelayed(pressSpeedTask, 50);
                changePressSpeed(direction, 1, false);
            } else {
                handler.postDelayed(normalSpeedTask, 50);
                changeSpeed(direction, 1, false);
            }
        }
    }

    /**
     * One task per index; setDirection changes the direction of the next run instead of queuing a
     * second task.
     */
    private SpeedRepeater normalSpeedTask = new SpeedRepeater(false);
    private SpeedRepeater pressSpeedTask = new SpeedRepeater(true);


    /**
     * Reads the index (default 7) from preferences and shows the mapped speed value; an exception,
     * such as speedText still being null before binding, leaves the label unchanged.
     */
    private void updateSpeedText()
    {
        try {
            normalSpeedValue = PreferenceManager.getDefaultSharedPreferences(KKApplication.getInstance()).getInt("key_play_speed_vlc", 7);
            speedText.setText("" + PlayerSettingsDialog.getParamValue(PlayerSettingsDialog.ParamType.SPEED, normalSpeedValue));
        } catch(Exception ex) {

        }

    }


    /**
     * Same as updateSpeedText for the second index, read through Utils.
     */
    private void updatePressSpeedText()
    {
        try {
            pressSpeedValue = Utils.getPressSpeedIndex(KKApplication.getInstance());
            speedTextPress.setText("" + PlayerSettingsDialog.getParamValue(PlayerSettingsDialog.ParamType.SPEED, pressSpeedValue));
        } catch(Exception ex) {

        }
    }

    /**
     * Shows the controls with the five-hour delay, so they stay while the user works a speed, A-B
     * or fast-seek control.
     */
    public void resetHideTimer() {
        showControl(longHideDelayMs);
    }

    /**
     * Public entry to the normal speed: offset may exceed 1 and is clamped, and any running repeat
     * is cancelled afterwards.
     */
    public void adjustSpeed(boolean up, int offset, boolean reset) {
            changeSpeed(up, offset, reset);
            handler.removeCallbacks(normalSpeedTask);
    }

    public void notifyAbCallback(boolean longPress) {
        if (abCallback != null) {
            abCallback.onAbChanged(longPress);
        }
    }

    /**
     * Steps within 0..37. Going up from 35 with offset 5 clamps to 37; up from 37 changes nothing
     * and cancels the repeat. Down from 2 with offset 5 gives 0. A reset sets 7 and counts as a
     * change only if the value differs. A change commits the preference, refreshes the label and
     * reports the mapped speed.
     */
    private void changeSpeed(boolean up, int offset, boolean reset) {
        boolean changed = false;
        if (!reset) {
            if (up) {
                if (normalSpeedValue + offset <= 37) {
                    normalSpeedValue = normalSpeedValue + offset;
                    changed = true;
                } else if(normalSpeedValue < 37) {
                    normalSpeedValue = 37;
                    changed = true;
                } else {
                    handler.removeCallbacks(normalSpeedTask);
                }
            } else {
                if (normalSpeedValue - offset >= 0) {
                    normalSpeedValue = normalSpeedValue - offset;
                    changed = true;
                } else if(normalSpeedValue > 0) {
                    normalSpeedValue = 0;
                    changed = true;
                } else {
                    handler.removeCallbacks(normalSpeedTask);
                }
            }
        } else {
            if (normalSpeedValue != 7) {
                normalSpeedValue = 7;
                changed = true;
            }
        }
        if (changed) {
            PreferenceManager.getDefaultSharedPreferences(KKApplication.getInstance()).edit().putInt("key_play_speed_vlc", normalSpeedValue).commit();
            updateSpeedText();
            if (speedChangeCallback != null) {
                float speed = PlayerSettingsDialog.getParamValue(PlayerSettingsDialog.ParamType.SPEED, normalSpeedValue);
                speedChangeCallback.onSpeedChanged(speed);
            }
        }
    }

    /**
     * Same clamping and reset rules as changeSpeed, for the second index; it stores the value
     * through Utils and calls no speed listener.
     */
    private void changePressSpeed(boolean up, int offset, boolean reset) {
        boolean changed = false;
        if (!reset) {
            if (up) {
                if (pressSpeedValue + offset <= 37) {
                    pressSpeedValue = pressSpeedValue + offset;
                    changed = true;
                } else if(pressSpeedValue < 37) {
                    pressSpeedValue = 37;
                    changed = true;
                } else {
                    handler.removeCallbacks(pressSpeedTask);
                }
            } else {
                if (pressSpeedValue - offset >= 0) {
                    pressSpeedValue = pressSpeedValue - offset;
                    changed = true;
                } else if(pressSpeedValue > 0) {
                    pressSpeedValue = 0;
                    changed = true;
                } else {
                    handler.removeCallbacks(pressSpeedTask);
                }
            }

        } else {
            if (pressSpeedValue != 7) {
                pressSpeedValue = 7;
                changed = true;
            }
        }
        if (changed) {
            Utils.setPressSpeedIndex(KKApplication.getInstance(), pressSpeedValue);
            updatePressSpeedText();
        }
    }
    /**
     * Created on the thread that builds the view, so both messages run there. FADE_OUT hides the
     * controls. SHOW_PROGRESS refreshes the bar and keeps looping only while showing and not
     * seeking.
     */
    private @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long pos;
            switch (msg.what) {
                case FADE_OUT:
                    hide();
                    break;
                case SHOW_PROGRESS:
                    pos = updateProgress();
                    if (!seeking && showing) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // The next tick is set for the next whole second of playback: at 61,750 ms
                        // the delay is 250 ms. A refresh that returned 0 waits 1000 ms.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                        updatePlayPauseIcon();
                    }
                    break;
            }
        }
    };

    private static final int SHOW_PROGRESS = 2;

    private static final int FADE_OUT = 1;

    /**
     * The drag starts by keeping the controls up with no timeout, stopping the refresh loop so it
     * cannot move the thumb, muting if instantSeeking is set, and showing a blank overlay.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            seeking = true;
            showControl(0);
            handler.removeMessages(SHOW_PROGRESS);
            if (instantSeeking) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }
            if (infoView != null) {
                infoView.setText("");
                infoView.setVisibility(View.VISIBLE);
            }
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Ignores setProgress calls from updateProgress; only the user's own movement maps to
            // a time: progress 250 on a 120,000 ms duration is 30,000 ms.
            if (!fromUser) {
                return;
            }
            long progressTime = duration * progress / 1000L;
            String info = TimeFormatter.formatDuration(progressTime / 1000 * 1000);
            if (instantSeeking) {
                mediaPlayer.seekTo(progressTime);
            }
            if (infoView != null) {
                infoView.setText(info);
            }
            if (currentTimeText != null) {
                currentTimeText.setText(info);
            }
            try {
                if (leftTimeText != null) {
                    if (duration / 1000 * 1000 >= progressTime / 1000 * 1000) {
                        leftTimeText.setText(TimeFormatter.formatDuration(duration / 1000 * 1000 - progressTime / 1000 * 1000));
                    }
                }
            } catch (Exception e) {
            }
        }

        // Seeks once here when not seeking instantly. The stream is unmuted even if it was never
        // muted. The SHOW_PROGRESS that showControl just queued is removed, so the bar is not
        // redrawn from the player's position until one second after the drag ends.
        public void onStopTrackingTouch(SeekBar bar) {
            if (!instantSeeking) {
                mediaPlayer.seekTo(duration * bar.getProgress() / 1000L);
            }
            if (infoView != null) {
                infoView.setText("");
                infoView.setVisibility(View.GONE);
            }
            showControl(longHideDelayMs);

            handler.removeMessages(SHOW_PROGRESS);
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            seeking = false;
            handler.sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
        }
    };

    enum AbState {AB_DISABLE, AB_ENABLE_A, AB_ENABLE_B}

    /**
     * "1" selects the re-full icon; any other stored value, including the default "0", selects the
     * full icon.
     */
    private void updateFullScreenIcon() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KKApplication.getInstance());
        String playerVideoSize = prefs.getString("video_size", "0");
        if (playerVideoSize.equals("1")) {
            fullScreenButton.setImageResource(R.drawable.mediacontroller_screen_re_full);
        } else {
            fullScreenButton.setImageResource(R.drawable.mediacontroller_screen_full);
        }
    }

    /**
     * Outside compact mode every touch reschedules FADE_OUT to the short delay before the children
     * see it, so a click that then calls resetHideTimer or showControl(0) still sets the final
     * timer.
     */
    @Override
    public boolean dispatchTouchEvent (MotionEvent ev) {
        if (!compactMode){
            handler.removeMessages(FADE_OUT);
            handler.sendMessageDelayed(handler.obtainMessage(FADE_OUT), hideDelayMs);
        }
        return super.dispatchTouchEvent(ev);
    }
}
