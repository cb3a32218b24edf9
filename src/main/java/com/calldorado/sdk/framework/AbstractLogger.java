package com.calldorado.sdk.framework;

/**
 * Base of the file logger that LogManager.register hands out (ArchivingLogger). While paused, the
 * logger takes no entries and starts no export.
 */
/*package*/ abstract class AbstractLogger {

    private volatile boolean paused = false;

    protected abstract void resetLogs(boolean keepConfig, boolean doNotDeleteZipped);

    protected abstract void handlePending();

    protected abstract void uploadNow();

    protected abstract void exportIfNeeded();

    protected abstract void logMessage(int level, String label, String message, String stacktrace);

    protected abstract void setHasErrorInLogs(boolean hasError);

    void pauseReporter() {
        paused = true;
    }

    void resumeReporter() {
        paused = false;
    }

    boolean isPaused() {
        return paused;
    }

    /**
     * @param export            export the logs (or clear them when there is nothing to send)
     * @param doNotDeleteZipped without export, whether archived zips survive the clearing
     */
    void requestExport(boolean export, boolean doNotDeleteZipped) {
        if (paused) return;
        if (export) {
            exportIfNeeded();
        } else {
            resetLogs(false, doNotDeleteZipped);
        }
    }
}
