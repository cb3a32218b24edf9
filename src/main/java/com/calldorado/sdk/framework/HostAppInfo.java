package com.calldorado.sdk.framework;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The host app that embeds the framework: its package name and version name for the device row.
 */
final class HostAppInfo {

    private HostAppInfo() {
    }

    static String getHostPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The host's versionName as its manifest declares it; null when it declares none.
     */
    static String getHostAppVersion(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
}
