/*
 * Turns a string map of ExoPlayer track-selection and bandwidth defaults into typed values.
 * createFromMap first resets every setting to its default, then parses each key present in the map
 * into the matching setting, and returns an instance whose getters read those values. All settings
 * are static fields, so every instance, old or new, reports the values from the latest
 * createFromMap call, and concurrent calls share that state. toString renders all fifteen settings
 * as one bracketed list.
 */
package com.calldorado.sdk.framework;

import java.util.Locale;
import java.util.Map;

public class TrackSelectionConfig {

    /**
     * This default applies only to bandwidthOverride; every other setting defaults to the half-min
     * sentinel.
     */
    private static final int DEFAULT_UNSET = 0;
    static final int STATE_ONE = 1;
    static final int STATE_TWO = 2;
    static final int STATE_THREE = 3;
    private static final int DEFAULT_MODE = DEFAULT_UNSET;

    /* ExoPlayerDefaults */
    private static int bandwidthOverride = DEFAULT_UNSET;

    private static int minDurationForQualityIncrease = QosDefaults.getHalfMinSentinel();
    private static int maxDurationForQualityDecrease = QosDefaults.getHalfMinSentinel();
    private static int minDurationToRetainAfterDiscard = QosDefaults.getHalfMinSentinel();
    /**
     * The float is set from an int sentinel by widening, so getBandwidthFraction returns that
     * sentinel as a float until a value is parsed.
     */
    private static float bandwidthFraction = QosDefaults.getHalfMinSentinel();

    private static long initialBitrateEstimate = QosDefaults.getHalfMinSentinel();
    private static int slidingWindowMaxWeight = QosDefaults.getHalfMinSentinel();
    private static long initialBitrateEstimateWifi = QosDefaults.getHalfMinSentinel();
    private static long initialBitrateEstimate2G = QosDefaults.getHalfMinSentinel();
    private static long initialBitrateEstimate3G = QosDefaults.getHalfMinSentinel();
    private static long initialBitrateEstimateLte = QosDefaults.getHalfMinSentinel();
    private static long initialBitrateEstimate5G = QosDefaults.getHalfMinSentinel();
    private static long initialBitrateEstimate5GNsa = QosDefaults.getHalfMinSentinel();
    private static long initialBitrateEstimate5GSa = QosDefaults.getHalfMinSentinel();
    private static long initialBitrateEstimate5GMmWave = QosDefaults.getHalfMinSentinel();

    /**
     * Keys ending in Ms fill the fields named without that suffix. For example,
     * {"bandwidthFraction": "0.75"} sets bandwidthFraction to 0.75 and leaves the other fourteen
     * settings at their defaults. A value that fails to parse throws NumberFormatException out of
     * this method, with earlier keys already applied and later ones still at their reset values.
     */
    static TrackSelectionConfig createFromMap(Map<String, String> exoplayerDefaults) {
		/* Set values to default */
        resetDefaults();

        /* Overwrite with the values present in the map. */
        if (exoplayerDefaults != null) {
            // Each key is looked up twice, and a key mapped to null counts as absent and keeps its
            // default.
            if (exoplayerDefaults.get("minDurationForQualityIncreaseMs") != null)
                minDurationForQualityIncrease = Integer.parseInt(exoplayerDefaults.get("minDurationForQualityIncreaseMs"));

            if (exoplayerDefaults.get("maxDurationForQualityDecreaseMs") != null)
                maxDurationForQualityDecrease = Integer.parseInt(exoplayerDefaults.get("maxDurationForQualityDecreaseMs"));

            if (exoplayerDefaults.get("minDurationToRetainAfterDiscardMs") != null)
                minDurationToRetainAfterDiscard = Integer.parseInt(exoplayerDefaults.get("minDurationToRetainAfterDiscardMs"));

            if (exoplayerDefaults.get("bandwidthFraction") != null)
                bandwidthFraction = Float.parseFloat(exoplayerDefaults.get("bandwidthFraction"));

            if (exoplayerDefaults.get("initialBitrateEstimate") != null)
                initialBitrateEstimate = Long.parseLong(exoplayerDefaults.get("initialBitrateEstimate"));

            if (exoplayerDefaults.get("slidingWindowMaxWeight") != null)
                slidingWindowMaxWeight = Integer.parseInt(exoplayerDefaults.get("slidingWindowMaxWeight"));

            if (exoplayerDefaults.get("bandwidthOverride") != null)
                bandwidthOverride = Integer.parseInt(exoplayerDefaults.get("bandwidthOverride"));

            if (exoplayerDefaults.get("initialBitrateEstimateWifi") != null)
                initialBitrateEstimateWifi = Long.parseLong(exoplayerDefaults.get("initialBitrateEstimateWifi"));

            if (exoplayerDefaults.get("initialBitrateEstimate2G") != null)
                initialBitrateEstimate2G = Long.parseLong(exoplayerDefaults.get("initialBitrateEstimate2G"));

            if (exoplayerDefaults.get("initialBitrateEstimate3G") != null)
                initialBitrateEstimate3G = Long.parseLong(exoplayerDefaults.get("initialBitrateEstimate3G"));

            if (exoplayerDefaults.get("initialBitrateEstimateLte") != null)
                initialBitrateEstimateLte = Long.parseLong(exoplayerDefaults.get("initialBitrateEstimateLte"));

            if (exoplayerDefaults.get("initialBitrateEstimate5G") != null)
                initialBitrateEstimate5G = Long.parseLong(exoplayerDefaults.get("initialBitrateEstimate5G"));

            if (exoplayerDefaults.get("initialBitrateEstimate5GNsa") != null)
                initialBitrateEstimate5GNsa = Long.parseLong(exoplayerDefaults.get("initialBitrateEstimate5GNsa"));

            if (exoplayerDefaults.get("initialBitrateEstimate5GSa") != null)
                initialBitrateEstimate5GSa = Long.parseLong(exoplayerDefaults.get("initialBitrateEstimate5GSa"));

            if (exoplayerDefaults.get("initialBitrateEstimate5GMmWave") != null)
                initialBitrateEstimate5GMmWave = Long.parseLong(exoplayerDefaults.get("initialBitrateEstimate5GMmWave"));

        } else {
            // A null map still resets every static setting before null is returned, so values
            // parsed by an earlier call are lost.
            return null;
        }
        // The new instance has no state of its own; it only exposes the static settings just
        // written.
        return new TrackSelectionConfig();
    }

