package com.kk.xx.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.kk.xx.newplayer.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.videolan.libvlc.media.VideoView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/**
 * Puts videos on the device, opens them in the player as Android does, and works the player that
 * shows as a user would. The player recreates itself for another file, so the one that shows is
 * looked up each time.
 */
public class Player {

    private static ActivityController<? extends Activity> playing;

    /** A video file of the given length, as Android's media retriever reports it. */
    public static File video(File folder, String name, long lengthMs) throws IOException {
        File file = Launcher.file(folder, name, ScanTest.VIDEO);
        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(lengthMs));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        return file;
    }

    /** Opens a file in the player, as the main list does. */
    public static Activity open(File video) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), VideoViewLocal.class)
                .putExtra("data.Extra.path", video.getAbsolutePath()));
    }

    public static Activity open(Intent intent) throws Exception {
        playing = Launcher.controller(Launcher.start(intent));
        Launcher.settle();
        return shown();
    }

    /** The player on screen. */
    public static Activity shown() {
        return playing.get();
    }

    public static VideoView view() {
        return (VideoView) shown().findViewById(R.id.player_surface);
    }

    public static long at() {
        return view().getCurrentPosition();
    }

    /** Lets the video play on for a while. */
    public static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A single tap at a point of the screen, confirmed once no second tap follows. */
    public static void tap(float x, float y) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        shown().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shown().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        Launcher.settle();
    }

    /** A view of the player's controller, which shows on a tap of the screen. */
    public static View control(int id) throws InterruptedException {
        if (Launcher.find(id) == null || !Launcher.find(id).isShown()) {
            tap(160, 200);
        }
        return Launcher.find(id);
    }

    /** Taps a control of the player's controller. */
    public static void press(int id) throws InterruptedException {
        control(id).performClick();
        Launcher.settle();
    }

    public static String text(int id) throws InterruptedException {
        return ((TextView) control(id)).getText().toString();
    }
}
