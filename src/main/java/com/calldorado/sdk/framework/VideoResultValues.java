/*
 * Flattens a VideoTestResult into an Android ContentValues row for the table named by tableName.
 * Each of 28 getters is written to one column, column0 to column27 in the order the getters are
 * called. ContentValues.put picks its overload from each getter's return type, so every column is
 * stored with that Java type.
 */
package com.calldorado.sdk.framework;

import android.content.ContentValues;

final class VideoResultValues {

    /**
     * toContentValues never writes this key; the row carries only the 28 result columns.
     */
    static final String primaryKeyColumn = Constants.PRIMARY_KEY;
    // The table the row goes to (the ABR video table).
    static final String tableName = Constants.VIDEO_ABR_TABLE;

    /**
     * Column keys are positional: column N receives the Nth getter called in toContentValues, so
     * reordering the constants or the calls changes what each stored column holds.
     */
    static final String column0 = "TVA0";
    static final String column1 = "TVA1";
    static final String column2 = "TVA2";
    static final String column3 = "TVA3";
    static final String column4 = "TVA4";
    static final String column5 = "TVA5";
    static final String column6 = "TVA6";
    static final String column7 = "TVA7";
    static final String column8 = "TVA8";
    static final String column9 = "TVA9";
    static final String column10 = "TVA10";
    static final String column11 = "TVA11";
    static final String column12 = "TVA12";
    static final String column13 = "TVA13";
    static final String column14 = "TVA14";
    static final String column15 = "TVA15";
    static final String column16 = "TVA16";
    static final String column17 = "TVA17";
    static final String column18 = "TVA18";
    static final String column19 = "TVA19";
    static final String column20 = "TVA20";
    static final String column21 = "TVA21";
    static final String column22 = "TVA22";
    static final String column23 = "TVA23";
    static final String column24 = "TVA24";
    static final String column25 = "TVA25";
    static final String column26 = "TVA26";
    static final String column27 = "TVA27";

    /**
     * Create ContentValues element based on data inside videoResult.
     */
    static ContentValues toContentValues(VideoTestResult videoResult) {

        // videoResult must not be null; each getter is called once, and its value is stored
        // without conversion or checks.
        ContentValues newRow = new ContentValues();

        newRow.put(column0, videoResult.getQosStartId());
        newRow.put(column1, videoResult.getQosEndId());
        newRow.put(column2, videoResult.getStartTimestamp());
        newRow.put(column3, videoResult.getEndTimestamp());
        newRow.put(column4, videoResult.getTestConfig());
        newRow.put(column5, videoResult.getInitialBufferInterval());
        newRow.put(column6, videoResult.getInitialEstimatedLinkSpeed());
        newRow.put(column7, videoResult.getPlaybackStartTimestamp());
        newRow.put(column8, videoResult.getPlaybackDuration());
        newRow.put(column9, videoResult.getTestDuration());
        newRow.put(column10, videoResult.getBufferUnderrunCount());
        newRow.put(column11, videoResult.getBytesTransferred());
        newRow.put(column12, videoResult.getStallCount());
        newRow.put(column13, videoResult.getBufferUnderrunEvents());
        newRow.put(column14, videoResult.getVideoCodeSegment());
        newRow.put(column15, videoResult.getVideoServers());
        newRow.put(column16, videoResult.getMediaSegmentCount());
        newRow.put(column17, videoResult.getCodeSegmentCount());
        newRow.put(column18, videoResult.getQualityDowngradeCount());
        newRow.put(column19, videoResult.getStreamErrors());
        newRow.put(column20, videoResult.getStreamErrorCount());
        newRow.put(column21, videoResult.getTestStatus());
        newRow.put(column22, videoResult.getVideoQuotaStart());
        newRow.put(column23, videoResult.getVideoTotalQuota());
        newRow.put(column24, videoResult.getVideoRemainingQuota());
        newRow.put(column25, videoResult.getVideoWifiTotalQuota());
        newRow.put(column26, videoResult.getVideoWifiRemainingQuota());
        newRow.put(column27, videoResult.getExoplayerDefaultsSet());

        // Each call returns a new ContentValues, so the caller owns it and may add further columns
        // before inserting.
        return newRow;
    }


}
