// Stand-in for the GDT (Tencent) ad SDK's UnifiedBannerView: an empty view; every load answers onNoAD on the main looper.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.qq.e.comm.compliance.DownloadConfirmListener;
import com.qq.e.comm.util.AdError;

public class UnifiedBannerView extends FrameLayout {
    private static final String TAG = "UnifiedBannerView";
    private final String posId;
    private UnifiedBannerADListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.posId = posId;
        this.listener = listener;
    }

    /**
     * Ignored in this stub, while in the GDT SDK it sets the banner's automatic refresh interval.
     */
    public void setRefresh(int seconds) {
    }

    /**
     * No ad is ever fetched: onNoAD is posted, and destroy clears both the listener and any
     * pending post.
     */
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

    public void setDownloadConfirmListener(DownloadConfirmListener confirmListener) {
    }

    public void destroy() {
        listener = null;
        main.removeCallbacksAndMessages(null);
    }
}
