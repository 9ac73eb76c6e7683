package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.util.Arrays;

/**
 * Jobs: the subtitle button's dialog, which opens a subtitle file picked in the file manager and
 * turns subtitles off, and the DLNA button that opens the device list on Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerSubtitleAndDlnaTest {

    @Test
    public void subtitleDialogAndDeviceList() throws Exception {
        File folder = new File(Launcher.storage(), "Clips");
        AppCompatActivity player = (AppCompatActivity) Player.open(Player.video(folder, "a.mp4", 600000));
        Launcher.file(folder, "a.srt", 100);

        // Open: the file manager picks the subtitle file, which becomes the media's selected subtitle track.
        Player.press(R.id.mediacontroller_sub_title);
        assertTrue(Launcher.dialogTexts().containsAll(Arrays.asList("Subtitles", "Open subtitle file", "Turn subtitles off")));
        assertNull(Player.view().getSubTracks());
        Launcher.choose(Launcher.dialog(), 0);
        Activity files = Launcher.follow(player);
        Launcher.background(player);
        Launcher.tap(files, Launcher.rows(files).indexOf("/Clips"));
        Launcher.tap(files, Launcher.rows(files).indexOf("a.srt"));
        // Android starts the player again, hands it the result, then resumes it.
        Launcher.controller(player).restart();
        Launcher.returnResult(files, player);
        Launcher.controller(player).resume();
        Launcher.settle();
        MediaPlayer.TrackDescription[] subtitles = Player.view().getSubTracks();
        assertEquals(2, subtitles.length);
        assertEquals(subtitles[1].id, Player.view().getSubTrack());

        Player.press(R.id.mediacontroller_sub_title);
        Launcher.choose(Launcher.dialog(), 1);
        assertNull(Launcher.dialog());
        assertEquals(-1, Player.view().getSubTrack());

        Player.press(R.id.mediacontroller_dlan);
        assertEquals("No Wi-Fi connection", ShadowToast.getTextOfLatestToast());
        Launcher.wifi();
        Player.press(R.id.mediacontroller_dlan);
        assertNotNull(player.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertTrue(AppInitializer.upnpRunning);
    }
}
