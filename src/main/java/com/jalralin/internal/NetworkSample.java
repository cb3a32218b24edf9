/*
 * Bundles one measurement: its start and length in milliseconds plus seven info parts (cell,
 * signal, throughput, time, link, traffic, power). clone copies every part, so a cloned sample
 * shares no part object with the original.
 */
package com.jalralin.internal;

import java.io.Serializable;

class NetworkSample implements Serializable, Cloneable {
    private static final long serialVersionUID = -4587231491969966453L;

    long timestampMillis;
    long durationMillis;

    CellInfo2 cellInfo;
    RadioInfo signalInfo;
    ThroughputInfo throughputInfo;
    LinkInfo linkInfo;
    TrafficInfo trafficInfo;
    TimeInfo timeInfo;
    PowerInfo powerInfo;

    /**
     * Every part starts as a fresh empty object, so clone can call clone on each part without a
     * null check.
     */
    NetworkSample() {
        cellInfo = new CellInfo2();
        signalInfo = new RadioInfo();
        throughputInfo = new ThroughputInfo();
        timeInfo = new TimeInfo();
        linkInfo = new LinkInfo();
        trafficInfo = new TrafficInfo();
        powerInfo = new PowerInfo();
    }

    /**
     * Stores the given part objects themselves, so later changes the caller makes to them show in
     * this sample; clone throws NullPointerException if any of them is null.
     */
    NetworkSample(long timestampMillis, long durationMillis, CellInfo2 cellInfo, RadioInfo signalInfo, ThroughputInfo throughputInfo, TimeInfo timeInfo, LinkInfo linkInfo, TrafficInfo trafficInfo, PowerInfo powerInfo) {
        this.timestampMillis = timestampMillis;
        this.durationMillis = durationMillis;

        this.cellInfo = cellInfo;
        this.signalInfo = signalInfo;
        this.throughputInfo = throughputInfo;
        this.timeInfo = timeInfo;
        this.linkInfo = linkInfo;
        this.trafficInfo = trafficInfo;
        this.powerInfo = powerInfo;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        NetworkSample cloned = (NetworkSample) super.clone();
        cloned.cellInfo = (CellInfo2) this.cellInfo.clone();
        cloned.signalInfo = (RadioInfo) this.signalInfo.clone();
        cloned.throughputInfo = (ThroughputInfo) this.throughputInfo.clone();
        cloned.timeInfo = (TimeInfo) this.timeInfo.clone();
        cloned.linkInfo = (LinkInfo) this.linkInfo.clone();
        cloned.trafficInfo = (TrafficInfo) this.trafficInfo.clone();
        cloned.powerInfo = (PowerInfo) this.powerInfo.clone();

        return cloned;
    }
}
