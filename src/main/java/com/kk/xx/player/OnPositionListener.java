package com.kk.xx.player;

/**
 * Listener with a single callback taking a long named connect_time.
 */
public interface OnPositionListener {
    public void onPosition(long connect_time);
}
