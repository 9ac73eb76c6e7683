package com.kk.xx.player;

/**
 * Callback of the controller's scale button (float window or full screen).
 */
public interface OnScaleClickListener {
    public void onScaleClick();
}
