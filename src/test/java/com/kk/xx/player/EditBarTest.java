/*
 * Builds a Clips folder with two .mp4 files and a .mkv, turns joining on through its preference,
 * opens the folder and drives the edit bar. Delete removes only the tapped file, after confirming.
 * Selecting all and joining writes one file into JoinedVideos, whose size is the sum of the
 * inputs.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/** Job: the edit bar selects all or none, deletes the selected files and joins the selected videos. */
@RunWith(RobolectricTestRunner.class)
public class EditBarTest {

    @Test
    public void selectAllOrNoneDeleteAndJoinTheSelected() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_enable_video_join", true).commit();
        File storage = Launcher.storage();
        File clips = new File(storage, "Clips");
        Launcher.file(clips, "a.mp4", ScanTest.VIDEO);
        Launcher.file(clips, "b.mp4", ScanTest.VIDEO + 1000);
        Launcher.file(clips, "c.mkv", ScanTest.VIDEO);
        Activity main = Launcher.launch();
        // Row 0 is the Clips folder; tapping it lists its videos.
        Launcher.tap(main, 0);

        Launcher.menu(main, R.id.edit);
        // With nothing selected, delete is disabled; the select button toggles between all and
        // none.
        assertFalse(main.findViewById(R.id.action_del).isEnabled());
        main.findViewById(R.id.action_select).performClick();
        assertTrue(main.findViewById(R.id.action_del).isEnabled());
        main.findViewById(R.id.action_select).performClick();
        assertFalse(main.findViewById(R.id.action_del).isEnabled());

        // In edit mode a tap selects a row; row 2 is c.mkv.
        Launcher.tap(main, 2);
        main.findViewById(R.id.action_del).performClick();
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        Launcher.settle();
        assertFalse(new File(clips, "c.mkv").exists());
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), Launcher.rows(main));

        Launcher.menu(main, R.id.edit);
        main.findViewById(R.id.action_select).performClick();
        main.findViewById(R.id.action_cache_connect).performClick();
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        Launcher.settle();

        assertEquals("JoinedVideos", main.getTitle());
        File[] joined = new File(storage, "JoinedVideos").listFiles();
        assertEquals(1, joined.length);
        // The joined length is the two inputs' sizes added: VIDEO plus VIDEO + 1000.
        assertEquals(2 * ScanTest.VIDEO + 1000, joined[0].length());
        // After the join the list shows the JoinedVideos folder, holding only the new file.
        assertEquals(Arrays.asList(joined[0].getName()), Launcher.rows(main));
    }
}
