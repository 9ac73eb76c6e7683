// Stand-in for the GDT (Tencent) ad SDK's UnifiedInterstitialAD: every load answers onNoAD on the main looper; nothing is ever valid to show.
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.compliance.DownloadConfirmListener;
import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {
    private static final String TAG = "UnifiedInterstitialAD";
    private final String posId;
    private UnifiedInterstitialADListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    /**
     * Drops the listener; the SDK reports the ad's video playback to it.
     */
    public void setMediaListener(UnifiedInterstitialMediaListener mediaListener) {
    }

    public void setVideoOption(VideoOption option) {
    }

    public void setDownloadConfirmListener(DownloadConfirmListener confirmListener) {
    }

    public void loadAD() {
        Log.d(TAG, "loadAD " + posId + ": no ad");
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNoAD(AdError.noAd());
                }
            }
        });
    }

    public boolean isValid() {
        return false;
    }

    /**
     * Shows nothing; the SDK displays a loaded ad.
     */
    public void show() {
    }

    public void close() {
    }

    public void destroy() {
        listener = null;
        main.removeCallbacksAndMessages(null);
    }
}
