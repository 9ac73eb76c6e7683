/*
 * Opens settings, then creates history, a preferences flag and a cache file, and checks that the
 * preferences file and the history database exist. It taps "Clear data" seven times, checking the
 * countdown in the summary after each tap. The eighth tap opens a confirmation; confirming must
 * end the app. Afterwards the preferences, the database and the cache are gone, but
 * kk_shareware.xml remains.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;

import com.kk.xx.history.HistoryItem;
import com.kk.xx.history.HistoryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Job: eight taps on "Clear data", then a confirmation, remove all data but the licence and restart the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsClearDataTest {

    @Test
    public void eightTapsAndConfirmClearAllButTheLicence() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.storage();
        final Activity settings = SettingsScreen.open(Launcher.launch());
        // These writes, together with the launch, leave the files that the check below expects.
        HistoryManager.addHistory(app, new HistoryItem("/v/a.mp4", "1700000000000"));
        VipHelper.setShowAdNew(app, true);
        Launcher.file(app.getCacheDir(), "thumb", 10);
        File data = new File(app.getApplicationInfo().dataDir);
        assertTrue(new File(data, "shared_prefs/kk_pref2.xml").exists() && new File(data, "databases/playhistory").exists());

        // After tap n the summary asks for 8 − n more taps: 7 after the first and 1 after the
        // seventh.
        for (int tap = 1; tap < 8; tap++) {
            SettingsScreen.tap(settings, "pref_clear_data");
            assertEquals("Tap " + (8 - tap) + " more times to clear the app data",
                    SettingsScreen.entry(settings, "pref_clear_data").getSummary().toString());
        }
        // The eighth tap opens the confirmation dialog instead of updating the summary.
        SettingsScreen.tap(settings, "pref_clear_data");
        assertTrue(Launcher.endsTheApp(new Launcher.Step() {
            @Override
            public void run() throws Exception {
                // Confirming has to happen inside endsTheApp, since that is the step expected to
                // end the app.
                Launcher.press(DialogInterface.BUTTON_POSITIVE);
                Thread.sleep(500);
                Launcher.settle();
            }
        }));

        assertFalse(new File(data, "shared_prefs/kk_pref2.xml").exists());
        assertFalse(new File(data, "databases/playhistory").exists());
        // Only the cache directory's contents go; the directory itself is still there to list.
        assertEquals(0, app.getCacheDir().list().length);
        assertTrue(new File(data, "shared_prefs/kk_shareware.xml").exists());
    }
}
