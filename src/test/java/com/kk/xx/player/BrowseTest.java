/*
 * Fills storage with twelve folders, "Folder a" to "Folder l", each holding one clip, so the
 * folder list is long enough to scroll. The test scrolls the list, opens a folder, goes back, and
 * checks that the scroll position is kept. Then it opens another folder and checks the player
 * intent. It relies on row i of the folder list being the folder whose letter is 'a' + i.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job: open a folder, go back to the folder list where it was, and play a video of a folder. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Test
    public void openAFolderGoBackToTheSamePlaceAndPlayAVideo() throws Exception {
        File storage = Launcher.storage();
        for (char c = 'a'; c <= 'l'; c++) {
            Launcher.file(new File(storage, "Folder " + c), "clip " + c + ".mp4", ScanTest.VIDEO);
        }
        Activity main = Launcher.launch();
        ListView list = (ListView) main.findViewById(R.id.listview);
        // Flings the list, then takes the first visible row as the place to return to; a place of
        // 0 would mean the list never scrolled.
        list.fling(3000);
        Launcher.settle();
        int place = list.getFirstVisiblePosition();
        assertTrue(place > 0);

        // Opens the folder just below the first visible one; with place = 3 that is row 4, so the
        // title must be "Folder e" and the list must show "clip e.mp4".
        Launcher.tap(main, place + 1);
        assertEquals("Folder " + (char) ('a' + place + 1), main.getTitle());
        assertTrue(Launcher.texts(list).contains("clip " + (char) ('a' + place + 1) + ".mp4"));
        main.onBackPressed();
        Launcher.settle();
        assertEquals("Videos", main.getTitle());
        // After Back, the title returns to "Videos" and the list shows the same first row as
        // before the folder was opened.
        assertEquals(place, list.getFirstVisiblePosition());

        Launcher.tap(main, place);
        // Row 0 of the opened folder is its only clip, so the player intent must carry that clip's
        // absolute path under data.Extra.path.
        Launcher.tap(main, 0);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoViewLocal.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(storage, "Folder " + (char) ('a' + place) + "/clip " + (char) ('a' + place) + ".mp4").getAbsolutePath(),
                play.getStringExtra("data.Extra.path"));
    }
}
