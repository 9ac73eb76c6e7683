package com.kk.xx.player;

/**
 * Listener with a single no-argument callback for errors.
 */
public interface OnErrorListener {
    public void onError();
}
