/*
 * Holds the settings and measured outcome of an ICMP ping test, plus traceroute settings, written
 * through setters and read through getters and bracketed strings. Every field starts at a half-min
 * sentinel from QosDefaults, and the statuses start at TestStatus.NOT_PERFORMED. The four-argument
 * constructor stores the test settings and moves the measured values to the min sentinel; the
 * no-argument constructor leaves every field at its declared default. The to...String methods
 * flatten groups of fields into comma-separated lists, and isCompleted reports whether the ICMP
 * status was set to COMPLETED.
 */
package com.calldorado.sdk.framework;

class NetworkTestResult {

    private double icmpLatencyMax = QosDefaults.getHalfMinSentinel();
    private double icmpLatencyMin = QosDefaults.getHalfMinSentinel();
    private double icmpLatencyAvg = QosDefaults.getHalfMinSentinel();

    private double icmpPacketSent = QosDefaults.getHalfMinSentinel();
    private double icmpPacketLost = QosDefaults.getHalfMinSentinel();
    private double icmpPacketLostPercentage = QosDefaults.getHalfMinSentinel();

    /**
     * Count, size and interval have getters but no setters, so only the four-argument constructor
     * changes them.
     */
    private int icmpTestCount = QosDefaults.getHalfMinSentinel();
    private int icmpTestSize = QosDefaults.getHalfMinSentinel();
    private int icmpTestInterval = QosDefaults.getHalfMinSentinel();
    private int icmpTtl = QosDefaults.getHalfMinSentinel();
    private int icmpBytesSent = QosDefaults.getHalfMinSentinel();
    /**
     * Stays NOT_PERFORMED until setIcmpTestStatus runs; isCompleted compares only this field.
     */
    private int icmpTestStatus = TestStatus.NOT_PERFORMED.getValue();

    /**
     * Neither constructor sets the server URL, so it keeps the half-min sentinel text until
     * setIcmpServerUrl runs.
     */
    private String icmpServerUrl = QosDefaults.getHalfMinSentinelText();
    private String icmpServerIP = QosDefaults.getHalfMinSentinelText();
    private String icmpArguments = QosDefaults.getHalfMinSentinelText();

    /**
     * No constructor sets the traceroute fields; each keeps its default until its setter runs.
     */
    private int tracerouteStatus = TestStatus.NOT_PERFORMED.getValue();
    private int tracerouteInterval = QosDefaults.getHalfMinSentinel();
    private int tracerouteNodeTimeout = QosDefaults.getHalfMinSentinel();
    private int tracerouteMaxTTL = QosDefaults.getHalfMinSentinel();
    private int traceroutePacketCount = QosDefaults.getHalfMinSentinel();
    private int tracerouteFirstHop = QosDefaults.getHalfMinSentinel();
    private String tracerouteIPMask = QosDefaults.getHalfMinSentinelText();
    private int tracerouteIPMaskHopCount = QosDefaults.getHalfMinSentinel();

    /**
     * arguments is stored as given and is neither parsed nor checked here.
     */
    NetworkTestResult(int count, int size, int interval, String arguments) {

        icmpTestCount = count;
        icmpTestSize = size;
        icmpTestInterval = interval;
        icmpArguments = arguments;

		/* Measured values start at their sentinels. */
        icmpLatencyMax = QosDefaults.getMinSentinel();
        icmpLatencyMin = QosDefaults.getMinSentinel();
        icmpLatencyAvg = QosDefaults.getMinSentinel();
        icmpPacketSent = QosDefaults.getMinSentinel();
        icmpPacketLost = QosDefaults.getMinSentinel();
        icmpPacketLostPercentage = QosDefaults.getMinSentinel();
        icmpTtl = QosDefaults.getMinSentinel();
        icmpBytesSent = QosDefaults.getMinSentinel();
        icmpServerIP = QosDefaults.getMinSentinelText();
    }

    /**
     * Leaves every field at its declared default, including the test settings, which have no
     * setters.
     */
    NetworkTestResult() {

    }

    double getIcmpLatencyMax() {
        return icmpLatencyMax;
    }

    double getIcmpLatencyMin() {
        return icmpLatencyMin;
    }

    double getIcmpLatencyAvg() {
        return icmpLatencyAvg;
    }

    double getIcmpPacketSent() {
        return icmpPacketSent;
    }

    double getIcmpPacketLost() {
        return icmpPacketLost;
    }

    double getIcmpPacketLostPercentage() {
        return icmpPacketLostPercentage;
    }

    int getIcmpTestCount() {
        return icmpTestCount;
    }

    int getIcmpTestSize() {
        return icmpTestSize;
    }

    int getIcmpTestInterval() {
        return icmpTestInterval;
    }

    int getIcmpTtl() {
        return icmpTtl;
    }

    int getIcmpBytesSent() {
        return icmpBytesSent;
    }

    int getIcmpTestStatus() {
        return icmpTestStatus;
    }

    String getIcmpServerUrl() {
        return icmpServerUrl;
    }

    String getIcmpServerIP() {
        return icmpServerIP;
    }

    String getIcmpArguments() {
        return icmpArguments;
    }

