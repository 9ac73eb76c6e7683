// Stand-in for the GDT (Tencent) ad SDK's VideoOption: how an ad's video would play.
package com.qq.e.ads.cfg;

public class VideoOption {
    private int autoPlayPolicy = AutoPlayPolicy.WIFI;
    private boolean autoPlayMuted = true;
    private boolean detailPageMuted = false;

    /**
     * Only WIFI is defined here, while the real AutoPlayPolicy also has ALWAYS and NEVER.
     */
    public static class AutoPlayPolicy {
        public static final int WIFI = 0;
    }

    public static class Builder {
        private final VideoOption option = new VideoOption();

        public Builder setAutoPlayPolicy(int policy) {
            option.autoPlayPolicy = policy;
            return this;
        }

        public Builder setAutoPlayMuted(boolean muted) {
            option.autoPlayMuted = muted;
            return this;
        }

        public Builder setDetailPageMuted(boolean muted) {
            option.detailPageMuted = muted;
            return this;
        }

        public VideoOption build() {
            return option;
        }
    }
}
