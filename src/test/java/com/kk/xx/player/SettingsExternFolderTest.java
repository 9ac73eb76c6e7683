/*
 * Drives the extra scan folder setting from start to finish. A video is put in a new folder,
 * Movies2, and the settings screen is opened from the main screen. Tapping the extern_sdcard entry
 * opens the folder picker, and the picker's result goes back to the settings activity, which stays
 * open. Both the stored preference and the entry's summary are then checked: once for a picked
 * folder, and once after the picker's second button.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Job: the extra folder to scan is picked in the folder picker, stored, shown, and cleared. */
@RunWith(RobolectricTestRunner.class)
public class SettingsExternFolderTest {

    @Test
    public void aPickedFolderIsStoredAndShownAndClearResetsIt() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        File storage = Launcher.storage();
        File movies = new File(storage, "Movies2");
        Launcher.file(movies, "a.mp4", ScanTest.VIDEO);
        Activity settings = SettingsScreen.open(Launcher.launch());

        SettingsScreen.tap(settings, "extern_sdcard");
        Activity picker = Launcher.follow(settings);
        Launcher.tap(picker, 0);
        // The row is found by name among the listed rows, so the tap does not depend on where
        // Movies2 sorts.
        Launcher.tap(picker, Launcher.rows(picker).indexOf("Movies2"));
        Launcher.all(picker.getWindow().getDecorView(), Button.class).get(0).performClick();
        Launcher.returnResult(picker, settings);
        // The stored value is the full absolute path of the folder, not just its name, and it is
        // only read after the result has been returned to settings.
        assertEquals(movies.getAbsolutePath(), prefs.getString("extern_sdcard", ""));
        assertEquals(movies.getAbsolutePath(), SettingsScreen.entry(settings, "extern_sdcard").getSummary().toString());

        SettingsScreen.tap(settings, "extern_sdcard");
        picker = Launcher.follow(settings);
        Launcher.all(picker.getWindow().getDecorView(), Button.class).get(1).performClick();
        Launcher.returnResult(picker, settings);
        // Clearing stores the text Not set itself, not an empty value, so the empty default passed
        // here can't make this pass.
        assertEquals("Not set", prefs.getString("extern_sdcard", ""));
        assertEquals("Not set", SettingsScreen.entry(settings, "extern_sdcard").getSummary().toString());
    }
}
