package com.jalralin.internal;

/**
 * System memory as ActivityManager reports it.
 */
public class MemoryInfo extends Snapshot {
    public long TotalBytes;
    public long AvailableBytes;
    public boolean LowMemory;
}
