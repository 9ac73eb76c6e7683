package com.kk.xx.player;

/**
 * Listener with a single no-argument callback for resuming.
 */
public interface OnResumeListener {
    public void onResume();
}
