/*
 * Watches a stream of throughput readings and reports one averaged bitrate, once, when the newest
 * readings have settled. Each reading goes from the sample listener into addSample, which appends
 * it and, once at least WINDOW_SIZE readings exist, runs detectStableBitrate on the newest
 * WINDOW_SIZE of them. That method counts sharp local peaks to pick a moving-average width.
 * findStableAverage then looks for a run of similar averages with little drift. A positive result
 * goes to the listener and sets the stable flag, which ends further detection.
 */
package com.calldorado.sdk.framework;

import java.util.ArrayList;
import java.util.List;

class BitrateStabilizer {

    private static final int WINDOW_SIZE = 30;
    /**
     * A local peak counts as a sharp change when it exceeds either neighbour by at least this
     * fraction of the peak's own value.
     */
    private static final double RELATIVE_CHANGE_LIMIT = 0.05;
    /**
     * Smallest averaging width accepted directly; a smaller computed width either jumps to
     * MAX_STEP or abandons the pass.
     */
    private static final int MIN_STEP = 4;
    private static final int MIN_STEP_FLOOR = 4;
    private static final int MAX_STEP = 10;
    /**
     * Largest relative distance a window average may have from the run's first average and still
     * extend the run.
     */
    private static final double SAMPLE_TOLERANCE = 0.15;
    /**
     * Largest absolute sum of window-to-window relative changes allowed once a run reaches
     * STABLE_COUNT.
     */
    private static final double TREND_LIMIT = 0.049999999999999996;
    private static final int STABLE_COUNT = 10;

    private final BitrateListener listener;
    /**
     * Set only after a positive average reached a non-null listener; addSample checks it, so at
     * most one report is made per instance.
     */
    private boolean stable = false;
    /**
     * Every reading ever added, oldest first; readings are still appended after a result has been
     * reported.
     */
    private List<Double> samples = new ArrayList<>();
    private TrafficMonitor.SampleListener sampleListener = new TrafficMonitor.SampleListener() {
        @Override
        public void onThroughput(double bps) {
            addSample(bps);
        }
    };

    BitrateStabilizer(BitrateListener listener) {
        this.listener = listener;
    }

    private boolean isWindowFull() {
        return ((samples.size() >= WINDOW_SIZE));
    }

    // Returns the last WINDOW_SIZE samples, newest first.
    private List<Double> recentSamples() {
        List<Double> list = new ArrayList<>();
        // Callers reach this only with at least WINDOW_SIZE samples, so the lowest index read is
        // never negative.
        for (int i = samples.size()-1; i >= samples.size() - WINDOW_SIZE; i--) {
            list.add(samples.get(i));
        }
        return list;
    }

    private void detectStableBitrate() {
        List<Double> sampleShortList = recentSamples();
        int startIndex = 0;
        int numberOfStepsWithHugeChanges = 0;
        // Index of the previous sharp peak, -1 until one is found; the longest-length variable
        // holds the largest index gap between sharp peaks, seeded with the first peak's own index.
        int startLengthOfLastUninterruptedListOfChanges = -1;
        int lengthOfLongestUninterruptedListOfChanges = 0;

            // Pre-increment visits indices 1 to size-2, so each examined position has a neighbour
            // on both sides; with 30 samples that is 28 positions.
            while (++startIndex < sampleShortList.size() - 1) {

                double beforeDiff = sampleShortList.get(startIndex) - sampleShortList.get(startIndex - 1);
                double afterDiff = sampleShortList.get(startIndex) - sampleShortList.get(startIndex + 1);
                // Only strict local peaks, higher than both neighbours, are judged; flat spots and
                // dips are skipped.
                if (beforeDiff <= 0 || afterDiff <= 0) {
                    continue;
                }
                double before = Math.abs(beforeDiff) /sampleShortList.get(startIndex);
                double after = Math.abs(afterDiff) /sampleShortList.get(startIndex);
                // Example: a peak of 100 between 97 and 90 gives 0.03 and 0.10; the second is not
                // below 0.05, so this peak is a sharp change.
                if (!(before < RELATIVE_CHANGE_LIMIT && after < RELATIVE_CHANGE_LIMIT)) {
                    numberOfStepsWithHugeChanges+=1;
                    if (startLengthOfLastUninterruptedListOfChanges == -1) {
                        startLengthOfLastUninterruptedListOfChanges = startIndex;
                        lengthOfLongestUninterruptedListOfChanges = startIndex;

                        continue;
                    }

                    // Gap in indices since the previous sharp peak, e.g. peaks at 3 and 15 give
                    // 12.
                    int current = startIndex - startLengthOfLastUninterruptedListOfChanges;
                    if (current > lengthOfLongestUninterruptedListOfChanges) {
                        lengthOfLongestUninterruptedListOfChanges = current;
                    }
                    startLengthOfLastUninterruptedListOfChanges = startIndex;
                }
            }

        int step = MAX_STEP;
        if (numberOfStepsWithHugeChanges != 0) {
            // Fewer sharp peaks give wider windows: 4 peaks give ceil(30/4)=8, while 1 to 3 peaks
            // give 10 or more and are capped below.
            step = (int) Math.ceil(WINDOW_SIZE / (double) numberOfStepsWithHugeChanges);
            if (step < MIN_STEP) {
                // Ten or more sharp peaks give a width under 4; the pass then continues only if
                // the longest gap reaches MAX_STEP, otherwise it returns and waits for the next
                // reading.
                if (lengthOfLongestUninterruptedListOfChanges >= MAX_STEP) {
                    step = MAX_STEP;
                } else {
                    return;
                }
            }

            if (step > MAX_STEP)
                step = MAX_STEP;

            if (step < MIN_STEP_FLOOR)
                step = MIN_STEP_FLOOR;
        }

        double averageRecentBitrates = findStableAverage(sampleShortList, step);
        // A zero result means no run was accepted.
        if(averageRecentBitrates > 0 && listener != null) {
            stable = true;
            listener.onBitrateStable(averageRecentBitrates);
        }
    }

