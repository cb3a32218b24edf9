package com.calldorado.sdk.framework;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Job 4: the configured ExoPlayer settings reach the bandwidth meter of override 3. */
@RunWith(RobolectricTestRunner.class)
public class VideoBandwidthSettingsTest {

    @Test
    public void overrideThreeStartsFromTheEstimateOfTheRecordedNetwork() {
        Map<String, String> defaults = new HashMap<>();
        defaults.put("bandwidthOverride", "3");
        defaults.put("initialBitrateEstimate", "300000");
        defaults.put("initialBitrateEstimateLte", "700000");
        VideoTestConfig config = new VideoTestConfig(5, "https://127.0.0.1/", 30, 0, 1, "", new ArrayList<String>(),
                new ArrayList<String>(), new ArrayList<String>(), new ArrayList<Integer>(), new ArrayList<Double[]>(),
                "", "", 10, new ArrayList<String[]>(), 3, null, defaults);
        TrackSelectionConfig settings = config.getExoplayerDefaults();
        assertEquals(3, settings.getBandwidthOverride());

        ExoBandwidthMeters.BandwidthMeters.BandwidthMeterBuilder builder =
                new ExoBandwidthMeters.BandwidthMeters.BandwidthMeterBuilder(RuntimeEnvironment.getApplication())
                        .setInitialBitrateEstimate(settings.getInitialBitrateEstimate())
                        .setNetworkBitrateEstimate(NetworkTypes.NetworkType.TYPE_4G.getCode(), settings.getInitialBitrateEstimateLte());
        ExoBandwidthMeters.recordConnection(RadioNetworkType.LTE, false, false);
        assertEquals(700000, builder.build().getBitrateEstimate());
        // With NR attached the LTE estimate no longer applies: the general one does.
        ExoBandwidthMeters.recordNrState(RadioNetworkType.LTE, 0, true);
        assertEquals(300000, builder.build().getBitrateEstimate());
    }
}
