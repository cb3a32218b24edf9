package com.google.android.gms.common;

/*
 * Stand-in for the Google Play services location API (the on-device Play services cannot be
 * reached off a device): just the classes and members GoogleLocationService calls. Fixes come from
 * android.location.LocationManager. See README.
 */
public class GoogleApiAvailability {
    /** The Play services client version this stand-in answers for (the 18.x line). */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;
}
