/*
 * Reads the screen brightness from system settings as a 0 to 100 value and sets the current
 * window's brightness from such a value. getBrightness first checks the brightness mode. In
 * automatic mode it maps the stored adjustment float from -1..1 onto 0..100. Otherwise, or when
 * that result falls outside 0..100, it scales the 0..255 system brightness down instead.
 * setBrightness changes only the activity's window attributes, not the system setting.
 */
package com.kk.xx.brightness;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

public class BrightnessUtils {

    /**
     * Returns false both when the mode is manual and when the setting cannot be found.
     */
    private static boolean isAutoBrightnessEnabled(ContentResolver cr) {
        boolean automaticBrightness = false;
        try {
            automaticBrightness = Settings.System.getInt(cr,
                    Settings.System.SCREEN_BRIGHTNESS_MODE) ==
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return automaticBrightness;
    }

    public static int getBrightness(Activity activity) {

        ContentResolver cr = activity.getContentResolver();

        if (isAutoBrightnessEnabled(cr)) {//如果当前是自动调节亮度模式
            //把自动亮度模式下的偏移值（-1～1）换算成0～100
            float autoBrightnessAdj = -9999;

            try {
                autoBrightnessAdj = Settings.System.getFloat(cr, "screen_auto_brightness_adj", -9999);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Example: an adjustment of 0 gives (0 + 1) * 100 / 2 = 50. The -9999 default gives a
            // large negative value, which fails the range check below and falls through to the
            // system brightness.
            float autoBrightness = (autoBrightnessAdj + 1f) * 100f / 2f;

            if (autoBrightness >= 0 && autoBrightness <= 100) {//超出正常范围时改用系统亮度值
                return (int) autoBrightness;
            }
        }

        //如果当前不处于自动调节模式，或者自动调节模式下计算结果超出正常范围
        int brightness = 0;
        try {

            brightness = Settings.System.getInt(
                    cr,
                    Settings.System.SCREEN_BRIGHTNESS);

            // This has a range of 0-255 instead of 0-100

            if (brightness == 0) {
                brightness++;
            }

            // Integer scaling from 0..255 to 0..100 truncates. For example, 255 gives 100 and 128
            // gives 12800 / 255 = 50.
            brightness = brightness * 100 / 255;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return brightness;
    }

    public static void setBrightness(Activity activity, int brightness) {
        int newBright = brightness;
        // A 0 is raised to 1, so 0.0f never reaches the window. For example, 50 becomes 0.5f.
        if (brightness == 0) {
            newBright = 1;
        }
        // This has a range of 1 - 100
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = newBright * 0.01f;

        activity.getWindow().setAttributes(layoutParams);
    }
}
