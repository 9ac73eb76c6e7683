// Stand-in for the GDT (Tencent) ad SDK's AdError: code and message of a failed ad request.
package com.qq.e.comm.util;

public class AdError {
    /** The code the stand-in SDK answers every request with: no ad to show. */
    public static final int NO_AD = 5004;

    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public static AdError noAd() {
        return new AdError(NO_AD, "no ad: the stand-in SDK serves none");
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
