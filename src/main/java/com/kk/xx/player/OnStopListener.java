package com.kk.xx.player;

/**
 * Listener with a single no-argument callback for stopping.
 */
public interface OnStopListener {
    public void onStop();
}
