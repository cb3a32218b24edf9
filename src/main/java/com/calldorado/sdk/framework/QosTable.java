package com.calldorado.sdk.framework;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * The QoS sample table: one row per stored DeviceStateSample, keyed to its connection row by CID.
 * CD is the time the row was written (epoch seconds).
 */
class QosTable {

    static final String TABLE_NAME = Constants.QOS_TABLE;

    static final String CONNECTION_ID_COLUMN = "CID";
    static final String CREATION_TIME_COLUMN = "CD";
    static final String LIGHT_COLUMN = "LightReading";
    static final String LIGHT_ACCURACY_COLUMN = "LightAccuracy";

    /** Columns after _id, CID and CD, in the order toContentValues fills them. */
    private static final String[] COLUMNS = {"StartTime", "EndTime", "Trigger", "SrStatus", "SrLatency", "SrJitter",
            "SrPacketLoss", "SrServerIp", "DlStatus", "DlThroughput", "UlStatus", "UlThroughput", "DlHost", "UlHost",
            "IcmpStatus", "IcmpLatency", "IcmpPacketLoss", "IcmpServerIp", "FreeMemory", "FreeStorage", "CpuLoad",
            "BatteryState", "BatteryLevel", "BatteryTemperature", "DeltaTxBytes", "DeltaRxBytes", "TotalCellQuota",
            "RemainingCellQuota", "TotalWifiQuota", "RemainingWifiQuota", "QuotaStartTime", "SystemUptime",
            "LocationAge", "LocationUpToDate", "NrState", "EndcState", "NrFreqRange", LIGHT_COLUMN, LIGHT_ACCURACY_COLUMN,
            "CellListSize", "CellBandwidths", "LteCAState", "VpnConnected", "UpLinkBandwidth", "DownLinkBandwidth",
            "AppState", "ServiceState", "LteDuplexMode", "UserInteraction", "DozeMode", "NetworkRestrictions",
            "CallState", "TetheringStatus", "DnsList", "AirplaneMode", "DisplayedNetworkType", "AppStandByBucket",
            "LocationAccuracy", "NetworkRegInfo", "ThrottlingHistoricals", "ThrottlingConfig", "OperatorCode",
            "CellId", "Lac", "WifiConnectionState", "PermissionsGranted", "IgnoringBatteryOptimization",
            "LastCellTimeDelta", "LastWifiTimeDelta", "LastDataTimeDelta", "LastVoiceTimeDelta", "LocationArray",
            "DeviceVelocity", "TxPackets", "RxPackets", "DataDeviceSettings", "ServiceStateInfo", "ServiceStateString",
            "TimeSinceLastAppState", "TimeSinceLastSrTest", "TimeSinceLastTpTest", "LastConfigTimestamp",
            "LastDkCheckTimestamp", "SrTarget", "SrPackets", "SrPacketSize", "SrPacketDelay", "SrPacketsSent",
            "SrPacketsLost", "SrPacketsLostWithBad", "SrPacketLossWithBad", "SrMinLatency", "SrMaxLatency", "SrMinJitter",
            "SrMaxJitter", "SrDnsLookupTime", "SrPacketTimes", "DlTestSize", "UlTestSize", "DlThroughputAvg",
            "UlThroughputAvg", "DlHostName", "DlHostIp", "UlHostName", "UlHostIp", "HttpMethod", "DlDns", "DlTtfa",
            "DlTtfb", "UlDns", "UlTtfa", "DlByteCounts", "UlByteCounts", "CollectionRates", "DlEdgeLocation",
            "UlEdgeLocation", "DlXCache", "DlDiagnostic", "UlDiagnostic", "LastTpServerTime", "IcmpServerUrl",
            "IcmpArguments", "IcmpTestCount", "IcmpTestSize", "IcmpTestInterval", "IcmpBytesSent", "IcmpPacketSent",
            "IcmpPacketLost", "IcmpLatencyMin", "IcmpLatencyMax", "IcmpTtl", "TracerouteStatus", "TracerouteFirstHop",
            "TracerouteMaxTtl", "TracerouteNodeTimeout", "TraceroutePacketCount", "TracerouteIpMask",
            "TracerouteIpMaskHopCount", "NrCellCid", "NrCellLac", "NrCellPci", "NrCellRfcn", "NrCellBands", "NrCellPlmns",
            "NrCellConnectionStatus", "NrCellType", "NrCellMcc", "NrCellMnc"};

