package com.kk.xx.player;

/**
 * Callback of the controller's next buttons.
 */
public interface OnNextClickListener {
    public void onNextClick();
}
