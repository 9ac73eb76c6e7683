package com.kk.xx.player;

/**
 * Listener with a single no-argument callback for seeking.
 */
public interface OnSeekListener {
    public void onSeek();
}
