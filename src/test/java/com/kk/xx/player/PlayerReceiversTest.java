/*
 * Opens a long video and sends system broadcasts to it: audio becoming noisy, screen off and an
 * incoming call. Each one pauses playback, except screen off once key_screen_off_playing is set.
 * The broadcast helper settles after sending so the receivers run before the assertion, and resume
 * presses play/pause and checks that playback restarted, so each step starts from playing.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Job: unplugged headphones, the screen going off and an incoming call pause the player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void broadcast(Intent intent) throws InterruptedException {
        app.sendBroadcast(intent);
        Launcher.settle();
    }

    private void resume() throws InterruptedException {
        Player.press(R.id.mediacontroller_play_pause);
        assertTrue(Player.view().isPlaying());
    }

    @Test
    public void headphonesScreenOffAndCallsPause() throws Exception {
        Player.open(Player.video(new File(Launcher.storage(), "Clips"), "a.mp4", 600000));

        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertFalse(Player.view().isPlaying());
        resume();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(Player.view().isPlaying());
        resume();
        // With key_screen_off_playing on, screen off leaves the video playing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_screen_off_playing", true).commit();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(Player.view().isPlaying());
        // A ringing phone state still pauses with that setting on.
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertFalse(Player.view().isPlaying());
    }
}
