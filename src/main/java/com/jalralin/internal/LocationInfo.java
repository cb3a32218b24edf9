package com.jalralin.internal;

/**
 * The freshest last known location, empty when none.
 */
public class LocationInfo extends Snapshot {
    public String Provider = "";
    public double Latitude;
    public double Longitude;
    public float AccuracyMeters;
    public long FixTimeMillis;
}
