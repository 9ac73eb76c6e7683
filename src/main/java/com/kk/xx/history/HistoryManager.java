/*
 * Keeps a lazily loaded cache of play history backed by HistoryDbHelper and caps it at 100
 * entries. Adding an entry updates or inserts the row and then reloads the cache newest first.
 * When the cache grows past 100, the oldest entry is removed from the history table, from
 * PositionDatabase (keyed by the md5 of VideoViewLocal.buildCacheKey of its path) and from the
 * cache.
 */
package com.kk.xx.history;

import android.content.Context;

import com.kk.xx.player.Utils;
import com.kk.xx.player.VideoViewLocal;
import com.kk.xx.position.PositionDatabase;

import java.util.ArrayList;

public class HistoryManager {

    private static ArrayList<HistoryItem> historyCache;

    public static ArrayList<HistoryItem> getHistory(Context context) {
        // The list is loaded from the database only while the cache is null; addHistory and
        // clearHistory replace it afterwards.
        if (historyCache == null) {
            historyCache = HistoryDbHelper.getInstance(context).getAllItems();
        }
        return historyCache;
    }

    public static void addHistory(Context context, HistoryItem item) {
        // contains compares paths through HistoryItem.equals, so replaying a path updates its time
        // instead of adding a second row.
        if (getHistory(context).contains(item)) {
            HistoryDbHelper.getInstance(context).update(item.getPath(), item);
        } else {
            HistoryDbHelper.getInstance(context).insert(item);
        }
        historyCache = HistoryDbHelper.getInstance(context).getAllItems();

        // 只保留100个
        if (historyCache != null && historyCache.size() > 100) {
            // Each add grows the list by at most one, so removing the last entry, the oldest in
            // the newest-first order, brings it back to 100.
            HistoryDbHelper.getInstance(context)
                    .delete(historyCache.get(historyCache.size() - 1).getPath());
            PositionDatabase.getInstance(context).delete(
                    Utils.md5(VideoViewLocal.buildCacheKey(historyCache.get(historyCache.size() - 1).getPath())));
            historyCache.remove(historyCache.size() - 1);
        }
    }

    public static void clearHistory(Context context) {
        HistoryDbHelper.getInstance(context).clear();
        // Clearing history also clears every entry in PositionDatabase, not only those tied to
        // history paths.
        PositionDatabase.getInstance(context).clearAll();
        historyCache = new ArrayList<HistoryItem>();
    }
}
