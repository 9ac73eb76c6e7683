package com.kk.xx.player;

/**
 * Callback of the controller's subtitle button.
 */
public interface OnSubtitleClickListener {
    public void onSubtitleClick();
}