    static final String CREATE_QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + Constants.PRIMARY_KEY
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + CONNECTION_ID_COLUMN + ", " + CREATION_TIME_COLUMN + ", "
            + String.join(", ", COLUMNS) + ")";

    private QosTable() {
    }

    static ContentValues toContentValues(DeviceStateSample s, long creationTime) {
        TestResult sr = s.getSrResult();
        SpeedTestResult tp = s.getThroughputResult();
        NetworkTestResult icmp = s.getPingResult();
        SecondaryCellData nr = s.getSecondaryCellResult();
        Object[] values = {s.getQosStartTime(), s.getQosEndTime(), s.getTestTrigger(), sr.getStatus(),
                sr.getAverageLatency(), sr.getAverageJitter(), sr.getPacketLossPercent(), sr.getServerIp(),
                tp.getDownloadTPStatus(), tp.getDownloadThroughput(), tp.getUploadTPStatus(), tp.getUploadThroughput(),
                tp.getDownloadHost(), tp.getUploadHost(), icmp.getIcmpTestStatus(), icmp.getIcmpLatencyAvg(),
                icmp.getIcmpPacketLostPercentage(), icmp.getIcmpServerIP(), s.getFreeMemory(), s.getFreeStorage(),
                s.getCpuLoad(), s.getBatteryState(), s.getBatteryLevel(), s.getBatteryTemperature(), s.getDeltaTxBytes(),
                s.getDeltaRxBytes(), s.getTotalCellQuota(), s.getRemainingCellQuota(), s.getTotalWifiQuota(),
                s.getRemainingWifiQuota(), s.getQuotaStartTime(), s.getSystemUptime(), s.getLocationAge(),
                s.getLocationUpToDate(), s.getNrState(), s.getEndcState(), s.getNrFreqRange(), s.getLightReading(),
                s.getLightSensorAccuracy(), s.getCellListSize(), s.getCellBandwidths(), s.getLteCAState(),
                s.getVpnConnected(), s.getUpLinkBandwidth(), s.getDownLinkBandwidth(), s.getAppState(),
                s.getServiceState(), s.getLteDuplexMode(), s.getUserInteraction(), s.getDozeMode(),
                s.getNetworkRestrictions(), s.getCallState(), s.getTetheringStatus(), s.getDnsList(), s.getAirplaneMode(),
                s.getDisplayedNetworkType(), s.getAppStandByBucket(), s.getLocationAccuracy(), s.getNetworkRegInfo(),
                s.getThrottlingDetectionHistoricals(), s.getThrottlingDetectionConfig(), s.getOperatorCode(),
                s.getCellId(), s.getLacCode(), s.getWifiConnectionState(), s.getPermissionsGrantedStatus(),
                s.getIsIgnoringBatteryOptimization(), s.getLastCellTimeDelta(), s.getLastWifiTimeDelta(),
                s.getLastDataTimeDelta(), s.getLastVoiceTimeDelta(), s.getLocationArray(), s.getDeviceVelocity(),
                s.getTxPackets(), s.getRxPackets(), s.getDataDeviceSettings(), s.getServiceStateInfo(),
                s.getServiceStateString(), s.getTimeSinceLastAppState(), s.getTimeSinceLastSRTest(),
                s.getTimeSinceLastTPTest(), s.getLastConfigTimestamp(), s.getLastDKCheckTimestamp(), sr.getTarget(),
                sr.getPackets(), sr.getPacketSize(), sr.getPacketDelayMs(), sr.getPacketsSent(), sr.getPacketsLost(),
                sr.getPacketsLostWithBad(), sr.getPacketLossPercentWithBad(), sr.getMinLatency(), sr.getMaxLatency(),
                sr.getMinJitter(), sr.getMaxJitter(), sr.getDnsLookupTime(), sr.getPacketTimes(), tp.getDownloadTestSize(),
                tp.getUploadTestSize(), tp.getDownloadThroughputAvg(), tp.getUploadThroughputAvg(),
                tp.getDownloadHostName(), tp.getDownloadHostIP(), tp.getUploadHostName(), tp.getUploadHostIP(),
                tp.getHttpMethod(), tp.getDlDNS(), tp.getDlTTFA(), tp.getDlTTFB(), tp.getUlDNS(), tp.getUlTTFA(),
                tp.getDownloadByteCounts(), tp.getUploadByteCounts(), tp.getCollectionRates(),
                tp.getAwsEdgeLocationDownload(), tp.getAwsEdgeLocationUpload(), tp.getAwsXCacheDownload(),
                tp.getDlTpDiagnosticAWS(), tp.getUlTpDiagnosticAWS(), tp.getLastTPServerTime(), icmp.getIcmpServerUrl(),
                icmp.getIcmpArguments(), icmp.getIcmpTestCount(), icmp.getIcmpTestSize(), icmp.getIcmpTestInterval(),
                icmp.getIcmpBytesSent(), icmp.getIcmpPacketSent(), icmp.getIcmpPacketLost(), icmp.getIcmpLatencyMin(),
                icmp.getIcmpLatencyMax(), icmp.getIcmpTtl(), icmp.getTracerouteStatus(), icmp.getTracerouteFirstHop(),
                icmp.getTracerouteMaxTTL(), icmp.getTracerouteNodeTimeout(), icmp.getTraceroutePacketCount(),
                icmp.getTracerouteIPMask(), icmp.getTracerouteIPMaskHopCount(), nr.getSecondaryCellCid(),
                nr.getSecondaryCellLac(), nr.getSecondaryCellPci(), nr.getSecondaryCellRfcn(), nr.getSecondaryCellBands(),
                nr.getSecondaryCellAdditionalPlmns(), nr.getSecondaryCellConnectionStatus().getCode(),
                nr.getSecondaryCellType().getCode(), nr.getSecondaryCellMcc(), nr.getSecondaryCellMnc()};
        ContentValues cv = new ContentValues();
        cv.put(CONNECTION_ID_COLUMN, s.getConnectionId());
        cv.put(CREATION_TIME_COLUMN, creationTime);
        for (int i = 0; i < COLUMNS.length; i++) {
            cv.put(COLUMNS[i], values[i] == null ? null : String.valueOf(values[i]));
        }
        return cv;
    }

