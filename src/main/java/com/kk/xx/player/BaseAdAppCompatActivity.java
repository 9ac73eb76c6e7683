/*
 * Shows an ad when the user comes back after the app has been in the background long enough.
 * Leaving is detected two ways, and both record backgroundTimestamp: HomeKeyReceiver, registered
 * in onStart and unregistered in onStop, catches a home-key press, and onStop catches the case
 * where no foreground process matches this app. On return, onRestart reads that state and either
 * starts SplashActivity or loads an interstitial through showCsjInsertAd or showGdtInsertAd. The
 * adShowing flag is set and cleared by the ad callbacks, and it keeps a second ad or splash from
 * starting while one is on screen.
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
import android.support.v7.app.AppCompatActivity;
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

import java.util.Locale;

/**
 * Subclasses change the minimum time away by overriding getDelaySeconds; every lifecycle override
 * here calls super first.
 */
public abstract class BaseAdAppCompatActivity extends AppCompatActivity {
    /**
     * Replaced on each onStart and unregistered in onStop, so the receiver listens only while the
     * activity is started.
     */
    private HomeKeyReceiver homeKeyReceiver = null;
    /**
     * Set when the app is seen leaving and cleared on the next onRestart, so one absence leads to
     * at most one ad decision.
     */
    private boolean inBackground = false;
    /**
     * Wall-clock millis of the last recorded exit; onRestart treats -1 as no record.
     */
    private long backgroundTimestamp = -1;
    /**
     * Copied from getDelaySeconds in onCreate; onRestart does nothing unless the absence is longer
     * than this many seconds.
     */
    private int delaySeconds = 0;

    /**
     * With the default of 30, a return after 20 s shows nothing and a return after 31 s goes on to
     * the ad checks in onRestart.
     */
    protected int getDelaySeconds() {
        return 30;
    }

