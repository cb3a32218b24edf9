package com.jalralin.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/** Reads the active data connection and the mobile network from the system services. */
public class RadioController {
    private final Context context;

    public RadioController(Context context) {
        this.context = context;
    }

    public RadioInfo getRadioInfo() {
        RadioInfo info = new RadioInfo();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        info.ConnectionType = connectionType(network);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            info.OperatorName = nonNull(telephony.getNetworkOperatorName());
            info.OperatorCode = nonNull(telephony.getNetworkOperator());
            info.Roaming = telephony.isNetworkRoaming();
            if (info.ConnectionType == NetworkType.Mobile) {
                info.Generation = generation(network.getSubtype());
            }
        }
        return info;
    }

    public boolean isCellularConnected() {
        return getRadioInfo().ConnectionType == NetworkType.Mobile;
    }

    static NetworkType connectionType(NetworkInfo network) {
        if (network == null || !network.isConnected()) {
            return NetworkType.None;
        }
        switch (network.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.Mobile;
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WiFi;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.Ethernet;
            default:
                return NetworkType.Unknown;
        }
    }

    /** TelephonyManager.NETWORK_TYPE_* to a generation; NR counts as stand-alone 5G. */
    static NetworkGeneration generation(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetworkGeneration.Gen2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetworkGeneration.Gen3;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NetworkGeneration.Gen4;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkGeneration.Gen5SA;
            default:
                return null;
        }
    }

    static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
