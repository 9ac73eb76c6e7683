/*
 * Checks the privacy dialog that SplashActivity shows on the first start. Declining finishes
 * without going on and is not remembered. Agreeing leads to MainActivity and is remembered.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job: the privacy dialog on the first start. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * A fresh folder for each test; the agree test copies its videos from it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void declineClosesTheAppAndTheNextStartAsksAgain() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(Launcher.dialogTexts().toString(), Launcher.dialogTexts().contains("Privacy policy"));

        Launcher.press(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(splash.isFinishing());
        // Nothing is started after declining, and a new SplashActivity asks again.
        assertNull(shadowOf(splash).getNextStartedActivity());
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(Launcher.dialogTexts().toString(), Launcher.dialogTexts().contains("Privacy policy"));
    }

    @Test
    public void agreeGoesOnToTheVideosAndTheNextStartDoesNotAsk() throws Exception {
        Launcher.copyVideos(temp.newFolder("Clips"), "Clips");
        assertEquals(MainActivity.class, Launcher.launch().getClass());

        Robolectric.buildActivity(SplashActivity.class).setup();
        // dialog() gives null here, so no privacy dialog opened on this start.
        assertNull(Launcher.dialog());
    }
}