    void setIcmpLatencyMax(double icmpLatencyMax) {
        this.icmpLatencyMax = icmpLatencyMax;
    }

    void setIcmpLatencyMin(double icmpLatencyMin) {
        this.icmpLatencyMin = icmpLatencyMin;
    }

    void setIcmpLatencyAvg(double icmpLatencyAvg) {
        this.icmpLatencyAvg = icmpLatencyAvg;
    }

    void setIcmpPacketSent(double icmpPacketSent) {
        this.icmpPacketSent = icmpPacketSent;
    }

    void setIcmpPacketLost(double icmpPacketLost) {
        this.icmpPacketLost = icmpPacketLost;
    }

    void setIcmpPacketLostPercentage(double icmpPacketLostPercentage) {
        this.icmpPacketLostPercentage = icmpPacketLostPercentage;
    }

    void setIcmpTtl(int icmpTtl) {
        this.icmpTtl = icmpTtl;
    }

    void setIcmpBytesSent(int icmpBytesSent) {
        this.icmpBytesSent = icmpBytesSent;
    }

    void setIcmpTestStatus(int icmpTestStatus) {
        this.icmpTestStatus = icmpTestStatus;
    }

    void setIcmpServerUrl(String icmpServerUrl) {
        this.icmpServerUrl = icmpServerUrl;
    }

    void setIcmpServerIP(String icmpServerIP) {
        this.icmpServerIP = icmpServerIP;
    }

    void setTracerouteStatus(int tracerouteStatus) {
        this.tracerouteStatus = tracerouteStatus;
    }

    void setTracerouteInterval(int tracerouteInterval) {
        this.tracerouteInterval = tracerouteInterval;
    }

    void setTracerouteNodeTimeout(int tracerouteNodeTimeout) {
        this.tracerouteNodeTimeout = tracerouteNodeTimeout;
    }

    void setTracerouteMaxTTL(int tracerouteMaxTTL) {
        this.tracerouteMaxTTL = tracerouteMaxTTL;
    }

    void setTraceroutePacketCount(int traceroutePacketCount) {
        this.traceroutePacketCount = traceroutePacketCount;
    }

    void setTracerouteFirstHop(int tracerouteFirstHop) {
        this.tracerouteFirstHop = tracerouteFirstHop;
    }

    int getTracerouteStatus() {
        return tracerouteStatus;
    }

    int getTracerouteInterval() {
        return tracerouteInterval;
    }

    int getTracerouteNodeTimeout() {
        return tracerouteNodeTimeout;
    }

    int getTracerouteMaxTTL() {
        return tracerouteMaxTTL;
    }

    int getTraceroutePacketCount() {
        return traceroutePacketCount;
    }

    int getTracerouteFirstHop() {
        return tracerouteFirstHop;
    }

    String getTracerouteIPMask() {
        return tracerouteIPMask;
    }

    void setTracerouteIPMask(String tracerouteIPMask) {
        this.tracerouteIPMask = tracerouteIPMask;
    }

    int getTracerouteIPMaskHopCount() {
        return tracerouteIPMaskHopCount;
    }

    void setTracerouteIPMaskHopCount(int tracerouteIPMaskHopCount) {
        this.tracerouteIPMaskHopCount = tracerouteIPMaskHopCount;
    }

    /**
     * The order is max, min, average. Doubles print in Java's default form, so a latency of 12
     * shows as 12.0.
     */
    String toLatencyString() {
        return "[" + icmpLatencyMax + "," + icmpLatencyMin + "," + icmpLatencyAvg + "]";
    }

    /**
     * The loss percentage prints as stored; nothing here derives it from the sent and lost counts.
     */
    String toPacketString() {
        return "[" + icmpPacketSent + "," + icmpPacketLost + "," + icmpPacketLostPercentage + "]";
    }

    /**
     * Covers settings only: the three ICMP test settings followed by the traceroute settings.
     * Measurements, statuses and the server are left out.
     */
    String toSummaryString() {
        return "[" + icmpTestCount + "," + icmpTestSize + "," + icmpTestInterval + "," + tracerouteInterval + "," + tracerouteNodeTimeout + "," +
                tracerouteMaxTTL + "," + traceroutePacketCount + "," + tracerouteFirstHop + "," + tracerouteIPMask + "," + tracerouteIPMaskHopCount + "]";
    }

    /**
     * Each slot falls back on its own, so a null URL with an acceptable IP prints the sentinel
     * text first and the IP second.
     */
    String toServerString() {
        String server_url = QosDefaults.getMinSentinelText();
        String server_ip = QosDefaults.getMinSentinelText();

        // Values containing brackets or commas would break the list format
        if (icmpServerUrl != null && !icmpServerUrl.matches(QosDefaults.BRACKET_PATTERN)) {
            server_url = icmpServerUrl;
        }
        if (icmpServerIP != null && !icmpServerIP.matches(QosDefaults.BRACKET_PATTERN)) {
            server_ip = icmpServerIP;
        }

        return "[" + server_url + "," + server_ip + "]";
    }

    /**
     * Only the ICMP status counts; the traceroute status has no effect on the result.
     */
    boolean isCompleted() {
        return (icmpTestStatus == TestStatus.COMPLETED.getValue());
    }

}
