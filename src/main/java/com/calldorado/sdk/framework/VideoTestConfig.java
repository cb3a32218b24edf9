/*
 * Holds the settings of one video quality test and classifies its stream type. The constructor
 * stores the arguments as given, except that empty user agent and pattern strings become null.
 * getExoplayerDefaults converts the stored map into a TrackSelectionConfig whenever it is asked.
 * The static and instance predicates group the numeric type codes into streaming, HLS and
 * progressive sets, and computeHash sums a few numeric fields with the byte length of toString.
 */
package com.calldorado.sdk.framework;

import java.util.ArrayList;
import java.util.Map;

/**
 * Data structure holding the settings of a Video QoS test.
 */
class VideoTestConfig {

    /**
     * Numeric stream type codes; within this class only the predicate methods below group them.
     */
    static final int TYPE_0 = 0;
    static final int TYPE_1 = 1;
    static final int TYPE_2 = 2;
    static final int TYPE_3 = 3;
    static final int TYPE_4 = 4;
    static final int TYPE_5 = 5;
    static final int TYPE_6 = 6;
    static final int TYPE_7 = 7;
    static final int TYPE_8 = 8;
    static final int TYPE_9 = 9;
    static final int TYPE_10 = 10;
    static final int TYPE_11 = 11;
    static final int TYPE_12 = 12;
    static final int TYPE_13 = 13;

    private final int type;
    private final String link;
    private final int playbackLength;
    private final int timeout;
    private final long size;
    private final int consecutiveMax;
    private final String identifier;
    private final ArrayList<String> mccCountryFilter;
    private final ArrayList<String> mccMncFilter;
    private final ArrayList<String> ssidFilter;
    private final ArrayList<Integer> networkTypeFilter;
    private final ArrayList<Double[]> locationFilter;
    // Null when the given value is empty
    private String userAgent = null;
    // Null when the given value is empty
    private String pattern = null;
    private final ArrayList<String[]> urlDecoderValues;
    private final String cookie;



    private final int streamErrorLimit;

    private Map<String,String> exoplayerDefaults = null;

    protected VideoTestConfig(int videoTestType, String videoTestLink, int videoTestTimeout, long videoTestSize,
                           int videoTestConsecutiveMax, String videoTestIdentifier,
                           ArrayList<String> videoMCCCountryFilter,
                           ArrayList<String> videoMCCMNCFilter,
                           ArrayList<String> videoSSIDFilter,
                           ArrayList<Integer> videoNetworkTypeFilter,
                           ArrayList<Double[]> videoLocationFilter,
                           String videoTestUserAgent, String videoTestPattern,
                           int videoPlaybackLength,
                           ArrayList<String[]> videoURLDecoderValues,
                           int streamErrorLimit, String videoTestCookie,
                           Map<String, String> exoplayerAdaptiveDefaults) {
        this.type = videoTestType;
        this.link = videoTestLink;
        this.playbackLength = videoPlaybackLength;
        this.timeout = videoTestTimeout;
        this.size = videoTestSize;
        this.consecutiveMax = videoTestConsecutiveMax;
        this.identifier = videoTestIdentifier;
        this.mccCountryFilter = videoMCCCountryFilter;
        this.mccMncFilter = videoMCCMNCFilter;
        this.ssidFilter = videoSSIDFilter;
        this.networkTypeFilter = videoNetworkTypeFilter;
        this.locationFilter = videoLocationFilter;
        this.urlDecoderValues = videoURLDecoderValues;

        this.streamErrorLimit = streamErrorLimit;
        // length() is called on both strings, so neither argument may be null.
        if (videoTestUserAgent.length() > 0) {
            this.userAgent = videoTestUserAgent;
        }
        if (videoTestPattern.length() > 0) {
            this.pattern = videoTestPattern;
        }
        this.cookie = videoTestCookie;
        this.exoplayerDefaults = exoplayerAdaptiveDefaults;
    }

    static boolean isStreamingType(int type) {
        // True for codes 7, 8, 9 and 12.
        return (type == VideoTestConfig.TYPE_7 || type == VideoTestConfig.TYPE_8 || type == VideoTestConfig.TYPE_9 || type == VideoTestConfig.TYPE_12);
    }

    int getType() {
        return this.type;
    }

    String getIdentifier() {
        return this.identifier;
    }

    String getLink() {
        return this.link;
    }

    int getTimeout() {
        return this.timeout;
    }

    long getSize() {
        return this.size;
    }

    int getConsecutiveMax() {
        return this.consecutiveMax;
    }

    ArrayList<String> getMccCountryFilter() {
        return this.mccCountryFilter;
    }

    ArrayList<String> getMccMncFilter() {
        return this.mccMncFilter;
    }

    ArrayList<String> getSsidFilter() {
        return this.ssidFilter;
    }

    ArrayList<Integer> getNetworkTypeFilter() {
        return this.networkTypeFilter;
    }

    ArrayList<Double[]> getLocationFilter() {
        return this.locationFilter;
    }

    String getUserAgent() {
        return this.userAgent;
    }

    String getPattern() {
        return this.pattern;
    }

    int getPlaybackLength() {
        return this.playbackLength;
    }

    ArrayList<String[]> getUrlDecoderValues() {
        return urlDecoderValues;
    }

    int getStreamErrorLimit() {
        return streamErrorLimit;
    }

    String getCookie() {
        return cookie;
    }

    TrackSelectionConfig getExoplayerDefaults() {
        // Converted from the stored map on every call rather than cached; the stored map may be
        // null.
        return TrackSelectionConfig.createFromMap(exoplayerDefaults);
    }

    @Override
    public String toString() {
        // Calls toString on each of the four filter lists, so they must be non-null; the location
        // filter, user agent, pattern, decoder values, cookie and the later fields are left out.
        return String.valueOf(this.type) + ", " + this.link + ", " +
                String.valueOf(this.timeout) + ", " + String.valueOf(this.size) + ", " +
                String.valueOf(this.consecutiveMax) + ", " + this.identifier + ", " +
                this.mccCountryFilter.toString() + ", " + this.mccMncFilter.toString() + ", " +
                this.ssidFilter.toString() + ", " + this.networkTypeFilter.toString();
    }

    int computeHash() {
        // Example: size 1000, timeout 10, a 20-character link, playback length 30 and a 100-byte
        // toString give 1000+10+20+30+100*13711 = 1372160; size is cut to int first, the bytes use
        // the platform default charset, and different configs can give the same value.
        return ((int)this.size)
                + this.timeout
                + this.link.length()
                + this.playbackLength
                + this.toString().getBytes().length * 13711;
    }

    boolean isStreaming() {
        return isStreamingType(type);
    }

    boolean isHls() {
        final int streamType = this.type;
        return streamType == TYPE_8 || (streamType == TYPE_4 && this.link.matches("https://.+\\.(m3u8)$"));
    }

    boolean isProgressive() {
        final int streamType = this.type;
        // Codes 4, 5, 6, 7, 9, 11 and 12; type 4 can therefore be both progressive and HLS.
        return streamType == TYPE_4 || streamType == TYPE_5 || streamType == TYPE_6 || streamType == TYPE_11 ||
                streamType == TYPE_7 || streamType == TYPE_9 || streamType == TYPE_12;
    }

    boolean needsStreamingCheck() {
        // Together with isHls this covers codes 4 through 9, 11 and 12, with 8 reached only
        // through isHls.
        return this.isProgressive() || this.isHls();
    }

}
