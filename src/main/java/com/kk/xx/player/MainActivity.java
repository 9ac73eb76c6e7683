/*
 * Main screen of a local video player. It gates start-up on storage access, fills its lists from
 * the saved caches or a new MediaScanner run, and shows one ListView as a folder list, one
 * folder's videos, or a flat list of every video. onCreate runs checkStoragePermission, which
 * leads to checkPermissionAndScan and then loadMainContent; that method binds the views, starts
 * the scan or sorts the cached lists, and begins banner and interstitial ad loading. Scanner
 * results are posted to the main-thread handler, which owns folderItems, currentFolderVideos and
 * flatVideos together with the inFolder and flatMode flags that choose the visible list. Long
 * presses, the options menu and the edit bar drive delete, rename, pin, share, encode and casting
 * actions, and several of them rewrite those lists and redraw through updateAfterRename,
 * loadFolder or applyOrder. Lifecycle callbacks record when the app leaves the foreground, and on
 * return that decides between an interstitial and the splash screen.
 */
package com.kk.xx.player;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.kk.browser.FileItem;
import com.kk.browser.FolderHintCache;
import com.kk.browser.ThumbnailCache;
import com.kk.launcher.ExternalAppLauncher;
import com.kk.scan.ExtensionChecker;
import com.kk.scan.VideoCacheDatabase;
import com.kk.scan.FolderCacheDatabase;
import com.kk.scan.MediaScanner;
import com.kk.scan.ScanCallback;
import com.kk.scan.ScanListener;
import com.kk.xx.encode.AesCipher;
import com.kk.xx.encode.FileEncoder;
import com.kk.xx.media.DocumentStore;
import com.kk.xx.media.MediaStoreHelper;
import com.kk.xx.media.MediaItem;
import com.kk.xx.newplayer.R;
import com.player.otg.OtgActivity;
import com.kk.xx.provider.Kprovider;
import com.kk.xx.upnp.DeviceRegistry;
import com.kk.xx.upnp.KxBeyondUpnpService;
import com.kk.xx.upnp.KxDeviceListDialogFragment;
import com.kk.xx.upnp.KxSystemService;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener;
import com.qq.e.comm.util.AdError;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Setting;
import com.yanzhenjie.permission.runtime.PermissionRequest;

import java.io.File;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.swiftp.ServerControlActivity;

/**
 * startScan registers this activity with MediaScanner as both callback and listener, so scan
 * results reach onResultsReady and completion reaches onFilesFound; both post their work to the
 * main-thread handler before touching views or the list fields.
 */
public class MainActivity extends BaseActivity implements ScanListener, ScanCallback {
  public static final String cacheDirName = "0" + File.separator + "20";
  /**
   * Last address accepted by showUrlInputDialog. Because it is static, it prefills the dialog for
   * any later instance in the same process.
   */
  private static String lastUrl = null;
  /**
   * Reread from the key_scan_hide_file preference at the start of every startScan, so a settings
   * change takes effect on the next scan.
   */
  public static boolean scanHiddenFiles;
  public static boolean sharedFlag;
  public static String sharedPath;

  final boolean pendingFlag = false;
  /**
   * False from startScan until onScanFinished runs. While it is false, long press, edit, search
   * and sort are refused with a toast, and the refresh menu item shows its spinner. The cache path
   * in loadMainContent sets it true at once because no scan runs there.
   */
  private boolean scanFinished = false;
  /**
   * True while the selection bar is shown. List taps then toggle row selection instead of opening
   * or playing, and enterEditMode and exitEditMode both return early when the flag already has the
   * wanted value.
   */
  private boolean editMode = false;

  private final String dialogTag = "dialog";
  private final boolean disabledFlag = false;
  /**
   * First visible row of the folder list, recorded when scrolling stops and restored by
   * onBackPressed when the user leaves a folder. openFolderItem overwrites it with the opened
   * folder's index, so Back lands near that folder.
   */
  private int scrollPosition = 0;

  /**
   * The three lists behind the single ListView: folderItems for the folder list,
   * currentFolderVideos for the open folder, and flatVideos for every scanned video. A row
   * position from the adapter indexes whichever list matches the current inFolder and flatMode
   * state, so a list and the adapter's items have to be replaced together through
   * listAdapter.setItems.
   */
  private List<MediaItem> folderItems = new ArrayList<>();
  private List<MediaItem> currentFolderVideos = new ArrayList<>();
  private List<MediaItem> flatVideos = new ArrayList<>();
  private Handler handler = new Handler();
  private MediaItem currentFolder = null;
  /**
   * inFolder selects currentFolderVideos and flatMode selects flatVideos; with both false the
   * folder list is shown. Every transition in this class that sets one of them true sets the other
   * false or leaves it false.
   */
  private boolean inFolder = false;
  private boolean flatMode = false;

  private ListView listView;
  private CustomChildFocusableLayout adContainer;
  private RelativeLayout progressLayout;
  private RelativeLayout noFileLayout;
  private FloatingActionButton addFab;
  private MediaScanner scanner;
  /**
   * Choices made in the order dialog before confirmation. They hold Utils.ORDER_BY_* values rather
   * than row indexes, and only the positive button in showOrderChoice saves them.
   */
  private int folderOrderIndex;
  private int fileOrderIndex;
  /**
   * Assigned by showOrderChoice before the dialog is shown. The positive button acts only when
   * this field is non-null.
   */
  private Dialog orderDialog;
  /**
   * Mirrors the key_enable_video_join preference. bindViews and onStart read it so that the
   * cache-connect button appears only outside document mode.
   */
  private boolean joinEnabled = false;

