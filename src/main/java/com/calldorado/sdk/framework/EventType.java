/*
 * Maps each event kind to a fixed integer code and back. The static block indexes every constant
 * by its code in a SparseArray, so fromRepNumber is a single lookup. Codes must stay unique, or
 * the enum fails to initialize.
 */
package com.calldorado.sdk.framework;

import android.util.SparseArray;

/*package*/
enum EventType {
    OnStart(0),
    ConnectionChange(1),
    LocationChange(2),
    BackgroundFetch(3),
    OnStop(4),
    OnEnteringForeground(5),
    OnEnteringBackground(6),
    OnManualRequest(7),
    OnExport(8),
    OnServerResponseTimer(9),
    OnThroughputTimer(10),
    ConnectionEnd(11),
    ExportStart(12),
    VideoStart(13),
    VideoEnd(14),
    OnCallStart(15),
    OnCallEnd(16),
    OnPassiveTimer(17),
    OnSecondaryCellChange(18),
    OnArchive(19),
    OnBackgroundProcessing(20),
    OnPathReportStart(21),
    OnPathReportEnd(22),
    OnServiceStart(23);


    private final int repNumber;
    private static final SparseArray<EventType> byRepNumber;
    static {
        EventType[] arrayOfEvents = values();
        byRepNumber = new SparseArray<>(arrayOfEvents.length);
        for(EventType currentEvent : arrayOfEvents) {
            // If a second constant reuses a code, it finds the first one here. The exception
            // thrown from the static initializer stops the enum from loading at all, so no code
            // can ever resolve to either of the two constants.
            EventType cachedEvent = byRepNumber.get(currentEvent.repNumber);
            if(cachedEvent == null) {
                byRepNumber.put(currentEvent.repNumber, currentEvent);
            } else {
                throw new RuntimeException("Duplicate representation number " + currentEvent.repNumber + " for " + currentEvent.name() + ", already assigned to " + cachedEvent.name());
            }
        }
    }

    EventType(int val) {
        this.repNumber = val;
    }

    /*package*/
    protected static EventType fromRepNumber(int repNumber) {
        // Returns null for a code that no constant carries, for example 24 or -1.
        return byRepNumber.get(repNumber);
    }

    /*package*/
    protected int getRepNumber() {
        return repNumber;
    }
}
