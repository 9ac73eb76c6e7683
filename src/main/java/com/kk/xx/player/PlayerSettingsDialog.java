/*
 * Shows a four-tab playback settings dialog (video, audio, subtitle, other) and turns each control
 * change into stored state, plus a call to onParamsChanged with the current speed and audio rate
 * when a listener is set. Speed and audio seek bar progress, the two loop flags and the decode
 * mode live in default shared preferences. The chosen audio track, subtitle track and channel live
 * in fields read through getters. The constructor builds everything through initViews, which loads
 * preferences before the init helpers read them. The sleep timer stores its time through Utils and
 * arms or cancels a single alarm broadcast.
 */
package com.kk.xx.player;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.kk.xx.newplayer.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.videolan.libvlc.MediaPlayer;

public class PlayerSettingsDialog extends Dialog implements CompoundButton.OnCheckedChangeListener,
        TabHost.OnTabChangeListener {

    private Context context;

    private SharedPreferences preferences = null;
    private String mediaPath = null;

    private SeekBar speedSeekBar;
    private CheckBox speedCheckBox;
    // Fixed symbols so the formatted value can be parsed back in every locale
    public static DecimalFormat format = new DecimalFormat("#.0", new DecimalFormatSymbols(Locale.US));
    private SeekBar audioSeekBar;
    private CheckBox audioCheckBox;
    private TextView speedText, audioText;

    // - Audio tracks and channel
    private MediaPlayer.TrackDescription[] audioTracks = null;
    /**
     * -99 means the caller passed no current track; initAudioTrackGroup then checks the button for
     * array entry 0 instead of matching an id.
     */
    private int audioTrackId = -99;
    /**
     * Position of the checked child in channelRadioGroup: 0 default, 1 left, 2 right, in the order
     * initChannelGroup adds the buttons.
     */
    private int channelIndex = 0;
    private RadioGroup trackRadioGroup;
    private RadioGroup channelRadioGroup;

    /**
     * Last decode mode stored under key_hardward_decode_vlc; onCheckedChanged compares against it,
     * so reselecting the current mode writes nothing and does not notify.
     */
    private String hardwareDecodeMode = "-1";
    // - Subtitle tracks
    private MediaPlayer.TrackDescription[] subtitleTracks = null;
    /**
     * Same -99 convention as audioTrackId, applied to subtitleTracks.
     */
    private int subtitleTrackId = -99;
    private RadioGroup subTitleRadioGroup;
    private TextView subTitleText;

    private TabHost tabHost;
    /**
     * Null until setListener is called; every notifying path checks for null, so changes made
     * while the dialog is being built report nothing.
     */
    private PlaybackParamsListener listener;
    private CheckBox playLoopCheckBox;
    private CheckBox playLoopFolderCheckBox;
    private RadioButton hwAuto;
    private RadioButton hwSoft;
    private RadioButton hwSpeedNormal;
    private RadioButton hwSpeedFast;
    private RadioButton hwVitamio;
    private RadioButton hwSoftVitamio;
    private Button setTimeButton;
    private PendingIntent sleepIntent;
    private Button unsetTimeButton;
    private TextView setTimeHint;
    private TextView unsetTimeHint;

    public PlayerSettingsDialog(Context context, int maxW, int maxH, MediaPlayer.TrackDescription[] audioTracks,
            MediaPlayer.TrackDescription[] subTitles, int audioTrackId,
            int subTitleId, int channelIndex, String mediaPath) {
        super(context);
        // requestWindowFeature must run before setContentView, which initViews calls, so it comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        // Built once with request code 66 and FLAG_UPDATE_CURRENT, so updateSleepState always
        // hands AlarmManager the same PendingIntent: setting it replaces any earlier alarm and
        // cancel finds it.
        this.sleepIntent = PendingIntent.getBroadcast(context, 66, new Intent("com.kk.xx.new.player.action.ACTION_SLEEP"),
                PendingIntent.FLAG_UPDATE_CURRENT);
        this.mediaPath = mediaPath;
        this.audioTracks = audioTracks;
        this.audioTrackId = audioTrackId;
        this.channelIndex = channelIndex;
        this.subtitleTracks = subTitles;
        this.subtitleTrackId = subTitleId;
        initViews(context, maxW, maxH);
    }

    /**
     * Returns the id carried by the checked audio button, or the constructor's value (possibly
     * -99) if no different button was picked.
     */
    public int getAudioTrackId() {
        return audioTrackId;
    }

    public int getSubtitleTrackId() {
        return subtitleTrackId;
    }

    /**
     * Returns 0, 1 or 2 as described for channelIndex.
     */
    public int getChannelIndex() {
        return channelIndex;
    }

    private void initViews(Context context, int lw, int lh) {
        // Loaded first because the init helpers called below all read preferences.
        if (preferences == null)
            preferences = PreferenceManager.getDefaultSharedPreferences(this.context);

        setContentView(R.layout.menu_dialog);
        // Uses the smaller bound as width and 90% of it as height; for 1920 by 1080 this gives
        // width 1080 and height 1080 * 9 / 10 = 972.
        if (lw > lh) {
            lw = lh;
        }
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.gravity = Gravity.CENTER;
        attributes.width = lw;
        attributes.height = lw * 9 / 10;
        getWindow().setAttributes(attributes);

        tabHost = findViewById(R.id.tabhost);
        // setup() is required before tabs can be added to a TabHost taken from a layout.
        tabHost.setup();
        tabHost.setOnTabChangedListener(this);

        tabHost.addTab(tabHost.newTabSpec("tab1")
                .setIndicator(context.getString(R.string.tab_title_video))
                .setContent(R.id.videoLayout));
        tabHost.addTab(tabHost.newTabSpec("tab2")
                .setIndicator(context.getString(R.string.tab_title_audio))
                .setContent(R.id.audioLayout));
        tabHost.addTab(tabHost.newTabSpec("tab3")
                .setIndicator(context.getString(R.string.tab_title_subtitle))
                .setContent(R.id.subTitleLayout));
        tabHost.addTab(tabHost.newTabSpec("tab4")
                .setIndicator(context.getString(R.string.tab_title_other))
                .setContent(R.id.other));

        // Opens on the video tab.
        tabHost.setCurrentTab(0);

        initSpeedAndAudioControls(context);

        initLoopCheckBoxes(context);

        initHardwareDecode(context);

        initSubtitleGroup(context);

        initAudioTrackGroup(context);

        initChannelGroup(context);

        initSleepTimer(context);
    }

    /**
     * Compares the given hour and minute with the current local time at minute resolution; an
     * equal time counts as not after, so picking 14:30 at 14:30 returns false.
     */
    private boolean isAfterNow(int hour, int minute) {
        long millis = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        int nowHour = cal.get(Calendar.HOUR_OF_DAY);
        int nowMinute = cal.get(Calendar.MINUTE);

        if (hour > nowHour) {
            return true;
        } else if (hour == nowHour && minute > nowMinute) {
            return true;
        }
        return false;
    }

    /**
     * Restores the timer view from the stored time: a time at or before now, including the -1
     * written on unset, clears it; a future time keeps it armed and shows the cancel controls.
     */
    private void initSleepTimer(final Context context) {
        setTimeButton = findViewById(R.id.setTime);
        setTimeHint = findViewById(R.id.setTimeHint);
        unsetTimeButton = findViewById(R.id.unsetTime);
        unsetTimeHint = findViewById(R.id.unsetTimeHint);
        final long millis = System.currentTimeMillis();
        if (millis >= Utils.getSleepTime(context)) {
            updateSleepState(true);
        } else {
            updateSleepState(false);
        }

        setTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at 00:00 in 24-hour mode.
                new TimePickerDialog(PlayerSettingsDialog.this.context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Example: at 22:00, picking 07:15 fails isAfterNow, so the calendar moves
                        // 86400000 ms ahead before hour and minute are set, giving 07:15 the next
                        // day; seconds and milliseconds are zeroed so the alarm fires on the
                        // minute.
                        Calendar cal = Calendar.getInstance();
                        // A time that has already passed today is scheduled for tomorrow
                        if (!isAfterNow(hourOfDay, minute)) {
                            cal.setTimeInMillis(System.currentTimeMillis() + 86400000L);
                        }
                        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        cal.set(Calendar.MINUTE, minute);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        long timeMillis = cal.getTimeInMillis();
                        Utils.setSleepTime(PlayerSettingsDialog.this.context, timeMillis);
                        // Called after storing the time because updateSleepState(false) reads it
                        // back through Utils to arm the alarm and fill the hint.
                        updateSleepState(false);
                    }
                }, 0, 0, true).show();
            }
        });
        unsetTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the alarm and stores -1, so a later initSleepTimer sees a past time and
                // shows the set controls.
                updateSleepState(true);
            }
        });

    }

    /**
     * With unset true it cancels the alarm, stores -1 and shows the set controls; otherwise it
     * shows the cancel controls and arms an RTC_WAKEUP alarm, which wakes the device, at the
     * stored time.
     */
    private void updateSleepState(boolean unset) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (unset) {
            manager.cancel(sleepIntent);
            Utils.setSleepTime(context, -1L);
            setTimeButton.setVisibility(View.VISIBLE);
            setTimeHint.setVisibility(View.VISIBLE);
            unsetTimeButton.setVisibility(View.GONE);
            unsetTimeHint.setVisibility(View.GONE);
        } else {
            setTimeButton.setVisibility(View.GONE);
            setTimeHint.setVisibility(View.GONE);
            unsetTimeButton.setVisibility(View.VISIBLE);
            unsetTimeHint.setVisibility(View.VISIBLE);
            long sleepTime = Utils.getSleepTime(context);
            manager.set(AlarmManager.RTC_WAKEUP, sleepTime, sleepIntent);
            // The hint gets the formatted time only when the stored time is positive; the pattern
            // comes from a string resource and is formatted with Locale.CHINA.
            SimpleDateFormat format = new SimpleDateFormat(context.getString(R.string.sleep_time_date_formate), Locale.CHINA);
            if (sleepTime > 0) {
                unsetTimeHint.setText(MessageFormat.format(context.getString(R.string.button_unset_time_hint),
                        format.format(new Date(sleepTime))));
            }
        }
    }

    /**
     * Builds three buttons in a group that is then kept hidden; channelIndex must be 0, 1 or 2
     * because it selects a child by position. The initial check happens before the listener is
     * attached, so it does not notify.
     */
    private void initChannelGroup(Context context) {
        channelRadioGroup = findViewById(R.id.channelRadioGroup);
        channelRadioGroup.setVisibility(View.GONE);
        RadioButton channelDefaultRb = new RadioButton(context);
        channelDefaultRb.setText(context.getString(R.string.channel_default));
        channelRadioGroup.addView(channelDefaultRb);
        RadioButton channelLeftRb = new RadioButton(context);
        channelLeftRb.setText(context.getString(R.string.channel_left));
        channelRadioGroup.addView(channelLeftRb);
        RadioButton channelRightRb = new RadioButton(context);
        channelRightRb.setText(context.getString(R.string.channel_right));
        channelRadioGroup.addView(channelRightRb);
        ((RadioButton) channelRadioGroup.getChildAt(channelIndex)).setChecked(true);
        channelRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Turns the checked id back into a child position, stores it as channelIndex and
                // notifies only when it differs from the previous one.
                int count = channelRadioGroup.getChildCount();
                for (int i = 0; i < count; i++) {
                    if (channelRadioGroup.getChildAt(i).getId() == checkedId) {
                        if (channelIndex != i) {
                            channelIndex = i;
                            if (listener != null) {
                                listener.onParamsChanged(getSpeed(), getAudioRate());
                            }
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * The listener is attached before any button is added, so checks made while building reach it;
     * the fewer-than-two-children guard makes it ignore the check of the first button.
     */
    private void initAudioTrackGroup(Context context) {
        trackRadioGroup = findViewById(R.id.trackRadioGroup);
        trackRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (trackRadioGroup.getChildCount() < 2)
                    return;
                for (int i = 0; i < trackRadioGroup.getChildCount(); i++) {
                    if (trackRadioGroup.getChildAt(i).getId() == checkedId) {
                        // The button carries its track's id, as tracks without a name get no
                        // button and child positions then differ from audioTracks indices.
                        int track = (Integer) trackRadioGroup.getChildAt(i).getTag();
                        if (audioTrackId != track) {
                            audioTrackId = track;
                            if (listener != null) {
                                listener.onParamsChanged(getSpeed(), getAudioRate());
                            }
                        }
                        break;
                    }
                }
            }
        });
        // Entries without a name get no button. Labels use the array index i, so if entry 1 has no
        // name the labels run 0 then 2; a name of "Disable" gets the localized disable label.
        if (audioTracks != null && audioTracks.length > 0) {
            for (int i = 0; i < audioTracks.length; i++) {
                int id = audioTracks[i].id;
                String name = audioTracks[i].name;
                if (name == null) {
                    continue;
                }
                RadioButton audioRb = new RadioButton(context);
                audioRb.setTag(id);
                if (name.equals("Disable")) {
                    audioRb.setText(context.getString(R.string.audio_track_disable));
                } else {
                    audioRb.setText(context.getString(R.string.audio_track_prefix) + i + ":" + name);
                }
                trackRadioGroup.addView(audioRb);
                // With audioTrackId at -99 only array entry 0 is checked, and only if it has a
                // name; otherwise the button whose id equals audioTrackId is checked.
                if (audioTrackId == -99 && i == 0) {
                    audioRb.setChecked(true);
                } else {
                    if (id == audioTrackId) {
                        audioRb.setChecked(true);
                    }
                }

            }
        }
    }

    /**
     * Unlike the audio group, the listener here is attached after the buttons are added, so the
     * initial check does not reach it.
     */
    private void initSubtitleGroup(Context context) {
        subTitleText = findViewById(R.id.subTitleText);

        subTitleRadioGroup = findViewById(R.id.subTitleRadioGroup);

        boolean haveValidSubtitle = false;

        if(subtitleTracks!=null && subtitleTracks.length>0){
            haveValidSubtitle = true;
        }

        // With no subtitle tracks the text stays visible and gets the not-found message unless the
        // document mode is on. With tracks it is hidden.
        if (!haveValidSubtitle) {
            if (!Utils.isDocumentMode()) {
                subTitleText.setText(context.getString(R.string.not_find_subTille_text));
            }
        } else {
            subTitleText.setVisibility(View.GONE);
        }
        if (haveValidSubtitle) {
            if (subtitleTracks != null && subtitleTracks.length > 0) {
                for (int i = 0; i < subtitleTracks.length; i++) {
                    int id = subtitleTracks[i].id;
                    String name = subtitleTracks[i].name;
                    if (name == null) {
                        continue;
                    }
                    RadioButton subTitleRb = new RadioButton(context);
                    subTitleRb.setTag(id);
                    if (name.equals("Disable")) {
                        subTitleRb.setText(context.getString(R.string.subtitle_track_disable));
                    } else {
                        subTitleRb.setText(context.getString(R.string.subtitle_in_prefix) + i + ":" + name);
                    }
                    subTitleRadioGroup.addView(subTitleRb);
                    // Same initial-check rule as the audio tracks: entry 0 when the id is -99,
                    // otherwise the matching id.
                    if (subtitleTrackId == -99 && i == 0) {
                        subTitleRb.setChecked(true);
                    } else {
                        if (id == subtitleTrackId) {
                            subTitleRb.setChecked(true);
                        }
                    }
                }
            }
        }
        subTitleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A group with one button offers no choice, so its events are ignored.
                if (subTitleRadioGroup.getChildCount() < 2)
                    return;
                for (int i = 0; i < subTitleRadioGroup.getChildCount(); i++) {
                    if (subTitleRadioGroup.getChildAt(i).getId() == checkedId) {
                        // The button carries its subtitle's id, as entries without a name get
                        // no button and child positions then differ from subtitleTracks indices.
                        int track = (Integer) subTitleRadioGroup.getChildAt(i).getTag();
                        if (subtitleTrackId != track) {
                            subtitleTrackId = track;
                            if (listener != null) {
                                listener.onParamsChanged(getSpeed(), getAudioRate());
                            }
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * Maps the stored string "-1", "0", "1" or "2" to auto, soft, normal or fast; any other value
     * leaves no button checked. The dialog itself handles all six buttons, and the two Vitamio
     * ones stay hidden.
     */
    private void initHardwareDecode(Context context) {
        hardwareDecodeMode = preferences.getString("key_hardward_decode_vlc", "-1");
        hwAuto = findViewById(R.id.hw_auto);
        hwSoft = findViewById(R.id.hw_soft);
        hwSpeedNormal = findViewById(R.id.hw_speed_normal);
        hwSpeedFast = findViewById(R.id.hw_speed_fast);
        hwVitamio = findViewById(R.id.hw_vitamio);
        hwSoftVitamio = findViewById(R.id.hw_soft_vitamio);

        hwAuto.setOnCheckedChangeListener(this);
        hwSoft.setOnCheckedChangeListener(this);
        hwSpeedNormal.setOnCheckedChangeListener(this);
        hwSpeedFast.setOnCheckedChangeListener(this);
        hwVitamio.setOnCheckedChangeListener(this);
        hwSoftVitamio.setOnCheckedChangeListener(this);
        hwVitamio.setVisibility(View.GONE);
        hwSoftVitamio.setVisibility(View.GONE);

        // Checking here fires onCheckedChanged, which finds the mode equal to hardwareDecodeMode,
        // already read above, and returns without writing or notifying.
        if (hardwareDecodeMode.equals("-1")) {
            hwAuto.setChecked(true);
        } else if (hardwareDecodeMode.equals("0")) {
            hwSoft.setChecked(true);
        } else if (hardwareDecodeMode.equals("1")) {
            hwSpeedNormal.setChecked(true);
        } else if (hardwareDecodeMode.equals("2")) {
            hwSpeedFast.setChecked(true);
        }
    }

    /**
     * Each checkbox is set from preferences before its listener is attached, so restoring does not
     * write back; each later toggle commits the flag and notifies.
     */
    private void initLoopCheckBoxes(Context context) {
        boolean playLoop = preferences.getBoolean("key_play_loop", false);
        boolean playLoopFolder = preferences.getBoolean("key_play_loop_floder", false);
        playLoopCheckBox = findViewById(R.id.play_loop_checkbox);
        playLoopCheckBox.setChecked(playLoop);
        playLoopCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit() writes synchronously, so the flag is stored before the listener runs.
                preferences.edit().putBoolean("key_play_loop", isChecked).commit();
                if (listener != null) {
                    listener.onParamsChanged(getSpeed(), getAudioRate());
                }
            }
        });
        playLoopFolderCheckBox = findViewById(R.id.play_loop_floder_checkbox);
        playLoopFolderCheckBox.setChecked(playLoopFolder);
        playLoopFolderCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("key_play_loop_floder", isChecked).commit();
                if (listener != null) {
                    listener.onParamsChanged(getSpeed(), getAudioRate());
                }
            }
        });
    }

    /**
     * Must be called after construction; only changes made after this call are reported.
     */
    public void setListener(PlaybackParamsListener listener) {
        this.listener = listener;
    }

    /**
     * Progress is restored before the seek bar listeners are attached, so restoring neither saves
     * again nor notifies; the texts are then updated explicitly below.
     */
    private void initSpeedAndAudioControls(Context context) {
        speedSeekBar = findViewById(R.id.speed_seekbar);
        audioSeekBar = findViewById(R.id.audio_seekbar);
        speedSeekBar.setProgress(getSavedSpeed());
        audioSeekBar.setProgress(getSavedAudio());

        speedText = findViewById(R.id.speedText);
        audioText = findViewById(R.id.audioText);
        speedCheckBox = findViewById(R.id.speed_checkbox);
        audioCheckBox = findViewById(R.id.audio_checkbox);

        speedSeekBar.setEnabled(true);
        audioSeekBar.setEnabled(true);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and for programmatic setProgress calls such as the checkbox
                // reset, so each such change is saved and reported.
                saveSpeed(progress);
                updateSpeedText(progress);
                if (listener != null) {
                    listener.onParamsChanged(getSpeed(), getAudioRate());
                }
            }
        });
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                saveAudio(progress);
                updateAudioText(progress);
                if (listener != null) {
                    listener.onParamsChanged(getSpeed(), getAudioRate());
                }
            }
        });

        // Needed because the restored progress was set before the listeners and the text views
        // existed.
        updateSpeedText(speedSeekBar.getProgress());
        updateAudioText(audioSeekBar.getProgress());

        speedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking locks speed at progress 7, which is 0.3 + 7 * 0.1 = 1.0, and disables
                // the bar; setProgress(7) also runs onProgressChanged when the progress differs,
                // which saves and notifies. Unchecking re-enables the bar at 7, not at the earlier
                // value.
                if (isChecked) {
                    // checked, speed = 1.0
                    saveSpeed(7);
                    updateSpeedText(7);
                    speedSeekBar.setProgress(7);
                    speedSeekBar.setEnabled(false);
                } else {
                    speedSeekBar.setEnabled(true);
                    updateSpeedText(speedSeekBar.getProgress());
                }
            }
        });

        audioCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Progress 0 gives 1 + 0 * 0.1 = 1.0; the same save, notify and disable steps
                // apply as for speed.
                if (isChecked) {
                    // checked, audio = 1.0
                    saveAudio(0);
                    updateAudioText(0);
                    audioSeekBar.setProgress(0);
                    audioSeekBar.setEnabled(false);
                } else {
                    audioSeekBar.setEnabled(true);
                    updateAudioText(audioSeekBar.getProgress());
                }
            }
        });
    }

    /**
     * The null check covers calls made before the text view is looked up.
     */
    private void updateSpeedText(int speedProgress) {
        if (speedText != null) {
            speedText.setText(getParamValue(ParamType.SPEED, speedProgress) + context.getString(R.string.speed_unit));
        }
    }

    private void updateAudioText(int audioProgress) {
        if (audioText != null) {
            audioText.setText(getParamValue(ParamType.AUDIO, audioProgress) + context.getString(R.string.speed_unit));
        }
    }

    /**
     * While the checkbox is checked the value for progress 7 is reported whatever the bar shows.
     */
    public float getSpeed() {
        return speedCheckBox.isChecked() ? getParamValue(ParamType.SPEED, 7)
                : getParamValue(ParamType.SPEED, speedSeekBar.getProgress());
    }

    public float getAudioRate() {
        return audioCheckBox.isChecked() ? getParamValue(ParamType.AUDIO, 0)
                : getParamValue(ParamType.AUDIO, audioSeekBar.getProgress());
    }

    /**
     * Maps progress to a value: speed is 0.3 + 0.1 * progress, audio is 1 + 0.1 * progress. The
     * result is formatted to one decimal with US symbols and parsed back, so progress 7 becomes
     * "1.0" and 1.0, and progress 2 becomes ".5" and 0.5. If parsing fails, for example when a
     * null type leaves valueText null, the default 1 is returned.
     */
    public static float getParamValue(ParamType paramType, int progress) {
        float value = 1;

        String valueText = null;
        if (paramType == ParamType.SPEED) {
            valueText = format.format(0.3 + progress * 0.1);
        } else if (paramType == ParamType.AUDIO) {
            valueText = format.format(1 + progress * 0.1);
        }
        try {
            value = Float.parseFloat(valueText);
        } catch (Exception e) {
            Log.d("", "parse float error");
        }
        return value;
    }

    public enum ParamType {
        SPEED, AUDIO,
    }

    /**
     * Defaults 7 and 0 are the progress values that give 1.0 for speed and audio.
     */
    private int getSavedSpeed() {
        return preferences.getInt("key_play_speed_vlc", 7);
    }

    private int getSavedAudio() {
        return preferences.getInt("key_play_audio_vlc", 0);
    }

    private void saveSpeed(int progress) {
        preferences.edit().putInt("key_play_speed_vlc", progress).commit();
    }

    private void saveAudio(int progress) {
        preferences.edit().putInt("key_play_audio_vlc", progress).commit();
    }

    /**
     * Handles the four visible decode buttons; unchecking the other three by hand keeps exactly
     * one checked, and the uncheck callbacks this causes return at the first test. An id outside
     * the four keeps "-1". The mode is stored and reported only when it changes.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked)
            return;

        int id = buttonView.getId();
        String hardware = "-1";
        if (id == R.id.hw_auto) {
            hardware = "-1";
            hwSoft.setChecked(false);
            hwSpeedNormal.setChecked(false);
            hwSpeedFast.setChecked(false);
        } else if (id == R.id.hw_soft) {
            hardware = "0";
            hwAuto.setChecked(false);
            hwSpeedNormal.setChecked(false);
            hwSpeedFast.setChecked(false);
        } else if (id == R.id.hw_speed_normal) {
            hardware = "1";
            hwAuto.setChecked(false);
            hwSoft.setChecked(false);
            hwSpeedFast.setChecked(false);
        } else if (id == R.id.hw_speed_fast) {
            hardware = "2";
            hwAuto.setChecked(false);
            hwSoft.setChecked(false);
            hwSpeedNormal.setChecked(false);
        }

        if (hardwareDecodeMode.equals(hardware)) {
            return;
        }
        hardwareDecodeMode = hardware;

        preferences.edit().putString("key_hardward_decode_vlc", hardware).commit();
        if (listener != null) {
            listener.onParamsChanged(getSpeed(), getAudioRate());
        }
    }

    /**
     * Takes no action for any tab id.
     */
    @Override
    public void onTabChanged(String tabId) {
        if (tabId.equals("tab1")) {
        } else if (tabId.equals("tab2")) {

        } else if (tabId.equals("tab3")) {

        } else if (tabId.equals("tab4")) {

        }
    }

    /**
     * Reflects the checkbox, which mirrors the key_play_loop preference.
     */
    public boolean isPlayLoop() {
        return playLoopCheckBox.isChecked();
    }

    /**
     * Reflects the checkbox, which mirrors the key_play_loop_floder preference.
     */
    public boolean isPlayLoopFolder() {
        return playLoopFolderCheckBox.isChecked();
    }
}
