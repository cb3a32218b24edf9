package com.calldorado.sdk.framework;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Version constants of the framework: the SDK version (sent to the servers, compared with the
 * stored one on start), its number (this app's id when several apps carry the SDK, and the stored
 * DB version), and the schema version of the "TNData" database.
 */
/*package*/ final class DatabaseConfig {

    private static final String SDK_VERSION = "1.0.0";
    private static final int SDK_VERSION_CODE = 100;
    private static final int DATABASE_VERSION = 16;
    private static final String[] REQUIRED_PERMISSIONS = {
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission-group.LOCATION"
    };
    private static final AtomicInteger threadSuffix = new AtomicInteger();

    private DatabaseConfig() {
    }

    static String getSdkVersion() {
        return SDK_VERSION;
    }

    static int getDbVersion() {
        return SDK_VERSION_CODE;
    }

    static int getDatabaseVersion() {
        return DATABASE_VERSION;
    }

    static String[] getRequiredPermissions() {
        return REQUIRED_PERMISSIONS.clone();
    }

    /**
     * Whether the check that only one app runs the SDK at a time is off.
     */
    static boolean isRunningCheckDisabled() {
        return false;
    }

    static int nextThreadSuffix() {
        return threadSuffix.incrementAndGet();
    }
}
