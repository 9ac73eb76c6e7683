/*
 * Runs the screenshot path with the DeviceScreenCapture shadows registered. It presses the shot
 * button, answers the consent request with RESULT_OK and runs the started service, then expects
 * exactly one file in AppInitializer.appDir. Last, it opens ActivityShotScreen and checks that its
 * rows list just that file's name.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

/** Job: the screenshot button saves a picture of the screen, which the screenshots screen lists. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceScreenCapture.class, DeviceScreenCapture.Projection.class, DeviceScreenCapture.Reader.class})
public class PlayerScreenshotTest {

    @Test
    public void theShotButtonSavesAPictureThatTheScreenshotsScreenLists() throws Exception {
        Player.open(Player.video(new File(Launcher.storage(), "Clips"), "a.mp4", 600000));
        Player.play(5000);

        Player.press(R.id.mediacontroller_shot);
        ShadowActivity.IntentForResult consent = shadowOf(Player.shown()).getNextStartedActivityForResult();
        // The user allows the capture.
        shadowOf(Player.shown()).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        // The service started after consent is run here, before the folder is read.
        Launcher.startService();

        String[] shots = AppInitializer.appDir.list();
        assertEquals(1, shots.length);
        Activity screen = Launcher.start(new Intent(RuntimeEnvironment.getApplication(), ActivityShotScreen.class));
        assertEquals(Arrays.asList(shots[0]), Launcher.rows(screen));
    }
}