    // Slides a moving average over the samples and returns the mean of enough consecutive
    // averages that stay within tolerance of the first one and show no trend, or 0.
    private double findStableAverage(List<Double> sampleShortList, int step) {
        boolean compareAgainstCurrentAverage;
        double currentAverage = 0;
        double averageSum = 0;
        double previousAverage = 0;
        double deltaSum = 0;
        int withinTolerance = 0;
        int i = 0;
        // Slides one index at a time; with 30 samples and width 10 there are 21 windows, starting
        // at 0 through 20.
        while (i + step <= sampleShortList.size()) {

            double windowAverage = averageWindow(sampleShortList, i, step);

            // A zero baseline marks the start of a new run, so this window becomes the baseline
            // and counts as its first member.
            if (currentAverage == 0) {
                currentAverage = windowAverage;
                averageSum = windowAverage;
                previousAverage = windowAverage;
                deltaSum = 0;
                withinTolerance = 1;
                i++;
                continue;
            }

            compareAgainstCurrentAverage = true;

            if (previousAverage != 0) {
                double windowDelta = (windowAverage - previousAverage) / previousAverage;
                deltaSum += windowDelta;
            }

            // Distance is measured against the run's first average, not the previous one, so slow
            // drift also ends a run once it passes 15%.
            double tolerance = Math.abs((windowAverage - currentAverage) / currentAverage);
            if (tolerance <= SAMPLE_TOLERANCE) {
                averageSum += windowAverage;
                withinTolerance++;
                if (withinTolerance < STABLE_COUNT) {
                    compareAgainstCurrentAverage = false;
                } else if (Math.abs(deltaSum) <= TREND_LIMIT) {
                    return averageSum / withinTolerance;
                }
            }

            // Reached when a window is out of tolerance, or when a full-length run has too much
            // drift; the run is discarded and the next window starts a new one.
            if (compareAgainstCurrentAverage) {
                currentAverage = 0;
                averageSum = 0;
                deltaSum = 0;
                withinTolerance = 0;
            }
           previousAverage = windowAverage;
            i++;
        }

        return 0;
    }

    private double averageWindow(List<Double> sampleShortList, int startIndex, int step) {
        double windowAverage = 0;
        for (int j = startIndex; j < startIndex + step; j++) {
            windowAverage += sampleShortList.get(j);
        }

        windowAverage = windowAverage / (double) step;
        return windowAverage;
    }

    TrafficMonitor.SampleListener getSampleListener() {
        return sampleListener;
    }

    /**
     * Detection runs on every reading once the window is full until a result is reported, so a
     * rejected pass is retried with the next reading.
     */
    void addSample(double bps) {
        samples.add(bps);
        if (!stable && isWindowFull()) {
            detectStableBitrate();
        }
    }

    interface BitrateListener {
        void onBitrateStable(double bitrate);
    }
}
