package com.jalralin.internal;

/** Speed-test servers as "host" or "host:port"; the engine uses them in turn. */
public class ServerInfo {
    public String[] ips = new String[0];
}
