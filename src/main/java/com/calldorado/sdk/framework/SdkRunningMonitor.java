/*
 * Coordinates several apps on one device that carry this SDK, using broadcasts, so that one
 * instance keeps running. Each instance registers a receiver and records its registration time in
 * lastRequestTs, then sends a request carrying its package and that time. A receiver ignores its
 * own package and compares timestamps. If the other side's time is earlier, it unregisters, marks
 * itself not running and, once the init timeout has passed, stops the SDK or its pending job.
 * Otherwise it replies with its own time so the requester can make the same comparison. All state
 * is static, and a periodic JobScheduler job under a fixed id is managed alongside.
 */
package com.calldorado.sdk.framework;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

class SdkRunningMonitor {
    protected static final int SHORT_TIMEOUT_MS = 3000;
    protected static final int LONG_TIMEOUT_MS = 30000;

    /**
     * These actions are the same in every app, which is why PACKAGE_EXTRA is needed to drop an
     * app's own broadcasts.
     */
    protected static final String REQUEST_ACTION = "REQUEST_SDK_RUNNING_ACTION";
    protected static final String RESPONSE_ACTION = "RESPONSE_SDK_RUNNING_ACTION";

    protected static final String TIMESTAMP_EXTRA = "REQUEST_SDK_RUNNING_TS_EXTRA";
    protected static final String PACKAGE_EXTRA = "REQUEST_SDK_RUNNING_PACKAGE_EXTRA";

    /**
     * One id is shared by scheduleJob, isJobPending and cancelJob, so each of them acts on the
     * same single job.
     */
    private static final int JOB_ID = 11195028;

    private static boolean receiverRegistered = false;
    private static boolean initTimeoutPassed = false;
    /**
     * Set to the registration time in registerResponseReceiver and reset to 0 in
     * unregisterResponseReceiver.
     */
    private static long lastRequestTs = 0;
    private static boolean sdkRunning = true;

    private static BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Don't respond to yourself
            if (intent.getStringExtra(PACKAGE_EXTRA) != null && intent.getStringExtra(PACKAGE_EXTRA).equals(context.getPackageName())) {
                return;
            }

            //When we receive a request, send a response
            if (intent.getAction().equals(REQUEST_ACTION)) {
                // A missing timestamp extra defaults to this instance's own value, so the ts <
                // lastRequestTs test fails and a response is sent.
                long ts = intent.getLongExtra(TIMESTAMP_EXTRA, lastRequestTs);

                //If the other instance registered earlier, this one stands down.
                if (ts < lastRequestTs) {
                    unregisterResponseReceiver(context);
                    sdkRunning = false;

                    // Before setInitTimeoutPassed(true) only the flag changes. After it, the
                    // running SDK is stopped; if the SDK is not running, a pending job is
                    // cancelled, and failing that the Android O stopped flag is set.
                    if (initTimeoutPassed) {
                        if (SdkStatus.isRunning()) {
                            try {
                                NatManager.stopSdk(false, true);
                            } catch (TUException e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (isJobPending(context, false)) {
                                cancelJob(context);
                            } else {
                                SdkStatus.setAndroidOStopped(true);
                            }
                        }
                    }
                } else {
                    sendResponse(context);
                }
            } else if (intent.getAction().equals(RESPONSE_ACTION)) {
                // A response goes through the same comparison but never sends a reply, so the
                // exchange ends after one round.
                long ts = intent.getLongExtra(TIMESTAMP_EXTRA, lastRequestTs);
                if (ts < lastRequestTs) {
                    unregisterResponseReceiver(context);
                    sdkRunning = false;

                    if (initTimeoutPassed) {
                        if (SdkStatus.isRunning()) {
                            try {
                                NatManager.stopSdk(false, true);
                            } catch (TUException e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (isJobPending(context, false)) {
                                cancelJob(context);
                            } else {
                                SdkStatus.setAndroidOStopped(true);
                            }
                        }
                    }
                }
            }
        }
    };
    private static SdkRunningListener listener = null;

