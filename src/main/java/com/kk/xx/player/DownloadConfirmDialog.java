package com.kk.xx.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.qq.e.comm.compliance.DownloadConfirmCallBack;

/**
 * Asks the user before an ad downloads (or, in push-APK mode, installs) an app. The answer goes
 * back to the ad SDK through its callback.
 */
public class DownloadConfirmDialog {
    private final Activity activity;
    private final String info;
    private final DownloadConfirmCallBack callBack;
    private boolean pushApkMode = false;

    public DownloadConfirmDialog(Activity activity, String info, DownloadConfirmCallBack callBack) {
        this.activity = activity;
        this.info = info;
        this.callBack = callBack;
    }

    public void setPushApkMode() {
        pushApkMode = true;
    }

    public void show() {
        Log.d("DownloadConfirmDialog", "show pushApkMode:" + pushApkMode + " info:" + info);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(info);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callBack != null) {
                    callBack.onConfirm();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callBack != null) {
                    callBack.onCancel();
                }
            }
        });
        builder.show();
    }
}
