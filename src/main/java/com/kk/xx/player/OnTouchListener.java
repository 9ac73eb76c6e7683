package com.kk.xx.player;

/**
 * Listener with a single no-argument callback for touch events.
 */
public interface OnTouchListener {
    public void onTouch();
}
