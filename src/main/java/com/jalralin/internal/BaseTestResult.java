package com.jalralin.internal;

import java.util.Arrays;

/**
 * What one engine phase measured, with the device context at its start and end. The values are
 * milliseconds for latency and bit/s for throughput; MeasurementPoints holds each reading in order.
 */
public class BaseTestResult extends Snapshot {
    public TimeInfo TimeInfoOnStart;
    public TimeInfo TimeInfoOnEnd;
    public BatteryInfo BatteryInfoOnStart;
    public BatteryInfo BatteryInfoOnEnd;
    public LocationInfo LocationInfoOnStart;
    public LocationInfo LocationInfoOnEnd;
    public MemoryInfo MemoryInfoOnStart;
    public MemoryInfo MemoryInfoOnEnd;
    public RadioInfo RadioInfoOnStart;
    public RadioInfo RadioInfoOnEnd;
    public TrafficInfo TrafficInfoOnStart;
    public TrafficInfo TrafficInfoOnEnd;
    public WifiInfo WifiInfoOnStart;
    public WifiInfo WifiInfoOnEnd;
    /** Shares (0..1) of the readings taken on each radio access technology. */
    public double RatShare2G;
    public double RatShare3G;
    public double RatShare4G;
    public double RatShare4G5G;
    public double RatShare5GSA;
    public double RatShareWiFi;
    public double RatShareUnknown;
    public String Server = "";
    /** 4 or 6, 0 before a connection was made. */
    public int IpVersion;
    public MeasurementType MeasurementType;
    public double MinValue;
    public double MaxValue;
    public double AvgValue;
    public double MedValue;
    public double[] MeasurementPoints = new double[0];
    public boolean Success;

    /**
     * Stores the readings and their minimum, maximum, mean and median; the median of an even
     * count is the mean of the middle two. No readings leave the values at 0.
     */
    void setValues(double[] points) {
        MeasurementPoints = points;
        if (points.length == 0) {
            return;
        }
        double[] sorted = points.clone();
        Arrays.sort(sorted);
        MinValue = sorted[0];
        MaxValue = sorted[sorted.length - 1];
        double sum = 0;
        for (double point : sorted) {
            sum += point;
        }
        AvgValue = sum / sorted.length;
        int mid = sorted.length / 2;
        MedValue = sorted.length % 2 == 1 ? sorted[mid] : (sorted[mid - 1] + sorted[mid]) / 2;
    }
}
