/*
 * Opens the player's settings dialog from the menu button and changes its controls, checking both
 * the effect on playback and the stored preference. The first test covers speed, the audio seek
 * bar, the loop boxes, the subtitle text, the audio track choice and the software decoder. The
 * second sets a sleep time, fires the scheduled alarm and checks that the app ends, the process is
 * killed and the position is kept for the next open.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

/** Job: the player's settings dialog changes speed, audio, loops, decoder and tracks, and sets the sleep timer. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSettingsDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static Dialog settings() throws InterruptedException {
        // Each call presses the menu button and returns the dialog that Launcher.dialog finds.
        Player.press(R.id.mediacontroller_menu);
        return Launcher.dialog();
    }

    @Test
    public void speedAudioLoopsDecoderAndTracks() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Player.open(Player.video(new File(Launcher.storage(), "Clips"), "a.mp4", 600000));
        Player.play(20000);

        Dialog dialog = settings();
        ((SeekBar) dialog.findViewById(R.id.speed_seekbar)).setProgress(12);
        long before = Player.at();
        Player.play(10000);
        // Progress 12 plays at 1.5: 10 s of clock give 15 s of video, and 12 is stored under
        // key_play_speed_vlc.
        assertEquals(before + 15000, Player.at(), 100);
        assertEquals(12, prefs.getInt("key_play_speed_vlc", 7));
        ((SeekBar) dialog.findViewById(R.id.audio_seekbar)).setProgress(5);
        // Progress 5 on the audio bar shows 1.5x and is stored as 5.
        assertEquals("1.5x", ((TextView) dialog.findViewById(R.id.audioText)).getText().toString());
        assertEquals(5, prefs.getInt("key_play_audio_vlc", 0));
        ((CheckBox) dialog.findViewById(R.id.play_loop_checkbox)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.play_loop_floder_checkbox)).setChecked(true);
        assertTrue(prefs.getBoolean("key_play_loop", false) && prefs.getBoolean("key_play_loop_floder", false));

        assertEquals("No subtitles found", ((TextView) dialog.findViewById(R.id.subTitleText)).getText().toString());
        RadioGroup audioTracks = (RadioGroup) dialog.findViewById(R.id.trackRadioGroup);
        // The dialog offers two audio track buttons; picking the first sets track -1 and closes
        // the dialog.
        assertEquals(2, audioTracks.getChildCount());
        ((RadioButton) audioTracks.getChildAt(0)).setChecked(true);
        Launcher.settle();
        assertEquals(-1, Player.view().getAudioTrack());
        assertFalse(dialog.isShowing());

        Thread.sleep(2000);
        before = Player.at();
        ((RadioButton) settings().findViewById(R.id.hw_soft)).setChecked(true);
        Launcher.settle();
        // Soft decoding is stored as "0"; the switch keeps the position within 3 s and keeps the
        // video playing.
        assertEquals("0", prefs.getString("key_hardward_decode_vlc", "-1"));
        assertEquals(before, Player.at(), 3000);
        assertTrue(Player.view().isPlaying());
    }

    @Test
    public void theSleepTimerSavesThePositionAndEndsTheApp() throws Exception {
        File video = Player.video(new File(Launcher.storage(), "Clips"), "a.mp4", 600000);
        Player.open(video);
        Player.play(30000);

        Dialog dialog = settings();
        dialog.findViewById(R.id.setTime).performClick();
        ((TimePickerDialog) Launcher.dialog()).updateTime(23, 59);
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog.findViewById(R.id.unsetTime).isShown());
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm is read before the dialog is dismissed so it can be fired directly below,
        // without waiting for 23:59.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        dialog.dismiss();

        // The position when the timer fires; the reopened player must resume within 1 s of it.
        long at = Player.at();
        final ShadowAlarmManager.ScheduledAlarm sleep = alarm;
        // endsTheApp runs the step and reports whether the app exited.
        boolean exited = Launcher.endsTheApp(new Launcher.Step() {
            @Override
            public void run() throws Exception {
                alarms.fireAlarm(sleep);
                Launcher.settle();
            }
        });
        assertTrue(exited);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(Player.view().isPlaying());
        // The next start of the app resumes where the timer stopped it.
        Player.open(video);
        assertEquals(at, Player.at(), 1000);
    }
}
