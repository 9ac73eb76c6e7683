/*
 * Runs the launch screen. On a first run that did not come from main, a privacy dialog is shown
 * first; then the app is initialised and the code either goes straight to MainActivity or shows
 * one splash ad from GDT (SplashAD, with this activity as listener) or CSJ (TTAdNative), chosen by
 * switches and rotation stored through Utils. Each exit except the one in onStop starts
 * MainActivity unless the launch came from main, and then finishes. Lifecycle callbacks drive
 * resumed, stopped and adFetched, which decide whether a dismissed ad leaves now or on the next
 * onResume.
 */
package com.kk.xx.player;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.kk.xx.newplayer.R;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.compliance.DownloadConfirmCallBack;
import com.qq.e.comm.compliance.DownloadConfirmListener;
import com.qq.e.comm.util.AdError;

public class SplashActivity extends BaseActivity implements
		SplashADListener {

	/**
	 * Holds the latest GDT ad, so onADLoaded can attach the download confirmation listener to it.
	 */
	private SplashAD splashAd;
	/**
	 * Both ad sources render into this view; a CSJ ad clears it before showing.
	 */
	private ViewGroup splashContainer;

	/**
	 * While true, any ad failure goes straight on. When false, one failure sets it and tries the
	 * other source once, so a second failure always moves on.
	 */
	private boolean skipFallback = true;

	/**
	 * Shown while a GDT fetch runs; hidden again by onADPresent or onNoAD.
	 */
	private ImageView splashHolder;
	/**
	 * Static flag, true from onStart until onStop, readable without an instance.
	 */
	public static boolean isVisible = false;
	/**
	 * Handler
	 */
	private Handler handler = new Handler();
	/**
	 * Read from the intent extra in initSplash. When true, exits only finish and never start
	 * MainActivity.
	 */
	private boolean isFromMain = false;
	
	private int splashTimeout = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before any content is set, and setContentView only runs
		// later, in initSplash.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		disableTitleBar();
		super.onCreate(savedInstanceState);
		Log.d("", "WWWWWWWW:onCreate SplashActivity");
		
		//如果是第一次运行
		if(Utils.isFirstShowPriv(this) && !getIntent().getBooleanExtra("com.kk.xx.newplayer.ExtraIsFromMain", false)){
			// The callback delays initSplash until the privacy dialog reports completion, so
			// initialisation and ads wait for the user.
			MainActivity.showPrivacyDialog(this, new SplashCompleteCallback() {
				@Override
				public void onFinished() {
		    		initSplash();
				}
			});
		}else {
    		initSplash();
		}
	}
	
	private void initSplash(){
		AppInitializer.getInstance().init(KKApplication.getInstance());
		// Read again here because initSplash may run later, from the privacy callback.
		isFromMain = getIntent().getBooleanExtra("com.kk.xx.newplayer.ExtraIsFromMain", false);
		// Launch recording and Umeng setup happen only on a fresh launch. The Umeng call runs on
		// its own thread instead of inside onCreate.
		if(!isFromMain){
			Utils.recordLaunch(this);
			// initialise the ad SDK in the background
			new Thread(new Runnable() {
				public void run() {
					Utils.initUmengConfig(KKApplication.getInstance());
				}
			}).start();
		}
		setContentView(R.layout.activity_splash);
		this.splashContainer = this.findViewById(R.id.splash_container);
		splashHolder = findViewById(R.id.splash_holder);
		splashHolder.setVisibility(View.GONE);
		findViewById(R.id.app_logo).setVisibility(View.VISIBLE);
		// On API 23+ fresh launches, both permission branches post the same timedOut-guarded call,
		// so the ad decision runs after onCreate returns. Older APIs and launches from main decide
		// at once.
		if (Build.VERSION.SDK_INT >= 23 && !isFromMain) {
			if (hasStoragePermission()) {
				handler.post(new Runnable() {
					public void run() {
						if(!timedOut){ 
						  onSplashTimeout();
						}
					}
				});
			} else {
				scheduleTimeout();
			}
		} else {
			decideAdFlow();
		}
		
	}

	/**
	 * Sets timedOut first, so any later posted run skips. With force start on, no ad is tried at
	 * all.
	 */
	private void onSplashTimeout() {
		timedOut = true;
		if (Utils.isForceStart(this)) {
			if (!isFromMain) {
				startActivity(new Intent(this, MainActivity.class));
			}
			finish();
		} else {
			decideAdFlow();
		}
	}
	
	private boolean stopped;
	
	private static int imageWidth;
	private static int imageHeight;
	private static float expressWidth;
	private static float expressHeight;
	/**
	 * One static listener is shared by every GDT ad through onADLoaded. It shows a dialog that is
	 * handed the SDK's callback, so the dialog settles the download choice.
	 */
	public static final DownloadConfirmListener downloadConfirmListener = new DownloadConfirmListener() {
	    public void onDownloadConfirm(Activity activity, int scenes,
	            String info, DownloadConfirmCallBack downloadConfirmCallBack) {
	        Log.d("", "scenes:" + scenes + " info url:" + info);
	        DownloadConfirmDialog dialog = new DownloadConfirmDialog(activity,
	                info, downloadConfirmCallBack);
	        // 0x100 flags the scene as an APK push
	        if ((scenes & 0x100) != 0) {
	            dialog.setPushApkMode();
	            // The logged scene has the push bit cleared, e.g. 0x101 logs 1.
	            Log.d("", "real scenes:" + (scenes & ~0x100));
	        }
	        dialog.show();
	    }
	};
	private TTAdNative ttAdNative;
	/**
	 * Set true by the first onResume and false by onPause. finishSplash also sets it when a
	 * dismissal arrives while paused, to mark a pending exit.
	 */
	public boolean resumed = false;
	/**
	 * Set true once the CSJ init check reports back and reset by each GDT fetch. onResume uses it
	 * to leave after a stop.
	 */
	private boolean adFetched = false;
	/**
	 * Bound to the main looper. onNoAD posts its decision here, and onDestroy clears it.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Shows the holder image until the ad presents, then creates the GDT ad and fetches and shows
	 * it in one call. fetchDelay is passed to the SDK unchanged; loadGdtSplashAd passes 0.
	 */
	private void fetchSplashAd(Activity activity, ViewGroup adContainer,
			String posId, SplashADListener adListener, int fetchDelay) {
		splashHolder.setVisibility(View.VISIBLE);
		adFetched = false;
		startTime = System.currentTimeMillis();
		splashAd = new SplashAD(activity, posId, adListener, fetchDelay);
		splashAd.fetchAndShowIn(adContainer);
	}

	@Override
	public void onADPresent() {
		Log.i("AD_DEMO", "SplashADPresent");
		splashHolder.setVisibility(View.GONE);
	}

	@Override
	public void onADClicked() {
		Log.i("AD_DEMO", "SplashADClicked");
	}

	/**
	 * 倒计时回调，返回广告还将被展示的剩余时间。 通过这个接口，开发者可以自行决定是否显示倒计时提示，或者还剩几秒的时候显示倒计时
	 *
	 * @param millisUntilFinished
	 *            剩余毫秒数
	 */
	@Override
	public void onADTick(long millisUntilFinished) {
		Log.i("AD_DEMO", "SplashADTick " + millisUntilFinished + "ms");
	}

	/**
	 * 广告曝光回调
	 */
	@Override
	public void onADExposure() {
		// A shown ad resets the stored refusal count to 0, as a rendered CSJ ad also does.
		Utils.setRefuseTimes(KKApplication.getInstance(), 0);
		Log.i("AD_DEMO", "SplashADExposure");
	}

	/**
	 * 广告加载成功回调
	 */
	@Override
	public void onADLoaded(long expireTimestamp) {
		if (null != splashAd) {
			// The listener is attached only once the ad has loaded, and only if a GDT ad was
			// created.
			splashAd.setDownloadConfirmListener(downloadConfirmListener);
		}  
	}

	/**
	 * 广告消失回调
	 */
	@Override
	public void onADDismissed() {
		Log.i("AD_DEMO", "SplashADDismissed");
		Log.d("", "here 4");
		// The exit goes through finishSplash, so a dismissal while paused waits for the next
		// onResume.
		finishSplash();
	}

	@Override
	public void onNoAD(AdError error) {
		Log.i(
				"AD_DEMO",
				String.format("LoadSplashADFail, eCode=%d, errorMsg=%s",
						error.getErrorCode(), error.getErrorMsg()));
		// The failure handling is posted to the main looper, where it hides the holder and then
		// either exits or tries CSJ. It tries CSJ only inside ad time and when GDT is not forced.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				splashHolder.setVisibility(View.GONE);
				if (skipFallback) {
					if(!isFromMain){
						Intent intent = new Intent(SplashActivity.this,
								MainActivity.class);
						startActivity(intent);
					}
					finish();
				} else {
					skipFallback = true;
					if(Utils.isAdAllowed(System.currentTimeMillis()) && !Utils.isGdtForced()){
						loadCsjSplashAd();
					}else {
						if(!isFromMain){
							Intent intent = new Intent(SplashActivity.this,
									MainActivity.class);
							startActivity(intent);
						}
						finish();
					}
				}
			}
		});

	}

	@Override
	protected void onPause() {
		Log.d("", "here 5");
		super.onPause();
		// Clearing this makes a dismissal during the pause defer its exit; see finishSplash.
		resumed = false;
	}

	@Override
	protected void onResume() {
		Log.d("", "here 3");
		// Stopped after the CSJ check already ran means the user left during the ad. Coming back
		// goes on instead of showing the splash again.
		if (stopped && adFetched) {
			if(!isFromMain){
				Intent intent = new Intent(SplashActivity.this,
						MainActivity.class);
				startActivity(intent);
			}
			finish();
			// super.onResume is still called after finish, because the framework requires it in
			// every onResume.
			super.onResume();
		}else {
			super.onResume();
			// Set here only when finishSplash ran while paused. E.g. the ad closes while another
			// screen is in front, finishSplash sets resumed, and this resume completes the exit.
			if(resumed){
				finishSplash();
			}
			Log.d("", "here 1");
			resumed = true;
		}
	}

	/**
	 * Exits only while in the foreground. Otherwise it just records the pending exit in resumed,
	 * for onResume to act on.
	 */
	private void finishSplash() {
		if(resumed){
			if(!isFromMain){
				Intent intent = new Intent(SplashActivity.this,
						MainActivity.class);
				startActivity(intent);
			}
			finish();
		}else {
			Log.d("", "here 2");
			resumed = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any onNoAD runnable still queued, so it cannot start MainActivity after
		// destruction.
		mainHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the splash cannot be left with it while an ad loads; other keys go
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Static alias of hasStoragePermission for callers outside this class.
	 */
	public static boolean checkStoragePermission() {
		return hasStoragePermission();
	}
	
	/**
	 * Guards onSplashTimeout so the posted runnable acts at most once per activity.
	 */
	private boolean timedOut = false;

	private void scheduleTimeout() {
		// Posting rather than calling directly defers the ad decision until the current message,
		// here onCreate, has finished.
		handler.post(new Runnable() {
			public void run() {
				if(!timedOut){ 
				  onSplashTimeout();
				}
			}
		});
	}

	private int counter = 0;
	private long startTime = 0; //系统启动耗用时间ms

	private void loadGdtSplashAd() {
		// Outside the allowed ad time, no SDK init is attempted and the splash exits at once.
		if (Utils.isAdAllowed(System.currentTimeMillis())) {
			AppInitializer.initGdt(getApplicationContext(), handler, new AdCheckCallback() {
				@Override
				public void onCheckResult(boolean useAd) {
					if (useAd) {
						// The activity itself is the SplashADListener, so the onAD* callbacks
						// above handle this ad.
						fetchSplashAd(SplashActivity.this, splashContainer,
								"YOUR_GDT_SPLASH_POS_ID", SplashActivity.this,
								0);
					} else {
						if (!isFromMain) {
							Intent intent = new Intent(SplashActivity.this,
									MainActivity.class);
							startActivity(intent);
						}
						finish();
					}
				}
			});
		} else {
			if (!isFromMain) {
				Intent intent = new Intent(SplashActivity.this,
						MainActivity.class);
				startActivity(intent);
			}
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("", "WWWWWWWW:onStart SplashActivity");
		// Paired with onStop, which clears the flag.
		isVisible = true;
	}



	private void decideAdFlow() {
		// Whatever the outer test gives, start mode 1 on a fresh launch skips ads entirely. Any
		// other case, including mode 1 from main, goes to chooseAdSource.
		if (Utils.isFirstShowGdt(this) && VipHelper.shouldShowAd(this) && Utils.isAdSwitchNewPlayer(this)) {
			if (Utils.getAdStartMode(this) == 1 && !isFromMain) {
				startActivity(new Intent(this, MainActivity.class));
				finish();
			} else {
				chooseAdSource();
			}
		} else {
			if (Utils.getAdStartMode(this) == 1 && !isFromMain) {
				startActivity(new Intent(this, MainActivity.class));
				finish();
			} else {
				chooseAdSource();
			}
		}
	}

	/**
	 * With rotation on, the first launch uses the default source. Later launches alternate on the
	 * stored last source unless GDT is forced, e.g. last GDT means CSJ now, stored so that GDT
	 * comes next. Without rotation, or outside ad time, the choice is by default and time. loadGdtSplashAd
	 * then moves on by itself when outside ad time. The first-choice flag is cleared on every
	 * path.
	 */
	private void chooseAdSource() {
		if (Utils.isAdAllowed(System.currentTimeMillis()) && Utils.isSwitchAd(this)) {
			if (Utils.isFirstShowAd(this)) {
				if (Utils.isFirstShowGdt(this)) {
					loadGdtSplashAd();
					Utils.setLastShowGdt(this, true);
				} else {
					loadCsjSplashAd();
					Utils.setLastShowGdt(this, false);
				}
				Utils.setFirstShowAd(this, false);
			} else {
				if (Utils.isGdtForced()){
					loadGdtSplashAd();
					Utils.setLastShowGdt(this, true);
				} else {
					if (Utils.isLastShowGdt(this)) {
						loadCsjSplashAd();
						Utils.setLastShowGdt(this, false);
					} else {
						loadGdtSplashAd();
						Utils.setLastShowGdt(this, true);
					}
				}
			}
		} else {
			if (Utils.isFirstShowGdt(this)) {
				loadGdtSplashAd();
			} else {
				if (!Utils.isAdAllowed(System.currentTimeMillis())) {
					loadGdtSplashAd();
				} else {
					loadCsjSplashAd();
				}
			}
			Utils.setFirstShowAd(this, false);
		}

	} 

	private void loadCsjSplashAd() {
		// Only users VipHelper marks for ads reach the CSJ SDK. Others exit at once without trying
		// GDT.
		if(VipHelper.shouldShowAd(this)){
	        AppInitializer.initCsj(getApplicationContext(), handler, new AdCheckCallback() {
				@Override
				public void onCheckResult(boolean useAd) {
    				  // Set whether or not an ad will load, so a stop from here on makes onResume
    				  // leave.
    				  adFetched = true;
    				  Log.d("", "WWWWWWWW:loadSplashAd");
					  if (useAd) {
					      // The sizes are static, so they are computed once per process. Any value
					      // below 10 counts as unset. expressHeight is derived from imageHeight,
					      // so it is filled only after imageHeight is known.
					      if (expressWidth < 10) {
				    		expressWidth = DisplayUtils.getScreenWidthDp(SplashActivity.this);
				          }
					      if (imageWidth < 10) {
				    		imageWidth = DisplayUtils.getScreenWidthPx(SplashActivity.this);
				          }
					      if (imageHeight < 10) {
				    		imageHeight = DisplayUtils.getScreenHeightPx(SplashActivity.this);
				          }
					      if (expressHeight < 10 && imageHeight > 10) {
				    		expressHeight = DisplayUtils.getExpressHeightDp(SplashActivity.this, imageHeight);
				          }
					      AdSlot slot = null;
					      if(expressWidth > 10 && imageWidth > 10 && imageHeight > 10 && expressHeight > 10){
						      // The ad is asked to fill 10/11 of the height, e.g. imageHeight 2200
						      // px gives 2000 px, and expressHeight 880 dp gives 800 dp.
						      float expressAdHeight = expressHeight*10f/11f;
						      int imageAdHeight = (int) (imageHeight*10f/11f);
						      Log.d("", "jjjj:hh1");
							   slot = new AdSlot.Builder()
							            .setCodeId("YOUR_CSJ_SPLASH_CODE_ID")
							            .setSupportDeepLink(true)
							            .setExpressViewAcceptedSize(expressWidth, expressAdHeight)
							            .setImageAcceptedSize(imageWidth, imageAdHeight)
							            .setAdLoadType(TTAdLoadType.LOAD)
							            .build();
					      }else {
						      Log.d("", "jjjj:hh2");
						      // If any size is still unusable, only a fixed 1080x1920 image size
						      // is requested, with no express size.
						      slot = new AdSlot.Builder()
									  .setCodeId("YOUR_CSJ_SPLASH_CODE_ID")
									  .setSupportDeepLink(true)
									  .setImageAcceptedSize(1080, 1920)
									  .setAdLoadType(TTAdLoadType.LOAD)
									  .build();
					      }
				    	  ttAdNative = TTAdSdk.getAdManager().createAdNative(SplashActivity.this);
				    	  // The final argument to loadSplashAd, 4000, is the load timeout in
				    	  // milliseconds.
				    	  ttAdNative.loadSplashAd(slot, new TTAdNative.CSJSplashAdListener() {
							@Override
							public void onSplashLoadSuccess(CSJSplashAd ad) {
								Log.d("", "WWWWWWWW:onSplashLoadSuccess");
							}
		
							@Override
							public void onSplashLoadFail(CSJAdError error) {
								Log.d("", "WWWWWWWW:onSplashLoadFail");	
								// The same failure rule is used for load failure, render failure
								// and a negative init check. skipFallback is set before the posted
								// GDT attempt, so a GDT failure after it exits.
								if(skipFallback){
									if(!isFromMain){
										startActivity(new Intent(SplashActivity.this, MainActivity.class));
									}
									finish();
								}else {
									handler.post(new Runnable() {
										@Override
										public void run() {
											skipFallback = true;
											loadGdtSplashAd();
										}
									});
								}
							}
		
							@Override
							public void onSplashRenderSuccess(CSJSplashAd ad) {
								Log.d("", "WWWWWWWW:onSplashRenderSuccess");	

	   						    // A null ad is treated like a failure, but without the GDT retry.
	   						    if(ad == null){
	   						    	if(!isFromMain){
	   						    		startActivity(new Intent(SplashActivity.this, MainActivity.class));
									}
	   						    	finish();
	   						    	return;
	   						    }else {
	   						    	// A rendered ad resets the refusal count, as onADExposure does
	   						    	// for GDT.
	   						    	Utils.setRefuseTimes(KKApplication.getInstance(), 0);
	   						    }
								//获取SplashView
								if (splashContainer != null && !isFinishing()) {
										// Old content is removed first, so only this ad's view is
										// in the container.
										splashContainer.removeAllViews();
										ad.showSplashView(splashContainer);
								} else {
									if(!isFromMain){
										startActivity(new Intent(SplashActivity.this, MainActivity.class));
									}
									finish();
								}
								//设置SplashView的交互监听器
								ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
									@Override
									public void onSplashAdShow(CSJSplashAd csjSplashAd) {
										Log.d("", "WWWWWWWW:开屏广告展示");
									}
		
									@Override
									public void onSplashAdClick(CSJSplashAd csjSplashAd) {
										Log.d("", "WWWWWWWW:开屏广告点击");
									}
		
									@Override
									public void onSplashAdClose(CSJSplashAd csjSplashAd, int i) {
										Log.d("", "WWWWWWWW:开屏广告跳过或关闭");
										// Skipping or closing the CSJ ad exits directly, without
										// the resumed check used for GDT.
										if(!isFromMain){
											startActivity(new Intent(SplashActivity.this, MainActivity.class));
										}
										finish();
									}
								});

								// interaction type 4: the ad downloads an app
								if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
									// Only ads whose interaction is a download get this listener.
									// Its callbacks do nothing beyond the first-activity flag.
									ad.setDownloadListener(new TTAppDownloadListener() {
										boolean downloadStarted = false;
		
										public void onIdle() {
										}
		
										@Override
										public void onDownloadActive(long totalBytes, long currBytes,
												String fileName, String appName) {
											if (!downloadStarted) {
												downloadStarted = true;
											}
										}
		
										@Override
										public void onDownloadPaused(long totalBytes, long currBytes,
												String fileName, String appName) {
										}
		
										@Override
										public void onDownloadFailed(long totalBytes, long currBytes,
												String fileName, String appName) {
										}
		
										@Override
										public void onInstalled(String fileName, String appName) {
										}
		
										@Override
										public void onDownloadFinished(long totalBytes, String fileName,
												String appName) {
										}
									});
								}
							  }
		
							@Override
							public void onSplashRenderFail(CSJSplashAd ad, CSJAdError error) {
								Log.d("", "WWWWWWWW:onSplashRenderFail");	
								// The same handling as onSplashLoadFail, for an ad that loaded but
								// could not render.
								if(skipFallback){
									if(!isFromMain){
										startActivity(new Intent(SplashActivity.this, MainActivity.class));
									}
									finish();
								}else {
									handler.post(new Runnable() {
										@Override
										public void run() {
											skipFallback = true;
											loadGdtSplashAd();
										}
									});
								}
							}
						}, 4000); //设置超时时间
					  } else {
						  // The init check declined the ad; the failure rule is the same as above.
						  if (skipFallback) {
								if(!isFromMain){
									startActivity(new Intent(SplashActivity.this, MainActivity.class));
								}
								finish();
						  } else {
								handler.post(new Runnable() {
									@Override
									public void run() {
										skipFallback = true;
										loadGdtSplashAd();
									}
								});
						  }
					  }
				}
			});
		}else {
			// No CSJ ad for this user, so the splash exits at once.
			if (!isFromMain) {
				startActivity(new Intent(SplashActivity.this, MainActivity.class));
			}
			finish();
		}
	}
	
	/**
	 * Makes the privacy-time finish in onStop happen at most once.
	 */
	private	boolean canFinishOnStop = true;	

	@Override
	protected void onStop() {
		super.onStop();
		isVisible = false;
		Log.d("", "WWWWWWWW:onStop SplashActivity");
		stopped = true;
		// While Utils still reports the privacy prompt as first-run, leaving the screen finishes
		// the splash rather than keeping it in the back stack.
		if(Utils.isFirstShowPriv(this) && canFinishOnStop){
			canFinishOnStop = false;
			finish();
		}
	}

	/**
	 * Receives the result of AppInitializer's GDT or CSJ init. false means exit without an ad, or
	 * fall back for CSJ.
	 */
	interface AdCheckCallback {
		void onCheckResult(boolean useAd);
	}
    
    private String[] storagePermissions = new String[]{
        	Manifest.permission.READ_EXTERNAL_STORAGE, 
        	Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    
    /**
     * Static and based on the application instance, so it needs no activity. Only the write
     * permission is checked.
     */
    public static boolean hasStoragePermission() {
    	return ContextCompat.checkSelfPermission(KKApplication.getInstance(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                == PackageManager.PERMISSION_GRANTED;
    }
    
	/**
	 * Non-cancellable, so only a button closes it. The message joins the SD-card hint and the
	 * settings text with a blank line between them.
	 */
	public static void showPermissionDialog(final Activity activity, final PermissionCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("");
		builder.setMessage(activity.getString(R.string.permission_sdcard_hint)
				+ "\n\n" + activity.getString(R.string.permissdion_settings));
		// Create go to app setting button
		builder.setPositiveButton(R.string.go_setting_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int i) {
						// Settings handling is left to the caller. With a null callback the button
						// only closes the dialog.
						if(callback != null){
						 callback.onSettingsClick(activity);
						}
					}
				});
		// Add "NO" button to close dialog
		builder.setNegativeButton(R.string.go_setting_no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int i) {
						di.dismiss();
					}
				});
		builder.setCancelable(false);
		builder.create().show();
	}
	
	public interface PermissionCallback {
		void onSettingsClick(Activity activity);
	}
	
	/**
	 * Passed to MainActivity.showPrivacyDialog; onCreate runs initSplash when onFinished fires.
	 */
	public interface SplashCompleteCallback {
		void onFinished();
	}
}
