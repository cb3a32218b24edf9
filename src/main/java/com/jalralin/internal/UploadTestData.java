package com.jalralin.internal;

/**
 * The upload phase of a speed test as stored and reported; bit/s.
 */
public class UploadTestData extends BaseTestResult {
    public String TimestampOnStart = "";
    public String TimestampOnEnd = "";
    public double[] MeasurementPointsUpload = new double[0];
}
