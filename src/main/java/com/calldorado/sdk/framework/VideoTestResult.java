/*
 * Holds the outcome of one video test as plain fields, each starting at a sentinel or empty-array
 * text from QosDefaults, with testStatus starting at the ERROR code. The constructor copies the
 * streaming-check flag and renders the test settings into testConfig once. Everything else is set
 * through the accessors; QosTestRunner.runVideoTest sets the timestamps, QoS row ids and quota
 * fields after the test returns.
 */
package com.calldorado.sdk.framework;

import java.util.Locale;

/**
 * Data structure to represent the results of a video test
 */
final class VideoTestResult {

    /**
     * The short form has four slots: a sentinel, the link, the type and the cookie. It is used
     * when the config needs a streaming check.
     */
    static final String FORMAT_SHORT = "[%d,%s,%d,%s]";
    /**
     * The long form has thirteen slots: eight sentinels (the first printed as a floating-point
     * number), then the link, the type, another sentinel, the identifier and the cookie.
     */
    static final String FORMAT_LONG = "[%f,%s,%d,%d,%s,%s,%s,%d,%s,%d,%d,%s,%s]";

    /**
     * True when the config needs a streaming check, which also selects the short testConfig form.
     */
    private boolean enabled = false;

    private int qosStartId = QosDefaults.getMinSentinel();
    private int qosEndId = QosDefaults.getMinSentinel();
    private long startTimestamp = QosDefaults.getMinSentinel();
    private long endTimestamp = QosDefaults.getMinSentinel();

    private int initialBufferInterval = QosDefaults.getMinSentinel();
    private double initialEstimatedLinkSpeed = QosDefaults.getMinSentinel();
    private int bufferingInterval = QosDefaults.getMinSentinel();
    private int firstFrameInterval = QosDefaults.getMinSentinel();
    private int initializationInterval = QosDefaults.getMinSentinel();
    private long playbackStartTimestamp = QosDefaults.getMinSentinel();
    private int playbackDuration = QosDefaults.getMinSentinel();
    private int testDuration = QosDefaults.getMinSentinel();
    private int bufferingCount = QosDefaults.getMinSentinel();
    private int bufferUnderrunCount = QosDefaults.getMinSentinel();


    private long bytesTransferred = QosDefaults.getMinSentinel();
    private int stallCount = QosDefaults.getMinSentinel();
    private int mediaSegmentCount = QosDefaults.getMinSentinel();
    private int codeSegmentCount = QosDefaults.getMinSentinel();

    private int qualityDowngradeCount = QosDefaults.getMinSentinel();
    private int streamErrorCount = QosDefaults.getMinSentinel();
    private String streamErrors = QosDefaults.getEmptyArrayText();

    private String bufferUnderrunEvents = QosDefaults.getEmptyArrayText();
    private double observedBitrate = QosDefaults.getMinSentinel();

    private String playbackErrors = QosDefaults.getEmptyArrayText();

    private String testServer = QosDefaults.buildJsonArray(2, QosDefaults.getHalfMinSentinelText());

    private String videoServers = QosDefaults.getEmptyArrayText();

    /**
     * Null only until buildTestConfig fills it in the constructor; setTestConfig can replace it
     * later.
     */
    private String testConfig = null;

    /**
     * Starts as the ERROR code, so a result whose status is never set reports an error.
     */
    private int testStatus = TestStatus.ERROR.getCode();

    /**
     * These fields are filled after the run: total and remaining for the cellular quota, its start
     * time, and the Wi-Fi pair below.
     */
    private long videoTotalQuota = QosDefaults.getMinSentinel();
    private long videoRemainingQuota = QosDefaults.getMinSentinel();
    private long videoQuotaStart = QosDefaults.getMinSentinel();

    private long videoWifiTotalQuota = QosDefaults.getMinSentinel();
    private long videoWifiRemainingQuota = QosDefaults.getMinSentinel();

    //code segments
    private String videoCodeSegment = QosDefaults.getEmptyArrayText();

    //ExoPlayer Defaults
    private String exoplayerDefaultsSet = QosDefaults.getEmptyArrayText();


    /**
     * The config must be non-null, because it is read at once here and in buildTestConfig.
     */
    VideoTestResult(VideoTestConfig videoConfig) {
        enabled = videoConfig.needsStreamingCheck();
        buildTestConfig(videoConfig);
    }

