package com.calldorado.sdk.framework;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One instance holds the initializing flag, the receiver-registered flags and the config, while
 * the service class and startReceiver are static, so every instance shares them.
 */
class SDKStandard implements AnalyticsSDK {

    private static final String TAG = SDKStandard.class.getName();
    /**
     * Upper bound on how long startReceiver polls for the service to appear; at a 250 ms sleep
     * that is about 20 checks before it gives up.
     */
    private static final int SERVICE_START_TIMEOUT_MS = 5000;
    /**
     * Replaced by initializeWithApiKey with the caller's service class and reset to the default by
     * initializeWithDeploymentKey; read by startAnaService and both checkServiceRunning overloads.
     */
    private static Class serviceClass = AnaSDKService.class;

    /**
     * Possible results of getAnaServiceStatus; STATUS_UNKNOWN is only the starting value there.
     */
    static final String STATUS_UNKNOWN = "Unknown";
    static final String STATUS_NOT_RUNNING = "Not Running";
    static final String STATUS_RUNNING = "Running";
    static final String STATUS_STARTING = "Starting";
    static final String STATUS_STOPPING = "Stopping";

    private static final int ONE_SECOND_MS = 1000;
    /**
     * 1000*60*60*24*3 = 259,200,000, which still fits in an int; startAfterDelayCheck adds it to a
     * long timestamp.
     */
    private static final int THREE_DAYS_MS = 1000 * 60 * 60 * 24 * 3;

    /**
     * Used only below API 26. Any exception is logged and swallowed, so a refused start shows up
     * later as the polling timeout in startReceiver.
     */
    private static void startAnaService(Context context) {
        try {
            context.startService(new Intent(context.getApplicationContext(), serviceClass));
        } catch (Exception e) {
            Log.e(TAG, "Error Starting AnalyticsSDK service: " + e.getMessage());
        }
    }

