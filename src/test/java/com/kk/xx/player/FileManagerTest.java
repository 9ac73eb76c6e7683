/*
 * Opens the file manager through the main menu's open_local item and walks it. The title is the
 * shown folder's path. Rows start with "Current folder", folders carry a leading slash, and small
 * or non-video files are listed too. Going up is by "Current folder" or Back, and Back at storage
 * finishes. Here the long-press menu maps 0 to delete, 1 to rename and 2 to open with.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Job: the file manager browses storage, plays, removes, renames and opens files with other apps. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    /**
     * Long-presses a file-manager row and picks the menu item at that position.
     */
    private static void longPress(Activity files, int row, int action) throws Exception {
        Launcher.longPress(files, row);
        Launcher.choose(Launcher.dialog(), action);
    }

    @Test
    public void browsesPlaysRemovesRenamesAndOpensWithAnotherApp() throws Exception {
        File storage = Launcher.storage();
        File clips = new File(storage, "Clips");
        File video = Launcher.file(clips, "a.mp4", ScanTest.VIDEO);
        Launcher.file(clips, "b.mp4", 10);
        Launcher.file(clips, "old.txt", 10);
        Launcher.file(storage, "notes.txt", 10);
        Activity main = Launcher.launch();
        Launcher.menu(main, R.id.open_local);
        Launcher.choose(Launcher.dialog(), 0);
        Activity files = Launcher.follow(main);
        Launcher.settle();

        assertEquals(storage.getAbsolutePath(), files.getTitle());
        assertTrue(Launcher.rows(files).containsAll(Arrays.asList("Current folder", "/Clips", "/notes.txt")));
        Launcher.tap(files, Launcher.rows(files).indexOf("/Clips"));
        assertEquals(clips.getAbsolutePath(), files.getTitle());
        assertEquals(Arrays.asList("Current folder", "a.mp4", "b.mp4", "old.txt"), Launcher.rows(files));
        // Row 0, "Current folder", climbs to the parent; the test then goes back into Clips for
        // the file steps.
        Launcher.tap(files, 0);
        assertEquals(storage.getAbsolutePath(), files.getTitle());
        Launcher.tap(files, Launcher.rows(files).indexOf("/Clips"));

        Launcher.tap(files, 1);
        // Playing asks first; the positive button starts VideoViewLocal with the path in
        // "data.Extra.path".
        assertTrue(Launcher.dialogTexts().contains("Play this file?"));
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        Intent play = shadowOf(files).getNextStartedActivity();
        assertEquals(VideoViewLocal.class.getName(), play.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), play.getStringExtra("data.Extra.path"));

        // Row 2 is b.mp4; renaming it to "a" collides with a.mp4, then "c" gives c.mp4.
        longPress(files, 2, 1);
        Launcher.first(Launcher.dialog().getWindow().getDecorView(), EditText.class).setText("a");
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("A file with that name already exists", ShadowToast.getTextOfLatestToast());
        longPress(files, 2, 1);
        Launcher.first(Launcher.dialog().getWindow().getDecorView(), EditText.class).setText("c");
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Current folder", "a.mp4", "c.mp4", "old.txt"), Launcher.rows(files));

        // Delete here takes no confirming button; settle lets the list refresh.
        longPress(files, 3, 0);
        Launcher.settle();
        assertFalse(new File(clips, "old.txt").exists());
        assertEquals(Arrays.asList("Current folder", "a.mp4", "c.mp4"), Launcher.rows(files));

        longPress(files, 1, 2);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(files).getNextStartedActivity().getAction());

        // The first Back goes up to storage; the second, at storage, finishes the activity.
        files.onBackPressed();
        Launcher.settle();
        assertEquals(storage.getAbsolutePath(), files.getTitle());
        files.onBackPressed();
        assertTrue(files.isFinishing());
    }
}
