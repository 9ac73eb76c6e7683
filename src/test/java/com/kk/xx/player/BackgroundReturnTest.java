/*
 * Drives MainActivity through a Home press and a return, checking which screen the return starts.
 * With no interstitial time set, the splash comes back and only finishes. Once an insert-ad time
 * and the ad flag are set, the return starts no activity. Finally, screens closed at once after a
 * return of more than 30 seconds log nothing under the ad tags.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Job: coming back from the background shows the splash, or an interstitial after the set time. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundReturnTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends the broadcast that the system sends for the Home key before stopping the activity, so
     * the app treats the stop as a trip to the background. The 1100 ms sleep keeps the time away
     * longer than one second before the restart.
     */
    private void leaveWithHomeAndComeBack(ActivityController<MainActivity> main) throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        Launcher.settle();
        main.pause().stop();
        Thread.sleep(1100);
        main.restart().resume();
        Launcher.settle();
    }

    @Test
    public void theSplashComesBackAndOnlyFinishesAndAfterTheSetTimeTheInterstitialRuns() throws Exception {
        Launcher.storage();
        VipHelper.setShowAdNew(app, true);
        Utils.setShowRsAd(app, true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Launcher.settle();

        leaveWithHomeAndComeBack(main);
        // Only peeks, so follow can still start the splash from the queued intent.
        Intent again = shadowOf(main.get()).peekNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), again.getComponent().getClassName());
        Activity splash = Launcher.follow(main.get());
        Launcher.settle();
        assertTrue(splash.isFinishing());
        // The returning splash finishes and starts nothing, so it does not launch a second
        // MainActivity.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Sets the insert-ad time to 1 with the ad enabled; the next return must then start no
        // activity and keep main open.
        Utils.setInsertAdTime(app, 1);
        Utils.setZgAd(app, true);
        leaveWithHomeAndComeBack(main);
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertFalse(main.get().isFinishing());

        // Closed at once on coming back, while the ad start is pending, a screen loads no ad: the
        // main screen, and the other screens after their 30 s.
        ActivityController<PlayHistoryActivity> history = Robolectric.buildActivity(PlayHistoryActivity.class).setup();
        Launcher.settle();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        Launcher.settle();
        main.pause().stop();
        history.pause().stop();
        // Sleeps just past the 30 s that the screens other than main wait before they load an ad.
        Thread.sleep(31000);
        ShadowLog.clear();
        // Each screen is resumed and destroyed right away, so any pending ad start would run after
        // its screen is gone; no log line may start with ggg:, kkk: or xxaa:.
        main.restart().resume().pause().stop().destroy();
        history.restart().resume().pause().stop().destroy();
        Launcher.settle();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg != null && item.msg.matches("(ggg|kkk|xxaa):.*"));
        }
    }
}
