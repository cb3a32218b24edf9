package com.calldorado.util;

import android.content.Context;
import android.content.Intent;

/**
 * Hands analytics events to the host app as an ordinary broadcast within the app's package; the
 * host's analytics service (outside this SDK) receives it.
 */
public class IntentUtil {
    public static final String ACTION_EXTERNAL_BROADCAST = "com.calldorado.android.intent.EXTERNAL_BROADCAST";

    public enum EXTERNAL_BROADCAST_TYPE {
        crashlytics
    }

    public static void sendFirebaseEventIfPossible(Context context, String event, EXTERNAL_BROADCAST_TYPE type, String adUnit) {
        if (context == null || event == null) {
            return;
        }
        Intent intent = new Intent(ACTION_EXTERNAL_BROADCAST);
        intent.setPackage(context.getPackageName());
        intent.putExtra("event", event);
        intent.putExtra("type", type.name());
        intent.putExtra("adUnit", adUnit);
        context.sendBroadcast(intent);
    }
}
