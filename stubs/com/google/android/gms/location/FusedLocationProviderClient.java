package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for the Google Play services location API (the on-device Play services cannot be
 * reached off a device): just the classes and members GoogleLocationService calls. Fixes come from
 * android.location.LocationManager. See README.
 */
public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The provider that serves a priority: GPS for high accuracy, none (passive) for no power. */
    static String providerFor(int priority) {
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            return LocationManager.GPS_PROVIDER;
        }
        if (priority == LocationRequest.PRIORITY_NO_POWER) {
            return LocationManager.PASSIVE_PROVIDER;
        }
        return LocationManager.NETWORK_PROVIDER;
    }

    /** The newest of the last fixes the providers hold, or null. */
    public Task<Location> getLastLocation() {
        try {
            Location newest = null;
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return new Task<>(newest, null);
        } catch (SecurityException e) {
            return new Task<>(null, e);
        }
    }

    /** Available while the GPS or network provider is enabled. */
    public Task<LocationAvailability> getLocationAvailability() {
        boolean available = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return new Task<>(new LocationAvailability(available), null);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        try {
            removeLocationUpdates(callback);
            LocationListener listener = location ->
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            locationManager.requestLocationUpdates(providerFor(request.getPriority()), request.getInterval(),
                    request.getSmallestDisplacement(), listener, looper);
            listeners.put(callback, listener);
            return new Task<>(null, null);
        } catch (SecurityException | IllegalArgumentException e) {
            return new Task<>(null, e);
        }
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return new Task<>(null, null);
    }
}
