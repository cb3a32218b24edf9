package com.jalralin.internal;

/**
 * Bytes moved during a radio sample.
 */
public class ThroughputInfo extends Snapshot {
    public long RxBytes;
    public long TxBytes;
}
