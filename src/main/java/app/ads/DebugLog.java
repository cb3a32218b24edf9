package app.ads;

import android.content.Context;

/** Debug trace of the ad listeners, tagged with the app's package. */
public class DebugLog {
    public static void log(Context context, String msg) {
        AppLog.debug(context.getPackageName(), msg);
    }
}
