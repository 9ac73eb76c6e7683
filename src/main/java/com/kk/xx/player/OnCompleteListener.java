package com.kk.xx.player;

/**
 * Listener with a single no-argument callback for completion.
 */
public interface OnCompleteListener {
    public void onComplete();
}
