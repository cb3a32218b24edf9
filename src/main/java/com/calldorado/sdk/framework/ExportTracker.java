package com.calldorado.sdk.framework;

/**
 * Counts the database exports that succeeded in this process and keeps the time of the last one.
 */
class ExportTracker {
    private static int successCount = 0;
    private static long lastSuccessMillis = 0L;

    static synchronized void onExportSuccess() {
        successCount++;
        lastSuccessMillis = System.currentTimeMillis();
        Logger.info("ExportTracker", "Export " + successCount + " succeeded at " + lastSuccessMillis);
    }
}
