package com.kk.xx.player;

/**
 * Callback of the controller's screenshot button.
 */
public interface OnShotClickListener {
    public void onShotClick();
}
