/*
 * Drives the player's on-screen controller through one long scenario: pause and resume, the seek
 * bar, the jump buttons, the speed buttons, the lock, orientation and Back. Each step presses a
 * control through the Player helper, then reads the position with Player.at() or a shown text, so
 * every step depends on the position the earlier steps left. A last part reopens the player and
 * checks that closing it leaves no far-off task on the main looper.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job: the controller's buttons work the player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {

    /** Drags the thumb of a seek bar to a fraction of its length. */
    private static void drag(View bar, float fraction) {
        long t = SystemClock.uptimeMillis();
        // The target x lies inside the padded track; for a 1000 px bar with 20 px padding on each
        // side and fraction 0.5, x = 20 + 0.5 * 960 = 500.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // A down and an up at the same x make a tap at that point; y is the bar's vertical middle
        // so the touch lands on it.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    @Test
    public void playPauseSeekJumpSpeedLockOrientationAndBack() throws Exception {
        // The value is a string of seconds; the resume check and the back-jump check below both
        // expect 5000 ms.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("fast_back_sec", "5").commit();
        File folder = new File(Launcher.storage(), "Clips");
        Activity player = Player.open(Player.video(folder, "b.mp4", 100000));
        // Starting at 19.5 s keeps the later 5 s step back well above zero.
        Player.play(19500);

        Player.press(R.id.mediacontroller_play_pause);
        assertFalse(Player.view().isPlaying());
        long paused = Player.at();
        // While paused, 3 s of play time must leave the position unchanged.
        Player.play(3000);
        assertEquals(paused, Player.at());
        Player.press(R.id.mediacontroller_play_pause);
        assertTrue(Player.view().isPlaying());
        // Resuming is expected to restart 5 s before the pause point, with 1 s of slack for
        // timing.
        assertEquals(paused - 5000, Player.at(), 1000);

        drag(Launcher.find(R.id.mediacontroller_seekbar), 0.5f);
        // Half of a 100000 ms bar is 50000 ms.
        assertEquals(50000, Player.at(), 1000);

        long before = Player.at();
        Player.press(R.id.mediacontroller_play_ff_pre);
        assertEquals(before + 5000, Player.at(), 1000);
        before = Player.at();
        Player.press(R.id.mediacontroller_play_ff_back);
        assertEquals(before - 5000, Player.at(), 1000);

        Player.press(R.id.speedUp);
        assertEquals("1.1", Player.text(R.id.speedText));
        before = Player.at();
        Player.play(10000);
        // At speed 1.1, 10 s of clock time advance 11 s of video, within 100 ms.
        assertEquals(before + 11000, Player.at(), 100);
        Player.press(R.id.speedDown);
        // Two steps down from 1.1 reach 0.9, and a press on the speed text resets it to 1.0.
        Player.press(R.id.speedDown);
        assertEquals("0.9", Player.text(R.id.speedText));
        Player.press(R.id.speedText);
        assertEquals("1.0", Player.text(R.id.speedText));
        Player.press(R.id.speedUpPress);
        assertEquals("1.1", Player.text(R.id.speedTextPress));

        // While the screen is locked, play/pause does not pause, and a toast reports the lock.
        Player.press(R.id.mediacontroller_play_unlock);
        Player.press(R.id.mediacontroller_play_pause);
        assertEquals("Screen locked", ShadowToast.getTextOfLatestToast());
        assertTrue(Player.view().isPlaying());
        Player.press(R.id.mediacontroller_play_unlock);
        assertEquals("Screen unlocked", ShadowToast.getTextOfLatestToast());

        Player.press(R.id.mediacontroller_screen_oritation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        Player.press(R.id.mediacontroller_screen_oritation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());

        Player.press(R.id.mainBack);
        assertTrue(player.isFinishing());
        Launcher.finish(player);

        // Closed by Back while a speed change keeps the controls up for hours, the player leaves
        // nothing queued that would hold it that long.
        player = Player.open(Player.video(folder, "b.mp4", 100000));
        Player.press(R.id.speedUp);
        player.onBackPressed();
        player.onBackPressed();
        Launcher.finish(player);
        // The last task scheduled on the main looper must be due less than a minute from now.
        assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() < SystemClock.uptimeMillis() + 60000);
    }
}
