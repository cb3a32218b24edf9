package com.calldorado.sdk.framework;

/**
 * Process-wide device state: the location kept by GoogleLocationService, which requestLocation
 * starts with the settings LocationConfig stores.
 */
final class DeviceInfo {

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

    /**
     * The current location as stored with QoS samples and Wi-Fi scan rows:
     * "[latitude,longitude,altitude,accuracy,vertical accuracy]".
     */
    static String getLocationArray() {
        return "[" + getLatitude() + "," + getLongitude() + "," + GoogleLocationService.getAltitude() + ","
                + GoogleLocationService.getAccuracy() + "," + GoogleLocationService.getVerticalAccuracy() + "]";
    }

    /**
     * The age of that location in seconds.
     */
    static int getLocationAge() {
        return GoogleLocationService.getSecondsSinceLastLocation();
    }

    /**
     * Whether that location is up to date: the location availability GoogleLocationService keeps.
     */
    static int getLocationUpToDate() {
        return GoogleLocationService.getLocationAvailability();
    }
}
