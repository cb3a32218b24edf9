/*
 * Keeps the SDK started from a scheduled job and, on API 25 and below, also from a sticky started
 * service. onStartJob posts its work to the handler. If the SDK is initialized, it either starts a
 * session or exports the database, then arms a 30 s finish. If not, it registers receivers and
 * calls startSdk, which re-checks the monitor 3 s later. The monitor listener callbacks and the
 * delayed runnables all read the shared fields state, jobStarted, hasPendingResult and
 * startedByTimer to decide when finishJob ends the job. finishJob and onStopJob reset those same
 * fields.
 */
package com.calldorado.sdk.framework;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

public class AnaSDKService extends JobService {
    static final String TAG = "AnaSDKService";

    /**
     * IDLE means nothing is pending, so scheduleFinish ends the job at once. ACTIVE means a
     * session was started here. WAITING means a background database export is awaiting its result.
     */
    private static final short STATE_IDLE = 0;
    private static final short STATE_ACTIVE = 1;
    private static final short STATE_WAITING = 2;

    private boolean receiverRegistered = false;
    private boolean screenReceiverRegistered = false;

    /**
     * Set when the service stops itself after a stop broadcast or a screen-off event, so that
     * onDestroy does not stop the SDK a second time.
     */
    private boolean stopping = false;

    /**
     * Saved in onStartJob because finishJob must hand the same parameters back to jobFinished.
     */
    private JobParameters jobParameters = null;

