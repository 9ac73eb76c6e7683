/*
 * Sets up process-wide player state once, through a lazily created singleton. init reads
 * preferences and resources into static fields, loads the LibVLC libraries and configures the
 * image loader. It also registers broadcast receivers for screen, noisy-audio, sleep, notification
 * and phone-state events. The constructor only builds the VLC dialog callbacks and two receivers,
 * so init(context) must run before anything that uses the stored context or executor, such as
 * launchDialog, the sleep toast or startUpnp. The static ad methods start each ad SDK only on the
 * first call that passes the ad check, and report the outcome through a callback posted on the
 * caller's Handler.
 */
package com.kk.xx.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.SimpleArrayMap;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.kk.scan.MediaScanner;
import com.kk.xx.files.FileSelectorStrings;
import com.kk.xx.newplayer.R;
import com.kk.xx.upnp.VideoHttpServer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.videolan.libvlc.Dialog;
import org.videolan.libvlc.LibVLC;
import org.videolan.vlc.util.DialogActivity;

public class AppInitializer {

    /**
     * Values are held weakly, so an entry keeps nothing alive. Once the object is otherwise
     * unreachable, its reference yields null.
     */
    private static SimpleArrayMap<String, WeakReference<Object>> objectCache = new SimpleArrayMap<String, WeakReference<Object>>();

    /**
     * A later put with the same key replaces the earlier entry.
     */
    public static void putObject(String key, Object value) {
        objectCache.put(key, new WeakReference<Object>(value));
    }

    /**
     * Removes the entry while reading it, so each stored object can be taken at most once. Returns
     * null when the key is absent or the object has already been collected.
     */
    public static Object takeObject(String key) {
        WeakReference<Object> weak = objectCache.remove(key);
        return weak != null ? weak.get() : null;
    }

    public static void clearObjects() {
        objectCache.clear();
    }

    /**
     * Appended to the LoginDialog key so each login dialog gets its own map entry: the first is
     * LoginDialog0, the next LoginDialog1.
     */
    private static int dialogCounter;

    private final String tag = "AppInit";

    private ScreenStatusReceiver screenReceiver;
    private BroadcastReceiver noisyReceiver;
    private BroadcastReceiver sleepReceiver;

    /**
     * Holds /mnt until init replaces it with the external storage directory path.
     */
    public static String storagePath = "/mnt";
    public static String[] oldFileNames;
    public static String[] newFileNames;

    public static File appDir;

    public static boolean upnpRunning;

    private VideoHttpServer upnpServer;

    /**
     * Static, so it blocks a second init for the whole process even though init is an instance
     * method.
     */
    private static boolean initialized = false;

    public static boolean isVlcEnabled = false;

    public static String[] soundEn;
    public static String[] soundZh;

    private AppInitializer() {

        // Of the VLC dialog kinds, only error messages and login dialogs are handled, and error
        // messages are only logged. Progress and question dialogs are ignored.
        dialogCallbacks = new Dialog.Callbacks() {

            @Override
            public void onDisplay(Dialog.ErrorMessage errorMessage) {
                Log.w(tag, "ErrorMessage " + errorMessage.getText());
            }

            @Override
            public void onDisplay(Dialog.LoginDialog loginDialog) {
                ActivityLocalNetwork.clicked = true;
                String key = "LoginDialog" + dialogCounter++;
                launchDialog(loginDialog, key);
            }

            @Override
            public void onProgressUpdate(Dialog.ProgressDialog progressDialog) {
            }

            @Override
            public void onDisplay(Dialog.ProgressDialog progressDialog) {
            }

            @Override
            public void onDisplay(Dialog.QuestionDialog questionDialog) {
            }

            @Override
            public void onCanceled(Dialog dialog) {
                // Treats the dialog's context as a DialogFragment to close it. A cancel that
                // arrives with no context does nothing.
                if (dialog != null && dialog.getContext() != null) {
                    ((DialogFragment) dialog.getContext()).dismiss();
                }
            }
        };
        // Pauses playback when the system reports audio becoming noisy, such as when headphones
        // are unplugged, and sets the playback notification to paused. Exceptions are swallowed so
        // a missing or failing video view does not propagate out of onReceive.
        noisyReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                    try {
                        if (ScreenStatusReceiver.videoView != null) {
                            if (ScreenStatusReceiver.videoView.isPlaying()) {
                                ScreenStatusReceiver.videoView.pause();
                                VideoViewLocal.updateNotification(context,
                                        NotificationReceiver.PlaybackAction.PAUSE, null);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        };

        // Fires when the sleep timer ends. It shows a toast, saves the playback position and
        // pauses, then ends the whole process. killProcess normally does not return, and
        // System.exit is the fallback if it does. The inner catches let the process still be ended
        // when the video view is missing.
        sleepReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try{
                    // Uses the context stored by init. If that is still null, the exception lands
                    // in the outer catch and nothing after it runs.
                    Toast.makeText(AppInitializer.this.context, R.string.sleep_time_trigger, Toast.LENGTH_LONG).show();
                    try {
                        ScreenStatusReceiver.videoView.savePosition();
                        ScreenStatusReceiver.videoView.pause();
                    } catch (Throwable ignored) {}
                    try {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } catch (Throwable ignored) {}
                    System.exit(0);
                }catch (Throwable ignored){
                }
            }
        };
    }

