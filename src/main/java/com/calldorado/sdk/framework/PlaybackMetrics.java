package com.calldorado.sdk.framework;

import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Aggregates the segment stats for playback that starts at roughPlaybackPosition. toString renders
 * them as a 15-field bracketed list.
 */
class PlaybackMetrics {

    private final long playbackStartTimestamp;
    private final long roughPlaybackPosition;
    private final int lookaheadMs = 500; // using 500ms as the lookahead limit
    private final String codec;
    private final int manifestBitrate;
    private final int framerate;
    private final int width;
    private final int height;
    private final List<Long> bitrateSamples = new ArrayList<>();
    /**
     * The `< 0` checks in addSegments treat any negative value as unset. Counters are reset to 0
     * before the first add.
     */
    private long firstSegmentTimestamp = QosDefaults.getMinSentinel();
    private long playbackStartTime = QosDefaults.getMinSentinel();
    private long firstSegmentStamp = QosDefaults.getMinSentinel();
    private int segmentBytes = QosDefaults.getMinSentinel();
    private int frameCount = QosDefaults.getMinSentinel();
    private double averageSeconds = QosDefaults.getMinSentinel();
    private double minSeconds = QosDefaults.getMinSentinel();
    private double maxSeconds = QosDefaults.getMinSentinel();
    private int downloadBytes = QosDefaults.getMinSentinel();
    private int durationPlayed = QosDefaults.getMinSentinel();
    private int playbackOffset = QosDefaults.getMinSentinel();
    private boolean isInitial = true;

    PlaybackMetrics(long playbackStartTimestamp, long roughPlaybackPosition, String codec, int manifestBitrate, int framerate, int width, int height) {
        this.playbackStartTimestamp = playbackStartTimestamp;
        this.roughPlaybackPosition = roughPlaybackPosition;
        this.codec = codec;
        this.manifestBitrate = manifestBitrate;
        this.framerate = framerate;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the first codec in the list whose MIME type is video, or the min sentinel text if
     * none is.
     */
    private String pickVideoCodec(String codecs) {
        String videoCodec = QosDefaults.getMinSentinelText();
        for (String c : Util.splitCodecs(codecs)) {
            String mimeType = MimeTypes.getMediaMimeType(c);
            if (mimeType != null && MimeTypes.isVideo(mimeType)) {
                videoCodec = c;
                break;
            }
        }
        return videoCodec;
    }

    /**
     * Samples are divided by 1000. For example, samples 2000 and 4000 give avg 3.0, min 2.0 and
     * max 4.0. With no samples, the sentinels stay. The sort reorders bitrateSamples in place.
     */
    private void computeStats() {
        // if we have received samples, compute stats
        if (bitrateSamples.size() > 0) {
            // sort all bitrate samples
            Collections.sort(bitrateSamples);
            long total = 0;
            for (Long i : bitrateSamples) {
                total += i;
            }
            // calculate average bitrate (kbps)
            averageSeconds = (total / (double) bitrateSamples.size()) / 1000;
            // calculate the max bitrate (kbps)
            maxSeconds = bitrateSamples.get(bitrateSamples.size() - 1) / (double) 1000;
            // calculate the min bitrate (kbps)
            minSeconds = bitrateSamples.get(0) / (double) 1000;
        }
    }

    // returns true if this group of metrics have not yet received any segments
    boolean isInitial() {
        return isInitial;
    }

    // getter for manifestBitrate
    int getManifestBitrate() {
        return manifestBitrate;
    }

    // getter for durationPlayed
    int getDurationPlayed() {
        return durationPlayed;
    }

    // setter for durationPlayed (in ms)
    void setDurationPlayed(int durationPlayed) {
        this.durationPlayed = durationPlayed;
    }

    // set the current timestamp on the player
    void setPlaybackOffset(long currentPlayback) {
        // Stored relative to roughPlaybackPosition and truncated to int.
        playbackOffset = (int) (currentPlayback - roughPlaybackPosition);
    }

    // attach segments to this group of playback metrics
    void addSegments(List<TrackLoadStats> mediaSegments, boolean strictLookahead, long playbackStartTimestamp) {
        // go through each segment
        for (TrackLoadStats stats : mediaSegments) {
            // calculate the playback position limit
            long playbackLimit = roughPlaybackPosition + playbackOffset + lookaheadMs;
            // if the packet lookahead is strictly band by the playhead
            // then we check if the packet falls within the playhead time
            // else, we just check if the packet started after the playhead time
            if (((strictLookahead == false && stats.getEndOffset() > playbackLimit) || stats.getStartOffset() < roughPlaybackPosition) ||
                    !stats.matchesFormat(manifestBitrate, framerate, width, height, codec)) {
                continue;
            }
            // set the timestamp of the first segment
            if (firstSegmentTimestamp < 0) {
                // The first accepted segment fixes this timestamp and marks the metrics as no
                // longer initial.
                firstSegmentTimestamp = stats.getStartOffset();
                isInitial = false;
            }
            // for each bitrate sample in this segment, we add it to our master list
            bitrateSamples.addAll(stats.getSamples());
            // if the download sampled bytes are negative, reset the bytes
            if (downloadBytes < 0) {
                downloadBytes = 0;
            }
            // add up the total download bytes
            downloadBytes = downloadBytes + stats.getBytesTotal();
            // if frame count is negative, reset it
            if (frameCount < 0) {
                frameCount = 0;
            }
            // add up the total frame count
            frameCount = frameCount + stats.getDurationTotal();
            // if the segment bytes are negative, reset them
            if (segmentBytes < 0) {
                segmentBytes = 0;
            }
            // add up the sub-segment count to segmentBytes
            segmentBytes = segmentBytes + stats.getSegmentCount();
            // set the timestamp of the first download
            if (firstSegmentStamp < 0) {
                firstSegmentStamp = stats.getLoadStartTimestamp();
            }
        }
        // if the start of the video playback happens in this period then set the playback start timestamp
        // else, adjust the playback start timestamp
        if (playbackStartTimestamp >= this.playbackStartTimestamp) {
            this.playbackStartTime = playbackStartTimestamp;
        } else {
            long offset = (firstSegmentTimestamp - roughPlaybackPosition) / 1000L;
            if (offset >= 0) {
                if (this.playbackStartTime < 0) {
                    this.playbackStartTime = this.playbackStartTimestamp + offset;
                }
            }
        }
        // set the duration played
        this.durationPlayed = frameCount;
    }

    // the string representation of the metrics object
    @Override
    public String toString() {
        computeStats();
        String actualCodec = pickVideoCodec(codec);
        // A codec containing a bracket or comma is replaced, since it would break the bracketed
        // list.
        if (actualCodec != null && actualCodec.matches(QosDefaults.BRACKET_PATTERN)) {
            actualCodec = QosDefaults.getMinSentinelText();
        }
        // Locale.ENGLISH keeps '.' as the decimal mark. manifestBitrate is divided by 1000.0, so
        // 2500000 becomes 2500.0.
        return String.format(Locale.ENGLISH, "[%d,%d,%d,%d,%d,%s,%s,%s,%d,%s,%d,%s,%d,%d,%d]",
                firstSegmentStamp,
                playbackStartTime,
                firstSegmentTimestamp,
                segmentBytes,
                frameCount,
                averageSeconds,
                minSeconds,
                maxSeconds,
                downloadBytes,
                actualCodec,
                durationPlayed,
                manifestBitrate / 1000.0,
                framerate,
                width,
                height);
    }
}