    protected interface SdkRunningListener {
        void onStart();

        void onStop();

        void onTimeout();

        void onResult(boolean isSdkRunning);
    }

    protected static void setInitTimeoutPassed(boolean initTimeoutPassed) {
        SdkRunningMonitor.initTimeoutPassed = initTimeoutPassed;
    }

    protected static boolean isSdkRunning() {
        return sdkRunning;
    }

    /**
     * Cancels any existing job with JOB_ID before scheduling, so only one copy exists. 1000 * 60 *
     * 15 sets a 900000 ms (15 minute) period.
     */
    @TargetApi(26)
    protected static void scheduleJob(Context context, Class jobServiceClass) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        if (jobScheduler != null) {
            jobScheduler.cancel(JOB_ID);
            ComponentName name = new ComponentName(context, jobServiceClass);
            JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(JOB_ID, name);
            jobInfoBuilder.setPeriodic(1000 * 60 * 15);
            jobScheduler.schedule(jobInfoBuilder.build());
        }
    }

    @TargetApi(26)
    protected static boolean isJobPending(Context context, boolean checkSelfOnly) {
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            if (scheduler == null) {
                return true;
            } else {
                JobInfo jobInfo = scheduler.getPendingJob(JOB_ID);
                if (jobInfo == null) {
                    return false;
                }

                if (!checkSelfOnly) {
                    return true;
                }

                return jobInfo.toString().contains(AnaSDKService.class.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    @TargetApi(26)
    protected static void cancelJob(Context context) {
        try {
            // The receiver is unregistered only when a scheduler was obtained on API 26 or higher.
            if (Build.VERSION.SDK_INT > 25) {
                JobScheduler scheduler = context.getSystemService(JobScheduler.class);
                if (scheduler != null) {
                    scheduler.cancel(JOB_ID);
                    unregisterResponseReceiver(context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when DatabaseConfig disables the running check, and nothing on repeat calls
     * while registered. The receiver is registered on the application context and its callbacks
     * run on HandlerProvider's handler.
     */
    protected static void registerResponseReceiver(Context context) {
        if (DatabaseConfig.isRunningCheckDisabled()) {
            return;
        }

        if (!receiverRegistered) {
            sdkRunning = true; // Default assumption

            IntentFilter filter = new IntentFilter(REQUEST_ACTION);
            filter.addAction(RESPONSE_ACTION);
            context.getApplicationContext().registerReceiver(responseReceiver, filter, null, HandlerProvider.getHandler());
            // Taking the timestamp at registration is what makes an earlier-registered instance
            // win every comparison.
            lastRequestTs = System.currentTimeMillis();
            receiverRegistered = true;
        }
    }

    protected static void unregisterResponseReceiver(Context context) {
        if (receiverRegistered) {
            lastRequestTs = 0;
            context.getApplicationContext().unregisterReceiver(responseReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Call after registerResponseReceiver, since the request carries lastRequestTs, which is 0
     * before registration and after unregistering.
     */
    protected static void sendRequest(Context c) {
        Intent i = new Intent(SdkRunningMonitor.REQUEST_ACTION);
        i.putExtra(PACKAGE_EXTRA, c.getPackageName());
        i.putExtra(TIMESTAMP_EXTRA, lastRequestTs);
        c.sendBroadcast(i);
    }

    protected static void sendResponse(Context c) {
        Intent i = new Intent(SdkRunningMonitor.RESPONSE_ACTION);
        i.putExtra(PACKAGE_EXTRA, c.getPackageName());
        i.putExtra(TIMESTAMP_EXTRA, lastRequestTs);
        c.sendBroadcast(i);
    }

    /**
     * Stores the listener for other code to fetch via getListener; this class never invokes its
     * callbacks.
     */
    protected static void setListener(SdkRunningListener sdkRunningListener) {
        listener = sdkRunningListener;
    }

    protected static SdkRunningListener getListener() {
        return listener;
    }
}
