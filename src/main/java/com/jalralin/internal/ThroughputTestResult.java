package com.jalralin.internal;

public class ThroughputTestResult extends BaseTestResult {
    /** Bytes moved during the measured time. */
    public long TotalBytes;
}
