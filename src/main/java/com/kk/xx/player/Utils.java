/*
 * Keeps the app's settings, counters and ad switches, mostly one key per method in the private
 * preferences file "kk_pref2", written with a synchronous commit, plus a few keys in the default
 * preferences. The remote-config listener set up by initUmengConfig copies fetched values into
 * those keys, and fetchNetworkTime compares a server clock with the stored install time on a
 * background thread. Getters such as isForceInsertAd and getAdStartMode only read those results.
 * Static fields hold process-wide state: the scan flag, one wake lock, the scan size limit and
 * document mode. Other helpers format sizes, order MediaItem lists, resolve storage roots and
 * content URIs, and run the notification-permission dialog.
 */
package com.kk.xx.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.kk.scan.MediaScanner;
import com.kk.xx.media.MediaStoreHelper;
import com.kk.xx.media.MediaItem;
import com.kk.xx.newplayer.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.cconfig.RemoteConfigSettings;
import com.umeng.cconfig.UMRemoteConfig;
import com.umeng.cconfig.listener.OnConfigStatusChangedListener;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.videolan.libvlc.MediaPlayer;

public class Utils {

    /**
     * Shared by every caller of the class for the life of the process; a plain HashSet has no
     * locking, so concurrent writers need their own synchronization. containsIgnoreCase
     * upper-cases only the extension it is given, so a set used with it should hold upper-case
     * entries.
     */
    public static Set<String> videoTypeSet = new HashSet<String>();

    // 大小判断
    public static long fileSizeLimit = 0;

