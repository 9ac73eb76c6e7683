/*
 * Sorts the main screen's folder and video lists through the order dialog and checks the row
 * order. It also checks a folder pinned from its long-press menu, and that a freshly built main
 * activity shows the same orders. sort picks the list in the first dialog and the key in the
 * second, then confirms, so both indices are row positions in those dialogs.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** Job: sort folders by name or date and videos by name, size or date; pinned folders stay first. */
@RunWith(RobolectricTestRunner.class)
public class SortTest {

    private void sort(Activity main, int what, int by) throws Exception {
        Launcher.menu(main, R.id.ordler);
        Launcher.choose(Launcher.dialog(), what);
        Launcher.choose(Launcher.dialog(), by);
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void sortsFoldersAndVideosKeepsTheChoiceAndPinnedFoldersFirst() throws Exception {
        File storage = Launcher.storage();
        Launcher.file(new File(storage, "Alpha"), "mid.mp4", 2000 * 1024);
        Launcher.file(new File(storage, "Beta"), "big.mp4", 3000 * 1024);
        Launcher.file(new File(storage, "Gamma"), "small.mp4", 1100 * 1024);
        // The folder dates are set so that Beta is newest, Gamma in the middle and Alpha oldest,
        // an order unlike that of the names.
        new File(storage, "Alpha").setLastModified(1000000000000L);
        new File(storage, "Beta").setLastModified(1300000000000L);
        new File(storage, "Gamma").setLastModified(1200000000000L);
        Activity main = Launcher.launch();
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), Launcher.rows(main));

        // Long-pressing row 2, Gamma, and choosing item 3 of its menu moves Gamma ahead of Alpha
        // and Beta.
        Launcher.longPress(main, 2);
        Launcher.choose(Launcher.dialog(), 3);
        assertEquals(Arrays.asList("Gamma", "Alpha", "Beta"), Launcher.rows(main));
        sort(main, 0, 1);
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), Launcher.rows(main));
        sort(main, 1, 1);
        Launcher.menu(main, R.id.show_mode);
        assertEquals(Arrays.asList("big.mp4", "mid.mp4", "small.mp4"), Launcher.rows(main));

        // A new main activity, built after the choices, lists in the same orders, so the choices
        // are stored rather than held by the first activity.
        Activity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        Launcher.settle();
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), Launcher.rows(next));
        Launcher.menu(next, R.id.show_mode);
        assertEquals(Arrays.asList("big.mp4", "mid.mp4", "small.mp4"), Launcher.rows(next));
    }
}
