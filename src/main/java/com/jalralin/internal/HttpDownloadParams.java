package com.jalralin.internal;

public class HttpDownloadParams {
    /** Measured time and the interval of progress reports, ms. */
    public long duration;
    public long reportingInterval;
    public ServerInfo server;
}
