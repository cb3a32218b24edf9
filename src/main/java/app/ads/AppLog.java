package app.ads;

import android.util.Log;

/**
 * The SDK's log, over {@link android.util.Log}: {@code log} writes at verbose level, the others at
 * the level they name.
 */
public class AppLog {
    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
