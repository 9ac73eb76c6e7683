// Stand-in for the CSJ (Pangle) ad SDK's TTAdManager: makes loaders that serve no ad; each load answers with the SDK's failure callback on the main looper.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class TTAdManager {
    private static final String TAG = "TTAdManager";
    static final int NO_AD = 20001;
    static final String NO_AD_MSG = "no ad: the stand-in SDK serves none";

    public TTAdNative createAdNative(Context context) {
        final Handler main = new Handler(Looper.getMainLooper());
        return new TTAdNative() {
            // No ad is ever requested and timeoutMs is ignored; the failure is posted to the main
            // looper, so the listener hears of it only after the call returns.
            @Override
            public void loadSplashAd(final AdSlot slot, final CSJSplashAdListener listener, int timeoutMs) {
                Log.d(TAG, "loadSplashAd " + slot.getCodeId() + ": no ad");
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSplashLoadFail(new CSJAdError(NO_AD, NO_AD_MSG));
                    }
                });
            }

            @Override
            public void loadFullScreenVideoAd(final AdSlot slot, final FullScreenVideoAdListener listener) {
                Log.d(TAG, "loadFullScreenVideoAd " + slot.getCodeId() + ": no ad");
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(NO_AD, NO_AD_MSG);
                    }
                });
            }

            @Override
            public void loadBannerExpressAd(final AdSlot slot, final NativeExpressAdListener listener) {
                Log.d(TAG, "loadBannerExpressAd " + slot.getCodeId() + ": no ad");
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(NO_AD, NO_AD_MSG);
                    }
                });
            }
        };
    }
}
