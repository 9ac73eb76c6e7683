/*
 * Exercises the private videos screen against real files. One video is encrypted with FileEncoder
 * while an IMEI is stored, and a second file with another suffix is placed beside it. The test
 * then sets a password, opens the screen and walks through listing, refresh, unhiding, deletion
 * and a password change. The IMEI under kk_pref2 is state shared with the app, and removing it
 * makes unhiding refuse. A second test checks the AES string helper on its own.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.EditText;
import android.widget.ImageView;

import com.kk.xx.encode.AesCipher;
import com.kk.xx.encode.FileEncoder;
import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Job: the private videos screen lists, finds, unhides and deletes hidden videos and changes the password. */
@RunWith(RobolectricTestRunner.class)
public class HiddenVideosTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the text of a field in the dialog on screen; with no dialog showing, Launcher.dialog()
     * is null and this throws.
     */
    private static void type(int field, String text) {
        ((EditText) Launcher.dialog().findViewById(field)).setText(text);
    }

    private void storeImei(String imei) {
        // commit writes synchronously, so the app sees the value on its next read; a null value
        // removes the key.
        app.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE).edit().putString("pref_imei", imei).commit();
    }

    @Test
    public void listsFindsUnhidesDeletesAndChangesThePassword() throws Exception {
        // The IMEI as an earlier version of the app stored it.
        storeImei("861234567890123");
        File folder = new File(Launcher.storage(), "Private");
        File video = Launcher.file(folder, "a.mp4", ScanTest.VIDEO);
        // Seed 7 gives the same non-zero bytes on every run, replacing the zeros Launcher.file
        // wrote, so the decrypted file can be checked byte for byte.
        byte[] content = new byte[ScanTest.VIDEO];
        new Random(7).nextBytes(content);
        FileOutputStream out = new FileOutputStream(video);
        out.write(content);
        out.close();
        assertTrue(FileEncoder.getInstance(app).encodeFile(app, new Handler(), video.getPath()));
        // A zero-filled file with a different suffix; the first listing leaves it out and only a
        // refresh shows it.
        Launcher.file(folder, "old.mp4.znzv", ScanTest.VIDEO);
        Activity main = Launcher.launch();

        Launcher.menu(main, R.id.open_encode);
        // Accepts the first dialog the menu item opens, then sets and confirms an eight-character
        // password, which leads on to the hidden screen.
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        type(R.id.set_passwd, "12345678");
        type(R.id.set_passwd_confirm, "12345678");
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        Activity hidden = Launcher.follow(main);
        Launcher.settle();
        assertEquals(Arrays.asList("a.mp4.akkjm"), Launcher.rows(hidden));
        ImageView lock = (ImageView) Launcher.list(hidden).getChildAt(0).findViewById(R.id.icon);
        assertEquals(R.drawable.encode_lock, shadowOf(lock.getDrawable()).getCreatedFromResId());

        Launcher.menu(hidden, R.id.refresh_encode_list);
        Launcher.settle();
        assertEquals(Arrays.asList("a.mp4.akkjm", "old.mp4.znzv"), sorted(Launcher.rows(hidden)));

        // Without the IMEI the long press is refused with a toast; once the IMEI is back, the same
        // press opens a dialog naming the original file.
        storeImei(null);
        Launcher.longPress(hidden, Launcher.rows(hidden).indexOf("a.mp4.akkjm"));
        assertEquals("Decryption is not possible on this device", ShadowToast.getTextOfLatestToast());
        storeImei("861234567890123");
        Launcher.longPress(hidden, Launcher.rows(hidden).indexOf("a.mp4.akkjm"));
        assertTrue(Launcher.dialogTexts().contains("a.mp4"));
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        Launcher.settle();
        // Unhiding writes the original bytes back to a.mp4 and removes its row from the list.
        assertArrayEquals(content, Files.readAllBytes(video.toPath()));
        assertEquals(Arrays.asList("old.mp4.znzv"), Launcher.rows(hidden));

        Launcher.menu(hidden, R.id.edit);
        hidden.findViewById(R.id.action_select).performClick();
        hidden.findViewById(R.id.action_del).performClick();
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        Launcher.settle();
        assertFalse(new File(folder, "old.mp4.znzv").exists());
        assertTrue(Launcher.texts(hidden.getWindow().getDecorView()).contains("No private videos"));

        Launcher.menu(hidden, R.id.setting);
        // After each rejected attempt, the next fields are typed into the same dialog: a wrong old
        // password, then a seven-character new one, then a mismatched confirmation.
        type(R.id.old_passwd, "00000000");
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("The old password is wrong", ShadowToast.getTextOfLatestToast());
        type(R.id.old_passwd, "12345678");
        type(R.id.new_passwd, "abcdefg");
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("The new password must have at least 8 characters", ShadowToast.getTextOfLatestToast());
        type(R.id.new_passwd, "abcdefgh");
        type(R.id.new_passwd_confirm, "abcdefgX");
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
        type(R.id.new_passwd_confirm, "abcdefgh");
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        Launcher.finish(hidden);
        // Reopening with the new password must lead straight to ActivityEnCode, which shows the
        // change was stored.
        Launcher.menu(main, R.id.open_encode);
        type(R.id.enter_passwd, "abcdefgh");
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ActivityEnCode.class, Launcher.follow(main).getClass());
    }

    @Test
    public void passwordCipherTakesAnyKeyAndAnswersNullOnFailure() {
        // A key with non-ASCII characters checks that encryptString and decryptString accept such
        // a key and round-trip the text.
        String key = "Schl\u00fcssel f\u00fcr \u00e4lle Vide\u00f6s \u00fc\u00e4\u00f6";
        assertEquals("12345678", AesCipher.decryptString(AesCipher.encryptString("12345678", key), key));
        assertNull(AesCipher.encryptString(null, key));
    }

    private static List<String> sorted(List<String> rows) {
        // Sorts in place and returns the same list, because the order of the refreshed rows is not
        // asserted.
        Collections.sort(rows);
        return rows;
    }
}
