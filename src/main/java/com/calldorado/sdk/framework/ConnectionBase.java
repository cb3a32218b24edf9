package com.calldorado.sdk.framework;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.List;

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

    /**
     * The Wi-Fi snapshot plus the link values of the current WifiInfo (frequency, speeds,
     * supplicant state) and the channel of the scan result with the same BSSID. Cell values stay
     * unread; the mobile-only fields keep their sentinels, so the BSSID identifies the connection.
     */
    static ConnectionInfo createWifiConnectionInfo(Context context, long scts, NetworkType connState) {
        WifiConnectionInfo wifi = new WifiConnectionInfo(context, scts, connState);
        int none = QosDefaults.getHalfMinSentinel();
        String noText = QosDefaults.getHalfMinSentinelText();
        int frequency = none, linkSpeed = none, maxLinkSpeed = none, centerFrequency = none;
        int channelWidth = NetworkTypes.WifiChannelWidth.NOT_PERFORMED.getCode();
        String supplicantState = noText;
        WifiInfo info = wifi.getWifiInfo();
        List<ScanResult> scans = wifi.getScanResults();
        if (info != null) {
            boolean scanPermission = ConnectionInformation.isDataPermissionGranted(context);
            frequency = ConnectionInformation.getWifiFrequency(context, info, scans);
            channelWidth = ConnectionInformation.getWifiChannelWidth(context, scans, scanPermission, wifi.getBssid());
            linkSpeed = info.getLinkSpeed();
            maxLinkSpeed = Build.VERSION.SDK_INT >= 30 ? info.getMaxSupportedTxLinkSpeedMbps() : none;
            supplicantState = String.valueOf(info.getSupplicantState());
            for (int i = 0; scans != null && i < scans.size(); i++) {
                if (scans.get(i).BSSID != null && scans.get(i).BSSID.equals(wifi.getBssid())) {
                    centerFrequency = scans.get(i).centerFreq0;
                }
            }
        }
        return new ConnectionInfo(connState, wifi.getSsid(), none, wifi.getBssid(), none, frequency,
                none, noText, noText, none, none, noText, wifi.getSignalLevel(), none, linkSpeed, noText,
                scts, none, none, none, none, none, none, none,
                ConnectionInformation.getMeteredState(context, connState), none, none, none, none, noText,
                noText, channelWidth, wifi.getWifiStandard(), wifi.getWifiSecurity(), centerFrequency,
                maxLinkSpeed, none, supplicantState);
    }

    /**
     * The serving cell, read as ConnectionInformation.isCellInfoMatching reads it again later to
     * tell whether the stored connection still holds: the same technology, cell identity and
     * meteredness, and the half-min BSSID. NR, carrier aggregation and duplex values come from
     * the service state; the slots from the default data and voice subscriptions.
     */
    static ConnectionInfo createMobileConnectionInfo(Context context, long scts, NetworkType connState) {
        int none = QosDefaults.getHalfMinSentinel();
        String noText = QosDefaults.getHalfMinSentinelText();
        TelephonyManager tm;
        try {
            tm = TelephonyAccessor.getInstance().getTelephonyManager();
        } catch (TelephonyException e) {
            tm = null;
        }
        boolean locationAccess = UtilityFunctions.hasLocationAccess(context, true);
        int simCount = PreferenceStore.getSimCount(context);
        boolean multiSim = simCount > 1;
        SimConfig dataSim = multiSim ? SimStore.getDataSimConfig(context) : null;
        RadioNetworkType technology = ConnectionInformation.technologyFromNetworkType(
                ConnectionInformation.getNetworkTypeOrDefault(context, tm));
        String[] mccMnc = ConnectionInformation.getMccMncArray(tm, locationAccess, technology, multiSim, dataSim);
        List<CellInfo> cellInfos = locationAccess ? ConnectionInformation.getAllCellInfos(context, tm) : null;
        NrStateTracker nr = ConnectionInformation.getServiceState(context);
        CellTower cell = ConnectionInformation.buildCellTower(cellInfos, tm, locationAccess ? nr : null,
                locationAccess, mccMnc[0], mccMnc[1], technology, multiSim ? dataSim.getSlotId() : 0,
                multiSim ? simCount : 1);
        SignalStrength signal = tm != null && Build.VERSION.SDK_INT >= 29 ? tm.getSignalStrength() : null;
        int rssi = signal == null || signal.getCellSignalStrengths().isEmpty() ? QosDefaults.getMinSentinel()
                : signal.getCellSignalStrengths().get(0).getDbm();
        return new ConnectionInfo(connState, noText, cell.getBsic(), noText, cell.getCid(), none,
                cell.getLac(), mccMnc[0], mccMnc[1], cell.getRfcn(), cell.getPci(),
                ConnectionInformation.getOperatorNameOrUnknown(tm), rssi,
                ConnectionInformation.normalizeTechnology(cell.getCellType(), technology.getRepNumber()), none,
                ConnectionInformation.getSimOperatorName(tm), scts, cell.getPsc(), cell.getBandwidth(),
                cell.getCpid(), nr.getNrState(), nr.getNrBearerStatus(), nr.getNrFrequencyRange(),
                ConnectionInformation.getDataRoamingState(context),
                ConnectionInformation.getMeteredState(context, connState),
                getSimSlot(context, SubscriptionManager.getDefaultDataSubscriptionId()),
                getSimSlot(context, SubscriptionManager.getDefaultVoiceSubscriptionId()),
                nr.getCarrierAggregation(), nr.getDuplexMode(), nr.getCellBandwidths(), cell.getCellBands(),
                none, none, none, none, none, tm != null ? tm.getDataState() : QosDefaults.getMinSentinel(),
                noText);
    }

    static ConnectionInfo createDefaultConnectionInfo(long scts, NetworkType connState) {
        int none = QosDefaults.getHalfMinSentinel();
        String noText = QosDefaults.getHalfMinSentinelText();
        return new ConnectionInfo(connState, noText, none, noText, none, none, none, noText, noText,
                none, none, noText, none, none, none, noText, scts, none, none, none, none, none, none,
                none, none, none, none, none, none, noText, noText, none, none, none, none, none, none,
                noText);
    }

    /** SIM slot of a subscription; the min sentinel when it is not active or cannot be read. */
    private static int getSimSlot(Context context, int subscriptionId) {
        try {
            SubscriptionInfo info = ((SubscriptionManager) context.getSystemService(
                    Context.TELEPHONY_SUBSCRIPTION_SERVICE)).getActiveSubscriptionInfo(subscriptionId);
            return info != null ? info.getSimSlotIndex() : QosDefaults.getMinSentinel();
        } catch (Exception e) {
            return QosDefaults.getMinSentinel();
        }
    }
}
