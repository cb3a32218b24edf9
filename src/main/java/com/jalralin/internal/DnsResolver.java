package com.jalralin.internal;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Resolves host names with a time limit, since InetAddress has none. */
class DnsResolver {
    private static final DnsResolver INSTANCE = new DnsResolver();

    static DnsResolver getInstance() {
        return INSTANCE;
    }

    /**
     * Resolves each entry of a comma-separated list ("host" or "host:port") and gives the list
     * back with addresses in place of names, the ports kept. Entries that do not resolve within
     * the time are left out; if none resolves, UnknownHostException.
     */
    String resolve(String hosts, int timeoutMs) throws UnknownHostException {
        List<String> resolved = new ArrayList<>();
        long deadline = System.currentTimeMillis() + timeoutMs;
        for (String entry : hosts.split(",")) {
            String host = HostPort.host(entry.trim());
            String port = entry.trim().substring(host.length());
            if (host.isEmpty()) {
                continue;
            }
            try {
                long left = Math.max(1, deadline - System.currentTimeMillis());
                InetAddress address = CompletableFuture.supplyAsync(() -> lookup(host), ThreadPools.getInstance().getExecutor())
                        .get(left, TimeUnit.MILLISECONDS);
                if (address != null) {
                    String text = address.getHostAddress();
                    if (address instanceof Inet6Address && !port.isEmpty()) {
                        text = "[" + text + "]";
                    }
                    resolved.add(text + port);
                }
            } catch (Exception ignored) {
                // timed out: leave the entry out
            }
        }
        if (resolved.isEmpty()) {
            throw new UnknownHostException(hosts);
        }
        return String.join(",", resolved);
    }

    private static InetAddress lookup(String host) {
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
