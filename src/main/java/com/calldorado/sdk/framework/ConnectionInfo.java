package com.calldorado.sdk.framework;

/**
 * One observed connection: what ConnectivityReceiver broadcasts (one extra per value, in the
 * constructor's order) and ConnectionTable stores. Values a record does not read hold the
 * QosDefaults sentinels. The Wi-Fi timings are set after construction, and the three flags tell
 * why the row is written (NatManager.insertConnectionInfo).
 */
class ConnectionInfo {

    private final NetworkType networkType;
    private final String ssid;
    private final int bsic;
    private final String bssid;
    private final long cid;
    private final int wifiFrequency;
    private final int lac;
    private final String mcc;
    private final String mnc;
    private final int rfcn;
    private final int pci;
    private final String networkOperator;
    // dBm of the Wi-Fi access point, or of the serving cell on a mobile record
    private final int wifiRssi;
    private final int connTechnology;
    private final int wifiLinkSpeed;
    private final String simOperator;
    private final long timestamp;
    private final int psc;
    private final int bandwidth;
    private final int cpid;
    private final int nrState;
    private final int nrBearer;
    private final int nrFrequencyRange;
    private final int roamingState;
    private final int meteredness;
    private final int dataSimSlot;
    private final int voiceSimSlot;
    private final int carrierAggregation;
    private final int duplexMode;
    private final String cellBandwidths;
    private final String cellBands;
    private final int wifiChannelWidth;
    private final int wifiStandard;
    private final int wifiSecurity;
    private final int wifiCenterFrequency;
    private final int wifiMaxLinkSpeed;
    private final int dataConnectionState;
    private final String supplicantState;

    private long timeToIp = QosDefaults.getMinSentinel();
    private long timeToConnect = QosDefaults.getMinSentinel();
    private boolean fromStart;
    private boolean afterArchive;
    private boolean afterExport;

    ConnectionInfo(NetworkType networkType, String ssid, int bsic, String bssid, long cid,
                   int wifiFrequency, int lac, String mcc, String mnc, int rfcn, int pci,
                   String networkOperator, int wifiRssi, int connTechnology, int wifiLinkSpeed,
                   String simOperator, long timestamp, int psc, int bandwidth, int cpid,
                   int nrState, int nrBearer, int nrFrequencyRange, int roamingState,
                   int meteredness, int dataSimSlot, int voiceSimSlot, int carrierAggregation,
                   int duplexMode, String cellBandwidths, String cellBands, int wifiChannelWidth,
                   int wifiStandard, int wifiSecurity, int wifiCenterFrequency,
                   int wifiMaxLinkSpeed, int dataConnectionState, String supplicantState) {
        this.networkType = networkType;
        this.ssid = ssid;
        this.bsic = bsic;
        this.bssid = bssid;
        this.cid = cid;
        this.wifiFrequency = wifiFrequency;
        this.lac = lac;
        this.mcc = mcc;
        this.mnc = mnc;
        this.rfcn = rfcn;
        this.pci = pci;
        this.networkOperator = networkOperator;
        this.wifiRssi = wifiRssi;
        this.connTechnology = connTechnology;
        this.wifiLinkSpeed = wifiLinkSpeed;
        this.simOperator = simOperator;
        this.timestamp = timestamp;
        this.psc = psc;
        this.bandwidth = bandwidth;
        this.cpid = cpid;
        this.nrState = nrState;
        this.nrBearer = nrBearer;
        this.nrFrequencyRange = nrFrequencyRange;
        this.roamingState = roamingState;
        this.meteredness = meteredness;
        this.dataSimSlot = dataSimSlot;
        this.voiceSimSlot = voiceSimSlot;
        this.carrierAggregation = carrierAggregation;
        this.duplexMode = duplexMode;
        this.cellBandwidths = cellBandwidths;
        this.cellBands = cellBands;
        this.wifiChannelWidth = wifiChannelWidth;
        this.wifiStandard = wifiStandard;
        this.wifiSecurity = wifiSecurity;
        this.wifiCenterFrequency = wifiCenterFrequency;
        this.wifiMaxLinkSpeed = wifiMaxLinkSpeed;
        this.dataConnectionState = dataConnectionState;
        this.supplicantState = supplicantState;
    }

