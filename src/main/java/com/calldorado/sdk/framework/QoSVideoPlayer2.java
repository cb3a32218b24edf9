/*
 * Runs an adaptive video playback test on ExoPlayer and gathers quality-of-service metrics from
 * it. The constructor probes which ExoPlayer classes exist and sets a version level. startPlayback
 * uses that level to choose how the player, track selector, bandwidth meter and error listener are
 * built. An analytics listener forwards player callbacks to handler methods, which collect
 * per-format load statistics, format-change segments, buffering stalls, load errors and resolved
 * hosts into lists that the handlers share. When the player reaches IDLE or ENDED,
 * handlePlaybackState works out durations, quality drops and transferred bytes, then
 * shutdownPlayer releases the player and reports the final state to the listener, after which the
 * getters read the results.
 */
package com.calldorado.sdk.framework;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Fills in the shared measurement fields of QoSVideoPlayer (state, durationMs, the buffer
 * timestamps, eventList and the stall helpers). startPlayback must run first, because every
 * callback and the stall detector read the player it creates.
 */
class QoSVideoPlayer2 extends QoSVideoPlayer {
    /**
     * Label written into an ErrorEvent by onLoadCanceledHandled.
     */
    private static final String cancelledErrorType = "CANCELLED";
    /**
     * Label written into an ErrorEvent by onLoadErrorHandled.
     */
    private static final String ioErrorType = "IO_ERROR";

    /**
     * Null before startPlayback and after shutdownPlayer; the stall detector and seekTo both check
     * for null before using it.
     */
    private SimpleExoPlayer player;
    private final String manifest;
    private final boolean isLive;
    private final boolean videoOnly;
    /**
     * Caps how many load failures are recorded. The check is retryCount > maxRetries, so up to
     * maxRetries + 1 events get in: with a limit of 2, counts 0, 1 and 2 pass and three events are
     * stored.
     */
    private final int maxRetries;
    /**
     * Holds an ExoVersion value. Later code compares it with >= as well as ==, so the numeric
     * order of the enum values matters.
     */
    private int exoVersion;
    /**
     * Set only when the first representation is created, then passed unchanged to every later
     * TrackLoadStats.
     */
    private long lastMediaStart = 0;
    /**
     * Stays at the sentinel until the first bandwidth sample that follows an accepted completed
     * load; see bitrateEstimatePending.
     */
    private double bitrateEstimateKbps = QosDefaults.getMinSentinel();
    /**
     * Counts accepted completed media loads. It keeps the sentinel if none complete, and is reset
     * to 0 just before the first one is counted.
     */
    private int loadCount = QosDefaults.getMinSentinel();
    /**
     * Keeps the sentinel until the IDLE/ENDED handling recomputes it from the segment list.
     */
    private int qualityDropCount = QosDefaults.getMinSentinel();
    /**
     * Set by onLoadCompletedHandled while no estimate is stored, and cleared by the next
     * onBandwidthSample, which takes that sample as the estimate.
     */
    private boolean bitrateEstimatePending = false;
    /**
     * Live only: the position seekTo stopped at, used as the closing offset of the last segment.
     */
    private long stopPosition = 0;
    /**
     * Live reference position taken on the first READY. adjustPosition reports later positions
     * relative to it.
     */
    private long relativeStartMs = QosDefaults.getMinSentinel();
    private int retryCount = 0;
    /**
     * Appended to from background lookup threads, so both places that touch it synchronize on the
     * list.
     */
    private List<HostEntry> hostEntries = new ArrayList();
    private List<ErrorEvent> errorEvents = new ArrayList();
    /**
     * Finished TrackLoadStats. One is added each time a load starts with a new format, and the
     * open one is added at IDLE/ENDED.
     */
    private List<TrackLoadStats> representations = new ArrayList();
    /**
     * One PlaybackMetrics per accepted downstream format change, in order. Each entry's playback
     * offset is closed when the next one opens, or at the end of the test.
     */
    private List<PlaybackMetrics> segments = new ArrayList();
    /**
     * The TrackLoadStats currently receiving load and bandwidth data, or null before the first
     * accepted load start.
     */
    private TrackLoadStats currentRepresentation = null;
    /**
     * Reused scratch object that adjustPosition fills through Timeline.getPeriod, so no new Period
     * is allocated per call.
     */
    Timeline.Period period = new Timeline.Period();
    /**
     * Created in startPlayback and removed again in shutdownPlayer before the player is released.
     */
    private AnalyticsListener analyticsListener = null;
    private String exoVersionName = null;
    /**
     * Looked up by name in createTrackSelector, together with the factory interface below.
     */
    private static final String trackSelectorClassName = "com.google.android.exoplayer2.trackselection.DefaultTrackSelector";
    private static final String trackSelectionFactoryClassName = "com.google.android.exoplayer2.trackselection.ExoTrackSelection$Factory";

    /**
     * Ordered capability levels found by the constructor. The values must rise with each library
     * generation, because the branches test ranges such as >= exoV212 and < exoV215.
     */
    private enum ExoVersion {
        exoV211(1),
        exoV212(2),
        exoV214(3),
        exoV215(4);

        private int value;

        ExoVersion(int v) {
            value = v;
        }

        int getValue() {
            return value;
        }
    }

    /**
     * One buffering stall: start time in epoch seconds, duration in ms and playback position when
     * it began. It prints as "[ts,dur,pos]", for example [1700000000,1200,5000].
     */
    private static class BufferingEvent {
        private final long timestamp;
        private final int duration;
        private final long playbackPosition;

