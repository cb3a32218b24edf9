package com.jalralin.internal;

/** Splits a server entry "host", "host:port" or "[v6]:port". */
final class HostPort {
    private HostPort() {
    }

    static String host(String entry) {
        if (entry.startsWith("[")) {
            return entry.substring(0, entry.indexOf(']') + 1);
        }
        int colon = entry.indexOf(':');
        return colon < 0 || colon != entry.lastIndexOf(':') ? entry : entry.substring(0, colon);
    }

    static int port(String entry, int defaultPort) {
        String rest = entry.substring(host(entry).length());
        return rest.startsWith(":") ? Integer.parseInt(rest.substring(1)) : defaultPort;
    }
}
