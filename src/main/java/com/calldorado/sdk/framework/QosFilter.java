package com.calldorado.sdk.framework;

/**
 * Drops QoS samples that cannot be stored: no start time, or the same start time and trigger as
 * the sample passed just before (the same sample handed in twice).
 */
final class QosFilter {

    private static long lastStartTime = -1;
    private static int lastTrigger = -1;

    private QosFilter() {
    }

    static synchronized boolean passesSanityFilter(long startTime, int trigger) {
        if (startTime <= 0 || (startTime == lastStartTime && trigger == lastTrigger)) {
            return false;
        }
        lastStartTime = startTime;
        lastTrigger = trigger;
        return true;
    }
}
