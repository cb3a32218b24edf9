package com.jalralin.internal;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;

/** Snapshots of the device, its storage, memory and traffic counters. */
final class DeviceInfoHelper {
    private DeviceInfoHelper() {
    }

    static DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo info = new DeviceInfo();
        info.manufacturer = RadioController.nonNull(Build.MANUFACTURER);
        info.model = RadioController.nonNull(Build.MODEL);
        info.osVersion = RadioController.nonNull(Build.VERSION.RELEASE);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            info.simOperator = RadioController.nonNull(telephony.getSimOperator());
            info.networkOperator = RadioController.nonNull(telephony.getNetworkOperator());
            info.roaming = telephony.isNetworkRoaming();
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        info.networkType = RadioController.connectionType(network);
        if (network != null) {
            info.networkSubtype = RadioController.nonNull(network.getSubtypeName());
            info.connectionState = connectionState(network.getState());
        }
        try {
            info.appVersion = RadioController.nonNull(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
            // not installed as a package: no version
        }
        return info;
    }

    private static ConnectionState connectionState(NetworkInfo.State state) {
        switch (state) {
            case CONNECTING:
                return ConnectionState.Connecting;
            case CONNECTED:
                return ConnectionState.Connected;
            case DISCONNECTED:
                return ConnectionState.Disconnected;
            default:
                return ConnectionState.Unknown;
        }
    }

    static StorageInfo getStorageInfo(Context context) {
        StorageInfo info = new StorageInfo();
        StatFs stat = new StatFs(context.getFilesDir().getAbsolutePath());
        info.TotalBytes = stat.getTotalBytes();
        info.FreeBytes = stat.getAvailableBytes();
        return info;
    }

    static MemoryInfo getMemoryInfo(Context context) {
        MemoryInfo info = new MemoryInfo();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        info.TotalBytes = memory.totalMem;
        info.AvailableBytes = memory.availMem;
        info.LowMemory = memory.lowMemory;
        return info;
    }

    static TrafficInfo getTrafficInfo() {
        TrafficInfo info = new TrafficInfo();
        info.RxBytes = TrafficStats.getTotalRxBytes();
        info.TxBytes = TrafficStats.getTotalTxBytes();
        info.MobileRxBytes = TrafficStats.getMobileRxBytes();
        info.MobileTxBytes = TrafficStats.getMobileTxBytes();
        return info;
    }
}
