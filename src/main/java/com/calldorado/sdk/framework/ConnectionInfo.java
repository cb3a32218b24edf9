package com.calldorado.sdk.framework;

/**
 * One observed connection, as broadcast by ConnectivityReceiver and stored as one ConnectionTable
 * row. The constructor takes the values in the order of the table columns (C0..TC43, TC39 aside).
 * The three flags tell why the row is written (NatManager.insertConnectionInfo).
 */
class ConnectionInfo {

    private final NetworkType networkType;
    private final int connectionType;
    private final String operatorName;
    private final long startTime;
    private final long bytesIn;
    private final int signalType;
    private final String ipAddress;
    private final String details;
    private final long endTime;
    private final long duration;
    private final String carrierId;
    private final String carrierName;
    private final int cellId;
    private final int lac;
    private final int roamingFlag;
    private final int simState;
    private final int quality;
    private final int level;
    private final int rssi;
    private final int snr;
    private final String txRate;
    private final String rxRate;
    private final int ping;
    private final int jitter;
    private final int packetLoss;
    private final String latency;
    private final String mcc;
    private final int mnc;
    private final String band;
    private final String channel;
    private final String frequency;
    private final int bandwidth;
    private final String technology;
    private final int operatorCode;
    private final int attached;
    private final int dataState;
    private final int voiceState;
    private final String smsState;

    private boolean fromStart;
    private boolean afterArchive;
    private boolean afterExport;

    ConnectionInfo(NetworkType networkType,
                   int connectionType,
                   String operatorName,
                   long startTime,
                   long bytesIn,
                   int signalType,
                   String ipAddress,
                   String details,
                   long endTime,
                   long duration,
                   String carrierId,
                   String carrierName,
                   int cellId,
                   int lac,
                   int roamingFlag,
                   int simState,
                   int quality,
                   int level,
                   int rssi,
                   int snr,
                   String txRate,
                   String rxRate,
                   int ping,
                   int jitter,
                   int packetLoss,
                   String latency,
                   String mcc,
                   int mnc,
                   String band,
                   String channel,
                   String frequency,
                   int bandwidth,
                   String technology,
                   int operatorCode,
                   int attached,
                   int dataState,
                   int voiceState,
                   String smsState) {
        this.networkType = networkType;
        this.connectionType = connectionType;
        this.operatorName = operatorName;
        this.startTime = startTime;
        this.bytesIn = bytesIn;
        this.signalType = signalType;
        this.ipAddress = ipAddress;
        this.details = details;
        this.endTime = endTime;
        this.duration = duration;
        this.carrierId = carrierId;
        this.carrierName = carrierName;
        this.cellId = cellId;
        this.lac = lac;
        this.roamingFlag = roamingFlag;
        this.simState = simState;
        this.quality = quality;
        this.level = level;
        this.rssi = rssi;
        this.snr = snr;
        this.txRate = txRate;
        this.rxRate = rxRate;
        this.ping = ping;
        this.jitter = jitter;
        this.packetLoss = packetLoss;
        this.latency = latency;
        this.mcc = mcc;
        this.mnc = mnc;
        this.band = band;
        this.channel = channel;
        this.frequency = frequency;
        this.bandwidth = bandwidth;
        this.technology = technology;
        this.operatorCode = operatorCode;
        this.attached = attached;
        this.dataState = dataState;
        this.voiceState = voiceState;
        this.smsState = smsState;
    }

    NetworkType getNetworkType() {
        return networkType;
    }

    int getConnectionType() {
        return connectionType;
    }

    String getOperatorName() {
        return operatorName;
    }

    long getStartTime() {
        return startTime;
    }

    long getBytesIn() {
        return bytesIn;
    }

    int getSignalType() {
        return signalType;
    }

    String getIpAddress() {
        return ipAddress;
    }

    String getDetails() {
        return details;
    }

    long getEndTime() {
        return endTime;
    }

    long getDuration() {
        return duration;
    }

    String getCarrierId() {
        return carrierId;
    }

    String getCarrierName() {
        return carrierName;
    }

    int getCellId() {
        return cellId;
    }

    int getLac() {
        return lac;
    }

    int getRoamingFlag() {
        return roamingFlag;
    }

    int getSimState() {
        return simState;
    }

    int getQuality() {
        return quality;
    }

    int getLevel() {
        return level;
    }

    int getRssi() {
        return rssi;
    }

    int getSnr() {
        return snr;
    }

    String getTxRate() {
        return txRate;
    }

    String getRxRate() {
        return rxRate;
    }

    int getPing() {
        return ping;
    }

    int getJitter() {
        return jitter;
    }

    int getPacketLoss() {
        return packetLoss;
    }

    String getLatency() {
        return latency;
    }

    String getMcc() {
        return mcc;
    }

    int getMnc() {
        return mnc;
    }

    String getBand() {
        return band;
    }

    String getChannel() {
        return channel;
    }

    String getFrequency() {
        return frequency;
    }

    int getBandwidth() {
        return bandwidth;
    }

    String getTechnology() {
        return technology;
    }

    int getOperatorCode() {
        return operatorCode;
    }

    int getAttached() {
        return attached;
    }

    int getDataState() {
        return dataState;
    }

    int getVoiceState() {
        return voiceState;
    }

    String getSmsState() {
        return smsState;
    }

    /** The connection's start time, the moment it was observed. */
    long getTimestamp() {
        return startTime;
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