    // Values containing brackets or commas are replaced by sentinels so the bracketed list stays parseable
    private void buildTestConfig(VideoTestConfig config) {
        // A null link also becomes the minimum sentinel text.
        String link =  QosDefaults.getMinSentinelText();
        if (config.getLink() != null) {
            if (!config.getLink().matches(QosDefaults.BRACKET_PATTERN)) {
                link = config.getLink();
            }
        }
        // The cookie has three outcomes: when absent it is the half-minimum sentinel text, when
        // present but matching the pattern it is the minimum sentinel text, and otherwise it is
        // the cookie itself.
        String cookie =  QosDefaults.getHalfMinSentinelText();
        if (config.getCookie() != null) {
            cookie =  QosDefaults.getMinSentinelText();
            if (!config.getCookie().matches(QosDefaults.BRACKET_PATTERN)) {
                cookie = config.getCookie();
            }
        }

        if (config.needsStreamingCheck()) {
            testConfig = String.format(
                    Locale.ENGLISH, FORMAT_SHORT,
                    QosDefaults.getMinSentinel(),
                    link,
                    config.getType(),
                    cookie
            );

        } else {

            // The identifier appears only in the long form and follows the same rule as the link.
            String identifier =  QosDefaults.getMinSentinelText();
            if (config.getIdentifier() != null) {
                if (!config.getIdentifier().matches(QosDefaults.BRACKET_PATTERN)) {
                    identifier = config.getIdentifier();
                }
            }
            testConfig = String.format(
                    Locale.ENGLISH, FORMAT_LONG,
                    (double) QosDefaults.getMinSentinel(),
                    QosDefaults.getMinSentinel(),
                    QosDefaults.getMinSentinel(),
                    QosDefaults.getMinSentinel(),
                    QosDefaults.getMinSentinel(),
                    QosDefaults.getMinSentinel(),
                    QosDefaults.getMinSentinel(),
                    QosDefaults.getMinSentinel(),
                    link,
                    config.getType(),
                    QosDefaults.getMinSentinel(),
                    identifier,
                    cookie
            );


        }
    }

    boolean isEnabled() {
        return enabled;
    }

    int getQosStartId() {
        return qosStartId;
    }

    /**
     * runVideoTest sets this from the VideoStart QoS id, which it reads before the VideoEnd
     * insert.
     */
    void setQosStartId(int qosStartId) {
        this.qosStartId = qosStartId;
    }

    int getQosEndId() {
        return qosEndId;
    }

