/*
 * Checks A-B repeat on the A-B button, the growing jump of a long-pressed forward button and the
 * full-screen toggle, then a preset A-B interval that sets both points with one press. Positions
 * are read with Player.at() after a fixed amount of play time, with slack for timing.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Job: A-B repeat, the growing jump of a held jump button, and full screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRepeatTest {

    @Test
    public void abRepeatHeldJumpAndFullScreen() throws Exception {
        File video = Player.video(new File(Launcher.storage(), "Clips"), "a.mp4", 120000);
        Player.open(video);
        Player.play(9500);

        // The first press marks A and the second marks B; 10 s later the position must still lie
        // between A and B, with 1 s of slack before A and 1.5 s after B.
        Player.press(R.id.abButton);
        long a = Player.at();
        Player.play(5000);
        Player.press(R.id.abButton);
        long b = Player.at();
        Player.play(10000);
        assertTrue(Player.at() + " in " + a + ".." + b, Player.at() >= a - 1000 && Player.at() <= b + 1500);
        // A long press ends the repeat, so playback passes B.
        Player.control(R.id.abButton).performLongClick();
        Player.play(10000);
        assertTrue(Player.at() > b + 5000);

        long before = Player.at();
        View forward = Player.control(R.id.mediacontroller_play_ff_pre);
        forward.performLongClick();
        Player.play(1250);
        // The held jumps are 10, 15 and 20 s within 1250 ms, each 5 s larger than the last, plus
        // 1250 ms of play: 45000 + 1250 = 46250 ms.
        assertEquals(before + 10000 + 15000 + 20000 + 1250, Player.at(), 100);
        before = Player.at();
        forward.performClick();
        Player.play(1000);
        // A plain click after the hold jumps 5 s again.
        assertEquals(before + 5000 + 1000, Player.at(), 100);

        Thread.sleep(2000);
        before = Player.at();
        Player.press(R.id.mediacontroller_full_screen);
        // Full screen stores video_size "1", switches the button to the restore icon and keeps the
        // position within 2 s.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("video_size", "0"));
        assertEquals(R.drawable.mediacontroller_screen_re_full,
                shadowOf(((ImageButton) Player.control(R.id.mediacontroller_full_screen)).getDrawable()).getCreatedFromResId());
        assertEquals(before, Player.at(), 2000);
    }

    @Test
    public void aPresetIntervalSetsBothPointsAtOnce() throws Exception {
        // With an interval of 5, one press sets B at the current position and A 5 s before it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("key_ab_interval", 5).commit();
        Player.open(Player.video(new File(Launcher.storage(), "Clips"), "a.mp4", 120000));
        Player.play(20000);

        Player.press(R.id.abButton);
        long b = Player.at();
        Player.play(10000);
        assertTrue(Player.at() >= b - 5000 && Player.at() <= b + 1500);
        // A second press ends the repeat, so playback runs past B.
        Player.press(R.id.abButton);
        Player.play(10000);
        assertTrue(Player.at() > b + 5000);
    }
}
