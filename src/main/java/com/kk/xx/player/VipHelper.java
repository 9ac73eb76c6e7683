/*
 * Keeps one encrypted license string in the "kk_shareware" preferences under "pref_sw", runs the
 * server calls that create, verify and expire it, and gates features, ads and upgrade prompts on
 * it. saveLicense writes that string and getLicense reads it back, and getVipState, shouldShowAd
 * and checkFunction all derive their answers from that read. registerSerial posts a serial, stores
 * a level-1 license with expireTime 0, then calls verifySerial, which fills in expireTime from the
 * server reply. checkLicenseTime runs once per process and calls checkExpired when the license
 * looks due, which can drop the level to 0. Replies arrive through OkHttp callbacks, so every
 * dialog is built inside a Runnable posted to the caller's Handler.
 */
package com.kk.xx.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

import com.kk.xx.newplayer.R;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class VipHelper {

    /**
     * Set at the start of the first checkLicenseTime call, before any work, so the expiry check
     * runs at most once per process even if it throws or returns early.
     */
    private static boolean expiryChecked = false;

    /**
     * Asks the server whether the stored license has expired and, depending on the reply code,
     * re-verifies it or marks it expired. A reply is read only when the HTTP status is 200 and the
     * body parses; network failures and exceptions are swallowed, so nothing changes on error.
     */
    private static void checkExpired(final String serialNum,
            final String featureValue) {
        HttpsClient client = HttpsClient.getInstance(true);
        JSONObject jo = new JSONObject();
        try {
            jo.put("serialNumber", serialNum);
            jo.put("featureValue", featureValue);
        } catch (JSONException e1) {
            return;
        }
        client.postJson("https://www.vip-service.example/api/serialnum/is_expired", jo,
                new Callback() {

                    @Override
                    public void onFailure(Call call, IOException ex) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            if (response != null) {
                                if (response.code() == 200) {
                                    if (response.body() != null) {
                                        ApiResponse ar = ApiResponse.parse(response
                                                .body().string());
                                        if (ar != null) {
                                            if (ar.code == 1000
                                                    || ar.code == 1026
                                                    || ar.code == 1025) {
                                                // The license is read again when the reply arrives
                                                // rather than captured before the request, so the
                                                // update applies to whatever is stored at that
                                                // moment; with no stored license the reply is
                                                // ignored.
                                                LicenseInfo li = getLicense(KKApplication
                                                        .getInstance());
                                                if (li != null) {
                                                    if (ar.code == 1026) {
                                                        // Code 1026 starts a silent re-verification: passing
                                                        // a null activity and handler makes verifySerial
                                                        // skip all dialogs.
                                                        verifySerial(null,
                                                                null,
                                                                li.serial,
                                                                getDeviceId());
                                                    } else if (ar.code == 1025) {

                                                    } else {
                                                        // ok
                                                        if (ar.data != null) {
                                                            // Only a Boolean data value counts. true rewrites
                                                            // the license with level 0 and the server timestamp
                                                            // as checkTime, keeping serial, activeTime and
                                                            // expireTime, which makes getVipState report
                                                            // expired; false or any other type leaves it
                                                            // untouched.
                                                            if (ar.data instanceof Boolean) {
                                                                boolean bExpired = ((Boolean) (ar.data))
                                                                        .booleanValue();
                                                                if (bExpired) {
                                                                    saveLicense(
                                                                            KKApplication
                                                                                    .getInstance(),
                                                                            li.serial,
                                                                            li.activeTime,
                                                                            ar.timestamp,
                                                                            0,
                                                                            li.expireTime);
                                                                }
                                                            }
                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Registers a serial with the server and reports the outcome in a dialog, starting the whole
     * sequence inside a post to handler so the progress dialog is created on the handler's thread.
     * Failure dialogs carry a code: 0 the request body could not be built, 1 network failure, 2
     * exception while handling the reply, 3 non-200 status (subCode is the HTTP status), 4 no
     * body, 5 unparseable reply, 6 server error code (subCode is that code), 7 the license could
     * not be stored.
     */
    public static void registerSerial(final Activity activity,
            final Handler handler, final String serial) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                final ProgressDialog pd = new ProgressDialog(activity);
                pd.setCancelable(false);
                pd.setMessage(activity.getString(R.string.vip_progress_bar_msg));
                pd.show();

                HttpsClient client = HttpsClient.getInstance(true);
                JSONObject jo = new JSONObject();
                try {
                    jo.put("serialNumber", serial);
                    // The cached device id goes out as featureValue, and verifySerial later sends
                    // the same value for this serial.
                    jo.put("featureValue", getDeviceId());
                } catch (JSONException e) {
                    pd.dismiss();
                    showResultDialog(activity, handler, false, 0, -1, null);
                    return;
                }
                client.postJson("https://www.vip-service.example/api/serialnum/register", jo,
                        new Callback() {

                            @Override
                            public void onFailure(Call call, final IOException ex) {
                                // The callback may run off the handler's thread, so the dismissal
                                // is posted back; showResultDialog posts its own dialog.
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        pd.dismiss();
                                    }
                                });
                                showResultDialog(activity, handler, false, 1, -1,
                                        null);
                            }

                            @Override
                            public void onResponse(Call call, Response response) {
                                try {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            pd.dismiss();
                                        }
                                    });
                                    if (response.code() == 200) {
                                        if (response.body() != null) {
                                            ApiResponse ar = ApiResponse
                                                    .parse(response.body().string());
                                            if (ar != null) {
                                                if (ar.code == 1000) {
                                                    // On success the license is stored with activeTime
                                                    // and checkTime both set to the server timestamp,
                                                    // level 1 and expireTime 0. verifySerial replaces
                                                    // that zero, and if it never does, checkLicenseTime
                                                    // starts verification again.
                                                    boolean result = saveLicense(
                                                            KKApplication
                                                                    .getInstance(),
                                                            serial,
                                                            ar.timestamp,
                                                            ar.timestamp, 1, 0);
                                                    if (result) {
                                                        // Verification gets the same activity and handler,
                                                        // so it shows its own progress and result dialogs.
                                                        verifySerial(activity,
                                                                handler,
                                                                serial,
                                                                getDeviceId());
                                                    } else {
                                                        showResultDialog(
                                                                activity,
                                                                handler, false,
                                                                7, -1, null);
                                                    }
                                                } else {
                                                    String detail = "";
                                                    // Codes 1020 and 1021 add a localized detail string
                                                    // to the message; other codes show only the numbers.
                                                    if (ar.code == 1020
                                                            || ar.code == 1021) {
                                                        detail = activity
                                                                .getString(R.string.shareware_activation_register_no_exits);
                                                    }
                                                    showResultDialog(activity,
                                                            handler, false, 6,
                                                            ar.code, detail);
                                                }
                                            } else {
                                                showResultDialog(activity,
                                                        handler, false, 5, -1,
                                                        null);
                                            }
                                        } else {
                                            showResultDialog(activity, handler,
                                                    false, 4, -1, null);
                                        }
                                    } else {
                                        showResultDialog(activity, handler,
                                                false, 3, response.code(), null);
                                    }
                                } catch (Exception e) {
                                    showResultDialog(activity, handler, false,
                                            2, -1, null);
                                }
                            }
                        });
            }
        });

    }

    /**
     * Sends the serial and featureValue for verification and stores the server's validity value as
     * the license's expireTime. With a non-null activity and handler it shows a progress dialog
     * and then a result dialog; with either one null it runs silently, which is how checkExpired
     * and checkLicenseTime call it.
     */
    private static void verifySerial(final Activity activity,
            final Handler handler, final String serial,
            final String featureValue) {
        // A one-element array lets the posted Runnable assign the dialog and later Runnables read
        // it; posts to one handler run in order, so creation comes before dismissal.
        final ProgressDialog pd[] = new ProgressDialog[] { null };
        if (activity != null && handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    pd[0] = new ProgressDialog(activity);
                    pd[0].setCancelable(false);
                    pd[0].setMessage(activity
                            .getString(R.string.vip_progress_bar_msg));
                    pd[0].show();
                }
            });
        }
        HttpsClient client = HttpsClient.getInstance(true);
        JSONObject jo = new JSONObject();
        try {
            jo.put("serialNumber", serial);
            jo.put("featureValue", featureValue);
        } catch (JSONException e) {
            if (activity != null && handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        pd[0].dismiss();
                        showResultDialog(activity, handler, true, 0, 0, null);
                    }
                });
            }
            return;
        }
        client.postJson("https://www.vip-service.example/api/serialnum/verification", jo,
                new Callback() {

                    @Override
                    public void onFailure(Call call, IOException ex) {
                        if (activity != null && handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    pd[0].dismiss();
                                    showResultDialog(activity, handler, true, 0,
                                            0, null);
                                }
                            });
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            // The result dialog is posted before the reply is parsed, so it
                            // appears whatever the server answers, and its OK button restarts the
                            // app through showResultDialog.
                            if (activity != null && handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        pd[0].dismiss();
                                        showResultDialog(activity, handler,
                                                true, 0, 0, null);
                                    }
                                });
                            }
                            if (response != null) {
                                if (response.code() == 200) {
                                    if (response.body() != null) {
                                        ApiResponse ar = ApiResponse
                                                .parse(response.body().string());
                                        if (ar != null) {
                                            // Codes 1000, 1023 and 1024 are all accepted. Only
                                            // expireTime changes; the other fields are copied from
                                            // the license as stored now.
                                            if (ar.code == 1000
                                                    || ar.code == 1023
                                                    || ar.code == 1024) {
                                                LicenseInfo li = getLicense(KKApplication
                                                        .getInstance());
                                                if (li != null) {
                                                    if (ar.data != null
                                                            && ar.data instanceof Long) {
                                                        long timeValid = ((Long) ar.data)
                                                                .longValue();
                                                        // A non-positive Long becomes 2, and missing or
                                                        // non-Long data stores 1. An accepted reply
                                                        // therefore never stores 0 as expireTime, the value
                                                        // that makes checkLicenseTime verify again.
                                                        if (timeValid <= 0) {
                                                            timeValid = 2;
                                                        }
                                                        saveLicense(
                                                                KKApplication
                                                                        .getInstance(),
                                                                li.serial,
                                                                li.activeTime,
                                                                li.checkTime,
                                                                li.level,
                                                                timeValid);
                                                    } else {
                                                        saveLicense(
                                                                KKApplication
                                                                        .getInstance(),
                                                                li.serial,
                                                                li.activeTime,
                                                                li.checkTime,
                                                                li.level, 1);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Fetches the text stored under the key "serial_num_register_des" and writes it to file
     * storage as "pay_des_s". version is recorded through Utils.setPayDesVersion only after that
     * write returns, so a failed fetch leaves the old version in place. Network errors, codes
     * other than 1000, and data that is not an object with "keyValue" are all ignored.
     */
    public static void fetchPayDescription(final Context context,
            final int version) {
        HttpsClient client = HttpsClient.getInstance(true);
        JSONObject jo = new JSONObject();
        try {
            jo.put("keyName", "serial_num_register_des");
        } catch (JSONException e1) {
            return;
        }
        client.postJson("https://www.vip-service.example/api/keyvalue/query", jo, new Callback() {

            @Override
            public void onFailure(Call call, IOException ex) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response != null) {
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                ApiResponse ar = ApiResponse.parse(response.body().string());
                                if (ar != null) {
                                    if (ar.code == 1000) {
                                        if (ar.data != null) {
                                            JSONObject jo = (JSONObject) ar.data;
                                            String val = jo.getString("keyValue");
                                            FileStringStorage.writeString(context, "pay_des_s", val);
                                            Utils.setPayDesVersion(context,
                                                    version);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Stores a bitmask of functions to deny to users without an enabled license; checkFunction
     * denies any VipFunction whose flag bit is set here. commit writes synchronously.
     */
    public static void setVipHintFunc(Context context, int func) {
        SharedPreferences.Editor editor = context.getSharedPreferences("kk_shareware",
                 Context.MODE_PRIVATE).edit();
        editor.putInt("pref_vip_hint_func", func);
        editor.commit();
    }

    public static int getVipHintFunc(Context context) {
        // The default 1073741823 (Integer.MAX_VALUE >> 1) has bits 0 to 29 set, so with nothing
        // stored VIP_FUN_1 to VIP_FUN_30 are denied and only VIP_FUN_31 (bit 30) is allowed.
        return context.getSharedPreferences("kk_shareware",
                        Context.MODE_PRIVATE).getInt("pref_vip_hint_func", Integer.MAX_VALUE >> 1);
    }

    public static void setShowAdNew(Context context, boolean show) {
        SharedPreferences.Editor editor = context.getSharedPreferences("kk_shareware",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("pref_now_show_ad_new", show);
        editor.commit();
    }

    /**
     * A marker file in external storage forces true. Otherwise an enabled license forces false,
     * and only then does the stored flag decide, defaulting to false. An error while checking the
     * file falls through to the later rules.
     */
    public static boolean shouldShowAd(Context context) {
        try {
            File f = Environment.getExternalStorageDirectory();
            File test = new File(f, "testAd_kkxx_ad.jpg");
            if (test.exists()) {
                return true;
            }
        } catch (Exception e) {
        }
        if (getVipState(context) == VipState.VIP_ENABLE) {
            return false;
        }
        return context.getSharedPreferences("kk_shareware",
                Context.MODE_PRIVATE).getBoolean("pref_now_show_ad_new",
                false);
    }

    private static String deviceId;

    /**
     * Built once from the user-agent string and cached; synchronized so concurrent first calls
     * build it only once.
     */
    private static synchronized String getDeviceId() {
        if (deviceId == null) {
            deviceId = UserAgentHelper.buildUserAgent(KKApplication
                    .getInstance());
        }
        return deviceId;
    }

    /**
     * Returns null when nothing is stored, when decryption throws or yields null, or when the
     * decrypted text fails LicenseInfo.decode. It shares the class lock with saveLicense, so a
     * read never interleaves with a write and its readback.
     */
    public static synchronized LicenseInfo getLicense(Context context) {
        String s = context.getSharedPreferences("kk_shareware",
                 Context.MODE_PRIVATE).getString("pref_sw", null);
        if (s == null) {
            return null;
        }
        String d = null;
        try {
            d = KeystoreCipher.decrypt(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (d == null) {
            return null;
        }
        return LicenseInfo.decode(d);
    }

    /**
     * Encodes, encrypts and commits the license, then reads it back. If the readback is missing or
     * differs in serial, activeTime, level or expireTime, the stored value is removed and false is
     * returned. Since decode demands a 35-character serial and exactly five ':'-separated fields,
     * a serial of any other length, or one containing ':', is never kept.
     */
    private static synchronized boolean saveLicense(Context context, String serial,
            long activeTime, long checkTime, int level, long expireTime) {
        String s = LicenseInfo.encode(serial, activeTime, checkTime, level,
                expireTime);
        String d = null;
        try {
            d = KeystoreCipher.encrypt(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When encryption fails nothing is written and false is returned, so any license stored
        // before stays as it was.
        if (d == null || d.length() == 0) {
            return false;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("kk_shareware",
                 Context.MODE_PRIVATE).edit();
        editor.putString("pref_sw", d);
        editor.commit();

        // Read the stored license back to make sure it round-trips
        LicenseInfo li = getLicense(context);
        if (li == null || !li.serial.equals(serial)
                || li.activeTime != activeTime || li.level != level
                || li.expireTime != expireTime) {
            editor = context.getSharedPreferences("kk_shareware",
                     Context.MODE_PRIVATE).edit();
            editor.remove("pref_sw");
            editor.commit();
            return false;
        }

        return true;
    }

    /**
     * An absent or unreadable license gives VIP_NONE. Level 0 gives expired, and any other level
     * counts as enabled, whatever expireTime holds.
     */
    public static VipState getVipState(Context context) {
        LicenseInfo li = getLicense(context);
        if (li == null) {
            return VipState.VIP_NONE;
        } else {
            if (li.level == 0) {
                return VipState.VIP_EXPRIRED;
            } else {
                return VipState.VIP_ENABLE;
            }
        }
    }

    /**
     * Null when no licence is stored.
     */
    public static VipInfo getVipInfo(Context context) {
        LicenseInfo li = getLicense(context);
        if (li == null) {
            return null;
        }
        // timestamp carries the last check time and detail carries the serial.
        VipInfo info = new VipInfo();
        info.timestamp = li.checkTime;
        info.detail = li.serial;
        return info;
    }

    /**
     * Month arithmetic runs in the fixed GMT+8 zone. Calendar clamps the day, so January 31 plus
     * one month gives the last day of February.
     */
    private static long addMonths(long timestamp, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        cal.setTimeInMillis(timestamp);
        cal.add(Calendar.MONTH, months);
        return cal.getTimeInMillis();
    }

    /**
     * Uses the same fixed zone as addMonths; GMT+8 has no daylight shifts, so adding 3 days always
     * moves the time forward by exactly 72 hours.
     */
    private static long addDays(long timestamp, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        cal.setTimeInMillis(timestamp);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTimeInMillis();
    }

    /**
     * Runs once per process and only when a license is stored. An expireTime of 0 first starts
     * silent verification, and a level-0 license stops there. Otherwise expiry is activeTime plus
     * 1, 3, 6 or 12 months for a first letter A to D, or 1 month for any other letter.
     * checkExpired is called when now is at least 10 minutes past expiry or more than 3 days after
     * checkTime. Serials starting with a digit always go to the server, and errors are swallowed.
     */
    public static synchronized void checkLicenseTime(long currentTimeMillis) {
        try {
            if (!expiryChecked) {
                expiryChecked = true;
                LicenseInfo li = getLicense(KKApplication.getInstance());
                if (li != null) {
                    String serial = li.serial;
                    if (li.expireTime == 0) {
                        verifySerial(null, null, li.serial, getDeviceId());
                    }
                    if (li.level == 0)
                        return;
                    long activeTime = li.activeTime;
                    long expireTime = 0;
                    // The serial's first letter selects the license duration
                    if (serial.startsWith("A")) {
                        expireTime = addMonths(activeTime, 1);
                    } else if (serial.startsWith("B")) {
                        expireTime = addMonths(activeTime, 3);
                    } else if (serial.startsWith("C")) {
                        expireTime = addMonths(activeTime, 6);
                    } else if (serial.startsWith("D")) {
                        expireTime = addMonths(activeTime, 12);
                    } else if (Character.isDigit(serial.charAt(0))) {
                        checkExpired(serial, "no");
                        return;
                    } else {
                        expireTime = addMonths(activeTime, 1);
                    }
                    // Example: for a "B" serial expireTime is activeTime plus 3 months, and
                    // checkExpired runs once currentTimeMillis reaches expireTime + 600000, i.e.
                    // 10 minutes later.
                    if (currentTimeMillis >= (10 * 60 * 1000 + expireTime)) {
                        checkExpired(serial, "no");
                        return;
                    }
                    // Even before expiry, a checkTime more than 3 days old forces a server check;
                    // checkExpired rewrites checkTime only when it marks the license expired.
                    if (currentTimeMillis > addDays(li.checkTime, 3)) {
                        checkExpired(serial, "no");
                        return;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Receives the outcome of checkFunction on the handler's thread; exactly one method is called
     * per check.
     */
    public interface VipFuncCallback {
        public void onAllowed();

        public void onDenied();
    }

    /**
     * Each function owns one distinct bit, 2^0 through 2^30, so any set of them fits in one
     * non-negative int mask, as getVipHintFunc and checkFunction use it.
     */
    public static enum VipFunction {
        VIP_FUN_1(1), VIP_FUN_2(2), 
        VIP_FUN_3(4), VIP_FUN_4(8), 
        VIP_FUN_5(16), VIP_FUN_6(32), 
        VIP_FUN_7(64), VIP_FUN_8(128), 
        VIP_FUN_9(256), VIP_FUN_10(512), 
        VIP_FUN_11(1024), VIP_FUN_12(2048), 
        VIP_FUN_13(4096), VIP_FUN_14(8192), 
        VIP_FUN_15(16384), VIP_FUN_16(32768), 
        VIP_FUN_17(65536), VIP_FUN_18(131072), 
        VIP_FUN_19(262144), VIP_FUN_20(524288), 
        VIP_FUN_21(1048576), VIP_FUN_22(2097152),
        VIP_FUN_23(4194304), VIP_FUN_24(8388608), 
        VIP_FUN_25(16777216), VIP_FUN_26(33554432),
        VIP_FUN_27(67108864), VIP_FUN_28(134217728),
        VIP_FUN_29(268435456), VIP_FUN_30(536870912),
        VIP_FUN_31(1073741824);
        private final int flag;

        VipFunction(int flag) {
            this.flag = flag;
        }

        public int getFlag() {
            return flag;
        }
    }

    public static void init() {

    }

    /**
     * Shows the upgrade prompt only when Utils.isVipHintEnabled and shouldShowAd both return true.
     * Utils.disableVipHint is called before the dialog is posted, whatever the user then picks,
     * and the positive button opens ActivityShareWare.
     */
    public static void showHintDialog(final Activity activity, final Handler handler) {
        if (!Utils.isVipHintEnabled(activity))
            return;
        if (!shouldShowAd(activity))
            return;
        Utils.disableVipHint(activity);
        handler.post(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.vip_hint_dlg_title);
                builder.setMessage(R.string.vip_hint_dlg_msg);
                builder.setPositiveButton(R.string.vip_hint_dlg_yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(activity,
                                            ActivityShareWare.class);
                                    activity.startActivity(intent);
                                }
                            }
                        });
                builder.setNegativeButton(R.string.vip_hint_dlg_no,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        });
                builder.setCancelable(false);
                builder.show();
            }
        });
    }

    /**
     * Allows the function for an enabled license; otherwise it is allowed only when its flag bit
     * is clear in the stored mask. The verdict is worked out on the caller's thread and delivered
     * on the handler. On denial onDenied runs first and a non-cancelable upgrade dialog follows,
     * and a null callback means nothing is shown at all.
     */
    public static void checkFunction(final Activity activity, final Handler handler,
            final VipFunction function, final VipFuncCallback callback) {
        boolean result = false;
        if (getVipState(activity) == VipState.VIP_ENABLE) {
            result = true;
        } else {
            int disByUser = getVipHintFunc(activity);
            try {
                // Example with the default mask 1073741823: VIP_FUN_3 has flag 4, and 4 & mask is
                // 4, so it is denied; VIP_FUN_31 has flag 1073741824, the AND is 0, so it is
                // allowed.
                if ((function.getFlag() & disByUser) == 0) {
                    result = true;
                }
            } catch (NumberFormatException e) {
            }
        }
        final boolean r = result;
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    if (r) {
                        callback.onAllowed();
                    } else {
                        callback.onDenied();
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                activity);
                        builder.setTitle(R.string.vip_func_dlg_title);
                        builder.setMessage(R.string.vip_func_dlg_msg);
                        builder.setPositiveButton(R.string.vip_func_dlg_yes,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                            Intent intent = new Intent(
                                                    activity,
                                                    ActivityShareWare.class);
                                            activity.startActivity(intent);
                                        }
                                    }
                                });
                        builder.setNegativeButton(R.string.vip_func_dlg_no,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                        builder.setCancelable(false);
                        builder.show();
                    }
                }
            }
        });
    }

    /**
     * Posts a result dialog. A failure shows the localized failure text, then code, "-", subCode
     * and, when msg is non-null, ".(msg)"; for example code 6, subCode 1020 and msg m append
     * "6-1020.(m)". Pressing OK on a success dialog restarts the app.
     */
    private static void showResultDialog(final Activity activity,
            final Handler handler, final boolean success, final int code,
            final int subCode, final String msg) {
        final String detail = msg == null ? "" : ".(" + msg + ")";
        handler.post(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.vip_dlg_title);
                if (success) {
                    builder.setMessage(R.string.vip_dlg_msg_success);
                } else {
                    builder.setMessage(activity
                            .getString(R.string.vip_dlg_msg_failed) + code
                            + "-" + subCode + detail);
                }
                builder.setPositiveButton(R.string.vip_dlg_btn_ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                if (success) {
                                    Utils.restartApp(activity);
                                }
                            }
                        });
                // show() returns the dialog, and making it non-cancelable means back presses and
                // outside taps do not close it, leaving only OK.
                builder.show().setCancelable(false);

            }
        });
    }

    /**
     * In-memory form of the stored license, with package-private fields that are filled only by
     * decode and serialized as serial:activeTime:checkTime:level:expireTime.
     */
    public static class LicenseInfo {
        String serial;
        long activeTime;
        long checkTime;
        int level;
        long expireTime;

        /**
         * Returns null, rather than throwing, for null or empty text, for anything other than
         * exactly five ':'-separated parts, for a serial that is not exactly 35 characters, or for
         * a non-numeric field.
         */
        public static LicenseInfo decode(String s) {
            if (s == null || s.isEmpty())
                return null;
            String sp[] = s.split(":");
            if (sp.length != 5)
                return null;
            LicenseInfo li = new LicenseInfo();
            li.serial = sp[0];
            if (li.serial.length() != 35)
                return null;
            try {
                li.activeTime = Long.parseLong(sp[1]);
                li.checkTime = Long.parseLong(sp[2]);
                li.level = Integer.parseInt(sp[3]);
                li.expireTime = Long.parseLong(sp[4]);
            } catch (NumberFormatException e) {
                return null;
            }
            return li;
        }

        /**
         * Example: a 35-character serial S with activeTime 1000, checkTime 2000, level 1 and
         * expireTime 0 becomes "S:1000:2000:1:0". Nothing is escaped, so decode accepts only
         * serials without ':'.
         */
        public static String encode(String serial, long activeTime,
                long checkTime, int level, long expireTime) {
            StringBuilder sb = new StringBuilder();
            sb.append(serial);
            sb.append(":");
            sb.append(activeTime);
            sb.append(":");
            sb.append(checkTime);
            sb.append(":");
            sb.append(level);
            sb.append(":");
            sb.append(expireTime);
            return sb.toString();
        }

    }

    /**
     * Common shape of the server replies; the enclosing VipHelper methods read its private fields
     * directly.
     */
    public static class ApiResponse {
        private int status;
        private int code;
        private String message;
        private long timestamp;
        private Object data;

        /**
         * Returns null unless status, code, message and timestamp are all present and the
         * timestamp parses as "yyyy-MM-dd HH:mm:ss" in GMT+8, which is then turned into epoch
         * milliseconds. data is optional and kept as the raw org.json value, so callers test its
         * type before use.
         */
        public static ApiResponse parse(String jsondata) {
            ApiResponse ar = new ApiResponse();
            try {
                JSONObject jo = new JSONObject(jsondata);
                ar.status = jo.getInt("status");
                ar.code = jo.getInt("code");
                ar.message = jo.getString("message");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                try {
                    Date d = simpleDateFormat.parse(jo.getString("timestamp"));
                    ar.timestamp = d.getTime();
                } catch (ParseException e) {
                    return null;
                }
                if (jo.has("data")) {
                    ar.data = jo.get("data");
                }
                return ar;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Ordered from no license through expired to enabled; getVipState maps a stored license to one
     * of them.
     */
    public enum VipState {
        VIP_NONE, VIP_EXPRIRED, VIP_ENABLE
    }

}
