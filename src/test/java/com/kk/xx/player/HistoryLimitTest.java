package com.kk.xx.player;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.kk.xx.history.HistoryItem;
import com.kk.xx.history.HistoryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The play history keeps the newest hundred entries. */
@RunWith(RobolectricTestRunner.class)
public class HistoryLimitTest {

    @Test
    public void keepsTheNewestHundred() {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 101; i++) {
            HistoryManager.addHistory(app, new HistoryItem("/v/" + i + ".mp4", String.valueOf(1700000000000L + i)));
        }
        assertEquals(100, HistoryManager.getHistory(app).size());
        assertEquals("/v/100.mp4", HistoryManager.getHistory(app).get(0).getPath());
        assertEquals("/v/1.mp4", HistoryManager.getHistory(app).get(99).getPath());
    }
}
