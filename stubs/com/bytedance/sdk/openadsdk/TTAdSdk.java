// Stand-in for the CSJ (Pangle) ad SDK's entry point: starts locally (no network) and hands out a TTAdManager that serves no ads.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class TTAdSdk {
    private static final String TAG = "TTAdSdk";
    private static TTAdConfig config;
    private static volatile boolean initSuccess = false;
    private static final TTAdManager manager = new TTAdManager();

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
    }

    /**
     * Nothing is contacted: on the next turn of the main looper, start fails only when init gave
     * no config, and otherwise it succeeds.
     */
    public static void start(final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (config == null) {
                    callback.fail(4000, "init was not called");
                    return;
                }
                initSuccess = true;
                Log.d(TAG, "started for " + config.getAppId());
                callback.success();
            }
        });
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    public static TTAdManager getAdManager() {
        return manager;
    }
}
