/*
 * Assembles a shell command for the system ping or ping6 binary. A Builder fills one PingCommand
 * with argument fragments that each start with a space, and build returns that same instance. The
 * build methods join path, count, interval, size, optional TTL, extra arguments and host in that
 * order, so useIpv6, configure and setHost all need calling before a command is built.
 */
package com.calldorado.sdk.framework;

import java.util.Locale;

class PingCommand {

    /**
     * Every fragment is formatted with Locale.ENGLISH, which keeps a dot decimal point: an
     * interval of 0.2 through this format becomes " -i 0.200000".
     */
    private static final String COUNT_FORMAT = " -c %d";
    private static final String INTERVAL_FORMAT = " -i %f";
    private static final String SIZE_FORMAT = " -s %d";
    private static final String TTL_FORMAT = " -t %d";
    private static final String HOST_FORMAT = " %s";
    private String count;
    private String pingPath;
    private String interval;
    private String size;
    private String countIpv6;
    private String intervalIpv6;
    private String host;
    private String extraArgs = "";
    /**
     * Null means no -t option is emitted by either build method.
     */
    private String ttl = null;

    String buildCommand() {
        return pingPath + count + interval + size + (ttl != null ? ttl : "") + extraArgs + host;
    }

    String buildCommandIpv6() {
        return pingPath + countIpv6 + intervalIpv6 + size + (ttl != null ? ttl : "") + extraArgs + host;
    }

    static class Builder {

        private PingCommand ping;

        Builder() {
            ping = new PingCommand();
        }

        Builder configure(ConnectionParams params) {
            ping.count = String.format(Locale.ENGLISH,COUNT_FORMAT, params.getPingCount());
            ping.countIpv6 = String.format(Locale.ENGLISH,COUNT_FORMAT, params.getPingCountIpv6());
            ping.size = String.format(Locale.ENGLISH,SIZE_FORMAT, params.getPingSize());
            ping.interval = String.format(Locale.ENGLISH,INTERVAL_FORMAT, params.getPingInterval());
            ping.intervalIpv6 = String.format(Locale.ENGLISH,INTERVAL_FORMAT, params.getPingIntervalIpv6());
            ping.extraArgs = formatExtraArgs(params.getPingExtraArgs());
            return this;
        }

        Builder useIpv6(boolean isIPv6) {
            // True gives "/system/bin/ping6", false gives "/system/bin/ping".
            ping.pingPath = String.format(Locale.ENGLISH,"/system/bin/ping%s", isIPv6 ? "6" : "");
            return this;
        }

        Builder setHost(String host) {
            ping.host = String.format(Locale.ENGLISH, HOST_FORMAT, host);
            return this;
        }

        Builder setTtl(int ttl) {
            ping.ttl = String.format(Locale.ENGLISH, TTL_FORMAT, ttl);
            return this;
        }

        String formatExtraArgs(String ea) {
            // Empty text, or text without any hyphen, keeps the current extraArgs (initially
            // empty); otherwise the text is kept as is with a leading space, so "-W 2" becomes "
            // -W 2".
            return ea.equals("") || !ea.contains("-") ? ping.extraArgs : " " + ea;
        }

        PingCommand build() {
            // The builder keeps its reference, so setter calls made after build still change the
            // returned command.
            return ping;
        }

    }

}
