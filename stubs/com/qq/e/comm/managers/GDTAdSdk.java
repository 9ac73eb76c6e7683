// Stand-in for the GDT (Tencent) ad SDK's entry point: starts locally (no network); its ads never fill.
package com.qq.e.comm.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class GDTAdSdk {
    private static final String TAG = "GDTAdSdk";
    private static String appId;

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    /**
     * Keeps only the id; the SDK also sets itself up with the context.
     */
    public static void initWithoutStart(Context context, String id) {
        appId = id;
    }

    public static void start(final OnStartListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (appId == null) {
                    listener.onStartFailed(new IllegalStateException("initWithoutStart was not called"));
                    return;
                }
                Log.d(TAG, "started for " + appId);
                listener.onStartSuccess();
            }
        });
    }
}
