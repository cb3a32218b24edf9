package com.jalralin.internal;

/**
 * The download phase of a speed test as stored and reported; bit/s.
 */
public class DownloadTestData extends BaseTestResult {
    public String TimestampOnStart = "";
    public String TimestampOnEnd = "";
    public double[] MeasurementPointsDownload = new double[0];
}
