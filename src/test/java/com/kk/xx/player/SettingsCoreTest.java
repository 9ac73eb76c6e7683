/*
 * Opens settings and chooses player core "2" inside a step that must end the app. It then checks
 * that the choice was stored and that AppFlags.forceAvformatDemux is false. It also checks that
 * the process was killed and that SplashActivity was started with FLAG_ACTIVITY_CLEAR_TASK.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** Job: choosing another player core stores it and restarts the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCoreTest {

    @Test
    public void anotherCoreIsStoredAndTheAppRestarts() throws Exception {
        Launcher.storage();
        final Activity settings = SettingsScreen.open(Launcher.launch());

        assertTrue(Launcher.endsTheApp(new Launcher.Step() {
            @Override
            public void run() throws Exception {
                // The value "2" differs from the default "0" read back below, so the stored value
                // shows the choice was saved.
                SettingsScreen.choose(settings, "key_player_core", "2");
            }
        }));

        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("key_player_core", "0"));
        assertFalse(AppFlags.forceAvformatDemux);
        // Restarting means both killing this process and starting the splash screen as a new task.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK is tested as a single bit, so any other flags set on the intent
        // do not matter.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
