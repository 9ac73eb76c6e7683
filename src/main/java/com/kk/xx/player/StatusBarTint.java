package com.kk.xx.player;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

public class StatusBarTint {

    /**
     * Colours the status bar, from API 21. Player screens (orientationLocked) keep the system
     * status bar.
     */
    public static void apply(Activity activity, int color, boolean orientationLocked) {
        if (orientationLocked || Build.VERSION.SDK_INT < 21) {
            return;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(color);
    }
}
