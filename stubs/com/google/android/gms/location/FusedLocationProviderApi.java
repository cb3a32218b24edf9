package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import java.util.Map;

import com.google.android.gms.common.api.GoogleApiClient;

/*
 * Stand-in for the Google Play services location API (the on-device Play services cannot be
 * reached off a device): just the classes and members GoogleLocationService calls. Fixes come from
 * android.location.LocationManager. See README.
 */
public final class FusedLocationProviderApi {
    private final Map<GoogleApiClient, FusedLocationProviderClient> clients = new java.util.WeakHashMap<>();

    private FusedLocationProviderClient clientFor(GoogleApiClient apiClient) {
        FusedLocationProviderClient client = clients.get(apiClient);
        if (client == null) {
            client = new FusedLocationProviderClient(apiClient.getContext());
            clients.put(apiClient, client);
        }
        return client;
    }

    public Location getLastLocation(GoogleApiClient apiClient) {
        return clientFor(apiClient).getLastLocation().getResult();
    }

    public void requestLocationUpdates(GoogleApiClient apiClient, LocationRequest request, LocationCallback callback, Looper looper) {
        clientFor(apiClient).requestLocationUpdates(request, callback, looper);
    }

    public void removeLocationUpdates(GoogleApiClient apiClient, LocationCallback callback) {
        clientFor(apiClient).removeLocationUpdates(callback);
    }
}
