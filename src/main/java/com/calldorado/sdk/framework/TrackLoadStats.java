/*
 * Accumulates loading statistics for one media format in an ExoPlayer session. The format's codec,
 * bitrate, frame rate and size are captured once, and the offset, segment and transfer updates
 * take effect only when the passed Format matches them. Offsets are stored relative to the initial
 * playback position. Counters start at the min sentinel and become 0 on the first matching update,
 * so "no data" is distinguishable from zero. Samples are recorded without any format check.
 */
package com.calldorado.sdk.framework;

import com.google.android.exoplayer2.Format;

import java.util.ArrayList;
import java.util.List;

class TrackLoadStats {
    private final long loadStartTimestamp;
    private final String codecs;
    private final int bitrate;
    private final int frameRate;
    private final int width;
    private final int height;
    private final long startOffset;
    private long endOffset;
    private int segmentCount = QosDefaults.getMinSentinel();
    private int durationTotal = QosDefaults.getMinSentinel();
    private int bytesTotal = QosDefaults.getMinSentinel();
    private long initialPlaybackPosition;
    private List<Long> samples = new ArrayList<>();

    TrackLoadStats(long loadStartTimestamp, Format format, long startOffset, long initialPlaybackPosition) {
        this.initialPlaybackPosition = initialPlaybackPosition;
        this.loadStartTimestamp = loadStartTimestamp;
        this.codecs = format.codecs;
        this.bitrate = format.bitrate;
        // The frame rate is truncated, so 29.97 becomes 29. The update methods cast the same way,
        // so comparisons stay consistent.
        this.frameRate = (int) format.frameRate;
        this.width = format.width;
        this.height = format.height;
        // Example: a start offset of 12,000 with an initial position of 2,000 is stored as 10,000;
        // endOffset starts there too.
        this.startOffset = startOffset - initialPlaybackPosition;
        this.endOffset = this.startOffset;
    }

    boolean matchesFormat(int bitrate, int frameRate, int width, int height, String codecs) {
        return this.bitrate == bitrate && this.frameRate == frameRate
                && this.width == width && this.height == height
                && (this.codecs == null ? codecs == null : this.codecs.equals(codecs));
    }

    void updateEndOffset(long startOffset, Format format) {
        if (this.matchesFormat(format.bitrate, (int) format.frameRate,
                format.width, format.height, format.codecs)) {
            // Moves only the end of the range, in the same relative units as startOffset.
            this.endOffset = startOffset - this.initialPlaybackPosition;
        }
    }

    void incrementSegmentCount( Format format) {
        if (this.matchesFormat(format.bitrate, (int) format.frameRate,
                format.width, format.height, format.codecs)) {
            // The first matching call turns the sentinel into 1.
            this.segmentCount = this.segmentCount < 0 ? 0 : this.segmentCount;
            this.segmentCount++;
        }
    }

    void addTransferStats(Format format, long bytesTransferred, long duration) {
        if (this.matchesFormat(format.bitrate, (int) format.frameRate,
                format.width, format.height, format.codecs)) {
            // Each total is lifted from the sentinel to 0 before its first addition.
            this.durationTotal = this.durationTotal < 0 ? 0 : this.durationTotal;
            this.durationTotal += duration;
            this.bytesTotal = this .bytesTotal < 0 ? 0 : this.bytesTotal;
            this.bytesTotal += bytesTransferred;
        }
    }

    /**
     * Appended for every call, regardless of format.
     */
    void addSample(long bytesTransferred) {
        samples.add (bytesTransferred);
    }

    /**
     * Returns the live list, so changes made by the caller affect this object.
     */
    List<Long> getSamples() {
        return samples;
    }
    long getLoadStartTimestamp() {
        return loadStartTimestamp;
    }

    int getSegmentCount() {
        return segmentCount;
    }

    int getDurationTotal() {
        return durationTotal;
    }

    int getBytesTotal() {
        return bytesTotal;
    }

    long getEndOffset() {
        return endOffset;
    }

    long getStartOffset() {
        return startOffset;
    }
}
