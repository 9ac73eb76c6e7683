package com.kk.xx.player;

/**
 * Callback of the controller's DLNA (cast) button.
 */
public interface OnDlnaClickListener {
    public void onDlnaClick();
}
