package com.jalralin.internal;

/**
 * The power state of a radio sample.
 */
public class PowerInfo extends Snapshot {
    public boolean ScreenOn;
    public boolean PowerSaveMode;
}
