/*
 * Launches the main screen with storage ready and presses Back twice: the first press only shows
 * the exit toast and leaves the activity open, and the second press finishes it.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job: Back twice within two seconds leaves the app. */
@RunWith(RobolectricTestRunner.class)
public class BackTest {

    @Test
    public void backTwiceLeaves() throws Exception {
        Launcher.storage();
        Activity main = Launcher.launch();

        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
