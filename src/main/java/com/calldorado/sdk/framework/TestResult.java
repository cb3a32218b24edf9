package com.calldorado.sdk.framework;

import java.util.Locale;

/**
 * Result of one server-response (UDP latency) test: the configuration it ran with, the target,
 * the per-packet times and the latency, jitter and loss figures. Unmeasured numbers hold the
 * half-min sentinel; a result built with a status holds the min sentinel until measured.
 */
class TestResult {
    private int packets = QosDefaults.getHalfMinSentinel();
    private int packetSize = QosDefaults.getHalfMinSentinel();
    private int packetDelayMs = QosDefaults.getHalfMinSentinel();
    private String target = QosDefaults.getHalfMinSentinelText();
    private int status = TestStatus.NOT_PERFORMED.getCode();
    private String serverIp = QosDefaults.getHalfMinSentinelText();
    private int dnsLookupTime = QosDefaults.getHalfMinSentinel();
    private boolean success = false;
    /** Set when the connection changed during the test; the run's results are then dropped. */
    private boolean cancelled = false;
    private String packetTimes = QosDefaults.getEmptyArrayText();
    private double averageLatency = QosDefaults.getHalfMinSentinel();
    private double maxLatency = QosDefaults.getHalfMinSentinel();
    private double minLatency = QosDefaults.getHalfMinSentinel();
    private double averageJitter = QosDefaults.getHalfMinSentinel();
    private double maxJitter = QosDefaults.getHalfMinSentinel();
    private double minJitter = QosDefaults.getHalfMinSentinel();
    private int packetsSent = QosDefaults.getHalfMinSentinel();
    private int packetsLost = QosDefaults.getHalfMinSentinel();
    private double packetLossPercent = QosDefaults.getHalfMinSentinel();
    private int packetsLostWithBad = QosDefaults.getHalfMinSentinel();
    private double packetLossPercentWithBad = QosDefaults.getHalfMinSentinel();

    TestResult() {
    }

    TestResult(int packets, int packetSize, int packetDelayMs, String target, int status) {
        this.packets = packets;
        this.packetSize = packetSize;
        this.packetDelayMs = packetDelayMs;
        this.target = target;
        this.status = status;
        serverIp = QosDefaults.getMinSentinelText();
        dnsLookupTime = QosDefaults.getMinSentinel();
    }

    /**
     * Keeps "[number,sendNs,receiveNs]" for each received reply, in arrival order; n is the number
     * of packets sent.
     */
    void setPacketTimes(int n, long[] sendTimes, long[] recvTimes, int[] packetNum) {
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < recvTimes.length && i < packetNum.length; i++) {
            if (packetNum[i] >= n || packetNum[i] >= sendTimes.length) {
                continue;
            }
            if (builder.length() > 1) {
                builder.append(',');
            }
            builder.append(String.format(Locale.ENGLISH, "[%d,%d,%d]", packetNum[i], sendTimes[packetNum[i]], recvTimes[i]));
        }
        packetTimes = builder.append(']').toString();
    }

    int getPackets() {
        return packets;
    }

    int getPacketSize() {
        return packetSize;
    }

    int getPacketDelayMs() {
        return packetDelayMs;
    }

    String getTarget() {
        return target;
    }

    int getStatus() {
        return status;
    }

    void setStatus(int status) {
        this.status = status;
    }

    String getServerIp() {
        return serverIp;
    }

    void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    int getDnsLookupTime() {
        return dnsLookupTime;
    }

    void setDnsLookupTime(int dnsLookupTime) {
        this.dnsLookupTime = dnsLookupTime;
    }

    boolean getSuccess() {
        return success;
    }

    void setSuccess(boolean success) {
        this.success = success;
    }

    boolean getCancelled() {
        return cancelled;
    }

    void setConnectionChanged(boolean changed) {
        cancelled = changed;
    }

    String getPacketTimes() {
        return packetTimes;
    }

    double getAverageLatency() {
        return averageLatency;
    }

    void setAverageLatency(double averageLatency) {
        this.averageLatency = averageLatency;
    }

    double getMaxLatency() {
        return maxLatency;
    }

    void setMaxLatency(double maxLatency) {
        this.maxLatency = maxLatency;
    }

    double getMinLatency() {
        return minLatency;
    }

    void setMinLatency(double minLatency) {
        this.minLatency = minLatency;
    }

    double getAverageJitter() {
        return averageJitter;
    }

    void setAverageJitter(double averageJitter) {
        this.averageJitter = averageJitter;
    }

    double getMaxJitter() {
        return maxJitter;
    }

    void setMaxJitter(double maxJitter) {
        this.maxJitter = maxJitter;
    }

    double getMinJitter() {
        return minJitter;
    }

    void setMinJitter(double minJitter) {
        this.minJitter = minJitter;
    }

    int getPacketsSent() {
        return packetsSent;
    }

    void setPacketsSent(int packetsSent) {
        this.packetsSent = packetsSent;
    }

    int getPacketsLost() {
        return packetsLost;
    }

    void setPacketsLost(int packetsLost) {
        this.packetsLost = packetsLost;
    }

    double getPacketLossPercent() {
        return packetLossPercent;
    }

    void setPacketLossPercent(double packetLossPercent) {
        this.packetLossPercent = packetLossPercent;
    }

    int getPacketsLostWithBad() {
        return packetsLostWithBad;
    }

    void setPacketsLostWithBad(int packetsLostWithBad) {
        this.packetsLostWithBad = packetsLostWithBad;
    }

    double getPacketLossPercentWithBad() {
        return packetLossPercentWithBad;
    }

    void setPacketLossPercentWithBad(double packetLossPercentWithBad) {
        this.packetLossPercentWithBad = packetLossPercentWithBad;
    }
}
