/*
 * Stand-in for the OneTrack analytics configuration (see OneTrack in this folder): it only keeps
 * the values its builder is given.
 */
package com.xiaomi.onetrack;

public class Configuration {
    public final String appId;
    public final String channel;
    public final OneTrack.Mode mode;
    public final boolean exceptionCatcherEnable;
    public final boolean useCustomPrivacyPolicy;

    private Configuration(Builder b) {
        appId = b.appId;
        channel = b.channel;
        mode = b.mode;
        exceptionCatcherEnable = b.exceptionCatcherEnable;
        useCustomPrivacyPolicy = b.useCustomPrivacyPolicy;
    }

    public static class Builder {
        private String appId;
        private String channel;
        private OneTrack.Mode mode;
        private boolean exceptionCatcherEnable;
        private boolean useCustomPrivacyPolicy;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setMode(OneTrack.Mode mode) {
            this.mode = mode;
            return this;
        }

        public Builder setExceptionCatcherEnable(boolean enable) {
            this.exceptionCatcherEnable = enable;
            return this;
        }

        public Builder setUseCustomPrivacyPolicy(boolean use) {
            this.useCustomPrivacyPolicy = use;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
