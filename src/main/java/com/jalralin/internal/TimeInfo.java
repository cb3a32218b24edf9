package com.jalralin.internal;

/**
 * A time reading: the trusted time, where it came from and how far the device clock is off.
 */
public class TimeInfo extends Snapshot {
    public boolean IsSynced;
    public long DeviceDriftMillis;
    public long MillisSinceLastSync;
    public TimeSource TimeSource = com.jalralin.internal.TimeSource.Device;
    public long TimestampMillis;
    /** The same instant as text, UTC, "yyyy-MM-dd HH:mm:ss.SSS". */
    public String TimestampTableau = "";

    public void setMillis(long millis) {
        TimestampMillis = millis;
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.ROOT);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        TimestampTableau = format.format(new java.util.Date(millis));
    }
}
