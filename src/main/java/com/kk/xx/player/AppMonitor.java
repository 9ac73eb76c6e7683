package com.kk.xx.player;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

/**
 * Follows the main screen's session: started once the main screen is set up, told of each user
 * action, and asked whether ads may load.
 */
public class AppMonitor {
    private static long lastActionTime = -1;

    public static void start(Context context, Handler handler) {
        lastActionTime = System.currentTimeMillis();
        Log.d("AppMonitor", "start");
    }

    public static void onUserAction() {
        lastActionTime = System.currentTimeMillis();
    }

    public static boolean isAdEnabled(Context context) {
        return VipHelper.shouldShowAd(context);
    }
}
