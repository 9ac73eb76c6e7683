package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job: asked with extra.find.uri, the file manager hands the tapped file's path to its caller. */
@RunWith(RobolectricTestRunner.class)
public class FilePickTest {

    @Test
    public void theCallerGetsTheTappedFilesPath() throws Exception {
        File video = Launcher.file(Launcher.storage(), "a.mp4", ScanTest.VIDEO);
        Activity main = Launcher.launch();
        main.startActivityForResult(new Intent(main, FileManagerActivity.class).putExtra("extra.find.uri", true), 1);
        Activity files = Launcher.follow(main);
        Launcher.settle();

        Launcher.tap(files, Launcher.rows(files).indexOf("/a.mp4"));

        assertTrue(files.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
        assertEquals(video.getAbsolutePath(), shadowOf(files).getResultIntent().getStringExtra("extra.find.uri.result"));
    }
}
