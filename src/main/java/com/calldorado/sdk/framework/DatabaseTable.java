package com.calldorado.sdk.framework;

/**
 * Each constant pairs a table name with its query from Constants. getTableName and getQuery return
 * those strings unchanged.
 */
enum DatabaseTable {
    TNAT_DB_DEVICE(Constants.DEVICE_TABLE, Constants.DEVICE_TABLE_QUERY),
    TNAT_DB_CONN(Constants.CONNECTION_TABLE, Constants.CONNECTION_TABLE_QUERY),
    TNAT_DB_QOS(Constants.QOS_TABLE, Constants.QOS_TABLE_QUERY),
    TNAT_DB_VIDEO(Constants.VIDEO_TABLE, Constants.VIDEO_TABLE_QUERY),
    TNAT_DB_VIDEO_ABR(Constants.VIDEO_ABR_TABLE, Constants.VIDEO_ABR_TABLE_QUERY),
    TNAT_DB_WIFI(Constants.WIFI_TABLE, Constants.WIFI_TABLE_QUERY),
    TNAT_DB_SCI(Constants.SCI_TABLE, Constants.SCI_TABLE_QUERY);

    private String tableName;
    private String query;

    DatabaseTable(String tableName, String query) {
        this.tableName = tableName;
        this.query = query;
    }

    /**
     * Get the tableName to be used in a query
     *
     * @return The tablename
     */
    String getTableName() {
        return tableName;
    }

    /**
     * Get the query belonging to the table defined by DatabaseTable instance
     *
     * @return The query string
     */
    String getQuery() {
        return query;
    }
}
