// Stand-in for Umeng's UMRemoteConfig: fetches nothing, so no value is ever set and callers keep their defaults.
package com.umeng.cconfig;

import com.umeng.cconfig.listener.OnConfigStatusChangedListener;

public class UMRemoteConfig {
    private static UMRemoteConfig instance;
    private RemoteConfigSettings settings;
    private OnConfigStatusChangedListener listener;

    public static synchronized UMRemoteConfig getInstance() {
        if (instance == null) {
            instance = new UMRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(RemoteConfigSettings settings) {
        this.settings = settings;
    }

    public void setOnNewConfigfecthed(OnConfigStatusChangedListener listener) {
        this.listener = listener;
    }

    /** Nothing was fetched, so there is nothing to activate. */
    public void activeFetchConfig() {
    }

    /** No value is ever fetched: null, so callers keep their defaults. */
    public String getConfigValue(String key) {
        return null;
    }
}
