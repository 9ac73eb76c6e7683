/*
 * Makes three videos in one folder and steps through them with the previous and next buttons,
 * checking the shown file name and the toasts at either end. A second run with folder looping on
 * checks that next on the last file wraps to the first and previous wraps back. The last part uses
 * a clip too small for the folder scan, where previous keeps the same clip playing.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import android.preference.PreferenceManager;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job: previous and next walk the folder's videos, wrapping only with folder looping on. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPlaylistTest {

    @Test
    public void previousAndNextInTheFolder() throws Exception {
        File folder = new File(Launcher.storage(), "Clips");
        Player.video(folder, "a.mp4", 60000);
        File b = Player.video(folder, "b.mp4", 60000);
        File c = Player.video(folder, "c.mp4", 60000);
        Player.open(b);

        Player.press(R.id.mediacontroller_play_next);
        assertEquals("c.mp4", Player.text(R.id.mediacontroller_file_name));
        Player.press(R.id.mediacontroller_play_next);
        // Without folder looping, next on the last file shows a toast.
        assertEquals("This is the last video", ShadowToast.getTextOfLatestToast());
        Player.press(R.id.mediacontroller_play_pre);
        Player.press(R.id.mediacontroller_play_pre);
        assertEquals("a.mp4", Player.text(R.id.mediacontroller_file_name));
        Player.press(R.id.mediacontroller_play_pre);
        // Previous on the first file shows a toast in the same way.
        assertEquals("This is the first video", ShadowToast.getTextOfLatestToast());
        Launcher.finish(Player.shown());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_play_loop_floder", true).commit();
        // The run starts from c.mp4, the last file, so next has to wrap.
        Player.open(c);
        Player.press(R.id.mediacontroller_play_next);
        assertEquals("a.mp4", Player.text(R.id.mediacontroller_file_name));
        Player.press(R.id.mediacontroller_play_pre);
        assertEquals("c.mp4", Player.text(R.id.mediacontroller_file_name));
        Launcher.finish(Player.shown());

        // A short clip under the scan's 1 MB limit is in no folder list: previous keeps it playing.
        File clip = Player.video(new File(Launcher.storage(), "Short"), "clip.mp4", 60000);
        Launcher.file(clip.getParentFile(), "clip.mp4", 1000);
        Player.open(clip);
        Player.press(R.id.mediacontroller_play_pre);
        assertEquals("clip.mp4", Player.text(R.id.mediacontroller_file_name));
        assertTrue(Player.view().isPlaying());
    }
}
