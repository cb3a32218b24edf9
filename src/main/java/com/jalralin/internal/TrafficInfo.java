package com.jalralin.internal;

/**
 * Device traffic counters since boot (TrafficStats).
 */
public class TrafficInfo extends Snapshot {
    public long RxBytes;
    public long TxBytes;
    public long MobileRxBytes;
    public long MobileTxBytes;
}
