package com.kk.xx.player;

/**
 * Told when the player controller's zoom-in button is pressed.
 */
public interface OnZoomInClickListener {
    void onZoomInClick();
}
