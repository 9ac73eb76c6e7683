/*
 * Casts a video end to end. A video is made in Clips and Wi-Fi and the two UPnP services are set
 * up. Item 6 of the main list's long-press menu opens the device dialog. The test Renderer tv then
 * records the transport state, URI, seek position and volume that DlanActivity sends it. Replies
 * arrive asynchronously, so Launcher.until waits on the UI or the renderer between steps. Each
 * check reads the renderer state left by the step before, so the steps must stay in this order.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kk.xx.newplayer.R;
import com.kk.xx.upnp.DeviceRegistry;
import com.kk.xx.upnp.DlanActivity;
import com.kk.xx.upnp.KxBeyondUpnpService;
import com.kk.xx.upnp.KxSystemService;

import org.jupnp.support.model.TransportState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Job: casting a video from the main list to a renderer: the device list (also after the screen
 * turns), the file served to it,
 * play/pause, seek and the volume keys on DlanActivity, its notification, which brings the screen
 * back after Home, and Back twice.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaCastTest {

    @Test
    public void castPlayPauseSeekVolumeAndLeave() throws Exception {
        final Renderer tv = new Renderer();
        File video = Launcher.file(new File(Launcher.storage(), "Clips"), "a.mp4", ScanTest.VIDEO);
        Launcher.wifi();
        Launcher.bindable(KxBeyondUpnpService.class);
        Launcher.bindable(KxSystemService.class);
        AppCompatActivity main = (AppCompatActivity) Launcher.launch();
        Launcher.menu(main, R.id.show_mode);
        // After show_mode the rows are videos, so row 0 is a.mp4 and item 6 of its menu is the
        // cast entry.
        Launcher.longPress(main, 0);
        Launcher.choose(Launcher.dialog(), 6);
        // The user turns the phone while the device list shows: Android recreates the screen and
        // the list.
        Launcher.controller(main).recreate();
        // recreate destroys the old instance, so main is reassigned and the device dialog is
        // looked up by its "dialog" tag on the new one.
        main = (AppCompatActivity) Launcher.controller(main).get();

        DialogFragment devices = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        final ListView list = (ListView) devices.getDialog().findViewById(android.R.id.list);
        // Devices are found in the background; the wait ends at the first row, which must show the
        // renderer's name.
        Launcher.until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() > 0;
            }
        });
        assertTrue(Launcher.texts(list.getAdapter().getView(0, null, list)).contains(Renderer.NAME));
        // Picking the row starts DlanActivity, which follow returns, and a foreground service
        // whose notification points back at it.
        list.performItemClick(null, 0, 0);
        Activity dlan = Launcher.follow(main);
        Service notifying = Launcher.startService();
        Notification notification = shadowOf(notifying).getLastForegroundNotification();
        assertEquals(DlanActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        final ImageButton play = (ImageButton) dlan.findViewById(R.id.audio_player_play);
        // One wait for three signs that playback began: the renderer playing, the registry at
        // volume 40 and the button showing the pause icon.
        Launcher.until(new Callable<Boolean>() {
            public Boolean call() {
                return tv.state == TransportState.PLAYING && DeviceRegistry.getInstance().getVolume() == 40
                        && shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.mediacontroller_pause;
            }
        });
        assertEquals(TransportState.PLAYING, tv.state);
        assertTrue(tv.uri, tv.uri.startsWith("http://127.0.0.1:8192/video/"));
        // The renderer's URI points at the app's local HTTP server, and fetching it must return
        // the video's bytes unchanged.
        assertArrayEquals(Files.readAllBytes(video.toPath()), Launcher.fetch(tv.uri));

        // A click while playing pauses: the icon turns back to play and the renderer reports
        // PAUSED_PLAYBACK.
        play.performClick();
        Launcher.until(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.mediacontroller_play;
            }
        });
        assertEquals(TransportState.PAUSED_PLAYBACK, tv.state);

        final SeekBar seekBar = (SeekBar) dlan.findViewById(R.id.audio_player_seekbar);
        final TextView current = (TextView) dlan.findViewById(R.id.audio_player_current_time);
        final TextView total = (TextView) dlan.findViewById(R.id.audio_player_total_time);
        // The bar's max starts at 100; the renderer's position info sets the total time and the max.
        Launcher.until(new Callable<Boolean>() {
            public Boolean call() {
                return !"00:00:00".equals(total.getText().toString());
            }
        });
        // The main list hands the file's size as the duration: 1,228,800 "ms" shows as 00:20:28.
        assertEquals("00:20:28", total.getText().toString());
        // setProgress alone does not seek; calling onStopTrackingTouch ends the drag and sends it.
        // Half of 1,228,800 ms is 614,400 ms, 10 minutes 14 seconds, so the current time and the
        // renderer's position both read 00:10:14.
        seekBar.setProgress(seekBar.getMax() / 2);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        Launcher.until(new Callable<Boolean>() {
            public Boolean call() {
                return "00:10:14".equals(current.getText().toString());
            }
        });
        assertEquals("00:10:14", tv.position);

        // One volume-up key moves the renderer from 40 to 45.
        dlan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        Launcher.until(new Callable<Boolean>() {
            public Boolean call() {
                return tv.volume == 45;
            }
        });
        assertEquals(45, tv.volume);

        // Home, then a tap on the casting notification brings back the screen that casts.
        Launcher.background(dlan);
        // open must return the same instance, so the title, time and paused state below are those
        // left before Home.
        assertSame(dlan, Launcher.open(notification.contentIntent, dlan));
        assertEquals("a.mp4", dlan.getTitle().toString());
        assertEquals("00:10:14", current.getText().toString());
        assertEquals(TransportState.PAUSED_PLAYBACK, tv.state);

        // The first Back only warns with a toast; the second finishes, and once finish has run the
        // renderer is told to stop.
        dlan.onBackPressed();
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        dlan.onBackPressed();
        assertTrue(dlan.isFinishing());
        Launcher.finish(dlan);
        Launcher.until(new Callable<Boolean>() {
            public Boolean call() {
                return tv.state == TransportState.STOPPED;
            }
        });
        assertEquals(TransportState.STOPPED, tv.state);
        tv.stop();
    }
}
