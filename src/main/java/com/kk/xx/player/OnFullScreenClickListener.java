package com.kk.xx.player;

/**
 * Callback of the controller's full-screen button.
 */
public interface OnFullScreenClickListener {
    public void onFullScreenClick();
}
