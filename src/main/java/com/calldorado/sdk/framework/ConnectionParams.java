package com.calldorado.sdk.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * ICMP ping and traceroute settings of a QoS run (TestParams.getIcmpConfig). Starts at the
 * QosDefaults values with both tests off; getServers() is the configured target list, and the
 * default server is used while it is empty.
 */
class ConnectionParams {
    private boolean pingEnabled = false;
    private boolean tracerouteEnabled = false;
    private int pingCount = QosDefaults.PING_COUNT;
    private int pingCountIpv6 = QosDefaults.PING_COUNT;
    private int pingSize = QosDefaults.PING_PAYLOAD_BYTES;
    /** Seconds between echo requests, as ping's -i takes them. */
    private double pingInterval = QosDefaults.PING_INTERVAL_MS / 1000.0;
    private double pingIntervalIpv6 = QosDefaults.PING_INTERVAL_MS / 1000.0;
    /** Seconds the whole ping command may run. */
    private int pingTimeout = QosDefaults.PING_TIMEOUT_SEC;
    private String pingExtraArgs = "";
    private String defaultServer = QosDefaults.PING_HOST;
    private final List<String> servers = new ArrayList<>();
    private int tracerouteProbeCount = QosDefaults.TRACE_PROBES_PER_HOP;
    private int tracerouteInterval = QosDefaults.getProbeIntervalMs();
    private int tracerouteMaxHops = QosDefaults.getDefaultHopLimit();
    /** Seconds one hop may take. */
    private int tracerouteHopTimeout = QosDefaults.PING_TIMEOUT_SEC;
    private int tracerouteStartHopMobile = QosDefaults.TRACE_START_TTL;
    private int tracerouteStartHopWifi = QosDefaults.TRACE_START_TTL;
    /** Milliseconds the whole trace may take. */
    private int tracerouteTimeout = QosDefaults.getThroughputTimeoutMs();
    private int maskedHopLimit = QosDefaults.DEFAULT_MASK_LEVEL;
    private String ipv4Mask = QosDefaults.BROADCAST_IPV4_MASK;
    private String ipv6Mask = QosDefaults.IPV6_HOST_PREFIX;

    boolean isPingEnabled() {
        return pingEnabled;
    }

    void setPingEnabled(boolean pingEnabled) {
        this.pingEnabled = pingEnabled;
    }

    boolean isTracerouteEnabled() {
        return tracerouteEnabled;
    }

    int getPingCount() {
        return pingCount;
    }

    int getPingCountIpv6() {
        return pingCountIpv6;
    }

    int getPingSize() {
        return pingSize;
    }

    double getPingInterval() {
        return pingInterval;
    }

    double getPingIntervalIpv6() {
        return pingIntervalIpv6;
    }

    int getPingTimeout() {
        return pingTimeout;
    }

    String getPingExtraArgs() {
        return pingExtraArgs;
    }

    String getDefaultServer() {
        return defaultServer;
    }

    List<String> getServers() {
        return servers;
    }

    int getTracerouteProbeCount() {
        return tracerouteProbeCount;
    }

    int getTracerouteInterval() {
        return tracerouteInterval;
    }

    int getTracerouteMaxHops() {
        return tracerouteMaxHops;
    }

    int getTracerouteHopTimeout() {
        return tracerouteHopTimeout;
    }

    int getTracerouteStartHopMobile() {
        return tracerouteStartHopMobile;
    }

    int getTracerouteStartHopWifi() {
        return tracerouteStartHopWifi;
    }

    int getTracerouteTimeout() {
        return tracerouteTimeout;
    }

    int getMaskedHopLimit() {
        return maskedHopLimit;
    }

    String getIpv4Mask() {
        return ipv4Mask;
    }

    String getIpv6Mask() {
        return ipv6Mask;
    }
}
