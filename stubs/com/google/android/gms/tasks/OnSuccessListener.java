package com.google.android.gms.tasks;

/*
 * Stand-in for the Google Play services location API (the on-device Play services cannot be
 * reached off a device): just the classes and members GoogleLocationService calls. Fixes come from
 * android.location.LocationManager. See README.
 */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
