package com.kk.xx.history;

/**
 * Holds a played file's path and its play time string. Equality compares paths only, so
 * HistoryManager treats a replay of the same path as an existing entry to update rather than a new
 * one.
 */
public class HistoryItem {

    private String path;
    private String time;

    public String getPath() {
        return path;
    }

    public String getTime() {
        return time;
    }

    public HistoryItem(String path, String time) {
        this.path = path;
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof HistoryItem) {
            HistoryItem other = (HistoryItem) o;
            return path.equals(other.path);
        }
        return super.equals(o);
    }
}
