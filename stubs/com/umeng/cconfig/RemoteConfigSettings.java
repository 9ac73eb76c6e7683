// Stand-in for Umeng remote config's RemoteConfigSettings: settings of a config fetch that never happens.
package com.umeng.cconfig;

public class RemoteConfigSettings {
    private boolean autoUpdateModeEnabled;

    public static class Builder {
        private final RemoteConfigSettings settings = new RemoteConfigSettings();

        public Builder setAutoUpdateModeEnabled(boolean enabled) {
            settings.autoUpdateModeEnabled = enabled;
            return this;
        }

        public RemoteConfigSettings build() {
            return settings;
        }
    }
}
