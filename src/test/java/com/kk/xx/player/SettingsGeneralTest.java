/*
 * Works three entries of the settings screen and checks their effects. The orientation choice is
 * read back from the settings activity and from the help screen opened afterwards from the main
 * menu. The Home behaviour and screen-off playing entries are checked against the default
 * preferences. Notifications are turned off through Robolectric's notification shadow so that the
 * app's notification check shows its dialog.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs: screen orientation, and the Home behaviour and screen-off playing behind the notification check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsGeneralTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void orientationAppliesToEachScreenAndHomeAndScreenOffWaitForTheNotificationCheck() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Launcher.storage();
        Activity main = Launcher.launch();
        Activity settings = SettingsScreen.open(main);

        SettingsScreen.choose(settings, "key_screen_orientation_all", "0");
        // Value 0 of the orientation list asks for landscape, and it applies at once to the
        // settings activity that set it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, settings.getRequestedOrientation());
        Launcher.menu(main, R.id.help);
        // The help screen, started after the change, comes up in landscape too, so the choice
        // reaches screens opened later.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Launcher.follow(main).getRequestedOrientation());

        SettingsScreen.choose(settings, "home_fun", "2");
        assertEquals("2", prefs.getString("home_fun", "0"));
        // With notifications off, choosing value 1 brings up a dialog whose text includes
        // Notifications are off, instead of storing the value.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        SettingsScreen.choose(settings, "home_fun", "1");
        assertTrue(Launcher.dialogTexts().contains("Notifications are off"));
        // Until the dialog is answered, the earlier value 2 stays stored.
        assertEquals("2", prefs.getString("home_fun", "0"));
        Launcher.first(Launcher.dialog().getWindow().getDecorView(), CheckBox.class).setChecked(true);
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", prefs.getString("home_fun", "0"));
        // A cancelled choice keeps the one stored last.
        SettingsScreen.choose(settings, "home_fun", "2");
        Launcher.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1", prefs.getString("home_fun", "0"));

        // Tapping the entry does not flip the stored boolean by itself; it opens a dialog, and its
        // negative button leaves the value false.
        SettingsScreen.tap(settings, "key_screen_off_playing");
        assertFalse(prefs.getBoolean("key_screen_off_playing", false));
        Launcher.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("key_screen_off_playing", false));
        SettingsScreen.tap(settings, "key_screen_off_playing");
        Launcher.first(Launcher.dialog().getWindow().getDecorView(), CheckBox.class).setChecked(true);
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("key_screen_off_playing", false));
    }
}
