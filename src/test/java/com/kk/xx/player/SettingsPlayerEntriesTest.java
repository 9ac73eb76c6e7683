/*
 * Sets the cache sliders and the subtitle and decoding lists on the settings screen. It then opens
 * a video in the player and reads, by reflection, the option strings and the hardware flag on the
 * player's media object. A second open, after decoding is switched to value 1, checks the extra
 * options that value adds. The settings activity stays open throughout.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Job: the cache bars, the subtitle encoding, size and colour and the decoding are stored and read by the player. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPlayerEntriesTest {

    /**
     * Sets a slider entry: it taps the entry, moves the first SeekBar in its dialog to the given
     * value and confirms. The value later shows up in the matching caching option, e.g. 2500 gives
     * :file-caching=2500.
     */
    private static void slide(Activity settings, String key, int value) throws Exception {
        SettingsScreen.tap(settings, key);
        Launcher.first(Launcher.dialog().getWindow().getDecorView(), SeekBar.class).setProgress(value);
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void cachesSubtitlesAndDecodingReachThePlayer() throws Exception {
        File video = Player.video(new File(Launcher.storage(), "Clips"), "a.mp4", 60000);
        Activity settings = SettingsScreen.open(Launcher.launch());

        slide(settings, "key_play_file_cache1", 2500);
        slide(settings, "key_play_net_cache", 8000);
        SettingsScreen.choose(settings, "subtitle_encode_vlc", "GBK");
        SettingsScreen.choose(settings, "subtitle_size_vlc", "12");
        SettingsScreen.choose(settings, "key_hardward_decode_vlc", "0");
        Player.open(video);

        // What the player hands to its engine for the file.
        Object media = ReflectionHelpers.getField(Player.view(), "mMedia");
        List<String> options = ReflectionHelpers.getField(media, "mOptions");
        assertTrue(options.toString(), options.containsAll(Arrays.asList(":file-caching=2500", ":network-caching=8000",
                ":subsdec-encoding=GBK", ":freetype-rel-fontsize=12", ":freetype-color=16777215")));
        // Decoding value 0 turns hardware decoding off on the media object.
        assertFalse((Boolean) ReflectionHelpers.getField(media, "mHwEnabled"));
        Launcher.finish(Player.shown());

        // Forced hardware decoding without direct rendering.
        SettingsScreen.choose(settings, "key_hardward_decode_vlc", "1");
        Player.open(video);
        // The options are read again from the player view after the second open.
        options = ReflectionHelpers.getField(ReflectionHelpers.getField(Player.view(), "mMedia"), "mOptions");
        assertTrue(options.toString(), options.containsAll(Arrays.asList(":no-mediacodec-dr", ":no-omxil-dr")));
    }
}
