package com.jalralin.internal;

import android.content.Context;
import android.net.wifi.WifiManager;

/** Reads the connected Wi-Fi network. */
public class WifiController {
    private final Context context;

    public WifiController(Context context) {
        this.context = context;
    }

    public WifiInfo getWifiInfo() {
        WifiInfo info = new WifiInfo();
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo connection = wifi == null ? null : wifi.getConnectionInfo();
        if (connection != null && connection.getNetworkId() != -1) {
            info.Ssid = RadioController.nonNull(connection.getSSID());
            info.Bssid = RadioController.nonNull(connection.getBSSID());
            info.Rssi = connection.getRssi();
            info.LinkSpeedMbps = connection.getLinkSpeed();
            info.FrequencyMhz = connection.getFrequency();
        }
        return info;
    }
}
