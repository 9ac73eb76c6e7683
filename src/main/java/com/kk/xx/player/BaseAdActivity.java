/*
 * Watches for the app leaving the foreground and, when a screen built on this activity restarts
 * after enough time away, shows either a full-screen ad or SplashActivity. Leaving is detected in
 * two ways: a home-key receiver registered in onStart and unregistered in onStop, and a
 * process-importance check in onStop. Both record the time in stopTimeMillis. onRestart compares
 * the time away with two thresholds to pick a path. The two ad paths run asynchronously through
 * SDK setup callbacks and the shared handler, and the adShowing flag they set keeps a second ad or
 * a splash from starting while one is on screen.
 */
package com.kk.xx.player;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener;
import com.qq.e.comm.util.AdError;

import java.util.List;
import java.util.Locale;

/**
 * Subclasses inherit the return-from-background behaviour and may override getSplashDelaySeconds
 * to change the first threshold.
 */
public abstract class BaseAdActivity extends BaseActivity {

    private HomeKeyReceiver homeKeyReceiver = null;
    /**
     * True from the moment leaving is seen until the next onRestart consumes it; while it is true,
     * onStop skips its own check, so an earlier home-key timestamp is kept.
     */
    private boolean inBackground = false;
    /**
     * Wall-clock milliseconds when leaving was seen, or -1 before the first time; onRestart does
     * nothing while it is -1. It is not reset afterwards, so it holds the latest departure.
     */
    private long stopTimeMillis = -1;
    /**
     * Minimum seconds away before onRestart acts; copied once in onCreate, so the default gives 30
     * 000 ms.
     */
    private int splashDelaySeconds = 0;
    private TTFullScreenVideoAd fullScreenVideoAd;
    /**
     * The load callback sets it to false and the cache callback sets it to true; the posted show
     * step needs it true.
     */
    private boolean fullScreenVideoCached = false;
    /**
     * Set when the full-screen ad reports an active app download, and cleared when the SDK reports
     * idle.
     */
    private boolean downloading = false;
    /**
     * True between an ad's show or exposure callback and its close callback, for either SDK. Both
     * show methods return early while it is set, and onRestart will not open the splash screen
     * over it.
     */
    private boolean adShowing = false;
    /**
     * Created without a looper argument, so it posts to the thread that built the activity, the
     * main thread; both ad paths run their show step through it.
     */
    private Handler handler = new Handler();
    /**
     * Created on the first successful check in showCsjInsertAd and reused for later loads.
     */
    private TTAdNative ttAdNative = null;
    /**
     * Holds at most one interstitial: each attempt destroys the previous one before creating
     * another, and onDestroy destroys the last.
     */
    private UnifiedInterstitialAD interstitialAd = null;
    /**
     * Set in onDestroy; ad callbacks that answer later leave the fields alone (Activity.isDestroyed
     * needs API 17, above this app's minimum).
     */
    private boolean destroyed = false;

