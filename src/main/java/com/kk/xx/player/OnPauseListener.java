package com.kk.xx.player;

/**
 * Listener with a single no-argument callback for pausing.
 */
public interface OnPauseListener {
    public void onPause();
}
