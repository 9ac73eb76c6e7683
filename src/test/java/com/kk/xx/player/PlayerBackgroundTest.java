/*
 * With screen-off playing turned on, checks that a player sent to the background keeps playing
 * through a started service. The service posts a foreground notification titled with the current
 * file. Buttons on the notification broadcast a status string that pauses, plays or moves to the
 * next or previous video in the folder. Bringing the screen back restores the UI, keeps playback
 * going and clears the static notification. The close button finishes the player.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.demo.floatwindowdemo.NullServices;
import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Job: playing on in the background with a notification whose buttons work the player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerBackgroundTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String title(Notification notification) {
        // The notification's custom view is inflated so its title can be read as a user would see
        // it.
        return ((TextView) notification.contentView.apply(app, null).findViewById(R.id.tv_title)).getText().toString();
    }

    /** What a button of the notification sends. */
    private void button(String status) throws InterruptedException {
        // This is the broadcast a notification button sends, with the action named by the status
        // extra.
        app.sendBroadcast(new Intent("com.kk.xx.newplayer.NotificationAction").putExtra("status", status));
        Launcher.settle();
    }

    @Test
    public void withScreenOffPlayingTheVideoPlaysOnAsAudioAndComesBack() throws Exception {
        // The preference is committed before the player opens, so the player reads it when it
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_screen_off_playing", true).commit();
        File folder = new File(Launcher.storage(), "Clips");
        Player.video(folder, "a.mp4", 600000);
        Player.video(folder, "c.mp4", 300000);
        // The folder holds a.mp4, b.mp4 and c.mp4, and b.mp4 is opened, so next and previous both
        // have a neighbour to move to.
        Activity player = Player.open(Player.video(folder, "b.mp4", 600000));
        ActivityController<? extends Activity> screen = Launcher.controller(player);

        // Pausing and stopping the screen stands in for the user leaving the player. Playback must
        // go on without a UI afterwards.
        screen.pause().stop();
        Service service = Launcher.startService();
        assertEquals(NullServices.class, service.getClass());
        assertEquals(111, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("b.mp4", title(VideoViewLocal.notification));
        assertTrue(Player.view().isPlaying());
        assertFalse(Player.view().isHasUI());

        button("pause");
        assertFalse(Player.view().isPlaying());
        button("play");
        assertTrue(Player.view().isPlaying());
        button("next");
        assertEquals("c.mp4", title(VideoViewLocal.notification));
        // The duration comes from the metadata registered for c.mp4, which shows the player really
        // switched files and did not only change the title.
        assertEquals(300000, Player.view().getDuration());
        button("pre");
        assertEquals("b.mp4", title(VideoViewLocal.notification));

        screen.restart().start().resume();
        Launcher.settle();
        assertTrue(Player.view().isHasUI());
        assertTrue(Player.view().isPlaying());
        // Returning to the screen must clear the notification that VideoViewLocal keeps in a
        // static field.
        assertNull(VideoViewLocal.notification);

        screen.pause().stop();
        // Close is sent while the screen is in the background again, and it must finish the player
        // activity itself.
        button("close");
        assertTrue(player.isFinishing());
    }
}
