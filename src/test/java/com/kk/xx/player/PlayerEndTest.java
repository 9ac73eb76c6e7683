/*
 * Checks what the player does when a file reaches its end, by the loop preferences: it moves to
 * the next video in the folder, restarts the same file, or finishes the activity. Each video is
 * 10000 ms long, so 11000 ms of play runs past its end. The clips are made by Player.video in a
 * Clips folder under the launcher's storage.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Job: at the end of a file the player plays the next one, loops the file, or closes, by the settings. */
@RunWith(RobolectricTestRunner.class)
public class PlayerEndTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void playsTheNextThenClosesAfterTheLastAndStartsAFinishedFileAgainFromZero() throws Exception {
        File folder = new File(Launcher.storage(), "Clips");
        File first = Player.video(folder, "a.mp4", 10000);
        Player.video(folder, "b.mp4", 10000);
        Player.open(first);
        Thread.sleep(2000);
        Player.play(11000);
        // When a.mp4 ends, the next file in the folder, b.mp4, is shown.
        assertEquals("b.mp4", Player.text(R.id.mediacontroller_file_name));
        Player.play(11000);
        // b.mp4 is the last file, so with the default settings the player closes.
        assertTrue(Player.shown().isFinishing());

        Player.open(first);
        // Reopening a file that played to its end starts it from zero, not from the end.
        assertEquals(0, Player.at(), 1000);
    }

    @Test
    public void loopsTheFileOrClosesByTheSettings() throws Exception {
        File folder = new File(Launcher.storage(), "Clips");
        File first = Player.video(folder, "a.mp4", 10000);
        Player.video(folder, "b.mp4", 10000);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_play_loop", true).commit();
        Player.open(first);
        Player.play(11000);
        assertEquals("a.mp4", Player.text(R.id.mediacontroller_file_name));
        assertTrue(Player.view().isPlaying());
        // Looping restarts the same file, so the position is back near its start.
        assertTrue(Player.at() < 5000);
        Launcher.finish(Player.shown());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_play_loop", false)
                .putBoolean("key_play_next", false).commit();
        Player.open(first);
        Player.play(11000);
        assertTrue(Player.shown().isFinishing());
    }

    @Test
    public void withFolderLoopingAClipTheFolderListLacksClosesAtItsEnd() throws Exception {
        File folder = new File(Launcher.storage(), "Clips");
        File clip = Player.video(folder, "clip.mp4", 10000);
        // A short clip under the scan's 1 MB limit, so the folder's list has no video.
        Launcher.file(folder, "clip.mp4", 1000);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_play_loop_floder", true).commit();
        Player.open(clip);
        Player.play(11000);
        // Folder looping has no list that holds this clip, so the player closes rather than
        // looping.
        assertTrue(Player.shown().isFinishing());
    }
}
