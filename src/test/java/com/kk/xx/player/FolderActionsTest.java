/*
 * Works the long-press menu on the main list's folder rows, Alpha and Beta: item 3 pins or unpins,
 * 2 renames, and 1 deletes after confirming. show_mode then switches to the video row, where item
 * 5 gives the encryption warning and item 6 casts, which needs Wi-Fi.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Job: the long-press actions on a folder (pin, unpin, rename, delete) and the DLNA and encrypt items. */
@RunWith(RobolectricTestRunner.class)
public class FolderActionsTest {

    @Test
    public void pinUnpinRenameDeleteFoldersAndTheDlnaAndEncryptItems() throws Exception {
        File storage = Launcher.storage();
        Launcher.file(new File(storage, "Alpha"), "a.mp4", ScanTest.VIDEO);
        Launcher.file(new File(storage, "Beta"), "b.mp4", ScanTest.VIDEO);
        AppCompatActivity main = (AppCompatActivity) Launcher.launch();

        // Pinning Beta moves it above Alpha; on a pinned row the same item reads Unpin and brings
        // back the order.
        Launcher.longPress(main, 1);
        Launcher.choose(Launcher.dialog(), 3);
        assertEquals(Arrays.asList("Beta", "Alpha"), Launcher.rows(main));
        Launcher.longPress(main, 0);
        assertTrue(Launcher.dialogTexts().contains("Unpin"));
        Launcher.choose(Launcher.dialog(), 3);
        assertEquals(Arrays.asList("Alpha", "Beta"), Launcher.rows(main));

        Launcher.longPress(main, 0);
        Launcher.choose(Launcher.dialog(), 2);
        Launcher.first(Launcher.dialog().getWindow().getDecorView(), EditText.class).setText("Omega");
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        // Renaming moves the folder together with its contents.
        assertTrue(new File(storage, "Omega/a.mp4").exists());
        assertEquals(Arrays.asList("Omega", "Beta"), Launcher.rows(main));

        Launcher.longPress(main, 1);
        Launcher.choose(Launcher.dialog(), 1);
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        Launcher.settle();
        assertFalse(new File(storage, "Beta").exists());
        assertEquals(Arrays.asList("Omega"), Launcher.rows(main));

        Launcher.menu(main, R.id.show_mode);
        Launcher.longPress(main, 0);
        Launcher.choose(Launcher.dialog(), 5);
        assertTrue(Launcher.dialogTexts().toString(), Launcher.dialogTexts().get(0).startsWith("Encrypted videos can only be played in this app"));
        Launcher.press(DialogInterface.BUTTON_POSITIVE);

        Launcher.longPress(main, 0);
        Launcher.choose(Launcher.dialog(), 6);
        Launcher.settle();
        // Without Wi-Fi the cast item shows only a toast; with Wi-Fi, the device dialog tagged
        // "dialog" opens.
        assertEquals("No Wi-Fi connection", ShadowToast.getTextOfLatestToast());
        Launcher.wifi();
        Launcher.longPress(main, 0);
        Launcher.choose(Launcher.dialog(), 6);
        Launcher.settle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
