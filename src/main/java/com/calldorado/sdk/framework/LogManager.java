package com.calldorado.sdk.framework;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/*package*/ final class LogManager {

    /**
     * One reporter per reporting name. Entries stay until clearReporters().
     */
    private static final Map<String, AbstractLogger> reporters = new HashMap<>();

    private static LogStorageConfig currentConfig = null;
    /**
     * An interface for allowing external consumers to receive the logs recorded during runtime
     */
    protected interface LoggerListener {
        /**
         * Called when the logger writes a new string to whatever the chosen output is
         *
         * @param severity  see the LogLevel enum
         * @param tag       a tag for organizing logs passed into and out of the logging system
         * @param msg       the message to record
         * @param exception an Exception with relevant information
         */
        void onLog(int severity, String tag, String msg, Exception exception);
    }

    private static LoggerListener loggerListener = Logger::log;

    private LogManager() {
        // No instances
    }

    /**
     * The config is recorded even when it is null or unnamed, and pause/resume then act on it. An
     * existing reporter with the same name is returned unchanged, not rebuilt from the new config.
     */
    protected static AbstractLogger register(LogStorageConfig initWith) {
        currentConfig = initWith;
        if (initWith == null || initWith.getSdkReportingName() == null || initWith.getSdkReportingName().isEmpty()) {
            return null;
        }

        final String sname = initWith.getSdkReportingName();

        if (!reporters.containsKey(sname)) {
            reporters.put(sname, new ArchivingLogger(initWith));
        }

        return getReporter(sname);
    }

    protected static void clearReporters() {
        reporters.clear();
    }

    protected static AbstractLogger getReporter(String sdkReportingName) {
        if (sdkReportingName == null || sdkReportingName.isEmpty()) return null;

        return reporters.get(sdkReportingName);
    }

    protected static void setListener(LoggerListener listener) {
        loggerListener = listener;
    }

    /**
     * With no listener set, the entry is dropped silently.
     */
    protected static void log(int severity, String tag, String msg, Exception exception) {
        if (loggerListener != null) {
            loggerListener.onLog(severity, tag, msg, exception);
        }
    }

    protected static boolean isPendingExportLogs(Context cont) {
        boolean result = false;
        if (cont != null) {
            try {
                // Boolean.valueOf is true only for "true" in any case. A missing (null) or any
                // other value counts as not pending.
                result = Boolean.valueOf(PreferenceStore.getString(cont, "sharedPreferencePendingExportLogs"));
            } catch (Exception e) {
                // an unreadable value counts as not pending
                result = false;
            }
        }
        return result;
    }

    static void logException(String tag, Exception ex, String extraLog) {
        // Matched by class name text. A DeadSystemException is logged as a warning with its full
        // stack trace. Everything else is logged as an error with only the message.
        if (ex.getClass().toString().contains("DeadSystemException")) {
            log(LogLevel.WARNING.code, tag, "DeadSystemException thrown: "
                    + extraLog + Arrays.toString(ex.getStackTrace()), ex);
        } else {
            log(LogLevel.ERROR.code, tag, "Exception thrown: " + extraLog + ex.getMessage(), ex);
        }
    }

    /**
     * Pauses an active reporter
     **/
    protected static void pauseReporter() {
        // Does nothing before the first register() call, or when the recorded config has no
        // reporter.
        if (currentConfig == null) return;
        AbstractLogger reporter = getReporter(currentConfig.getSdkReportingName());
        if (reporter != null) {
            reporter.pauseReporter();
        }
    }

    /**
     * Resumes an active reporter
     **/
    protected static void resumeReporter() {
        if (currentConfig == null) return;
        AbstractLogger reporter = getReporter(currentConfig.getSdkReportingName());
        if (reporter != null) {
            reporter.resumeReporter();
        }
    }
}