    /**
     * The posted task stops only when the strict own-package check finds the service, then calls
     * NatManager.stopSdk only once FrameworkState has an app context. The initializing flag is
     * cleared on the calling thread right away, not after the posted work, so a new initialize can
     * begin before the stop has run.
     */
    private void stopInBackground(final Context context) {
        HandlerProvider.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (checkServiceRunning(context, true, true)) {
                        UtilityFunctions.broadcastStop(context, false);

                        if (FrameworkState.getAppContext() != null) {
                            NatManager.stopSdk(true, true);
                        }
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        });
        initializing = false;
    }

    /**
     * Registered by registerStartReceiver from startSdk. It unregisters itself first, so each
     * registration handles one start result.
     */
    private static final BroadcastReceiver startReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            unregisterStartReceiver(context);
            try {
                // A missing extra counts as failure, because the default is false.
                boolean success = intent.getBooleanExtra(QosDefaults.getNatCode3(), false);

                if (success) {
                    // Below API 26 the service is started directly; from 26 on a job is scheduled
                    // instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        startAnaService(context);
                    } else {
                        SdkRunningMonitor.scheduleJob(context, serviceClass);
                    }
                    // The loop sleeps on the receiving thread. If the service is not seen within
                    // 5000 ms, success becomes false and a stop is broadcast, so the status sent
                    // below reports failure.
                    long timeout = System.currentTimeMillis() + SERVICE_START_TIMEOUT_MS;
                    // Wait until the service reports as running or the timeout passes
                    while (!checkServiceRunning(context, true, true)) {
                        if (System.currentTimeMillis() > timeout) {
                            success = false;

                            UtilityFunctions.broadcastStop(context, false);
                            break;
                        }
                        Thread.sleep(250);
                    }
                } else {
                    // On failure the init id goes back to -1, which startAfterDelayCheck treats as
                    // unclaimed, and the stored state becomes NOT_STARTED.
                    PreferenceStore.setInitId(context, -1);

                    SdkRunningMonitor.unregisterResponseReceiver(context);
                    PreferenceStore2.setSdkState(context, "NOT_STARTED");
                }

                // The result is broadcast on both paths, including after a timeout.
                broadcastDeploymentStatus(context, success);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    };

    @Override
    public void stopAnaService(Context cont) throws TUException {

        // Only an Application instance is accepted; any other context, or null, throws.
        if (cont instanceof Application) {
            stopInBackground(cont);
        } else {
            throw new TUException("Context passed into SDK is missing or not an application context.");
        }
    }

    @Override
    public String getAnaServiceStatus(Context cont) {
        String status = STATUS_UNKNOWN;
        if ("STOP".equals(PreferenceStore2.getSdkState(cont))) {
            if (checkServiceRunning(cont, true, true)) {
                status = STATUS_STOPPING;
            } else {
                status = STATUS_NOT_RUNNING;
            }
        } else {

            if (checkServiceRunning(cont, true, true)) {
                status = STATUS_RUNNING;
            } else {
                if ("STARTING".equals(PreferenceStore2.getSdkState(cont))) {
                    status = STATUS_STARTING;
                } else {
                    // This repeats the check from the outer branch, so Unknown is returned only if
                    // the service shows up between the two calls.
                    if (!checkServiceRunning(cont, true, true)) {
                        status = STATUS_NOT_RUNNING;
                    }
                }
            }
        }
        return status;
    }


    /**
     * Also read by setConfig, which rejects a new config once this receiver is registered.
     */
    private boolean deploymentKeyReceiverRegistered = false;
    /**
     * Indexed by the stored retry count, so its length caps the retries at two: the first retry
     * waits 2 s and the second waits 4 s.
     */
    private final int[] RETRY_DELAYS_MS = new int[]{1000 * 2, 1000 * 4};

    /**
     * Default config, which setConfig may replace before initialization; its referrer is read by
     * the API-key start paths.
     */
    private SDKConfig config = SDKConfig.builder().build();


    /**
     * Volatile because it is read and written from the caller's thread and from posted tasks; it
     * keeps a second API-key registration from starting while one is in flight.
     */
    private volatile boolean initializing = false;

    /**
     * Registered by initWithApiKey before the key registration is sent, and receives the
     * registration result as an InitRequest extra.
     */
    private final BroadcastReceiver deploymentKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Serializable extra = intent.getExtras().getSerializable(BroadcastKeys.getRegistrationExtra());
            try {

                if (extra instanceof InitRequest) {
                    InitRequest initRequest = (InitRequest) extra;

                    // On success the retry counter and token error are reset, the API key is
                    // stored, and startSdk continues with the returned deployment key; the
                    // receiver is then unregistered at the end.
                    if (initRequest.isSuccess()) {
                        resetRetryAttempts(initRequest.getContext());

                        PreferenceStore.saveApiKey(context, initRequest.getApiKey());
                        startSdk(context, initRequest.getDeploymentKey());
                    } else {
                        // Worked example: with the counter at 0, a failure schedules a retry after
                        // 2 s and the counter becomes 1 when it runs; a second failure (1 < 2)
                        // retries after 4 s and the counter becomes 2; a third failure (2 is not <
                        // 2) resets the counter and gives up. The early return keeps this receiver
                        // registered for the retried result.
                        final int RETRY_AMOUNT = RETRY_DELAYS_MS.length;
                        if (getRetryAttempts(initRequest.getContext()) < RETRY_AMOUNT) {
                            retry(initRequest);
                            return;
                        } else {
                            resetRetryAttempts(initRequest.getContext());
                        }
                        // Giving up clears initializing, marks NOT_STARTED, and stores the failure
                        // time, which startAfterDelayCheck uses to block new inits for 48 hours.
                        initializing = false;

                        PreferenceStore2.setSdkState(context, "NOT_STARTED");
                        PreferenceStore.setApiKeyFailureTime(context, String.valueOf(System.currentTimeMillis()));

                        broadcastDeploymentStatus(context, initRequest.isSuccess());
                        PreferenceStore.setInitId(context, -1);
                    }
                } else {
                    // Any extra that is not an InitRequest ends the attempt: the receiver is
                    // removed, the init id is released, and startReceiver is dropped if it is
                    // registered.
                    unregisterDeploymentKeyReceiver(context);
                    PreferenceStore.setInitId(context, -1);
                    if (SdkStatus.paused) {
                        unregisterStartReceiver(context);
                    }
                    return;
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            // Reached after success, after giving up, or after an exception in the block above.
            unregisterDeploymentKeyReceiver(context);
        }

        // Builds a fresh InitRequest from the failed one's fields and schedules it with the next
        // delay.
        private void retry(InitRequest toBeRetried) {
            try {

                scheduleRegistration(
                        new InitRequest(
                                toBeRetried.getContext(),
                                toBeRetried.getDeploymentKey(),
                                toBeRetried.getApiKey(),
                                toBeRetried.shouldBroadcast(),
                                toBeRetried.getReferrer(),
                                toBeRetried.isFromInit()
                        )
                );
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    };

    private boolean statusReceiverRegistered = false;
    /**
     * Registered by startAfterDelayCheck when another init is pending; it waits for a
     * start-request broadcast, then runs the matching key path itself.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                String pkg = intent.getStringExtra(BroadcastKeys.packageNameKey());
                // Broadcasts for other packages are ignored and leave the receiver registered for
                // a later one; an exception here is caught below.
                if (!(pkg.equals(context.getPackageName()))) {
                    return;
                }
                unregisterStatusReceiver(context);
                final String apiKey = intent.getStringExtra(QosDefaults.getNatCode10());
                final String referrer = intent.getStringExtra(QosDefaults.getNatCode11());
                final boolean isDK = intent.getBooleanExtra(QosDefaults.getNatCode12(), false);

                // When the stored DK init id does not match the current database version, all
                // stored state is wiped instead of marking STARTING.
                boolean resets = DatabaseConfig.getDbVersion() != PreferenceStore.getDkInitId(context);
                if (resets) {
                    resetState(context);
                } else {
                    PreferenceStore2.setSdkState(context, "STARTING");
                }

                // After one second, isDK selects the deployment-key path over the API-key path;
                // exceptions in either path are swallowed.
                HandlerProvider.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!isDK) {
                                initWithApiKey(apiKey, referrer, context);
                            } else {
                                startWithDeploymentKey(context, apiKey);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }, ONE_SECOND_MS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The delay is chosen from the count before it is incremented, and the increment happens when
     * the task runs, not when it is scheduled. Callers must keep the count below
     * RETRY_DELAYS_MS.length, or the array index throws.
     */
    private void scheduleRegistration(final InitRequest initRequest) {
        int attempts = getRetryAttempts(initRequest.getContext());
        HandlerProvider.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    incrementRetryAttempts(initRequest.getContext());
                    if (initRequest.getReferrer() != null) {
                        TokenChecker.registerWithReferrer(initRequest.getContext(), initRequest.getApiKey(), initRequest.getReferrer());
                    } else {
                        TokenChecker.register(initRequest.getContext(), initRequest.getApiKey());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "SDK registration exception #E6:" + e.getMessage());
                }
            }
        }, RETRY_DELAYS_MS[attempts]);
    }

    /**
     * Reuses the stored deployment key only when the stored API key equals this key and the stored
     * deployment key is non-empty; otherwise it registers the key and waits for
     * deploymentKeyReceiver to finish the start.
     */
    private void initWithApiKey(String key, String referrer, Context appContext) {
        if (!canProceed(appContext)) return;

        String savedApiKey = PreferenceStore.getStoredApiKey(appContext);

        String savedDeploymentKey = PreferenceStore.getDeploymentKey(appContext);
        if (savedApiKey == null || !savedApiKey.equals(key) || savedDeploymentKey == null || savedDeploymentKey.equals("")) {
            // Set before the registration request. It is cleared by startSdk, by
            // deploymentKeyReceiver giving up, or by the invalid-time exit just below.
            if (initializing) return;
            initializing = true;

            if (!UtilityFunctions.isCurrentTimeValid()) {
                initializing = false;
                PreferenceStore2.setSdkState(appContext, "NOT_STARTED");
                broadcastDeploymentStatus(appContext, false);
                return;
            }

            // The receiver is registered before the request is sent, so a fast reply is still
            // caught.
            registerDeploymentKeyReceiver(appContext);

            if (referrer != null) {
                TokenChecker.registerWithReferrer(appContext, key, referrer);
            } else {
                TokenChecker.register(appContext, key);
            }
        } else {
            startSdk(appContext, savedDeploymentKey);
        }
    }

    /**
     * Blocks a start, and releases the init id, when the own-package check sees the service and
     * either the DK init id belongs to another database version or the strict own-class check also
     * finds it. If only the looser check matches and the versions agree, the start proceeds.
     */
    private boolean canProceed(Context appContext) {
        if (checkServiceRunning(appContext, true, false)) {
            if (PreferenceStore.getDkInitId(appContext) != DatabaseConfig.getDbVersion()) {
                PreferenceStore.setInitId(appContext, -1);
                return false;
            } else if (isAnaServiceRunning(appContext)) {
                PreferenceStore.setInitId(appContext, -1);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when this app may start now, with its database version holding the init
     * id. It returns false after a recent API-key failure, when init ids are invalid and fewer
     * than three days have passed, when another version holds the id, or when a running service
     * must be waited for elsewhere.
     */
    private boolean startAfterDelayCheck(final Context appContext, final String key, String referrer, boolean isDK) {
        PreferenceStore.refreshSdkIds(appContext);
        int dbVer = DatabaseConfig.getDbVersion();
        // A free id (-1) is claimed for this database version before any other check.
        if (PreferenceStore.getInitId(appContext) == -1) {
            PreferenceStore.setInitId(appContext, dbVer);
        }

        String failureTimeString = PreferenceStore.getApiKeyFailureTime(appContext);
        if (failureTimeString != null && !failureTimeString.equals("")) {
            long failureTime = Long.parseLong(failureTimeString);
            // 48 hours is 172,800,000 ms. Example: after a failure at time T, a check at T+10h
            // returns false, and a check at T+49h clears the stored failure time and goes on.
            long failureTimeOut = failureTime + (1000 * 60 * 60 * 48);

            if (System.currentTimeMillis() < failureTimeOut) {
                System.out.println("API key failure, next available init: " + failureTimeOut);
                // The id is released only if this version holds it, so another version's claim is
                // left alone.
                if (PreferenceStore.getInitId(appContext) == dbVer)
                    PreferenceStore.setInitId(appContext, -1);
                return false;
            } else {
                PreferenceStore.setApiKeyFailureTime(appContext, "");
            }
        }

        recordInitId(appContext, dbVer);
        int initCounter = PreferenceStore.getInitId(appContext);
        // When the ids are invalid, a recorded DK failure at least three days old clears the id
        // list and records this version again. A failure time of -1 means none was recorded, and
        // then the method stops.
        if (!PreferenceStore.isInitIdValid(appContext, dbVer, initCounter)) {
            // Reset attempts after three days
            long retryTimestamp = PreferenceStore.getLastDkFailureTime(appContext);
            if (retryTimestamp != -1 && System.currentTimeMillis() >= retryTimestamp + THREE_DAYS_MS) {
                PreferenceStore.setSdkIdList(appContext, new ArrayList<>());
                recordInitId(appContext, dbVer);
            } else {
                if (PreferenceStore.getInitId(appContext) == dbVer)
                    PreferenceStore.setInitId(appContext, -1);
                return false;
            }
        }
        final int initCounterDb = PreferenceStore.getInitId(appContext);

        // Another database version holds the init id, so this call stops without changing it.
        if (dbVer != initCounterDb && initCounterDb != -1) {
            return false;
        }

        PreferenceStore.setLastInitTime(appContext, System.currentTimeMillis());
        PreferenceStore.setInitId(appContext, dbVer);
        // The loose check: below API 26 it matches the class simple name or decodedLabel in any
        // package; from 26 on it asks whether any job is pending.
        if (checkServiceRunning(appContext, false, false)) {
            boolean ver = PreferenceStore.getDkInitId(appContext) == dbVer;
            // With the same version: a running own service stops the start; from API 26 on the
            // result of waitForServiceStop decides; below that a start broadcast is scheduled and
            // true is returned.
            if (ver) {
                if (isAnaServiceRunning(appContext)) {
                    PreferenceStore.setInitId(appContext, -1);
                    return false;
                } else if (Build.VERSION.SDK_INT > 25) {
                    return UtilityFunctions.waitForServiceStop(appContext);
                } else {
                    scheduleStartBroadcast(appContext, key, referrer, isDK);
                }
            } else {
                // With a different version, the start is handed to statusReceiver only when init
                // ids are pending, and this call always returns false.
                if (!PreferenceStore.getPendingInitIds(appContext).isEmpty()) {
                    registerStatusReceiver(appContext);
                    scheduleStartBroadcast(appContext, key, referrer, isDK);
                } else {
                    PreferenceStore.setInitId(appContext, -1);
                }
                return false;
            }
        } else {
            // No service was found, so a DK init id left by another version means the stored state
            // is stale and is wiped before starting.
            final int initCounterDb2 = PreferenceStore.getDkInitId(appContext);
            if (dbVer != initCounterDb2 && initCounterDb2 != -1) {
                resetState(appContext);
            }
        }
        return true;
    }

    private boolean isAnaServiceRunning(Context appContext) {
        boolean isRunning = checkServiceRunning(appContext, true, true);

        return isRunning;
    }

    /**
     * Adds the version as a string once, so repeated calls leave no duplicates in the stored list.
     */
    private void recordInitId(Context appContext, final int dbVer) {
        ArrayList<String> initIds = PreferenceStore.getSdkIdList(appContext);
        if (!initIds.contains(String.valueOf(dbVer))) {
            initIds.add(String.valueOf(dbVer));
            PreferenceStore.setSdkIdList(appContext, initIds);
            PreferenceStore.refreshSdkIds(appContext);
        }
    }

    /**
     * The flag prevents a second unregister, which Android rejects with IllegalArgumentException
     * for an unregistered receiver.
     */
    final void unregisterStatusReceiver(Context cont) {
        if (statusReceiverRegistered) {
            if (statusReceiver != null) {
                cont.unregisterReceiver(statusReceiver);
            }
            statusReceiverRegistered = false;
        }
    }

    private void registerStatusReceiver(Context cont) {
        try {
            IntentFilter statusFilter = new IntentFilter(BroadcastKeys.sdkStartRequestAction());

            // Passing the provider's handler makes onReceive run on that handler's thread rather
            // than the main thread.
            cont.registerReceiver(statusReceiver, statusFilter, null, HandlerProvider.getHandler());
            statusReceiverRegistered = true;
        } catch (Exception e) {
            System.out.println("Unexpected exception during BroadcastReceiver registration.");
        }
    }

    /**
     * From API 26 on the broadcast waits 3200 ms; below that it waits 50 ms.
     */
    private void scheduleStartBroadcast(final Context context, final String key, final String referrer, final boolean isDK) {
        if (Build.VERSION.SDK_INT > 25) {
            HandlerProvider.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendStartBroadcast(context, key, referrer, isDK);
                }
            }, 3200);
        } else {
            HandlerProvider.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendStartBroadcast(context, key, referrer, isDK);
                }
            }, 50);
        }
    }

    /**
     * Sent app-wide through Context.sendBroadcast with the key, referrer, key-type flag and this
     * package name, so receivers can tell which app asked.
     */
    private void sendStartBroadcast(Context context, String key, String referrer, boolean isDK) {
        Intent intent = new Intent(BroadcastKeys.highPrioritySdkAction());
        intent.putExtra(BroadcastKeys.deploymentKeyExtra(), key);
        intent.putExtra(BroadcastKeys.referrerExtra(),
                referrer);
        intent.putExtra(BroadcastKeys.isDeploymentKeyExtra(), isDK);
        intent.putExtra(BroadcastKeys.packageNameKey(), context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Clears both preference stores, the init state and the cache; used when the stored DK init id
     * belongs to another database version.
     */
    static void resetState(Context appContext) {
        PreferenceStore2.clearPreferences(appContext);
        PreferenceStore.clearInitState(appContext);
        CacheCleaner.clearCache(appContext);
    }

    /**
     * initializing is cleared first, so even the early invalid-time exit leaves later initialize
     * calls free to run. A null or empty key keeps the previously stored deployment key, which is
     * what NatManager receives.
     */
    private void startSdk(Context appContext, String savedDeploymentKey) {
        initializing = false;

        if (!UtilityFunctions.isCurrentTimeValid()) {
            PreferenceStore2.setSdkState(appContext, "NOT_STARTED");
            broadcastDeploymentStatus(appContext, false);
            return;
        }

        if (savedDeploymentKey != null && !savedDeploymentKey.equals("")) {
            PreferenceStore.setDeploymentKey(appContext, savedDeploymentKey);
        }

        // startReceiver must be registered before NatManager starts, so the start result broadcast
        // is observed.
        registerStartReceiver(appContext);
        NatManager.startSdk(PreferenceStore.getDeploymentKey(appContext), appContext, true);

    }

    /**
     * SdkStatus.paused doubles as the registered flag, so repeated calls register startReceiver
     * only once.
     */
    static void registerStartReceiver(Context appContext) {
        if (!SdkStatus.paused) {
            IntentFilter startFilter = new IntentFilter(QosDefaults.getNatCode2());
            BroadcastDispatcher
                    .getInstance(appContext)
                    .registerReceiver(startReceiver, startFilter);
            SdkStatus.paused = true;
        }
    }

    static void unregisterStartReceiver(Context context) {
        try {
            if (SdkStatus.paused) {
                BroadcastDispatcher
                        .getInstance(context)
                        .unregisterReceiver(startReceiver);
                SdkStatus.paused = false;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Sent through the dispatcher bound to the main looper; if no dispatcher is returned, the
     * status is silently dropped.
     */
    private static void broadcastDeploymentStatus(Context context, boolean success) {
        Intent i = new Intent("SdkDeploymentKeyBroadcast");
        i.putExtra("SdkDeploymentKeyStatusExtra", success);

        BroadcastDispatcher ul = BroadcastDispatcher.getInstanceWithLooper(context, context.getMainLooper());

        if (ul != null) {
            ul.sendBroadcast(i);
        }
    }

    private void registerDeploymentKeyReceiver(Context cont) {
        if (!deploymentKeyReceiverRegistered) {

            IntentFilter dkFilter = new IntentFilter(BroadcastKeys.getRegistrationAction());
            BroadcastDispatcher
                    .getInstance(cont)
                    .registerReceiver(deploymentKeyReceiver, dkFilter);

            deploymentKeyReceiverRegistered = true;
        }
    }

    private void unregisterDeploymentKeyReceiver(Context cont) {
        try {
            if (deploymentKeyReceiverRegistered) {
                BroadcastDispatcher
                        .getInstance(cont)
                        .unregisterReceiver(deploymentKeyReceiver);
                deploymentKeyReceiverRegistered = false;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A missing counter is treated as 0 and stored as "0".
     */
    private int getRetryAttempts(Context cont) {
        String attemptsStr = PreferenceStore.getString(cont, "GetDKFromKeyRetryAttempts");
        int attempts;
        if (attemptsStr == null) {
            attempts = 0;
            PreferenceStore.putString(cont, "GetDKFromKeyRetryAttempts", "0");
        } else {
            attempts = Integer.parseInt(attemptsStr);
        }
        return attempts;
    }

    /**
     * A missing counter counts as 0, so the first increment stores "1".
     */
    private void incrementRetryAttempts(Context cont) {
        String attemptsStr = PreferenceStore.getString(cont, "GetDKFromKeyRetryAttempts");
        int attemptCounter = attemptsStr == null ? 0 : Integer.parseInt(attemptsStr);
        PreferenceStore.putString(cont, "GetDKFromKeyRetryAttempts", String.valueOf(++attemptCounter));
    }

    /**
     * Also clears TokenChecker's error code, so a later registration starts clean.
     */
    private void resetRetryAttempts(Context cont) {
        PreferenceStore.putString(cont, "GetDKFromKeyRetryAttempts", "0");
        TokenChecker.clearErrorCode();
    }

    /**
     * The in-memory flag changes at once, while the stored value is written later on the handler
     * thread.
     */
    private static void saveLocationConsent(final Context ctx, final boolean allowBackgroundLocation) {
        SdkStatus.setBackgroundLocationAccess(allowBackgroundLocation);
        HandlerProvider.post(new Runnable() {
            @Override
            public void run() {
                PreferenceStore.putBoolean(ctx, "dev_config_2", allowBackgroundLocation);
            }
        });
    }

    /**
     * A missing ActivityManager, an exception or a null list is treated as running. An empty list
     * means not running from API 26 on, but running below it.
     */
    private static boolean checkServiceRunning(Class<?> serviceClass, Context cont,
                                               boolean checkSelfOnly, boolean checkSDKSelfOnly) {
        ActivityManager manager = (ActivityManager) cont.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return true;
        List<ActivityManager.RunningServiceInfo> servicesList;
        try {
            servicesList = manager.getRunningServices(Integer.MAX_VALUE);
        } catch (Exception e) {
            return true;
        }
        if (servicesList == null) return true;
        else {
            if (Build.VERSION.SDK_INT > 25) {
                if (servicesList.isEmpty()) {
                    return false;
                }
            } else {
                if (servicesList.isEmpty()) {
                    return true;
                }
            }
        }

        for (ActivityManager.RunningServiceInfo runningServiceInfo : servicesList) {
            // The strict mode needs both the full class name and this package to be contained in
            // the service's names. Otherwise a simple-name or decodedLabel match is enough,
            // limited to this package when checkSelfOnly is set.
            if (checkSDKSelfOnly) {
                if (runningServiceInfo.service.getClassName().contains(serviceClass.getName()) &&
                        runningServiceInfo.service.getPackageName().contains(cont.getPackageName())) {
                    return true;
                }
            } else if (runningServiceInfo.service.getClassName().contains(serviceClass.getSimpleName()) ||
                    runningServiceInfo.service.getClassName().contains(QosDefaults.decodedLabel)) {

                // Equivalent to !checkSelfOnly or a package match; the matching uses contains, so
                // substrings also count.
                if (!checkSelfOnly || (checkSelfOnly && runningServiceInfo.service.getPackageName().contains(cont.getPackageName()))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Below API 26 it scans running services; from 26 on it asks SdkRunningMonitor about a pending
     * job, and checkSDKSelfOnly has no effect.
     */
    private static boolean checkServiceRunning(Context context, boolean checkSelfOnly, boolean checkSDKSelfOnly) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return checkServiceRunning(serviceClass, context, checkSelfOnly, checkSDKSelfOnly);
        } else {
            return SdkRunningMonitor.isJobPending(context, checkSelfOnly);
        }
    }

    /**
     * Path for API 26 and up: it sends a running-check request and waits 3 s for the response
     * receiver to set isSdkRunning before continuing. The timeout flag is set back to true only
     * when the block finishes without an exception.
     */
    private void startAfterDelay(final Context appContext, final String key, final boolean isDeploymentKey) {
        SdkRunningMonitor.setInitTimeoutPassed(false);
        SdkRunningMonitor.sendRequest(appContext);

        HandlerProvider.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!SdkRunningMonitor.isSdkRunning()) {
                        Log.w(TAG, "SDK start aborted #E2");
                        PreferenceStore2.setSdkState(appContext, "NOT_STARTED");

                        SdkRunningMonitor.unregisterResponseReceiver(appContext);
                    } else if (isDeploymentKey) {
                        startWithDeploymentKey(appContext, key);
                    } else {
                        try {
                            // Uses the referrer from the current config, which is the same source
                            // the initialize method passed to StartTask.
                            initWithApiKey(key, config.getReferrer(), appContext);
                        } catch (Exception e) {
                            Log.e(TAG, "SDK Intialization failed: #E1: " + e.getMessage());
                            SdkRunningMonitor.unregisterResponseReceiver(appContext);
                        }
                    }
                    SdkRunningMonitor.setInitTimeoutPassed(true);
                } catch (Exception ignored) {
                    PreferenceStore2.setSdkState(appContext, "NOT_STARTED");
                    Log.w(TAG, "SDK start aborted #E3");
                }
            }
        }, 3000);
    }

    private void startWithDeploymentKey(Context appContext, final String key) {
        // The same running-service gate as the API-key path, then startSdk with this key as the
        // deployment key.
        if (!canProceed(appContext)) return;
        startSdk(appContext, key);
    }

    @Override
    @Deprecated
    public void initializeWithApiKey(String apiKey, Context application, boolean consent)
            throws TUException {
        // Consent is posted first, then the normal initialization runs with the default service
        // class.
        if (application instanceof Application) {
            userConsent(application, consent);
            initializeWithApiKey(apiKey, application);
        } else {
            throw new TUException("Context passed into SDK is missing or not an application context.");
        }
    }

    @Override
    @Deprecated
    public void initializeWithApiKey(String apiKey, Context application, boolean consent, Class serviceClass) throws TUException {
        // Like the overload above, but the caller's service class is passed on for validation.
        if (application instanceof Application) {
            userConsent(application, consent);
            initializeWithApiKey(true, apiKey, application, serviceClass);
        } else {
            throw new TUException("Context passed into SDK is missing or not an application context.");
        }
    }

    @Override
    public void initializeWithApiKey(String apiKey, Context application) throws TUException {
        initializeWithApiKey(true, apiKey, application, AnaSDKService.class);
    }

    @Override
    public void initializeWithApiKey(boolean allowBackgroundLoc, String apiKey, Context application, Class serviceClass) throws TUException {


        if (application instanceof Application) {
            if (serviceClass == null || !AnaSDKService.class.isAssignableFrom(serviceClass)) {
                throw new TUException("The Service passed is NULL or is not extending AnaSDKService.class.");
            } else if (serviceClass.getSimpleName().equals(AnaSDKService.class.getSimpleName())) {
                SDKStandard.serviceClass = serviceClass;
            } else {
                throw new TUException(String.format("The service name must be AnaSDKService but instead it is %s.", serviceClass.getSimpleName()));
            }

            if (apiKey != null) {
                if (!apiKey.equalsIgnoreCase("Your TUT API Key")) {


                    if (!UtilityFunctions.isServiceDeclared(application, SDKStandard.serviceClass)) {
                        broadcastDeploymentStatus(application, false);
                        throw new TUException(String.format(Locale.ENGLISH, "Missing %s declaration. Please add the '%s' to your app manifest.", SDKStandard.serviceClass.getSimpleName(), SDKStandard.serviceClass.getName()));
                    }

                    // A call during an API-key registration returns silently, after the manifest
                    // check but before any start work.
                    if (initializing) {
                        return;
                    }

                    UtilityFunctions.checkPermissions(application, DatabaseConfig.getRequiredPermissions());
                    if (!UtilityFunctions.isFlagEnabled(FrameworkState.getConfig().sdkEnabled, false)) {
                        return;
                    }

                    saveLocationConsent(application, allowBackgroundLoc);
                    HandlerProvider.post(new StartTask(application, config.getReferrer(), apiKey, false));
                } else {
                    broadcastDeploymentStatus(application, false);
                    throw new TUException("Your TUT API Key is an invalid API key. Please initialize with a valid API key.");
                }
            } else {
                broadcastDeploymentStatus(application, false);
                throw new TUException("Missing API key. Please initialize with a valid API key.");
            }
        } else {
            throw new TUException("Context passed into SDK is missing or not an application context.");
        }
    }

    @Override
    public void initializeWithApiKey(String apiKey, boolean allowBackgroundLoc, Context application) throws Exception {
        initializeWithApiKey(allowBackgroundLoc, apiKey, application, AnaSDKService.class);
    }

    /**
     * Resets serviceClass to the default, then runs the same checks as the API-key path without
     * the initializing guard, and posts a StartTask with no referrer and the deployment-key flag
     * set.
     */
    protected void initializeWithDeploymentKey(String deploymentKey, Application application) throws TUException {

        serviceClass = AnaSDKService.class;

        if (application != null) {
            if (deploymentKey != null) {
                if (!deploymentKey.equalsIgnoreCase("Your TUT Deployment Key")) {

                    if (!UtilityFunctions.isServiceDeclared(application.getApplicationContext(), SDKStandard.serviceClass)) {
                        broadcastDeploymentStatus(application.getApplicationContext(), false);
                        throw new TUException(String.format(Locale.ENGLISH, "Missing %s declaration. Please add the '%s' to your app manifest.", SDKStandard.serviceClass.getSimpleName(), SDKStandard.serviceClass.getName()));
                    }

                    UtilityFunctions.checkPermissions(application.getApplicationContext(), DatabaseConfig.getRequiredPermissions());
                    if (!UtilityFunctions.isFlagEnabled(FrameworkState.getConfig().sdkEnabled, false)) return;

                    HandlerProvider.post(new StartTask(application.getApplicationContext(), null, deploymentKey, true));
                } else {
                    broadcastDeploymentStatus(application.getApplicationContext(), false);
                    throw new TUException("Your TUT API Key is an invalid API key. Please initialize with a valid API key.");
                }
            } else {
                broadcastDeploymentStatus(application.getApplicationContext(), false);
                throw new TUException("Missing API key. Please initialize with a valid API key.");
            }
        } else {
            throw new TUException("Missing application reference. Please initialize with application reference.");
        }
    }

    /**
     * Carries the initialize arguments onto the handler thread, where run starts the chain.
     */
    private class StartTask implements Runnable {
        String key;
        Context appContext;
        String referrer;
        boolean isDeploymentKey = false;

        StartTask(Context appContext, String referrer, String key, boolean isDeploymentKey) {

            this.appContext = appContext;
            this.referrer = referrer;
            this.key = key;
            this.isDeploymentKey = isDeploymentKey;
        }

        @Override
        public void run() {
            try {
                // When startAfterDelayCheck declines, nothing else runs and the state is left as
                // that check set it.
                if (!startAfterDelayCheck(appContext, key, referrer, isDeploymentKey)) return;

                PreferenceStore2.setSdkState(appContext, "STARTING");

                // From API 26 on the response receiver must be registered before startAfterDelay
                // sends its request; below that the key path runs directly.
                if (Build.VERSION.SDK_INT > 25) {

                    SdkRunningMonitor.registerResponseReceiver(appContext);
                    startAfterDelay(appContext, key, isDeploymentKey);

                } else {

                    if (isDeploymentKey) {
                        startWithDeploymentKey(appContext, key);
                    } else {
                        initWithApiKey(key, referrer, appContext);
                    }
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    @Override
    public void setConfig(SDKConfig config) throws TUException {
        // Accepted only before startReceiver or deploymentKeyReceiver is registered, that is
        // before any start has begun.
        if (config != null) {
            if (!SdkStatus.paused && !deploymentKeyReceiverRegistered) {
                this.config = config;
            } else {
                throw new TUException("SDK has already been initialized. Please set the configuration before calling initialize methods.");
            }
        } else {
            throw new TUException("SDKConfig is null. Please add valid SDKConfig.");
        }
    }

    @Override
    public void setStringParameter(final String param, final Context context) {
        // Ignored unless the SDK is enabled and the parameter is 1 to 36 characters long.
        if (!UtilityFunctions.isFlagEnabled(FrameworkState.getConfig().sdkEnabled, false) || param == null || param.length() == 0 || param.length() > 36) {
            return;
        }
        try {
            // Sent on a new thread with the shared uncaught-exception handler, so a failure there
            // does not reach the caller.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    DataSender.sendParam(context, DataSender.getParamKey(), param);
                }
            });
            t.setUncaughtExceptionHandler(ExceptionHandler.getInstance());
            t.start();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    @Override
    public void allowBackgroundLocation(Context ctx, boolean isAllow) {
        saveLocationConsent(ctx, isAllow);
    }

    /**
     * Stores the user's consent; when consent is withdrawn the saved string parameter is cleared.
     *
     * @param ctx
     * @param isConsent
     */
    @Override
    public void userConsent(final Context ctx, final boolean isConsent) {
        HandlerProvider.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the handler thread, so the consent is stored after this method
                    // returns; withdrawing consent also clears the saved parameter.
                    ConsentManager.setConsent(ctx, isConsent);
                    if (!isConsent) {
                        DataSender.clearParam(ctx, DataSender.getParamKey());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Standard method to register broadcast receivers from external sources.
     *
     * @param context      The context in which to register the receiver. Cannot be null.
     * @param receiver     The broadcast receiver to register. Cannot be null.
     * @param intentFilter The filter for the broadcast receiver. Cannot be null.
     * @return True if the registration was successful, false otherwise.
     */
    @Override
    public boolean registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter intentFilter) {
        // Registers through the dispatcher bound to the application's main looper; it returns
        // false when no dispatcher is available, and throws naming each null argument.
        if (context != null && receiver != null && intentFilter != null) {
            BroadcastDispatcher ul =
                    BroadcastDispatcher
                            .getInstanceWithLooper(context,
                                    context
                                            .getApplicationContext()
                                            .getMainLooper());

            if (ul != null) {
                ul.registerReceiver(receiver, intentFilter);
                return true;
            } else {
                return false;
            }

        } else {
            throw new RuntimeException("All arguments must be initialized:" +
                    " Context is null:=" + (context == null ? "true" : "false") +
                    " BroadcastReceiver is null:=" + (receiver == null ? "true" : "false") +
                    " IntentFilter is null:=" + (intentFilter == null ? "true" : "false"));
        }
    }

    /**
     * Standard method to deregister broadcast receivers from external sources.
     *
     * @param context  The Context in which the receiver was previously registered. Cannot be null.
     * @param receiver The BroadcastReceiver to unregister. Cannot be null.
     * @return true if the BroadcastReceiver was successfully unregistered, false otherwise.
     */
    @Override
    public boolean unRegisterReceiver(Context context, BroadcastReceiver receiver) {
        // Mirrors registerReceiver: it unregisters through the same main-looper dispatcher,
        // returns false without one, and throws on null arguments.
        if (context != null && receiver != null) {

            BroadcastDispatcher ul =
                    BroadcastDispatcher
                            .getInstanceWithLooper(context,
                                    context
                                            .getApplicationContext()
                                            .getMainLooper());

            if (ul != null) {
                ul.unregisterReceiver(receiver);
                return true;
            }
            return false;

        } else {
            throw new RuntimeException("All arguments must be initialized:" +
                    " Context is null:=" + (context == null ? "true" : "false") +
                    " BroadcastReceiver is null:=" + (receiver == null ? "true" : "false"));
        }
    }

}
