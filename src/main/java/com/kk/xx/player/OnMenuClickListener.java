package com.kk.xx.player;

/**
 * Callback of the controller's menu button.
 */
public interface OnMenuClickListener {
    public void onMenuClick();
}