    /**
     * 注册广播
     */
    private void registerHomeKeyReceiver() {
        // A fresh receiver for each registration keeps this field pointing at the instance that
        // onStop must unregister.
        homeKeyReceiver = new HomeKeyReceiver();
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, homeFilter);
    }

    private class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                // The system sends ACTION_CLOSE_SYSTEM_DIALOGS for several causes, and only the
                // reason extra "homekey" counts as leaving the app.
                if (TextUtils.equals(reason, "homekey")) {
                    Log.d("", "WWWWWWWW:click home");
                    // Sets the same state that onStop would, so onRestart handles home-key exits
                    // and other exits alike.
                    inBackground = true;
                    backgroundTimestamp = System.currentTimeMillis();
                }
            }
        }
    }

    // 出现异常时按前台处理
    private boolean isAppInForeground() {
        try {
            //获取ActivityManager
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // Looks for a process at IMPORTANCE_FOREGROUND whose name equals this app's process
            // name; if none matches, the loop ends and false is returned.
            for (ActivityManager.RunningAppProcessInfo processInfo : activityManager
                    .getRunningAppProcesses()) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    if(processInfo.processName.equals(getApplicationInfo().processName)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            Log.d("", "kkk isRunningForeground exception:" + e.toString());
            // Treating an error as foreground means onStop does not mark the app as backgrounded,
            // so no return ad follows that stop.
            return true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped when the home-key receiver already set the flag, so the home-key timestamp is
        // not overwritten.
        if(!inBackground && !isAppInForeground()) {
            inBackground = true;
            backgroundTimestamp = System.currentTimeMillis();
        }
        // Unregister errors are swallowed so that onStop finishes even if the registration in
        // onStart failed.
        if (null != homeKeyReceiver) {
            try {
                unregisterReceiver(homeKeyReceiver);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here, so an override of getDelaySeconds takes effect before any onRestart
        // runs.
        delaySeconds = getDelaySeconds();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // If registration fails, exits are detected only by the foreground check in onStop.
            registerHomeKeyReceiver();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (inBackground) {
            // Cleared before the checks, so a later restart without a new recorded exit does
            // nothing.
            inBackground = false;
            try {
                // Example with delaySeconds 30 and an insert interval of 60: a return after 20 s
                // does nothing, after 45 s takes the splash branch, and after 90 s takes the
                // interstitial branch.
                if (backgroundTimestamp != -1 && System.currentTimeMillis() - backgroundTimestamp > delaySeconds * 1000) {
                    Log.d("", "WWWWWWWW:will start SplashActivity:" + SplashActivity.isVisible);
                    // Seconds from Utils; a value of zero or less turns the interstitial branch
                    // off, so every return that is long enough goes to the splash branch.
                    int interval = Utils.getInsertAdTime(this);
                    if (interval > 0 && System.currentTimeMillis() - backgroundTimestamp > interval * 1000) {
                        // If this gate fails, nothing is shown; the splash branch is not used as a
                        // fallback.
                        if(Utils.isAdAllowed(System.currentTimeMillis()) && !Utils.isLegacyAdMode(this)) {
                            // Utils.isShowGdtInsert picks the ad type: UnifiedInterstitialAD when
                            // true, TTFullScreenVideoAd otherwise.
                            if(Utils.isShowGdtInsert(this)) {
                                showGdtInsertAd();
                            } else {
                                showCsjInsertAd();
                            }
                        }
                    } else {
                        boolean legacyAdMode = Utils.isLegacyAdMode(this);
                        // adShowing keeps the splash from opening over an interstitial that is
                        // still on screen, and SplashActivity.isVisible prevents a second splash.
                        if (!legacyAdMode && !SplashActivity.isVisible && !adShowing && Utils.isShowRsAd(this)) {
                            Log.d("", "WWWWWWWW:start splashActivity");
                            Intent intent = new Intent(this, SplashActivity.class);
                            intent.putExtra("com.kk.xx.newplayer.ExtraIsFromMain", true);
                            startActivity(intent);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Holds the loaded ad from onFullScreenVideoAdLoad until the cached callback shows it, then it
     * is set to null so the ad is shown only once.
     */
    private TTFullScreenVideoAd ttFullScreenVideoAd;
    /**
     * Reset to false on each load and set to true when the video is cached; the posted show step
     * needs both this flag and a non-null ad.
     */
    private boolean adCached = false;
    private boolean downloading = false;
    /**
     * Shared by both ad paths and the splash check: true from the SDK's show or exposure callback
     * until its close callback.
     */
    private boolean adShowing = false;
    /**
     * Bound to the looper of the thread that constructs the activity, so posted ad steps run on
     * that thread.
     */
    private Handler handler = new Handler();
    /**
     * Created on the first check that passes and reused for later loads.
     */
    private TTAdNative ttAdNative = null;

    /**
     * synchronized covers only this check and the init call; the load and its callbacks run later,
     * outside the lock.
     */
    private synchronized void showCsjInsertAd() {
        Log.d("", "xxaa:will showCSJInsertAd");
        if(adShowing) {
            Log.d("", "xxaa:ad is show");
            return;
        }
        // The ad is loaded only when the callback reports pass, and a failed check ends the
        // attempt without any output.
        AppInitializer.initCsj(getApplicationContext(), handler, new SplashActivity.AdCheckCallback() {
            @Override
            public void onCheckResult(boolean pass) {
                if(!pass) {
                    return;
                }
                if(ttAdNative == null) {
                    //步骤2:创建TTAdNative对象
                    ttAdNative = TTAdSdk.getAdManager().createAdNative(BaseAdAppCompatActivity.this);
                }
                //步骤3:创建广告请求参数AdSlot,具体参数含义参考文档
                AdSlot adSlot = new AdSlot.Builder()
                        .setCodeId("YOUR_CSJ_CODE_ID") //广告位id
                        .setExpressViewAcceptedSize(500.0F, 500.0F)
                        .setSupportDeepLink(true)
                        .setOrientation(BaseAdAppCompatActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? TTAdConstant.HORIZONTAL : TTAdConstant.VERTICAL) //期望视频的播放方向
                        .setAdLoadType(TTAdLoadType.LOAD)//用于标注此次的广告请求用途为预加载还是实时加载
                        .build();
                // The requested orientation follows the current configuration: landscape asks for
                // HORIZONTAL and anything else for VERTICAL. Load errors are only logged and not
                // retried.
                ttAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        Log.d("", "xxaa: onError:" + code + "," + message);
                    }

                    @Override
                    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                        ttFullScreenVideoAd = ad;
                        // Reset so that the show step waits for the cached callback of this
                        // particular load.
                        adCached = false;
                        ttFullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                            @Override
                            public void onAdShow() {
                                Log.d("", "xxaa: onAdShow");
                                // Blocks further ads and the splash until onAdClose clears the
                                // flag.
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
                        // Marks the ad as ready, then does the showing on the handler's thread
                        // instead of inside the callback.
                        adCached = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(ttFullScreenVideoAd != null && adCached) {
                                    Log.d("", "xxaa: showFullScreenVideoAd");
                                    Utils.setRefuseTimes(KKApplication.getInstance(), 0);
                                    ttFullScreenVideoAd.showFullScreenVideoAd(BaseAdAppCompatActivity.this, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
                                    // Clearing the reference means a repeated cached callback
                                    // finds null and does not show the ad again.
                                    ttFullScreenVideoAd = null;
                                }
                            }
                        });
                    }

                    // This overload is empty, so showing happens only through the no-argument
                    // version.
                    @Override
                    public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {

                    }
                });
            }
        });
    }

    /**
     * At most one instance is kept: each new request destroys the previous one, and onDestroy
     * releases the last.
     */
    private UnifiedInterstitialAD gdtInterstitialAd = null;

    /**
     * Follows the same adShowing guard as showCsjInsertAd. Also requires Utils.canShowGdtInsert after
     * the SDK check passes.
     */
    private synchronized void showGdtInsertAd() {
        if(adShowing) {
            Log.d("", "ggg:gdt insert is show");
            return;
        }
        AppInitializer.initGdt(getApplicationContext(), handler, new SplashActivity.AdCheckCallback() {
            @Override
            public void onCheckResult(boolean pass) {
                if(!pass) {
                    return;
                }
                if(!Utils.canShowGdtInsert(BaseAdAppCompatActivity.this)) {
                    return;
                }
                // Closes and destroys any previous ad before the replacement is created.
                if(gdtInterstitialAd != null) {
                    gdtInterstitialAd.close();
                    gdtInterstitialAd.destroy();
                    gdtInterstitialAd = null;
                }
                // Always true after the block above, so each request builds a new ad with new
                // listeners.
                if(gdtInterstitialAd == null) {
                    gdtInterstitialAd = new UnifiedInterstitialAD(BaseAdAppCompatActivity.this, "YOUR_GDT_POS_ID", new UnifiedInterstitialADListener() {
                        @Override
                        public void onADReceive() {
                            Log.d("", "ggg:onADReceive");
                            // Here the refuse counter is reset as soon as the ad is received; the
                            // TTFullScreenVideoAd path resets it only just before showing.
                            Utils.setRefuseTimes(KKApplication.getInstance(), 0);
                            if (gdtInterstitialAd != null) {
                                // Download confirmation is handed to the listener held by
                                // SplashActivity.
                                gdtInterstitialAd.setDownloadConfirmListener(SplashActivity.downloadConfirmListener);
                            }
                        }

                        @Override
                        public void onVideoCached() {
                            Log.d("", "ggg:onVideoCached");
                        }

                        @Override
                        public void onNoAD(AdError error) {
                            Log.d("", "ggg:onNoAD:" + String.format(Locale.getDefault(),
                                    "onNoAD, error code: %d, error msg: %s", error.getErrorCode(),
                                    error.getErrorMsg()));
                        }

                        @Override
                        public void onADOpened() {
                            Log.d("", "ggg:onADOpened");
                        }

                        @Override
                        public void onADExposure() {
                            Log.d("", "ggg:onADExposure");
                            // Exposure, not opening, is what marks the ad as on screen for the
                            // adShowing guard.
                            adShowing = true;
                        }

                        @Override
                        public void onADClicked() {
                            Log.d("", "ggg:onADClicked");
                            if (gdtInterstitialAd != null) {
                                // A click closes the interstitial right away.
                                gdtInterstitialAd.close();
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
                            // Shows after 500 ms, and only if the ad still exists and isValid
                            // returns true, because a new request or onDestroy may have replaced
                            // or cleared it in the meantime.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(gdtInterstitialAd != null && gdtInterstitialAd.isValid()) {
                                        gdtInterstitialAd.show();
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
                    gdtInterstitialAd.setMediaListener(new UnifiedInterstitialMediaListener() {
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
                // The video autoplays only on Wi-Fi and plays muted both inline and on the detail
                // page.
                VideoOption.Builder builder = new VideoOption.Builder();
                builder.setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI);
                builder.setAutoPlayMuted(true);
                builder.setDetailPageMuted(true);
                VideoOption videoOption = builder.build();
                gdtInterstitialAd.setVideoOption(videoOption);
                gdtInterstitialAd.loadAD();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A handler post that is still pending checks this field, so clearing it stops a show on a
        // destroyed activity.
        ttFullScreenVideoAd = null;
        try {
            if(gdtInterstitialAd != null) {
                gdtInterstitialAd.destroy();
                // Clearing the field makes a late render post find null and skip the show.
                gdtInterstitialAd = null;
            }
        } catch (Exception e) {

        }
    }
}
