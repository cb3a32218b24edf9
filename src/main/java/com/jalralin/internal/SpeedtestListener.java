package com.jalralin.internal;

/** What a SpeedtestRunner tells its user, on the main looper. */
public interface SpeedtestListener {
    void onStatusChanged(ProgressState state);

    void onLatencyTestResult(LatencyTestData data);

    void onDownloadTestResult(DownloadTestData data);

    void onUploadTestResult(UploadTestData data);

    void onProgressTime(float progress, long value);

    void onProgressCount(float progress, int value);
}
