/*
 * Reloads the configuration through Config on a background Runnable and then tells Config whether
 * it changed. With refresh on, a change means the test HTTP method read before and after the load
 * differs; otherwise the task always reports a change.
 */
package com.calldorado.sdk.framework;

import android.content.Context;

class ConfigRefreshTask implements Runnable {


    private boolean shouldRefresh = false;
    private boolean shouldBroadcast = false;
    Context context = null;

    ConfigRefreshTask(Context cont, boolean refresh, boolean broadcast) {

        context = cont;
        shouldRefresh = refresh;
        shouldBroadcast = broadcast;
    }

    @Override
    public void run() {
        boolean configChanged = true;

        if (shouldRefresh) {

            String oldTestHttpMethod = Config.getTestHttpMethod();
            Config.loadConfiguration(context, shouldRefresh, shouldBroadcast);
            String newTestHttpMethod = Config.getTestHttpMethod();

            // This is true only when the new method is non-null and differs from the old one:
            // "GET" to "POST" is true, but "GET" to null or null to null is false.
            configChanged = !(oldTestHttpMethod != null
                    ? (newTestHttpMethod == null || oldTestHttpMethod.equals(newTestHttpMethod))
                    : (newTestHttpMethod == null));
        } else {

            Config.loadConfiguration(context, false, shouldBroadcast);
        }

        Config.setConfigurationChanged(configChanged);
    }
}
