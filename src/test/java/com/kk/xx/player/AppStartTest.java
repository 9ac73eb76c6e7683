/*
 * Puts a folder named Holiday with two video files of 1200 KiB each into the app's video storage,
 * launches the app from scratch, and checks that it ends on MainActivity. It also checks that the
 * visible texts list the folder with the count "2 videos"; the full text list is the assertion
 * message, so a failure shows what the screen held.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void cleanStartEndsOnMainListingTheStoredVideosByFolder() throws Exception {
        File videos = temp.newFolder("Holiday");
        Launcher.file(videos, "beach.mp4", 1200 * 1024);
        Launcher.file(videos, "hills.mkv", 1200 * 1024);
        Launcher.copyVideos(videos, "Holiday");

        Activity shown = Launcher.launch();

        assertEquals(MainActivity.class, shown.getClass());
        List<String> texts = Launcher.texts(shown.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Holiday"));
        assertTrue(texts.toString(), texts.contains("2 videos"));
    }
}
