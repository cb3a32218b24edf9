package com.jalralin.internal;

public class LatencyTestResult extends BaseTestResult {
    /** Mean absolute difference of consecutive round-trip times, ms. */
    public double Jitter;
}
