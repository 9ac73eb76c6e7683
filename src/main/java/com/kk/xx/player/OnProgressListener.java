package com.kk.xx.player;

/**
 * Listener with a single no-argument callback for progress updates.
 */
public interface OnProgressListener {
    public void onProgress();
}
