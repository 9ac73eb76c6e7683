package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Job: the subtitle button's dialog, and the DLNA button that opens the device list on Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSubtitleAndDlnaTest {

    @Test
    public void subtitleDialogAndDeviceList() throws Exception {
        AppCompatActivity player = (AppCompatActivity) Player.open(Player.video(new File(Launcher.storage(), "Clips"), "a.mp4", 600000));

        Player.press(R.id.mediacontroller_sub_title);
        assertTrue(Launcher.dialogTexts().containsAll(Arrays.asList("Subtitles", "Open subtitle file", "Turn subtitles off")));
        Launcher.choose(Launcher.dialog(), 1);
        assertNull(Launcher.dialog());

        Player.press(R.id.mediacontroller_dlan);
        assertEquals("No Wi-Fi connection", ShadowToast.getTextOfLatestToast());
        Launcher.wifi();
        Player.press(R.id.mediacontroller_dlan);
        assertNotNull(player.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertTrue(AppInitializer.upnpRunning);
    }
}
