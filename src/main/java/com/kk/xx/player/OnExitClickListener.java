package com.kk.xx.player;

/**
 * Callback of the controller's exit button.
 */
public interface OnExitClickListener {
    public void onExitClick();
}
