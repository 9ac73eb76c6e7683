/*
 * Turns on the stored cache setting, then launches and finishes once so a scan that found only
 * Holiday is remembered. It then adds a Later folder and sets up a fresh MainActivity. Holiday
 * must be listed but Later must not, since only a new scan could find Later.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** Job: with "remember scan results" on, the next start shows the last scan without scanning. */
@RunWith(RobolectricTestRunner.class)
public class ScanCacheTest {

    @Test
    public void theNextStartShowsTheRememberedScan() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_scan_cache_mu", true).commit();
        File storage = Launcher.storage();
        Launcher.file(new File(storage, "Holiday"), "beach.mp4", ScanTest.VIDEO);
        // Finishing the first activity leaves its remembered result as the only source for the
        // next one.
        Launcher.launch().finish();
        Launcher.file(new File(storage, "Later"), "new.mp4", ScanTest.VIDEO);

        // The second activity is built and set up directly, then settled, so anything it does in
        // the background has finished before its views are read.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Launcher.settle();

        List<String> folders = Launcher.texts(main.getWindow().getDecorView());
        assertTrue(folders.toString(), folders.contains("Holiday"));
        assertFalse(folders.toString(), folders.contains("Later"));
    }
}
