/*
 * Lays out four files, launches so the first scan runs with the default settings, and checks the
 * folder rows. It then rewrites the stored scan settings, waits past the refresh guard, refreshes,
 * and switches to the flat video list. The names that list shows must follow the new settings. The
 * files are chosen so that each new setting changes whether exactly one of them appears.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Job: menu refresh scans again, with the scan settings as they are now. */
@RunWith(RobolectricTestRunner.class)
public class RescanTest {

    @Test
    public void refreshFollowsTheHiddenAppDataSizeAndTypeSettings() throws Exception {
        File storage = Launcher.storage();
        Launcher.file(new File(storage, "Holiday"), "beach.mp4", ScanTest.VIDEO);
        Launcher.file(new File(storage, "Holiday"), "tiny.mkv", 1000);
        Launcher.file(new File(storage, ".private"), "secret.mkv", ScanTest.VIDEO);
        Launcher.file(new File(storage, "Android/data/org.example/clips"), "intro.mkv", ScanTest.VIDEO);
        Activity main = Launcher.launch();
        // Under the first settings each folder shows one video. Holiday counts only beach.mp4
        // because tiny.mkv is left out, and the hidden .private folder is not among these first
        // rows.
        assertEquals(Arrays.asList("clips", "1 videos", "Holiday", "1 videos"),
                Launcher.texts(main.getWindow().getDecorView()).subList(0, 4));

        // commit writes synchronously, so the refresh below reads the new values. Hidden files
        // come in, so secret.mkv appears; with the size setting "0", the 1000-byte tiny.mkv
        // passes. Because the type set holds only MKV, beach.mp4 drops out, and with the app-data
        // setting off, intro.mkv does too.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_scan_hide_file", true)
                .putBoolean("key_scan_cache_file_vlc", false)
                .putString("key_scan_file_size3", "0")
                .putStringSet("video_type1", new HashSet<String>(Arrays.asList("MKV")))
                .commit();
        // The app ignores a refresh within 2 s of the last scan's start, as a user's second tap.
        Thread.sleep(2000);
        Launcher.menu(main, R.id.refresh);
        Launcher.settle();
        // show_mode switches the list to single videos, so file names rather than folders are
        // checked.
        Launcher.menu(main, R.id.show_mode);

        List<String> videos = Launcher.texts(main.getWindow().getDecorView());
        assertTrue(videos.toString(), videos.containsAll(Arrays.asList("tiny.mkv", "secret.mkv")));
        assertFalse(videos.toString(), videos.contains("beach.mp4") || videos.contains("intro.mkv"));
    }
}