    /**
     * Runs on every onStart and pairs with the unregister in onStop, so each visible period gets a
     * fresh receiver.
     */
    private void registerHomeKeyReceiver() {
        homeKeyReceiver = new HomeKeyReceiver();
        final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, homeFilter);
    }

    // Marks the app as backgrounded when the home key is pressed
    private class HomeKeyReceiver extends BroadcastReceiver {

        /**
         * Only a "homekey" reason counts; any other reason, or none, leaves the flags alone, since
         * TextUtils.equals accepts null.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (TextUtils.equals("homekey", reason)) {
                    Log.d("", "WWWWWWWW:click home");
                    inBackground = true;
                    // Recording the time here, at the key press, measures the time away from when
                    // home was pressed rather than from onStop.
                    stopTimeMillis = System.currentTimeMillis();
                }
            }
        }
    }

    // Treats the app as foreground when the check itself fails
    private boolean isAppForeground() {
        // Searches the running-process list for this app's process name and reports whether its
        // importance is IMPORTANCE_FOREGROUND; if the process is not found, the result is false.
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses =
                    activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance ==
                        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(getApplicationInfo().processName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.d("", "kkk isRunningForeground exception:" + e.toString());
        }
        // Any failure, including a null process list reaching the loop, is logged and ends here
        // with true, so onStop then does not mark the app as backgrounded.
        return true;
    }

    /**
     * onStop also runs when moving between this app's own activities; leaving the app is assumed
     * only when the process is no longer foreground.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!inBackground && !isAppForeground()) {
            inBackground = true;
            stopTimeMillis = System.currentTimeMillis();
        }
        // Unregistering throws if registration in onStart failed; the exception is swallowed so
        // onStop always completes.
        if (homeKeyReceiver != null) {
            try {
                unregisterReceiver(homeKeyReceiver);
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here, so the threshold stays fixed for this activity's lifetime.
        splashDelaySeconds = getSplashDelaySeconds();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // A failed registration is ignored; the onStop importance check can still detect
            // leaving the app.
            registerHomeKeyReceiver();
        } catch (Exception e) {

        }
    }

    /**
     * Worked example with the default 30-second delay and an insert-ad time of 60 seconds: 20 s
     * away does nothing, 45 s away opens SplashActivity, and 90 s away shows an insert ad. If the
     * insert-ad time is 0 or less, any absence over 30 s takes the splash path.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (inBackground) {
            inBackground = false; //从后台切回来
            try {
                // A time of -1 means no departure was ever recorded, so nothing is shown.
                if (stopTimeMillis != -1 && (System.currentTimeMillis() - stopTimeMillis) >
                        splashDelaySeconds * 1000) {
                    Log.d("", "WWWWWWWW:will start SplashActivity:" + SplashActivity.isVisible);
                    // Only an absence beyond both this threshold and the splash delay reaches the
                    // insert-ad branch.
                    int seconds = Utils.getInsertAdTime(this);
                    if (seconds > 0 && (System.currentTimeMillis() - stopTimeMillis) >
                            seconds * 1000) {
                        // The insert-ad branch also needs Utils.isAdAllowed for the current time
                        // and a non-legacy mode. If either check fails, nothing is shown and the
                        // splash branch is not tried instead.
                        if (Utils.isAdAllowed(System.currentTimeMillis())) {
                            if (!Utils.isLegacyAdMode(this)) {
                                // Only one of the two SDK paths is tried on each return.
                                if (Utils.isShowGdtInsert(this)) {
                                    showGdtInsertAd();
                                } else {
                                    showCsjInsertAd();
                                }
                            }
                        }
                    } else {
                        // Skipped while SplashActivity reports itself visible or an ad is on
                        // screen, so a return cannot stack a splash over either.
                        if (!Utils.isLegacyAdMode(this) && !SplashActivity.isVisible && !adShowing) {
                            if (Utils.isShowRsAd(this)) {
                                Log.d("", "WWWWWWWW:start splashActivity");
                                Intent it = new Intent(this, SplashActivity.class);
                                it.putExtra("com.kk.xx.newplayer.ExtraIsFromMain", true);
                                startActivity(it);
                            }
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Default of 30 seconds away before onRestart acts; subclasses override it to change that
     * threshold.
     */
    protected int getSplashDelaySeconds() {
        return 30;
    }

    /**
     * Returns at once while an ad is on screen. Otherwise it asks AppInitializer.initCsj to
     * prepare the SDK and continues in the callback.
     */
    private synchronized void showCsjInsertAd() {
        Log.d("", "xxaa:will showCSJInsertAd");
        if (adShowing) {
            Log.d("", "xxaa:ad is show");
            return;
        }
        AppInitializer.initCsj(getApplicationContext(), handler, new SplashActivity.AdCheckCallback() {
            @Override
            public void onCheckResult(boolean result) {
                // A check that answers after the activity was destroyed loads nothing for it.
                if (!result || destroyed) {
                    return;
                }
                // Created with this activity as context and kept for later loads.
                if (ttAdNative == null)
                    ttAdNative = TTAdSdk.getAdManager().createAdNative(BaseAdActivity.this);
                // A landscape configuration asks for HORIZONTAL; any other orientation asks for
                // VERTICAL.
                int orientation = BaseAdActivity.this.getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE ? TTAdConstant.HORIZONTAL : TTAdConstant.VERTICAL;
                AdSlot adSlot = new AdSlot.Builder()
                        .setCodeId("YOUR_CSJ_CODE_ID")
                        .setExpressViewAcceptedSize(500,500)
                        .setSupportDeepLink(true)
                        .setOrientation(orientation)
                        .setAdLoadType(TTAdLoadType.LOAD)
                        .build();
                // onFullScreenVideoAdLoad stores the ad and onFullScreenVideoCached shows it, so
                // an ad appears only after both have run.
                ttAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        // Load errors are only logged; there is no retry and adShowing is
                        // unchanged.
                        Log.d("", "xxaa: onError:" + code + "," + message);
                    }

                    @Override
                    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                        // A load that answers after onDestroy keeps nothing to show.
                        if (destroyed) {
                            return;
                        }
                        fullScreenVideoAd = ad;
                        // Reset so that a cache report from an earlier load cannot show this new
                        // ad before its own cache report.
                        fullScreenVideoCached = false;
                        // These callbacks maintain adShowing, which blocks further show attempts
                        // and the splash path until the ad closes.
                        fullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                            @Override
                            public void onAdShow() {
                                Log.d("", "xxaa: onAdShow");
                                adShowing = true;
                            }

                            @Override
                            public void onAdVideoBarClick() {
                                Log.d("", "xxaa: onAdVideoBarClick");
                            }

                            @Override
                            public void onAdClose() {
                                Log.d("", "xxaa: onAdClose");
                                adShowing = false;
                            }

                            @Override
                            public void onVideoComplete() {
                                Log.d("", "xxaa: onVideoComplete");
                            }

                            @Override
                            public void onSkippedVideo() {
                                Log.d("", "xxaa: onSkippedVideo");
                            }
                        });
                        ad.setDownloadListener(new TTAppDownloadListener() {
                            @Override
                            public void onIdle() {
                                downloading = false;
                            }

                            @Override
                            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                                Log.d("DML", "onDownloadActive==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                                if (!downloading) {
                                    downloading = true;
                                }
                            }

                            @Override
                            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                                Log.d("DML", "onDownloadPaused===totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                            }

                            @Override
                            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                                Log.d("DML", "onDownloadFailed==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                            }

                            @Override
                            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                                Log.d("DML", "onDownloadFinished==totalBytes=" + totalBytes + ",fileName=" + fileName + ",appName=" + appName);

                            }

                            @Override
                            public void onInstalled(String fileName, String appName) {
                                Log.d("DML", "onInstalled==" + ",fileName=" + fileName + ",appName=" + appName);
                            }
                        });

                    }

                    @Override
                    public void onFullScreenVideoCached() {
                        fullScreenVideoCached = true;
                        // Showing is posted to run on the main thread after this callback returns;
                        // the flag is set first so the runnable sees it.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // onDestroy nulls fullScreenVideoAd, so a runnable still queued
                                // after destruction does nothing.
                                if (fullScreenVideoAd != null && fullScreenVideoCached) {
                                    Log.d("", "xxaa: showFullScreenVideoAd");
                                    Utils.setRefuseTimes(KKApplication.getInstance(), 0);
                                    fullScreenVideoAd.showFullScreenVideoAd(BaseAdActivity.this, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
                                    // Cleared after showing, so a repeated cache report cannot
                                    // show the same ad object twice.
                                    fullScreenVideoAd = null;
                                }
                            }
                        });

                    }

                    @Override
                    public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {

                    }
                });
            }
        });
    }
    /**
     * Works like showCsjInsertAd, but with the interstitial SDK: it returns while an ad is on
     * screen, otherwise waits for AppInitializer.initGdt and loads in the callback.
     */
    private synchronized void showGdtInsertAd() {
        if (adShowing) {
            Log.d("", "ggg:gdt insert is show");
            return;
        }
        AppInitializer.initGdt(getApplicationContext(), handler, new SplashActivity.AdCheckCallback() {
            @Override
            public void onCheckResult(boolean result) {
                // After onDestroy no interstitial is created, as none would be destroyed.
                if (!result || destroyed) {
                    return;
                }
                // Checked only after setup succeeds; false ends the attempt with nothing loaded.
                if (!Utils.canShowGdtInsert(BaseAdActivity.this)) {
                    return;
                }
                // Any interstitial from an earlier attempt is closed and destroyed first, so the
                // field never holds two.
                if (interstitialAd != null) {
                    interstitialAd.close();
                    interstitialAd.destroy();
                    interstitialAd = null;
                }
                if (interstitialAd == null) {
                    interstitialAd = new UnifiedInterstitialAD(BaseAdActivity.this, "YOUR_GDT_POS_ID", new UnifiedInterstitialADListener() {
                        @Override
                        public void onADReceive() {
                            Log.d("", "ggg:onADReceive");
                            // Receiving an ad resets the refuse count kept by Utils to 0 and
                            // attaches SplashActivity's shared download confirm listener.
                            Utils.setRefuseTimes(KKApplication.getInstance(), 0);
                            if (interstitialAd != null) {
                                interstitialAd.setDownloadConfirmListener(SplashActivity.downloadConfirmListener);
                            }
                        }

                        @Override
                        public void onVideoCached() {
                            Log.d("", "ggg:onVideoCached");
                        }

                        @Override
                        public void onNoAD(AdError adError) {
                            Log.d("", "ggg:onNoAD:" + String.format(Locale.getDefault(), "onNoAD, error code: %d, error msg: %s", adError.getErrorCode(), adError.getErrorMsg()));
                        }

                        @Override
                        public void onADOpened() {
                            Log.d("", "ggg:onADOpened");
                        }

                        @Override
                        public void onADExposure() {
                            Log.d("", "ggg:onADExposure");
                            // Exposure and close bracket adShowing here the same way onAdShow and
                            // onAdClose do for the full-screen path.
                            adShowing = true;
                        }

                        @Override
                        public void onADClicked() {
                            Log.d("", "ggg:onADClicked");
                            if (interstitialAd != null) {
                                // A click closes the interstitial right away.
                                interstitialAd.close();
                            }
                        }

                        @Override
                        public void onADLeftApplication() {
                            Log.d("", "ggg:onADLeftApplication");
                        }

                        @Override
                        public void onADClosed() {
                            Log.d("", "ggg:onADClosed");
                            adShowing = false;
                        }

                        @Override
                        public void onRenderSuccess() {
                            Log.d("", "ggg:onRenderSuccess");
                            // Showing waits 500 ms after rendering, then re-checks the field,
                            // since onDestroy or a newer attempt may have destroyed or replaced it
                            // in the meantime.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (interstitialAd != null && interstitialAd.isValid()) {
                                        interstitialAd.show();
                                    } else {
                                        Log.d("", "ggg:no render");
                                    }
                                }
                            }, 500);

                        }

                        @Override
                        public void onRenderFail() {
                            Log.d("", "ggg:onRenderFail");
                        }
                    });
                    // The media callbacks only log video progress and errors.
                    interstitialAd.setMediaListener(new UnifiedInterstitialMediaListener() {
                        @Override
                        public void onVideoInit() {
                            Log.d("", "ggg:onVideoInit");
                        }

                        @Override
                        public void onVideoLoading() {
                            Log.d("", "ggg:onVideoLoading");
                        }

                        @Override
                        public void onVideoReady(long l) {
                            Log.d("", "ggg:onVideoReady:" + l);
                        }

                        @Override
                        public void onVideoStart() {
                            Log.d("", "ggg:onVideoStart");
                        }

                        @Override
                        public void onVideoPause() {
                            Log.d("", "ggg:onVideoPause");
                        }

                        @Override
                        public void onVideoComplete() {
                            Log.d("", "ggg:onVideoComplete");
                        }

                        @Override
                        public void onVideoError(AdError adError) {
                            Log.d("", "ggg:onVideoError, code = " + adError.getErrorCode() + ", msg = " + adError.getErrorMsg());
                        }

                        @Override
                        public void onVideoPageOpen() {
                            Log.d("", "ggg:onVideoPageOpen");
                        }

                        @Override
                        public void onVideoPageClose() {
                            Log.d("", "ggg:onVideoPageClose");
                        }
                    });
                }
                VideoOption.Builder builder = new VideoOption.Builder();
                // Video plays automatically only on Wi-Fi and is muted both in the ad and on its
                // detail page.
                builder.setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI);
                builder.setAutoPlayMuted(true);
                builder.setDetailPageMuted(true);
                VideoOption videoOption = builder.build();
                // The options are set before loadAD so that they apply to this load.
                interstitialAd.setVideoOption(videoOption);
                interstitialAd.loadAD();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Once set, both check callbacks and the full-screen load callback return without storing
        // or creating ads.
        destroyed = true;
        // Dropping the full-screen ad makes any queued show runnable a no-op.
        fullScreenVideoAd = null;

        try {
            if (interstitialAd != null) {
                // Any exception from destroying the interstitial is swallowed so onDestroy
                // finishes.
                interstitialAd.destroy();
                interstitialAd = null;
            }
        } catch (Exception e) {

        }

    }
}
