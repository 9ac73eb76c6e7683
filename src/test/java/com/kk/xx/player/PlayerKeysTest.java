/*
 * Enables every key type in the map_key_values array, then presses keys on the shown player one
 * after another. It checks position, speed, volume, brightness, the controller, the cover, a
 * started activity and the playlist. Keys go straight into dispatchKeyEvent as down/up pairs; hold
 * adds a repeated down event every 50 ms of play time, as the system's auto repeat does. All
 * checks run in sequence on one video, so each one reads the position or state that the earlier
 * keys left.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/** Job: the keys of a remote or keyboard, as enabled in the settings, work the player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerKeysTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void send(int action, int code, int repeat, long downTime) {
        // The event time is now while downTime stays at the first press, so repeats and the
        // release belong to one key press.
        Player.shown().dispatchKeyEvent(new KeyEvent(downTime, SystemClock.uptimeMillis(), action, code, repeat));
    }

    /** Presses and releases a key. */
    private static void key(int code) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        send(KeyEvent.ACTION_DOWN, code, 0, down);
        send(KeyEvent.ACTION_UP, code, 0, down);
        Launcher.settle();
    }

    /** Holds a key down for a while, as the system repeats it, then releases it. */
    private static void hold(int code, long ms) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        send(KeyEvent.ACTION_DOWN, code, 0, down);
        // For 1500 ms this sends 30 repeats, numbered 1 to 30, each after 50 ms of play.
        for (int repeat = 1; repeat * 50 <= ms; repeat++) {
            Player.play(50);
            send(KeyEvent.ACTION_DOWN, code, repeat, down);
        }
        send(KeyEvent.ACTION_UP, code, 0, down);
    }

    @Test
    public void eachMappedKeyDoesItsJob() throws Exception {
        // Stores every value of map_key_values as the enabled key set and turns the cover view on.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("key_map_type", new HashSet<String>(Arrays.asList(app.getResources().getStringArray(R.array.map_key_values))))
                .putBoolean("key_block_overflow_enable", true).commit();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        // The U key checks below expect twice the clock rate with this index.
        Utils.setPressSpeedIndex(app, 17);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        File folder = new File(Launcher.storage(), "Clips");
        // a.mp4 and c.mp4 sit on either side of b.mp4, so down and up at the end have a neighbour
        // to move to.
        Player.video(folder, "a.mp4", 600000);
        Player.video(folder, "c.mp4", 600000);
        Player.open(Player.video(folder, "b.mp4", 600000));
        Player.play(60000);

        key(KeyEvent.KEYCODE_SPACE);
        assertFalse(Player.view().isPlaying());
        key(KeyEvent.KEYCODE_SPACE);
        assertTrue(Player.view().isPlaying());

        long before = Player.at();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // A single press of right jumps 5 s.
        assertEquals(before + 5000, Player.at(), 1000);
        before = Player.at();
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(before - 5000, Player.at(), 1000);
        before = Player.at();
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, 1500);
        // A 1.5 s hold of right must move more than 30 s in all.
        assertTrue(Player.at() - before > 30000);
        before = Player.at();
        Player.play(2000);
        // After release, playback runs at the normal rate again.
        assertEquals(before + 2000, Player.at(), 100);

        key(KeyEvent.KEYCODE_RIGHT_BRACKET);
        before = Player.at();
        Player.play(10000);
        // ] raises the speed to 1.1, so 10 s of clock give 11 s of video.
        assertEquals(before + 11000, Player.at(), 100);
        key(KeyEvent.KEYCODE_LEFT_BRACKET);
        key(KeyEvent.KEYCODE_LEFT_BRACKET);
        // Two presses of [ and then Enter must leave the normal rate.
        key(KeyEvent.KEYCODE_ENTER);
        before = Player.at();
        Player.play(10000);
        assertEquals(before + 10000, Player.at(), 100);

        key(KeyEvent.KEYCODE_U);
        before = Player.at();
        Player.play(10000);
        // U toggles double speed: 20 s of video for 10 s of clock, then 10 s again after the
        // second press.
        assertEquals(before + 20000, Player.at(), 100);
        key(KeyEvent.KEYCODE_U);
        before = Player.at();
        Player.play(10000);
        assertEquals(before + 10000, Player.at(), 100);

        long a = Player.at();
        key(KeyEvent.KEYCODE_EQUALS);
        Player.play(5000);
        long b = Player.at();
        key(KeyEvent.KEYCODE_EQUALS);
        Player.play(10000);
        // = marks A, then B 5 s later; with both set, 10 s of play stays between A and B, with 1.5
        // s of slack past B.
        assertTrue(Player.at() >= a && Player.at() <= b + 1500);
        hold(KeyEvent.KEYCODE_EQUALS, 1000);
        Player.play(10000);
        // Holding = ends the repeat, so playback runs past B.
        assertTrue(Player.at() > b + 5000);

        key(KeyEvent.KEYCODE_K);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        // After K, volume up goes from 5 to 7; after L, volume down goes back to 5.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        key(KeyEvent.KEYCODE_L);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        key(KeyEvent.KEYCODE_I);
        key(KeyEvent.KEYCODE_I);
        assertEquals(0.52f, Player.shown().getWindow().getAttributes().screenBrightness, 0.001f);
        key(KeyEvent.KEYCODE_O);
        assertEquals(0.51f, Player.shown().getWindow().getAttributes().screenBrightness, 0.001f);

        key(KeyEvent.KEYCODE_P);
        assertTrue(Launcher.find(R.id.mediacontroller_play_pause).isShown());
        key(KeyEvent.KEYCODE_P);
        // A second P removes the controller, so find returns null.
        assertNull(Launcher.find(R.id.mediacontroller_play_pause));

        assertTrue(Player.shown().findViewById(R.id.blockOverFlow).isShown());
        key(KeyEvent.KEYCODE_H);
        assertFalse(Player.shown().findViewById(R.id.blockOverFlow).isShown());

        key(KeyEvent.KEYCODE_J);
        // J must start an activity for a result.
        assertNotNull(shadowOf(Player.shown()).getNextStartedActivityForResult());

        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Down moves to the next file in the folder, up back to the previous one.
        assertEquals("c.mp4", Player.text(R.id.mediacontroller_file_name));
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("b.mp4", Player.text(R.id.mediacontroller_file_name));
    }
}