    /**
     * runVideoTest sets this from the VideoEnd QoS id, which it reads after that sample is
     * inserted.
     */
    void setQosEndId(int qosEndId) {
        this.qosEndId = qosEndId;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    /**
     * In epoch seconds; runVideoTest converts the value from milliseconds before calling this.
     */
    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    int getInitialBufferInterval() {
        return initialBufferInterval;
    }

    void setInitialBufferInterval(int initialBufferInterval) {
        this.initialBufferInterval = initialBufferInterval;
    }

    double getInitialEstimatedLinkSpeed() {
        return initialEstimatedLinkSpeed;
    }

    void setInitialEstimatedLinkSpeed(double initialEstimatedLinkSpeed) {
        this.initialEstimatedLinkSpeed = initialEstimatedLinkSpeed;
    }

    int getBufferingInterval() {
        return bufferingInterval;
    }

    void setBufferingInterval(int bufferingInterval) {
        this.bufferingInterval = bufferingInterval;
    }

    int getFirstFrameInterval() {
        return firstFrameInterval;
    }

    void setFirstFrameInterval(int firstFrameInterval) {
        this.firstFrameInterval = firstFrameInterval;
    }

    int getInitializationInterval() {
        return initializationInterval;
    }

    void setInitializationInterval(int initializationInterval) {
        this.initializationInterval = initializationInterval;
    }

    long getPlaybackStartTimestamp() {
        return playbackStartTimestamp;
    }

    void setPlaybackStartTimestamp(long playbackStartTimestamp) {
        this.playbackStartTimestamp = playbackStartTimestamp;
    }

    int getPlaybackDuration() {
        return playbackDuration;
    }

    void setPlaybackDuration(int playbackDuration) {
        this.playbackDuration = playbackDuration;
    }

    int getTestDuration() {
        return testDuration;
    }

    void setTestDuration(int testDuration) {
        this.testDuration = testDuration;
    }

    int getBufferingCount() {
        return bufferingCount;
    }

    void setBufferingCount(int bufferingCount) {
        this.bufferingCount = bufferingCount;
    }

    int getBufferUnderrunCount() {
        return bufferUnderrunCount;
    }

    void setBufferUnderrunCount(int bufferUnderrunCount) {
        this.bufferUnderrunCount = bufferUnderrunCount;
    }

    long getBytesTransferred() {
        return bytesTransferred;
    }

    void setBytesTransferred(long bytesTransferred) {
        this.bytesTransferred = bytesTransferred;
    }

    int getStallCount() {
        return stallCount;
    }

    void setStallCount(int stallCount) {
        this.stallCount = stallCount;
    }

    String getBufferUnderrunEvents() {
        return bufferUnderrunEvents;
    }

    void setBufferUnderrunEvents(String bufferUnderrunEvents) {
        this.bufferUnderrunEvents = bufferUnderrunEvents;
    }

    double getObservedBitrate() {
        return observedBitrate;
    }

    void setObservedBitrate(double observedBitrate) {
        this.observedBitrate = observedBitrate;
    }

    String getPlaybackErrors() {
        return playbackErrors;
    }

    void setPlaybackErrors(String playbackErrors) {
        this.playbackErrors = playbackErrors;
    }

    String getTestServer() {
        return testServer;
    }

    void setTestServer(String testServer) {
        this.testServer = testServer;
    }

    String getTestConfig() {
        return testConfig;
    }

    void setTestConfig(String testConfig) {
        this.testConfig = testConfig;
    }

    int getTestStatus() {
        return testStatus;
    }

    /**
     * Setting a status here is the only way to move off the initial ERROR code.
     */
    void setTestStatus(int testStatus) {
        this.testStatus = testStatus;
    }

    long getVideoTotalQuota() {
        return videoTotalQuota;
    }

    void setVideoTotalQuota(long videoTotalQuota) {
        this.videoTotalQuota = videoTotalQuota;
    }

    long getVideoRemainingQuota() {
        return videoRemainingQuota;
    }

    void setVideoRemainingQuota(long videoRemainingQuota) {
        this.videoRemainingQuota = videoRemainingQuota;
    }

    long getVideoQuotaStart() {
        return videoQuotaStart;
    }

    /**
     * In seconds; runVideoTest rounds the stored cellular quota start time with
     * roundToMinuteSeconds.
     */
    void setVideoQuotaStart(long videoQuotaStart) {
        this.videoQuotaStart = videoQuotaStart;
    }

    long getVideoWifiTotalQuota() {
        return videoWifiTotalQuota;
    }

    void setVideoWifiTotalQuota(long videoWifiTotalQuota) {
        this.videoWifiTotalQuota = videoWifiTotalQuota;
    }

    long getVideoWifiRemainingQuota() {
        return videoWifiRemainingQuota;
    }

    void setVideoWifiRemainingQuota(long videoWifiRemainingQuota) {
        this.videoWifiRemainingQuota = videoWifiRemainingQuota;
    }

    String getVideoCodeSegment() {
        return videoCodeSegment;
    }

    void setVideoCodeSegment(String videoCodeSegment) {
        this.videoCodeSegment = videoCodeSegment;
    }

    String getVideoServers() {
        return videoServers;
    }

    void setVideoServers(String videoServers) {
        this.videoServers = videoServers;
    }

    int getMediaSegmentCount() {
        return mediaSegmentCount;
    }

    void setMediaSegmentCount(int mediaSegmentCount) {
        this.mediaSegmentCount = mediaSegmentCount;
    }

    int getCodeSegmentCount() {
        return codeSegmentCount;
    }

    void setCodeSegmentCount(int codeSegmentCount) {
        this.codeSegmentCount = codeSegmentCount;
    }

    int getQualityDowngradeCount() {
        return qualityDowngradeCount;
    }

    void setQualityDowngradeCount(int qualityDowngradeCount) {
        this.qualityDowngradeCount = qualityDowngradeCount;
    }

    int getStreamErrorCount() {
        return streamErrorCount;
    }

    void setStreamErrorCount(int streamErrorCount) {
        this.streamErrorCount = streamErrorCount;
    }

    String getStreamErrors() {
        return streamErrors;
    }

    void setStreamErrors(String streamErrors) {
        this.streamErrors = streamErrors;
    }

    String getExoplayerDefaultsSet() {
        return exoplayerDefaultsSet;
    }

    void setExoplayerDefaultsSet(String exoplayerDefaultsSet) {
        this.exoplayerDefaultsSet = exoplayerDefaultsSet;
    }
}
