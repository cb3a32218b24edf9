/*
 * Base for video players that measure playback quality for one video test. The constructor copies
 * the stream type, link, playback length, cookie and track-selection defaults from a
 * VideoTestConfig and derives the traffic tag from the app uid. Subclasses supply start, stop,
 * seek and the player name and fill the shared measurement fields, which begin at sentinel values
 * from QosDefaults. Stall detection posts a caller-supplied runnable on a Handler bound to the
 * current thread's Looper, and checkStall counts each run of unchanged positions as one stall.
 */
package com.calldorado.sdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

abstract class QoSVideoPlayer {

    static final String TAG = "TTQoSVideoPlayer";

    // Type of stream
    final int type;
    // Link to the video stream
    final String link;
    // Duration of the playback in milliseconds
    final int playbackLengthMs;
    int appUid;
    int trafficTag;
    final PlayerListener listener;
    final String cookie;
    final TrackSelectionConfig exoplayerDefaults;
    int state = TestStatus.COMPLETED.getCode();
    int playbackDuration = QosDefaults.getHalfMinSentinel();
    int testDuration = QosDefaults.getHalfMinSentinel();
    long bufferTimeA = QosDefaults.getHalfMinSentinel();
    long bufferTimeB = QosDefaults.getHalfMinSentinel();
    long bufferTimeC = QosDefaults.getHalfMinSentinel();
    long playbackStartTimestamp = QosDefaults.getHalfMinSentinel();
    int stallCount = QosDefaults.getMinSentinel();
    long startupTime = 0;
    long sizeA = QosDefaults.getMinSentinel();
    int initialBufferInterval = QosDefaults.getHalfMinSentinel();
    long startBytes = 0;
    long endBytes = 0;
    long bytesTransferred = QosDefaults.getMinSentinel();
    long totalStallTime = QosDefaults.getMinSentinel();
    List<Object> eventList = new ArrayList<>();
    double averageBitrate = QosDefaults.getMinSentinel();
    String mimeType = QosDefaults.getMinSentinelText();
    int videoHeight = QosDefaults.getHalfMinSentinel();
    int videoWidth = QosDefaults.getHalfMinSentinel();
    String decoderName = QosDefaults.getMinSentinelText();
    String codecProfile = QosDefaults.getHalfMinSentinelText();
    String codecLevel = QosDefaults.getHalfMinSentinelText();
    int durationMs = QosDefaults.getHalfMinSentinel();
    int videoFrameRate = QosDefaults.getHalfMinSentinel();
    final Context context;
    Handler stallHandler = null;
    /**
     * Position seen at the previous stall check; checkStall only reads it, so the caller must
     * store the new position after each check for later comparisons to work.
     */
    long lastPosition = 0;
    long stallStartTime = QosDefaults.getMinSentinel();
    boolean isStalled = false;
    boolean errorOccurred = false;
    boolean stallDetectorActive = false;
    boolean playing = false;
    int bufferedPercent = 0;

    QoSVideoPlayer(Context context, VideoTestConfig videoConfig, PlayerListener listener) {
        this.listener = listener;
        this.context = context;
        this.type = videoConfig.getType();
        this.link = videoConfig.getLink();
        // The config gives seconds, so a playback length of 30 becomes 30000 ms.
        this.playbackLengthMs = videoConfig.getPlaybackLength() * 1000;
        this.cookie = videoConfig.getCookie();
        this.exoplayerDefaults = videoConfig.getExoplayerDefaults();
        configureTrafficTag(context);
    }

    private void configureTrafficTag(Context context) {
        this.appUid = UtilityFunctions.getAppUid(context);
        this.trafficTag = Measurement.getTrafficTag(this.appUid);
        // An appUid of 0 overrides the mapped traffic tag with 2.
        if (appUid == 0) {
            this.trafficTag = 2;
        }
    }

    abstract void startPlayback();
    abstract void stopPlayback();
    abstract boolean seekTo(long pos);
    abstract String getPlayerName();

    void startStallDetector(Runnable stallDetector) {
        stallDetectorActive = true;
        try {
            // Binds to the calling thread's Looper, so this must run on a thread that has one; the
            // runnable is posted once, and any exception is only logged, not thrown.
            stallHandler = new Handler(Looper.myLooper());
            stallHandler.post(stallDetector);
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Error initializing handler for SD.", e);
        }
    }

    void stopStallDetector(Runnable stallDetector) {
        stallDetectorActive = false;
        try {
            if (stallHandler != null) {
                // Only pending posts of this same runnable instance are removed, so pass the
                // instance that was given to startStallDetector.
                stallHandler.removeCallbacks(stallDetector);
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Error shutting down SD.", e);
        }
    }

    void checkStall(long currentPlaybackPosition) {
        // A stall begins when the position has not moved since the last check; position 0 is
        // excluded so the time before playback starts is not counted.
        if (lastPosition == currentPlaybackPosition && currentPlaybackPosition > 0) {
            if (!isStalled) {
                isStalled = true;
                // The count starts at the min sentinel, so it is reset to 0 before the first
                // increment.
                if (stallCount == QosDefaults.getMinSentinel()) {
                    stallCount = 0;
                }
                // Counted only on the transition into a stall: with positions 500, 500, 500, 900,
                // 900 checked in turn, the count rises once at the second 500 and again at the
                // second 900.
                stallCount += 1;
            }
        } else {
            if (isStalled){
                // Stall flag is raised as soon as stall is detected, this falls when stalling stops
                isStalled = false;
            }
        }

    }

    int getPlaybackDuration() {
        return this.playbackDuration;
    }

    int getTestDuration() {
        return this.testDuration;
    }

    int getEventCount() {
        // The event count is reported only when playbackStartTimestamp is positive. Otherwise the min
        // sentinel is returned.
        if (playbackStartTimestamp > 0) {
            return eventList.size();
        }
        return QosDefaults.getMinSentinel();
    }

    int getInitialBufferInterval() {
        return this.initialBufferInterval;
    }

    long getPlaybackStartTimestamp() {
        return playbackStartTimestamp;
    }

    long getBytesTransferred() {
        return this.bytesTransferred;
    }
    int getMaxEventCount() {
        // Returns whichever of stallCount and the event list size is larger; on a tie stallCount
        // is returned.
        if (stallCount < eventList.size()) {
            return this.eventList.size();
        }
        else {
            return this.stallCount;
        }
    }

    String getEventSummary() {
        return UtilityFunctions.listToStringNullable(eventList);
    }

    String getExoplayerDefaultsString() {
        // Without track-selection defaults, the text comes from QosDefaults.buildJsonArray called
        // with 15 and the half-min sentinel text.
        return exoplayerDefaults != null ? exoplayerDefaults.toString() :
                QosDefaults.buildJsonArray(
                        15,QosDefaults.getHalfMinSentinelText());
    }

    /**
     * Callback through which a player reports integer event codes.
     */
    interface PlayerListener {
        void onEvent(int event);
    }
}
