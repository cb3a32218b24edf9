package com.calldorado.sdk.framework;

import android.content.Context;
import android.net.wifi.WifiInfo;

/**
 * Process-wide device state: the location kept by GoogleLocationService, which requestLocation
 * starts with the settings LocationConfig stores, and the current Wi-Fi connection.
 */
final class DeviceInfo {

    private static final String TAG = "TUDeviceInfo";
    private static final Object LOCK = new Object();
    private static GoogleLocationService locationService = null;
    private static Boolean startedInBackground = null;
    private static boolean stateAvailable = false;

    private DeviceInfo() {
    }

    /**
     * Starts location updates unless they are running or starting for the same foreground or
     * background state. Stored times are in seconds; the test time delta has a foreground value
     * of its own.
     */
    static void requestLocation(boolean inBackground) {
        synchronized (LOCK) {
            if ((GoogleLocationService.isConnected() || GoogleLocationService.isConnecting())
                    && startedInBackground != null && startedInBackground == inBackground) {
                return;
            }
            if (locationService == null) {
                locationService = new GoogleLocationService();
            }
            startedInBackground = inBackground;
            locationService.start(FrameworkState.getAppContext(),
                    LocationConfig.getLocationUpdateDistance(),
                    LocationConfig.getLocationUpdateTime() * 1000L,
                    LocationConfig.getLocationPassiveUpdateTime() * 1000L,
                    LocationPriority.toRequestType(LocationConfig.getLocationType()),
                    LocationConfig.getRunTestsOnPassiveLocationUpdate(),
                    inBackground ? LocationConfig.getLocationTestTimeDelta() : LocationConfig.getForegroundLocationTestTimeDelta());
        }
    }

    /**
     * At setup: the device state counts as available (connection reports may use it) until
     * clearState.
     */
    static void refreshState() {
        synchronized (LOCK) {
            stateAvailable = true;
        }
    }

    /**
     * At stop: the location updates requestLocation started are stopped, and the state is
     * unavailable until the next setup.
     */
    static void clearState() {
        synchronized (LOCK) {
            if (locationService != null) {
                locationService.stop();
            }
            startedInBackground = null;
            stateAvailable = false;
        }
    }

    static boolean isDeviceInfoAvailable() {
        return stateAvailable;
    }

    static double getLatitude() {
        return GoogleLocationService.getRoundedLatitude();
    }

    static double getLongitude() {
        return GoogleLocationService.getRoundedLongitude();
    }

    /**
     * A last fix exists and is not older than the minimum location age (seconds).
     */
    static boolean isLocationFresh() {
        if (!GoogleLocationService.hasLastLocation()) {
            return false;
        }
        int age = GoogleLocationService.getSecondsSinceLastLocation();
        return age >= 0 && age <= LocationConfig.getMinimumLocationAge();
    }

    private static WifiInfo getWifiInfo() {
        Context context = FrameworkState.getAppContext();
        try {
            WifiManagerHelper helper = WifiManagerHelper.getInstance(context);
            return helper != null && helper.hasWifiManager() ? helper.getConnectionInfo() : null;
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Wi-Fi info not available: " + e.getMessage(), e);
            return null;
        }
    }

    static String getSsid() {
        WifiInfo wifiInfo = getWifiInfo();
        return wifiInfo == null ? QosDefaults.getMinSentinelText()
                : ConnectionInformation.getSsid(FrameworkState.getAppContext(), wifiInfo);
    }

    /**
     * Link speed (Mbps) of the current Wi-Fi connection.
     */
    static int getPrimaryWifiInfo() {
        WifiInfo wifiInfo = getWifiInfo();
        return wifiInfo == null ? QosDefaults.getMinSentinel() : wifiInfo.getLinkSpeed();
    }

    /**
     * RSSI (dBm) of the current Wi-Fi connection.
     */
    static int getSecondaryWifiInfo() {
        WifiInfo wifiInfo = getWifiInfo();
        return wifiInfo == null ? QosDefaults.getMinSentinel() : wifiInfo.getRssi();
    }
}
