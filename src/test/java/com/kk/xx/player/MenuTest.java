/*
 * Walks the main screen's options menu and checks where each entry leads. Most entries go through
 * opens, which selects the item and then calls shows to check and bring up the requested screen.
 * Some entries go through a dialog first. The history entry toasts until a video has been played.
 * Open-local chooses between the file manager and the USB screen. Feedback and share start outside
 * intents. The encoding entry first makes the user set an 8-character password and later asks for
 * it again.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.EditText;

import com.kk.xx.newplayer.R;
import com.player.otg.OtgActivity;
import com.player.otg.OtgFileHttpServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.swiftp.ServerControlActivity;

import java.io.File;

/** Job: each entry of the main menu opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /** Checks that the screen the main screen asked for is the given one, and that it comes up. */
    private static void shows(Activity main, Class<? extends Activity> screen) throws Exception {
        // peekNextStartedActivity leaves the intent queued, so Launcher.follow can still start
        // that same screen afterwards.
        Intent next = shadowOf(main).peekNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        Activity shown = Launcher.follow(main);
        Launcher.settle();
        // The screen's class name is the failure message, so a screen that finishes itself during
        // start-up is named in the report.
        assertFalse(screen.getName(), shown.isFinishing());
        // Finishing the screen here keeps one entry's screen from carrying over into the next
        // check.
        shown.finish();
    }

    private static void opens(Activity main, int item, Class<? extends Activity> screen) throws Exception {
        Launcher.menu(main, item);
        shows(main, screen);
    }

    private static void typePassword(int field, String text) {
        ((EditText) Launcher.dialog().findViewById(field)).setText(text);
    }

    @Test
    public void eachEntryOpensItsScreen() throws Exception {
        Launcher.file(new File(Launcher.storage(), "Clips"), "a.mp4", ScanTest.VIDEO);
        Activity main = Launcher.launch();

        Menu menu = Launcher.menu(main);
        // The live and ban_quan entries must be absent from the menu, while the ftp and note
        // entries must be present.
        assertNull(menu.findItem(R.id.open_live));
        assertNull(menu.findItem(R.id.ban_quan));
        assertNotNull(menu.findItem(R.id.ftp));
        assertNotNull(menu.findItem(R.id.note));

        // Nothing has been played yet, so the history entry only toasts and opens no screen.
        Launcher.menu(main, R.id.open_history);
        assertEquals("No play history", ShadowToast.getTextOfLatestToast());
        // The first tap opens the Clips folder and the second plays a.mp4. This creates the
        // history entry the later open_history call needs.
        Launcher.tap(main, 0);
        Launcher.tap(main, 0);
        Launcher.follow(main).finish();
        opens(main, R.id.open_history, PlayHistoryActivity.class);

        Launcher.menu(main, R.id.open_local);
        Launcher.choose(Launcher.dialog(), 0);
        shows(main, FileManagerActivity.class);
        Launcher.menu(main, R.id.open_local);
        // The USB screen binds to the OTG file server service, so the service is made bindable
        // before option 1 is chosen.
        Launcher.bindable(OtgFileHttpServerService.class);
        Launcher.choose(Launcher.dialog(), 1);
        shows(main, OtgActivity.class);

        opens(main, R.id.help, About.class);
        opens(main, R.id.ftp, ServerControlActivity.class);
        opens(main, R.id.open_shot_screen, ActivityShotScreen.class);
        opens(main, R.id.open_settings, ActivitySettings.class);
        opens(main, R.id.menu_vip, ActivityShareWare.class);
        opens(main, R.id.note, Note.class);
        opens(main, R.id.local_network, ActivityLocalNetwork.class);
        opens(main, R.id.priv_menu1, ActivityPrivMenu1.class);
        opens(main, R.id.priv_menu2, ActivityPrivMenu2.class);
        opens(main, R.id.priv_menu3, ActivityPrivMenu3.class);

        Launcher.menu(main, R.id.feedback);
        assertTrue(Launcher.dialogTexts().contains("Rate the app"));
        // Agreeing to rate must start an intent to the store page of the app's own package.
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.kk.xx.newplayer"), market.getData());

        Launcher.menu(main, R.id.share);
        // Option 0 sends the app's package as a content URI stream, and option 1 sends a text line
        // that starts with an http link.
        Launcher.choose(Launcher.dialog(), 0);
        Intent apk = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, apk.getAction());
        assertEquals("content", ((Uri) apk.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        Launcher.menu(main, R.id.share);
        Launcher.choose(Launcher.dialog(), 1);
        Intent link = shadowOf(main).getNextStartedActivity();
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).startsWith("Try this video player: http"));

        Launcher.menu(main, R.id.menu_priv);
        assertTrue(Launcher.dialogTexts().contains("Privacy policy"));
        Launcher.press(DialogInterface.BUTTON_POSITIVE);

        Launcher.menu(main, R.id.open_encode);
        // The first positive press dismisses the opening prompt, and the set-password dialog
        // follows. A rejected entry leaves that dialog open, so the fields can be typed into
        // again.
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        // Seven characters are rejected for length before the two fields are compared, which is
        // why the toast speaks of length and not of a mismatch.
        typePassword(R.id.set_passwd, "1234567");
        typePassword(R.id.set_passwd_confirm, "1234567");
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("The password must have exactly 8 characters", ShadowToast.getTextOfLatestToast());
        typePassword(R.id.set_passwd, "12345678");
        typePassword(R.id.set_passwd_confirm, "12345679");
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
        typePassword(R.id.set_passwd_confirm, "12345678");
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        shows(main, ActivityEnCode.class);
        // Once a password is saved, the same entry asks for it through the enter_passwd field
        // instead of the setting fields.
        Launcher.menu(main, R.id.open_encode);
        typePassword(R.id.enter_passwd, "00000000");
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        typePassword(R.id.enter_passwd, "12345678");
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        shows(main, ActivityEnCode.class);
    }
}