    /**
     * Value written by setLatestVersionCode, which the remote "need_update" key feeds in
     * initUmengConfig; 0 means nothing has been stored.
     */
    public static int getLatestVersionCode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getInt("pref_version_code", 0);
    }

    /**
     * commit() writes to disk synchronously on the calling thread and returns only after the
     * write, unlike apply(); the setters in this class all use this pattern, so each call from the
     * main thread costs a disk write.
     */
    public static void setLatestVersionCode(Context context, int v) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_version_code", v);
        editor.commit();
    }

    /**
     * Defaults to false when the key was never written.
     */
    public static boolean isAdSwitchNewPlayer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getBoolean("ad_switch_newplayer", false);
    }

    /**
     * -1 marks that no sleep time has been stored.
     */
    public static long getSleepTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getLong("pref_sleep_time", -1);
    }

    public static void setSleepTime(Context context, long time) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("pref_sleep_time", time);
        editor.commit();
    }

    /**
     * -1 until initUmengConfig parses the remote "u_c" value into it; a non-numeric remote value
     * leaves the previous flag in place.
     */
    public static int getCheckFlag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getInt("pref_check_check_flag", -1);
    }

    public static void setCheckFlag(Context context, int flag) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_check_check_flag", flag);
        editor.commit();
    }

    /**
     * Starts at 0 on a fresh install and changes only through setRefuseTimes.
     */
    public static int getRefuseTimes(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getInt("pref_refuse_times_flag", 0);
    }

    public static void setRefuseTimes(Context context, int times) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_refuse_times_flag", times);
        editor.commit();
    }

    /**
     * Returns null when the key is absent.
     */
    public static String getImei(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getString("pref_imei", null);
    }

    /**
     * Returns the private static documentMode field, which starts false; formatFileSize and
     * loadScanFileSize choose their behaviour from it.
     */
    public static boolean isDocumentMode() {

        return documentMode;
    }

    /**
     * "no_note" is the sentinel for no stored note, not null, so callers compare against that
     * string.
     */
    public static String getNote(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getString("pref_note", "no_note");
    }


    /**
     * Defaults to true, so a fresh install reports everything as selected.
     */
    public static boolean isAllSelected(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getBoolean("pref_all_s", true);
    }

    public static void setAllSelected(Context context, boolean v) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_all_s", v);
        editor.commit();
    }

    /**
     * Launch counter kept in "pref_boot30"; recordLaunch adds one per call and checkBootUpdate
     * sets it to 2 after an upgrade from version code 829 or later.
     */
    public static int getBoot30Count(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getInt("pref_boot30", 0);
    }

    public static void setBoot30Count(Context context, int c) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_boot30", c);
        editor.commit();
    }

    /**
     * Reads and writes in two separate steps with no lock, so two threads calling it at once can
     * store the same count; it expects one caller at a time. Example: stored 4 becomes 5 after one
     * call.
     */
    public static void recordLaunch(Context context) {
        setBoot30Count(context, getBoot30Count(context) + 1);
    }

    public static boolean isBootUpdate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getBoolean("pref_boot_update", false);
    }

    public static void setBootUpdate(Context context, boolean v) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_boot_update", v);
        editor.commit();
    }

    /**
     * Compares the version code saved by the previous hasVersionChanged call with the running one.
     * It must run before hasVersionChanged overwrites "pref_last_boot_update", which is why
     * hasVersionChanged calls it first. Example: stored 820 and running 830 gives
     * setBootUpdate(true); stored 829 and running 830 sets the launch counter to 2; equal codes
     * change nothing.
     */
    public static void checkBootUpdate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        int lastVersion = prefs.getInt("pref_last_boot_update", 0);
        int currentVersion = getAppVersionCode(context);
        // 0 means no version was ever stored, i.e. a first run, which is not treated as an
        // upgrade.
        if (lastVersion == 0) {
            return;
        }
        if (currentVersion != lastVersion) {
            if (lastVersion >= 829) {
                Utils.setBoot30Count(context, 2);
            } else {
                Utils.setBootUpdate(context, true);
            }

        }
    }

    /**
     * Returns true once per version change and records the running version, so a second call on
     * the same build returns false; callers that need the answer must share one call. On a fresh
     * install the stored code is 0, so the first install version is saved and, since the running
     * code differs from 0, true is returned. Each detected change also resets the force-start flag
     * to false. Example: stored 830 and running 831 stores 831 and returns true; the next call
     * returns false.
     */
    public static boolean hasVersionChanged(Context context) {
        checkBootUpdate(context);
        int currentVersion = getAppVersionCode(context);
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        int lastVersion = prefs.getInt("pref_last_boot_update", 0);
        if (lastVersion == 0) {
            saveFirstInstallVersion(context);
        }
        if (currentVersion != lastVersion) {
            // Same file name as prefs, so this is the same store; getSharedPreferences hands out
            // one shared instance per name within a process.
            SharedPreferences anotherPrefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
            anotherPrefs.edit().putInt("pref_last_boot_update", currentVersion).commit();
            setForceStart(context, false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Defaults to true when nothing was stored.
     */
    public static boolean isLoginSaved(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getBoolean("pref_login_save", true);
    }


    public static void setLoginSaved(Context context, boolean save) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_login_save", save);
        editor.commit();
    }

    public static String getNoteTab2(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getString("pref_note_tab2", "no_note");
    }

    /**
     * null when no value was ever set through setPasswd.
     */
    public static String getPasswd(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getString("passwd", null);
    }

    public static void setPasswd(Context context, String passwd) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("passwd", passwd);
        editor.commit();
    }

    /**
     * false until markScanned runs; nothing in this class writes false back.
     */
    public static boolean isScanned(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getBoolean("scanned", false);
    }

    public static void markScanned(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("scanned", true);
        editor.commit();
    }

    /**
     * Held only in memory, not in preferences, so it returns to false whenever the process
     * restarts.
     */
    private static boolean scanning = false;

    public static boolean isScanning() {
        return scanning;
    }

    public static void setScanning(boolean scanning) {
        Utils.scanning = scanning;
    }

    /**
     * Hashes the bytes of input in the platform default charset and returns them as 32 lowercase
     * hex digits through toHex. If the MD5 algorithm is unavailable it falls back to the decimal
     * String.hashCode, whose format and length differ, so results from the two paths never match
     * each other. A null input throws NullPointerException at getBytes.
     */
    public static String md5(String input) {
        String ret = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] digest = md.digest();
            ret = toHex(digest);
        } catch (NoSuchAlgorithmException e) {
            ret = String.valueOf(input.hashCode());
        }
        return ret;
    }

    /**
     * Masks each byte with 0xFF so negative Java bytes become 0 to 255 instead of sign-extended
     * ints, and pads single digits with a leading zero to keep two characters per byte. Example:
     * byte -1 gives "ff", byte 10 gives "a", padded to "0a".
     */
    private static String toHex(byte[] buf) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < buf.length; i++) {
            String byteStr = Integer.toHexString(buf[i] & 0xFF);
            if (byteStr.length() == 1) {
                result.append('0');
            }
            result.append(byteStr);
        }
        return result.toString();
    }

    /**
     * The app's integrity check: 1 when the running package is the app's own, else 0.
     */
    public static int loadkv(Context context) {
        // Compares the runtime package name with one literal, so a build installed under any other
        // application id returns 0.
        return "com.kk.xx.newplayer".equals(context.getPackageName()) ? 1 : 0;
    }

    /**
     * Private; read only through isDocumentMode.
     */
    private static boolean documentMode = false;

    /**
     * Allows at most one true result per five days. The first ever call records currentMill as the
     * install time and therefore returns false. Later, if an ad time is stored the interval counts
     * from it, otherwise from the install time; once more than five days have passed and the
     * network is up, currentMill becomes the new ad time and true is returned. Example: install at
     * T, a call at T+6 days online returns true and saves T+6 days; a call at T+7 days returns
     * false.
     */
    public static boolean checkAdInterval(Context context, long currentMill) {
        saveInstallTime(context, currentMill);
        long lastAdTime = getAdTime(context);
        if (lastAdTime != 0) {
            // 1000*3600*24*5 is 432,000,000, which fits in an int, and is widened to long for the
            // comparison.
            if (currentMill - lastAdTime > 1000 * 3600 * 24 * 5) {
                // When offline no timestamp is saved, so the next online call after the interval
                // can still return true.
                if (isNetworkConnected(context)) {
                    saveAdTime(context, currentMill);
                    return true;
                }
            }
            return false;
        } else {
            // Without a stored ad time the five days count from the install time written by
            // saveInstallTime at the top of the method.
            if (currentMill - getInstallTime(context) > 1000 * 3600 * 24 * 5) {
                if (isNetworkConnected(context)) {
                    saveAdTime(context, currentMill);
                    return true;
                }
            }
            return false;
        }
    }

    private static void saveAdTime(Context context, long currentMill) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("ad_time_key", currentMill);
        editor.commit();
    }

    /**
     * Writes only when no install time exists yet, so the first call wins. This local-clock
     * "install_time_key" is separate from "pref_app_install_time", which fetchNetworkTime fills
     * from a server's Date header.
     */
    private static void saveInstallTime(Context context, long currentMill) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        if (getInstallTime(context) == 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("install_time_key", currentMill);
            editor.commit();
        }
    }

    /**
     * 0 means no ad time has been recorded yet.
     */
    private static long getAdTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        long time = prefs.getLong("ad_time_key", 0);
        return time;
    }

    /**
     * 0 means no install time has been stored.
     */
    private static long getInstallTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        long time = prefs.getLong("install_time_key", 0);
        return time;
    }


    /**
     * Reads versionName of the running package from PackageManager.
     */
    public static String getAppVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi.versionName;
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete removes only empty
     * directories. A missing path returns false. For a file the result is its own delete(); for a
     * directory it is the result of deleting its last listed child, false when it has no children
     * or listFiles returns null, and the directory's own delete() result is not returned.
     */
    public static boolean deleteRecursively(File rootFile) {
        boolean result = false;
        if (rootFile.exists()) {
            if (rootFile.isFile()) {
                result = rootFile.delete();
            } else if (rootFile.isDirectory()) {
                File[] subFiles = rootFile.listFiles();
                if (subFiles != null) {
                    for (int i = 0; i < subFiles.length; i++) {
                        result = deleteRecursively(subFiles[i]);
                    }
                }
                rootFile.delete();
            }
        }
        return result;
    }

    /**
     * Uses the default network from getActiveNetworkInfo; no default network gives null and so
     * false, and a network still in the CONNECTING state also returns false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null) {
            return info.getState() == NetworkInfo.State.CONNECTED;
        } else {
            return false;
        }

    }

    /**
     * A file named testAd_kkxx_ad.jpg at the external storage root forces true, and exceptions
     * from that check are ignored. Otherwise the result is true only when currentTime, in epoch
     * milliseconds, is later than a fixed cutoff.
     */
    public static boolean isAdAllowed(long currentTime) {
        try {
            File d = Environment.getExternalStorageDirectory();
            File f = new File(d, "testAd_kkxx_ad.jpg");
            if (f.exists()) {
                return true;
            }
        } catch (Exception e) {
        }
        // The deprecated java.sql.Date(year, month, day) constructor takes years since 1900 and a
        // zero-based month and builds local midnight, so the cutoff moves with the device time
        // zone.
        Date adTime = new Date(123, 11, 2);

        if (isBetaBuild()) {
            adTime = new Date(123, 11, 2);
        } else {
            if (isOverseasVersion()) {
                adTime = new Date(123, 11, 2);
            }
        }

        return currentTime > adTime.getTime();
    }

    /**
     * Built from the static AppInitializer.storagePath at call time, so it follows any
     * reassignment of that field.
     */
    public static File getDefaultDir(Context context) {
        return new File(AppInitializer.storagePath);
    }

    /**
     * Path comes from the default preferences key "extern_sdcard", falling back to the
     * extern_sdcard_summary string resource when unset.
     */
    public static File getExternSdcardDir(Context context) {
        String path = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("extern_sdcard", context.getString(R.string.extern_sdcard_summary));
        return new File(path);
    }

    /**
     * A null file gives an empty string. A missing file reports 0 bytes unless document mode
     * allows a lookup through MediaStoreHelper.
     */
    public static String formatFileSize(File f) {
        String text = "";
        if (f != null) {
            long fileSize = 0;
            if (f.exists()) {
                fileSize = f.length();
            } else {
                if (Utils.isDocumentMode()) {
                    fileSize = MediaStoreHelper.getFileSize(KKApplication.getInstance(), f);
                }
            }
            // "#.00" keeps exactly two decimals and an optional integer part, so values under 1
            // lose the leading zero (0 bytes prints ".00B"); DecimalFormat follows the default
            // locale, so the separator may be a comma.
            DecimalFormat df = new DecimalFormat("#.00");
            String fileSizeString = "";
            // Units step at 1024, 1048576 (2^20) and 1073741824 (2^30) bytes. Example: 1536 bytes
            // divides to 1.5 and prints "1.50K"; 5242880 bytes prints "5.00M".
            if (fileSize < 1024) {
                fileSizeString = df.format((double) fileSize) + "B";
            } else if (fileSize < 1048576) {
                fileSizeString = df.format((double) fileSize / 1024) + "K";
            } else if (fileSize < 1073741824) {
                fileSizeString = df.format((double) fileSize / 1048576) + "M";
            } else {
                fileSizeString = df.format((double) fileSize / 1073741824) + "G";
            }
            text = fileSizeString;
        }
        return text;
    }

    /**
     * Long.valueOf throws NumberFormatException on null, empty or non-numeric text, and every
     * exception maps to -1. Example: "2048" gives 2048, "abc" gives -1.
     */
    public static long parseSizeOrDefault(Context context, String v) {
        try {
            return Long.valueOf(v);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reads the string set "video_type1" from the default preferences. When unset it returns the
     * custom_scan_default resource array through Arrays.asList, a fixed-size list whose add and
     * remove throw UnsupportedOperationException; otherwise a new modifiable ArrayList whose order
     * follows the set, not insertion order.
     */
    public static List<String> getVideoTypes(Context context) {
        Set<String> vTypes = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(
                "video_type1", null);
        if (vTypes == null) {
            return Arrays.asList(context.getResources().getStringArray(
                    R.array.custom_scan_default));
        }
        return new ArrayList<String>(vTypes);
    }

    /**
     * Entries are upper-case to match containsIgnoreCase, which upper-cases only the extension
     * being tested. The array reference is final, but any caller can still reassign its elements.
     */
    public static final String[] videoExtensions = new String[]{
            "MP4", "WEBM", "TS", "MKV", "AVI", "MOV", "HEVC", "RMVB", "FLV", "F4V", "MPEG", "MPG",
            "3GP", "3G2", "M4V", "WMV", "ASF", "RM", "3GPP", "3GPP2", "MTS", "TP",
            "OGG", "OGV", "LETV", "SWF", "M1V", "MP2", "MPE", "ASX", "HLV",
            "QT", "VOB", "DAT", "VIV", "VIVO", "WTV", "AVS", "YUV"
    };

    /**
     * The limit is in bytes. The file-mode default is 1048576 (1 MiB) and the document-mode default is 0. A
     * stored value that is not a number throws NumberFormatException.
     */
    public static void loadScanFileSize() {
        // The limit is a string preference parsed with Long.valueOf, and its default depends on
        // isDocumentMode at the moment of the call, so it has to be called again whenever document
        // mode changes.
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(KKApplication.getInstance());
        if (Utils.isDocumentMode()) {
            fileSizeLimit = Long.valueOf(p.getString("key_scan_file_size3", "0"));
        } else {
            fileSizeLimit = Long.valueOf(p.getString("key_scan_file_size3", "1048576"));
        }
    }

    /**
     * Writes to "pref_video_type" in "kk_pref2", a different store and key from the "video_type1"
     * read by getVideoTypes; getSavedVideoTypes is its reader. Passing through a HashSet drops
     * duplicates and the list order.
     */
    public static void setVideoTypes(Context context, List<String> vt) {
        SharedPreferences prefs = context
                .getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> set = new HashSet<String>();
        set.addAll(vt);
        editor.putStringSet("pref_video_type", set);
        editor.commit();
    }

    /**
     * Returns a new empty modifiable list when nothing was saved, not null.
     */
    public static List<String> getSavedVideoTypes(Context context) {
        SharedPreferences prefs = context
                .getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        Set<String> set = prefs.getStringSet("pref_video_type", null);
        if (set == null) {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(set);
    }

    /**
     * Only ext is upper-cased, so the set must already hold upper-case names. Example: {"MP4"}
     * with "mp4" gives true, {"mp4"} with "MP4" gives false. A null ext throws
     * NullPointerException.
     */
    public static boolean containsIgnoreCase(Set<String> vt, String ext) {
        return vt.contains(ext.toUpperCase());
    }

    /**
     * Values stored in the "file_order_file" and "file_order_floder" keys; sortAndMerge compares
     * the folder order against them.
     */
    public static int ORDER_BY_NAME = 0;
    public static int ORDER_BY_SIZE = 1;
    public static int ORDER_BY_DATE = 2;

    /**
     * Uses the application instance from KKApplication.getInstance() rather than a passed context,
     * so that instance must exist first; ORDER_BY_NAME is the default.
     */
    public static int getFileOrder() {
        SharedPreferences prefs = KKApplication.getInstance().getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getInt("file_order_file", ORDER_BY_NAME);
    }

    public static void setFileOrder(int fileOrder) {
        SharedPreferences prefs = KKApplication.getInstance().getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("file_order_file", fileOrder);
        editor.commit();
    }

    /**
     * The key literal has to stay exactly as written, or orders saved earlier are no longer found.
     */
    public static int getFolderOrder() {
        SharedPreferences prefs = KKApplication.getInstance().getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getInt("file_order_floder", ORDER_BY_NAME);
    }

    public static void setFolderOrder(int folderOrder) {
        SharedPreferences prefs = KKApplication.getInstance().getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("file_order_floder", folderOrder);
        editor.commit();
    }

    /**
     * null when no path has been stored.
     */
    public static String getLastPlayPath() {
        SharedPreferences prefs = KKApplication.getInstance().getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getString("pref_path_last_play", null);
    }

    public static void setLastPlayPath(String path) {
        SharedPreferences prefs = KKApplication.getInstance().getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_path_last_play", path);
        editor.commit();
    }

    /**
     * An exact match with AppInitializer.storagePath gives the localized sdcard_name. Otherwise
     * oldFileNames is scanned in order and the first entry contained anywhere in the path returns
     * newFileNames at the same index, so the two arrays are parallel and earlier entries win over
     * later ones. A null file, or no match, returns defaultName.
     */
    public static String getStorageName(File file, String defaultName) {

        if (file != null && file.getAbsolutePath().equals(AppInitializer.storagePath)) {
            return KKApplication.getInstance().getString(R.string.sdcard_name);
        }
        for (int i = 0; i < AppInitializer.oldFileNames.length; i++) {
            if (file != null) {
                if (file.getAbsolutePath().contains(AppInitializer.oldFileNames[i])) {
                    return AppInitializer.newFileNames[i];
                }
            }
        }
        return defaultName;
    }

    /**
     * Index 0 of oldFileNames is the camera folder.
     */
    public static boolean isInCameraFolder(File file) {
        // Substring match, unlike the prefix match in isCameraFile, so any path that merely
        // contains that entry counts.
        return file != null && file.getAbsolutePath().contains(AppInitializer.oldFileNames[0]);
    }

    /**
     * true when any oldFileNames entry appears anywhere in the absolute path; a null file returns
     * false.
     */
    public static boolean isInWellKnownFolder(File file) {
        if (file == null) {
            return false;
        }
        String path = file.getAbsolutePath();
        for (String s : AppInitializer.oldFileNames) {
            if (path.contains(s)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Calls StorageManager.getVolumeList, StorageVolume.getPath and StorageVolume.isRemovable
     * through reflection and returns the first volume whose removable flag equals the argument and
     * whose path is not null. It returns null when no volume matches or when any reflective lookup
     * or call throws; the exception is only printed.
     */
    public static File getRemovableStorage(boolean removable) {
        try {
            StorageManager sm = (StorageManager) KKApplication.getInstance().getSystemService(Context.STORAGE_SERVICE);
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = sm.getClass().getMethod("getVolumeList");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            Object result = getVolumeList.invoke(sm);
            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolume = Array.get(result, i);
                String path = (String) getPath.invoke(storageVolume);
                boolean b = (Boolean) isRemovable.invoke(storageVolume);
                if (removable == b) {
                    if (path != null) {
                        return new File(path);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Splits items into entries whose file TopFileCache finds (index 0 or more) and the rest,
     * keeping input order within each group. The first group is sorted by
     * MediaScanner.weightComparator and placed first; the rest are sorted by the stored folder
     * order only when sortFile is true. A new list is returned and items itself is not reordered.
     * A comparator exception is swallowed and that group keeps whatever order the sort left.
     */
    public static List<MediaItem> sortAndMerge(final List<MediaItem> items, boolean sortFile) {
        List<MediaItem> newItems = new ArrayList<MediaItem>();
        List<MediaItem> topNames = new ArrayList<MediaItem>();
        List<MediaItem> commonNames = new ArrayList<MediaItem>();
        final int size = items.size();
        for (int i = 0; i < size; i++) {
            File f = items.get(i).getFile();
            int index = TopFileCache.getInstance().indexOf(f);
            if (index >= 0) {
                topNames.add(items.get(i));
            } else {
                commonNames.add(items.get(i));
            }
        }
        try {
            if (topNames.size() > 0) {
                Collections.sort(topNames, MediaScanner.weightComparator);
            }
        } catch (Exception e) {
        }
        newItems.addAll(topNames);
        // With sortFile false, or an empty group, the remaining items stay in input order.
        if (sortFile && commonNames.size() > 0) {
            try {
                int order = getFolderOrder();
                // ORDER_BY_NAME and ORDER_BY_SIZE both sort by natural name. Any other mode
                // leaves the order unchanged.
                if (order == ORDER_BY_NAME || order == ORDER_BY_SIZE) {
                    sortByName(commonNames);
                } else if (order == ORDER_BY_DATE) {
                    sortByDate(commonNames);
                }
            } catch (Exception e) {
            }

        }
        newItems.addAll(commonNames);
        return newItems;
    }

    /**
     * Sorts in place through a raw List; any exception, such as a ClassCastException from elements
     * the comparator does not accept, is swallowed and the list stays as the sort left it.
     */
    public static void sortByName(List list) {
        try {
            Collections.sort(list, MediaScanner.naturalNameComparator);
        } catch (Exception e) {
        }
    }

    /**
     * Same swallow-all handling as sortByName, ordered by MediaScanner.sizeComparator.
     */
    public static void sortBySize(List list) {
        try {
            Collections.sort(list, MediaScanner.sizeComparator);
        } catch (Exception e) {
        }
    }

    /**
     * Same handling, ordered by MediaScanner.timeComparator.
     */
    public static void sortByDate(List list) {
        try {
            Collections.sort(list, MediaScanner.timeComparator);
        } catch (Exception e) {
        }
    }

    /**
     * One partial wake lock shared by acquireWakeLock and releaseWakeLock; null when none has been
     * created or after release.
     */
    private static PowerManager.WakeLock wakeLock;

    public static String getPathFromUri(Uri uri) {
        try {
            ContentResolver cr = KKApplication.getInstance().getContentResolver();
            String[] proj = {MediaStore.Audio.Media.DATA};
            Cursor cursor = cr.query(uri, proj, null, null, null);
            String v;
            try {
                // On an empty cursor moveToFirst returns false and reading the column throws,
                // which lands in the outer catch.
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndex(proj[0]);
                v = cursor.getString(column_index);
            } finally {
                // Closed in finally so the cursor is released even when reading the column throws.
                cursor.close();
            }
            if (v == null || v.equals("")) {
                return uri.toString();
            }
            return v;
        } catch (Exception e) {
            String path = uri.getPath();
            if (path != null) {
                return path;
            }
            return uri.toString();
        }
    }

    /**
     * With reference counting turned off, one release drops the lock however many times it was
     * acquired; nulling the field makes the next acquire create a fresh lock. Exceptions are
     * swallowed.
     */
    public static void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates the lock lazily and acquires it with no timeout, so the CPU stays awake until
     * releaseWakeLock runs. setReferenceCounted(false) makes repeated calls hold a single lock.
     * Any exception, for example a SecurityException without the WAKE_LOCK permission, is
     * swallowed and the lock is not held.
     */
    @SuppressLint("InvalidWakeLockTag")
    public static void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) KKApplication
                        .getInstance().getSystemService(
                                Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "home_kk_tag");
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
        } catch (Exception e) {
        }
    }


    /**
     * Stored in the default preferences under "sound_type_vlc"; the default soundEn[0] is the name
     * getCurrentPresetIndex treats as no preset.
     */
    public static String getSoundType() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KKApplication.getInstance());
        return prefs.getString("sound_type_vlc", AppInitializer.soundEn[0]);
    }

    /**
     * Looks up soundName in soundEn and returns the soundZh entry at the same index, so the two
     * arrays must be parallel. Names not found, or either array null, come back unchanged.
     * Example: a name equal to soundEn[2] returns soundZh[2]. A null soundName throws
     * NullPointerException at equals when soundEn is not empty.
     */
    public static String translateSoundName(String soundName) {
        if (AppInitializer.soundEn == null || AppInitializer.soundZh == null) {
            return soundName;
        }
        int index = -1;
        for (int i = 0; i < AppInitializer.soundEn.length; i++) {
            if (soundName.equals(AppInitializer.soundEn[i])) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return soundName;
        }
        return AppInitializer.soundZh[index];
    }

    /**
     * Asks libVLC for its equalizer preset names in index order; returns null, not an empty array,
     * when the count is zero or negative.
     */
    public static String[] getEqualizerPresets() {
        int count = MediaPlayer.Equalizer.getPresetCount();
        if (count <= 0) {
            return null;
        }
        String[] names = new String[count];
        for (int i = 0; i < names.length; i++) {
            names[i] = MediaPlayer.Equalizer.getPresetName(i);
        }
        return names;
    }

    /**
     * Returns -1 when the stored name is the default soundEn[0] or matches no preset; otherwise
     * the index into libVLC's preset list. Example: if preset 3 carries the stored name, 3 is
     * returned.
     */
    public static int getCurrentPresetIndex() {

        String[] names = getEqualizerPresets();
        String currentName = Utils.getSoundType();
        if (currentName.equals(AppInitializer.soundEn[0])) {
            return -1;
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(currentName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the int versionCode of the running package. If the package cannot be found it logs and
     * calls System.exit(-1), so a caller never receives a failure value.
     */
    public static int getAppVersionCode(Context context) {
        int versionCode = 0;
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("", "get version error:" + e.toString());
            System.exit(-1);
        }
        return versionCode;

    }

    /**
     * initUmengConfig writes it from the remote "csj" key: "0" stores true, "1" stores false.
     */
    public static void setFirstShowGdt(Context context, boolean firstShow) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_first_show_gdt", firstShow);
        editor.commit();
    }

    /**
     * Returns true whenever isProVersion is true, before looking at the stored flag, which
     * defaults to false.
     */
    public static boolean isFirstShowGdt(Context context) {

        if (Utils.isProVersion()) {
            return true;
        }
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getBoolean("pref_first_show_gdt", false);
    }

    public static void setFirstShowPriv(Context context, boolean firstShow) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_first_show_priv", firstShow);
        editor.commit();

    }

    /**
     * Calls hasVersionChanged, which stores the running version, so only the first call after an
     * upgrade or fresh install resets the flag to true, and that call also carries the boot-update
     * check and force-start reset. If hasVersionChanged already ran elsewhere on this version, the
     * change is consumed and this returns the stored flag as it is.
     */
    public static boolean isFirstShowPriv(Context context) {

        if (hasVersionChanged(context)) {
            setFirstShowPriv(context, true);
        }
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getBoolean("pref_first_show_priv", true);
    }

    public static void setShowBanner(Context context, boolean showBanner) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_show_banner", showBanner);
        editor.commit();
    }

    /**
     * Defaults to false; the remote "u_b" key sets it, "0" meaning true and "1" false.
     */
    public static boolean isShowBanner(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getBoolean("pref_show_banner", false);
    }

    /**
     * Starts the launcher activity in a new, cleared task and then kills this process; if the
     * package has no launch intent the process is still killed.
     */
    public static void restartApp(Activity activity) {
        Intent intent = activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Written from the remote "u_s" key: 1 stores true, any other integer false.
     */
    public static boolean isSwitchAd(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getBoolean("pref_switch_ad", false);

    }

    public static void setSwitchAd(Context context, boolean v) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_switch_ad", v);
        editor.commit();
    }

    /**
     * Defaults to true until setFirstShowAd stores otherwise.
     */
    public static boolean isFirstShowAd(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getBoolean("pref_first_show_ad", true);

    }

    public static void setFirstShowAd(Context context, boolean v) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_first_show_ad", v);
        editor.commit();
    }

    /**
     * Defaults to false.
     */
    public static boolean isLastShowGdt(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getBoolean("pref_is_last_show_gdt", false);

    }

    public static void setLastShowGdt(Context context, boolean v) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_is_last_show_gdt", v);
        editor.commit();
    }

    /**
     * checkNotifyPermission reports its outcome through exactly one call to one of these methods.
     * onDone follows when notifications are already on, when the box is ticked, or when every
     * attempt fails; onSettingsOpened follows a settings screen launch and also the negative
     * button.
     */
    public interface NotifyCallback {
        void onDone();

        void onSettingsOpened();
    }

    /**
     * Returns at once through onDone when notifications are enabled. Otherwise it shows a dialog
     * whose positive button opens the app's notification settings, falling back to the app details
     * screen, and whose negative button only dismisses. The answer arrives later through the
     * callback, so callers continue their flow there rather than after this method returns.
     */
    public static void checkNotifyPermission(final NotifyCallback callback, final Activity activity) {
        try {
            boolean notify = NotificationManagerCompat.from(activity).areNotificationsEnabled();
            Log.d("", "notify permission:" + notify);
            if (notify) {
                // has permission
                if (callback != null) {
                    callback.onDone();
                }
                return;
            }
            LayoutInflater inflater = LayoutInflater.from(activity);
            View layout = inflater.inflate(R.layout.notify_dialog, null);
            // When ticked, the positive button skips the settings screen and reports onDone.
            final CheckBox checkBox = layout.findViewById(R.id.show_checkbox);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.notify_title);
            builder.setView(layout);
            // Back presses and outside taps do not close the dialog, leaving the two buttons as
            // the paths that report to the callback.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.scale_yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (checkBox.isChecked()) {
                        if (callback != null) {
                            callback.onDone();
                        }
                        return;
                    }
                    try {
                        Intent intent = new Intent();
                        // This settings action with the EXTRA_APP_PACKAGE key opens the app's
                        // notification page on newer Android; the "app_package" and "app_uid"
                        // extras carry the same data under the names older Settings screens read.
                        // startActivity throws ActivityNotFoundException when no screen handles
                        // it, which the catch below takes.
                        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                        intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                        intent.putExtra("android.provider.extra.CHANNEL_ID", activity.getApplicationInfo().uid);
                        intent.putExtra("app_package", activity.getPackageName());
                        intent.putExtra("app_uid", activity.getApplicationInfo().uid);
                        activity.startActivity(intent);
                        if (callback != null) {
                            callback.onSettingsOpened();
                        }
                    } catch (Exception e) {
                        try {
                            if (checkBox.isChecked()) {
                                if (callback != null) {
                                    callback.onDone();
                                }
                                return;
                            }
                            // Fallback screen: the generic application details page for this
                            // package, addressed with a "package:" URI.
                            Intent localIntent = new Intent();
                            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            localIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivity(localIntent);
                            if (callback != null) {
                                callback.onSettingsOpened();
                            }
                        } catch (Exception e1) {
                            if (callback != null) {
                                callback.onDone();
                            }
                        }
                    }
                }
            });
            // Dismisses and reports onSettingsOpened; no settings screen is launched on this path.
            builder.setNegativeButton(R.string.scale_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (callback != null) {
                        callback.onSettingsOpened();
                    }
                }
            });
            builder.show();

        } catch (Exception e) {
            if (callback != null) {
                callback.onDone();
            }
        }

    }

    /**
     * Resolved through the application instance, so the text follows the app's current resources
     * and locale.
     */
    public static String getPrivateContentText() {
        return KKApplication.getInstance().getString(R.string.private_content);
    }

    /**
     * hasVersionChanged writes false here on every version change.
     */
    public static void setForceStart(Context context, boolean v) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_force_start", v);
        editor.commit();
    }

    /**
     * Returns false while isAdDisabled reports true, whatever is stored; the stored flag defaults
     * to false.
     */
    public static boolean isForceStart(Context context) {
        if (isAdDisabled()) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getBoolean("pref_force_start", false);

    }

    /**
     * Fed from the remote "u_i" key.
     */
    public static void setInsertAdTime(Context context, int v) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_insert_ad_time", v);
        editor.commit();
    }

    /**
     * -1 means no value has been stored.
     */
    public static int getInsertAdTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getInt("pref_insert_ad_time", -1);
    }

    /**
     * Fed from the remote "u_as" key.
     */
    public static void setAdStartMode(Context context, int v) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_ad_start_mode", v);
        editor.commit();
    }

    /**
     * Precedence: the testAd_kkxx_ad_gdti.jpg marker file gives 1, then an active forced insert ad
     * gives 1, and only then the stored mode, default 0. isForceInsertAd tests the same marker
     * file, so that check runs twice.
     */
    public static int getAdStartMode(Context context) {
        try {
            File d = Environment.getExternalStorageDirectory();
            File f = new File(d, "testAd_kkxx_ad_gdti.jpg");
            if (f.exists()) {
                return 1;
            }
        } catch (Exception e) {
        }

        if (isForceInsertAd(context)) {
            return 1;
        }

        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getInt("pref_ad_start_mode", 0);
    }

    /**
     * The remote "u_fi" key sets it: "0" stores true, "1" stores false, other values leave it.
     */
    public static void setShowGdtInsert(Context context, boolean v) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_show_gdt_insert", v);
        editor.commit();
    }

    /**
     * The same marker file as getAdStartMode forces true; otherwise the stored flag, default true.
     */
    public static boolean isShowGdtInsert(Context context) {
        try {
            File d = Environment.getExternalStorageDirectory();
            File f = new File(d, "testAd_kkxx_ad_gdti.jpg");
            if (f.exists()) {
                return true;
            }
        } catch (Exception e) {
        }

        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getBoolean("pref_show_gdt_insert", true);
    }

    /**
     * The remote "u_rsk" key sets it: "1" stores true and "0" false, the reverse of the "u_fi"
     * mapping.
     */
    public static void setShowRsAd(Context context, boolean v) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_show_rs_ad", v);
        editor.commit();
    }

    /**
     * Returns false whenever a forced insert ad is active, before reading the stored flag, default
     * false.
     */
    public static boolean isShowRsAd(Context context) {
        if (Utils.isForceInsertAd(context)) {
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getBoolean("pref_show_rs_ad", false);
    }


    /**
     * Set once, inside the synchronized initUmengConfig and before any setup, so a later call
     * never repeats setup even if the first one throws partway.
     */
    private static boolean configInited = false;

    /**
     * One-time setup of remote config and analytics, synchronized on the class so concurrent calls
     * cannot both pass the configInited check. Auto-update is off, so values change only when a
     * fetch completes and is activated. On activation each key is read in its own try block, so a
     * missing or malformed value skips only that key; u_hdd and u_hdv can return early and skip
     * every key after them.
     */
    public static synchronized void initUmengConfig(final Context context) {
        if (configInited) {
            return;
        }
        if (!isUmengEnabled()) {
            return;
        }

        configInited = true;

        UMRemoteConfig.getInstance().setConfigSettings(
                new RemoteConfigSettings.Builder().setAutoUpdateModeEnabled(false).build()
        );
        UMRemoteConfig.getInstance().setOnNewConfigfecthed(new OnConfigStatusChangedListener() {
            @Override
            public void onFetchComplete() {
                Log.i("info", "pp:" + "onFetchComplete");
                // Activating the fetched values is what triggers onActiveComplete below.
                UMRemoteConfig.getInstance().activeFetchConfig();
            }

            @Override
            public void onActiveComplete() {
                Log.i("info", "pp:" + "new config actived");
                try {
                    String tip = UMRemoteConfig.getInstance().getConfigValue("u_c");
                    if (tip != null) {
                        Utils.setCheckFlag(context, Integer.valueOf(tip));
                        Log.d("", "pp:u_c:" + Integer.valueOf(tip));
                    }
                } catch (Exception e) {
                }

                try {
                    // Only a changed day count is stored and starts fetchNetworkTime, which
                    // recomputes the forced-insert flag with the new count; an equal value is only
                    // logged.
                    String tip = UMRemoteConfig.getInstance().getConfigValue("u_fiad");
                    if (tip != null) {
                        int newDay = Integer.valueOf(tip);
                        int oldDay = Utils.getForceInsertDay(context);
                        if (newDay != oldDay) {
                            Utils.setForceInsertDay(context, newDay);
                            Utils.fetchNetworkTime(context);
                        }
                        Log.d("", "pp:u_fiad:" + Integer.valueOf(tip));
                    }
                } catch (Exception e) {
                }

                try {
                    // Same rule for the ad-delay day count that fetchNetworkTime uses for its
                    // new-ad check.
                    String tip = UMRemoteConfig.getInstance().getConfigValue("u_fad");
                    if (tip != null) {
                        int newDay = Integer.valueOf(tip);
                        int oldDay = Utils.getAdDelayDay(context);
                        if (newDay != oldDay) {
                            Utils.setAdDelayDay(context, newDay);
                            Utils.fetchNetworkTime(context);
                        }
                        Log.d("", "pp:u_fad:" + Integer.valueOf(tip));
                    }
                } catch (Exception e) {
                }

                try {
                    String tip = UMRemoteConfig.getInstance().getConfigValue("u_hdd");
                    // Expects three dot-separated numbers, year.month.day. The year gets 100 added
                    // because the Date constructor counts years from 1900, so the remote year
                    // counts from 2000; the month goes in unchanged and is therefore zero-based. A
                    // null or malformed value throws, is logged, and processing moves on to the
                    // next key.
                    String year = tip.substring(0, tip.indexOf("."));
                    String month = tip.substring(tip.indexOf(".") + 1, tip.lastIndexOf("."));
                    String day = tip.substring(tip.lastIndexOf(".") + 1);
                    Date date = new Date(100 + Integer.valueOf(year), Integer.valueOf(month), Integer.valueOf(day));
                    long hideDate = date.getTime();
                    Log.d("", "hd:" + year + "," + month + "," + day);
                    long installTime = getAppInstallTime(context);
                    // wait until the install time has been fetched from the network
                    while (installTime == -1) {
                        // Blocks the thread delivering this callback in one-second steps until
                        // pref_app_install_time is stored, which in this class only
                        // fetchNetworkTime does.
                        Thread.sleep(1000);
                        installTime = getAppInstallTime(context);
                    }
                    // When the server-based install time is later than the configured date, the
                    // method returns and no later key, from u_hdv on, is applied.
                    if (hideDate > 1 && installTime > hideDate) {
                        Log.d("", "hd here::1");
                        return;
                    }
                } catch (Exception e) {
                    Log.d("", "hd error:" + e.toString());
                }
                Log.d("", "hd here::2");

                try {
                    String tip = UMRemoteConfig.getInstance().getConfigValue("u_hdv");
                    if (tip != null) {
                        Log.d("", "pp:hdv:" + tip);
                        // Example: u_hdv "900" with running version 905 returns early and skips
                        // the remaining keys; with running 900, or a value of 1 or less,
                        // processing continues.
                        int hideVersionCode = Integer.valueOf(tip);
                        int currentVersionCode = getAppVersionCode(context);
                        if (hideVersionCode > 1 && currentVersionCode > hideVersionCode) {
                            Log.d("", "hdv here::1");
                            return;
                        }
                    } else {
                        Log.d("", "pp:hdv2:");
                    }

                } catch (Exception e) {
                }

                try {
                    // The "cc" value is only logged; nothing is stored.
                    String tip = UMRemoteConfig.getInstance().getConfigValue("cc");
                    if (tip != null) {
                        Log.d("", "pp:cc:" + tip);
                    } else {
                        Log.d("", "pp:cc2:");
                    }
                } catch (Exception e) {
                }

                try {
                    String tip = UMRemoteConfig.getInstance().getConfigValue("csj");
                    if (tip != null) {
                        // "0" stores true and "1" stores false; other strings leave the flag as it
                        // was.
                        if (tip.equals("0")) {
                            Utils.setFirstShowGdt(context, true);
                        } else if (tip.equals("1")) {
                            Utils.setFirstShowGdt(context, false);
                        }
                        Log.d("", "pp:csj:" + tip);
                    }
                } catch (Exception e) {
                }

                try {
                    String tip = UMRemoteConfig.getInstance().getConfigValue("u_b");
                    if (tip != null) {
                        // Same mapping as "csj": "0" shows the banner, "1" hides it.
                        if (tip.equals("0")) {
                            Utils.setShowBanner(context, true);
                        } else if (tip.equals("1")) {
                            Utils.setShowBanner(context, false);
                        }
                        Log.d("", "pp:u_b:" + tip);
                    }
                } catch (Exception e) {
                }

                try {
                    String tip = UMRemoteConfig.getInstance().getConfigValue("u_s");
                    if (tip != null) {
                        // A non-numeric value throws and leaves the stored switch unchanged.
                        int t = Integer.valueOf(tip);
                        if (t == 1) {
                            Utils.setSwitchAd(context, true);
                        } else {
                            Utils.setSwitchAd(context, false);
                        }
                        Log.d("", "pp:u_s:" + t);
                    }
                } catch (Exception e) {
                }

                try {
                    // Stored as the latest version code that getLatestVersionCode returns.
                    String tip = UMRemoteConfig.getInstance().getConfigValue("need_update");
                    if (tip != null) {
                        int t = Integer.valueOf(tip);
                        Utils.setLatestVersionCode(context, t);
                        Log.d("", "pp:nn:" + tip);
                    }
                } catch (Exception e) {
                }
                try {
                    String tip = UMRemoteConfig.getInstance().getConfigValue("u_i");
                    if (tip != null) {
                        int t = Integer.valueOf(tip);
                        Utils.setInsertAdTime(context, t);
                        Log.d("", "pp:u_i:" + t);
                    }
                } catch (Exception e) {
                }
                try {
                    String tip = UMRemoteConfig.getInstance().getConfigValue("u_as");
                    if (tip != null) {
                        int t = Integer.valueOf(tip);
                        Utils.setAdStartMode(context, t);
                        Log.d("", "pp:u_as:" + tip);
                    }
                } catch (Exception e) {
                }

                try {
                    String tip = UMRemoteConfig.getInstance().getConfigValue("u_fi");
                    if (tip != null) {
                        if (tip.equals("0")) {
                            Utils.setShowGdtInsert(context, true);
                        } else if (tip.equals("1")) {
                            Utils.setShowGdtInsert(context, false);
                        }
                        Log.d("", "pp:u_fi:" + tip);
                    }
                } catch (Exception e) {
                }

                try {
                    String tip = UMRemoteConfig.getInstance().getConfigValue("u_rsk");
                    if (tip != null) {
                        if (tip.equals("0")) {
                            Utils.setShowRsAd(context, false);
                        } else if (tip.equals("1")) {
                            Utils.setShowRsAd(context, true);
                        }
                        Log.d("", "pp:u_rsk:" + tip);
                    }
                } catch (Exception e) {
                }
                try {
                    // Unlike the other keys, a missing value or an exception resets this switch to
                    // false instead of keeping the old one; only "1" turns it on.
                    String tip = UMRemoteConfig.getInstance().getConfigValue("u_zg");
                    if (tip != null) {
                        if (tip.equals("1")) {
                            Utils.setZgAd(context, true);
                        } else {
                            Utils.setZgAd(context, false);
                        }
                        Log.d("", "pp:u_zg:" + tip);
                    } else {
                        Utils.setZgAd(context, false);
                    }
                } catch (Exception e) {
                    Utils.setZgAd(context, false);
                }
                try {
                    String tip = UMRemoteConfig.getInstance().getConfigValue("u_v_f");
                    if (tip != null) {
                        // An empty string is skipped; a non-numeric one throws and is ignored.
                        if (tip.length() > 0) {
                            int c = Integer.valueOf(tip);
                            VipHelper.setVipHintFunc(context, c);
                        }
                        Log.d("", "pp:u_v_f:" + tip);
                    }
                } catch (Exception e) {
                }
                try {
                    String tip = UMRemoteConfig.getInstance().getConfigValue("u_des_v");
                    if (tip != null) {
                        // 0 resets the stored description version to 0; any other value calls
                        // VipHelper.fetchPayDescription only when it differs from the stored
                        // version, so an unchanged version costs no fetch.
                        int v = Integer.valueOf(tip);
                        if (v == 0) {
                            Utils.setPayDesVersion(context, 0);
                        } else {
                            if (Utils.getPayDesVersion(context) != v) {
                                VipHelper.fetchPayDescription(context, v);
                            }
                        }
                        Log.d("", "pp:u_des_v:" + tip);
                    }
                } catch (Exception e) {
                }

            }
        });
        UMConfigure.init(context, UMConfigure.DEVICE_TYPE_PHONE, null);
        // AUTO page mode lets the analytics SDK record activity pages without manual page calls.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }


    /**
     * Called by hasVersionChanged only while no previous version is stored, so it records the
     * version code of the first run after install or after the app data was cleared.
     */
    private static void saveFirstInstallVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_first_install_versioncode", Utils.getAppVersionCode(context));
        editor.commit();
    }

    /**
     * Written from the remote "u_zg" key in initUmengConfig.
     */
    public static void setZgAd(Context context, boolean v) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_is_zg_ad", v);
        editor.commit();
    }

    /**
     * Reads the remote u_zg switch that initUmengConfig stores through setZgAd.
     */
    public static boolean canShowGdtInsert(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getBoolean("pref_is_zg_ad", false);
    }

    /**
     * Reads the stored install time before starting a background thread, which connects to a fixed
     * HTTP host and takes the response's Date header as the current time. The first successful
     * fetch stores that time as the install time. The thread then recomputes the forced-insert
     * flag, may switch on the new-ad flag, and passes the time to VipHelper.checkLicenseTime. A
     * failed connection is printed and changes nothing.
     */
    public static void fetchNetworkTime(final Context context) {
        final long installTime = getAppInstallTime(context);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("http://www.baidu.com");
                    URLConnection uc = url.openConnection();
                    uc.connect();
                    // getDate returns 0 when the header is missing, so the ld > 1000 test skips
                    // every update in that case.
                    long ld = uc.getDate();
                    Log.d("", "tt:" + ld);
                    if (ld > 1000) {
                        // installTime was read before the thread started, so only a fetch that
                        // began with no stored install time writes one; later fetches keep the
                        // first value.
                        if (installTime == -1) {
                            SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putLong("pref_app_install_time", ld);
                            editor.commit();
                        }
                        long applicationInstallTime = getAppInstallTime(context);
                        long forceInstallDay = getForceInsertDay(context);
                        if (applicationInstallTime != -1 && forceInstallDay != -1) {
                            // forceInstallDay is a long, so the day-to-millisecond product is
                            // computed in long arithmetic. Example: install time T and 3 days
                            // gives true once ld exceeds T + 259,200,000; before that false is
                            // written.
                            if (ld > forceInstallDay * 24 * 3600 * 1000 + applicationInstallTime) {
                                setForceInsertAd(context, true);
                            } else {
                                setForceInsertAd(context, false);
                            }
                        }

                        long forceDelayDay = getAdDelayDay(context);
                        // getAdDelayDay defaults to 2, so with no remote value the new-ad flag
                        // turns on once ld passes the install time plus 172,800,000 ms; this
                        // method only ever sets it to true.
                        if (applicationInstallTime != -1 && forceDelayDay != -1 && ld > applicationInstallTime + forceDelayDay * 24 * 3600 * 1000) {
                            VipHelper.setShowAdNew(context, true);
                        }

                        VipHelper.checkLicenseTime(ld);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * -1 until fetchNetworkTime stores a server-based time; later fetches do not rewrite it.
     */
    public static long getAppInstallTime(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getLong("pref_app_install_time", -1);

    }

    /**
     * One-way in this class: nothing here writes true back.
     */
    public static void disableAutoFeedback(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_auto_feedback", false);
        editor.commit();
    }

    /**
     * Defaults to true.
     */
    public static boolean isAutoFeedback(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getBoolean("pref_auto_feedback", true);

    }

    /**
     * Written when the remote "u_fiad" value differs from the stored one.
     */
    public static void setForceInsertDay(Context context, int v) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_force_insert_day", v);
        editor.commit();
    }

    /**
     * -1 means no forced-insert rule is configured, which makes isForceInsertAd return false.
     */
    private static int getForceInsertDay(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getInt("pref_force_insert_day", -1);
    }

    /**
     * Written only by fetchNetworkTime after comparing server time with the install time plus the
     * configured days.
     */
    private static void setForceInsertAd(Context context, boolean v) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_force_insert_ad", v);
        editor.commit();
    }

    public static void setAdDelayDay(Context context, int v) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_ad_delay_day", v);
        editor.commit();
    }

    /**
     * Defaults to 2 days while no remote "u_fad" value has been stored.
     */
    private static int getAdDelayDay(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getInt("pref_ad_delay_day", 2);
    }

    /**
     * The marker file forces true. Otherwise it needs both a configured day count and a
     * server-based install time, then returns the flag fetchNetworkTime last computed; it does not
     * check the clock itself, so the answer can lag until the next fetch.
     */
    public static boolean isForceInsertAd(Context context) {

        try {
            File d = Environment.getExternalStorageDirectory();
            File f = new File(d, "testAd_kkxx_ad_gdti.jpg");
            if (f.exists()) {
                return true;
            }
        } catch (Exception e) {
        }

        long forceInstallDay = getForceInsertDay(context);
        if (forceInstallDay == -1) {
            return false;
        }
        long installTime = getAppInstallTime(context);
        if (installTime == -1) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getBoolean("pref_force_insert_ad", false);
    }

    /**
     * Fixed at false; isAdAllowed reads it.
     */
    public static boolean isOverseasVersion() {
        return false;
    }

    /**
     * Maps the stored index through the PlayerSettingsDialog speed table, so changing that table
     * changes the speed an existing stored index yields.
     */
    public static float getSpeed(Context context) {
        int index = getPressSpeedIndex(context);
        return PlayerSettingsDialog.getParamValue(PlayerSettingsDialog.ParamType.SPEED, index);
    }

    /**
     * This is an index into the PlayerSettingsDialog speed table, not a speed. The default is index 7.
     */
    public static int getPressSpeedIndex(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getInt("key_player_press_speed", 7);
    }

    /**
     * Stores the table index, not a speed value.
     */
    public static void setPressSpeedIndex(Context context, int index) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key_player_press_speed", index);
        editor.commit();
    }

    /**
     * Fixed at false; isFirstShowGdt returns true early when it is true.
     */
    public static boolean isProVersion() {
        return false;
    }

    public static boolean isGdtForced() {
        return false;
    }

    /**
     * Synchronized on the class, the same monitor initUmengConfig holds.
     */
    public static synchronized String getCachedKey() {
        return cachedKey;
    }

    private static String cachedKey = null;


    /**
     * initUmengConfig returns without any setup when this is false.
     */
    public static boolean isUmengEnabled() {
        return true;
    }

    /**
     * Makes the whole text one clickable span drawn without an underline. LinkMovementMethod is
     * required, otherwise the TextView does not pass taps to the ClickableSpan.
     */
    public static void setClickableLink(TextView textView, final Activity activity, String text) {
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Uri uri = Uri.parse("https://beian.miit.gov.cn");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Opens a fixed web address with ACTION_VIEW; startActivity throws
                // ActivityNotFoundException when no app can handle it, and nothing here catches
                // that.
                activity.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ss);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * Fixed at false; isForceStart returns false while it is true.
     */
    public static boolean isAdDisabled() {
        return false;
    }

    /**
     * Fixed at false; isAdAllowed reads it.
     */
    public static boolean isBetaBuild() {
        return false;
    }

    public static void cleanupLegacyPrefs(Context context) {
    }

    /**
     * 0 when no pay description version is stored; a remote "u_des_v" of 0 also resets it to 0.
     */
    public static int getPayDesVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getInt("pref_pay_des_version", 0);
    }

    public static void setPayDesVersion(Context context, int v) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_pay_des_version", v);
        editor.commit();
    }

    public static boolean isPlayerAdEnabled(final Context context) {
        return true;
    }

    public static boolean isLegacyAdMode(Context context) {
        return false;
    }

    public static boolean isRecordingAllowed(Context context) {
        return true;
    }

    public static boolean isSupportedDevice() {
        return true;
    }

    public static boolean isFeatureEnabled() {
        return true;
    }

    public static boolean isCsjDisabled() {
        return false;
    }

    public static boolean isQqGroupEnabled(Context context) {
        return false;
    }

    public static void onAdDisabled() {
    }

    /**
     * True for the camera folder (DCIM/Camera on primary storage) and anything inside it.
     */
    public static boolean isCameraFile(File file) {
        // Appending "/" to both sides lets the folder itself match while siblings sharing the
        // prefix do not. Example: DCIM/Camera2/a.mp4 returns false, DCIM/Camera/a.mp4 true.
        // getExternalStoragePublicDirectory is deprecated from API 29.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        return file != null && (file.getAbsolutePath() + "/").startsWith(camera.getAbsolutePath() + "/");
    }

    /**
     * All-files access, which exists from Android 11 on.
     */
    public static boolean isAllFilesAccessGranted() {
        // The version check runs first so Environment.isExternalStorageManager, added in API 30,
        // is not called on older devices.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R
                && Environment.isExternalStorageManager();
    }

    /**
     * True while the licence is in force.
     */
    public static boolean isVip(Context context) {
        // Compares VipHelper's state with VIP_ENABLE only; every other state gives false.
        return VipHelper.getVipState(context) == VipHelper.VipState.VIP_ENABLE;
    }

    /**
     * 0 = not set, 1 = ask for all-files access, 2 = the user asked not to be asked.
     */
    public static int getStorageMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getInt("pref_storage_mode", 0);
    }

    /**
     * Chained edit and commit, synchronous like the other setters.
     */
    public static void setStorageMode(Context context, int mode) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        prefs.edit().putInt("pref_storage_mode", mode).commit();
    }

    /**
     * Defaults to true until setShowStorageTip(false) runs.
     */
    public static boolean shouldShowStorageTip(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getBoolean("pref_show_storage_tip", true);
    }

    public static void setShowStorageTip(Context context, boolean show) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("pref_show_storage_tip", show).commit();
    }

    /**
     * One-way: no method in this class stores true again, and isVipHintEnabled defaults to true.
     */
    public static void disableVipHint(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_vip_hint_dlg", false);
        editor.commit();
    }

    public static boolean isVipHintEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("kk_pref2", Context.MODE_PRIVATE);
        return prefs.getBoolean("pref_vip_hint_dlg", true);
    }
}
