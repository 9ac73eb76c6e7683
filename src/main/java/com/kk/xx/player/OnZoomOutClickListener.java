package com.kk.xx.player;

/**
 * Told when the player controller's zoom-out button is pressed.
 */
public interface OnZoomOutClickListener {
    void onZoomOutClick();
}