        BufferingEvent(long ts, int dur, long pos) {
            timestamp = ts;
            duration = dur;
            playbackPosition = pos;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "[%d,%d,%d]",
                    timestamp,
                    duration,
                    playbackPosition
            );
        }
    }

    /**
     * A recorded load failure or cancellation, timestamped in epoch seconds.
     */
    private class ErrorEvent {
        private final long timestamp;
        private final String type;

        ErrorEvent(long ts, String tp) {
            timestamp = ts;
            type = tp;
        }

        @Override
        public String toString() {
            String lType = QosDefaults.getMinSentinelText();

            // A null type, or one that matches BRACKET_PATTERN, prints as the sentinel text
            // instead of its own value.
            if (type != null && !type.matches(QosDefaults.BRACKET_PATTERN)) {
                lType = type;
            }

            return String.format(Locale.ENGLISH, "[%d,%s]",
                    timestamp,
                    lType
            );
        }
    }

    /**
     * A host name from a loaded segment's URI and the address it resolved to, printed as
     * "[ts,host,ip]" with the same sentinel replacement as ErrorEvent.
     */
    private class HostEntry {
        private final String hostName;
        private final String ipAddress;
        private final long timestamp;

        HostEntry(long ts, String hstName, String ipAddr) {
            timestamp = ts;
            hostName = hstName;
            ipAddress = ipAddr;
        }

        @Override
        public String toString() {
            String lHostName = QosDefaults.getMinSentinelText();
            if (hostName != null && !hostName.matches(QosDefaults.BRACKET_PATTERN)) {
                lHostName = hostName;
            }

            String lIpAddress = QosDefaults.getMinSentinelText();
            if (ipAddress != null && !ipAddress.matches(QosDefaults.BRACKET_PATTERN)) {
                lIpAddress = ipAddress;
            }

            return String.format(Locale.ENGLISH, "[%d,%s,%s]",
                    timestamp,
                    lHostName,
                    lIpAddress
            );
        }
    }

    /**
     * The probes run in a fixed order, and each later match overrides the earlier result. Traces:
     * PlaybackException present gives exoV215 whatever came before; the 2.12 classes present with
     * ExoPlayerFactory absent and no PlaybackException gives exoV214; neither 2.12 class and
     * ExoPlayerFactory present gives exoV211.
     */
    QoSVideoPlayer2(Context context, String manifest, VideoTestConfig config, PlayerListener listener) {
        super(context, config, listener);
        this.manifest = manifest;
        isLive = config.isStreaming();
        // videoOnly comes from the HLS flag. It selects an HLS source in startPlayback and relaxes
        // the track-type filters in the load handlers.
        videoOnly = config.isHls();
        maxRetries = config.getStreamErrorLimit();

        // Used only for the exact version-name match below.
        exoVersionName = UtilityFunctions.getExoPlayerVersion();

        try {
            // both classes present: 2.12 or newer
            Class.forName("com.google.android.exoplayer2.source.MediaLoadData");
            Class.forName("com.google.android.exoplayer2.source.LoadEventInfo");
            exoVersion = ExoVersion.exoV212.getValue();
        } catch (Exception ex) {
            // Class.forName throws ClassNotFoundException when either class is absent, which drops
            // the level to the oldest one.
            exoVersion = ExoVersion.exoV211.getValue();
        }

        try {
            // ExoPlayerFactory missing: 2.14 or newer
            Class.forName("com.google.android.exoplayer2.ExoPlayerFactory");
        } catch (Exception ex) {
            // A missing factory class lifts the level to exoV214, overriding the result of the
            // previous probe.
            exoVersion = ExoVersion.exoV214.getValue();
        }

        // This exact release name is treated as exoV214 even if the factory class is still
        // present.
        if ("2.13.3".equals(exoVersionName)) {
            exoVersion = ExoVersion.exoV214.getValue();
        }

        try {
            // testing support for PlaybackException
            Class.forName("com.google.android.exoplayer2.PlaybackException");
            // Last probe, so when it succeeds it overrides every earlier result.
            exoVersion = ExoVersion.exoV215.getValue();
        } catch (Exception ignored) {
        }
    }

    /**
     * Mode 1 sets only the overall estimate and window weight on the library builder. Mode 2 adds
     * per-network estimates. Mode 3 uses the ExoBandwidthMeters builder. Any other value returns
     * null, and startPlayback then builds the player with library defaults.
     */
    private BandwidthMeter createBandwidthMeter() {
        BandwidthMeter bandwidthMeter = null;

        if (exoplayerDefaults.getBandwidthOverride() == 1) {
            DefaultBandwidthMeter.Builder defaultBandwidthMeterBuilder = new DefaultBandwidthMeter.Builder(context);
            applyBandwidthEstimates(defaultBandwidthMeterBuilder, exoplayerDefaults.getBandwidthOverride());
            bandwidthMeter = defaultBandwidthMeterBuilder.build();
        } else if (exoplayerDefaults.getBandwidthOverride() == 2) {
            DefaultBandwidthMeter.Builder defaultBandwidthMeterBuilder = new DefaultBandwidthMeter.Builder(context);
            applyBandwidthEstimates(defaultBandwidthMeterBuilder, exoplayerDefaults.getBandwidthOverride());
            bandwidthMeter = defaultBandwidthMeterBuilder.build();
        } else if(exoplayerDefaults.getBandwidthOverride() == 3) {
            ExoBandwidthMeters.BandwidthMeters.BandwidthMeterBuilder defaultBandwidthMeterBuilder = new ExoBandwidthMeters.BandwidthMeters.BandwidthMeterBuilder(context);
            applyBandwidthEstimates(defaultBandwidthMeterBuilder);
            bandwidthMeter = defaultBandwidthMeterBuilder.build();
        }

        return bandwidthMeter;
    }

    /**
     * Each setter runs only when its configured value differs from the half-min sentinel, which
     * marks it unset. Unset values leave the builder's own defaults in place.
     */
    private void applyBandwidthEstimates(DefaultBandwidthMeter.Builder defaultBandwidthMeterBuilder, int bandwidthOverride) {
        if (QosDefaults.getHalfMinSentinel() != exoplayerDefaults.getInitialBitrateEstimate()) {
            defaultBandwidthMeterBuilder.setInitialBitrateEstimate(exoplayerDefaults.getInitialBitrateEstimate());
        }

        if (QosDefaults.getHalfMinSentinel() != exoplayerDefaults.getSlidingWindowMaxWeight()) {
            defaultBandwidthMeterBuilder.setSlidingWindowMaxWeight(exoplayerDefaults.getSlidingWindowMaxWeight());
        }

        // Per-network initial estimates are applied only in mode 2; mode 1 stops after the two
        // general settings.
        if (bandwidthOverride == 2) {
            if (QosDefaults.getHalfMinSentinel() != exoplayerDefaults.getInitialBitrateEstimateWifi()) {
                defaultBandwidthMeterBuilder.setInitialBitrateEstimate(NetworkTypes.NetworkType.TYPE_WIFI.getCode(), exoplayerDefaults.getInitialBitrateEstimateWifi());
            }

            if (QosDefaults.getHalfMinSentinel() != exoplayerDefaults.getInitialBitrateEstimate2G()) {
                defaultBandwidthMeterBuilder.setInitialBitrateEstimate(NetworkTypes.NetworkType.TYPE_2G.getCode(), exoplayerDefaults.getInitialBitrateEstimate2G());
            }

            if (QosDefaults.getHalfMinSentinel() != exoplayerDefaults.getInitialBitrateEstimate3G()) {
                defaultBandwidthMeterBuilder.setInitialBitrateEstimate(NetworkTypes.NetworkType.TYPE_3G.getCode(), exoplayerDefaults.getInitialBitrateEstimate3G());
            }

            if (QosDefaults.getHalfMinSentinel() != exoplayerDefaults.getInitialBitrateEstimateLte()) {
                defaultBandwidthMeterBuilder.setInitialBitrateEstimate(NetworkTypes.NetworkType.TYPE_4G.getCode(), exoplayerDefaults.getInitialBitrateEstimateLte());
            }

            if (QosDefaults.getHalfMinSentinel() != exoplayerDefaults.getInitialBitrateEstimate5G()) {
                defaultBandwidthMeterBuilder.setInitialBitrateEstimate(NetworkTypes.NetworkType.TYPE_5G.getCode(), exoplayerDefaults.getInitialBitrateEstimate5G());
            }

            if (QosDefaults.getHalfMinSentinel() != exoplayerDefaults.getInitialBitrateEstimate5GNsa()) {
                defaultBandwidthMeterBuilder.setInitialBitrateEstimate(NetworkTypes.NetworkType.TYPE_5G_NSA.getCode(), exoplayerDefaults.getInitialBitrateEstimate5GNsa());
            }

            if (QosDefaults.getHalfMinSentinel() != exoplayerDefaults.getInitialBitrateEstimate5GSa()) {
                defaultBandwidthMeterBuilder.setInitialBitrateEstimate(NetworkTypes.NetworkType.TYPE_5G_SA.getCode(), exoplayerDefaults.getInitialBitrateEstimate5GSa());
            }

            if (QosDefaults.getHalfMinSentinel() != exoplayerDefaults.getInitialBitrateEstimate5GMmWave()) {
                defaultBandwidthMeterBuilder.setInitialBitrateEstimate(NetworkTypes.NetworkType.TYPE_5G_MMWAVE.getCode(), exoplayerDefaults.getInitialBitrateEstimate5GMmWave());
            }
        }
    }

    /**
     * Counterpart for the mode 3 builder. Here the per-network estimates are applied whenever they
     * are set, with no mode check, through setNetworkBitrateEstimate.
     */
    private void applyBandwidthEstimates(
            ExoBandwidthMeters.BandwidthMeters.BandwidthMeterBuilder defaultBandwidthMeterBuilder) {
        if (QosDefaults.getHalfMinSentinel() != exoplayerDefaults.getInitialBitrateEstimate()) {
            defaultBandwidthMeterBuilder.setInitialBitrateEstimate(exoplayerDefaults.getInitialBitrateEstimate());
        }

        if (QosDefaults.getHalfMinSentinel() != exoplayerDefaults.getSlidingWindowMaxWeight()) {
            defaultBandwidthMeterBuilder.setSlidingWindowMaxWeight(exoplayerDefaults.getSlidingWindowMaxWeight());
        }

        if (QosDefaults.getHalfMinSentinel() != exoplayerDefaults.getInitialBitrateEstimateWifi()) {
            defaultBandwidthMeterBuilder.setNetworkBitrateEstimate(NetworkTypes.NetworkType.TYPE_WIFI.getCode(), exoplayerDefaults.getInitialBitrateEstimateWifi());
        }

        if (QosDefaults.getHalfMinSentinel() != exoplayerDefaults.getInitialBitrateEstimate2G()) {
            defaultBandwidthMeterBuilder.setNetworkBitrateEstimate(NetworkTypes.NetworkType.TYPE_2G.getCode(), exoplayerDefaults.getInitialBitrateEstimate2G());
        }

        if (QosDefaults.getHalfMinSentinel() != exoplayerDefaults.getInitialBitrateEstimate3G()) {
            defaultBandwidthMeterBuilder.setNetworkBitrateEstimate(NetworkTypes.NetworkType.TYPE_3G.getCode(), exoplayerDefaults.getInitialBitrateEstimate3G());
        }

        if (QosDefaults.getHalfMinSentinel() != exoplayerDefaults.getInitialBitrateEstimateLte()) {
            defaultBandwidthMeterBuilder.setNetworkBitrateEstimate(NetworkTypes.NetworkType.TYPE_4G.getCode(), exoplayerDefaults.getInitialBitrateEstimateLte());
        }

        if (QosDefaults.getHalfMinSentinel() != exoplayerDefaults.getInitialBitrateEstimate5G()) {
            defaultBandwidthMeterBuilder.setNetworkBitrateEstimate(NetworkTypes.NetworkType.TYPE_5G.getCode(), exoplayerDefaults.getInitialBitrateEstimate5G());
        }

        if (QosDefaults.getHalfMinSentinel() != exoplayerDefaults.getInitialBitrateEstimate5GNsa()) {
            defaultBandwidthMeterBuilder.setNetworkBitrateEstimate(NetworkTypes.NetworkType.TYPE_5G_NSA.getCode(), exoplayerDefaults.getInitialBitrateEstimate5GNsa());
        }

        if (QosDefaults.getHalfMinSentinel() != exoplayerDefaults.getInitialBitrateEstimate5GSa()) {
            defaultBandwidthMeterBuilder.setNetworkBitrateEstimate(NetworkTypes.NetworkType.TYPE_5G_SA.getCode(), exoplayerDefaults.getInitialBitrateEstimate5GSa());
        }

        if (QosDefaults.getHalfMinSentinel() != exoplayerDefaults.getInitialBitrateEstimate5GMmWave()) {
            defaultBandwidthMeterBuilder.setNetworkBitrateEstimate(NetworkTypes.NetworkType.TYPE_5G_MMWAVE.getCode(), exoplayerDefaults.getInitialBitrateEstimate5GMmWave());
        }
    }

    /**
     * Builds the selector through a constructor found by name. If the running library lacks that
     * class or constructor, the reflective calls throw, and startPlayback's catch reports
     * UNKNOWN_STATUS.
     */
    private DefaultTrackSelector createTrackSelector(Context context, AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory) throws
            ClassNotFoundException,
            NoSuchMethodException,
            IllegalAccessException,
            InstantiationException,
            InvocationTargetException {
        return (DefaultTrackSelector) Class.forName(trackSelectorClassName)
                .getConstructor(Context.class,
                        Class.forName(trackSelectionFactoryClassName))
                .newInstance(context, adaptiveTrackSelectionFactory);
    }

    /**
     * The custom factory is used only when all four tuning values are set. If any one is still the
     * half-min sentinel, all four fall back to the library defaults; for example,
     * bandwidthFraction set but minDurationForQualityIncrease unset gives the default factory.
     */
    private AdaptiveTrackSelection.Factory createAdaptiveFactory(TrackSelectionConfig config) {
        if (config.getMinDurationForQualityIncrease() != QosDefaults.getHalfMinSentinel() &&
                config.getMaxDurationForQualityDecrease() != QosDefaults.getHalfMinSentinel() &&
                config.getMinDurationToRetainAfterDiscard() != QosDefaults.getHalfMinSentinel() &&
                config.getBandwidthFraction() != QosDefaults.getHalfMinSentinel()) {
            return (new AdaptiveTrackSelection.Factory(config.getMinDurationForQualityIncrease(),
                    config.getMaxDurationForQualityDecrease(),
                    config.getMinDurationToRetainAfterDiscard(),
                    config.getBandwidthFraction())
            );
        } else {
            return (new AdaptiveTrackSelection.Factory());
        }
    }

    /**
     * Can be called more than once: the player block runs only while player is non-null, but the
     * listener is notified on every call. The stall detector is stopped and the analytics listener
     * removed before release, so no later callback reaches the handlers. Any exception is logged
     * and swallowed, so the listener is still notified.
     */
    private void shutdownPlayer() {
        try {
            LogManager.log(LogLevel.DEBUG.code,"TTQoSVideoPlayer","Video test shut down - "+ state, null);
            if (player != null) {
                stopStallDetector(stallDetector);
                player.removeAnalyticsListener(analyticsListener);
                player.release();
                player = null;
            }
        } catch (Exception ex) {
            LogManager.log(LogLevel.ERROR.code,"TTQoSVideoPlayer","Error shutting down player: "+ state, null);
        }

        // Runs even when no player was ever built, so failures in startPlayback still report their
        // state.
        if (listener != null) {
            listener.onEvent(state);
        }
    }

    /**
     * Both branches take the MediaItem overload, the only one 2.19.1 has (the Uri overload is gone).
     */
    private MediaSource createMediaSource(Context context, Uri uri, boolean isPlayerVersionGt212) {
        // Second argument is the user-agent string for HTTP requests; the factory builds a DASH
        // source.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, "exoplayer");
        DashMediaSource.Factory ms = new DashMediaSource.Factory(dataSourceFactory);

        if (isPlayerVersionGt212) {
            return ms.createMediaSource(MediaItem.fromUri(uri));
        } else {
            return ms.createMediaSource(MediaItem.fromUri(uri));
        }
    }

    /**
     * Parses manifest text held in memory instead of fetching it. It returns null when parsing
     * throws IOException, which startPlayback turns into MEDIA_INVALID_STATE.
     */
    private MediaSource createManifestSource(Context context, String subManifest) {
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, "exoplayer");
        DashMediaSource.Factory ms = new DashMediaSource.Factory(dataSourceFactory);
        DashManifestParser manifestParser = new DashManifestParser();

        ByteArrayInputStream bais = new ByteArrayInputStream(subManifest.getBytes());
        Uri manifestUri = Uri.parse("");

        try {
            return ms.createMediaSource(manifestParser.parse(manifestUri, bais));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * For non-live content pos is returned as is. For live content the period's offset in its
     * window is subtracted; then, unless isDefault, start is subtracted too, clamped at 0, and a
     * negative start gives 0. Example: pos 65000 with offset 5000 gives 60000; with start 58000
     * the result is 2000; with isDefault true it is 60000.
     */
    private long adjustPosition(boolean isDefault, long start, long pos, AnalyticsListener.EventTime eventTime) {
        if (isLive) {
            Timeline t;
            int w;
            // The event's own timeline is used when it names a media period. Otherwise, as in the
            // stall detector, which passes null, the player's current timeline and period are
            // used.
            if (eventTime != null && eventTime.mediaPeriodId != null) {
                t = eventTime.timeline;
                w = eventTime.timeline.getIndexOfPeriod(eventTime.mediaPeriodId.periodUid);
            } else {
                t = player.getCurrentTimeline();
                w = player.getCurrentPeriodIndex();
            }

            // An empty timeline has no period to query, so the position is kept unadjusted.
            if (!t.isEmpty()) {
                pos -= t.getPeriod(w, period).getPositionInWindowMs();
            }

            long lResult = pos;

            if (!isDefault) {
                if (start >= 0) {
                    lResult = Math.max(lResult - start, 0);
                } else {
                    lResult = 0;
                }
            }

            return lResult;
        }

        return pos;
    }

    /**
     * IDLE and ENDED close out the test, BUFFERING opens a stall (or marks the test start), and
     * READY closes a stall and, the first time only, marks the playback start.
     */
    private void handlePlaybackState(AnalyticsListener.EventTime eventTime, int playbackState) {
        switch (playbackState) {
            // IDLE also arrives after seekTo calls player.stop(), so a live test ends through this
            // same path.
            case Player.STATE_IDLE:
            case Player.STATE_ENDED:
                LogManager.log(LogLevel.INFO.code,"TTQoSVideoPlayer","PLAYER IDLE", null);

                stopStallDetector(stallDetector);

                // Time from the first READY (bufferTimeC) to now. It is left unchanged if READY
                // never happened.
                if (bufferTimeC > 0) {
                    playbackDuration = (int) (eventTime.realtimeMs - bufferTimeC);
                }

                // The representation still open would otherwise be missing from the list that
                // addSegments reads.
                if (currentRepresentation != null) {
                    representations.add(currentRepresentation);
                }

                // Closes the last segment: live tests end at the position seekTo stored, other
                // tests at the event's playback position.
                if (segments.size() > 0) {
                    segments.get(segments.size() - 1).setPlaybackOffset(isLive ? stopPosition : eventTime.eventPlaybackPositionMs);
                }

                // Budget for live tests: earlier segments use it up, and the last segment is
                // clamped to what remains.
                long remainingDuration = durationMs;
                boolean foundInitMarker = false;
                int lastBitrate = 0;
                qualityDropCount = 0;

                // Only the last segment gets plays set. Live trace: durationMs 30000 with segments
                // played 12000 and 25000 leaves 18000 after the first, so the last segment's
                // duration becomes 18000.
                for (int i = 0; i < segments.size(); i++) {
                    int plays = (i + 1 == segments.size() ? 1 : 0);

                    segments.get(i).addSegments(representations, plays != 0, playbackStartTimestamp);

                    if (isLive) {
                        int dur = segments.get(i).getDurationPlayed();

                        if (dur > 0) {
                            if (plays == 0) {
                                remainingDuration -= dur;
                            } else {
                                dur = Math.min(dur, (int) remainingDuration);
                                segments.get(i).setDurationPlayed(dur);
                            }
                        }
                    }

                    // Once a segment reports itself initial, it and every later segment get the
                    // sentinel duration.
                    if (segments.get(i).isInitial()) {
                        foundInitMarker = true;
                    }

                    if (foundInitMarker) {
                        segments.get(i).setDurationPlayed(QosDefaults.getMinSentinel());
                    }

                    // A drop is counted when the manifest bitrate is lower than the previous
                    // segment's. The first segment is compared with 0, so it never counts. Example
                    // bitrates 800, 1200, 600, 600 give one drop.
                    if (lastBitrate > segments.get(i).getManifestBitrate()) {
                        qualityDropCount++;
                    }

                    lastBitrate = segments.get(i).getManifestBitrate();
                }

                // Whole test length, measured from the first BUFFERING event.
                testDuration = (int) (eventTime.realtimeMs - bufferTimeA);

                // startBytes is the byte counter taken in startPlayback. bytesTransferred receives the
                // byte difference only when the counter did not go backwards.
                if (startBytes > 0) {
                    endBytes = Measurement.getTrafficBytes(true, trafficTag, appUid);

                    if (endBytes >= startBytes) {
                        bytesTransferred = endBytes - startBytes;
                    }
                }

                // Releases the player and hands the final state to the listener.
                shutdownPlayer();
                break;

            case Player.STATE_BUFFERING:
                LogManager.log(LogLevel.INFO.code,"TTQoSVideoPlayer","Buffering start", null);

                // The first BUFFERING marks the test start. Later ones mark a stall start, unless
                // the position is within the last second of durationMs; for example, 29500 with
                // durationMs 30000 is ignored.
                if (bufferTimeA == QosDefaults.getHalfMinSentinel()) {
                    bufferTimeA = eventTime.realtimeMs;
                } else {
                    long newPos = adjustPosition(false, relativeStartMs, eventTime.eventPlaybackPositionMs, eventTime);

                    if (newPos > (durationMs - 1000)) return;

                    // Kept so the next READY can compute the stall length; sizeA keeps the
                    // position where the stall began.
                    startupTime = eventTime.realtimeMs;
                    sizeA = newPos;
                    stallStartTime = System.currentTimeMillis();
                }
                break;

            case Player.STATE_READY:
                LogManager.log(LogLevel.INFO.code,"TTQoSVideoPlayer","PLAYER Ready", null);

                // Runs only on the first READY, since playbackStartTimestamp is negative until set here. It
                // records the start, fixes the target length and starts the stall detector.
                // initialBufferInterval receives the startup delay, for example buffering at 1000 and ready
                // at 3500 gives 2500.
                if (playbackStartTimestamp < 0) {
                    playbackStartTimestamp = UtilityFunctions.toEpochSeconds(System.currentTimeMillis());
                    // Live tests run for the configured length, while other tests use the media's
                    // own duration.
                    durationMs = isLive ? playbackLengthMs : (int) player.getDuration();
                    startStallDetector(stallDetector);

                    initialBufferInterval = (int) (eventTime.realtimeMs - bufferTimeA);
                    bufferTimeC = eventTime.realtimeMs;

                    if (isLive) {
                        // isDefault true removes only the period offset, so this captures the
                        // absolute start that later positions are measured from.
                        relativeStartMs = adjustPosition(true, relativeStartMs, eventTime.eventPlaybackPositionMs, eventTime);
                    }
                }

                // Closes an open stall. Example: startupTime 3000 and READY at 4200 record a 1200
                // ms event. Then the stall fields go back to their unset values.
                if (startupTime > 0) {
                    BufferingEvent newEvent = new BufferingEvent(UtilityFunctions.toEpochSeconds(stallStartTime),
                            (int) (eventTime.realtimeMs - startupTime),
                            sizeA
                    );

                    eventList.add(newEvent);
                    startupTime = 0;
                    sizeA = QosDefaults.getMinSentinel();
                    stallStartTime = QosDefaults.getHalfMinSentinel();
                }
                break;
        }
    }

    /**
     * Every sample feeds the open representation, but only the first sample after a pending
     * request becomes the estimate, converted to kbps; for example, 2500000 becomes 2500.0.
     */
    private void onBandwidthSample(long bitrate) {
        if (bitrateEstimatePending) {
            bitrateEstimatePending = false;
            bitrateEstimateKbps = bitrate / 1000.0;
        }

        if (currentRepresentation != null) {
            currentRepresentation.addSample(bitrate);
        }
    }

    /**
     * && binds tighter than ||: the event is skipped once the cap is passed, or when the track is
     * not video and the test is not in videoOnly mode. In videoOnly mode, failures on any track
     * type are recorded.
     */
    private void onLoadErrorHandled(AnalyticsListener.EventTime eventTime, Object loadEventInfo, Object mediaLoadData, IOException error, boolean wasCanceled) {
        int trackType = getTrackType(mediaLoadData);

        if (retryCount > maxRetries || trackType != C.TRACK_TYPE_VIDEO && !videoOnly) {
            return;
        }

        retryCount++;
        errorEvents.add(new ErrorEvent(UtilityFunctions.toEpochSeconds(System.currentTimeMillis()), ioErrorType));
    }

    /**
     * Both version branches read the top-level MediaLoadData; 2.19.1 has no nested one.
     */
    private int getTrackType(Object mediaLoadData) {
        int trackType = -1;

        if (exoVersion == ExoVersion.exoV211.getValue()) {
            MediaLoadData mediaData = (MediaLoadData) mediaLoadData;
            trackType = mediaData.trackType;
        } else if (exoVersion >= ExoVersion.exoV212.getValue()) {
            MediaLoadData mediaData = (MediaLoadData) mediaLoadData;
            trackType = mediaData.trackType;
        }

        return trackType;
    }

    /**
     * Same filter and cap as onLoadErrorHandled, and it shares retryCount with it, so
     * cancellations and errors use up one common limit.
     */
    private void onLoadCanceledHandled(AnalyticsListener.EventTime eventTime, Object loadEventInfo, Object mediaLoadData) {
        int trackType = getTrackType(mediaLoadData);

        if (retryCount > maxRetries || trackType != C.TRACK_TYPE_VIDEO && !videoOnly) {
            return;
        }

        retryCount++;
        errorEvents.add(new ErrorEvent(UtilityFunctions.toEpochSeconds(System.currentTimeMillis()), cancelledErrorType));
    }

    /**
     * Reads the load fields, keeps only accepted loads, counts them, adds their bytes and media
     * duration to the open representation, and resolves the host the first time a representation's
     * segment count reads 1.
     */
    private void onLoadCompletedHandled(AnalyticsListener.EventTime eventTime, Object loadEventInfo, Object mediaLoadData) {
        Format lTrackFormat = null;
        int lTrackType = 0;
        long lMediaStartTimeMs = -1;
        int lDataType = 0;
        long lBytesLoaded = 0;
        long lMediaEndTimeMs = 0;
        DataSpec lDataSpec = null;
        if (exoVersion == ExoVersion.exoV211.getValue()) {
            //use LoadEventInfo
            MediaLoadData mediaData = (MediaLoadData) mediaLoadData;
            lTrackFormat = mediaData.trackFormat;
            lTrackType = mediaData.trackType;
            lMediaStartTimeMs = mediaData.mediaStartTimeMs;
            lDataType = mediaData.dataType;
            LoadEventInfo loadEventInfoX = (LoadEventInfo) loadEventInfo;
            lBytesLoaded = loadEventInfoX.bytesLoaded;
            lDataSpec = loadEventInfoX.dataSpec;
            lMediaEndTimeMs = mediaData.mediaEndTimeMs;
        } else if (exoVersion >= ExoVersion.exoV212.getValue()) {
            //use LoadEventInfo
            MediaLoadData mediaData = (MediaLoadData) mediaLoadData;
            lTrackFormat = mediaData.trackFormat;
            lTrackType = mediaData.trackType;
            lMediaStartTimeMs = mediaData.mediaStartTimeMs;
            lDataType = mediaData.dataType;
            LoadEventInfo loadEventInfoX = (LoadEventInfo) loadEventInfo;
            lBytesLoaded = loadEventInfoX.bytesLoaded;
            lDataSpec = loadEventInfoX.dataSpec;
            lMediaEndTimeMs = mediaData.mediaEndTimeMs;
        }

        // A load is kept when it has a format and a non-negative start, and either it is video
        // media data or the test is videoOnly and the format has a positive width. Example: an
        // audio load in a DASH test (videoOnly false) is dropped.
        if (lTrackFormat == null ||
                lMediaStartTimeMs < 0 ||
                (lTrackType != C.TRACK_TYPE_VIDEO || lDataType != C.DATA_TYPE_MEDIA) &&
                        (!videoOnly || lTrackFormat.width <= 0)) {
            return;
        }

        // Requests the next bandwidth sample as the estimate while the stored estimate is
        // negative.
        if (bitrateEstimateKbps < 0) {
            bitrateEstimatePending = true;
        }

        if (loadCount < 0) {
            loadCount = 0;
        }

        loadCount++;

        if (currentRepresentation != null) {
            // Media time covered by this load is end minus start, for example 14000 - 10000 = 4000
            // ms.
            currentRepresentation.addTransferStats(lTrackFormat, lBytesLoaded, lMediaEndTimeMs - lMediaStartTimeMs);
            currentRepresentation.updateEndOffset(lMediaStartTimeMs, lTrackFormat);

            if (currentRepresentation.getSegmentCount() == 1) {
                final DataSpec dataSpec = lDataSpec;
                // InetAddress.getByName may block on a network lookup, so it runs on its own
                // thread instead of the callback thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any exception, such as a host that does not resolve, leaves
                            // hostEntries unchanged.
                            HostEntry entry = new HostEntry(UtilityFunctions.toEpochSeconds(System.currentTimeMillis()),
                                    dataSpec.uri.getHost(),
                                    InetAddress.getByName(dataSpec.uri.getHost()).getHostAddress()
                            );

                            synchronized (hostEntries) {
                                // Skips an entry whose address matches the last stored one:
                                // addresses A, A, B give two entries, and A, B, A give three.
                                if (hostEntries.size() == 0 || !hostEntries.get(hostEntries.size() - 1).ipAddress.equals(entry.ipAddress)) {
                                    hostEntries.add(entry);
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Uses the same acceptance filter as onLoadCompletedHandled, so starts and completions count
     * the same loads.
     */
    private void onLoadStartedHandled(AnalyticsListener.EventTime eventTime, Object loadEventInfo, Object mediaLoadData) {

        Format lTrackFormat = null;
        int lTrackType = 0;
        long lMediaStartTimeMs = -1;
        int lDataType = 0;
        if (exoVersion == ExoVersion.exoV211.getValue()) {
            //use LoadEventInfo
            MediaLoadData mediaData = (MediaLoadData) mediaLoadData;
            lTrackFormat = mediaData.trackFormat;
            lTrackType = mediaData.trackType;
            lMediaStartTimeMs = mediaData.mediaStartTimeMs;
            lDataType = mediaData.dataType;
        } else if (exoVersion >= ExoVersion.exoV212.getValue()) {
            //use LoadEventInfo
            MediaLoadData mediaData = (MediaLoadData) mediaLoadData;
            lTrackFormat = mediaData.trackFormat;
            lTrackType = mediaData.trackType;
            lMediaStartTimeMs = mediaData.mediaStartTimeMs;
            lDataType = mediaData.dataType;
        }

        if (lTrackFormat == null ||
                lMediaStartTimeMs < 0 ||
                (lTrackType != C.TRACK_TYPE_VIDEO || lDataType != C.DATA_TYPE_MEDIA) &&
                        (!videoOnly || lTrackFormat.width <= 0)) {
            return;
        }

        // The first accepted load opens a representation and fixes lastMediaStart, which later
        // representations reuse.
        if (currentRepresentation == null) {
            lastMediaStart = lMediaStartTimeMs;
            currentRepresentation = new TrackLoadStats(UtilityFunctions.toEpochSeconds(System.currentTimeMillis()), lTrackFormat, lMediaStartTimeMs, lastMediaStart);
        } else if (!currentRepresentation.matchesFormat(lTrackFormat.bitrate, (int) lTrackFormat.frameRate, lTrackFormat.width, lTrackFormat.height, lTrackFormat.codecs)) {
            // A change in bitrate, frame rate, size or codecs closes the open representation and
            // starts a new one.
            representations.add(currentRepresentation);
            currentRepresentation = new TrackLoadStats(UtilityFunctions.toEpochSeconds(System.currentTimeMillis()), lTrackFormat, lMediaStartTimeMs, lastMediaStart);
        }

        // Counted for every accepted start, including the one that opened the representation, so
        // the first completed load sees a count of 1.
        currentRepresentation.incrementSegmentCount(lTrackFormat);
    }

    /**
     * Here the filter differs from the load handlers: video formats pass whatever their start
     * time, and other tracks pass only in videoOnly mode, with a positive width and a non-negative
     * start.
     */
    private void onDownstreamFormatHandled(AnalyticsListener.EventTime eventTime, Object mediaLoadData) {

        Format lTrackFormat = null;
        int lTrackType = 0;
        long lMediaStartTimeMs = -1;
        if (exoVersion == ExoVersion.exoV211.getValue()) {
            MediaLoadData mediaData = (MediaLoadData) mediaLoadData;
            lTrackFormat = mediaData.trackFormat;
            lTrackType = mediaData.trackType;
            lMediaStartTimeMs = mediaData.mediaStartTimeMs;
        } else if (exoVersion >= ExoVersion.exoV212.getValue()) {
            MediaLoadData mediaData = (MediaLoadData) mediaLoadData;
            lTrackFormat = mediaData.trackFormat;
            lTrackType = mediaData.trackType;
            lMediaStartTimeMs = mediaData.mediaStartTimeMs;
        }

        if (lTrackFormat == null ||
                lTrackType != C.TRACK_TYPE_VIDEO && !(videoOnly && lTrackFormat.width > 0 && lMediaStartTimeMs >= 0)) {
            return;
        }

        LogManager.log(LogLevel.DEBUG.code,"TTQoSVideoPlayer","onDownstreamFormatChanged: " + lTrackFormat.toString(), null);

        // The position where the new format starts both closes the previous segment and opens the
        // new one, so consecutive segments share a boundary.
        long newPos = adjustPosition(false, relativeStartMs, eventTime.eventPlaybackPositionMs, eventTime);

        if (segments.size() > 0) {
            segments.get(segments.size() - 1).setPlaybackOffset(newPos);
        }

        segments.add(new PlaybackMetrics(UtilityFunctions.toEpochSeconds(System.currentTimeMillis()), newPos, lTrackFormat.codecs, lTrackFormat.bitrate, (int) lTrackFormat.frameRate, lTrackFormat.width, lTrackFormat.height));
    }

    /**
     * Forwards each player callback to the matching handler method. startPlayback subclasses it to
     * add an onPlayerError matching the detected version.
     */
    private class AnalyticsListenerAdapter implements AnalyticsListener {

        private AnalyticsListenerAdapter() {
        }

        public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
            onBandwidthSample(bitrateEstimate);
        }

        public void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {
            // Only 2.11 lacks onPlaybackStateChanged; newer releases deliver both callbacks.
            if (exoVersion == ExoVersion.exoV211.getValue()) {
                QoSVideoPlayer2.this.handlePlaybackState(eventTime, playbackState);
            }
        }

        public void onPlaybackStateChanged(EventTime eventTime, int playbackState) {
            handlePlaybackState(eventTime, playbackState);
        }


        public void onDownstreamFormatChanged(EventTime eventTime, MediaLoadData mediaLoadData) {
            onDownstreamFormatHandled(eventTime, mediaLoadData);
        }


        public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            onLoadStartedHandled(eventTime, loadEventInfo, mediaLoadData);
        }

        public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            onLoadCompletedHandled(eventTime, loadEventInfo, mediaLoadData);
        }


        public void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            onLoadCanceledHandled(eventTime, loadEventInfo, mediaLoadData);
        }

        public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            onLoadErrorHandled(eventTime, loadEventInfo, mediaLoadData, error, wasCanceled);
        }
    }

    /**
     * Order: take the byte baseline, build the player, pick a media source, attach the
     * version-specific listener, then prepare. Any Exception or Error on the way sets
     * UNKNOWN_STATUS and shuts down.
     */
    @Override
    void startPlayback() {
        try {
            // Baseline for the byte difference computed at IDLE/ENDED.
            startBytes = Measurement.getTrafficBytes(true, trafficTag, appUid);

            MediaSource mediaSource;
            // The custom selector and meter are applied only from exoV214 onwards, and only when
            // both a config and a meter exist; all other cases use the builder defaults.
            if (exoVersion >= ExoVersion.exoV214.getValue()) {
                TrackSelectionConfig config = exoplayerDefaults;

                if (config == null) {
                    player = new SimpleExoPlayer.Builder(context)
                            .build();
                } else {
                    AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory = createAdaptiveFactory(config);
                    DefaultTrackSelector trackSelector = createTrackSelector(context, adaptiveTrackSelectionFactory);

                    BandwidthMeter bandwidthMeter = createBandwidthMeter();

                    if (bandwidthMeter != null) {
                        player = new SimpleExoPlayer.Builder(context)
                                .setTrackSelector(trackSelector)
                                .setBandwidthMeter(bandwidthMeter)
                                .build();
                    } else {
                        player = new SimpleExoPlayer.Builder(context)
                                .build();
                    }
                }
            } else {
                player = new SimpleExoPlayer.Builder(context).build();
            }

            // Playback is muted; the test only measures delivery.
            player.setVolume(0);

            // Text containing an XML declaration is parsed as an inline DASH manifest. Anything
            // else is treated as a URI: a DASH source if videoOnly is false, an HLS source
            // otherwise.
            if (manifest.contains("xml version=\"")) {
                mediaSource = createManifestSource(context, manifest);
            } else if (!videoOnly) {
                mediaSource = createMediaSource(context, Uri.parse(manifest), exoVersion >= ExoVersion.exoV212.getValue());
            } else {
                mediaSource = HlsMediaSourceFactory.createHlsSource(context, Uri.parse(manifest), exoVersion >= ExoVersion.exoV212.getValue());
            }

            LogManager.log(LogLevel.DEBUG.code, "TTQoSVideoPlayer", "MANIFEST: " + manifest, null);

            // A null source, which createManifestSource returns on a parse failure, ends the test
            // as MEDIA_INVALID_STATE without preparing.
            if (mediaSource == null) {
                player = null;
                state = TestStatus.MEDIA_INVALID_STATE.getValue();
                shutdownPlayer();
                return;
            }

            // The onPlayerError signature depends on the level: levels below exoV215 take
            // ExoPlaybackException, and exoV215 takes PlaybackException.
            if (exoVersion == ExoVersion.exoV211.getValue()) { // support Exoplayer version 2.11
                analyticsListener = new AnalyticsListenerAdapter() {
                    public void onPlayerError(EventTime eventTime, ExoPlaybackException error) {
                        // Throws on a null error before the state is changed.
                        Objects.requireNonNull(error);
                        state = TestStatus.RENDERER_ERROR.getValue();
                    }
                };
            } else if (exoVersion >= ExoVersion.exoV212.getValue() && exoVersion < ExoVersion.exoV215.getValue()) { // Supporting Exoplayer version 2.12 - 2.14
                analyticsListener = (new AnalyticsListenerAdapter() {
                    public void onPlayerError(EventTime eventTime, ExoPlaybackException error) {
                        Objects.requireNonNull(error);
                        state = TestStatus.RENDERER_ERROR.getValue();
                    }
                });
            } else if (exoVersion >= ExoVersion.exoV215.getValue()) { // Supporting Exoplayer version 2.15 and newer
                analyticsListener = new AnalyticsListenerAdapter() {
                    public void onPlayerError(EventTime eventTime, PlaybackException error) {
                        // maps PlaybackException error codes to test states
                        int errorCode = error.errorCode;
                        // Codes are tested in order and any unmatched code becomes ERROR.
                        // Examples: 3002 falls in the first range and gives RENDERER_ERROR, 2002
                        // gives REMOTE_CONNECTION_FAILURE, and 7000 gives ERROR.
                        if (errorCode == 2007 || errorCode == 2008) {
                            state = TestStatus.READ_EXCEPTION.getValue();
                        } else if (errorCode == 4001) {
                            state = TestStatus.RENDERER_ERROR.getValue();
                        } else if (errorCode == 5001 || errorCode == 5002) {
                            state = TestStatus.EXOPLAYER_AUDIO_ERROR.getValue();
                        } else if (errorCode == 1002) {
                            state = TestStatus.EXOPLAYER_BEHIND_WINDOW.getValue();
                        } else if (errorCode == 1003) {
                            state = TestStatus.EXOPLAYER_TIMEOUT.getValue();
                        } else if (errorCode == 1004) {
                            state = TestStatus.API_RUNTIME_ERROR.getValue();
                        } else if (errorCode == 2000 || errorCode == 2003 || errorCode == 2004 || errorCode == 2005) {
                            state = TestStatus.READ_EXCEPTION.getValue();
                        } else if (errorCode == 2001 || errorCode == 2002) {
                            state = TestStatus.REMOTE_CONNECTION_FAILURE.getValue();
                        } else if (errorCode >= 3001 && errorCode <= 3004
                                || errorCode >= 4003 && errorCode <= 4005) {
                            state = TestStatus.RENDERER_ERROR.getValue();
                        } else if (errorCode >= 6000 && errorCode <= 6008) {
                            state = TestStatus.EXOPLAYER_DRM_ERROR.getValue();
                        } else {
                            state = TestStatus.ERROR.getValue();
                        }
                    }
                };
            }

            // The listener is attached before prepare, so the first BUFFERING event reaches
            // handlePlaybackState and sets bufferTimeA.
            player.setPlayWhenReady(true);
            player.addAnalyticsListener(analyticsListener);
            player.prepare(mediaSource);
        } catch (Exception | Error ex) {
            // Catching Error as well covers linkage errors raised when a called library member is
            // absent at run time.
            Logger.error("TTQoSVideoPlayer", "Video ABR Test Init Error - " + ex.getLocalizedMessage(), ex);
            state = TestStatus.UNKNOWN_STATUS.getValue();
            shutdownPlayer();
        }
    }

    /**
     * Ends the test at once. shutdownPlayer removes the analytics listener before release, so the
     * IDLE/ENDED summary in handlePlaybackState does not run on this path.
     */
    @Override
    void stopPlayback() {
        LogManager.log(LogLevel.DEBUG.code,"TTQoSVideoPlayer","stopVideoTestAbruptly", null);
        stopStallDetector(stallDetector);
        shutdownPlayer();
    }

    /**
     * Stops a live test instead of seeking. It returns true only when live, the player exists and
     * position is above both 0 and playbackLengthMs. Example with playbackLengthMs 30000: position
     * 25000 returns false, and position 31000 stops the player when the time check below also
     * passes.
     */
    @Override
    boolean seekTo(long position) {
        if (!isLive || position <= 0 || position <= playbackLengthMs || player == null) {
            return false;
        }

        // From exoV212 onwards the stop also waits until at least playbackLengthMs has passed
        // since the first READY; bufferTimeC comes from an event's realtimeMs.
        if (exoVersion >= ExoVersion.exoV212.getValue() && (SystemClock.elapsedRealtime() - bufferTimeC) < playbackLengthMs) {
            return false;
        }

        // The detector is disarmed and the position kept before stopping, because stop()
        // drives the player to IDLE. That IDLE handling then closes the last segment at
        // stopPosition.
        stallDetectorActive = false;
        stopPosition = position;
        player.stop();

        return true;
    }

    /**
     * Polls every 500 ms through stallHandler while stallDetectorActive is set and the player
     * exists. It passes the relative position to checkStall, stores it as lastPosition, and
     * reschedules unless seekTo stopped the player. An exception removes pending callbacks and
     * ends the polling.
     */
    private Runnable stallDetector = new Runnable() {
        @Override
        public void run() {
            if (player == null || !stallDetectorActive) return;

            try {
                // A null event time makes adjustPosition read the player's current timeline and
                // period.
                long position = adjustPosition(false, relativeStartMs, player.getCurrentPosition(), null);

                checkStall(position);
                lastPosition = position;

                // A true return means the player was stopped, so the loop is not rescheduled.
                if (!seekTo(lastPosition)) {
                    stallHandler.postDelayed(this, 500);
                }
            } catch (Exception ex) {
                stallHandler.removeCallbacks(this);
                LogManager.log(LogLevel.WARNING.code,"TTQoSVideoPlayer","Ex in stall detector.", ex);
            }
        }
    };

    /**
     * Prints "[durationMs,link,type,cookie]". A null or pattern-matching link prints as the min
     * sentinel text. A null cookie prints as the half-min sentinel text, while a pattern-matching
     * cookie prints as the min sentinel text, so the two cases stay distinct.
     */
    @Override
    String getPlayerName() {
        String lLink = QosDefaults.getMinSentinelText();
        if (link != null && !link.matches(QosDefaults.BRACKET_PATTERN)) {
            lLink = link;
        }

        String lCookie = QosDefaults.getHalfMinSentinelText();
        if (cookie != null) {
            lCookie = QosDefaults.getMinSentinelText();

            if (!cookie.matches(QosDefaults.BRACKET_PATTERN)) {
                lCookie = cookie;
            }
        }

        return String.format(Locale.ENGLISH, "[%d,%s,%d,%s]",
                durationMs,
                lLink,
                type,
                lCookie
        );
    }

    /**
     * In kbps; stays at the sentinel if no accepted load was followed by a bandwidth sample.
     */
    double getBitrateEstimate() {
        return bitrateEstimateKbps;
    }

    /**
     * Locks the list because lookup threads started during loading may still be appending.
     */
    String getHostsSummary() {
        synchronized (hostEntries) {
            return UtilityFunctions.listToStringNullable(hostEntries);
        }
    }

    int getLoadCount() {
        return loadCount;
    }

    /**
     * Number of recorded format changes, not the number of loads.
     */
    int getSegmentCount() {
        return segments.size();
    }

    /**
     * Meaningful only after the IDLE/ENDED summary has run; until then it holds the sentinel.
     */
    int getQualityDropCount() {
        return qualityDropCount;
    }

    String getErrorsSummary() {
        return UtilityFunctions.listToStringNullable(errorEvents);
    }

    int getErrorEventCount() {
        return errorEvents.size();
    }

    String getSegmentsSummary() {
        return UtilityFunctions.listToStringNullable(segments);
    }


}
