/*
 * Creates JPEG pictures with known modification times in the storage's kkplayer folder and drives
 * the screenshots screen through each of its jobs in turn. It checks the empty state, the
 * newest-first order and thumbnail size, and the full-size viewer. Then come the long-press
 * actions: details, share, rename (collision, then success), delete, and finally select-all
 * delete, after which the empty state returns. Every step reads the rows as the previous step left
 * them, so the steps must keep this order.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** Job: the screenshots screen lists the app's pictures, shows one, and selects, deletes, renames, shares and details them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotsTest {

    /**
     * Writes a 640×360 JPEG and then sets its modification time, which the screen's newest-first
     * order is sorted by.
     */
    private static File picture(File folder, String name, long modified) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        file.setLastModified(modified);
        return file;
    }

    /**
     * Long-presses a row and picks an entry of the dialog that opens. As used here, entries 0 to 4
     * are select, delete, rename, share and details.
     */
    private static void action(Activity shots, int row, int action) throws Exception {
        Launcher.longPress(shots, row);
        Launcher.choose(Launcher.dialog(), action);
    }

    @Test
    public void listsShowsSelectsDeletesRenamesSharesAndDetails() throws Exception {
        File folder = new File(Launcher.storage(), "kkplayer");
        Activity main = Launcher.launch();
        Launcher.menu(main, R.id.open_shot_screen);
        Activity shots = Launcher.follow(main);
        // The folder holds no pictures yet, so the screen shows its empty text.
        assertTrue(Launcher.texts(shots.getWindow().getDecorView()).contains("No screenshots"));
        Launcher.finish(shots);

        // The times rise from a to c, so the list reads c, b, a and row 2 is a.jpg.
        File older = picture(folder, "a.jpg", 1000000000000L);
        picture(folder, "b.jpg", 1100000000000L);
        picture(folder, "c.jpg", 1200000000000L);
        Launcher.menu(main, R.id.open_shot_screen);
        shots = Launcher.follow(main);
        Launcher.settle();
        assertEquals(Arrays.asList("c.jpg", "b.jpg", "a.jpg"), Launcher.rows(shots));
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) Launcher.list(shots).getChildAt(0).findViewById(R.id.icon)).getDrawable()).getBitmap();
        // The row shows a scaled 200×138 thumbnail, not the 640×360 picture itself.
        assertEquals(Arrays.asList(200, 138), Arrays.asList(thumbnail.getWidth(), thumbnail.getHeight()));

        Launcher.tap(shots, 2);
        Activity viewer = Launcher.follow(shots);
        Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.img)).getDrawable()).getBitmap();
        assertEquals(Arrays.asList(640, 360), Arrays.asList(shown.getWidth(), shown.getHeight()));
        Launcher.finish(viewer);

        action(shots, 2, 4);
        // The details text is the dialog's first text and ends with the full path of a.jpg.
        assertTrue(Launcher.dialogTexts().toString(), Launcher.dialogTexts().get(0).endsWith("Path: " + older.getAbsolutePath()));
        Launcher.dialog().dismiss();
        action(shots, 2, 3);
        Intent share = shadowOf(shots).getNextStartedActivity();
        assertEquals("image/*", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        // The typed name gets the ".jpg" extension, so "b" collides with b.jpg and is refused,
        // while "first" makes a.jpg into first.jpg.
        action(shots, 2, 2);
        Launcher.first(Launcher.dialog().getWindow().getDecorView(), EditText.class).setText("b");
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("A file with that name already exists", ShadowToast.getTextOfLatestToast());
        action(shots, 2, 2);
        Launcher.first(Launcher.dialog().getWindow().getDecorView(), EditText.class).setText("first");
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(folder, "first.jpg").exists());

        // Row 0 is c.jpg; after it is deleted, b.jpg comes before first.jpg, which keeps a.jpg's
        // older time.
        action(shots, 0, 1);
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        Launcher.settle();
        assertFalse(new File(folder, "c.jpg").exists());
        assertEquals(Arrays.asList("b.jpg", "first.jpg"), Launcher.rows(shots));

        // Entry 0 opens the selection bar.
        action(shots, 0, 0);
        assertTrue(shots.findViewById(R.id.pop_menu).isShown());
        Launcher.menu(shots, R.id.edit);
        Launcher.menu(shots, R.id.edit);
        shots.findViewById(R.id.action_select).performClick();
        // The folder must end empty, so action_select selects both remaining pictures before the
        // delete is confirmed.
        shots.findViewById(R.id.action_del).performClick();
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        Launcher.settle();
        assertEquals(0, folder.list().length);
        assertTrue(Launcher.texts(shots.getWindow().getDecorView()).contains("No screenshots"));
    }
}
