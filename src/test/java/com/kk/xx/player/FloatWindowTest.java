/*
 * Drives the float window that takes over playback from the player. The player's scale button
 * finishes the player, the float service is started, and its FloatWindowView root is found among
 * the windows. Synthetic touches drag and tap it, and the taps show controls for zoom, play/pause,
 * next, previous, back to the player and exit. Next and previous restart the service, so the
 * window is looked up again after each. Real sleeps give playback and the handover time to happen.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.demo.floatwindowdemo.FloatWindowView;
import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.videolan.libvlc.media.VideoView;

import java.io.File;

/** Job: the float window plays on from the player and is moved, controlled, resized, sent back and closed. */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The last event time used by touch, kept rising across calls.
     */
    private long time = 0;

    /** The float window that its service makes once started. */
    private FloatWindowView started() throws Exception {
        // Starts the float service, waits briefly and settles before looking up the window.
        Launcher.startService();
        Thread.sleep(200);
        Launcher.settle();
        return window();
    }

    /** The float window on screen, or null. */
    private FloatWindowView window() {
        // Scans every window root for the float view.
        for (View root : Launcher.windows()) {
            if (root instanceof FloatWindowView) {
                return (FloatWindowView) root;
            }
        }
        return null;
    }

    private void touch(View view, int action, float x, float y) {
        // Each event comes at least 20 ms after the last, even when the clock has not moved, so
        // two events never share a time.
        time = Math.max(time + 20, SystemClock.uptimeMillis());
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
    }

    /**
     * A down and an up at the same point with no move, which counts as a tap.
     */
    private void tap(View view) throws InterruptedException {
        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        touch(view, MotionEvent.ACTION_UP, 50, 50);
        Launcher.settle();
    }

    @Test
    public void playsOnFromThePlayerAndIsMovedControlledResizedSentBackAndClosed() throws Exception {
        // Lets the app draw over other apps, which the float window needs.
        ShadowSettings.setCanDrawOverlays(true);
        File folder = new File(Launcher.storage(), "Clips");
        File first = Player.video(folder, "a.mp4", 600000);
        Player.video(folder, "b.mp4", 600000);
        Activity player = Player.open(first);
        Player.play(20000);
        Thread.sleep(2000);

        Player.press(R.id.mediacontroller_scale);
        long left = Player.at();
        assertTrue(player.isFinishing());
        Launcher.finish(player);
        Thread.sleep(2200);
        FloatWindowView window = started();
        VideoView video = (VideoView) window.findViewById(R.id.player_surface);
        assertTrue(video.isPlaying());
        // The window must resume within 1.5 s of where the player stopped.
        assertEquals(left, video.getCurrentPosition(), 1500);

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // Each of the five moves adds 10 and 20, ending at 100, 150. That is 50 and 100 from the
        // start, the position the window must then have.
        touch(window, MotionEvent.ACTION_DOWN, 50, 50);
        for (int i = 1; i <= 5; i++) {
            touch(window, MotionEvent.ACTION_MOVE, 50 + 10 * i, 50 + 20 * i);
        }
        touch(window, MotionEvent.ACTION_UP, 100, 150);
        Launcher.settle();
        assertEquals(50, params.x);
        assertEquals(100, params.y);

        tap(window);
        assertTrue(Launcher.find(R.id.mediacontroller_zoom_in).isShown());
        int width = params.width;
        Launcher.find(R.id.mediacontroller_zoom_in).performClick();
        // zoom_in makes the window narrower, and zoom_out brings back the exact width.
        assertTrue(params.width < width);
        Launcher.find(R.id.mediacontroller_zoom_out).performClick();
        assertEquals(width, params.width);
        Launcher.find(R.id.mediacontroller_play_pause).performClick();
        assertFalse(video.isPlaying());
        Launcher.find(R.id.mediacontroller_play_pause).performClick();
        assertTrue(video.isPlaying());

        // Next plays b.mp4 in a new window, recorded as the last played path; previous brings back
        // a.mp4.
        Launcher.find(R.id.mediacontroller_play_next_float).performClick();
        window = started();
        assertEquals(new File(folder, "b.mp4").getAbsolutePath(), Utils.getLastPlayPath());
        tap(window);
        Launcher.find(R.id.mediacontroller_play_pre_float).performClick();
        window = started();
        assertEquals(first.getAbsolutePath(), Utils.getLastPlayPath());

        tap(window);
        Launcher.find(R.id.mediacontroller_scale).performClick();
        Launcher.settle();
        assertNull(window());
        // Going back sends an intent for the player on the clip that was playing, and the opened
        // player is playing again.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(first.getAbsolutePath(), back.getStringExtra("data.Extra.path"));
        Player.open(back);
        assertTrue(Player.view().isPlaying());

        Player.press(R.id.mediacontroller_scale);
        Launcher.finish(Player.shown());
        Thread.sleep(2200);
        tap(started());
        Launcher.find(R.id.mediacontroller_exit).performClick();
        Launcher.find(R.id.mediacontroller_exit).performClick();
        Launcher.settle();
        assertNull(window());
    }

    /**
     * With folder looping on and a folder list holding no video, previous must still leave a clip
     * playing.
     */
    @Test
    public void withFolderLoopingPreviousKeepsAClipTheFolderListLacks() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_play_loop_floder", true).commit();
        File clip = Player.video(new File(Launcher.storage(), "Clips"), "clip.mp4", 600000);
        // A short clip under the scan's 1 MB limit, so the folder's list has no video.
        Launcher.file(clip.getParentFile(), "clip.mp4", 1000);
        Player.open(clip);
        Player.press(R.id.mediacontroller_scale);
        Launcher.finish(Player.shown());
        Thread.sleep(2200);
        FloatWindowView window = started();

        tap(window);
        Launcher.find(R.id.mediacontroller_play_pre_float).performClick();
        Launcher.settle();
        // The window is looked up again because previous may have made a new one.
        assertTrue(((VideoView) window().findViewById(R.id.player_surface)).isPlaying());
    }
}
