package com.jalralin.internal;

/**
 * The connected Wi-Fi network, empty when none.
 */
public class WifiInfo extends Snapshot {
    public String Ssid = "";
    public String Bssid = "";
    public int Rssi;
    public int LinkSpeedMbps;
    public int FrequencyMhz;
}
