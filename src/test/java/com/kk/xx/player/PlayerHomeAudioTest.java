/*
 * Sets the Home function preference to "2", opens a video, then sends the broadcast for a Home
 * press and moves the activity to the background. It expects a NullServices instance as the
 * started service, and a video view that still plays but has no UI.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.demo.floatwindowdemo.NullServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Job: with the Home function set to background audio, Home leaves the video playing as audio. */
@RunWith(RobolectricTestRunner.class)
public class PlayerHomeAudioTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void homeWithHomeFunctionTwoPlaysOnAsAudio() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("home_fun", "2").commit();
        Activity player = Player.open(Player.video(new File(Launcher.storage(), "Clips"), "a.mp4", 600000));

        // Android reports a Home press to apps as a close-system-dialogs broadcast with reason
        // "homekey".
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        // Settling lets the receiver run before the activity goes to the background.
        Launcher.settle();
        Launcher.background(player);

        assertEquals(NullServices.class, Launcher.startService().getClass());
        assertTrue(Player.view().isPlaying());
        assertFalse(Player.view().isHasUI());
    }
}
