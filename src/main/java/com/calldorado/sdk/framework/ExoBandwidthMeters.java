package com.calldorado.sdk.framework;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

/**
 * The network the SDK itself last recorded (connection technology and NR state, fed by
 * NatManager) and the bandwidth meter of bandwidthOverride 3, whose initial estimate is the one
 * configured for that recorded network rather than for the network ExoPlayer detects.
 */
final class ExoBandwidthMeters {

    /** Told the ExoPlayer network type (C.NETWORK_TYPE_*) each time the recorded one changes. */
    interface Listener {
        void onNetworkTypeChanged(int networkType);
    }

    private static volatile Listener listener;
    private static volatile int networkType = C.NETWORK_TYPE_UNKNOWN;

    private ExoBandwidthMeters() {
    }

    static void setListener(Listener newListener) {
        listener = newListener;
    }

    static void recordConnection(RadioNetworkType technology, boolean roaming, boolean nrConnected) {
        record(technology, nrConnected);
    }

    static void recordNrState(RadioNetworkType technology, int nrBearerStatus, boolean nrConnected) {
        record(technology, nrConnected);
    }

    private static void record(RadioNetworkType technology, boolean nrConnected) {
        int type = toNetworkType(technology, nrConnected);
        if (type == networkType) {
            return;
        }
        networkType = type;
        Listener current = listener;
        if (current != null) {
            current.onNetworkTypeChanged(type);
        }
    }

    private static int toNetworkType(RadioNetworkType technology, boolean nrConnected) {
        if (technology == null) {
            return C.NETWORK_TYPE_UNKNOWN;
        }
        switch (technology) {
            case GPRS: case EDGE: case CDMA: case XRTT: case IDEN: case GSM:
                return C.NETWORK_TYPE_2G;
            case UMTS: case EVDO0: case EVDOA: case EVDOB: case HSDPA: case HSUPA: case HSPA:
            case EHRPD: case HSPAP: case TD_SCDMA:
                return C.NETWORK_TYPE_3G;
            case LTE: case LTE_CA: case IWLAN:
                return nrConnected ? C.NETWORK_TYPE_5G_NSA : C.NETWORK_TYPE_4G;
            case FIVEG_LTE:
                return C.NETWORK_TYPE_5G_NSA;
            case NR_5G:
                return C.NETWORK_TYPE_5G_SA;
            default:
                return C.NETWORK_TYPE_UNKNOWN;
        }
    }

    static final class BandwidthMeters {

        private BandwidthMeters() {
        }

        static final class BandwidthMeterBuilder {
            private final DefaultBandwidthMeter.Builder builder;
            private final SparseArray<Long> networkEstimates = new SparseArray<>();
            private long initialEstimate = -1;

            BandwidthMeterBuilder(Context context) {
                builder = new DefaultBandwidthMeter.Builder(context);
            }

            BandwidthMeterBuilder setInitialBitrateEstimate(long bitrateEstimate) {
                initialEstimate = bitrateEstimate;
                return this;
            }

            BandwidthMeterBuilder setSlidingWindowMaxWeight(int slidingWindowMaxWeight) {
                builder.setSlidingWindowMaxWeight(slidingWindowMaxWeight);
                return this;
            }

            BandwidthMeterBuilder setNetworkBitrateEstimate(int type, long bitrateEstimate) {
                networkEstimates.put(type, bitrateEstimate);
                return this;
            }

            /** The estimate for the recorded network wins over the general one; with neither, ExoPlayer's own table stays. */
            BandwidthMeter build() {
                long estimate = networkEstimates.get(networkType, initialEstimate);
                if (estimate >= 0) {
                    builder.setInitialBitrateEstimate(estimate);
                }
                return builder.build();
            }
        }
    }
}
