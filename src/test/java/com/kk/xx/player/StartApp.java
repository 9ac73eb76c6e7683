package com.kk.xx.player;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): mvn -B test -Dtest=StartApp -Dvideos=FOLDER. Not a test of a job;
 * the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File videos = new File(System.getProperty("videos", "."));
        Launcher.copyVideos(videos, videos.getAbsoluteFile().getName());
        Activity shown = Launcher.launch();
        System.out.println("Activity shown: " + shown.getClass().getName());
        for (String text : Launcher.texts(shown.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        File png = new File("target/start.png");
        Launcher.screenshot(shown, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
