package com.kk.xx.player;

/**
 * Callback of the controller's previous buttons.
 */
public interface OnPreviousClickListener {
    public void onPreviousClick();
}
