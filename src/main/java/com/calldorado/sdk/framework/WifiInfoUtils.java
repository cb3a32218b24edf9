package com.calldorado.sdk.framework;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.List;

/**
 * The fields of the Wi-Fi connection snapshot (WifiConnectionInfo) that ConnectionInformation has
 * no reader for. As there, the half-min sentinel marks a value not read for lack of permission
 * and the min sentinel a value that could not be found.
 */
final class WifiInfoUtils {

    /**
     * The address Android reports in place of the real one when it is hidden from apps.
     */
    private static final String HIDDEN_MAC = "02:00:00:00:00:00";

    private WifiInfoUtils() {
    }

    /**
     * The RSSI of the connection; when WifiInfo has none, the level of the scan result with the
     * same BSSID.
     */
    static int getSignalLevel(Context context, WifiInfo wifiInfo, List<ScanResult> scanResults) {
        if (!UtilityFunctions.getWifiStatePermission()) {
            return QosDefaults.getHalfMinSentinel();
        }
        int rssi = wifiInfo.getRssi();
        if (rssi > -127 && rssi < 0) {
            return rssi;
        }
        String bssid = wifiInfo.getBSSID();
        if (scanResults != null && bssid != null) {
            for (ScanResult scanResult : scanResults) {
                if (bssid.equals(scanResult.BSSID)) {
                    return scanResult.level;
                }
            }
        }
        return QosDefaults.getMinSentinel();
    }

    /**
     * The security of the network named ssid, read from the capabilities of its scan result.
     */
    static int getWifiSecurity(Context context, List<ScanResult> scanResults, boolean hasScanPermission, String ssid) {
        if (!UtilityFunctions.getWifiStatePermission() || !hasScanPermission) {
            return NetworkTypes.WifiSecurityType.NOT_PERFORMED.getCode();
        }
        if (scanResults == null || ssid == null) {
            return NetworkTypes.WifiSecurityType.UNKNOWN.getCode();
        }
        for (ScanResult scanResult : scanResults) {
            if (ssid.equals(scanResult.SSID)) {
                return securityFromCapabilities(scanResult.capabilities).getCode();
            }
        }
        return NetworkTypes.WifiSecurityType.UNKNOWN.getCode();
    }

    private static NetworkTypes.WifiSecurityType securityFromCapabilities(String capabilities) {
        if (capabilities == null) {
            return NetworkTypes.WifiSecurityType.UNKNOWN;
        }
        if (capabilities.contains("SAE")) {
            return NetworkTypes.WifiSecurityType.SAE;
        }
        if (capabilities.contains("OWE")) {
            return NetworkTypes.WifiSecurityType.OWE;
        }
        if (capabilities.contains("EAP")) {
            return NetworkTypes.WifiSecurityType.EAP;
        }
        if (capabilities.contains("PSK")) {
            return NetworkTypes.WifiSecurityType.PSK;
        }
        if (capabilities.contains("WEP")) {
            return NetworkTypes.WifiSecurityType.WEP;
        }
        return NetworkTypes.WifiSecurityType.OPEN;
    }

    static String getMacAddress(Context context, WifiInfo wifiInfo) {
        if (!UtilityFunctions.getWifiStatePermission()) {
            return QosDefaults.getHalfMinSentinelText();
        }
        String macAddress = wifiInfo.getMacAddress();
        if (macAddress == null || HIDDEN_MAC.equalsIgnoreCase(macAddress)) {
            return QosDefaults.getMinSentinelText();
        }
        return macAddress;
    }

    /**
     * The band of the connection's frequency (MHz).
     */
    static int getWifiBand(WifiInfo wifiInfo) {
        int frequency = wifiInfo.getFrequency();
        if (frequency >= 2400 && frequency < 2500) {
            return NetworkTypes.WifiBandType.BAND_24_GHZ.getCode();
        } else if (frequency >= 4900 && frequency < 5900) {
            return NetworkTypes.WifiBandType.BAND_5_GHZ.getCode();
        } else if (frequency >= 5925 && frequency <= 7125) {
            return NetworkTypes.WifiBandType.BAND_6_GHZ.getCode();
        } else if (frequency >= 57000 && frequency <= 71000) {
            return NetworkTypes.WifiBandType.BAND_60_GHZ.getCode();
        }
        return NetworkTypes.WifiBandType.UNKNOWN.getCode();
    }
}
