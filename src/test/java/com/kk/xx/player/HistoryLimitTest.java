package com.kk.xx.player;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.kk.xx.history.HistoryItem;
import com.kk.xx.history.HistoryManager;
import com.kk.xx.position.PositionDatabase;
import com.kk.xx.position.PositionEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The play history keeps the newest hundred entries, and drops the saved position of the one it drops. */
@RunWith(RobolectricTestRunner.class)
public class HistoryLimitTest {

    @Test
    public void keepsTheNewestHundred() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The oldest entry's saved position goes with it, under the key the player saves it by.
        String oldest = Launcher.file(new File(Launcher.storage(), "v"), "0.mp4", 1).getAbsolutePath();
        String key = Utils.md5(VideoViewLocal.buildCacheKey(oldest));
        PositionDatabase.getInstance(app).insert(new PositionEntry(key, 5000));
        HistoryManager.addHistory(app, new HistoryItem(oldest, "1700000000000"));
        for (int i = 1; i < 101; i++) {
            HistoryManager.addHistory(app, new HistoryItem("/v/" + i + ".mp4", String.valueOf(1700000000000L + i)));
        }
        assertEquals(100, HistoryManager.getHistory(app).size());
        assertEquals("/v/100.mp4", HistoryManager.getHistory(app).get(0).getPath());
        assertEquals("/v/1.mp4", HistoryManager.getHistory(app).get(99).getPath());
        assertEquals(0, PositionDatabase.getInstance(app).queryTime(key));
    }
}
