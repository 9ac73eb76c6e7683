package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.kk.scan.FolderCacheDatabase;
import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Job: tapping the spinner of a running scan twice stops the scan. */
@RunWith(RobolectricTestRunner.class)
public class StopScanTest {

    @Test
    public void twoTapsOnTheSpinnerStopTheScan() throws Exception {
        File storage = Launcher.storage();
        Launcher.file(new File(storage, "Holiday"), "beach.mp4", ScanTest.VIDEO);
        Activity main = Launcher.launch();
        Launcher.file(new File(storage, "Later"), "new.mp4", ScanTest.VIDEO);

        // The app ignores a refresh within 2 s of the last scan's start, as a user's second tap.
        Thread.sleep(2000);
        // Holding the scan cache keeps the scan from going on until the user has stopped it.
        synchronized (FolderCacheDatabase.getInstance(RuntimeEnvironment.getApplication())) {
            shadowOf(main).clickMenuItem(R.id.refresh);
            shadowOf(Looper.getMainLooper()).idle();
            View spinner = Launcher.menu(main).findItem(R.id.refresh).getActionView();
            spinner.performClick();
            spinner.performClick();
            Launcher.press(DialogInterface.BUTTON_POSITIVE);
        }
        Launcher.settle();

        assertEquals("Refresh", Launcher.menu(main).findItem(R.id.refresh).getTitle());
        assertFalse(Launcher.texts(main.getWindow().getDecorView()).contains("Later"));
    }
}
