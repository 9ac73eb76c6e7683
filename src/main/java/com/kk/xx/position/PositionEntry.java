/*
 * Pairs a media path with a playback time. Equality and hash use only the path, so entries for one
 * path with different times count as equal in sets and maps.
 */
package com.kk.xx.position;

public class PositionEntry {
    private String path;
    private long time;

    public String getPath() {
        return path;
    }

    public long getTime() {
        return time;
    }

    public PositionEntry(String path, long time) {
        this.path = path;
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PositionEntry) {
            PositionEntry other = (PositionEntry) o;
            return path.equals(other.path);
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
