package com.google.android.gms.common;

import android.app.Activity;

/*
 * Stand-in for the Google Play services location API (the on-device Play services cannot be
 * reached off a device): just the classes and members GoogleLocationService calls. Fixes come from
 * android.location.LocationManager. See README.
 */
public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** Nothing can be resolved by the user here. */
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) {
    }
}
