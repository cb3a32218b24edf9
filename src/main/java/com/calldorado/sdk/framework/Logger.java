package com.calldorado.sdk.framework;

import android.util.Log;

/**
 * Static logging facade: every entry goes to the logger registered by NatManager.initSession and,
 * unless initSession has turned the developer output off (setEnabled), to android.util.Log. An
 * error flag, once raised, is handed to the registered logger so that its logs are archived before
 * they are cleared.
 */
/*package*/ final class Logger {

    private static volatile boolean enabled = true;
    private static volatile boolean errorFlag = false;
    private static volatile long initTime = 0;
    private static volatile AbstractLogger logger = null;

    private Logger() {
    }

    static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    static void setInitTime(long time) {
        initTime = time;
    }

    static long getInitTime() {
        return initTime;
    }

    static void setLogger(AbstractLogger registered) {
        logger = registered;
        if (registered != null && errorFlag) {
            registered.setHasErrorInLogs(true);
        }
    }

    static void setErrorFlag(boolean hasError) {
        errorFlag = hasError;
        AbstractLogger current = logger;
        if (current != null) {
            current.setHasErrorInLogs(hasError);
        }
    }

    static void log(int level, String tag, String msg, Throwable exception) {
        String text = msg == null ? "" : msg;
        if (enabled && exception != null) {
            Log.println(LogLevel.toAndroidPriority(level), tag, text + '\n' + Log.getStackTraceString(exception));
        } else if (enabled) {
            Log.println(LogLevel.toAndroidPriority(level), tag, text);
        }
        AbstractLogger current = logger;
        if (current != null && !current.isPaused()) {
            current.logMessage(level, tag, text, exception == null ? null : Log.getStackTraceString(exception));
        }
    }

    static void debug(String tag, String msg) {
        log(LogLevel.DEBUG.code, tag, msg, null);
    }

    static void info(String tag, String msg) {
        log(LogLevel.INFO.code, tag, msg, null);
    }

    static void warning(String tag, String msg) {
        log(LogLevel.WARNING.code, tag, msg, null);
    }

    static void error(String tag, String msg) {
        log(LogLevel.ERROR.code, tag, msg, null);
    }

    static void error(String tag, String msg, Throwable exception) {
        log(LogLevel.ERROR.code, tag, msg, exception);
    }

    static void error(String tag, String msg, String detail) {
        log(LogLevel.ERROR.code, tag, msg + " " + detail, null);
    }
}
