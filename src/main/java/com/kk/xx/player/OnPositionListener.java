package com.kk.xx.player;

/**
 * Listener with a single callback taking the playback position in per mille of the duration.
 */
public interface OnPositionListener {
    public void onPosition(long permille);
}
