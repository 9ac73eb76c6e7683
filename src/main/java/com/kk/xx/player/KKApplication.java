/*
 * Application entry point that records itself as a static singleton and pre-initialises Umeng
 * analytics before any activity runs.
 */
package com.kk.xx.player;

import android.app.Application;
import android.util.Log;

import com.umeng.commonsdk.UMConfigure;

public class KKApplication extends Application {
    private static KKApplication instance;
    private final String tag = "KKApplication";
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(tag, "KKApplication onCreate");
        instance = this;
        UMConfigure.preInit(this, null, null);

            // Full app setup and Umeng configuration run only when Utils.isFirstShowPriv returns
            // false; otherwise only preInit has run.
            if (!Utils.isFirstShowPriv(this)) {
                Log.d("", ":::isFirstShowPriv");
                AppInitializer.getInstance().init(this);
                Utils.initUmengConfig(this);

            }

        Log.d(tag, "KKApplication onCreate processName deault");
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized KKApplication getInstance() {
        return instance;
    }
}
