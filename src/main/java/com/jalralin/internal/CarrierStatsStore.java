/*
 * Keeps one RadioStats per distinct carrier name and code pair and sends each incoming sample to
 * that pair's entry, creating the entry the first time the pair is seen. Entries stay in insertion
 * order, and clone copies the whole tree so the copy and the original can change apart.
 */
package com.jalralin.internal;

import java.io.Serializable;
import java.util.ArrayList;

class CarrierStatsStore implements Serializable, Cloneable {
    private static final long serialVersionUID = 6405495712876743661L;

    private ArrayList<RadioStats> stats = new ArrayList<>();

    public CarrierStatsStore() {
    }

    /**
     * A linear scan that matches only when both name and code are equal, so the same name with a
     * different code gets its own entry; a miss appends a new entry at the end.
     */
    private RadioStats getOrCreateStats(String carrierName, String carrierCode) {
        for (int i = 0; i < stats.size(); i++) {
            RadioStats radioStats = stats.get(i);
            if (radioStats.carrierName.equals(carrierName) && radioStats.carrierCode.equals(carrierCode)) {
                return radioStats;
            }
        }

        RadioStats stats = new RadioStats();
        stats.carrierName = carrierName;
        stats.carrierCode = carrierCode;
        this.stats.add(stats);

        return stats;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        CarrierStatsStore cloned = (CarrierStatsStore) super.clone();
        // A fresh list is filled with cloned entries here, because super.clone alone would leave
        // both stores sharing one list.
        cloned.stats = new ArrayList<>(this.stats.size());
        for (RadioStats stats : this.stats) {
            cloned.stats.add((RadioStats) stats.clone());
        }

        return cloned;
    }

    /**
     * Returns a new array in insertion order, but the RadioStats inside are the live entries
     * rather than copies.
     */
    RadioStats[] getStats() {
        return stats.toArray(new RadioStats[stats.size()]);
    }

    public void addSample(String carrierName,
                          String carrierCode,
                          long timestampMillis,
                          long durationMillis,
                          NetworkGeneration gen,
                          long count,
                          long durationMs,
                          RadioInfo signalInfo,
                          CellInfo2 cellInfo,
                          ThroughputInfo throughputInfo,
                          TimeInfo timeInfo,
                          LinkInfo linkInfo,
                          TrafficInfo trafficInfo,
                          PowerInfo powerInfo) {
        RadioStats stats = getOrCreateStats(carrierName, carrierCode);

        stats.addSample(timestampMillis, durationMillis, gen, count, durationMs, signalInfo, cellInfo, throughputInfo, timeInfo, linkInfo, trafficInfo, powerInfo);
    }
}
