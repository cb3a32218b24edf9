package com.calldorado.sdk.framework;

/**
 * Start options a host app may set through AnalyticsSDK.setConfig before initializing. The
 * referrer, when set, is sent with the API key at registration; the default has none.
 */
public class SDKConfig {

    private final String referrer;

    private SDKConfig(String referrer) {
        this.referrer = referrer;
    }

    public static Builder builder() {
        return new Builder();
    }

    String getReferrer() {
        return referrer;
    }

    public static class Builder {

        public SDKConfig build() {
            return new SDKConfig(null);
        }
    }
}
