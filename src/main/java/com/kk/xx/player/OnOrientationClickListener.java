package com.kk.xx.player;

/**
 * Callback of the controller's screen orientation button.
 */
public interface OnOrientationClickListener {
    public void onOrientationClick();
}
