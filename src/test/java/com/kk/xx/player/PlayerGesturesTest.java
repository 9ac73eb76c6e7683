/*
 * Sends made-up touch streams to the shown player activity and checks each gesture. Horizontal
 * drags seek, vertical drags at the right or left set volume or brightness, a held finger speeds
 * playback, double taps pause or jump, and two-finger taps hide and show the cover view. The
 * shared static time keeps every event's timestamp at least 20 ms after the last one, so events
 * stay ordered even when several are sent within one clock tick. The drag and tap helpers end with
 * Launcher.settle so queued work runs before the assertions.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** Job: gestures on the player's screen. The player shows in landscape, as it asks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class PlayerGesturesTest {

    /**
     * Timestamp of the last sent event, shared by all helpers; it never moves backward between
     * calls.
     */
    private static long time = 0;

    private static void touch(int action, float x, float y) {
        // Takes the later of 20 ms after the previous event and the current clock.
        time = Math.max(time + 20, SystemClock.uptimeMillis());
        Player.shown().dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    private static void drag(float fromX, float fromY, float toX, float toY) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        // Ten moves in equal steps, from 10% to 100% of the way.
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, toX, toY);
        Launcher.settle();
    }

    private static void doubleTap(float x, float y) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // The extra 100 ms between the two taps keeps them well inside the system's double-tap
        // timeout.
        time += 100;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        Launcher.settle();
    }

    private static void twoFingerTap() throws InterruptedException {
        time = Math.max(time + 20, SystemClock.uptimeMillis());
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // The second finger sits 50 px right of the first, at (250, 150).
            coords[i].x = 200 + 50 * i;
            coords[i].y = 150;
        }
        touch(MotionEvent.ACTION_DOWN, 200, 150);
        // Pointer index 1 is packed into the action bits, marking the second finger as the one
        // going down.
        Player.shown().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        Player.shown().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        touch(MotionEvent.ACTION_UP, 200, 150);
        Launcher.settle();
    }

    @Test
    public void dragsSeekAndSetVolumeAndBrightnessLongPressDoubleTapAndTwoFingers() throws Exception {
        // Turns on the cover view that the test later moves and toggles.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_block_overflow_enable", true).commit();
        // The long-press check below expects playback at twice the clock rate with this index.
        Utils.setPressSpeedIndex(RuntimeEnvironment.getApplication(), 17);
        // The display settings of a device.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // Manual mode and a brightness of 128 give the window a known starting point for the
        // brightness drag.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 5; the upward drag on the right must bring it to 10.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        Activity player = Player.open(Player.video(new File(Launcher.storage(), "Clips"), "a.mp4", 600000));
        View cover = player.findViewById(R.id.blockOverFlow);
        assertTrue(cover.isShown());
        Player.play(10000);

        long before = Player.at();
        drag(100, 150, 140, 150);
        // A 40 px drag to the right is expected to seek 30 s ahead, within 1.5 s.
        assertEquals(before + 30000, Player.at(), 1500);

        drag(400, 150, 400, 100);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        drag(50, 170, 50, 70);
        // A 100 px upward drag on the left sets the window brightness to 0.83.
        assertEquals(0.83f, player.getWindow().getAttributes().screenBrightness, 0.001f);

        // The finger stays down; the first second is left out of the measure, then 4 s of clock
        // must give 8 s of video.
        touch(MotionEvent.ACTION_DOWN, 200, 150);
        Player.play(1000);
        before = Player.at();
        Player.play(4000);
        assertEquals(before + 8000, Player.at(), 100);
        touch(MotionEvent.ACTION_UP, 200, 150);
        Launcher.settle();
        before = Player.at();
        Player.play(4000);
        // After release, 4 s of clock give 4 s of video again.
        assertEquals(before + 4000, Player.at(), 100);

        // A double tap in the middle toggles pause, then play.
        doubleTap(200, 150);
        assertFalse(Player.view().isPlaying());
        doubleTap(200, 150);
        assertTrue(Player.view().isPlaying());

        drag(100, 250, 100, 150);
        int placed = ((ViewGroup.MarginLayoutParams) cover.getLayoutParams()).topMargin;
        // The drag from y 250 to y 150 moves the cover; its expected top margin is 320 - 130 - 100
        // = 90.
        assertEquals(320 - 130 - 100, placed);
        twoFingerTap();
        assertFalse(cover.isShown());
        twoFingerTap();
        assertTrue(cover.isShown());
        // Hiding and showing the cover keep it where it was placed.
        assertEquals(placed, ((ViewGroup.MarginLayoutParams) cover.getLayoutParams()).topMargin);

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_double_ff", true).commit();
        File video = Player.video(new File(Launcher.storage(), "Clips"), "b.mp4", 600000);
        Launcher.finish(player);
        Player.open(video);
        Player.play(20000);
        before = Player.at();
        doubleTap(450, 150);
        assertEquals(before + 5000, Player.at(), 1000);
        before = Player.at();
        doubleTap(20, 150);
        assertEquals(before - 5000, Player.at(), 1000);
        assertTrue(Player.view().isPlaying());
    }
}
