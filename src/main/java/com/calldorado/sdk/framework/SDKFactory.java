package com.calldorado.sdk.framework;

/**
 * The host app's way in: every call hands out the same SDK object.
 */
public class SDKFactory {

    private static AnalyticsSDK theSDK;

    private SDKFactory() {
    }

    public static synchronized AnalyticsSDK getTheSDK() {
        if (theSDK == null) {
            theSDK = new SDKStandard();
        }
        return theSDK;
    }
}
