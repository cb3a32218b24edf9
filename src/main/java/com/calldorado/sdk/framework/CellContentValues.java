package com.calldorado.sdk.framework;

import android.content.ContentValues;

/**
 * The secondary-cell table: one row per CellInfo2 seen with a QoS sample, tied to that sample's
 * row by QoSID and its start time.
 */
final class CellContentValues {

    static final String TABLE_NAME = Constants.SCI_TABLE;

    /** Used as the log tag of the inserts; the table name itself. */
    static final String tableName = TABLE_NAME;

    private static final String[] COLUMNS = {"QoSID", "QoSStartTime", "CellType", "Cid", "Lac", "Mcc", "Mnc",
            "Rsrp", "Rsrq", "Bsic", "Psc", "Pci", "Cpid", "Ta", "Asu", "Level", "EvdoSnr", "Bandwidth",
            "BitErrorRate", "Rfcn", "Ecno", "Rscp", "Ecio", "SsRsrq", "Rssi", "CsiRsrp", "CsiRsrq", "CsiSinr",
            "SsRsrp", "Rssnr", "SsSinr", "CsiCqiTableIndex", "CsiCqiReport", "CellBands", "PlmnList", "Cqi",
            "CsgIdentity", "CsgIndicator", "HomeNodebName", "CqiTableIndex", "CellConnectionStatus", "RegistrationStatus"};

    static final String CREATE_QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + Constants.PRIMARY_KEY
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + String.join(", ", COLUMNS) + ")";

    private CellContentValues() {
    }

    static ContentValues toContentValues(CellInfo2 cell, int qosId, long qosStartTime) {
        Object[] values = {qosId, qosStartTime, cell.getCellTypeCode(), cell.getCid(), cell.getLac(), cell.getMcc(),
                cell.getMnc(), cell.getRsrp(), cell.getRsrq(), cell.getBsic(), cell.getPsc(), cell.getPci(),
                cell.getCpid(), cell.getTa(), cell.getAsu(), cell.getLevel(), cell.getEvdoSnr(), cell.getBandwidth(),
                cell.getBitErrorRate(), cell.getRfcn(), cell.getEcno(), cell.getRscp(), cell.getEcio(),
                cell.getSsRsrq(), cell.getRssi(), cell.getCsiRsrp(), cell.getCsiRsrq(), cell.getCsiSinr(),
                cell.getSsRsrp(), cell.getRssnr(), cell.getSsSinr(), cell.getCsiCqiTableIndex(),
                cell.getCsiCqiReport(), cell.getCellBands(), cell.getPlmnList(), cell.getCqi(),
                cell.getCsgIdentity(), cell.getCsgIndicator(), cell.getHomeNodebName(), cell.getCqiTableIndex(),
                cell.getCellConnectionStatus(), cell.getRegistrationStatus()};
        ContentValues cv = new ContentValues();
        for (int i = 0; i < COLUMNS.length; i++) {
            cv.put(COLUMNS[i], values[i] == null ? null : String.valueOf(values[i]));
        }
        return cv;
    }
}
