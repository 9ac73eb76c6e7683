// Stand-in for the GDT (Tencent) ad SDK's DownloadConfirmCallBack: the user's answer to an ad's download prompt.
package com.qq.e.comm.compliance;

public interface DownloadConfirmCallBack {
    void onConfirm();

    void onCancel();
}
