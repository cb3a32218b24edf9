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
            "CellId", "Lac", "WifiConnectionState", "PermissionsGranted", "IgnoringBatteryOptimization"};

    static final String CREATE_QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + Constants.PRIMARY_KEY
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + CONNECTION_ID_COLUMN + ", " + CREATION_TIME_COLUMN + ", "
            + String.join(", ", COLUMNS) + ")";

    private QosTable() {
    }

    static ContentValues toContentValues(DeviceStateSample s, long creationTime) {
        TestResult sr = s.getSrResult();
        SpeedTestResult tp = s.getThroughputResult();
        NetworkTestResult icmp = s.getPingResult();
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
                s.getIsIgnoringBatteryOptimization()};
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
