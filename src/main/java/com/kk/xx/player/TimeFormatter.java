/*
 * Converts a millisecond duration to "mm:ss", or to "hh:mm:ss" once it reaches an hour, dropping
 * any partial second.
 */
package com.kk.xx.player;

public class TimeFormatter {
    public static String formatDuration(long ms) {
        int s = (int) (ms / 1000);
        int ss = s % 60;
        int mm = (s / 60) % 60;
        int hh = s / 3600;
        if (hh > 0) {
            return String.format("%02d:%02d:%02d", hh, mm, ss);
        } else {
            return String.format("%02d:%02d", mm, ss);
        }
    }
}
