/*
 * Changes the scan settings and checks what the following rescan lists. The files are laid out so
 * that each case has its own file: a 1000-byte video, a video of a type added by hand, one in a
 * dot folder and one under Android/data. videosAfterARescan leaves settings, brings main back
 * through its lifecycle, waits out the refresh guard, then refreshes and reads the video list. It
 * must therefore be called while settings is open.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Job: the scan settings change what the next scan lists and what the main screen offers. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScanTest {

    private void addType(Activity settings, String type) throws Exception {
        SettingsScreen.tap(settings, "video_type1");
        // The first button in the type list dialog opens the input dialog whose field takes the
        // new type.
        Launcher.first(((AlertDialog) Launcher.dialog()).getWindow().getDecorView(), Button.class).performClick();
        Launcher.settle();
        ((EditText) Launcher.dialog().findViewById(R.id.enterVideoType)).setText(type);
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
    }

    private List<String> videosAfterARescan(Activity main, Activity settings) throws Exception {
        Launcher.finish(settings);
        // Main is cycled through pause, stop, restart, start and resume, as when it comes back
        // after settings.
        Launcher.controller(main).pause().stop().restart().start().resume();
        // The app ignores a refresh within 2 s of the last scan's start, as a user's second tap.
        Thread.sleep(2000);
        Launcher.menu(main, R.id.refresh);
        Launcher.settle();
        // Show mode is switched to the video list to read its rows, then back again, so main is
        // left as it was.
        Launcher.menu(main, R.id.show_mode);
        List<String> videos = Launcher.rows(main);
        Launcher.menu(main, R.id.show_mode);
        return videos;
    }

    @Test
    public void sizeTypesHiddenAppDataAndJoinChangeTheNextScanAndTheMainScreen() throws Exception {
        File storage = Launcher.storage();
        Launcher.file(new File(storage, "Holiday"), "big.mp4", ScanTest.VIDEO);
        Launcher.file(new File(storage, "Holiday"), "tiny.mp4", 1000);
        Launcher.file(new File(storage, "Holiday"), "own.xyz", ScanTest.VIDEO);
        Launcher.file(new File(storage, ".private"), "secret.mp4", ScanTest.VIDEO);
        Launcher.file(new File(storage, "Android/data/org.example"), "clip.mp4", ScanTest.VIDEO);
        Activity main = Launcher.launch();
        Activity settings = SettingsScreen.open(main);

        // With size value 0, the 1000-byte tiny.mp4 appears in the next scan.
        SettingsScreen.choose(settings, "key_scan_file_size3", "0");
        SettingsScreen.tap(settings, "key_scan_hide_file");
        SettingsScreen.tap(settings, "key_scan_cache_file_vlc");
        SettingsScreen.tap(settings, "key_enable_video_join");
        addType(settings, "xyz");
        addType(settings, "mkv");
        // Adding mkv, a type already listed, is refused with a toast.
        assertEquals("This video type is already listed", ShadowToast.getTextOfLatestToast());

        List<String> videos = videosAfterARescan(main, settings);
        assertTrue(videos.toString(), videos.containsAll(Arrays.asList("big.mp4", "tiny.mp4", "own.xyz", "secret.mp4")));
        assertFalse(videos.contains("clip.mp4"));
        Launcher.menu(main, R.id.edit);
        // With joining on, edit mode shows the join action.
        assertTrue(main.findViewById(R.id.action_cache_connect).isShown());
        Launcher.menu(main, R.id.edit);

        settings = SettingsScreen.open(main);
        SettingsScreen.tap(settings, "video_type1");
        List<Button> titleButtons = Launcher.all(Launcher.dialog().getWindow().getDecorView(), Button.class);
        // Clicking the second button of the type list dialog and confirming takes xyz out again,
        // after which own.xyz is gone from the next scan.
        titleButtons.get(1).performClick();
        Launcher.settle();
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(videosAfterARescan(main, settings).contains("own.xyz"));
    }
}
