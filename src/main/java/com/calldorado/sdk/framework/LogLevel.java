package com.calldorado.sdk.framework;

/**
 * Severity of a log entry, as passed to LogManager.log and Logger.log.
 */
/*package*/ enum LogLevel {
    DEBUG(100),
    INFO(150),
    WARNING(190),
    ERROR(200);

    final int code;

    LogLevel(int code) {
        this.code = code;
    }

    static boolean isError(int level) {
        return level >= ERROR.code;
    }

    /**
     * Warnings and errors are written to the log file at once; lower levels wait in the buffer.
     */
    static boolean isImmediate(int level) {
        return level >= WARNING.code;
    }

    /**
     * The android.util.Log priority for a level.
     */
    static int toAndroidPriority(int level) {
        if (level >= ERROR.code) return android.util.Log.ERROR;
        if (level >= WARNING.code) return android.util.Log.WARN;
        if (level >= INFO.code) return android.util.Log.INFO;
        return android.util.Log.DEBUG;
    }
}
