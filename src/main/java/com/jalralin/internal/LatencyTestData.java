package com.jalralin.internal;

/**
 * The latency phase of a speed test as stored and reported; round-trip times in ms.
 */
public class LatencyTestData extends BaseTestResult {
    public String TimestampOnStart = "";
    public String TimestampOnEnd = "";
    public PingType PingType;
    public double RttMin;
    public double RttMax;
    public double RttAvg;
    public double RttMed;
    public double Jitter;
    public double[] MeasurementPointsLatency = new double[0];
}