    /**
     * On API 26 and up, the receiver unregisters itself on its first event. Screen on starts a
     * session and arms a 30 s finish; screen off cancels the job. On older versions, screen off
     * stops the service, and screen on restarts the session, stopping it first if it is running.
     */
    private final BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing extra counts as screen off.
                boolean screenState = intent.getBooleanExtra(QosDefaults.getNatCode7(), false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    unregisterScreenReceiver(getApplicationContext());
                    if (screenState) {
                        state = STATE_ACTIVE;
                        NatManager.startNatSession(true);
                        scheduleFinish(30000, false);
                    } else {
                        SdkRunningMonitor.cancelJob(context);
                    }
                } else {
                    if (!screenState) {
                        stopping = true;
                        stopSelf();
                    } else {
                        try {
                            if (SdkStatus.isInitialized()) {
                                if (SdkStatus.isRunning()) {
                                    NatManager.stopNat(true, false, false, false);
                                }
                                NatManager.ensureInitialized();
                                NatManager.startNatSession(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Unregisters before stopSelf so the receiver cannot fire again for a service that
                // is already stopping.
                unregisterStopReceiver(context);
                stopping = true;
                stopSelf();
            } catch (Exception e) {
                Log.e(TAG, "Failed to STOP.");
                e.printStackTrace();
            }
        }
    };

    /**
     * True from the start of onStartJob's posted work until finishJob or onStopJob runs, so a
     * delayed finish that fires after the job ended does nothing.
     */
    private boolean jobStarted = false;
    /**
     * Set by onResult and consumed by onStart, which then arms a finish with override.
     */
    private boolean hasPendingResult = false;
    /**
     * Once set, ordinary delayed finishes are skipped, and only the override timer armed in
     * onStart ends the job.
     */
    private boolean startedByTimer = false;
    private short state = STATE_IDLE;

    private void registerScreenReceiver(Context context) {
        // The registered flag makes repeated calls register or unregister the receiver only once.
        if (!screenReceiverRegistered) {
            IntentFilter screenStateFilter = new IntentFilter(QosDefaults.getNatCode6());
            BroadcastDispatcher.getInstance(context).registerReceiver(screenStateReceiver, screenStateFilter);
            screenReceiverRegistered = true;
        }
    }

    private void unregisterScreenReceiver(Context context) {
        if (screenReceiverRegistered) {
            BroadcastDispatcher.getInstance(context).unregisterReceiver(screenStateReceiver);
            screenReceiverRegistered = false;
        }
    }

    private void registerStopReceiver(Context context) {
        if (!receiverRegistered) {
            IntentFilter stopFilter = new IntentFilter(QosDefaults.getNatCode4());
            BroadcastDispatcher.getInstance(context).registerReceiver(stopReceiver, stopFilter);
            receiverRegistered = true;
        }
    }

    private void unregisterStopReceiver(Context context) {
        if (receiverRegistered) {
            BroadcastDispatcher.getInstance(context).unregisterReceiver(stopReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Clears the timeout flag and sends a request to the monitor, then checks again after 3000 ms.
     * If the SDK is running, it starts the SDK. Otherwise it records NOT_STARTED, cancels the job
     * and finishes.
     */
    private void startSdk() {
        SdkRunningMonitor.setInitTimeoutPassed(false);
        SdkRunningMonitor.sendRequest(getApplicationContext());

        HandlerProvider.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (SdkRunningMonitor.isSdkRunning()) {
                        NatManager.startSdk(PreferenceStore.getDeploymentKey(getApplicationContext()), getApplication(), true);
                    } else {
                        Log.w(TAG, "SDK start aborted #E4");
                        PreferenceStore2.setSdkState(getApplicationContext(), "NOT_STARTED");
                        SdkRunningMonitor.cancelJob(getApplicationContext());
                        finishJob();
                    }
                    // Reached only when neither branch threw, so a failed start leaves the timeout
                    // flag false.
                    SdkRunningMonitor.setInitTimeoutPassed(true);
                } catch (Exception e) {
                    finishJob();
                    Log.e(TAG, "SDK start aborted #E5");
                    PreferenceStore2.setSdkState(getApplicationContext(), "NOT_STARTED");
                }
            }
        }, 3000);
    }

    /**
     * Receives monitor events only while registered between onStartJob and finishJob.
     */
    private SdkRunningMonitor.SdkRunningListener sdkListener = new SdkRunningMonitor.SdkRunningListener() {
        @Override
        public void onStart() {
            if (hasPendingResult) {
                hasPendingResult = false;
                startedByTimer = true;
                scheduleFinish(30000, true);
            }
        }

        @Override
        public void onResult(boolean processed) {
            hasPendingResult = true;
            // A background export that reports no processed result ends the job early instead of
            // waiting out the 30 s timer.
            if (state == STATE_WAITING && !processed) {
                finishJob();
            }
        }

        @Override
        public void onStop() {
            if (state == STATE_ACTIVE || startedByTimer) {
                finishJob();
            }
        }

        @Override
        public void onTimeout() {
            if (state == STATE_ACTIVE || hasPendingResult) {
                finishJob();
            }
        }
    };

    /**
     * For example, onStartJob sets ACTIVE and arms 30000 ms without override. If onStart arrives
     * first, startedByTimer turns true, so that timer skips, and onStart's own override timer ends
     * the job 30 s after it.
     */
    private void scheduleFinish(long time, final boolean override) {
        if (state == STATE_IDLE) {
            finishJob();
        } else {
            HandlerProvider.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (jobStarted && (!startedByTimer || override)) {
                        finishJob();
                    }
                }
            }, time);
        }
    }

    private void finishJob() {
        try {
            // The listener is detached first, so monitor callbacks arriving after this point no
            // longer reach this service.
            SdkRunningMonitor.setListener(null);
            jobStarted = false;
            hasPendingResult = false;
            startedByTimer = false;
            state = STATE_IDLE;
            // Passing false for reschedule means the system does not retry this run.
            jobFinished(jobParameters, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Stopping the SDK and the stop receiver apply only to the started-service path on
            // API 25 and below; the screen receiver is released on every version.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                HandlerProvider.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A self-initiated stop has already shut things down, so only an
                            // external destroy stops a running SDK here.
                            if (!stopping && SdkStatus.isInitialized() && SdkStatus.isRunning()) {
                                NatManager.stopSdk(true, true);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, String.valueOf(e.getMessage()));
                        }
                    }
                });
                unregisterStopReceiver(getApplicationContext());
                stopping = false;
            }
            unregisterScreenReceiver(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only API 25 and below use this started-service path; newer versions fall through to the
        // default behaviour.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            try {
                registerStopReceiver(getApplicationContext());
                registerScreenReceiver(getApplicationContext());
                HandlerProvider.post(new Runnable() {
                    @Override
                    public void run() {
                        // Seeds background location access from the "dev_config_2" preference only
                        // while no mode has been set yet.
                        if (SdkStatus.getBackgroundLocationMode() == SdkStatus.MODE_NONE) {
                            SdkStatus.setBackgroundLocationAccess(PreferenceStore.getBoolean(getApplicationContext(),
                                    "dev_config_2"));
                        }
                        if (!SdkStatus.isInitialized()) {
                            try {
                                FrameworkState.setAppStart(false);
                                NatManager.startSdk(PreferenceStore.getDeploymentKey(getApplicationContext()), getApplication(), true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                NatManager.ensureInitialized();
                                FrameworkState.setAppStart(true);
                                NatManager.startNatSession(true);
                            } catch (Exception e) {
                                Log.e(TAG, String.valueOf(e.getMessage()));
                            }
                        }
                    }
                });
                // START_STICKY lets the system restart the service after it is killed; a setup
                // failure returns START_NOT_STICKY instead.
                return START_STICKY;
            } catch (Exception e) {
                e.printStackTrace();
                return START_NOT_STICKY;
            }
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        jobParameters = params;
        HandlerProvider.post(new Runnable() {
            @Override
            public void run() {
                try {
                    jobStarted = true;
                    SdkRunningMonitor.setListener(sdkListener);

                    if (SdkStatus.getBackgroundLocationMode() == SdkStatus.MODE_NONE) {
                        SdkStatus.setBackgroundLocationAccess(PreferenceStore.getBoolean(getApplicationContext(),
                                "dev_config_2"));
                    }

                    if (SdkStatus.isInitialized()) {
                        FrameworkState.setAppStart(true);
                        if (!SdkStatus.isRunning()) {
                            state = STATE_ACTIVE;
                            NatManager.startNatSession(true);
                        } else {
                            // When the app is in the foreground and the SDK is already running,
                            // the state stays IDLE, so the scheduleFinish below ends the job
                            // immediately.
                            if (AppBackgroundCheck.getAppState() == NetworkTypes.ProcessState.BACKGROUND.getCode()) {
                                state = STATE_WAITING;
                                NatManager.exportDb(false, false, false);
                            } else {
                                state = STATE_IDLE;
                            }
                        }
                        scheduleFinish(30000, false);
                    } else {
                        // The screen receiver lets a later screen-on event start the session if
                        // the SDK start below does not.
                        registerScreenReceiver(getApplicationContext());
                        FrameworkState.setAppStart(false);
                        SdkRunningMonitor.registerResponseReceiver(getApplicationContext());

                        startSdk();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        finishJob();
                    } catch (Exception e2) {
                        Log.e(TAG, "Failed to finish job.");
                    }
                }
            }
        });
        // Returning true keeps the job alive while the posted work runs, until finishJob calls
        // jobFinished.
        return true;
    }

    /**
     * Performs the same reset as finishJob but does not call jobFinished, and returns false so the
     * stopped job is not rescheduled.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        SdkRunningMonitor.setListener(null);
        jobStarted = false;
        hasPendingResult = false;
        startedByTimer = false;
        state = STATE_IDLE;
        return false;
    }
}
