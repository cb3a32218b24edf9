package com.jalralin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CarrierStatsStoreTest {

    private static void add(CarrierStatsStore store, String name, String code, long timestamp, NetworkGeneration gen) {
        store.addSample(name, code, timestamp, 1000, gen, 1, 1000, new RadioInfo(), new CellInfo2(),
                new ThroughputInfo(), new TimeInfo(), new LinkInfo(), new TrafficInfo(), new PowerInfo());
    }

    @Test
    public void samplesGoToTheirCarrierAndGenerationAndClonesAreDeep() throws Exception {
        CarrierStatsStore store = new CarrierStatsStore();
        add(store, "A", "26201", 5, NetworkGeneration.Gen4);
        add(store, "B", "26202", 5, NetworkGeneration.Gen5SA);
        add(store, "A", "26201", 6, NetworkGeneration.Gen4);
        add(store, "A", "26209", 7, NetworkGeneration.Gen2);

        RadioStats[] stats = store.getStats();
        assertEquals(3, stats.length);
        assertEquals(2, stats[0].gen4Count);
        assertEquals(2, stats[0].gen4Samples.size());
        assertEquals(2000, stats[0].totalDurationMillis);
        assertEquals(1, stats[1].gen5SaSamples.size());
        assertEquals(0, stats[1].gen4Count);
        assertEquals(1, stats[2].gen2Count);

        CarrierStatsStore copy = (CarrierStatsStore) store.clone();
        NetworkSample copied = copy.getStats()[0].gen4Samples.get(0);
        assertNotSame(stats[0].gen4Samples.get(0).timeInfo, copied.timeInfo);
        copied.timeInfo.IsSynced = true;
        assertFalse(stats[0].gen4Samples.get(0).timeInfo.IsSynced);
        assertTrue(copy.getStats()[0].gen4Samples.get(0).timeInfo.IsSynced);
    }
}
