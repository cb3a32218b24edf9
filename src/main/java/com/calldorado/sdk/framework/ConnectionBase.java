package com.calldorado.sdk.framework;

import android.content.Context;

/**
 * Common part of the per-network connection snapshots (WifiConnectionInfo): the time the change
 * was seen and the connectivity state. The factories turn a snapshot into the ConnectionInfo that
 * is broadcast and stored. Values a snapshot does not read stay at the half-min sentinels, which
 * mark a lookup that was never attempted.
 */
class ConnectionBase {

    private final long timestamp;
    private final NetworkType connectivityState;
    private final boolean unknown;

    ConnectionBase(long scts, NetworkType connectivityState, boolean unknown) {
        this.timestamp = scts;
        this.connectivityState = connectivityState;
        this.unknown = unknown;
    }

    long getTimestamp() {
        return timestamp;
    }

    NetworkType getConnectivityState() {
        return connectivityState;
    }

    boolean isUnknown() {
        return unknown;
    }

    static ConnectionInfo createWifiConnectionInfo(Context context, long scts, NetworkType connState) {
        WifiConnectionInfo wifi = new WifiConnectionInfo(context, scts, connState);
        int none = QosDefaults.getHalfMinSentinel();
        String noText = QosDefaults.getHalfMinSentinelText();
        return new ConnectionInfo(connState, connState.getRepNumber(), wifi.getSsid(), scts, 0L,
                wifi.getWifiSecurity(), wifi.getMacAddress(), wifi.getBssid(), 0L, 0L, noText, noText,
                none, none, none, none, wifi.getWifiStandard(), wifi.getSignalLevel(), none, none,
                noText, noText, none, none, none, noText, noText, none, noText, noText, noText,
                wifi.getWifiBand(), noText, none, none, none, none, noText);
    }

    static ConnectionInfo createDefaultConnectionInfo(long scts, NetworkType connState) {
        int none = QosDefaults.getHalfMinSentinel();
        String noText = QosDefaults.getHalfMinSentinelText();
        return new ConnectionInfo(connState, connState.getRepNumber(), noText, scts, 0L, none, noText,
                noText, 0L, 0L, noText, noText, none, none, none, none, none, none, none, none,
                noText, noText, none, none, none, noText, noText, none, noText, noText, noText,
                none, noText, none, none, none, none, noText);
    }
}
