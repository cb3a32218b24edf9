/*
 * Flattens one VideoTestResult into ContentValues for the video table and keeps no state. Two QoS
 * id keys bracket the test, and the 24 columns TV0 to TV23 take interval, count, byte, bitrate,
 * error, server, config, status, quota and timestamp values from fixed getters.
 */
package com.calldorado.sdk.framework;

import android.content.ContentValues;

/**
 * Maps a VideoTestResult to a row of the video table. Each TVn column is paired with one fixed getter.
 * Changing a pairing changes what existing readers of that column get.
 */
public class VideoResultValues2 {

    final static String tableName = Constants.VIDEO_TABLE;

    /**
     * The alias is the table name itself, not a shorter name.
     */
    final static String tableNameAlias = tableName;

    /**
     * Key names must match the video table's column names exactly, since ContentValues carries
     * them as given.
     */
    final static String qosIdStartKey = "QoSIDStart";

    final static String qosIdEndKey = "QoSIDEnd";

    final static String tv0Column = "TV0";

    final static String tv1Column = "TV1";

    final static String tv2Column = "TV2";

    final static String tv3Column = "TV3";

    final static String tv4Column = "TV4";

    final static String tv5Column = "TV5";

    final static String tv6Column = "TV6";

    final static String tv7Column = "TV7";

    final static String tv8Column = "TV8";

    final static String tv9Column = "TV9";

    final static String tv10Column = "TV10";

    final static String tv11Column = "TV11";

    final static String tv12Column = "TV12";

    final static String tv13Column = "TV13";

    final static String tv14Column = "TV14";

    final static String tv15Column = "TV15";

    final static String tv16Column = "TV16";

    final static String tv17Column = "TV17";

    final static String tv18Column = "TV18";

    final static String tv19Column = "TV19";

    final static String tv20Column = "TV20";

    final static String tv21Column = "TV21";

    final static String tv22Column = "TV22";

    final static String tv23Column = "TV23";

    /**
     * Puts one entry per column from its paired getter, 26 in all. Each getter's return type
     * decides which put overload runs, and a null videoResult throws at the first getter call.
     */
    static ContentValues toContentValues(VideoTestResult videoResult) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(qosIdStartKey, videoResult.getQosStartId());
        contentValues.put(qosIdEndKey, videoResult.getQosEndId());
        // TV0 to TV3 hold the four interval getters, followed by the playback start timestamp and
        // two durations in TV4 to TV6.
        contentValues.put(tv0Column, videoResult.getInitialBufferInterval());
        contentValues.put(tv1Column, videoResult.getBufferingInterval());
        contentValues.put(tv2Column, videoResult.getFirstFrameInterval());
        contentValues.put(tv3Column, videoResult.getInitializationInterval());
        contentValues.put(tv4Column, videoResult.getPlaybackStartTimestamp());
        contentValues.put(tv5Column, videoResult.getPlaybackDuration());
        contentValues.put(tv6Column, videoResult.getTestDuration());
        // TV7 to TV13 hold counts, bytes, bitrate and playback errors, with buffering, underrun
        // and stall figures in separate columns.
        contentValues.put(tv7Column, videoResult.getBufferingCount());
        contentValues.put(tv8Column, videoResult.getBufferUnderrunCount());
        contentValues.put(tv9Column, videoResult.getBytesTransferred());
        contentValues.put(tv10Column, videoResult.getStallCount());
        contentValues.put(tv11Column, videoResult.getBufferUnderrunEvents());
        contentValues.put(tv12Column, videoResult.getObservedBitrate());
        contentValues.put(tv13Column, videoResult.getPlaybackErrors());
        // TV14 to TV16 describe the test server, config and status.
        contentValues.put(tv14Column, videoResult.getTestServer());
        contentValues.put(tv15Column, videoResult.getTestConfig());
        contentValues.put(tv16Column, videoResult.getTestStatus());
        // TV17 to TV21 carry the video quota values, with the two Wi-Fi quotas last.
        contentValues.put(tv17Column, videoResult.getVideoTotalQuota());
        contentValues.put(tv18Column, videoResult.getVideoRemainingQuota());
        contentValues.put(tv19Column, videoResult.getVideoQuotaStart());
        contentValues.put(tv20Column, videoResult.getVideoWifiTotalQuota());
        contentValues.put(tv21Column, videoResult.getVideoWifiRemainingQuota());
        // The overall test start and end timestamps go last, apart from the playback start in TV4.
        contentValues.put(tv22Column, videoResult.getStartTimestamp());
        contentValues.put(tv23Column, videoResult.getEndTimestamp());

        return contentValues;
    }
}
