/*
 * Takes a snapshot of the current Wi-Fi link when constructed: SSID, BSSID, signal level,
 * security, standard, MAC address and band, read through WifiManagerHelper and the helper
 * utilities. Fields start at half-minimum sentinels or NOT_PERFORMED codes and keep them for an
 * UNKNOWN connection. When the WifiManager or the WifiInfo is unavailable, they switch to minimum
 * sentinels and ERROR or UNKNOWN codes.
 */
package com.calldorado.sdk.framework;

import android.content.Context;
import android.net.wifi.WifiInfo;

import java.util.List;

class WifiConnectionInfo extends ConnectionBase {

    private static final String TAG = "TUConnection_WIFI_Info";

    private String ssid = QosDefaults.getHalfMinSentinelText();
    private String bssid = QosDefaults.getHalfMinSentinelText();
    private int signalLevel = QosDefaults.getHalfMinSentinel();
    private int wifiSecurity = NetworkTypes.WifiSecurityType.NOT_PERFORMED.getCode();
    private int wifiStandard = NetworkTypes.WifiStandardType.NOT_PERFORMED.getCode();
    private String macAddress = QosDefaults.getHalfMinSentinelText();
    private int wifiBand = NetworkTypes.WifiBandType.NOT_PERFORMED.getCode();
    // What the snapshot was read from (null when not read), for the link values of the connection record
    private WifiInfo wifiInfo;
    /**
     * Scan results are read only with the data permission; the list is null without it or when
     * reading failed.
     */
    private List scanResults;

    WifiConnectionInfo(Context cont, long scts, NetworkType connectivityState) {
        // An UNKNOWN connection is flagged to the base class, and nothing is read, so the
        // not-performed defaults remain.
        super(scts, connectivityState, connectivityState == NetworkType.UNKNOWN);

        if (connectivityState == NetworkType.UNKNOWN) {
            return;
        }

        WifiManagerHelper helper = WifiManagerHelper.getInstance(cont);
        if (!helper.hasWifiManager()) {
            resetFields();
            LogManager.log(LogLevel.ERROR.code, TAG, "WifiManager system service could not be acquired when creating WiFi info object", null);
            return;
        }

        boolean fineLocationPermission = ConnectionInformation.isDataPermissionGranted(cont);
        WifiInfo wifiInfo = null;
        List wifiScanResults = null;
        try {
            wifiInfo = helper.getConnectionInfo();
            if (fineLocationPermission) {
                wifiScanResults = helper.getScanResults();
            }
        } catch (ScanException we) {
            // The ScanException is logged. If getConnectionInfo failed, wifiInfo stays null and
            // the fields are reset below; if only getScanResults failed, the connection info is
            // kept.
            LogManager.log(LogLevel.WARNING.code, TAG, "TUWifiManagerException failed to get WifiInfo: " + we.getMessage(), we);
        }

        if (wifiInfo == null) {
            resetFields();
            return;
        }
        this.wifiInfo = wifiInfo;
        this.scanResults = wifiScanResults;

        this.ssid = ConnectionInformation.getSsid(cont, wifiInfo);
        this.bssid = ConnectionInformation.getBssid(cont, wifiInfo);
        this.signalLevel = WifiInfoUtils.getSignalLevel(cont, wifiInfo, wifiScanResults);
        // Security is looked up with the SSID just read, so the SSID has to be set first.
        this.wifiSecurity = WifiInfoUtils.getWifiSecurity(cont, wifiScanResults, fineLocationPermission, this.ssid);
        this.wifiStandard = ConnectionInformation.getWifiStandard(cont, wifiInfo);
        this.macAddress = WifiInfoUtils.getMacAddress(cont, wifiInfo);
        this.wifiBand = WifiInfoUtils.getWifiBand(wifiInfo);
    }

    WifiInfo getWifiInfo() {
        return wifiInfo;
    }

    List getScanResults() {
        return scanResults;
    }

    private void resetFields() {
        ssid = QosDefaults.getMinSentinelText();
        bssid = QosDefaults.getMinSentinelText();
        signalLevel = QosDefaults.getMinSentinel();
        wifiSecurity = NetworkTypes.WifiSecurityType.UNKNOWN.getCode();
        wifiStandard = NetworkTypes.WifiStandardType.ERROR.getCode();
        macAddress = QosDefaults.getMinSentinelText();
        wifiBand = NetworkTypes.WifiBandType.ERROR.getCode();
    }

    protected String getSsid() {
        return ssid;
    }

    protected String getBssid() {
        return bssid;
    }

    int getSignalLevel() {
        return signalLevel;
    }
    int getWifiSecurity() {
        return wifiSecurity;
    }

    int getWifiStandard() {
        return wifiStandard;
    }

    String getMacAddress() {
        return macAddress;
    }

    int getWifiBand() {
        return wifiBand;
    }
}
