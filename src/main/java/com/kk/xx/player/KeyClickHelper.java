package com.kk.xx.player;

import android.os.SystemClock;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns the key events of a fixed set of keys into clicks and long clicks. A key held down at
 * least the system long-press time counts as a long click when it is released; a shorter press is
 * a click. Repeated key-down events of a held key are swallowed.
 */
public class KeyClickHelper {

    public interface OnKeyClickListener {
        boolean onClick(View v, int keyCode);

        boolean onLongClick(View v, int keyCode);
    }

    private final int[] keyCodes;
    private final SparseArray<Long> downTimes = new SparseArray<Long>();
    private OnKeyClickListener listener;

    public KeyClickHelper(int[] keyCodes) {
        this.keyCodes = keyCodes;
    }

    public void setOnKeyClickListener(OnKeyClickListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false for keys outside the set (the caller handles them itself). A key down is
     * always taken; the key up returns the listener's answer. With longClickEnabled false every
     * release is a click.
     */
    public boolean handleKey(View v, int keyCode, int action, boolean longClickEnabled) {
        if (listener == null || !contains(keyCode)) {
            return false;
        }
        if (action == KeyEvent.ACTION_DOWN) {
            if (downTimes.get(keyCode) == null) {
                downTimes.put(keyCode, SystemClock.uptimeMillis());
            }
            return true;
        }
        if (action == KeyEvent.ACTION_UP) {
            Long downTime = downTimes.get(keyCode);
            downTimes.remove(keyCode);
            if (downTime == null) {
                return false;
            }
            long held = SystemClock.uptimeMillis() - downTime;
            if (longClickEnabled && held >= ViewConfiguration.getLongPressTimeout()) {
                return listener.onLongClick(v, keyCode);
            }
            return listener.onClick(v, keyCode);
        }
        return false;
    }

    public void release() {
        listener = null;
        downTimes.clear();
    }

    private boolean contains(int keyCode) {
        for (int code : keyCodes) {
            if (code == keyCode) {
                return true;
            }
        }
        return false;
    }
}