  /**
   * Loaded in checkPermissionAndScan from key_scan_cache_mu. When it is true and the app is not in
   * document mode, loadMainContent shows the saved folder and video lists instead of scanning.
   */
  public static boolean scanCacheEnabled = false;
  public static boolean scanAppDataFolders;
  public static String appDataPath;
  /**
   * Static, so bindUpnpServices and unbindUpnpServices pass the same connection object to
   * bindService and unbindService whatever Context they are given. On connect it hands the bound
   * service to DeviceRegistry and starts its control point. Any exception is swallowed, including
   * a failed cast of a binder of another type.
   */
  private static ServiceConnection upnpConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      try {
        KxBeyondUpnpService.LocalBinder binder = (KxBeyondUpnpService.LocalBinder) service;
        KxBeyondUpnpService svr = binder.getService();
        DeviceRegistry reg = DeviceRegistry.getInstance();
        reg.setUpnpService(svr);
        reg.startControlPoint();
      } catch (Exception e) {}
    }

    public void onServiceDisconnected(ComponentName arg0) {
      try {
        DeviceRegistry reg = DeviceRegistry.getInstance();
        reg.setUpnpService(null);
      } catch (Exception e) {}
    }
  };

  /**
   * Same pattern as upnpConnection for the second service, except that the registry receives the
   * binder object itself rather than a service taken from it.
   */
  private static ServiceConnection systemConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      try {
        KxSystemService.LocalBinder binder = (KxSystemService.LocalBinder) service;
        DeviceRegistry reg = DeviceRegistry.getInstance();
        reg.setSystemService(binder);
      } catch (Exception e) {}
    }

    public void onServiceDisconnected(ComponentName arg0) {
      try {
        DeviceRegistry reg = DeviceRegistry.getInstance();
        reg.setSystemService(null);
      } catch (Exception e) {}
    }
  };

  private LinearLayout popMenu;
  private Button popCacheConnectButton;
  private AutoCompleteTextView searchText;
  private FilterableListAdapter<String> searchAdapter;

  private com.kk.browser.FileListAdapter listAdapter;

  /**
   * Resolves the pressed row to a File from the list the adapter shows: inFolder is checked first,
   * then flatMode, else the folder list is used. It refuses while a scan runs, since scanner
   * results can still replace those lists. It returns true in every case, so no ordinary click
   * follows the long press.
   */
  private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            if(searchText!=null){
                hideSearch();
            }
            if (!scanFinished) {
              Toast.makeText(MainActivity.this, R.string.scan_press, Toast.LENGTH_LONG).show();

              return true;
            }
            File f = null;
            if (inFolder) {
              f = currentFolderVideos.get(position).getFile();
            } else {
              if (flatMode) {
                f = flatVideos.get(position).getFile();
              } else {
                f = folderItems.get(position).getFile();
              }
            }

            onFileLongClick(MainActivity.this, f, position);
            return true;
        }
  };
  /**
   * Set when the user closes the GDT banner. onRestart then destroys that banner so that a fresh
   * one is built.
   */
  private boolean bannerClosed = false;
  /**
   * Time of the last stop-scan toast. handleStopScanRequest compares against it to detect a second
   * tap within two seconds.
   */
  private long lastStopScanToastTime = 0;
  private Dialog refuseDialog;
  /**
   * Time startScan last ran; calls made within 2000 ms of it are ignored.
   */
  private long lastRefreshTime = 0;
  /**
   * Static flag set after the user is sent to the all-files-access settings page. The next onStart
   * clears it and checks access again, because startActivity returns no result from that page.
   */
  private static boolean pendingPermissionRecheck = false;
  /**
   * -1 means there has been no Back press yet, so the first press on the top level always falls
   * into the toast branch.
   */
  private long lastBackPressTime = -1;
  /**
   * Set at the start of loadMainContent. Every path that could call it again checks this flag
   * first, so the main layout and the scan are set up once per activity instance. Several menu
   * items also refuse to act until it is set.
   */
  private boolean scanReady = false;
  /**
   * Counts permission results that still leave storage unreadable. The third such result shows the
   * settings dialog. After two have been counted, requestPermissions no longer shows its
   * explanatory hint.
   */
  private int permissionDeniedCount = 0;
  /**
   * leftForeground and leftForegroundTime record that the app went to the background. onStop sets
   * them when no foreground process of this app remains, and the Home key receiver sets them too.
   * onRestart consumes them to choose between an interstitial and the splash screen.
   */
  private boolean leftForeground = false;
  private long leftForegroundTime = -1;

  /**
   * Runs on the next turn of the main loop. It reloads the scan settings and the video extension
   * set, then stops at a blocking dialog if the refuse count exceeds four on a restricted network.
   * Otherwise it initialises the app and either loads the main content when storage access is
   * present, or replaces the whole window with a hint that asks for permission on long press.
   */
  private void checkPermissionAndScan() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // Read here, before loadMainContent, because that method chooses between cached lists and
        // a fresh scan from this value.
        scanCacheEnabled = prefs.getBoolean("key_scan_cache_mu", false);

        Utils.loadScanFileSize();

        // Extensions are stored upper-cased, so a configured "mkv" becomes "MKV". Clearing the set
        // first drops types that were removed since the last load.
        Utils.videoTypeSet.clear();
        for(String item : Utils.getVideoTypes(MainActivity.this)){
          Utils.videoTypeSet.add(item.toUpperCase());
        }

        int refuseTimes = Utils.getRefuseTimes(MainActivity.this);
        // For example, with a refuse count of 5 on a restricted network, the dialog shows its
        // message followed by 5 and dismissing it finishes the activity. Nothing below this point
        // runs, so no layout is set.
        if (refuseTimes > 4 && NetHelper.isRestricted(MainActivity.this)) {
          showRefusedDialog(refuseTimes);
          return;
        }
        AppInitializer.getInstance().init(KKApplication.getInstance());
        Log.d("","isNetworkUp:"+Utils.isNetworkConnected(MainActivity.this));

        updateTitle();
        try {
          // Uses reflection to set the private sHasPermanentMenuKey field of ViewConfiguration to
          // false, so devices with a hardware menu key still show the action bar's overflow
          // button. Any failure, such as the field not existing, is ignored and leaves the default
          // behaviour.
          ViewConfiguration config = ViewConfiguration.get(MainActivity.this);
          Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
          if (menuKeyField != null) {
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
          }
        } catch (Exception ex) {
          // Ignore
        }


        // Either an all-files grant or the splash screen's storage check is enough. The load is
        // posted again and guarded by scanReady because onRestart and the permission callbacks can
        // also start it.
        if (Utils.isAllFilesAccessGranted() || SplashActivity.checkStoragePermission()) {
          MainActivity.this.handler.post(new Runnable() {
            @Override
            public void run() {
              if(!scanReady) {
                loadMainContent();
              }
            }
          });
        } else {
          // Without access the activity shows only this centred text view. loadMainContent and
          // bindViews do not run, so the view fields they set stay null until access is granted
          // later.
          LinearLayout layout = new LinearLayout(MainActivity.this);
          ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT);
          layout.setLayoutParams(layoutParams);
          layout.setOrientation(LinearLayout.VERTICAL);
          layout.setGravity(Gravity.CENTER);

          LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT);
          TextView tv = new TextView(MainActivity.this);
          tv.setLayoutParams(tvParams);
          tv.setGravity(Gravity.CENTER);
          tv.setText(R.string.permission_button_hint);
          tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
          tv.setPadding(100, 20, 100, 40);
          tv.setTextColor(getResources().getColor(android.R.color.holo_red_light));
          tv.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));
          layout.addView(tv);
          tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
              // The runtime permission request is triggered by a long press, not by a tap.
              requestPermissions();

              return true;
            }
          });

          setContentView(layout);
        }
      }
    });
  }

  /**
   * Unbinds first so that repeated calls do not stack a second binding on the same connection
   * objects. Failures in either step, such as unbinding a connection that was never bound, are
   * ignored.
   */
  public static void bindUpnpServices(Context ctx) {
    try {
      unbindUpnpServices(ctx);
      ctx.bindService(new Intent(ctx, KxBeyondUpnpService.class), upnpConnection, Context.BIND_AUTO_CREATE);
      ctx.bindService(new Intent(ctx, KxSystemService.class), systemConnection, Context.BIND_AUTO_CREATE);
    } catch (Throwable e) {
      // Ignore.
    }
  }

  public static void unbindUpnpServices(Context ctx) {
    try {
      ctx.unbindService(upnpConnection);
      ctx.unbindService(systemConnection);
    } catch (Throwable e) {
      // Ignore.
    }
  }

  /**
   * Builds the main screen once. It sets the layout, binds the views, fills the list from the
   * saved caches or from a new scan, may show the rating prompt, and starts the banner and
   * start-up interstitial ads. Every caller checks storage access before calling it.
   */
  private void loadMainContent() {
    if (Utils.isAdAllowed(System.currentTimeMillis())) {
      Utils.setScanning(true);
    }

    // Set before setContentView, so a duplicate call that was posted earlier and runs later sees
    // the flag and skips the rebuild.
    scanReady = true;
    setContentView(R.layout.activity_main);

    bindViews();

    PreferenceManager.getDefaultSharedPreferences(this);

    // if cache enabled.
    if (scanCacheEnabled && !Utils.isDocumentMode()) {
      // The cached lists count as a finished scan, which makes editing and sorting available at
      // once. If either cache is missing or empty, the code falls back to a full scan, and
      // startScan clears the flag again.
      scanFinished = true;

      ArrayList<File> folderCaches = MediaScanner.loadCachedFolders(this);
      ArrayList<File> videoCaches = MediaScanner.loadCachedVideos(this);
      if (videoCaches == null || videoCaches.size() <= 0 ||
          folderCaches == null || folderCaches.size() <= 0) {
        startScan();
      } else {
        int videoOrder = Utils.getFileOrder();
        int folderOrder = Utils.getFolderOrder();

        // Folders have no size order in this branch: ORDER_BY_SIZE sorts them by name, as
        // applyOrder also does.
        if (folderOrder == Utils.ORDER_BY_NAME ||
            folderOrder == Utils.ORDER_BY_SIZE) {
          Utils.sortByName(folderCaches);
        } else if (folderOrder == Utils.ORDER_BY_DATE) {
          Utils.sortByDate(folderCaches);
        }
        if (videoOrder == Utils.ORDER_BY_NAME) {
          Utils.sortByName(videoCaches);
        } else if (videoOrder == Utils.ORDER_BY_SIZE) {
          Utils.sortBySize(videoCaches);
        } else if (videoOrder == Utils.ORDER_BY_DATE) {
          Utils.sortByDate(videoCaches);
        }

        // Called here directly rather than by the scanner. onResultsReady still posts its list
        // update to the handler, so the menu refresh posted next runs after the lists are set.
        onResultsReady(MediaScanner.toMediaItems(folderCaches),
            MediaScanner.toMediaItems(videoCaches));
        handler.post(new Runnable() {
          @Override
          public void run() {
            ActivityCompat.invalidateOptionsMenu(MainActivity.this);
          }
        });

      }
    } else {
      startScan();
    }
    Utils.initUmengConfig(this);

    // The automatic rating prompt needs auto feedback to be on, the ad-interval check to pass and
    // the feature switch to be on. showRatingDialog turns auto feedback off as it opens, and this
    // check reads that setting.
    if (Utils.isAutoFeedback(this) && Utils.checkAdInterval(this, System.currentTimeMillis())) {
      if (Utils.isFeatureEnabled()) {
        showRatingDialog(this, true, false);
      }
    }

    // When ads are allowed, non-VIP users get one banner network, chosen by Utils.isShowBanner;
    // the other network is the fallback after a no-ad answer. A start mode of 1 or 2 also requests
    // one interstitial, either the GDT kind or the full-screen video kind.
    if (!Utils.isAdDisabled()) {
      adReady = false; // the first network's no-ad answer tries the other once
      if (!Utils.isVip(this)) { // show banner.
        if (Utils.isShowBanner(this)) {
          loadGdtBanner(false);
        } else {
          loadCsjBanner();
        }
      }

      if (!Utils.isVip(this)) {
        int startMode = Utils.getAdStartMode(this);
        if (startMode == 1 || startMode == 2) {
          if (Utils.isShowGdtInsert(this)) {
            showGdtInterstitial();
          } else {
            showFullScreenVideoAd();
          }
        }
      }
    } else {
      // Here true means no fallback is pending, so a late no-ad callback loads nothing.
      adReady = true;

      if (!Utils.isVip(this)) {
        Utils.onAdDisabled();
      }
    }

    Utils.fetchNetworkTime(KKApplication.getInstance());
    AppMonitor.start(this, handler);
  }

  /**
   * Prompts for an update only when both version codes are positive and the latest is higher. For
   * example, latest 42 against installed 40 prompts, while a latest of 0 never does. It runs from
   * every onStart.
   */
  private void checkAppVersion() {
    int latestVersion = Utils.getLatestVersionCode(this);
    int installedVersion = Utils.getAppVersionCode(this);
    if (latestVersion > 0 && installedVersion > 0 && latestVersion > installedVersion) {
      showVersionTooOld(this);
    }
  }

  /**
   * Inside a folder, the title is the document title in document mode and otherwise a
   * storage-aware name built from the folder's File. The folder list and the flat list both use
   * the app title.
   */
  private void updateTitle() {
    if (inFolder) {
      if (currentFolder != null) {
        if (Utils.isDocumentMode()) {
          setTitle(currentFolder.getTitle());
        } else {
          setTitle(Utils.getStorageName(currentFolder.getFile(), currentFolder.getFile().getName()));
        }
      }
    } else {
      setTitle(getString(R.string.app_title));
    }
  }

  /**
   * Looks up every view in the main layout and wires their listeners. It runs once, from
   * loadMainContent after setContentView, and the adapter it creates is the one that all later
   * list updates use.
   */
  private void bindViews(){
      searchText = findViewById(R.id.autoTextView);
      refreshSearchAdapter();
      searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                  long arg3) {
            // The dropdown shows a filtered subset, so its position is mapped back to the
            // unfiltered name list. That list follows flatVideos order because
            // refreshSearchAdapter builds it from flatVideos; for example, the third match of a
            // filter may be entry 17 of flatVideos.
            int realPos = searchAdapter.getOriginalPosition(position);
            MediaItem currentItem = flatVideos.get(realPos);
            openFolderItem(currentItem);

          }
      });
      searchText.setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {
          @Override
          public void onDismiss() {

          }
      });

      addFab = findViewById(R.id.fab);
      addFab.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
              if(searchText!=null){
                  hideSearch();
              }
              playLastVideo();
          }
      });


      // popCacheConnectButton and cacheConnectButton are looked up with the same id, so they are
      // the same button: one reference sets its visibility, the other its click handling and
      // enabled state.
      popCacheConnectButton = findViewById(R.id.action_cache_connect);
      popMenu = findViewById(R.id.pop_menu);
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      joinEnabled = prefs.getBoolean("key_enable_video_join",
          false);

      // Joining is offered only when the preference is on and the app is not in document mode.
      // onStart repeats this check, so a settings change shows when the user returns.
      if (joinEnabled && !Utils.isDocumentMode()) {
        popCacheConnectButton.setVisibility(View.VISIBLE);
      } else {
        popCacheConnectButton.setVisibility(View.GONE);
      }       
      selectButton = findViewById(R.id.action_select);
      selectButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
          toggleSelectAll();
        }
      });
      
      deleteButton = findViewById(R.id.action_del);
      deleteButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
          deleteSelected();
        }
      });

      cacheConnectButton = findViewById(R.id.action_cache_connect);
      cacheConnectButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
          cacheConnectSelected();
        }
      });

      encryptionButton = findViewById(R.id.action_encryption);
      encryptionButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
          showEncryptHint(MainActivity.this);
        }
      });

      noFileLayout = findViewById(R.id.noFile);
      noFileLayout.setVisibility(View.INVISIBLE);

      // progress dialog.
      progressDialog = new ProgressDialog(this);
      // Non-cancelable, so the user cannot close it while deleteFilesAsync runs; that method shows
      // and dismisses it through the handler.
      progressDialog.setCancelable(false);

      adContainer = findViewById(R.id.laout_ad);
      listView = findViewById(R.id.listview);
      // Only the idle state of the folder list is recorded, so scrolling inside a folder or in the
      // flat list never changes where Back returns to.
      listView.setOnScrollListener(new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
          if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (!inFolder && !flatMode) {
              scrollPosition = listView.getFirstVisiblePosition();
            }
          }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        }
      });

      listView.setOnItemLongClickListener(itemLongClickListener);
      // Starts in VIDEO view mode. startScan and onResultsReady switch it to the folder or video
      // mode that matches the list being shown.
      listAdapter = new com.kk.browser.FileListAdapter(this, com.kk.browser.FileListAdapter.ViewMode.VIDEO, true);
      listView.setAdapter(listAdapter);

      progressLayout = findViewById(R.id.progressBar);
      progressLayout.setVisibility(View.VISIBLE);

      noFileLayout = findViewById(R.id.noFile);
      noFileLayout.setVisibility(View.INVISIBLE);

      // In edit mode a tap only toggles the row's selection, and the action buttons are enabled
      // while at least one row is selected. Otherwise a tap plays the video in a folder or in the
      // flat list, or opens the tapped folder from the folder list.
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
              if(searchText!=null){
                  hideSearch();
              }
        if (editMode) {
          listAdapter.setSelected(position, !listAdapter.isSelected(position));
          if (!listAdapter.isNoneSelected()) {
            deleteButton.setEnabled(true);
            cacheConnectButton.setEnabled(true);
            encryptionButton.setEnabled(true);
          } else {
            deleteButton.setEnabled(false);
            cacheConnectButton.setEnabled(false);
            encryptionButton.setEnabled(false);
          }
          return;
        }
        if (inFolder || flatMode) {
          playVideo(position);
        } else {
          // The order matters: inFolder is set before loading so later handlers index
          // currentFolderVideos, and currentFolder is set before updateTitle reads it.
          inFolder = true;
          File f = folderItems.get(position).getFile();
          loadFolder(f);
          currentFolder = new MediaItem(f);
          updateTitle();
        }
      }
    });
  }

  /**
   * Rebuilds currentFolderVideos by listing the folder again through scanVideos rather than
   * reading the scan results, so files added or removed since the scan show up. Rows are labelled
   * with the display name in document mode and with the file name otherwise, and the list then
   * jumps back to the top.
   */
  private void loadFolder(File folder) {
    currentFolderVideos = scanVideos(folder);

    long t = System.currentTimeMillis();
    ArrayList<FileItem> items = new ArrayList<FileItem>();
    for (int i = 0; i < currentFolderVideos.size(); i++) {
      if (Utils.isDocumentMode()) {
        items.add(new FileItem(currentFolderVideos.get(i).getDisplayName(), null, currentFolderVideos.get(i)));
      } else {
        items.add(new FileItem(currentFolderVideos.get(i).getFile().getName(), null, currentFolderVideos.get(i)));
      }
    }
    listAdapter.setItems(items, com.kk.browser.FileListAdapter.ViewMode.VIDEO);
    listAdapter.notifyDataSetChanged();
    resetListSelection();
    Log.d("","TIME:::start4:"+(System.currentTimeMillis()-t));
  }

  /**
   * Setting the adapter again and selecting row 0 scrolls the list to the top. An empty list is
   * left unchanged.
   */
  private void resetListSelection() {
    if (listView.getAdapter().getCount() > 0) {
      listView.setAdapter(listAdapter);
      listView.setSelection(0);
    }
  }

  /**
   * Static, so it can be called without an instance. In document mode the listing comes from
   * DocumentStore. Otherwise it keeps only direct children that reach Utils.fileSizeLimit in
   * bytes, are not directories, have a dot in the name and pass ExtensionChecker.isVideoExtension;
   * subfolders are not searched. If listFiles returns null, as for an unreadable folder, the list
   * is empty. The result is sorted by the saved file order.
   */
  public static ArrayList<MediaItem> scanVideos(File folder) {
    long t = System.currentTimeMillis();
    Log.d("","TIME:::start:"+t);
    ArrayList<MediaItem> videos = new ArrayList<MediaItem>();
    if (Utils.isDocumentMode()) {
      videos = DocumentStore.listMedia(KKApplication.getInstance(),
          folder);
    } else {
      File[] files = folder.listFiles();
      Log.d("","TIME:::start1:"+(System.currentTimeMillis()-t)+","+(files != null ? files.length : 0));
      if (files != null) {
        for (File file : files) {
          // The size check runs first, on every entry including directories, so small files are
          // dropped before any name parsing.
          if (file.length() < Utils.fileSizeLimit) {
            continue;
          }
          String fileName = file.getName();
          int dotPos = fileName.lastIndexOf('.');
          // The extension keeps its dot, so "clip.mp4" gives ".mp4"; a name without a dot, such as
          // "README", is skipped.
          if (dotPos != -1 && !file.isDirectory()) {
            String ext = fileName.substring(dotPos);

            if (ExtensionChecker.isVideoExtension(ext)) {
              videos.add(new MediaItem(file));
            }
          }
        }
      }
    }

    Log.d("","TIME:::start2:"+(System.currentTimeMillis()-t));
    int order = Utils.getFileOrder();
    if (order == Utils.ORDER_BY_NAME) {
      Utils.sortByName(videos);
    } else if (order == Utils.ORDER_BY_SIZE) {
      Utils.sortBySize(videos);
    } else if (order == Utils.ORDER_BY_DATE) {
      Utils.sortByDate(videos);
    }
    Log.d("","TIME:::start3:"+(System.currentTimeMillis()-t));
    return videos;
  }

  /**
   * position must index flatVideos in flat mode and currentFolderVideos otherwise, matching the
   * visible list. A file that is neither on disk nor reachable as a document gives a toast and no
   * playback. Document paths are passed as stored, and files are passed as absolute paths.
   */
  private void playVideo(int position) {
    Intent i = new Intent(this, VideoViewLocal.class);

    if (flatMode) {
      if (!flatVideos.get(position).getFile().exists() &&
          (!Utils.isDocumentMode() ||
              !DocumentStore.isAccessible(flatVideos.get(position).getFile().getPath()))) {
        Toast.makeText(this, R.string.vidio_file_not_exist, Toast.LENGTH_LONG).show();
        return;
      }
      if (Utils.isDocumentMode()) {
        i.putExtra("data.Extra.path", flatVideos.get(position).getFile().getPath());
      } else {
        i.putExtra("data.Extra.path", flatVideos.get(position).getFile().getAbsolutePath());
      }
    } else {
      if (!currentFolderVideos.get(position).getFile().exists() &&
          (!Utils.isDocumentMode() ||
              !DocumentStore.isAccessible(currentFolderVideos.get(position).getFile().getPath()))) {
        Toast.makeText(this, R.string.vidio_file_not_exist, Toast.LENGTH_LONG).show();
        return;
      }
      if (Utils.isDocumentMode()) {
        i.putExtra("data.Extra.path", currentFolderVideos.get(position).getFile().getPath());
      } else {
        i.putExtra("data.Extra.path", currentFolderVideos.get(position).getFile().getAbsolutePath());
      }
    }
    startActivity(i);
  }

  private void openFileManager() {
    final Intent i = new Intent(this, FileManagerActivity.class);
    startActivity(i);
  }

  /** Set in onDestroy; ad callbacks that answer later build and keep no ad for this screen. */
  private boolean destroyed = false;

  /**
   * destroyed is set before anything else so that ad callbacks already in flight see it. Each ad
   * object is released inside its own try block, so a failure in one does not stop the others.
   */
  @Override
  protected void onDestroy() {
    destroyed = true;
    try {
      bannerAd.destroy();
    } catch (Throwable e) {
    }
    bannerAd = null;
    try {
      if (expressAd != null) {
        expressAd.destroy();
      }
    } catch (Exception e) {
    }
    expressAd = null;
    super.onDestroy();
    fullScreenAd = null;
    try {
      if (interstitialAd != null) {
        interstitialAd.destroy();
        interstitialAd = null;
      }
    } catch (Exception e) {
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * When the user returns, this retries the main content if permission arrived in the meantime,
   * replaces a banner the user closed, and reloads banners. If the app had been in the background,
   * it then chooses between an interstitial and the splash screen.
   */
  @Override
  protected void onRestart() {
    if(!scanReady && SplashActivity.checkStoragePermission()){
      handler.post(new Runnable() {
        @Override
        public void run() {
          if(!scanReady) {
            loadMainContent();
          }
        }
      });
    }

    // A closed banner is destroyed and dropped, so the next loadGdtBanner builds a new view
    // instead of reloading the closed one.
    if (bannerAd != null && bannerClosed) {
      try {
        bannerAd.destroy();
      } catch (Throwable e) {
      }

      bannerAd = null;
      bannerClosed = false;
    }

    if (!Utils.isAdDisabled()) {
      adReady = false; // the first network's no-ad answer tries the other once

      if (!Utils.isVip(this)) { // show banner.
        if (Utils.isShowBanner(this)) {
          loadGdtBanner(false);
        } else {
          loadCsjBanner();
        }
      }
    } else {
      adReady = true;
      if (!Utils.isVip(this)) {
        Utils.onAdDisabled();
      }
    }
    super.onRestart();

    // leftForeground is cleared before the decision, so each trip to the background is handled
    // once.
    if (leftForeground) {
      leftForeground = false;

      try {
        if (leftForegroundTime != -1) {
          Log.d("", "WWWWWWWW:will start SplashActivity:" + SplashActivity.isVisible);
          int leftTime = Utils.getInsertAdTime(this);
          // Compares the time away with Utils.getInsertAdTime, read in seconds. With a setting of
          // 30, an absence of 45000 ms exceeds 30000 and requests an interstitial, while 20000 ms,
          // or a setting of zero or less, falls through to the splash branch.
          if (leftTime > 0 &&
              (System.currentTimeMillis() - leftForegroundTime) > leftTime * 1000) {
            if (Utils.isAdAllowed(System.currentTimeMillis())) {
              if (!Utils.isVip(this)) {
                if (Utils.isShowGdtInsert(this)) {
                  showGdtInterstitial();
                } else {
                  showFullScreenVideoAd();
                }
              }
            }
          } else {
            // The splash screen starts only for non-VIP users, only when it is not already
            // visible, only when no interstitial is on screen, and only when Utils.isShowRsAd
            // allows it. The extra tells it that the request came from this activity.
            if (!Utils.isVip(this) && !SplashActivity.isVisible && !interstitialShowing
                && Utils.isShowRsAd(this)){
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
   * Any permission hint left over from requestPermissions is dismissed when the activity comes
   * back to the front.
   */
  @Override
  protected void onResume() {
    super.onResume();
    dismissPermissionHint();
  }

  /**
   * A new receiver is created by every registerHomeReceiver call in onStart and is unregistered in
   * onStop.
   */
  private HomeWatcherReceiver homeReceiver = null;

  @Override
  protected void onStart() {
    super.onStart();

    // Set when the user went to the all-files settings page. On return, granted access goes
    // straight on to loading, while missing access shows the storage dialog again.
    if (pendingPermissionRecheck) {
      pendingPermissionRecheck = false;

      if (hasAllFilesAccess()) {
        checkPermissionAndScan();
      } else {
        checkStoragePermission(this);
      }
    }

    try {
      registerHomeReceiver();
    } catch (Exception e) {

    }
    if (Utils.getCheckFlag(this) == 1) {
      Utils.loadkv(this);
    }

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    joinEnabled = prefs.getBoolean("key_enable_video_join",
        false);

    if (joinEnabled && !Utils.isDocumentMode()) {
      if (popCacheConnectButton != null) {
        popCacheConnectButton.setVisibility(View.VISIBLE);
      }
    } else {
      if (popCacheConnectButton != null) {
        popCacheConnectButton.setVisibility(View.GONE);
      }
    }

    checkAppVersion();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Marks the app as backgrounded only if it is not already marked, so an earlier Home-key
    // timestamp is kept, and only when no foreground process of this app is found. When this
    // activity stops because another activity of the app covers it, the flag stays clear.
    if (!leftForeground &&
        !isAppForeground()) {
      leftForeground = true;
      leftForegroundTime = System.currentTimeMillis();
    }

    // Unregistering can throw if registration failed in onStart; the exception is ignored.
    if (homeReceiver != null) {
      try {
        unregisterReceiver(homeReceiver);
      } catch (Exception e) {

      }
    }
  }

  /**
   * Fallback guard for the two banner networks: false means the first no-ad answer may still try
   * the other network. Whichever no-ad callback runs first sets it true, so a second failure ends
   * the chain. For example, GDT fails, sets it true and loads CSJ; if CSJ then fails too, nothing
   * more is loaded.
   */
  private boolean adReady = true;
  /**
   * Loads the GDT banner into adContainer once the SDK reports ready. An existing banner view is
   * reloaded; otherwise a new one is built with the top or regular slot id. Nothing happens when
   * ads are turned off, when the SDK is not ready, after destruction, or before the layout has
   * been bound.
   */
  private void loadGdtBanner(final boolean top) {
    if (!AppMonitor.isAdEnabled(KKApplication.getInstance())) {
      return;
    }
    AppInitializer.initGdt(getApplicationContext(), handler, new SplashActivity.AdCheckCallback() {
      public void onCheckResult(boolean ready) {
        if (!ready || destroyed) {
          return;
        }

        if (adContainer == null) {
          return;
        }

        if (bannerAd != null) {
          bannerAd.loadAD();
          return;
        }
        UnifiedBannerADListener bannerListener = new UnifiedBannerADListener() {
          @Override
          public void onNoAD(AdError adError) {
            Log.d("", "kkk:gdt no ad");
            handler.post(new Runnable() {
              @Override
              public void run() {
                if (!adReady) {
                  adReady = true;
                  if (!Utils.isAdDisabled() && !Utils.isCsjDisabled()) {
                    loadCsjBanner();
                  }
                }
              }
            });
          }

          @Override
          public void onADReceive() {
            // A delivered ad resets the refuse count, which checkPermissionAndScan compares
            // against 4.
            Utils.setRefuseTimes(KKApplication.getInstance(), 0);

            // The view is added only while bannerAd is still set. onDestroy clears the field, so a
            // delivery that arrives after destruction adds nothing.
            if (bannerAd != null) {
              adContainer.removeAllViews();
              adContainer.addView(bannerAd);
              adContainer.setVisibility(View.VISIBLE);
              bannerAd.setDownloadConfirmListener(SplashActivity.downloadConfirmListener);
            }
          }

          @Override
          public void onADExposure() {
          }

          @Override
          public void onADClosed() {
            bannerClosed = true;
          }

          @Override
          public void onADClicked() {

          }

          @Override
          public void onADLeftApplication() {
          }
        };
        if (top) {
          bannerAd = new UnifiedBannerView(MainActivity.this, "YOUR_GDT_TOP_BANNER_ID",
              bannerListener);
        } else {
          bannerAd = new UnifiedBannerView(MainActivity.this,
              "YOUR_GDT_BANNER_ID",
              bannerListener);
        }
        bannerAd.setRefresh(0);
        bannerAd.loadAD();
      }
    });
  }

  /**
   * The found files are not used here. Completion is handled by onScanFinished, and the lists
   * themselves arrive through onResultsReady.
   */
  @Override
  public void onFilesFound(ArrayList<MediaItem> files) {
    onScanFinished();
  }

  /**
   * Also used by the stop-scan dialog. On the main thread it marks the scan finished, calls
   * requestScan on the current scanner, records the scan through Utils.markScanned, refreshes the
   * menu so the spinner becomes the refresh icon again, and shows a toast.
   */
  private void onScanFinished() {
    handler.post(new Runnable() {
      public void run() {
        scanFinished = true;
        if (scanner != null) {
          scanner.requestScan();
        }
        Utils.markScanned(MainActivity.this);
        ActivityCompat.invalidateOptionsMenu(MainActivity.this);
        Toast.makeText(MainActivity.this, R.string.update_video_finish, Toast.LENGTH_LONG).show();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  /**
   * Rebuilt after each invalidateOptionsMenu call. The refresh item becomes a clickable spinner
   * while a scan runs, the mode item names the mode a tap switches to, and items that are
   * unavailable without the feature switch or in document mode are removed.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu){
    if (scanFinished) {
      updateRefreshMenuItem(false, menu);
    } else {
      updateRefreshMenuItem(true, menu);
    }
    if (flatMode) {
      menu.findItem(R.id.show_mode).setTitle(R.string.show_as_floder_list);
    } else {
      menu.findItem(R.id.show_mode).setTitle(R.string.show_as_video_list);
    }
    if (!Utils.isFeatureEnabled()) {
      menu.removeItem(R.id.share);
      menu.removeItem(R.id.note);
    }
    if (Utils.isDocumentMode()) {
      menu.removeItem(R.id.edit);
      menu.removeItem(R.id.open_local);
      menu.removeItem(R.id.open_encode);
      menu.removeItem(R.id.ftp);
    }
    menu.removeItem(R.id.open_live);

      menu.removeItem(R.id.ban_quan);

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The first tap during a scan only shows a toast; a second tap within 2000 ms opens the stop
   * dialog. For example, taps at 0 ms and 1500 ms open it, while taps at 0 ms and 2500 ms give two
   * toasts.
   */
  private void handleStopScanRequest() {
    if (System.currentTimeMillis() - lastStopScanToastTime > 2000) {
      Toast.makeText(MainActivity.this, getString(R.string.stopscan_toast),
          Toast.LENGTH_SHORT).show();
      lastStopScanToastTime = System.currentTimeMillis();
    } else {
      showStopScanDialog(MainActivity.this);
    }
  }

  /**
   * Every menu choice except search closes the search box, and every choice except Home leaves
   * edit mode first. Most items that open other screens or dialogs are refused with a toast until
   * scanReady is set.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    AppMonitor.onUserAction();
    if(searchText!=null && item.getItemId() != R.id.menu_search){
        hideSearch();
    }
    boolean oldEditStatus = editMode;
    if (item.getItemId() != android.R.id.home) {
      exitEditMode();
    }
    // Works as a toggle: if edit mode was on, the exit above has already closed it and the item
    // returns. Otherwise editing starts only after a finished scan and only when the visible list
    // is not empty.
    if (item.getItemId() == R.id.edit) {
      if (oldEditStatus) {
        return true;
      }
      boolean inFolderNow = inFolder;
      if (!scanFinished) {
        Toast.makeText(this, R.string.can_not_edit_be_scaning, Toast.LENGTH_LONG).show();
      } else if (inFolderNow) {
        if (currentFolderVideos.size() > 0) {
          enterEditMode();
        }
      } else {
        if (flatMode) {
          if (flatVideos.size() > 0) {
            enterEditMode();
          }
        } else {
          if (folderItems.size() > 0) {
            enterEditMode();
          }
        }
      }
      return true;
    } else if(item.getItemId() == R.id.open_live) {
      try { 
        Intent it = new Intent(); 
        it.setAction("android.intent.action.VIEW"); 
        it.setData(Uri.parse("http://m.v.6.cn/?src=YOUR_SOURCE_ID")); 
        startActivity(it); 
      } catch (Exception e) {
          Toast.makeText(this, R.string.open_url_error, Toast.LENGTH_LONG).show();
      } 

      return true;
    } else if(item.getItemId() == R.id.menu_search){
      // Search lists names from flatVideos, so it waits for a finished scan. The adapter is
      // rebuilt before the box is shown, so dropdown positions match the current flatVideos.
      if(!scanFinished) {
        Toast.makeText(this, R.string.scan, Toast.LENGTH_SHORT).show();
        return true;
      }
      refreshSearchAdapter();
      if(searchText != null && searchText.getVisibility() == View.VISIBLE){
        hideSearch();
      }else{
        if(searchText!=null && searchText.getVisibility() == View.GONE){
          searchText.setText("");
          searchText.setVisibility(View.VISIBLE);
          searchText.requestFocus();
        }
      }
      return true;
    }else if (item.getItemId() == R.id.open_history) {
      if (com.kk.xx.history.HistoryManager.getHistory(this).size() == 0) {
        Toast.makeText(this, R.string.no_history, Toast.LENGTH_SHORT).show();
      } else {
        Intent ii = new Intent(this, PlayHistoryActivity.class);
        startActivity(ii);
      }
      return true;
    }else if (item.getItemId() == R.id.refresh) {
      // With altStyle true, requestStoragePermission runs the callback at once when access is
      // present or the tip has been turned off; otherwise it runs after the dialog's continue or
      // do-not-show button. The rescan is skipped while a scan is still running.
      requestStoragePermission(this, true, new ActionCallback() {
        public void onAction() {
          handler.post(new Runnable() {
            public void run() {
              if (scanFinished) {
                if (!Utils.isDocumentMode()) {
                  Toast.makeText(MainActivity.this, R.string.update_video_start,
                      Toast.LENGTH_LONG).show();
                }
                startScan();
              }
            }
          });
        }
      });

      return true;
    } else if (item.getItemId() == R.id.open_local) {
      if (!scanReady) {
        Toast.makeText(MainActivity.this, R.string.scan, Toast.LENGTH_LONG).show();
        return true;
      }

      // The dialog opens only when requestStoragePermission returns false, meaning all-files
      // access is already present; otherwise its storage dialog is shown instead.
      if (!requestStoragePermission(this, false, null)) {
        showOpenLocalDialog();
      }
      return true;
      } else if (item.getItemId() == R.id.help) {
        Intent i = new Intent(this, About.class);
        startActivity(i);
        return true;
      } else if (item.getItemId() == R.id.feedback) {
        promptRate(this);
        return true;
      } else if (item.getItemId() == R.id.share) {
        if (!scanReady) {
          Toast.makeText(MainActivity.this, R.string.scan, Toast.LENGTH_LONG).show();
          return true;
        }

        if (Utils.isDocumentMode()) {
          shareAppLink(this);
        } else {
          showShareDialog();
        }
        return true;
      } else if (item.getItemId() == R.id.ftp) {
        if (!scanReady) {
          Toast.makeText(MainActivity.this, R.string.scan, Toast.LENGTH_LONG).show();
          return true;
        }

        Utils.checkNotifyPermission(new Utils.NotifyCallback() {
          @Override
          public void onDone() {
            Intent intent = new Intent(MainActivity.this, ServerControlActivity.class);
            startActivity(intent);
          }

          @Override
          public void onSettingsOpened() {

          }
        }, this);

        return true;
      } else if (item.getItemId() == R.id.open_encode) {
        if (!scanReady) {
          Toast.makeText(MainActivity.this, R.string.scan, Toast.LENGTH_LONG).show();
          return true;
        }

        // With no stored password the user sets one first. Either path ends in the encoded-files
        // screen on success, because isEncode is true.
        if (Utils.getPasswd(this) == null) {
          showSetPasswordHint(true, null);
        } else {
          showPasswordLogin(this, true, null);
        }
        return true;
      } else if (item.getItemId() == R.id.open_shot_screen) {
        if (!scanReady) {
          Toast.makeText(MainActivity.this, R.string.scan, Toast.LENGTH_LONG).show();
          return true;
        }

        Intent intent = new Intent(this, ActivityShotScreen.class);
        startActivity(intent);
        return true;
      } else if (item.getItemId() == R.id.open_settings) {
        if (!scanReady) {
          Toast.makeText(MainActivity.this, R.string.scan, Toast.LENGTH_LONG).show();
          return true;
        }

        Intent intent = new Intent(this, ActivitySettings.class);
        startActivity(intent);
        return true;
      } else if (item.getItemId() == R.id.ban_quan) {
        showBanQuanDialog();
        return true;
      } else if (item.getItemId() == R.id.menu_vip) {
        if (!scanReady) {
          Toast.makeText(MainActivity.this, R.string.scan, Toast.LENGTH_LONG).show();
          return true;
        }

        Intent intent = new Intent(this, ActivityShareWare.class);
        startActivity(intent);
        return true;
      } else if (item.getItemId() == R.id.menu_priv) {
        showPrivacyDialog(this, null);
        return true;
      } else if (item.getItemId() == R.id.note) {
        Intent i = new Intent(this, Note.class);
        startActivity(i);
        return true;
      } else if (item.getItemId() == R.id.show_mode) {
        if (!scanReady) {
          Toast.makeText(MainActivity.this, R.string.scan, Toast.LENGTH_LONG).show();
          return true;
        }

        // Switching mode always returns to the top level. The redraw goes through
        // updateAfterRename without a rename, which rebuilds the video list in flat mode and the
        // folder list otherwise.
        flatMode = !flatMode;
        inFolder = false;
        
        handler.post(new Runnable() {
          public void run() {
            updateAfterRename(null, null);
          }
        });
        return true;
      } else if (item.getItemId() == R.id.ordler) {
        if (!scanReady) {
          Toast.makeText(MainActivity.this, R.string.scan, Toast.LENGTH_LONG).show();
          return true;
        }

        // Sorting is offered only outside edit mode and after a finished scan; the toast names the
        // condition that failed.
        if (!editMode && scanFinished) {
          showOrderDialog();
        } else {
          if (!scanFinished) {
            Toast.makeText(MainActivity.this, R.string.scan,
                Toast.LENGTH_SHORT).show();
          } else {
            Toast.makeText(MainActivity.this, R.string.edit_mode_exit_toast,
                Toast.LENGTH_SHORT).show();
          }
        }
      } else if(item.getItemId() == R.id.open_url) {
        showUrlInputDialog();
      } else if(item.getItemId() == R.id.local_network) {
        Intent i = new Intent(this, ActivityLocalNetwork.class);
        startActivity(i);
      } else if(item.getItemId() == R.id.priv_menu1) {
        startActivity(new Intent(this, ActivityPrivMenu1.class));
        return true;
      } else if(item.getItemId() == R.id.priv_menu2) {
        startActivity(new Intent(this, ActivityPrivMenu2.class));
        return true;
      } else if(item.getItemId() == R.id.priv_menu3) {
        startActivity(new Intent(this, ActivityPrivMenu3.class));
        return true;
      }
      return super.onOptionsItemSelected(item);
  }

  /**
   * The copy button puts a fixed text on the clipboard when a clipboard service exists, and the
   * confirmation toast is shown either way.
   */
  private void showBanQuanDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setMessage(R.string.ban_quan_about).setNegativeButton(R.string.ban_quan_copy,
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
          if (cmb != null) {
            cmb.setPrimaryClip(ClipData.newPlainText("", "copyright@mail.example"));
          }
          Toast.makeText(MainActivity.this, R.string.ban_quan_copy_success, Toast.LENGTH_LONG).show();
         }
       }
    ).show();

  }

  /**
   * Starts a fresh scan at most once per 2000 ms; repeated calls inside that window return without
   * effect. It clears the folder-hint cache, and the thumbnail cache outside document mode,
   * reloads the scan preferences, empties the folder list, shows the progress view and hands this
   * activity to a new MediaScanner. bindViews must have run, because this method uses the search
   * box, the adapter and the layouts.
   */
  private void startScan() {
    if (System.currentTimeMillis() - lastRefreshTime < 2000) {
      return;
    }
    if (!Utils.isDocumentMode()) {
      ThumbnailCache.getInstance().clear();
    }
    FolderHintCache.getInstance().clear();
    hideSearch();
    searchText.setText("");
    lastRefreshTime = System.currentTimeMillis();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
    scanHiddenFiles = prefs.getBoolean("key_scan_hide_file", false);

    Utils.videoTypeSet.clear();
    for(String item : Utils.getVideoTypes(this)){
      Utils.videoTypeSet.add(item.toUpperCase());
    }

    Utils.loadScanFileSize();

    inFolder = false;
    updateTitle();
    // A new empty list replaces folderItems, so rows from the previous scan disappear while the
    // new scan runs.
    folderItems = new ArrayList<MediaItem>();
    listAdapter.setItems(toFolderItems(folderItems), com.kk.browser.FileListAdapter.ViewMode.FLODER);
    listAdapter.notifyDataSetChanged();
    noFileLayout.setVisibility(View.INVISIBLE);
    progressLayout.setVisibility(View.VISIBLE);
    scanFinished = false;
    scanner = new MediaScanner(this);
    scanner.setCallback(this);
    scanner.setListener(this);
    scanner.startScan();
    handler.post(new Runnable() {
      public void run() {
        ActivityCompat.invalidateOptionsMenu(MainActivity.this);
      }
    });
  }

  /**
   * While a scan runs, the item shows the refreshing layout and its click goes to
   * handleStopScanRequest. Setting a null action view afterwards brings back the plain icon and
   * title.
   */
  private void updateRefreshMenuItem(boolean scanning, Menu menu) {
    MenuItem refreshItem = menu.findItem(R.id.refresh);
    if (scanning) {
      refreshItem.setActionView(R.layout.refreshing);
      refreshItem.getActionView().setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          handleStopScanRequest();
        }
      });

      refreshItem.setIcon(null);
      refreshItem.setTitle(R.string.menu_refreshing);
    } else {
      refreshItem.setActionView(null);
      refreshItem.setIcon(R.drawable.menu_refresh);
      refreshItem.setTitle(R.string.menu_refresh);
    }
  }

  /**
   * Edit mode is left first. On the folder list or the flat list, Back exits only when pressed
   * twice within 2000 ms. Inside a folder it returns to the folder list and restores the saved
   * scroll position.
   */
  @Override
  public void onBackPressed() {
    if (editMode) {
      exitEditMode();
    } else if (!inFolder) {
      if (System.currentTimeMillis() - lastBackPressTime > 2000) {
        Toast.makeText(MainActivity.this, getString(R.string.confirm_back), Toast.LENGTH_SHORT).show();
        lastBackPressTime = System.currentTimeMillis();
      } else {
        super.onBackPressed();
      }
    } else {
      listAdapter.setItems(toFolderItems(folderItems), com.kk.browser.FileListAdapter.ViewMode.FLODER);
      inFolder = false;
      try {
        listView.setAdapter(listAdapter);
        listView.setSelection(scrollPosition);
      } catch (Exception e) {

      }
      updateTitle();
    }
  }

  /**
   * Wraps each folder for the adapter, using its title in document mode and its file name
   * otherwise; toVideoItems below does the same for videos, using display names.
   */
  private ArrayList<FileItem> toFolderItems(List<MediaItem> folders) {
    ArrayList<FileItem> items = new ArrayList<FileItem>();
    for (int i = 0; i < folders.size(); i++) {
      if (Utils.isDocumentMode()) {
        items.add(new FileItem(folders.get(i).getTitle(), null, folders.get(i)));
      } else {
        items.add(new FileItem(folders.get(i).getFile().getName(), null, folders.get(i)));
      }
    }
    return items;
  }

  private ArrayList<FileItem> toVideoItems(List<MediaItem> videos) {
    ArrayList<FileItem> items = new ArrayList<FileItem>();
    for (int i = 0; i < videos.size(); i++) {
      if (Utils.isDocumentMode()) {
        items.add(new FileItem(videos.get(i).getDisplayName(), null, videos.get(i)));
      } else {
        items.add(new FileItem(videos.get(i).getFile().getName(), null, videos.get(i)));
      }
    }
    return items;
  }

  /**
   * Called with the scanner's results, or directly from the cache path. Folders pass through
   * Utils.sortAndMerge before they are stored, as in applyOrder. The fields are replaced on the
   * main thread, but while a folder is open its view is left as it is. An empty folder list shows
   * the no-file layout.
   */
  @Override
  public void onResultsReady(List<MediaItem> folder, final List<MediaItem> video) {
    final List<MediaItem> objList = Utils.sortAndMerge(folder, false);
    handler.post(new Runnable() {
      public void run() {
        folderItems = objList;
        flatVideos = video;
        if (inFolder) {
          return;
        }
        if (!flatMode) {
          listAdapter.setItems(toFolderItems(folderItems), com.kk.browser.FileListAdapter.ViewMode.FLODER);
        } else {
          listAdapter.setItems(toVideoItems(flatVideos), com.kk.browser.FileListAdapter.ViewMode.VIDEO);
        }
        listAdapter.notifyDataSetChanged();
        if (folderItems.size() == 0) {
          noFileLayout.setVisibility(View.VISIBLE);
        }
        if (progressLayout.getVisibility() == View.VISIBLE) {
          progressLayout.setVisibility(View.INVISIBLE);
        }
      }
    });
  }

  private Dialog progressDialog;
  private Button encryptionButton;
  private Button selectButton;
  private Button deleteButton;
  private Button cacheConnectButton;

  /**
   * In document mode folders cannot be long-pressed, so there the actions dialog appears only for
   * videos. Nothing happens in edit mode or for a null file. A file missing from disk, or a
   * document that cannot be reached, gives a toast instead.
   */
  private void onFileLongClick(final Context context, final File file, int position) {
    if (Utils.isDocumentMode()) {
      if (!inFolder && !flatMode) return;
    }
    if (file != null) {
      if (editMode) {
        return;
      }
      if (!Utils.isDocumentMode() && !file.exists()
          || Utils.isDocumentMode() && !DocumentStore.isAccessible(file.getPath())) {
        Toast.makeText(context, R.string.file_not_exist, Toast.LENGTH_LONG).show();
      } else {
        showFileActionsDialog(context, file, position);
      }
    }
  }

  /**
   * Builds one of four item lists: eight video actions, four video actions in document mode, or
   * three folder actions plus pin or unpin depending on TopFileCache. The click handler maps every
   * list onto the one switch below.
   */
  private void showFileActionsDialog(final Context context, final File file, final int position) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.dialog_select_type1);
    CharSequence[] items;
    if (inFolder || flatMode) {
        items = new CharSequence[] {
            context.getString(R.string.dialog_type_select_more),
                context.getString(R.string.dialog_type_remove),
                context.getString(R.string.dialog_type_rename),
                context.getString(R.string.dialog_type_share),
                context.getString(R.string.dialog_type_other),
                context.getString(R.string.dialog_type_encode),
                context.getString(R.string.dialog_type_dlan),
                context.getString(R.string.dialog_type_detail),
        };
        if (Utils.isDocumentMode()) {
          items = new CharSequence[]{
              context.getString(R.string.dialog_type_share),
                context.getString(R.string.dialog_type_other),
                  context.getString(R.string.dialog_type_dlan),
                  context.getString(R.string.dialog_type_detail),
          };
        }
    } else {
      if (TopFileCache.getInstance().contains(file)) {
        items = new CharSequence[] {
            context.getString(R.string.dialog_type_select_more),
                context.getString(R.string.dialog_type_remove),
                context.getString(R.string.dialog_type_rename),
                context.getString(R.string.dialog_type_untop)
        };
      } else {
        items = new CharSequence[] {
            context.getString(R.string.dialog_type_select_more),
                context.getString(R.string.dialog_type_remove),
                context.getString(R.string.dialog_type_rename),
                context.getString(R.string.dialog_type_top)
        };
      }
    }
    // The pressed file wrapped in a one-element list, because confirmDelete works on lists.
    final ArrayList<File> fileListForIntent = new ArrayList<File>();
    if (file != null) {
      fileListForIntent.add(file);
    }
    builder.setItems(items, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        int index = which;
        // Document mode shows a shorter list; map it onto the full action indexes.
        if (Utils.isDocumentMode()) {
          // The shortened list is share, open with, cast and details, so positions 0 to 3 become
          // 3, 4, 6 and 7.
          if (which == 0) {
            index = 3;
          } else if (which == 1) {
            index = 4;
          } else if (which == 2) {
            index = 6;
          } else if (which == 3) {
            index = 7;
          }
        }

        // On the folder list the fourth item is pin or unpin, so index 3 goes to case 8 rather
        // than to share. Document mode never reaches this with a folder, because onFileLongClick
        // returns first.
        if (!inFolder && !flatMode &&
            index == 3) {
          index = 8;
        }
        switch (index) {
          case 0:
            enterEditMode();
            break;
          case 1:
            // Delete and rename go ahead only when requestStoragePermission returns false, meaning
            // all-files access is present.
            if (!requestStoragePermission(MainActivity.this, false, null)) {
              confirmDelete(MainActivity.this, fileListForIntent);
            }
            break;
          case 2:
            if (!requestStoragePermission(MainActivity.this, false, null)) {
              if (dialog != null) {
                dialog.dismiss();
              }
              // Folders in well-known locations cannot be renamed; files in them can.
              if (Utils.isInWellKnownFolder(file)) {
                if (file.isDirectory()) {
                  Toast.makeText(MainActivity.this, R.string.can_not_rename_file_floder,
                      Toast.LENGTH_LONG).show();
                  return;
                }
              }
              showRenameDialog(MainActivity.this, file);
            }
            break;
          case 3:
            shareFile(MainActivity.this, file);
            break;
          case 4:
            if (dialog != null) {
              dialog.dismiss();
            }
            ExternalAppLauncher.openWith(MainActivity.this, file.getAbsolutePath(), null);
            break;
          case 5:
            showEncryptHint(MainActivity.this);
            break;
          case 6:
            Utils.checkNotifyPermission(new Utils.NotifyCallback() {
              @Override
              public void onDone() {
                if (!NetHelper.isWifiConnected(MainActivity.this)) {
                  Toast.makeText(MainActivity.this, R.string.no_wifi_hint, Toast.LENGTH_LONG).show();
                  return;
                }
                // The size comes from the file when it exists on disk and from the media store
                // otherwise. Zero or less becomes 100000, so the device dialog always receives a
                // positive length.
                long length = file.exists() ? file.length() : MediaStoreHelper.getFileSize(MainActivity.this, file);
                if (length <= 0) {
                  length = 100000;
                }
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Any earlier device-list dialog with the same tag is removed in the same
                // transaction, so only one is shown.
                Fragment prev = getSupportFragmentManager().findFragmentByTag(dialogTag);
                if (prev != null) {
                  ft.remove(prev);
                }
                ft.addToBackStack(null);
                DialogFragment fragment = null;
                if (Utils.isDocumentMode()) {
                  fragment = KxDeviceListDialogFragment.newInstance(file.getPath(), length, false);
                } else {
                  fragment = KxDeviceListDialogFragment.newInstance(file.getAbsolutePath(), length, false);
                }
                fragment.show(ft, dialogTag);
              }

              @Override
              public void onSettingsOpened() {

              }
            }, MainActivity.this);
            break;
          case 7:
            showFileDetail(file);
            break;
          // Toggles the pin, re-sorts the folder list through Utils.sortAndMerge and redraws it
          // from the top.
          case 8:
            {
              if (TopFileCache.getInstance().contains(file)) {
                TopFileCache.getInstance().remove(file);
              } else {
                TopFileCache.getInstance().add(file);
              }
              folderItems = Utils.sortAndMerge(folderItems, true);
              listAdapter.setItems(toFolderItems(folderItems), com.kk.browser.FileListAdapter.ViewMode.FLODER);
              listAdapter.notifyDataSetChanged();
              resetListSelection();
              break;
            }
        }
      }
    });
    builder.show();
  }

  /**
   * Document mode shows only the size; otherwise the absolute path follows on a new line.
   */
  private void showFileDetail(File file) {
    if (file != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      if (Utils.isDocumentMode()) {
        builder.setMessage(getString(R.string.dialog_type_detail_size) + Utils.formatFileSize(file));
      } else {
        builder.setMessage(getString(R.string.dialog_type_detail_size) + Utils.formatFileSize(file) + "\n" +
            getString(R.string.dialog_type_detail_path) + file.getAbsolutePath());
      }
      AlertDialog tipDialog = builder.create();
      tipDialog.show();
    }
  }

  /**
   * Yes hands the list to deleteFilesAsync. The title depends on whether files or folders are
   * shown. A message naming the item appears only for a single file: a storage-aware name for a
   * directory, the plain name otherwise.
   */
  private void confirmDelete(Context context, final ArrayList<File> files) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setPositiveButton(R.string.yes,
        new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        deleteFilesAsync(files);
        dialog.dismiss();
      }
    });
    builder.setNegativeButton(R.string.no,
        new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog,
                          int which) {
        dialog.dismiss();
      }
    });

    if (inFolder || flatMode) {
      builder.setTitle(R.string.dialog_type_remove_title_file);
    } else {
      builder.setTitle(R.string.dialog_type_remove_title_floder);
    }
    if (files.size() == 1) {
      if (files.get(0).isDirectory()) {
        builder.setMessage(Utils.getStorageName(files.get(0), files.get(0).getName()));
      } else {
        builder.setMessage(files.get(0).getName());
      }
    }

    AlertDialog tipDialog = builder.create();
    tipDialog.show();
  }

  /**
   * On confirmation, CacheExporter.export runs on a new thread with the handler and the progress
   * dialog. A non-null result path means success: the view switches into the output folder under
   * external storage, which is added to folderItems and to both cache databases when it is not
   * already listed. The main-thread part then loads that folder and leaves edit mode, and the
   * progress dialog is closed in every case.
   */
  private void confirmCacheConnect(Context context, final ArrayList<File> files) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setPositiveButton(R.string.action_cache_connect,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
            new Thread(new Runnable() {
              public void run() {
                String path = CacheExporter.export(MainActivity.this, handler, progressDialog, files, null, null);
                File newFile = null;
                if (path != null) {
                  flatMode = false;
                  inFolder = true;
                  newFile = new File(Environment.getExternalStorageDirectory(),
                      getString(R.string.cache_connect_out));
                  if (!folderItems.contains(new MediaItem(newFile))) {
                    folderItems.add(new MediaItem(newFile));
                    VideoCacheDatabase.getInstance(MainActivity.this).insert(null, path);
                    FolderCacheDatabase.getInstance(MainActivity.this).insert(null, newFile.getAbsolutePath());
                  }
                }
                final File finalNewFile = newFile;
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    if (finalNewFile != null) {
                      loadFolder(finalNewFile);
                      currentFolder = new MediaItem(finalNewFile);
                      updateTitle();
                      exitEditMode();
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                      progressDialog.dismiss();
                    }
                  }
                });
              }
            }).start();
            dialog.dismiss();
          }
        });
    builder.setNegativeButton(R.string.no,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog,
                              int which) {
            dialog.dismiss();
          }
        });
    builder.setTitle(R.string.dialog_type_cache_connect_title);
    builder.setMessage(R.string.dialog_type_cache_connect_msg);
    AlertDialog tipDialog = builder.create();
    tipDialog.show();
  }

  /**
   * Deletes on a worker thread and reports back through the handler. For each folder it lists the
   * children before deleting, since they cannot be listed afterwards, then removes the item from
   * the in-memory lists of the current view. The final toast favours camera files, then full
   * success, then failure. For example, two deleted files plus one camera file make three
   * successes out of three but still show the camera toast.
   */
  private void deleteFilesAsync(final ArrayList<File> files) {
    new Thread(new Runnable() {
      public void run() {
        handler.post(new Runnable() {
          public void run() {
            progressDialog.show();
          }
        });
        int successCount = 0;
        boolean cameraFileSkipped = false;
        for (int i = 0; i < files.size(); i++) {
          boolean result = false;
          File file = files.get(i);
          File children[] = null;
          if (file.isDirectory()) {
            children = ExtensionChecker.listChildren(file);
          }
          // Camera files are never deleted, yet they count as handled. cameraFileSkipped makes the
          // camera toast win below.
          if (Utils.isCameraFile(file)) {
            cameraFileSkipped = true;
            result = true;
          } else {
            result = ExtensionChecker.deleteFile(MainActivity.this, file);
          }
          if (result) {
            successCount++;
          } else {
            Log.d("", "del file failed:" + file.getAbsolutePath());
            continue;
          }
          // Which lists are trimmed depends on the view. The flat list drops the video. The folder
          // list drops the folder and every flat video whose path equals one of its listed
          // children. Inside a folder, flatVideos drops the file, and updateAfterRename rebuilds
          // currentFolderVideos.
          if (flatMode && !Utils.isCameraFile(file)) {
            flatVideos.remove(new MediaItem(file));
          } else if (!inFolder && !Utils.isCameraFile(file)) {
            folderItems.remove(new MediaItem(file));
            if (children != null && children.length > 0) {
              ArrayList<MediaItem> toKeep = new ArrayList<>();
              for (int j = 0; j < flatVideos.size(); j++) {
                String name = flatVideos.get(j).getFile().getAbsolutePath();
                boolean toRemove = false;
                for (int k = 0; k < children.length; k++) {
                  if (name.equals(children[k].getAbsolutePath())) {
                    toRemove = true;
                    break;
                  }
                }
                if (!toRemove) {
                  toKeep.add(flatVideos.get(j));
                }
              }
              flatVideos = toKeep;
            }
          } else if (inFolder && !Utils.isCameraFile(file)) {
            flatVideos.remove(new MediaItem(file));
          }
          Log.d("", "del file success:" + file.getAbsolutePath());
        }

        // successCount includes camera files, so allDeleted can be true even when some files were
        // skipped.
        final boolean allDeleted = successCount == files.size();
        final boolean finalCameraFileSkipped = cameraFileSkipped;
        handler.post(new Runnable() {
          public void run() {
            updateAfterRename(null, null);
            progressDialog.dismiss();
            if (finalCameraFileSkipped) {
              Toast.makeText(MainActivity.this, R.string.can_not_del_camera_file,
                  Toast.LENGTH_SHORT).show();
            } else if (allDeleted) {
              Toast.makeText(MainActivity.this, R.string.del_success,
                  Toast.LENGTH_SHORT).show();
            } else {
              Toast.makeText(MainActivity.this, R.string.del_failed,
                  Toast.LENGTH_SHORT).show();
            }
            if (editMode) {
              exitEditMode();
            }
          }
        });
      }
    }).start();
  }

  /**
   * Asks whether to set a password now; yes opens the set-password dialog with the same arguments.
   */
  private void showSetPasswordHint(final boolean isEncode, final ArrayList<File> files) {
    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
    builder.setPositiveButton(R.string.yes,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            showPasswordSetDialog(isEncode, files);
            dialog.dismiss();
          }
        });
    builder.setNegativeButton(R.string.no,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog,
                              int which) {
            dialog.dismiss();
          }
        });
    builder.setMessage(getString(R.string.encode_passwd_hint));
    AlertDialog tipDialog = builder.create();
    tipDialog.show();
  }

  /**
   * The button listeners are attached after show(), so pressing yes does not close the dialog by
   * itself; it stays open until the input passes. The password must be exactly 8 characters and
   * must match the confirmation: "1234567" gets the length toast, and "12345678" with "12345679"
   * gets the mismatch toast.
   */
  private void showPasswordSetDialog(final boolean isEncode, final ArrayList<File> files) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final View textEntryView = LayoutInflater.from(this).inflate(R.layout.splash_set_passwd, null);
    final EditText passwdSet = textEntryView.findViewById(R.id.set_passwd);
    final EditText passwdSetConfirm = textEntryView.findViewById(R.id.set_passwd_confirm);
    builder.setView(textEntryView);
    builder.setPositiveButton(R.string.yes, null);
    builder.setNegativeButton(R.string.no, null);
    final AlertDialog dialog = builder.show();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        String passwdSetValue = passwdSet.getEditableText().toString();
        String passwdSetConfirmValue = passwdSetConfirm.getEditableText().toString();
        if (passwdSetValue.length() != 8) {
          Toast.makeText(MainActivity.this,
              R.string.encode_dialog_passwd_format_length_error, Toast.LENGTH_SHORT).show();
        } else if (!passwdSetValue.equals(passwdSetConfirmValue)) {
          Toast.makeText(MainActivity.this,
              R.string.encode_dialog_passwd_not_same_error, Toast.LENGTH_SHORT).show();
        } else {
          // Stored only in the form that AesCipher.encryptString returns for this fixed key;
          // showPasswordLogin decrypts it with the same key to compare.
          String encrypt = AesCipher.encryptString(passwdSetValue, "YOUR_PASSWORD_KEY");
          Utils.setPasswd(MainActivity.this, encrypt);
          if (isEncode) {
            Intent intent = new Intent(MainActivity.this, ActivityEnCode.class);
            startActivity(intent);
          } else {
            showEncodeHintDialog(MainActivity.this, files);
          }
          if (null != dialog) {
            dialog.dismiss();
          }
        }
      }
    });
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (null != dialog) {
          dialog.dismiss();
        }
      }
    });
  }
    /**
     * Shows only a non-cancelable notice with one dismiss button; both the edit bar and the file
     * actions call it.
     */
    private void showEncryptHint(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Add the buttons
        builder.setMessage(R.string.please_do_not_encode_hint);
        builder.setPositiveButton(R.string.yes,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(dialog!=null){
                        dialog.dismiss();
                    }
                }
            });
        AlertDialog dlg = builder.show();
        dlg.setCancelable(false);
    }
  /**
   * Refuses when a file with the target name already exists or when File.renameTo fails, posting a
   * toast in each case. Returns true only after a successful rename.
   */
  private boolean renameFile(File file, File newFile) {
    if (newFile.exists()) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, R.string.rename_failed_same_name,
                        Toast.LENGTH_LONG).show();
            }
        });
      return false;
    }
    if (!file.renameTo(newFile)) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, R.string.rename_failed,
                    Toast.LENGTH_LONG).show();
            }
        });
      return false;
    }
    return true;
  }

  /**
   * Splits off the extension so that only the base name is edited: "movie.mp4" shows "movie" and
   * keeps ".mp4". At least two characters must follow the last dot, so "clip.x" and "name." are
   * edited whole with no suffix. An empty entry leaves the file unchanged, and yes always leaves
   * edit mode.
   */
  private void showRenameDialog(final Context context, final File file) {
    String fileName = file.getName();
    String baseName = file.getName();
    String suffix = "";
    int lastDot = fileName.lastIndexOf(".");
    if (lastDot != -1 && lastDot + 1 < fileName.length() - 1) {
      baseName = fileName.substring(0, lastDot);
      suffix = fileName.substring(lastDot);
    }
    final String newSuffix = suffix;
    final EditText input = new EditText(context);
    input.setText(baseName);
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.dialog_select_type3);
    builder.setView(input);
    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (dialog != null) {
          dialog.dismiss();
        }
        String newName = null;
        boolean success = false;
        Editable editable = input.getEditableText();
        if (editable != null) {
          newName = editable.toString();
          if (newName.length() > 0) {
            success = renameFile(file, new File(file.getParentFile(), newName + newSuffix));
          }
        }

        if (success) {
          // Evicts the folder-hint cache entry under the old path when the File reports a
          // directory.
          if (file.isDirectory()) {
            FolderHintCache.getInstance().evict(file.getAbsolutePath());
          }
          updateAfterRename(file, newName + newSuffix);
        }
        exitEditMode();
      }
    });
    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (dialog != null) {
          dialog.dismiss();
        }
      }
    });
    builder.show();
  }

  /**
   * Redraws the visible list. When newName is given, it also rewrites the lists and cache
   * databases from origin's path to the new one; with both arguments null it is a plain refresh of
   * the current mode. Inside a folder the folder is listed again, in flat mode only flatVideos is
   * patched, and on the folder list every folder and flat video under the renamed folder gets the
   * new prefix.
   */
  private void updateAfterRename(File origin, String newName) {
    if (inFolder) {
      loadFolder(currentFolder.getFile());
      if (newName != null) {
        for (int i = 0; i < flatVideos.size(); i++) {
          if (flatVideos.get(i).getFile().getAbsolutePath().equals(origin.getAbsolutePath())) {
            flatVideos.set(i, new MediaItem(new File(origin.getParentFile(), newName)));
            VideoCacheDatabase.getInstance(this).update(null,
                origin.getAbsolutePath(), flatVideos.get(i).getFile().getAbsolutePath());
            break;
          }
        }
      }
    } else if (flatMode) {
      if (newName != null) {
        for (int i = 0; i < flatVideos.size(); i++) {
          if (flatVideos.get(i).getFile().getAbsolutePath().equals(origin.getAbsolutePath())) {
            flatVideos.set(i, new MediaItem(new File(origin.getParentFile(), newName)));
            VideoCacheDatabase.getInstance(this).update(null,
                origin.getAbsolutePath(), flatVideos.get(i).getFile().getAbsolutePath());
            break;
          }
        }
      }
      listAdapter.setItems(toVideoItems(flatVideos), com.kk.browser.FileListAdapter.ViewMode.VIDEO);
      listAdapter.notifyDataSetChanged();
      resetListSelection();
    } else {
      // Both prefixes get a trailing slash so that a sibling which only starts with the same
      // letters is not matched. For example, renaming "/m/A" to "/m/B" turns "/m/A/x.mp4" into
      // "/m/B/x.mp4" but leaves "/m/AB" alone.
      if (newName != null) {
        String originPath = origin.getAbsolutePath();
        if (!originPath.endsWith("/")) {
          originPath += "/";
        }
        File newFile = new File(origin.getParentFile(), newName);
        String newPath = newFile.getAbsolutePath();
        if (!newPath.endsWith("/")) {
          newPath += "/";
        }

        // FolderCacheDatabase is updated only for the renamed folder itself; entries beneath it
        // change in memory only.
        for (int i = 0; i < folderItems.size(); i++) {
          String itemPath = folderItems.get(i).getFile().getAbsolutePath();
          if (itemPath.equals(origin.getAbsolutePath())) {
            folderItems.set(i, new MediaItem(newFile));
            FolderCacheDatabase.getInstance(this).update(null,
                origin.getAbsolutePath(), folderItems.get(i).getFile().getAbsolutePath());
          } else if (itemPath.startsWith(originPath)) {
            folderItems.set(i, new MediaItem(new File(newPath + itemPath.substring(originPath.length()))));
          }
        }
        for (int i = 0; i < flatVideos.size(); i++) {
          String itemPath = flatVideos.get(i).getFile().getAbsolutePath();
          if (itemPath.startsWith(originPath)) {
            flatVideos.set(i, new MediaItem(new File(newPath + itemPath.substring(originPath.length()))));
          }
        }
      }
      listAdapter.setItems(toFolderItems(folderItems), com.kk.browser.FileListAdapter.ViewMode.FLODER);
      listAdapter.notifyDataSetChanged();
      resetListSelection();
    }
  }

  private void promptRate(Context context) {
    showRatingDialog(context, true, true);
  }

  /**
   * Turns auto feedback off first; loadMainContent checks that setting before the automatic
   * prompt. When enableQQ is set and Utils.isQqGroupEnabled is true, the message is the group text
   * and yes only closes the dialog. Otherwise yes opens the app's store page through a market:
   * URI. showLater adds the no button; without it, yes is the only way out because the dialog
   * cannot be cancelled.
   */
  private void showRatingDialog(Context context, final boolean showLater, final boolean enableQQ) {
    Utils.disableAutoFeedback(this);
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.pingjia_dialogtitle);

    if (enableQQ && Utils.isQqGroupEnabled(this)) {
      builder.setMessage(R.string.connect_qq);
    } else {
      if (showLater) {
        builder.setMessage(R.string.pingjia_dialog_content);
      } else {
        builder.setMessage(R.string.pingjia_dialog_content2);
      }
    }

    builder.setPositiveButton(R.string.yes,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            if (dialog != null) {
              dialog.dismiss();
            }
            if (!enableQQ || !Utils.isQqGroupEnabled(MainActivity.this)) {
              try {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(goToMarket);
              } catch (Exception e) {
              }
            }
          }
        });
    if (showLater) {
      builder.setNegativeButton(R.string.no,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
              if (dialog != null) {
                dialog.dismiss();
              }
            }
          });
    }
    AlertDialog dlg = builder.show();
    dlg.setCancelable(false);
  }

  /**
   * Item 0 opens the in-app file manager. Any other item opens the OTG screen once
   * Utils.checkNotifyPermission reports done.
   */
  private void showOpenLocalDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.open_locale);
    builder.setItems(R.array.explorer_array, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
          openFileManager();
        } else {
          Utils.checkNotifyPermission(new Utils.NotifyCallback() {
            @Override
            public void onDone() {
              Intent intent = new Intent(MainActivity.this, OtgActivity.class);
              startActivity(intent);
            }

            @Override
            public void onSettingsOpened() {

            }
          }, MainActivity.this);
        }
      }
    });
    AlertDialog dlg = builder.create();
    dlg.show();
  }

  /**
   * Item 0 shares the installed package file; any other item shares a text link to the app.
   */
  public void showShareDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.dialog_type_share_apk);
    builder.setItems(R.array.share_array, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
          shareApk();
        } else {
          shareAppLink(MainActivity.this);
        }
      }
    });
    AlertDialog dlg = builder.create();
    dlg.show();
  }

  /**
   * Shares with a wildcard MIME type. The stream is a document URI in document mode and a
   * Kprovider URI otherwise. Any failure, such as no app to receive it, is ignored.
   */
  public void shareFile(Context context, final File file) {
    try {
      Intent share = new Intent(Intent.ACTION_SEND);
      share.setType("*/*");
      if (Utils.isDocumentMode()) {
        share.putExtra(Intent.EXTRA_STREAM, DocumentStore.toUri(DocumentStore.toDocumentPath(file.getPath())));
      } else {
        share.putExtra(Intent.EXTRA_STREAM, Kprovider.getUriForFile(this, file));
      }
      startActivity(share);

    } catch (Exception e) {
    }
  }

  /**
   * Shares the installed package file, found through ApplicationInfo.sourceDir, as a Kprovider
   * URI.
   */
  public void shareApk() {
    try {
      File file = new File(getApplicationInfo().sourceDir);
      Intent share = new Intent(Intent.ACTION_SEND);
      share.setType("*/*");
      share.putExtra(Intent.EXTRA_STREAM, Kprovider.getUriForFile(this, file));
      startActivity(share);
    } catch (Exception e) {
      Log.d("", "here 111");
    }
  }

  public void shareAppLink(Context context) {
    try {
      Intent share = new Intent(Intent.ACTION_SEND);
      share.setType("text/plain");
      share.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_url_prefix) +
      "http://a.app.qq.com/o/simple.jsp?pkgname=com.kk.xx.newplayer");
      startActivity(share);
    } catch (Exception e) {
    }
  }

  /**
   * Clears the selection, shows the action bar and disables its buttons until a row is selected.
   * The encryption button is hidden on the folder list and in document mode.
   */
  private void enterEditMode() {
    if (editMode) {
      return;
    }

    editMode = true;
    listAdapter.setSelectionMode(true);
    listAdapter.deselectAll();
    popMenu.setVisibility(View.VISIBLE);
    if (!inFolder && !flatMode) {
      encryptionButton.setVisibility(View.GONE);
    } else {
      encryptionButton.setVisibility(View.VISIBLE);
    }

    if (Utils.isDocumentMode()) {
      encryptionButton.setVisibility(View.GONE);
    }

    deleteButton.setEnabled(false);
    cacheConnectButton.setEnabled(false);
    encryptionButton.setEnabled(false);
  }

  /**
   * Hides the bar and redraws the rows so that selection marks disappear. Returns at once when
   * edit mode is already off.
   */
  private void exitEditMode() {
    if (!editMode) {
      return;
    }

    editMode = false;
    listAdapter.setSelectionMode(false);
    listAdapter.notifyDataSetChanged();
    popMenu.setVisibility(View.GONE);
  }

  /**
   * One button handles select-all and deselect-all, and the action buttons follow the result:
   * enabled after selecting everything, disabled after clearing.
   */
  private void toggleSelectAll() {
    if (listAdapter.isAllSelected()) {
      listAdapter.deselectAll();
      deleteButton.setEnabled(false);
      cacheConnectButton.setEnabled(false);
      encryptionButton.setEnabled(false);
    } else {
      listAdapter.selectAll();
      deleteButton.setEnabled(true);
      cacheConnectButton.setEnabled(true);
      encryptionButton.setEnabled(true);
    }
  }

  private void deleteSelected() {
    confirmDelete(MainActivity.this, listAdapter.getSelectedFiles());
  }

  private void cacheConnectSelected() {
    confirmCacheConnect(MainActivity.this, listAdapter.getSelectedFiles());
  }

  /**
   * After confirmation, encodes the given files on a worker thread and sets the progress text to a
   * count of the form "2 of 5" for each file. A file that encodes successfully is removed from
   * flatVideos. The visible list is refreshed only when every file succeeded: the flat list in
   * flat mode, otherwise the current folder, which must then be set. Edit mode is left at the end,
   * and a null or empty list returns at once.
   */
  private void encryptFiles(Context context, final ArrayList<File> files) {
    if (files == null || files.size() == 0) {
      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.dialog_select_type_endecode);
    if (files.size() == 1) {
      builder.setMessage(files.get(0).getName());
    }

    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (dialog != null) {
          dialog.dismiss();
        }
        final ProgressDialog progress = new ProgressDialog(MainActivity.this);
        progress.setCancelable(false);
        progress.show();

        new Thread(new Runnable() {
          public void run() {
            int successCount = 0;
            for (int i = 0; i < files.size(); i++) {
              try {
                File p = files.get(i).getParentFile();
                // Evicts the folder-hint cache for the file's parent. A failure, such as a file
                // with no parent, is logged and encoding continues.
                FolderHintCache.getInstance().evict(p.getAbsolutePath());
              } catch (Exception e) {
                Log.d("", "error:" + e.toString());
              }

              final String count = MessageFormat.format(getString(
                  R.string.action_encryption_count), String.valueOf(i + 1), String.valueOf(files.size()));
              handler.post(new Runnable() {
                @Override
                public void run() {
                  progress.setMessage(count);
                }
              });

              boolean result = FileEncoder.getInstance(MainActivity.this).
                  encodeFile(MainActivity.this, handler, files.get(i).getAbsolutePath());
              if (result) {
                flatVideos.remove(new MediaItem(files.get(i)));
                successCount++;
              }

            }
            final boolean allEncoded = successCount == files.size();

            handler.post(new Runnable() {
              public void run() {
                if (allEncoded) {
                  if (flatMode) {
                    updateAfterRename(null, null);
                  } else {
                    loadFolder(currentFolder.getFile());
                  }
                }

                if (progress != null && progress.isShowing()) {
                  progress.dismiss();
                }

                if (editMode) {
                  exitEditMode();
                }
              }
            });
          }
        }).start();
      }
    });
    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (dialog != null) {
          dialog.dismiss();
        }
      }
    });
    builder.show();
  }

  /**
   * As in the set-password dialog, yes closes the dialog only on a match. The stored value is
   * decrypted with the same fixed key and compared with the entry; a wrong entry shows a toast and
   * keeps the dialog open.
   */
  private void showPasswordLogin(final Context context, final boolean isEncode, final ArrayList<File> files) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    View textEntryView = LayoutInflater.from(context).inflate(R.layout.splash_login, null);
    final EditText passwdInput = textEntryView.findViewById(R.id.enter_passwd);
    builder.setView(textEntryView);
    builder.setPositiveButton(R.string.yes, null);
    builder.setNegativeButton(R.string.no, null);
    final AlertDialog dialog = builder.show();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        String passwd = Utils.getPasswd(MainActivity.this);
        passwd = AesCipher.decryptString(passwd, "YOUR_PASSWORD_KEY");
        String input = passwdInput.getEditableText().toString();
        if (input.equals(passwd)) {
          if (isEncode) {
            Intent intent = new Intent(MainActivity.this, ActivityEnCode.class);
            startActivity(intent);
          } else {
            showEncodeHintDialog(context, files);
          }
          if (null != dialog) {
            dialog.dismiss();
          }
        } else {
          Toast.makeText(MainActivity.this, R.string.passwd_login_error, Toast.LENGTH_SHORT).show();
        }
      }
    });
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if (null != dialog) {
          dialog.dismiss();
        }
      }
    });
  }

  /**
   * Non-cancelable update prompt. Yes opens the app's store page, and a failure to open it is
   * ignored.
   */
  private void showVersionTooOld(Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(R.string.version_too_old);
    builder.setPositiveButton(R.string.yes,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            if (dialog != null) {
              dialog.dismiss();
            }
            try {
              Uri uri = Uri.parse("market://details?id=" + getPackageName());
              Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
              goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(goToMarket);
            } catch (Exception e) {
            }
          }
        });

    AlertDialog dialog = builder.show();
    dialog.setCancelable(false);
  }

  /**
   * Item 0 orders folders and any other item orders files; each opens showOrderChoice.
   */
  public void showOrderDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.order_dialolg_title);
    builder.setItems(R.array.file_order_array,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            if (id == 0) {
              showOrderChoice(true);
            } else {
              showOrderChoice(false);
            }
          }
        });

    builder.create().show();
  }

  /**
   * Replaces any refuse dialog already showing. Dismissing the new one by any means finishes the
   * activity, and touching outside it does not dismiss it.
   */
  private void showRefusedDialog(int refusedTimes) {
    if (refuseDialog != null && refuseDialog.isShowing()) {
      refuseDialog.dismiss();
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.refuse_by_user_toast) + refusedTimes);
    builder.setCancelable(true);
    refuseDialog = builder.create();
    refuseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface arg0) {
        finish();
      }
    });
    refuseDialog.setCanceledOnTouchOutside(false);

    refuseDialog.show();
  }

  /**
   * Preselects the saved order. For folders, date maps to row 1 and every other value to row 0,
   * because only name and date are listed. For files the saved ORDER_BY value is used directly as
   * the row index, so the rows of order_array_file have to follow that numbering. Yes saves the
   * choice and re-sorts through applyOrder.
   */
  private void showOrderChoice(final boolean includeFolder) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    if (includeFolder) {
      builder.setTitle(getResources().getStringArray(R.array.file_order_array)[0]);

      folderOrderIndex = Utils.getFolderOrder();
      int temp = 0;
      if (folderOrderIndex != Utils.ORDER_BY_NAME) {
        if (folderOrderIndex == Utils.ORDER_BY_DATE) {
          temp = 1;
        }
      }
      builder.setSingleChoiceItems(R.array.order_array_floder, temp,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              switch (id) {
                case 0:
                  folderOrderIndex = Utils.ORDER_BY_NAME;
                  break;
                case 1:
                  folderOrderIndex = Utils.ORDER_BY_DATE;
                  break;
              }
            }
          });
    } else {
      builder.setTitle(getResources().getStringArray(R.array.file_order_array)[1]);

      fileOrderIndex = Utils.getFileOrder();
      builder.setSingleChoiceItems(R.array.order_array_file, fileOrderIndex,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              switch (id) {
                case 0:
                  fileOrderIndex = Utils.ORDER_BY_NAME;
                  break;
                case 1:
                  fileOrderIndex = Utils.ORDER_BY_SIZE;
                  break;
                case 2:
                  fileOrderIndex = Utils.ORDER_BY_DATE;
                  break;
              }
            }
          });
    }

    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (orderDialog != null) {
          if (includeFolder) {
            Utils.setFolderOrder(folderOrderIndex);
            applyOrder(true);
          } else {
            Utils.setFileOrder(fileOrderIndex);
            applyOrder(false);
          }
          orderDialog.dismiss();
        }
      }
    });
    orderDialog = builder.create();
    orderDialog.setCancelable(true);
    orderDialog.show();
  }

  /**
   * Reads the order back from Utils rather than from the dialog fields. A folder order sorts
   * folderItems and passes them through Utils.sortAndMerge. A file order sorts both flatVideos and
   * currentFolderVideos, so an open folder and the flat list follow the same order. The visible
   * list is then redrawn from the top.
   */
  private void applyOrder(final boolean includeFolder) {
    handler.post(new Runnable() {
      public void run() {
        try {
          int sortFlag = 0;
          if (includeFolder) {
            sortFlag = Utils.getFolderOrder();
          } else {
            sortFlag = Utils.getFileOrder();
          }
          if (includeFolder) {
            if (sortFlag == Utils.ORDER_BY_NAME || sortFlag == Utils.ORDER_BY_SIZE) {
              Utils.sortByName(folderItems);
            } else if (sortFlag == Utils.ORDER_BY_DATE) {
              Utils.sortByDate(folderItems);
            }
            // Pinned folders stay first, as after a scan.
            folderItems = Utils.sortAndMerge(folderItems, false);
          }
          if (!includeFolder) {
            if (sortFlag == Utils.ORDER_BY_NAME) {
              Utils.sortByName(flatVideos);
              Utils.sortByName(currentFolderVideos);
            } else if (sortFlag == Utils.ORDER_BY_SIZE) {
              Utils.sortBySize(flatVideos);
              Utils.sortBySize(currentFolderVideos);
            } else if (sortFlag == Utils.ORDER_BY_DATE) {
              Utils.sortByDate(flatVideos);
              Utils.sortByDate(currentFolderVideos);
            }
          }
          if (flatMode) {
            listAdapter.setItems(toVideoItems(flatVideos), com.kk.browser.FileListAdapter.ViewMode.VIDEO);
          } else if (inFolder) {
            listAdapter.setItems(toVideoItems(currentFolderVideos), com.kk.browser.FileListAdapter.ViewMode.VIDEO);
          } else {
            listAdapter.setItems(toFolderItems(folderItems), com.kk.browser.FileListAdapter.ViewMode.FLODER);
          }
          listAdapter.notifyDataSetChanged();
          resetListSelection();
        } catch (Exception e) {
          Log.d("", "updateOrdlerUI error");
        }
      }
    });
  }

  /**
   * Entries of 6 characters or fewer are dropped without a message: "a.mp4" is ignored, while
   * "abc.mp4" opens the player. An accepted entry becomes lastUrl and is passed to the player as
   * the web URL extra.
   */
  private void showUrlInputDialog() {
    final EditText input = new EditText(this);
    if (lastUrl != null) {
      input.setText(lastUrl);
    } else {
        input.setHint(R.string.menu_url_hint);
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(input);
    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (dialog != null) {
          dialog.dismiss();
        }

        Editable editable = input.getEditableText();
        if (editable != null) {
          String url = editable.toString();
          if (url.length() > 6) {
            lastUrl = url;
            Intent intent = new Intent(MainActivity.this, VideoViewLocal.class);
            intent.putExtra("data.Extra.web.url", url);
            startActivity(intent);
          }
        }
      }
    });
    builder.setNegativeButton(R.string.no,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            if (dialog != null) {
              dialog.dismiss();
            }
          }
        });
    builder.show();
  }

  /**
   * Plays the last played path when it exists as a file, or, in document mode, when it is a
   * reachable document; otherwise a toast says there is none.
   */
  private void playLastVideo() {
    String videoPath = Utils.getLastPlayPath();
    if ((videoPath != null && new File(videoPath).exists()) ||
        (videoPath != null && Utils.isDocumentMode() &&
            DocumentStore.isAccessible(videoPath))) {
      Intent i = new Intent(this, VideoViewLocal.class);
      i.putExtra("data.Extra.path", videoPath);
      startActivity(i);
    } else {
      Toast.makeText(this, R.string.no_last_play_video, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Each call counts one denial. From the third on, a dialog offers the app's permission settings,
   * and nothing is done when the user comes back from them.
   */
  private void onPermissionDenied() {
    permissionDeniedCount ++;
    if (permissionDeniedCount > 2) {
      SplashActivity.showPermissionDialog(MainActivity.this, new SplashActivity.PermissionCallback() {
        @Override
        public void onSettingsClick(Activity activity) {
          AndPermission.with(MainActivity.this).runtime().setting().onComeback(new Setting.Action() {
            @Override
            public void onAction() {
            }
          }).start();
        }
      });
    }
  }

  /**
   * Requests read and write storage permission. Both the granted and the denied callbacks check
   * the real permission state again: usable storage loads the main content once, and otherwise the
   * denial is counted. The full-screen hint is shown only while fewer than two denials have been
   * counted.
   */
  private void requestPermissions() {
    PermissionRequest request = AndPermission.with(MainActivity.this).runtime()
        .permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    request.onGranted(new Action<List<String>>() {
      @Override
      public void onAction(List<String> permissions) {
        if (SplashActivity.checkStoragePermission()){
          handler.post(new Runnable() {
            @Override
            public void run() {
              if(!scanReady) {
                loadMainContent();
              }
            }
          });
        } else {
          onPermissionDenied();
        }
      }
    });

    request.onDenied(new Action<List<String>>() {
      @Override
      public void onAction(List<String> permissions) {
        if (SplashActivity.checkStoragePermission()){
          handler.post(new Runnable() {
            @Override
            public void run() {
              if(!scanReady) {
                loadMainContent();
              }
            }
          });
        } else {
          onPermissionDenied();
        }
      }
    });

    if (permissionDeniedCount < 2) {
      showPermissionHint();
    }
    request.start();
  }

  /**
   * Yes treats the scan as finished through onScanFinished.
   */
  private void showStopScanDialog(Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.stopscan_dialogtitle);
    builder.setMessage(R.string.stopscan_dialog_content);
    builder.setPositiveButton(R.string.yes,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            if (dialog != null) {
              dialog.dismiss();
            }

            onScanFinished();
          }
        });
    builder.setNegativeButton(R.string.no,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog,
                              int which) {
            if (dialog != null) {
              dialog.dismiss();
            }
          }
        });

    builder.show();
  }

  /**
   * Names are taken in flatVideos order, so a dropdown position can be mapped back to an index in
   * that list. A null list gives an empty result.
   */
  private ArrayList<String> toSearchNames(List<MediaItem> videos) {
    ArrayList<String> names = new ArrayList<String>();
    if (videos == null) {
      return names;
    }
    for (int i = 0; i < videos.size(); i++) {
      MediaItem video = videos.get(i);
      names.add(video.isDocument() ? video.getDisplayName() : video.getFile().getName());
    }
    return names;
  }

  private void refreshSearchAdapter() {
    if (searchText != null) {
      searchAdapter = new FilterableListAdapter<>(this, android.R.layout.simple_dropdown_item_1line,
          toSearchNames(flatVideos));
      searchText.setAdapter(searchAdapter);
    }
  }

  // Finds the folder in the folder list that contains the given video.
  private int findFolderIndex(MediaItem item) {
    // Returns -1 when no folder matches. Documents are matched by their folder key. Files are
    // matched on the canonical path of their parent, and both paths fall back to absolute form if
    // canonicalisation throws, so a folder reached through a symbolic link can still match.
    if (item.isDocument()) {
      String key = item.getFolderKey();
      for (int i = 0; i < folderItems.size(); i++) {
        if (key.equals(folderItems.get(i).getFolderKey())) {
          return i;
        }
      }
      return -1;
    }
    File parent = item.getFile().getParentFile();
    for (int i = 0; i < folderItems.size(); i++) {
      File folder = folderItems.get(i).getFile();
      String parentPath;
      String folderPath;
      try {
        parentPath = parent.getCanonicalPath();
        folderPath = folder.getCanonicalPath();
      } catch (Exception e) {
        parentPath = parent.getAbsolutePath();
        folderPath = folder.getAbsolutePath();
      }
      if (folderPath.equals(parentPath)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * bindViews must have run first, because searchText is used without a null check.
   */
  private void hideSearch() {
    searchText.setVisibility(View.GONE);
    searchText.setText("");
    hideKeyboard(this, searchText);
  }

  // Opens the folder of a search result and scrolls to the video.
  private void openFolderItem(MediaItem item) {
    // A result whose folder is not in folderItems returns with nothing opened, after the search
    // box has already been closed.
    hideSearch();
    int folderIndex = findFolderIndex(item);
    if (folderIndex == -1) {
      return;
    }
    // scrollPosition is set to the folder's row so that Back from this folder returns near it.
    scrollPosition = folderIndex;
    inFolder = true;
    flatMode = false;
    loadFolder(folderItems.get(folderIndex).getFile());
    // The folder is listed a second time to find the video's row. Documents are matched on plain
    // paths and files on canonical paths, with the same fallback as findFolderIndex. If the video
    // is not found, the list stays at the top position set by loadFolder.
    ArrayList<MediaItem> videos = scanVideos(folderItems.get(folderIndex).getFile());
    try {
      for (int i = 0; i < videos.size(); i++) {
        MediaItem video = videos.get(i);
        String targetPath;
        String videoPath;
        try {
          if (video.isDocument()) {
            targetPath = item.getFile().getPath();
            videoPath = video.getFile().getPath();
          } else {
            targetPath = item.getFile().getCanonicalPath();
            videoPath = video.getFile().getCanonicalPath();
          }
        } catch (Exception e) {
          if (video.isDocument()) {
            targetPath = item.getFile().getPath();
            videoPath = video.getFile().getPath();
          } else {
            targetPath = item.getFile().getAbsolutePath();
            videoPath = video.getFile().getAbsolutePath();
          }
        }
        if (videoPath.equals(targetPath)) {
          listView.setAdapter(listAdapter);
          listView.setSelection(i);
          break;
        }
      }
    } catch (Exception e) {
    }
    currentFolder = folderItems.get(folderIndex);
    updateTitle();
  }

  /**
   * Any failure, such as a view that is not attached to a window, is ignored.
   */
  public static void hideKeyboard(Context context, View view) {
    try {
      ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
          .hideSoftInputFromWindow(view.getWindowToken(), 0);
    } catch (Throwable e) {
    }
  }

  /**
   * Non-cancelable confirmation whose yes button hands the files to encryptFiles.
   */
  private void showEncodeHintDialog(final Context context, final ArrayList<File> files) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.encode_dialog_hint_title);
    builder.setMessage(R.string.encode_dialog_hint_msg);
    builder.setPositiveButton(R.string.encode_dialog_hint_yes,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            encryptFiles(context, files);
            if (dialog != null) {
              dialog.dismiss();
            }
          }
        });
    builder.setNegativeButton(R.string.encode_dialog_hint_no,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            if (dialog != null) {
              dialog.dismiss();
            }
          }
        });
    builder.show().setCancelable(false);
  }

  /**
   * Listens for the system broadcast sent when system dialogs close; for a Home key press it
   * carries the reason that HomeWatcherReceiver checks.
   */
  private void registerHomeReceiver() {
    homeReceiver = new HomeWatcherReceiver();
    IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    registerReceiver(homeReceiver, filter);
  }

  /**
   * Static, so other screens can show it. Accepting clears the first-show flag, finishes the
   * activity if it is a Note, and runs the callback. Declining sets the flag again; for an
   * Activity with no callback it shows the decline dialog, and with a callback it finishes the
   * activity at once. The dialog cannot be cancelled.
   */
  public static void showPrivacyDialog(final Context context, final SplashActivity.SplashCompleteCallback callback) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.private_title);
    builder.setMessage(Utils.getPrivateContentText());
    builder.setPositiveButton(R.string.private_yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        Utils.setFirstShowPriv(context, false);
        if (context instanceof Note) {
          ((Note) context).finish();
        }
        if (callback != null) {
          callback.onFinished();
        }
      }
    });
    builder.setNegativeButton(R.string.private_no, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        Utils.setFirstShowPriv(context, true);
        if (context instanceof Activity) {
          if (callback == null) {
            showPrivacyDeclineDialog(context, (Activity) context);
          } else {
            ((Activity) context).finish();
          }
        }
      }
    });
    AlertDialog dialog = builder.create();
    dialog.setCancelable(false);
    dialog.show();
  }

  /**
   * Continuation that requestStoragePermission runs when the caller may go on.
   */
  public interface ActionCallback {
    public void onAction();
  }

  /**
   * An inner class, so it can set the activity's leftForeground fields directly. A reason of
   * "homekey" records the time; other reasons are only logged.
   */
  public class HomeWatcherReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (TextUtils.equals(action,
          Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
        String reason = intent.getStringExtra("reason");
        if (reason != null) {
          // home key: homekey
          Log.d("", "kkk reason:" + reason);
          if (TextUtils.equals("homekey", reason)) {
            Log.d("", "WWWWWWWW:click home");
            leftForeground = true;
            leftForegroundTime = System.currentTimeMillis();
          }
        }
      }
    }
  }

  /**
   * Created once, on first CSJ use, and shared by the banner and full-screen video loads.
   */
  private TTAdNative adNative = null;
  /**
   * Current CSJ banner; onDestroy destroys it.
   */
  private TTNativeExpressAd expressAd = null;

  /**
   * Loads one 320 by 50 CSJ express banner once the SDK reports ready. The view reaches
   * adContainer only after rendering succeeds, as wired in setupExpressAd. A load error tries GDT
   * once, guarded by adReady, unless ads are disabled.
   */
  private void loadCsjBanner() {
    if (!AppMonitor.isAdEnabled(KKApplication.getInstance())) {
      return;
    }

      AppInitializer.initCsj(getApplicationContext(), handler, new SplashActivity.AdCheckCallback() {
          public void onCheckResult(boolean ready) {
              if (!ready || destroyed) {
                  return;
              }

              if (adNative == null) {
                  adNative = TTAdSdk.getAdManager().createAdNative(MainActivity.this);
              }
              if (adContainer == null) {
                  return;
              }
              AdSlot adSlot = new AdSlot.Builder()
                  .setCodeId("YOUR_CSJ_BANNER_ID")
                  .setSupportDeepLink(true)
                  .setAdCount(1)
                  .setExpressViewAcceptedSize(320, 50)
                  .setAdLoadType(TTAdLoadType.LOAD)
                  .build();
              adNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                  @Override
                  public void onError(int code, String message) {
                      Log.d("", "kkk:csj no ad:" + message);
                      handler.post(new Runnable() {
                          @Override
                          public void run() {
                              if (!adReady) {
                                  adReady = true;
                                  if (!Utils.isAdDisabled()) {
                                      loadGdtBanner(false);
                                  }
                              }
                          }
                      });
                  }

                  @Override
                  public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                      // A null or empty result, or one after onDestroy, leaves the container unchanged.
                      if (ads == null || ads.size() == 0 || destroyed) {
                          return;
                      }
                      expressAd = ads.get(0);

                      setupExpressAd(expressAd);

                      expressAd.render();
                  }
              });
          }
      });
  }

  /**
   * Wires the render callback, which places the view in adContainer and resets the refuse count,
   * and the dislike callback. The download listener is attached only to ads whose interaction type
   * is download, and its callbacks do nothing.
   */
  private void setupExpressAd(final TTNativeExpressAd ad) {
      ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
          @Override
          public void onAdClicked(View view, int type) {
          }

          @Override
          public void onAdShow(View view, int type) {
          }

          @Override
          public void onRenderFail(View view, String msg, int code) {
          }

          @Override
          public void onRenderSuccess(View view, float width, float height) {
              Utils.setRefuseTimes(KKApplication.getInstance(), 0);

              adContainer.removeAllViews();
              adContainer.addView(view);
              adContainer.setVisibility(View.VISIBLE);
          }
      });
      // dislike callback
      setDislikeListener(ad, false);
      // optional download listener
      if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
          return;
      }
      ad.setDownloadListener(new TTAppDownloadListener() {
          @Override
          public void onIdle() {
          }

          @Override
          public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
          }

          @Override
          public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
          }

          @Override
          public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
          }

          @Override
          public void onInstalled(String fileName, String appName) {
          }

          @Override
          public void onDownloadFinished(long totalBytes, String fileName, String appName) {
          }
      });
  }

  /**
   * Choosing any dislike reason empties adContainer.
   */
  private void setDislikeListener(TTNativeExpressAd ad, boolean sortByHeight) {
      ad.setDislikeCallback(MainActivity.this, new TTAdDislike.DislikeInteractionCallback() {
          @Override
          public void onShow() {

          }

          @Override
          public void onSelected(int position, String value, boolean enforce) {
              adContainer.removeAllViews();
          }

          @Override
          public void onCancel() {

          }
      });
  }

  /**
   * Looks for a process with this app's process name and foreground importance. Any exception,
   * including one from a null process list, counts as foreground, which stops onStop from marking
   * the app as backgrounded.
   */
  private boolean isAppForeground() {
    try {
      ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
      List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
      for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
          if (appProcess.processName.equals(getApplicationInfo().processName)) {
            return true;
          }
        }
      }
    } catch(Exception e) {
      Log.d("", "kkk isRunningForeground exception:" + e.toString());
      return true;
    }

    return false;
  }

  /**
   * Stores the new intent so that later getIntent calls return it; nothing else here reacts to it.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);

  }

  /**
   * Stops at once when the running package name differs from the expected one. Otherwise it clears
   * any pending settings recheck and starts the storage-permission flow, which sets the layout
   * later.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("", "main Activity onCreate ...");
    Log.d("", "WWWWWWWW:onCreate MainActivity");
    String packageName = getPackageName();
    // finish alone would let the code below run, so the process is also ended.
    if (packageName == null || !packageName.equals("com.kk.xx.newplayer")) {
      finish();
      System.exit(0);
    }
    pendingPermissionRecheck = false;
    checkStoragePermission(this);
  }

  /**
   * fullScreenAd and fullScreenCached hold the loaded full-screen video ad and whether its video
   * is cached. The ad is shown once, and the field is cleared after the show.
   */
  private TTFullScreenVideoAd fullScreenAd;
  private boolean fullScreenCached = false;

  /**
   * Set by the full-screen ad's download listener while a download is active, and cleared when it
   * reports idle.
   */
  private boolean downloading = false;
  /**
   * True while either kind of interstitial is on screen: set by the ad's show or exposure callback
   * and cleared on close. Both interstitial methods skip while it is set, and onRestart does not
   * start the splash screen then.
   */
  private boolean interstitialShowing = false;
  /**
   * Loads one CSJ full-screen video ad, matching its orientation to the current screen, and shows
   * it as soon as the SDK reports the video cached. Skipped while another interstitial is showing
   * and after destruction.
   */
  private synchronized void showFullScreenVideoAd() {
    Log.d("","xxaa:will showCSJInsertAd");
    if (interstitialShowing) {
      Log.d("","xxaa:ad is show");
      return;
    }

    AppInitializer.initCsj(getApplicationContext(), handler, new SplashActivity.AdCheckCallback() {
      public void onCheckResult(boolean ready) {
        if (!ready || destroyed) {
          return;
        }

        if (adNative == null) {
          adNative = TTAdSdk.getAdManager().createAdNative(MainActivity.this);
        }

        Configuration mConfiguration = MainActivity.this.getResources().getConfiguration();
        int ori = mConfiguration.orientation;
        int orientation = TTAdConstant.VERTICAL;
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
          orientation = TTAdConstant.HORIZONTAL;
        }

        AdSlot adSlot = new AdSlot.Builder()
            .setCodeId("YOUR_CSJ_FULLSCREEN_ID")
            .setExpressViewAcceptedSize(500,500)
            .setSupportDeepLink(true)
            .setOrientation(orientation)
            .setAdLoadType(TTAdLoadType.LOAD)
            .build();

        adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
          @Override
          public void onError(int code, String message) {
            Log.d("", "xxaa: onError:" + code + "," + message);
          }

          @Override
          public void onFullScreenVideoCached(TTFullScreenVideoAd cachedAd) {

          }

          // Keeps the ad and resets the cached flag; the ad is shown from the cache callback, not
          // here.
          @Override
          public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
            if (destroyed) {
              return;
            }
            fullScreenAd = ad;
            fullScreenCached = false;

            fullScreenAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
              @Override
              public void onAdShow() {
                Log.d("", "xxaa: onAdShow");
                interstitialShowing = true;
              }

              @Override
              public void onAdVideoBarClick() {
                Log.d("", "xxaa: onAdVideoBarClick");
              }

              @Override
              public void onAdClose() {
                Log.d("", "xxaa: onAdClose");
                interstitialShowing = false;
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
              public void onInstalled(String fileName, String appName) {
                Log.d("DML", "onInstalled==" + ",fileName=" + fileName + ",appName=" + appName);
              }

              @Override
              public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                Log.d("DML", "onDownloadFinished==totalBytes=" + totalBytes + ",fileName=" + fileName + ",appName=" + appName);

              }
            });
          }

          @Override
          public void onFullScreenVideoCached() {
            fullScreenCached = true;
            handler.post(new Runnable() {
              @Override
              public void run() {
                if (fullScreenAd != null && fullScreenCached) {
                  Log.d("", "xxaa: showFullScreenVideoAd");
                  Utils.setRefuseTimes(KKApplication.getInstance(), 0);

                  fullScreenAd.showFullScreenVideoAd(MainActivity.this, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
                  fullScreenAd = null;
                }
              }
            });
          }
        });
      }
    });
  }

  /**
   * bannerAd is the GDT banner view: loadGdtBanner reuses it, and it is released in onDestroy or
   * after the user closes it. interstitialAd is the current GDT interstitial.
   */
  private UnifiedBannerView bannerAd;
  private UnifiedInterstitialAD interstitialAd = null;

  /**
   * Loads a GDT interstitial once the SDK reports ready and Utils.canShowGdtInsert allows it. Any
   * previous interstitial is closed and destroyed first, so only one exists at a time. The ad is
   * shown 500 ms after it renders if it is still valid, and a click closes it. The video options
   * ask for muted playback in the ad and on its detail page.
   */
  private synchronized void showGdtInterstitial() {
    if (interstitialShowing) {
      Log.d("", "ggg:gdt insert is show");
      return;
    }

    AppInitializer.initGdt(getApplicationContext(), handler, new SplashActivity.AdCheckCallback() {
      public void onCheckResult(boolean ready) {
        if (!ready || destroyed) {
          return;
        }

          if (!Utils.canShowGdtInsert(MainActivity.this)) {
              return;
          }

        if (interstitialAd != null) {
          interstitialAd.close();
          interstitialAd.destroy();
          interstitialAd = null;
        }
        if (interstitialAd == null) {
          interstitialAd = new UnifiedInterstitialAD(
              MainActivity.this, "YOUR_GDT_INTERSTITIAL_ID", new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {
              Log.d("", "ggg:onADReceive");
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
              Log.d("", "ggg:onNoAD:" +
                String.format(Locale.getDefault(), "onNoAD, error code: %d, error msg: %s",
                adError.getErrorCode(), adError.getErrorMsg()));
            }

            @Override
            public void onADOpened() {
              Log.d("", "ggg:onADOpened");
            }

            @Override
            public void onADExposure() {
              Log.d("", "ggg:onADExposure");
              interstitialShowing = true;
            }

            @Override
            public void onADClicked() {
              Log.d("", "ggg:onADClicked");
              if (interstitialAd != null) {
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
              interstitialShowing = false;
            }

            @Override
            public void onRenderSuccess() {
              Log.d("", "ggg:onRenderSuccess");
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
            public void onVideoReady(long duration) {
              Log.d("", "ggg:onVideoReady:" + duration);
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
              Log.d("", "ggg:onVideoError, code = " + adError.getErrorCode() + ", msg = " +
                adError.getErrorMsg());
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
        builder.setAutoPlayPolicy(0);
        builder.setAutoPlayMuted(true);
        builder.setDetailPageMuted(true);
        VideoOption option = builder.build();
        interstitialAd.setVideoOption(option);
        interstitialAd.loadAD();
      }
    });

  }

    /**
     * Non-cancelable notice shown after the privacy text is declined; its only button finishes the
     * given activity.
     */
    private static void showPrivacyDeclineDialog(Context context,
            final Activity activity) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                context);
        builder.setTitle(R.string.private_ch_title);
        builder.setMessage(R.string.private_ch_msg);
        builder.setPositiveButton(R.string.private_ch_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                });
        android.app.AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Returns true when it showed a dialog, and false when the caller can go on now, in which case
     * the callback has already run; the delete, rename and open-local actions treat false as
     * permission to continue. altStyle is the softer form: it also skips the dialog when the tip
     * is turned off, labels the positive button as continue, and adds a do-not-show button. The
     * settings button tries the app's own all-files page, then the general page, then shows a
     * toast.
     */
    public static boolean requestStoragePermission(final Activity activity, boolean altStyle, final ActionCallback callback) {
        if (altStyle && (hasAllFilesAccess() || !Utils.shouldShowStorageTip(activity))) {
            if (callback != null) {
                callback.onAction();
            }
            return false;
        }

        int positiveText = R.string.permission_no;
        if (altStyle) {
            positiveText = R.string.dlg_permissdion_goon;
        }

        if (!altStyle && hasAllFilesAccess()) {
            if (callback != null) {
                callback.onAction();
            }
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.request_storage_dlg_title)
                .setMessage(R.string.request_storage_dlg_msg)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onAction();
                        }
                    }
                });

        builder.setNegativeButton(R.string.go_setting_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    try {
                        Intent intent2 = new Intent();
                        intent2.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                        activity.startActivity(intent2);
                    } catch (Exception e2) {
                        Toast.makeText(activity, R.string.request_all_storage_error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        if (altStyle) {
            builder.setNeutralButton(R.string.not_show, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Utils.setShowStorageTip(activity, false);
                    if (callback != null) {
                        callback.onAction();
                    }
                }
            });
        }

        builder.setCancelable(false);
        builder.show();

        return true;
    }

  /**
   * Decides how to ask for all-files access from Utils.getStorageMode. On the first run at API
   * level R or later, mode 0 becomes 1. Mode 1 skips the dialog when access is already granted,
   * and otherwise asks with continue, settings and do-not-show buttons; do-not-show switches to
   * mode 2. Every mode other than 1 goes straight to checkPermissionAndScan, which checks read
   * access itself.
   */
  private void checkStoragePermission(final Context c) {
    if (Utils.isFirstShowPriv(c)) {
      Utils.setFirstShowPriv(c, false);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        if (Utils.getStorageMode(c) == 0) {
          Utils.setStorageMode(c, 1);
        }
      }
    }

    if (Utils.getStorageMode(c) == 1) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
        checkPermissionAndScan();
        return;
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(R.string.request_storage_dlg_update)
          .setPositiveButton(R.string.dlg_permissdion_goon, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  checkPermissionAndScan();
                }
              });
      builder.setNegativeButton(R.string.go_setting_yes, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
          intent.setData(Uri.fromParts("package", c.getPackageName(), null));
          try {
            startActivity(intent);
          } catch (Exception e) {
            try {
              Intent intent2 = new Intent();
              intent2.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
              startActivity(intent2);
            } catch (Exception e2) {
              Toast.makeText(c, R.string.request_all_storage_error, Toast.LENGTH_LONG).show();
            }
          }
          // Set even when no settings page could be opened, so onStart always checks again on the
          // next start.
          pendingPermissionRecheck = true;
        }
      });

      builder.setNeutralButton(R.string.not_show, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          Utils.setStorageMode(c, 2);
          checkPermissionAndScan();
        }
      });

      builder.setCancelable(false);
      builder.show();
    } else {
      checkPermissionAndScan();
    }
  }

  /**
   * Below API level R there is no all-files permission, so the check passes; from R on,
   * Environment.isExternalStorageManager decides.
   */
  private static boolean hasAllFilesAccess() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      return true;
    }

    return Environment.isExternalStorageManager();
  }

  /**
   * Created once and reused. showPermissionHint shows it, and the next onResume closes it.
   */
  private Dialog permissionHintDialog = null;

  /**
   * Full-screen white dialog that explains the storage request; an existing dialog is closed first
   * and then shown again.
   */
  private void showPermissionHint() {
    dismissPermissionHint();
    if (permissionHintDialog == null) {
      permissionHintDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
      TextView tv = new TextView(this);
      tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
      tv.setTextColor(Color.BLACK);
      tv.setText(R.string.permission_sdcard_hint);
      tv.setBackgroundResource(android.R.color.white);
      tv.setPadding(20, 20 * 2, 20, 20);
      tv.setGravity(Gravity.TOP);
      tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);

      permissionHintDialog.setContentView(tv);
    }
    permissionHintDialog.show();
  }

  /**
   * If no hint has been created yet, the call throws on null and the exception is ignored.
   */
  private void dismissPermissionHint() {
    try {
      permissionHintDialog.dismiss();
    } catch (Exception e) {

    }
  }
}
