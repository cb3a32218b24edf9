/*
 * Tracks the device location through Google Play Services and keeps the latest fix in static
 * fields that other framework code reads through static getters. start records the request
 * settings. Without location access it loads a stored fix instead; otherwise it builds either a
 * FusedLocationProviderClient or a legacy GoogleApiClient, depending on the Play Services client
 * version. On the legacy path, requesting updates waits until onConnected. Each fix, whether from
 * a last-location query or from locationCallback, goes through handleLocation, which drops mock
 * positions, rounds coordinates, persists the values and broadcasts an update once the configured
 * interval has passed. stop removes the callback so that start can run again.
 */
package com.calldorado.sdk.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.math.BigDecimal;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection callbacks below are registered only on the legacy GoogleApiClient built in
 * initClient; the fused client path never triggers them.
 */
class GoogleLocationService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "TUGoogleLocationService";
    private static final Object LOCK = new Object();
    /**
     * Codes stored in locationAvailability. The value 0 means nothing has been reported yet, as
     * set initially and by resetAvailability. DENIED is set by loadStoredLocation and is returned
     * for background apps that lack background permission.
     */
    static final int AVAILABILITY_AVAILABLE = 1;
    private static final int AVAILABILITY_UNAVAILABLE = 2;
    static final int AVAILABILITY_DENIED = 3;

    // Variables that needs to be threadsafe
    private static double roundedLatitude = QosDefaults.getMinSentinel();
    /**
     * Unrounded coordinates of the last accepted fix. They are neither persisted nor exposed, and
     * are used only to measure the rounding error that handleLocation adds to accuracy.
     */
    private static double lastLatitude = QosDefaults.getMinSentinel();
    private static double roundedLongitude = QosDefaults.getMinSentinel();
    private static double lastLongitude = QosDefaults.getMinSentinel();
    /**
     * getMinSentinel marks "no fix yet" or an unusable value such as NaN. getHalfMinSentinel marks
     * a fix that lacks the field or whose coordinate is out of range.
     */
    private static double altitude = QosDefaults.getMinSentinel();
    private static double speed = QosDefaults.getMinSentinel();
    private static double bearing = QosDefaults.getMinSentinel();
    private static double accuracy = QosDefaults.getMinSentinel();
    /**
     * When the compiled-in Play Services client version is at or above this value,
     * FusedLocationProviderClient is used; below it, the GoogleApiClient path is used.
     */
    private static final int MIN_PLAY_SERVICES_VERSION = 11717000;
    /**
     * Updated only on API levels above N_MR1 when the fix has vertical accuracy; otherwise the
     * previous value is kept.
     */
    private static double verticalAccuracy = QosDefaults.getMinSentinel();

    private static boolean connecting = false;
    private static boolean connected = false;
    /**
     * Elapsed-realtime timestamp of the fix itself, as reported by the Location.
     */
    private static long lastLocationElapsedNanos = 0L;
    /**
     * Wall-clock time at which the fix was handled; getSecondsSinceLastLocation prefers this when
     * it is set.
     */
    private static long lastLocationTimeMillis = 0L;
    private static int locationAvailability = 0;
    /**
     * Set when the SDK is found disabled. handleLocation ignores every fix until start clears it.
     */
    static boolean updatesStopped = false;
    /**
     * The last mock fix; nearby real fixes are rejected for a while after it (see handleLocation).
     */
    private static Location lastMockLocation = null;
    /**
     * Serializes handleLocation, which can be entered from the executor, the location callback and
     * the legacy start path.
     */
    private static final Object STORE_LOCK = new Object();
    /**
     * Elapsed realtime in ms of the last broadcast, or of the first fix. A value of 0 means no fix
     * has been handled since the class loaded.
     */
    private static long lastUpdateElapsed = 0L;


    // Config variables
    private GoogleApiClient apiClient = null;
    private FusedLocationProviderClient fusedClient = null;
    private Executor executor = null;
    private Context context = null;
    private LocationRequest locationRequest = new LocationRequest();
    /**
     * Used only on the legacy path, to avoid registering locationCallback twice.
     */
    private boolean requestingUpdates = false;

    /**
     * Defaults of 20 m, 10 s and 15 min; start overwrites all of them before any request is built.
     */
    private long smallestDisplacement = 20L;
    private long fastestInterval = 10000L;
    private long interval = 15 * 60 * 1000;
    /**
     * Counts nearby fixes dropped after a mock fix; reset to 0 by every mock fix.
     */
    private int mockCount = 0;
    private PriorityLevel priority = PriorityLevel.PRIORITY_BALANCED_POWER_ACCURACY;
    /**
     * When true, broadcasts are spaced by fastestInterval instead of interval.
     */
    private boolean runTestsOnPassiveUpdate = false;
    /**
     * Extra minimum gap in seconds between broadcasts; 0 or less disables it.
     */
    private int locationTestDelta = 0;

    static boolean isConnected() {
        return connected;
    }

    static boolean isConnecting() {
        return connecting;
    }

    static double getRoundedLatitude() {
        return roundedLatitude;
    }

    static double getRoundedLongitude() {
        return roundedLongitude;
    }

    static double getAltitude() {
        return altitude;
    }

    private static double getSpeed() {
        return speed;
    }

    private static double getBearing() {
        return bearing;
    }

    static double getAccuracy() {
        return accuracy;
    }

    static double getVerticalAccuracy() {
        return verticalAccuracy;
    }

    /**
     * Example: a fix handled at wall time 1,000,000 ms with the clock now at 1,065,500 ms gives
     * 65. When only a stored elapsed timestamp exists, the boot clock is used instead; with
     * neither timestamp set, that measures from boot.
     */
    static int getSecondsSinceLastLocation() {
        int secondsSinceLastLocation;
        if (lastLocationTimeMillis > 0) {
            secondsSinceLastLocation = (int) ((System.currentTimeMillis() - lastLocationTimeMillis) / 1000L);
        } else {
            secondsSinceLastLocation = (int) ((SystemClock.elapsedRealtimeNanos() - lastLocationElapsedNanos) / 1000000000L);
        }

        // A negative result, such as after the wall clock is set back, is reported as the min
        // sentinel rather than a negative age.
        if (secondsSinceLastLocation < 0) {
            secondsSinceLastLocation = QosDefaults.getMinSentinel();
        }
        return secondsSinceLastLocation;
    }

    /**
     * The denial check runs only while the app is in the background; in the foreground the stored
     * code is returned as is.
     */
    static int getLocationAvailability() {
        if (AppBackgroundCheck.isInBackground()) {
            Context context = FrameworkState.getAppContext();
            if (!UtilityFunctions.checkBackgroundLocationPermission(context)) {
                return AVAILABILITY_DENIED;
            }
        }
        return locationAvailability;
    }

    /**
     * Produces, for example, "[3.5,270.0]", or sentinel values when the fix lacked speed or
     * bearing.
     */
    static String getSpeedAndBearingString() {
        return "[" + getSpeed() + "," + getBearing() + "]";
    }

    static boolean isValidLocation(Location location) {
        return isValidCoordinate(location.getLatitude(), location.getLongitude());
    }

    /**
     * All four bounds are inclusive: (90, -180) passes, while (90.1, 0) fails.
     */
    static boolean isValidCoordinate(double latitude, double longitude) {
        return -90 <= latitude && latitude <= 90
                && -180 <= longitude && longitude <= 180;
    }

    /**
     * Each edge is inclusive, and latitude and longitude are compared as plain ranges.
     */
    static boolean isInBounds(Location location, double south, double west, double north, double east) {
        return south <= location.getLatitude() && location.getLatitude() <= north
                && west <= location.getLongitude() && location.getLongitude() <= east;
    }

    static void resetAvailability() {
        locationAvailability = 0;
    }

    /**
     * Holds LOCK so that concurrent callers build at most one client.
     */
    private void initClient() {
        synchronized (LOCK) {
            try {
                // The fused client needs no connect step, so it is marked connected at once. The
                // legacy client starts disconnected until onConnected runs.
                if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE >= MIN_PLAY_SERVICES_VERSION) {
                    if (fusedClient == null) {
                        fusedClient = LocationServices.getFusedLocationProviderClient(context);
                    }
                    connecting = false;
                    connected = true;
                } else {
                    if (apiClient == null) {
                        connected = false;
                        // Builds the client but does not connect it; start calls connect, and
                        // onConnected then requests updates.
                        apiClient = new GoogleApiClient.Builder(context)
                                .addConnectionCallbacks(this)
                                .addOnConnectionFailedListener(this)
                                .addApi(LocationServices.API)
                                .setHandler(HandlerProvider.getHandler())
                                .build();
                    } else {
                        // Reuses an existing legacy client and takes its live connection state.
                        connected = apiClient.isConnected();
                    }
                }
                // Runs on both paths so that the request reflects the settings start has just
                // stored.
                updateLocationRequest();
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, TAG, "Failed to retrieve Google Play Service client", e);
                connected = false;
            }
        }
    }

    /**
     * Copies the current settings into the shared request. Clients read it only when updates are
     * requested, so it must run before startLocationUpdates.
     */
    private void updateLocationRequest() {
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
        }
        locationRequest.setInterval(interval);
        locationRequest.setFastestInterval(fastestInterval);
        locationRequest.setSmallestDisplacement(smallestDisplacement);
        locationRequest.setPriority(priority.getPriorityValue());
    }

    /**
     * Location permissions are checked before this method is called, so the lint check is
     * suppressed.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        try {
            // Uses the caller's looper when the thread has one, otherwise the looper from
            // HandlerProvider. This keeps callback delivery working from threads without a looper.
            Looper looper = Looper.myLooper();
            if (looper == null) {
                looper = HandlerProvider.getLooper();
            }

            if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE >= MIN_PLAY_SERVICES_VERSION) {
                if (fusedClient == null) {
                    return;
                }
                if (executor == null) {
                    // Created once and reused. It posts each task listener to HandlerProvider, so
                    // onSuccess callbacks run on that handler's thread.
                    executor = new Executor() {
                        @Override
                        public void execute(Runnable runnable) {
                            try {
                                HandlerProvider.post(runnable);
                            } catch (Exception e) {
                                LogManager.log(LogLevel.ERROR.code, TAG,
                                        "Error getting last location: " + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE + ", " + e.getMessage(), e);
                            }
                        }
                    };
                }

                // Seeds a fix right away from the cached last location, without waiting for the
                // first update. handleLocation ignores a null result.
                fusedClient.getLastLocation().addOnSuccessListener(executor, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        handleLocation(location);
                    }
                });
                // Sets the availability code once up front; locationCallback keeps it current
                // afterwards.
                fusedClient.getLocationAvailability().addOnSuccessListener(executor, new OnSuccessListener<LocationAvailability>() {
                    @Override
                    public void onSuccess(LocationAvailability locationAvailability) {
                        GoogleLocationService.locationAvailability = locationAvailability.isLocationAvailable() ? AVAILABILITY_AVAILABLE : AVAILABILITY_UNAVAILABLE;
                        LogManager.log(LogLevel.DEBUG.code, TAG, "Location up to date = " + GoogleLocationService.locationAvailability, null);
                    }
                });

                if (looper != null) {
                    fusedClient.requestLocationUpdates(locationRequest, locationCallback, looper);
                }
            } else {
                // Synchronous legacy call; handleLocation ignores a null result.
                handleLocation(LocationServices.FusedLocationApi.getLastLocation(apiClient));
                // The requestingUpdates guard keeps repeated calls from registering the same
                // callback twice.
                if (connected && (!requestingUpdates && looper != null)) {
                    LocationServices.FusedLocationApi
                            .requestLocationUpdates(apiClient, locationRequest, locationCallback, looper);

                    requestingUpdates = true;
                }
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, TAG, "Error start location updates: " + e.getMessage(), e);
        }
    }

    /**
     * A single instance is shared by both paths, and stop removes this same object. Replacing it
     * would leave the old registration active.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            handleLocation(locationResult.getLastLocation());
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            GoogleLocationService.locationAvailability = locationAvailability.isLocationAvailable() ? AVAILABILITY_AVAILABLE : AVAILABILITY_UNAVAILABLE;
            LogManager.log(LogLevel.DEBUG.code, TAG, "Location up to date = " + GoogleLocationService.locationAvailability, null);
        }
    };

    /**
     * Under STORE_LOCK it filters the fix, updates every stored field, persists them, and finally
     * decides whether to broadcast.
     */
    private void handleLocation(Location newLocation) {
        synchronized (STORE_LOCK) {
            if (updatesStopped) {
                return;
            }
            try {
                if (newLocation != null) {
                    // Check mock location
                    int sdkVersion = Build.VERSION.SDK_INT;
                    // isFromMockProvider exists from API 18. A mock fix is remembered and dropped,
                    // and the counter is restarted.
                    if (sdkVersion > 17 && newLocation.isFromMockProvider()) {
                        lastMockLocation = newLocation;
                        mockCount = 0;
                        return;
                    }
                    // Example: after a mock fix, the next five real fixes within 500 m are dropped
                    // as mockCount goes from 1 to 5. The sixth clears lastMockLocation and is
                    // accepted. A fix 500 m or more away is accepted, but lastMockLocation stays
                    // set.
                    if (lastMockLocation != null && newLocation.distanceTo(lastMockLocation) < 500) {
                        if (mockCount < 5) {
                            mockCount++;
                            return;
                        }
                        lastMockLocation = null;
                    }

                    // Taken once and used for the broadcast interval check at the end.
                    long elapsedRealtime = SystemClock.elapsedRealtime();

                    // Lat/lng
                    if (newLocation.getLatitude() >= -90.0 && newLocation.getLatitude() <= 90.0) {
                        lastLatitude = newLocation.getLatitude();
                        // A negative locationRoundingDecimals disables rounding. With 2 decimals,
                        // 55.67649 becomes 55.68.
                        roundedLatitude = FrameworkState.getConfig().locationRoundingDecimals >= 0 ?
                                roundToPrecision(lastLatitude) : lastLatitude;
                    } else {
                        // An out-of-range value stores the half-min sentinel in both the raw and
                        // the rounded field, which then blocks the rounding-error step below.
                        lastLatitude = QosDefaults.getHalfMinSentinel();
                        roundedLatitude = QosDefaults.getHalfMinSentinel();
                    }

                    if (newLocation.getLongitude() >= -180.0 && newLocation.getLongitude() <= 180.0) {
                        lastLongitude = newLocation.getLongitude();
                        roundedLongitude = FrameworkState.getConfig().locationRoundingDecimals >= 0 ?
                                roundToPrecision(lastLongitude) : lastLongitude;
                    } else {
                        lastLongitude = QosDefaults.getHalfMinSentinel();
                        roundedLongitude = QosDefaults.getHalfMinSentinel();
                    }

                    // Altitude
                    if (newLocation.hasAltitude()) {
                        altitude = newLocation.getAltitude();
                    } else {
                        altitude = QosDefaults.getHalfMinSentinel();
                    }

                    // Speed
                    if (newLocation.hasSpeed()) {
                        speed = newLocation.getSpeed();
                        // A NaN speed is stored as the min sentinel, not the half-min sentinel
                        // used when speed is absent.
                        speed = Double.isNaN(speed) ? QosDefaults.getMinSentinel() : speed;
                    } else {
                        speed = QosDefaults.getHalfMinSentinel();
                    }

                    // Bearing
                    if (newLocation.hasBearing()) {
                        bearing = newLocation.getBearing();
                        bearing = Double.isNaN(bearing) ? QosDefaults.getMinSentinel() : bearing;
                    } else {
                        bearing = QosDefaults.getHalfMinSentinel();
                    }

                    // Accuracy
                    if (newLocation.hasAccuracy()) {
                        double fullAccuracy = newLocation.getAccuracy();
                        // Negative accuracy becomes the min sentinel, and the accuracy >= 0 test
                        // below then skips the rounding adjustment.
                        accuracy = fullAccuracy >= 0 ? fullAccuracy : QosDefaults.getMinSentinel();

                        // Add the distance introduced by rounding to the accuracy
                        if (FrameworkState.getConfig().locationRoundingDecimals >= 0 && accuracy >= 0) {
                            // Example: actual (55.67649, 12.56834) rounded to (55.68, 12.57) is
                            // about 403 m away, so a reported 10 m accuracy becomes about 413 m.
                            if (hasLastLocation() && roundedLatitude != QosDefaults.getHalfMinSentinel() && roundedLongitude != QosDefaults.getHalfMinSentinel()) {
                                Location actual = new Location("Actual Loc");
                                actual.setLatitude(lastLatitude);
                                actual.setLongitude(lastLongitude);

                                Location rounded = new Location("Rounded Loc");
                                rounded.setLatitude(roundedLatitude);
                                rounded.setLongitude(roundedLongitude);

                                double fuzz = actual.distanceTo(rounded);
                                accuracy += fuzz;
                            }
                        }
                    } else {
                        accuracy = QosDefaults.getHalfMinSentinel();
                    }


                    // getVerticalAccuracyMeters exists from API 26, the level above N_MR1.
                    if (sdkVersion > Build.VERSION_CODES.N_MR1) {
                        // Vertical accuracy
                        if (newLocation.hasVerticalAccuracy()) {
                            verticalAccuracy = newLocation.getVerticalAccuracyMeters();
                            // A value of 0 or NaN is stored as the min sentinel.
                            verticalAccuracy = verticalAccuracy != 0 && !Double.isNaN(verticalAccuracy) ? verticalAccuracy : QosDefaults.getMinSentinel();
                        }

                    }
                    lastLocationElapsedNanos = newLocation.getElapsedRealtimeNanos();
                    lastLocationTimeMillis = System.currentTimeMillis();

                    // Runs for each accepted fix, before the enabled check, so a fix that stops
                    // the SDK is still persisted.
                    LocationConfig.storeLastKnownLocation(roundedLatitude,
                            roundedLongitude,
                            altitude,
                            speed,
                            bearing,
                            accuracy,
                            verticalAccuracy,
                            lastLocationElapsedNanos,
                            lastLocationTimeMillis);

                    // When the SDK is disabled, the SDK is stopped and updatesStopped blocks
                    // further fixes until start resets it.
                    if (!UtilityFunctions.isFlagEnabled(FrameworkState.getConfig().sdkEnabled, false)) {
                        updatesStopped = true;
                        NatManager.stopSdk(false, true);
                        return;
                    }

                    long appliedInterval = runTestsOnPassiveUpdate ? fastestInterval : interval;
                    // The first fix only starts the timer; the earliest broadcast comes with a
                    // later fix.
                    if (lastUpdateElapsed == 0L) {
                        lastUpdateElapsed = elapsedRealtime;
                    } else {
                        if (isUpdateDue(elapsedRealtime, appliedInterval)) {
                            lastUpdateElapsed = elapsedRealtime;
                            broadcastLocationUpdate(context);
                        }
                    }
                }

            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, TAG, "Error during updating location: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Used for both latitude and longitude despite the parameter name. BigDecimal.valueOf goes
     * through the decimal string, so 12.345 at 2 decimals rounds half up to 12.35, and -12.345
     * gives -12.35. On any exception the input is returned unrounded.
     */
    private double roundToPrecision(double lastLatitude) {
        double latitude;
        try {
            BigDecimal latitudeBD = BigDecimal.valueOf(lastLatitude);
            latitudeBD = latitudeBD.setScale(FrameworkState.getConfig().locationRoundingDecimals, BigDecimal.ROUND_HALF_UP);
            latitude = latitudeBD.doubleValue();
        } catch (Exception ex) {
            latitude = lastLatitude;
        }
        return latitude;
    }

    /**
     * A 1 s tolerance lets slightly early fixes count: with a 900,000 ms interval, a gap of
     * 899,500 ms is due.
     */
    private boolean isUpdateDue(long elapsedRealtime, long applicableInterval) {
        long timeDelta = elapsedRealtime - lastUpdateElapsed;

        if (timeDelta < applicableInterval - 1000) {
            return false;
        }

        // Example: with a 10,000 ms interval and a gap of 9,500 ms, the first test passes, but
        // with locationTestDelta 30 the result is false because 9 s is not more than 30 s.
        if (locationTestDelta > 0) {
            return (timeDelta / 1000) > locationTestDelta;
        }

        return true;
    }

    private static void broadcastLocationUpdate(Context context) {
        Intent locationIntent = new Intent();
        locationIntent.setAction(BroadcastKeys.getLocationUpdateAction());
        BroadcastDispatcher.getInstance(context).sendBroadcast(locationIntent);
    }

    /**
     * Only the min sentinel counts as missing, so a fix whose coordinates were out of range,
     * stored as the half-min sentinel, still returns true.
     */
    static boolean hasLastLocation() {
        return roundedLatitude != QosDefaults.getMinSentinel() && roundedLongitude != QosDefaults.getMinSentinel();
    }

    /**
     * From API 28 the long version code is masked to its low 32 bits; earlier levels use
     * versionCode. If the package lookup fails, -1 is returned.
     */
    static int getPlayServicesVersion(Context context) {
        int version;
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                version = (int) (
                        context.getPackageManager().getPackageInfo(
                                "com.google.android.gms", 0)
                                .getLongVersionCode() & 0xFFFFFFFFL);
            } else {
                version = context.getPackageManager().getPackageInfo(
                        "com.google.android.gms", 0).versionCode;
            }
        } catch (Exception ignored) {
            version = -1;
        }

        return version;
    }

    /**
     * Carries only the rounded coordinates under an empty provider name. Callers can check
     * hasLastLocation first, since before any fix both coordinates are the min sentinel.
     */
    static Location getLastKnownLocation() {
        Location lastLocation = new Location("");
        lastLocation.setLatitude(getRoundedLatitude());
        lastLocation.setLongitude(getRoundedLongitude());
        return lastLocation;
    }

    /**
     * Called when location access is missing, which is why availability is forced to DENIED before
     * the stored fix is read.
     */
    static void loadStoredLocation() {
        locationAvailability = AVAILABILITY_DENIED;

        String storedLocation = LocationConfig.getStoredLocation();
        if (storedLocation != null) {
            parseStoredLocation(storedLocation);
        }
    }

    /**
     * Fields are assigned in order, so if a later key is missing, getDouble throws after the
     * earlier fields are already set. Without the device-time key, lastLocationTimeMillis keeps
     * its value, and the age may then come from the elapsed timestamp. The unrounded coordinates
     * are not restored.
     */
    static void parseStoredLocation(String storedLocation) {
        try {
            JSONObject json = new JSONObject(storedLocation);
            roundedLatitude = json.getDouble("lastKnownLat");
            roundedLongitude = json.getDouble("lastKnownLng");
            speed = json.getDouble("lastKnownSpeed");
            altitude = json.getDouble("lastKnownAltitude");
            bearing = json.getDouble("lastKnownBearing");
            accuracy = json.getDouble("lastKnownHorizontalAccuracy");
            verticalAccuracy = json.getDouble("lastKnownVerticalAccuracy");
            lastLocationElapsedNanos = json.getLong("lastLocationChange");
            if (json.has("lastLocationChangeInDeviceTime")) {
                lastLocationTimeMillis = json.getLong("lastLocationChangeInDeviceTime");
            }

        } catch (JSONException e) {
            Logger.info("TUGoogleLocationService", "Error retrieving stale location: " + e.getMessage());
            return;
        }
    }

    void start(Context context, long smallestDisplacement, long interval, long fastestInterval,
               PriorityLevel priority, boolean runTestsOnPassiveLocationUpdate, int locationTestDelta
    ) {
        connecting = true;
        // Clearing updatesStopped lets handleLocation accept fixes again after an earlier SDK
        // stop.
        updatesStopped = false; // reset for restarts of the sdk
        try {
            this.context = context;
            // Removes the old registration before the new settings are stored. stop keeps the
            // fused client, so initClient reuses it.
            if (fusedClient != null || apiClient != null) {
                stop();
            }

            this.fastestInterval = fastestInterval;
            this.interval = interval;
            this.smallestDisplacement = smallestDisplacement;
            this.priority = priority;
            this.runTestsOnPassiveUpdate = runTestsOnPassiveLocationUpdate;
            this.locationTestDelta = locationTestDelta;

            // Without permission, no client is built and only the stored fix is exposed.
            if (!UtilityFunctions.hasLocationAccess(context)) {
                LogManager.log(LogLevel.WARNING.code, TAG, "No Location permissions enabled.", null);
                loadStoredLocation();
                return;
            }

            initClient();

            // The fused path requests updates immediately. The legacy path requests them directly
            // only if already connected; otherwise it connects, and onConnected requests them.
            if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE >= MIN_PLAY_SERVICES_VERSION) {
                startLocationUpdates();
            } else if (isConnected()) {
                if (!requestingUpdates && apiClient != null) {
                    startLocationUpdates();
                }
            } else if (apiClient != null) {
                apiClient.connect();
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, TAG, "Failed connect to Google Play Services", e);
        }
    }

    /**
     * Clears the exposed fix to the min sentinel. Vertical accuracy and timestamps are left
     * unchanged.
     */
    @Deprecated
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LogManager.log(LogLevel.INFO.code, TAG,
                "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode(), null);

        connecting = false;
        roundedLatitude = QosDefaults.getMinSentinel();
        roundedLongitude = QosDefaults.getMinSentinel();
        altitude = QosDefaults.getMinSentinel();
        accuracy = QosDefaults.getMinSentinel();
        speed = QosDefaults.getMinSentinel();
        bearing = QosDefaults.getMinSentinel();

        if (connectionResult.hasResolution()) {
            try {
                // A resolution can be started only from an Activity context; 9000 is the request
                // code passed with it.
                if (context instanceof Activity) {
                    LogManager.log(LogLevel.INFO.code, TAG, "Failed but starting resolution", null);
                    connectionResult.startResolutionForResult((Activity) context, 9000);
                } else {
                    LogManager.log(LogLevel.INFO.code, TAG, "Failed and not starting resolution", null);
                }

            } catch (Exception e) {
                LogManager.log(LogLevel.INFO.code, TAG, "Failed and error trying to find resolution:", e);
            }

        } else {
            LogManager.log(LogLevel.INFO.code, TAG, "Failed and no resolution.", null);
        }
    }

    @Deprecated
    @Override
    public void onConnected(Bundle bundle) {
        try {
            // Ignores a late callback arriving after stop has dropped the legacy client.
            if (apiClient == null) {
                return;
            }
            connecting = false;
            connected = true;

            // Announces the connection before updates are requested.
            Intent intent = new Intent();
            intent.setAction(BroadcastKeys.getPlayServicesConnectedAction());

            BroadcastDispatcher.getInstance(context).sendBroadcast(intent);

            startLocationUpdates();

        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Error in GooglePlay onConnected: " + e.getMessage(), e);
        }
    }

    @Deprecated
    @Override
    public void onConnectionSuspended(int i) {
        connected = false;
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    /**
     * The fused client is kept for reuse and only its callback is removed. The legacy client is
     * torn down only when it is connected and requesting. connected is cleared on both paths.
     */
    void stop() {
        try {
            if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE >= MIN_PLAY_SERVICES_VERSION) {
                if (fusedClient != null) {
                    fusedClient.removeLocationUpdates(locationCallback);
                }
            } else if (connected && requestingUpdates) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationCallback);
                apiClient.disconnect();
                apiClient = null;
                requestingUpdates = false;
            }
            connected = false;

        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Error remove location updates: " + e.getMessage(), e);
        }
    }

    long getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
