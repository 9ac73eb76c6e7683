package com.kk.xx.player;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns the key events of a fixed set of keys into clicks and long clicks, as a View does with
 * touches: a key held down for the system long-press time gets its long click while still held;
 * on release it gets its click, unless the long click consumed the press. Repeated key-down
 * events of a held key are swallowed.
 */
public class KeyClickHelper {

    public interface OnKeyClickListener {
        boolean onClick(View v, int keyCode);

        boolean onLongClick(View v, int keyCode);
    }

    private final int[] keyCodes;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SparseArray<LongClick> pressed = new SparseArray<LongClick>();
    private OnKeyClickListener listener;

    /** The long click of a key held down, run once the long-press time has passed. */
    private class LongClick implements Runnable {
        private final View view;
        private final int keyCode;
        private boolean consumed;

        LongClick(View view, int keyCode) {
            this.view = view;
            this.keyCode = keyCode;
        }

        @Override
        public void run() {
            consumed = listener != null && listener.onLongClick(view, keyCode);
        }
    }

    public KeyClickHelper(int[] keyCodes) {
        this.keyCodes = keyCodes;
    }

    public void setOnKeyClickListener(OnKeyClickListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false for keys outside the set (the caller handles them itself). A key down is
     * always taken; the key up returns the click's answer, or true after a consumed long click.
     * With longClickEnabled false every release is a click.
     */
    public boolean handleKey(View v, int keyCode, int action, boolean longClickEnabled) {
        if (listener == null || !contains(keyCode)) {
            return false;
        }
        if (action == KeyEvent.ACTION_DOWN) {
            if (pressed.get(keyCode) == null) {
                LongClick longClick = new LongClick(v, keyCode);
                pressed.put(keyCode, longClick);
                if (longClickEnabled) {
                    handler.postDelayed(longClick, ViewConfiguration.getLongPressTimeout());
                }
            }
            return true;
        }
        if (action == KeyEvent.ACTION_UP) {
            LongClick longClick = pressed.get(keyCode);
            pressed.remove(keyCode);
            if (longClick == null) {
                return false;
            }
            handler.removeCallbacks(longClick);
            return longClick.consumed || listener.onClick(v, keyCode);
        }
        return false;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        pressed.clear();
        listener = null;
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
