/*
 * Accumulates radio statistics for one carrier, split by network generation. Each addSample call
 * adds its count and duration to the matching generation's totals and to the overall totals. It
 * also keeps the full sample in that generation's list, but only when the sample carries a
 * timestamp or a duration. clone copies every list and sample so the copy can change apart.
 */
package com.jalralin.internal;

import java.io.Serializable;
import java.util.ArrayList;

class RadioStats implements Serializable, Cloneable {

    private static final String LOG_TAG = RadioStats.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final long serialVersionUID = -8914634301232962932L;

    public String carrierName = "";
    public String carrierCode = "";

    /**
     * One list per generation; each list holds only samples whose timestamp or duration was
     * positive, so a list may be shorter than its count.
     */
    ArrayList<NetworkSample> gen2Samples;
    ArrayList<NetworkSample> gen3Samples;
    ArrayList<NetworkSample> gen4Samples;
    ArrayList<NetworkSample> gen5NsaSamples;
    ArrayList<NetworkSample> gen5SaSamples;

    /**
     * These sum over every call, including calls whose generation matches none of the five
     * branches, so they can exceed the sum of the per-generation totals.
     */
    long totalSamples = 0;
    long totalDurationMillis = 0;

    long gen2Count = 0;
    long gen2DurationMillis = 0;

    long gen3Count = 0;
    long gen3DurationMillis = 0;

    long gen4Count = 0;
    long gen4DurationMillis = 0;

    long gen5NsaCount = 0;
    long gen5NsaDurationMillis = 0;

    long gen5SaCount = 0;
    long gen5SaDurationMillis = 0;

    public RadioStats() {
        gen2Samples = new ArrayList<>();
        gen3Samples = new ArrayList<>();
        gen4Samples = new ArrayList<>();
        gen5NsaSamples = new ArrayList<>();
        gen5SaSamples = new ArrayList<>();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // super.clone copies the counters and carrier strings but shares the lists, so each list
        // is rebuilt below from cloned samples.
        RadioStats cloned = (RadioStats) super.clone();

        cloned.gen2Samples = new ArrayList<>(this.gen2Samples.size());
        for (NetworkSample sample : this.gen2Samples) {
            cloned.gen2Samples.add((NetworkSample) sample.clone());
        }

        cloned.gen3Samples = new ArrayList<>(this.gen3Samples.size());
        for (NetworkSample sample : this.gen3Samples) {
            cloned.gen3Samples.add((NetworkSample) sample.clone());
        }

        cloned.gen4Samples = new ArrayList<>(this.gen4Samples.size());
        for (NetworkSample sample : this.gen4Samples) {
            cloned.gen4Samples.add((NetworkSample) sample.clone());
        }

        cloned.gen5NsaSamples = new ArrayList<>(this.gen5NsaSamples.size());
        for (NetworkSample sample : this.gen5NsaSamples) {
            cloned.gen5NsaSamples.add((NetworkSample) sample.clone());
        }

        cloned.gen5SaSamples = new ArrayList<>(this.gen5SaSamples.size());
        for (NetworkSample sample : this.gen5SaSamples) {
            cloned.gen5SaSamples.add((NetworkSample) sample.clone());
        }

        return cloned;
    }

    /**
     * Two durations arrive: durationMs feeds the running totals, while durationMillis is only
     * stored in the sample. For example, gen Gen4 with count 3, durationMs 1500, and both
     * timestampMillis and durationMillis 0 adds 3 to gen4Count and totalSamples and 1500 to both
     * duration sums, but stores no sample. The info objects are stored as given, not copied.
     */
    public void addSample(long timestampMillis, long durationMillis, NetworkGeneration gen, long count, long durationMs, RadioInfo signalInfo, CellInfo2 cellInfo, ThroughputInfo throughputInfo, TimeInfo timeInfo, LinkInfo linkInfo, TrafficInfo trafficInfo, PowerInfo powerInfo) {
        if (gen == NetworkGeneration.Gen5NSA) {
            gen5NsaCount += count;
            gen5NsaDurationMillis += durationMs;

            if (timestampMillis > 0 || durationMillis > 0) {
                gen5NsaSamples.add(new NetworkSample(timestampMillis, durationMillis,
                        cellInfo, signalInfo, throughputInfo, timeInfo, linkInfo, trafficInfo, powerInfo));
            }

        } else if (gen == NetworkGeneration.Gen5SA) {
            gen5SaCount += count;
            gen5SaDurationMillis += durationMs;

            if (timestampMillis > 0 || durationMillis > 0) {
                gen5SaSamples.add(new NetworkSample(timestampMillis, durationMillis,
                        cellInfo, signalInfo, throughputInfo, timeInfo, linkInfo, trafficInfo, powerInfo));
            }

        } else if (gen == NetworkGeneration.Gen2) {
            gen2Count += count;
            gen2DurationMillis += durationMs;

            if (timestampMillis > 0 || durationMillis > 0) {
                gen2Samples.add(new NetworkSample(timestampMillis, durationMillis,
                        cellInfo, signalInfo, throughputInfo, timeInfo, linkInfo, trafficInfo, powerInfo));
            }

        } else if (gen == NetworkGeneration.Gen3) {
            gen3Count += count;
            gen3DurationMillis += durationMs;

            if (timestampMillis > 0 || durationMillis > 0) {
                gen3Samples.add(new NetworkSample(timestampMillis, durationMillis,
                        cellInfo, signalInfo, throughputInfo, timeInfo, linkInfo, trafficInfo, powerInfo));
            }

        } else if (gen == NetworkGeneration.Gen4) {
            gen4Count += count;
            gen4DurationMillis += durationMs;

            if (timestampMillis > 0 || durationMillis > 0) {
                gen4Samples.add(new NetworkSample(timestampMillis, durationMillis,
                        cellInfo, signalInfo, throughputInfo, timeInfo, linkInfo, trafficInfo, powerInfo));
            }
        }

        // This runs for every call, even when gen is null or matches no branch.
        totalSamples += count;
        totalDurationMillis += durationMs;
    }
}