    /**
     * Writes a light reading that arrived after its sample was stored into that sample's row.
     */
    static void updateLightReading(float lux, int accuracy, int qosId) {
        SQLiteDatabase db = FrameworkState.getDatabase();
        if (db == null) {
            return;
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put(LIGHT_COLUMN, String.valueOf(lux));
            cv.put(LIGHT_ACCURACY_COLUMN, String.valueOf(accuracy));
            db.update(TABLE_NAME, cv, Constants.PRIMARY_KEY + "=?", new String[]{String.valueOf(qosId)});
        } catch (Exception e) {
            Logger.error(TABLE_NAME, "Error updating the light reading", e);
        }
    }

    /**
     * @return the connection id ("CID", int) and write time ("CD", long) of the newest row; empty
     * when there is none
     */
    static Bundle getLastDeviceSignalBundle() {
        Bundle bundle = new Bundle();
        SQLiteDatabase db = FrameworkState.getDatabase();
        if (db == null) {
            return bundle;
        }
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT " + CONNECTION_ID_COLUMN + ", " + CREATION_TIME_COLUMN + " FROM " + TABLE_NAME
                    + " ORDER BY " + Constants.PRIMARY_KEY + " DESC LIMIT 1", null);
            if (c.moveToFirst()) {
                bundle.putInt(CONNECTION_ID_COLUMN, c.getInt(0));
                bundle.putLong(CREATION_TIME_COLUMN, c.getLong(1));
            }
        } catch (Exception e) {
            Logger.error(TABLE_NAME, "Error reading the last QoS row", e);
        } finally {
            DatabaseUtilities.closeCursor(c);
        }
        return bundle;
    }
}
