package com.jalralin.internal;

/**
 * The last battery broadcast.
 */
public class BatteryInfo extends Snapshot {
    public int LevelPercent = -1;
    public boolean Charging;
    public int TemperatureTenthsC;
    public int VoltageMv;
}
