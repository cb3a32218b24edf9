package com.jalralin.internal;

public class TcpPingParams {
    public int count;
    /** Pause between two pings, ms. */
    public int sleep;
    public ServerInfo server;
}
