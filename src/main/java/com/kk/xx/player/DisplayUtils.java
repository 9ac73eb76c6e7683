/*
 * Reports the screen size in pixels and converts pixel sizes to dp. On API 17 and above the size
 * comes from Display.getRealMetrics, which covers the full display. Below that it calls
 * getRawWidth and getRawHeight on Display by reflection, falling back to the resource
 * DisplayMetrics if that fails.
 */
package com.kk.xx.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class DisplayUtils {
    public static Pair<Integer, Integer> getScreenSize(Context context) {
        if (Build.VERSION.SDK_INT >= 17) {
            return getRealScreenSize(context);
        } else {
            return getRawScreenSize(context);
        }
    }

    private static Pair<Integer, Integer> getRawScreenSize(Context context) {
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Method mGetRawW = Display.class.getMethod("getRawWidth");
            Method mGetRawH = Display.class.getMethod("getRawHeight");
            Integer realWidth;
            Integer realHeight;
            realWidth = (Integer) mGetRawW.invoke(display);
            realHeight = (Integer) mGetRawH.invoke(display);
            return new Pair<Integer, Integer>(realWidth, realHeight);
        } catch (Exception e) {
            // Any reflection failure lands here. These metrics can leave out areas such as the
            // navigation bar, so the result may be smaller than the raw size.
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            return new Pair<Integer, Integer>(dm.widthPixels, dm.heightPixels);
        }
    }

    public static int getScreenWidthPx(Context context) {
        return getScreenSize(context).first;
    }

    public static int getScreenHeightPx(Context context) {
        return getScreenSize(context).second;
    }

    public static float getScreenWidthDp(Context context) {
        // Reads the screen size anew on each call. For example, 1080 px at density 3.0 gives 360
        // dp.
        return getScreenWidthPx(context) / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Converts a height in pixels, such as getScreenHeightPx, to dp for an express ad slot.
     */
    public static float getExpressHeightDp(Context context, int heightPx) {
        // For example, 1920 px at density 3.0 gives 640 dp.
        return heightPx / context.getResources().getDisplayMetrics().density;
    }

    @TargetApi(17)
    private static Pair<Integer, Integer> getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        return new Pair<Integer, Integer>(metrics.widthPixels, metrics.heightPixels);
    }
}
