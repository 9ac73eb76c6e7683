// Stand-in for the GDT (Tencent) ad SDK's GlobalSetting: process-wide SDK switches (kept, nothing collected).
package com.qq.e.comm.managers.setting;

public class GlobalSetting {
    private static boolean collectAppInstallStatus = true;

    public static void setEnableCollectAppInstallStatus(boolean enable) {
        collectAppInstallStatus = enable;
    }
}
