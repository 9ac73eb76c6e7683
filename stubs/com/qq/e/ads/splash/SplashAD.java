// Stand-in for the GDT (Tencent) ad SDK's SplashAD: fetchAndShowIn shows nothing and answers onNoAD on the main looper.
package com.qq.e.ads.splash;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.qq.e.comm.compliance.DownloadConfirmListener;
import com.qq.e.comm.util.AdError;

public class SplashAD {
    private static final String TAG = "SplashAD";
    private final String posId;
    private final SplashADListener listener;

    /**
     * fetchDelay is ignored here; in the SDK it bounds how long the fetch may take.
     */
    public SplashAD(Context context, String posId, SplashADListener listener, int fetchDelay) {
        this.posId = posId;
        this.listener = listener;
    }

    public void fetchAndShowIn(ViewGroup container) {
        Log.d(TAG, "fetchAndShowIn " + posId + ": no ad");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(AdError.noAd());
            }
        });
    }

    public void setDownloadConfirmListener(DownloadConfirmListener confirmListener) {
    }
}