    /**
     * Set values to default.
     */
    private static void resetDefaults() {
    	/* ExoPlayerDefaults */
        bandwidthOverride = DEFAULT_UNSET;

        // Mirrors the field initialisers, so keys missing from a map get the same values they had
        // before any call.
        minDurationForQualityIncrease = QosDefaults.getHalfMinSentinel();
        maxDurationForQualityDecrease = QosDefaults.getHalfMinSentinel();
        minDurationToRetainAfterDiscard = QosDefaults.getHalfMinSentinel();
        bandwidthFraction = QosDefaults.getHalfMinSentinel();

        initialBitrateEstimate = QosDefaults.getHalfMinSentinel();
        slidingWindowMaxWeight = QosDefaults.getHalfMinSentinel();
        initialBitrateEstimateWifi = QosDefaults.getHalfMinSentinel();
        initialBitrateEstimate2G = QosDefaults.getHalfMinSentinel();
        initialBitrateEstimate3G = QosDefaults.getHalfMinSentinel();
        initialBitrateEstimateLte = QosDefaults.getHalfMinSentinel();
        initialBitrateEstimate5G = QosDefaults.getHalfMinSentinel();
        initialBitrateEstimate5GNsa = QosDefaults.getHalfMinSentinel();
        initialBitrateEstimate5GSa = QosDefaults.getHalfMinSentinel();
        initialBitrateEstimate5GMmWave = QosDefaults.getHalfMinSentinel();
    }

    /* Getters */

    int getMinDurationForQualityIncrease() {
        return minDurationForQualityIncrease;
    }

    int getMaxDurationForQualityDecrease() {
        return maxDurationForQualityDecrease;
    }

    int getMinDurationToRetainAfterDiscard() {
        return minDurationToRetainAfterDiscard;
    }

    float getBandwidthFraction() {
        return bandwidthFraction;
    }

    long getInitialBitrateEstimate() {
        return initialBitrateEstimate;
    }

    int getSlidingWindowMaxWeight() {
        return slidingWindowMaxWeight;
    }

    int getBandwidthOverride() {
        return bandwidthOverride;
    }

    long getInitialBitrateEstimateWifi() {
        return initialBitrateEstimateWifi;
    }

    long getInitialBitrateEstimate2G() {
        return initialBitrateEstimate2G;
    }

    long getInitialBitrateEstimate3G() {
        return initialBitrateEstimate3G;
    }

    long getInitialBitrateEstimateLte() {
        return initialBitrateEstimateLte;
    }

    long getInitialBitrateEstimate5G() {
        return initialBitrateEstimate5G;
    }

    long getInitialBitrateEstimate5GNsa() {
        return initialBitrateEstimate5GNsa;
    }

    long getInitialBitrateEstimate5GSa() {
        return initialBitrateEstimate5GSa;
    }

    long getInitialBitrateEstimate5GMmWave() {
        return initialBitrateEstimate5GMmWave;
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, and %f
        // prints six decimals, so 0.75 appears as 0.750000. bandwidthOverride comes seventh, after
        // slidingWindowMaxWeight, rather than first as it is declared.
        return String.format(Locale.ENGLISH, "[%d,%d,%d,%f,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d]",
                minDurationForQualityIncrease,
                maxDurationForQualityDecrease,
                minDurationToRetainAfterDiscard,
                bandwidthFraction,
                initialBitrateEstimate,
                slidingWindowMaxWeight,
                bandwidthOverride,
                initialBitrateEstimateWifi,
                initialBitrateEstimate2G,
                initialBitrateEstimate3G,
                initialBitrateEstimateLte,
                initialBitrateEstimate5G,
                initialBitrateEstimate5GNsa,
                initialBitrateEstimate5GSa,
                initialBitrateEstimate5GMmWave);
    }

}
