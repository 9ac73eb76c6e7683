// Stand-in for the GDT (Tencent) ad SDK's DownloadConfirmListener: asks the app to confirm an ad's download.
package com.qq.e.comm.compliance;

import android.app.Activity;

public interface DownloadConfirmListener {
    void onDownloadConfirm(Activity activity, int scenes, String info, DownloadConfirmCallBack callBack);
}
