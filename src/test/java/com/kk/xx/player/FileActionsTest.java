/*
 * Runs each long-press menu item on videos in a Holiday folder, with the list switched to videos
 * by show_mode. Items go by menu position: 0 select more, 1 delete, 2 rename, 3 share, 4 open
 * with, 7 details. Every step acts on row 0, so each one works on the file the step before left
 * there.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Job: the long-press actions on a video: rename, share, open with, details, delete, select more. */
@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {

    /**
     * Long-presses a row and picks the menu item at that position.
     */
    private void action(Activity main, int row, int action) throws Exception {
        Launcher.longPress(main, row);
        Launcher.choose(Launcher.dialog(), action);
    }

    /**
     * The typed name has no extension and the app keeps .mp4, so "sea" gives sea.mp4.
     */
    private void rename(Activity main, int row, String name) throws Exception {
        action(main, row, 2);
        Launcher.first(Launcher.dialog().getWindow().getDecorView(), EditText.class).setText(name);
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void renameShareOpenWithDetailsDeleteAndSelectMore() throws Exception {
        File folder = new File(Launcher.storage(), "Holiday");
        Launcher.file(folder, "beach.mp4", ScanTest.VIDEO);
        Launcher.file(folder, "hills.mp4", ScanTest.VIDEO);
        Activity main = Launcher.launch();
        Launcher.menu(main, R.id.show_mode);

        rename(main, 0, "sea");
        assertTrue(new File(folder, "sea.mp4").exists());
        assertEquals(Arrays.asList("sea.mp4", "hills.mp4"), Launcher.rows(main));
        // A rename onto an existing name is refused with a toast and leaves sea.mp4 in place.
        rename(main, 0, "hills");
        assertEquals("A file with that name already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(folder, "sea.mp4").exists());

        action(main, 0, 3);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream is a content URI whose path follows the file's place under storage.
        assertEquals(Uri.parse("content://com.kk.xx.newplayer.kprovider/external/Holiday/sea.mp4"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));

        action(main, 0, 4);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());

        action(main, 0, 7);
        // 1,228,800 bytes over 1,048,576 is 1.17, the size shown.
        assertTrue(Launcher.dialogTexts().toString(), Launcher.dialogTexts().contains(
                "Size: 1.17M\nPath: " + new File(folder, "sea.mp4").getAbsolutePath()));
        Launcher.dialog().dismiss();

        action(main, 0, 1);
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        Launcher.settle();
        assertFalse(new File(folder, "sea.mp4").exists());
        assertEquals(Arrays.asList("hills.mp4"), Launcher.rows(main));

        action(main, 0, 0);
        // Select more puts the list into edit mode, which shows the pop menu.
        assertTrue(main.findViewById(R.id.pop_menu).isShown());
    }
}
