package com.kk.xx.player;

/**
 * Listener with a single no-argument callback for starting.
 */
public interface OnStartListener {
    public void onStart();
}
