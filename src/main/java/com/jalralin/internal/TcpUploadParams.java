package com.jalralin.internal;

public class TcpUploadParams {
    /** Parallel connections. */
    public int testSockets;
    /** Measured time and the interval of progress reports, ms. */
    public long measureLength;
    public long reportingInterval;
    public ServerInfo server;
}
