package com.jalralin.internal;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** The freshest last known location of the enabled providers; empty without permission or fix. */
class LocationHelper {
    private final Context context;

    LocationHelper(Context context) {
        this.context = context;
    }

    LocationInfo getLocationInfo() {
        LocationInfo info = new LocationInfo();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return info;
        }
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException ignored) {
            // no location permission: empty info
        }
        if (best != null) {
            info.Provider = RadioController.nonNull(best.getProvider());
            info.Latitude = best.getLatitude();
            info.Longitude = best.getLongitude();
            info.AccuracyMeters = best.getAccuracy();
            info.FixTimeMillis = best.getTime();
        }
        return info;
    }
}
