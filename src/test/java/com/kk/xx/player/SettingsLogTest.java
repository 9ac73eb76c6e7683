/*
 * Runs the app's log export from the settings screen and checks the result through the toast. The
 * path after the toast's prefix must name a readable file that holds a line the main activity logs
 * in onCreate.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

/** Job: "Export log" writes the app's log to a file and says where it is. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLogTest {

    @Test
    public void theLogIsSavedAndTheUserToldWhere() throws Exception {
        // The device's log, which its logcat reads.
        new File("target").mkdirs();
        // Auto-flush is on, so each logged line is in the file before the export reads it.
        ShadowLog.stream = new PrintStream(new FileOutputStream("target/device.log"), true);
        Launcher.storage();
        Activity settings = SettingsScreen.open(Launcher.launch());

        SettingsScreen.tap(settings, "pref_press_log");
        // The export gets a second of real time before the looper is settled and the latest toast
        // is read.
        Thread.sleep(1000);
        Launcher.settle();

        String told = ShadowToast.getTextOfLatestToast();
        assertTrue(told, told.startsWith("Log saved: "));
        // The file path is whatever follows the prefix, e.g. Log saved: /a/b.log gives /a/b.log.
        File log = new File(told.substring("Log saved: ".length()));
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("main Activity onCreate"));
    }
}