    private Dialog.Callbacks dialogCallbacks;

    /**
     * Parks the dialog under its key, then starts DialogActivity with that key as the intent
     * action. FLAG_ACTIVITY_NEW_TASK is needed because the stored context need not be an activity.
     */
    private void launchDialog(Dialog dialog, String key) {
        putObject(key, dialog);
        context.startActivity(new Intent(context, DialogActivity.class).setAction(key).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Registers dialogCallbacks with the given LibVLC instance so its login and error dialogs
     * arrive here. Throwable is caught, so native errors are swallowed too.
     */
    public void setVlcCallbacks(LibVLC vlc) {
        try {
            Dialog.setCallbacks(vlc, dialogCallbacks);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Passing null unregisters this class's callbacks for that LibVLC instance.
     */
    public void clearVlcCallbacks(LibVLC vlc) {
        try {
            Dialog.setCallbacks(vlc, null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * gdtStarted records that a start was requested; gdtInitSuccess keeps the start result for
     * later calls.
     */
    private static boolean gdtStarted = false;
    private static boolean gdtInitSuccess = false;

    /**
     * Every path posts the answer to the handler's thread. It is false at once when the ad check
     * says no ads, otherwise the result of starting the SDK.
     */
    public static void initGdt(Context context, final Handler handler, final SplashActivity.AdCheckCallback callback) {
        if (!VipHelper.shouldShowAd(KKApplication.getInstance())) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    callback.onCheckResult(false);
                    Log.d("", "start gdt1");
                }
            });
            return;
        }

        // Only the first call that passes the ad check starts the SDK. A repeat call made before
        // onStartSuccess or onStartFailed fires posts false, since gdtInitSuccess still holds its
        // default.
        if (!gdtStarted) {
            GlobalSetting.setEnableCollectAppInstallStatus(false);
            gdtStarted = true;
            GDTAdSdk.initWithoutStart(context, "YOUR_GDT_APP_ID");
            GDTAdSdk.start(new GDTAdSdk.OnStartListener() {

                @Override
                public void onStartSuccess() {
                    Log.e("", "g success");
                    gdtInitSuccess = true;
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onCheckResult(true);
                        }

                    });
                }

                @Override
                public void onStartFailed(Exception e) {
                    Log.e("", "g success failed" + e.toString());
                    gdtInitSuccess = false;
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onCheckResult(false);
                        }

                    });
                }
            });
        } else {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    callback.onCheckResult(gdtInitSuccess);
                }
            });
        }
    }

    private static boolean csjStarted = false;

    /**
     * Same contract as initGdt, but synchronized. Later calls read the state from
     * TTAdSdk.isInitSuccess() instead of a stored flag.
     */
    public static synchronized void initCsj(Context context, final Handler handler, final SplashActivity.AdCheckCallback callback) {
        if (!VipHelper.shouldShowAd(KKApplication.getInstance())) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    callback.onCheckResult(false);
                }
            });
            Log.d("", "start csj1");
            return;
        }

        if (!csjStarted) {
            csjStarted = true;
            // Configured with debug on, notifications allowed and single-process mode. The custom
            // controller denies location, audio recording and phone-state access, and leaves the
            // Wi-Fi state decision to the superclass default.
            TTAdSdk.init(context, new TTAdConfig.Builder().appId("YOUR_CSJ_APP_ID")
                    .useTextureView(false).appName(context.getString(com.qq.e.R.string.app_name))
                    .titleBarTheme(1).allowShowNotify(true)
                    .debug(true).directDownloadNetworkType().customController(new TTCustomController() {

                        @Override
                        public boolean isCanUseWifiState() {
                            return super.isCanUseWifiState();
                        }

                        @Override
                        public boolean isCanUseLocation() {
                            return false;
                        }

                        @Override
                        public boolean isCanUsePermissionRecordAudio() {
                            return false;
                        }

                        @Override
                        public boolean isCanUsePhoneState() {
                            return false;
                        }
                    }).supportMultiProcess(false)
                    .build());
            TTAdSdk.start(new TTAdSdk.Callback() {

                @Override
                public void success() {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onCheckResult(true);
                        }
                    });
                }

                @Override
                public void fail(int code, String msg) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onCheckResult(false);
                        }
                    });
                }
            });
        } else {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    callback.onCheckResult(TTAdSdk.isInitSuccess());
                }
            });
        }
    }

    private static AppInitializer instance = null;

    /**
     * Lazily creates the single instance on first use. The instance has no context until init
     * supplies one.
     */
    public static AppInitializer getInstance() {
        if (instance == null) {
            instance = new AppInitializer();
        }
        return instance;
    }

    private Context context;

    private ExecutorService executor;

    /**
     * Runs its setup at most once per process. An exception inside the try block is swallowed and
     * skips every remaining step, and because initialized is already true, later calls return at
     * once without retrying.
     */
    public synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        // Runs before initialized is set and outside the try block, so if it throws, the exception
        // leaves init and a later call tries again.
        Utils.getCachedKey();
        initialized = true;
        this.context = context;
        // Cached thread pool that startUpnp uses to run the HTTP server.
        executor = Executors.newCachedThreadPool();
        // new File only builds the path for the kkplayer folder under external storage; it does
        // not create the folder on disk.
        appDir = new File(Environment.getExternalStorageDirectory(), "kkplayer");
        Log.d(tag, "AppInit");

        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing preference defaults to "0", which by the mapping below sets
            // forceAvformatDemux.
            String value = preferences.getString("key_player_core", "0");
            // A stored value of 1 turns VLC on. Any other value leaves isVlcEnabled as it was,
            // false by default.
            int kkv = Utils.loadkv(context);
            if (kkv == 1) {
                isVlcEnabled = true;
            }
            // "0" and "1" set AppFlags.forceAvformatDemux and "2" clears it. Any other stored
            // value leaves it unchanged.
            if (value.equals("0") || value.equals("1")) {
                AppFlags.forceAvformatDemux = true;
            } else if (value.equals("2")) {
                AppFlags.forceAvformatDemux = false;
            }

            try {
                // If the native libraries fail to load with an Exception, the process exits at
                // once instead of continuing.
                LibVLC.loadLibraries();
            } catch (Exception e) {
                System.exit(0);
            }

            storagePath = Environment.getExternalStorageDirectory().getPath();
            oldFileNames = context.getResources().getStringArray(R.array.refact_file_old_name);
            newFileNames = context.getResources().getStringArray(R.array.refact_file_new_name);
            soundEn = context.getResources().getStringArray(R.array.sound_en);
            soundZh = context.getResources().getStringArray(R.array.sound_zh);

            MainActivity.scanCacheEnabled = preferences.getBoolean("key_scan_cache_mu", false);
            Utils.loadScanFileSize();
            // Cleared first so repeated loads don't keep stale entries. Types are stored
            // upper-cased, for example mkv becomes MKV.
            Utils.videoTypeSet.clear();
            for (String type : Utils.getVideoTypes(context)) {
                Utils.videoTypeSet.add(type.toUpperCase());
            }

            MainActivity.scanAppDataFolders = preferences.getBoolean("key_scan_cache_file_vlc", true);
            MainActivity.appDataPath = MediaScanner.findStorageRoot();
            // When no storage root is found, scanAppDataFolders is forced on regardless of the saved
            // preference.
            if (MainActivity.appDataPath == null) {
                MainActivity.scanAppDataFolders = true;
            }

            initImageLoader(context);
            setFsStrings();
            registerScreenReceiver();
            registerNoisyReceiver();
            onPostInit();
            try {
                // A multicast lock lets the Wi-Fi stack deliver multicast packets to the app. A
                // failure here is only logged, so the remaining registrations still run.
                WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiManager.MulticastLock mcastLock = manager.createMulticastLock("MediaRender");
                if (null != mcastLock) {
                    mcastLock.acquire();
                }
            } catch (Exception e) {
                Log.d("", "error:" + e.toString());
            }
            registerSleepReceiver();
            registerNotificationReceiver();
            registerPhoneStateReceiver();
            onReady();
        } catch (Exception e) {
        }
    }

    private void onPostInit() {

    }

    private void onReady() {

    }

    /**
     * Uses three loader threads and serves the newest request first (LIFO). Only one size per
     * image is kept in memory, with a 50 MiB disk cache (52,428,800 bytes) and a 4 MiB memory
     * cache (4,194,304 bytes).
     */
    public static void initImageLoader(Context context) {
        context.getFileStreamPath("imageCache");
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCacheSize(50 * 1024 * 1024).memoryCacheSize(4 * 1024 * 1024).build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Restarts the server: any running one is stopped first, then a new VideoHttpServer runs on
     * the executor. Before init the executor is null; the exception is swallowed and upnpRunning
     * is not set.
     */
    public synchronized void startUpnp() {
        stopUpnp();
        try {
            upnpServer = new VideoHttpServer();
            executor.execute(upnpServer);
            upnpRunning = true;
        } catch (Exception e) {
        }
    }

    /**
     * On the first call upnpServer is still null. The exception is caught and upnpRunning keeps
     * its value.
     */
    public synchronized void stopUpnp() {
        try {
            upnpServer.stop();
            upnpRunning = false;
        } catch (Exception e) {
        }
    }

    private void registerScreenReceiver() {
        screenReceiver = new ScreenStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(screenReceiver, filter);
    }

    /**
     * Copies localized labels into the static fields of FileSelectorStrings so they follow the
     * device language.
     */
    private void setFsStrings() {
        FileSelectorStrings.selectFile = context.getString(R.string.fs_select_file);
        FileSelectorStrings.selectDir = context.getString(R.string.fs_select_dir);
        FileSelectorStrings.storeInner = context.getString(R.string.fs_store_inner);
        FileSelectorStrings.storeOuter = context.getString(R.string.fs_store_outter);
        FileSelectorStrings.storeUsb = context.getString(R.string.fs_store_usb);
        FileSelectorStrings.storeDevices = context.getString(R.string.fs_store_devices);
    }

    private void registerNoisyReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            context.registerReceiver(noisyReceiver, filter);
        } catch (Exception e) {
        }
    }

    /**
     * The action is app-defined, so only a broadcast with this exact string reaches sleepReceiver
     * and ends the process.
     */
    private void registerSleepReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.xx.new.player.action.ACTION_SLEEP");
        context.registerReceiver(sleepReceiver, filter);
    }

    private void registerNotificationReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.xx.newplayer.NotificationAction");
        context.registerReceiver(new NotificationReceiver(), filter);
    }

    /**
     * The highest priority puts this receiver first for ordered broadcasts. Besides the standard
     * phone-state action, four other action names are matched, all handled by one
     * PhoneStateReceiver.
     */
    private void registerPhoneStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.setPriority(Integer.MAX_VALUE);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction("android.intent.action.PHONE_STATE_2");
        filter.addAction("android.intent.action.PHONE_STATE2");
        filter.addAction("android.intent.action.PHONE_STATE_EXT");
        filter.addAction("android.intent.action.DUAL_PHONE_STATE");
        context.registerReceiver(new PhoneStateReceiver(), filter);
    }
}
