package app.ads;

import android.content.Context;

/** Logs an ad event: where it came from, in which method, and what happened. */
public class EventLogger {
    public static void log(Context context, String source, String method, String message) {
        AppLog.info(context.getPackageName(), source + "." + method + ": " + message);
    }
}