    NetworkType getNetworkType() {
        return networkType;
    }

    String getSsid() {
        return ssid;
    }

    int getBsic() {
        return bsic;
    }

    String getBssid() {
        return bssid;
    }

    long getCid() {
        return cid;
    }

    int getWifiFrequency() {
        return wifiFrequency;
    }

    int getLac() {
        return lac;
    }

    String getMcc() {
        return mcc;
    }

    String getMnc() {
        return mnc;
    }

    int getRfcn() {
        return rfcn;
    }

    int getPci() {
        return pci;
    }

    String getNetworkOperator() {
        return networkOperator;
    }

    int getWifiRssi() {
        return wifiRssi;
    }

    int getConnTechnology() {
        return connTechnology;
    }

    int getWifiLinkSpeed() {
        return wifiLinkSpeed;
    }

    String getSimOperator() {
        return simOperator;
    }

    long getTimestamp() {
        return timestamp;
    }

    /**
     * The timestamp in epoch seconds, the unit of the connection table's start and end times.
     */
    long getStartTime() {
        return UtilityFunctions.toEpochSeconds(timestamp);
    }

    int getPsc() {
        return psc;
    }

    int getBandwidth() {
        return bandwidth;
    }

    int getCpid() {
        return cpid;
    }

    int getNrState() {
        return nrState;
    }

    int getNrBearer() {
        return nrBearer;
    }

    int getNrFrequencyRange() {
        return nrFrequencyRange;
    }

    int getRoamingState() {
        return roamingState;
    }

    int getMeteredness() {
        return meteredness;
    }

    int getDataSimSlot() {
        return dataSimSlot;
    }

    int getVoiceSimSlot() {
        return voiceSimSlot;
    }

    int getCarrierAggregation() {
        return carrierAggregation;
    }

    int getDuplexMode() {
        return duplexMode;
    }

    String getCellBandwidths() {
        return cellBandwidths;
    }

    String getCellBands() {
        return cellBands;
    }

    int getWifiChannelWidth() {
        return wifiChannelWidth;
    }

    int getWifiStandard() {
        return wifiStandard;
    }

    int getWifiSecurity() {
        return wifiSecurity;
    }

    int getWifiCenterFrequency() {
        return wifiCenterFrequency;
    }

    int getWifiMaxLinkSpeed() {
        return wifiMaxLinkSpeed;
    }

    int getDataConnectionState() {
        return dataConnectionState;
    }

    String getSupplicantState() {
        return supplicantState;
    }

    long getTimeToIp() {
        return timeToIp;
    }

    void setTimeToIp(long timeToIp) {
        this.timeToIp = timeToIp;
    }

    long getTimeToConnect() {
        return timeToConnect;
    }

    void setTimeToConnect(long timeToConnect) {
        this.timeToConnect = timeToConnect;
    }

    /** A roaming type: the connection is on a visited network. */
    boolean isRoaming() {
        return networkType == NetworkType.WIFI_ROAMING || networkType == NetworkType.MOBILE_ROAMING
                || networkType == NetworkType.CALL_SERVICE_ONLY_ROAMING;
    }

    /** A connection recorded at SDK start is the initial one and triggers the start-up test. */
    boolean isInitialConnection() {
        return fromStart;
    }

    void setFromStart(boolean fromStart) {
        this.fromStart = fromStart;
    }

    boolean isAfterArchive() {
        return afterArchive;
    }

    void setAfterArchive(boolean afterArchive) {
        this.afterArchive = afterArchive;
    }

    boolean isAfterExport() {
        return afterExport;
    }

    void setAfterExport(boolean afterExport) {
        this.afterExport = afterExport;
    }
}
