package com.kk.xx.player;

/**
 * Listener with a single no-argument callback for the prepared event.
 */
public interface OnPreparedListener {
    public void onPrepared();
}
