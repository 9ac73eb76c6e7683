/*
 * Builds a play history from the main list and then checks the history screen. a.mp4 is played and
 * closed. b.mp4, with a 60-second duration, is played for over two seconds of real time, which
 * must leave at least one saved position row. The history lists b.mp4 before a.mp4 with today's
 * month and day. A tap on a deleted file toasts instead of playing. Clearing through the menu
 * finishes the screen and empties both the history and the position table.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.media.MediaMetadataRetriever;

import com.kk.xx.history.HistoryManager;
import com.kk.xx.newplayer.R;
import com.kk.xx.position.PositionDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** Job: the play history lists the played videos newest first, plays them, and can be cleared. */
@RunWith(RobolectricTestRunner.class)
public class PlayHistoryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private long positions() {
        // Counts the rows of the play_position table that the app keeps through PositionDatabase.
        return DatabaseUtils.queryNumEntries(PositionDatabase.getInstance(app).getReadableDatabase(), "play_position");
    }

    @Test
    public void newestFirstPlaysOrSaysGoneAndClears() throws Exception {
        File storage = Launcher.storage();
        File first = Launcher.file(new File(storage, "Clips"), "a.mp4", ScanTest.VIDEO);
        File second = Launcher.file(new File(storage, "Clips"), "b.mp4", ScanTest.VIDEO);
        ShadowMediaMetadataRetriever.addMetadata(second.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        Activity main = Launcher.launch();
        // The first tap opens the Clips folder and the second plays a.mp4. The main screen stays
        // inside that folder, so row 1 is b.mp4 afterwards.
        Launcher.tap(main, 0);
        Launcher.tap(main, 0);
        Launcher.finish(Launcher.follow(main));
        Launcher.tap(main, 1);
        Activity player = Launcher.follow(main);
        // The sleep is real time, not looper time, so the player runs for just over two seconds
        // before it is closed.
        Thread.sleep(2100);
        Launcher.finish(player);
        long before = positions();

        Launcher.menu(main, R.id.open_history);
        Activity history = Launcher.follow(main);
        Launcher.settle();
        // The date text is built the same way as the app's, as month and day only, so the check
        // holds on any day and does not depend on the time.
        String today = new SimpleDateFormat("MM-dd").format(new Date());
        assertEquals(Arrays.asList("b.mp4", "a.mp4"), Launcher.rows(history));
        assertTrue(Launcher.texts(Launcher.list(history).getChildAt(0)).get(1).endsWith(today));
        assertTrue(first.delete());
        // Row 1 is a.mp4, whose file has just been deleted, so the history must toast instead of
        // starting the player.
        Launcher.tap(history, 1);
        assertEquals("The video file does not exist", ShadowToast.getTextOfLatestToast());
        Launcher.tap(history, 0);
        Intent play = shadowOf(history).getNextStartedActivity();
        assertEquals(second.getAbsolutePath(), play.getStringExtra("data.Extra.path"));

        Launcher.menu(history, R.id.clean_history);
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(history.isFinishing());
        assertEquals(0, HistoryManager.getHistory(app).size());
        assertEquals(0, positions());
        // before is checked last, so a run that saved no position fails here rather than passing
        // the zero check vacuously.
        assertTrue(before > 0);
    }
}
