/*
 * Starts the splash activity under different ad settings. Each time it checks that the splash
 * finishes and starts the main activity, and which ad source it recorded. Every test first gets
 * storage and marks ads as due. start builds the splash from an intent, answers the privacy dialog
 * when a first start shows it, and settles the looper. goesOn then reads the splash's next started
 * activity.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: the splash picks an ad source, gets no ad from the stand-ins and goes on each time. */
@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void adsAreDue() {
        Launcher.storage();
        VipHelper.setShowAdNew(app, true);
    }

    /** Starts the splash as the launcher does, agreeing to the privacy dialog of a first start. */
    private Activity start(Intent intent) throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        if (Launcher.dialogTexts().contains("Privacy policy")) {
            Launcher.press(DialogInterface.BUTTON_POSITIVE);
        }
        Launcher.settle();
        return splash;
    }

    private void goesOn(Activity splash) {
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withRotationTheSourcesAlternateFromTheDefaultOne() throws Exception {
        // With switching on, the recorded source alternates from one start to the next: not GDT,
        // then GDT, then not GDT.
        Utils.setSwitchAd(app, true);
        goesOn(start(null));
        assertFalse(Utils.isLastShowGdt(app));
        goesOn(start(null));
        assertTrue(Utils.isLastShowGdt(app));
        goesOn(start(null));
        assertFalse(Utils.isLastShowGdt(app));
    }

    @Test
    public void theFirstChoiceIsTheDefaultSource() throws Exception {
        Utils.setSwitchAd(app, true);
        // Setting the first choice makes the first start record GDT and clears the first-start
        // flag.
        Utils.setFirstShowGdt(app, true);
        goesOn(start(null));
        assertTrue(Utils.isLastShowGdt(app));
        assertFalse(Utils.isFirstShowAd(app));
    }

    @Test
    public void launchModeOneGoesStraightOn() throws Exception {
        Utils.setSwitchAd(app, true);
        // Start mode 1 goes on without touching the first-start flag, which stays true.
        Utils.setAdStartMode(app, 1);
        goesOn(start(null));
        assertTrue(Utils.isFirstShowAd(app));
    }

    @Test
    public void fromMainItOnlyFinishes() throws Exception {
        // This first start answers the privacy dialog, so the start from main below meets none.
        goesOn(start(null));
        Activity splash = start(new Intent(app, SplashActivity.class).putExtra("com.kk.xx.newplayer.ExtraIsFromMain", true));
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void backAndHomeCannotLeaveIt() throws Exception {
        // Built directly rather than through start, so the privacy dialog of a first start stays
        // open while Back and Home are sent.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME}) {
            splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertFalse(splash.isFinishing());
        // Confirming that dialog then lets the splash go on.
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        goesOn(splash);
    }
}
