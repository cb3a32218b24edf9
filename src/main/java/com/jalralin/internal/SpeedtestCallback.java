package com.jalralin.internal;

/**
 * How SpeedTestEngine reports; calls arrive on the main looper. Progress is 0..1; the value is a
 * round-trip time in ms (count) or a rate in bit/s (time).
 */
public interface SpeedtestCallback {
    void onProgressTime(float progress, long value);

    void onTimeUpdateIgnored(float progress, long value);

    void onProgressCount(float progress, int value);

    void onEngineEvent(TestState state, TestEventInfo eventInfo, long time);

    void onEngineMessage(float progress, String message, int code, int extra);
}
