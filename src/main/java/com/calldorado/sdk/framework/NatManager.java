/*
 * Runs the lifecycle of a background network-measurement SDK: deployment-key checks, setup,
 * starting and stopping collection, storing connection records and passive device-state samples,
 * running periodic and event-triggered QoS tests, and exporting or archiving the local database.
 * startSdk calls checkDeploymentKey, which leads either to a remote key check whose result reaches
 * dkCheckReceiver, or straight to setupSdk; both end with sendSetupComplete. startNatSession then
 * calls startCollection, which registers the receivers. Connectivity broadcasts go through
 * insertConnectionInfo, and timer ticks go through runTestIfAllowed, runTestRequest and then
 * runQosTests or insertPassiveTest. Exports run from the secondary timer through exportDb, and
 * stopNat undoes the registrations. All state is static and shared across receivers, timer threads
 * and executors, with separate lock objects guarding each path.
 */
package com.calldorado.sdk.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every member is static, so the class keeps a single process-wide state. The boolean registration
 * flags record whether each receiver is currently registered, which keeps register and unregister
 * calls paired and lets repeated start or stop calls do nothing.
 */
class NatManager {
    private static final String logTag = "AutomatedCollection";

    /**
     * Set by beginNatSession and cleared by endNatSession. clearDatabase reads it so that it does
     * not start a second session over one already open. It is volatile because receivers, timer
     * tasks and queued runnables read it from different threads.
     */
    private static volatile boolean natActive = false;

    /**
     * Second counters for the periodic QoS loop. Each tick adds one to every counter, and a test
     * fires when its counter is an exact multiple of the matching interval below.
     */
    private static int throughputCounter = 0;
    private static int serverResponseCounter = 0;
    private static int videoCounter = 0;
    private static int passiveCounter = 0;

    /**
     * Set at the end of registerReceivers and cleared in stopReceivers. While it is true,
     * startReceiversAndListeners does nothing, and stopReceivers only tears down the main receiver
     * group while it is true.
     */
    private static boolean receiversRegistered = false;
    private static boolean dkReceiverRegistered = false;
    private static boolean dscRefreshRegistered = false;
    private static boolean archiveReceiverRegistered = false;
    private static boolean idleReceiverRegistered = false;
    private static boolean exportReceiverRegistered = false;
    /**
     * Set by scheduleExportTimer and passed to exportDb by the timer task. Both flags are cleared
     * after the task's first run, so every later run asks for a plain export.
     */
    private static boolean exportTimerRegular = true;
    private static boolean exportForced = false;
    private static boolean sdkStartReceiverRegistered = false;
    private static boolean connectivityReceiverRegistered = false;

    /**
     * Trigger time of the last passive sample that passed the ordering check. insertPassiveTest
     * drops any sample whose trigger time is earlier than this, which keeps stored passive samples
     * in time order.
     */
    private static long lastPassiveTestTime = 0;

    /**
     * Intervals in seconds for the periodic loop. startPeriodicQos sets them, and throughput,
     * server-response and passive intervals are randomized again each time their test fires.
     */
    private static int serverResponseInterval = 0;
    private static int throughputInterval = 0;
    private static int videoInterval = 0;
    private static int passiveInterval = 0;

    /**
     * False until the first connectivity broadcast after a start, or a call to
     * onInitialConnection. The first broadcast stores the starting connection and schedules the
     * export timer, and later broadcasts are handled as changes. stopNat sets it back to false.
     */
    private static volatile boolean natStarted = false;

    /**
     * Bundle keys for the two decisions that checkDeploymentKey returns. At most one of the two is
     * true.
     */
    static String shouldCheckKey = "TNAT: SHOULD_CHECK";
    static String shouldShutdownKey = "TNAT: SHOULD_SHUTDOWN";

    /**
     * Extra in the archive-complete broadcast. ArchiveTask sets it to true when it skipped
     * archiving because an export was pending, which tells archiveCompleteReceiver not to reinsert
     * the device and connection rows.
     */
    private static final String exportPendingKey = "TNAT: EXPORT_IS_PENDING";

    /**
     * True from the moment setupSdk's config refresh request is accepted until a DSC or DK result
     * arrives, or stopNat runs. While true, startNatSession returns without starting.
     */
    static volatile boolean dscRequested = false;

    /**
     * 15 × 60 × 1000 = 900,000 ms. screenOnReceiver compares connections at most once per this
     * span, and the time of the last check is kept in preferences under screenCheckTimePref so
     * that it survives restarts.
     */
    private static int screenCheckInterval = 15 * 60 * 1000;
    private static String screenCheckTimePref = "SCREEN_CHECK_TIME_PREF";

    /**
     * Each lock serializes one path. connectionInfoLock guards insertConnectionInfo,
     * deviceInfoLock guards collectDeviceInfoIfNeeded, exportLock guards exportDb, archiveLock
     * guards isBackgroundExportNeeded, timerLock guards the export timer, passiveLock guards
     * insertPassiveTest, qosLock guards runTestIfAllowed, and qosTimerLock guards startQosTest and
     * cancelQosTimer. Java monitors are reentrant, so startQosTest can reach cancelQosTimer while
     * it already holds qosTimerLock.
     */
    private static final Object connectionInfoLock = new Object();
    private static final Object deviceInfoLock = new Object();
    private static final Object exportLock = new Object();
    private static final Object archiveLock = new Object();
    private static final Object timerLock = new Object();
    private static final Object passiveLock = new Object();
    private static final Object qosLock = new Object();
    private static final Object qosTimerLock = new Object();

    /**
     * Set when startPeriodicQos schedules its loop and cleared by cancelQosTimer. resetPeriodicQos
     * restarts the loop only while this is false.
     */
    private static boolean periodicQosActive = false;

    /**
     * NR connection state that onServiceStateChanged compares between calls. lastNrConnectionId is
     * the connection for which a state change was last recorded.
     */
    private static boolean nrConnected = false;
    private static boolean previousNrConnected = false;
    private static int lastNrConnectionId = 0;

    /**
     * Identity of the last export-result intent handled. A second delivery of the same object is
     * ignored.
     */
    private static volatile Intent lastExportIntent;

    /**
     * Handles the export result. It clears the pending-export flags, reports the outcome to the
     * running listener, records a successful export time, optionally restarts collection and
     * stores a fresh connection record, and finally asks the TNATLogs reporter to export.
     */
    private static BroadcastReceiver exportCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // the same broadcast may be delivered more than once
                if (intent == lastExportIntent) {
                    return;
                }
                lastExportIntent = intent;
                Logger.debug(logTag, "Export Complete broadcast received");
                // Both extras default to false, so an intent without them counts as a failed
                // export with no restart.
                boolean exportSuccessful = intent.getBooleanExtra(BroadcastKeys.exportSuccessKey(), false);
                boolean restartCollection = intent.getBooleanExtra(BroadcastKeys.restartCollectionKey(), false);
                // Cleared before anything else so that runTestRequest and exportDb stop returning
                // early, even if a later step throws.
                FrameworkState.setExportPending(false);
                // The SdkRunningMonitor listener is only consulted on API levels above 25, here
                // and in insertPassiveTest.
                if (Build.VERSION.SDK_INT > 25 && SdkRunningMonitor.getListener() != null) {
                    SdkRunningMonitor.getListener().onResult(exportSuccessful);
                }
                if (exportSuccessful) {
                    Logger.debug(logTag, "receiver: Export successful");
                    // With log export enabled, the log reporter is paused while the SDK runs and
                    // resumed while it is stopped.
                    if (FrameworkState.getConfig().logExportEnabled) {
                        if (SdkStatus.isRunning()) {
                            LogManager.pauseReporter();
                        } else {
                            LogManager.resumeReporter();
                        }
                    }
                    // Clearing the stored pending flag keeps handleLiveConnection from scheduling
                    // another one-time export on the next Wi-Fi connection.
                    PreferenceStore2.setPendingExport(FrameworkState.getAppContext(), false);
                    ExportTracker.onExportSuccess();
                    // A restart reloads the config and registers the receivers. endNatSession then
                    // marks the session inactive and resumes the network queue. If startCollection
                    // throws, the error is logged and endNatSession still runs.
                    if (restartCollection) {
                        try {
                            startCollection();
                        } catch (Exception e) {
                            Logger.error(logTag, "Exception: " + e.toString());
                        }
                        endNatSession();
                    }
                    // Only a successful export updates this time. isExportIntervalElapsed measures
                    // from it, and exportDb passes it to the exporter in seconds.
                    PreferenceStore2.setLastExportTime(FrameworkState.getAppContext(),
                            System.currentTimeMillis());
                } else {
                    // On failure the session is ended whether or not collection restarts, and the
                    // last export time stays unchanged, so the interval check keeps measuring from
                    // the last success.
                    Logger.debug(logTag, "receiver: Export failed");
                    if (restartCollection) {
                        try {
                            startCollection();
                        } catch (Exception e) {
                            Logger.error(logTag, "Exception: " + e.toString());
                        }
                    }
                    endNatSession();
                }
                // Only when collection was not restarted and the insert flag is set does a new
                // connection record go in. With a null record, insertConnectionInfo builds one
                // from the current network state and marks it as following an export.
                if (!restartCollection && intent.getBooleanExtra(BroadcastKeys.insertConnectionKey(), false)) {
                    insertConnectionInfo(System.currentTimeMillis(), null, false, false, true);
                }
                // Runs after both outcomes. The reporter is looked up by name each time.
                LogManager.getReporter("TNATLogs").requestExport(true, true);
            } catch (Exception e) {
                Logger.error(logTag, "Error export receiver.", e);
            }
        }
    };

    /**
     * Identity of the last connectivity intent that got past the session start. It is compared by
     * reference in connectivityReceiver.
     */
    private static Intent lastConnectivityIntent;

    /**
     * A fix after the configured location interval (GoogleLocationService's broadcast) asks for a
     * test with the LocationChange trigger.
     */
    private static BroadcastReceiver locationUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A connect time of 0 makes runTestRequest use the current time as the trigger time.
            startQosTest(EventType.LocationChange, 0);
        }
    };

    /**
     * Handles connection-change broadcasts. It rejects them on an invalid clock or an older
     * timestamp, and skips them while an archive is pending. It then opens a session and stores
     * the connection: the first one after a start, a repeat of the same intent, a live network and
     * a NONE or UNKNOWN network each take their own path.
     */
    private static BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // isTimeValid stops the SDK itself when the clock is invalid, so nothing is stored
            // with an untrustworthy timestamp.
            if (!isTimeValid()) {
                return;
            }
            // When setSubscriptionId returns true for the current data SIM subscription, the
            // telephony listener is reset and restarted so that later readings come from that
            // subscription.
            if (TelephonyAccessor.getInstance().setSubscriptionId(
                    SimStore.getInstance(FrameworkState.getAppContext()).getDataSubId())) {
                TelephonyAccessor.getInstance().reset();
                TelephonyAccessor.getInstance().stopListening();
                TelephonyAccessor.getInstance().startListening();
            }
            ConnectionInfo connData = parseConnectionData(intent.getExtras());
            // Broadcasts older than the newest stored connection time are dropped. For example,
            // with a stored time of 5000 a broadcast stamped 4900 is ignored, while one stamped
            // 5000 passes.
            if (FrameworkState.getLastSctsTime() > connData.getTimestamp()) {
                return;
            }
            // The timestamp is recorded before the archive check, so an older broadcast that
            // arrives later is still rejected even when this one stops below.
            FrameworkState.setLastSctsTime(connData.getTimestamp());
            try {
                if (FrameworkState.isArchivePending()) {
                    return;
                }
                // Suspends the network queue and drops queued test tasks before the connection is
                // stored.
                beginNatSession();
                // The first broadcast after a start is stored as the starting connection and
                // schedules the regular export timer, with no error or one-time delay.
                if (!natStarted) {
                    natStarted = true;
                    insertConnectionInfo(connData.getTimestamp(), connData, true, false, false);
                    scheduleExportTimer(false, false);
                    return;
                }
                // The same intent object delivered again only closes the session and stores
                // nothing.
                if (lastConnectivityIntent == intent) {
                    lastConnectivityIntent = intent;
                    endNatSession();
                    return;
                }
                lastConnectivityIntent = intent;
                Logger.debug(logTag, "CONNECTION has changed to " + connData.getNetworkType().name() + " (NAT)");
                // Connected types go through handleLiveConnection, which may first schedule a
                // one-time export on Wi-Fi. NONE and UNKNOWN are stored directly.
                if (connData.getNetworkType() != NetworkType.NONE
                        && connData.getNetworkType() != NetworkType.UNKNOWN) {
                    handleLiveConnection(connData);
                    return;
                }
                insertConnectionInfo(connData.getTimestamp(), connData, false, false, false);
            } catch (Exception e) {
                Logger.log(LogLevel.WARNING.code, logTag, "Error in Connectivity Receiver onReceive", e);
            }
        }
    };

    /**
     * Handles the result of a configuration (DSC) download. Receiving it clears dscRequested
     * first, then applies, retries or stops, depending on the extras and on whether DSC updates
     * are enabled.
     */
    private static BroadcastReceiver dscReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A DSC result ends the requested download, so startNatSession is unblocked.
            setDscRequested(false);
            try {
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    Logger.debug(logTag, "DSC receiver: intent extras is null. Skipping.");
                    return;
                }
                // Missing extras read as false, so an empty bundle counts as a failed download
                // without a signature error.
                boolean downloadSuccess = extras.getBoolean("TU: DOWNLOAD_DSC_SUCCESS");
                boolean unchangedConfiguration = extras.getBoolean("TU: UNCHANGED_CONFIGURATION");
                boolean signatureFailure = extras.getBoolean("SIGNATURE_FAILURE");
                Logger.debug(logTag, String.format(Locale.ENGLISH,
                        "DSC receiver: SUCCESS: %b, Same Signatures: %b, Invalid Sig: %b",
                        downloadSuccess, unchangedConfiguration, signatureFailure));
                // When DSC updates are disabled, the only effect of the broadcast is clearing
                // dscRequested.
                if (FrameworkState.getConfig().dscUpdatesEnabled) {
                    // A signature failure while running stops the SDK fully: it records a stop
                    // sample, uninitializes and broadcasts the stop.
                    if (signatureFailure && SdkStatus.isRunning()) {
                        Logger.warning(logTag, String.format(Locale.ENGLISH,
                                "DSC is likely signed with invalid signature: %b", signatureFailure));
                        stopSdk(true, true);
                        return;
                    }
                    // After a failed download, a retry is requested only when the SDK is not
                    // running. A running SDK keeps its current config and never calls applyConfig.
                    if (!downloadSuccess) {
                        if (!SdkStatus.isRunning()) {
                            Config.retryDownload();
                        }
                        return;
                    }
                    // A successful download is applied, and the unchanged flag is passed along for
                    // the config step to use.
                    Config.applyConfig(FrameworkState.getAppContext(), unchangedConfiguration);
                }
            } catch (Exception e) {
                Logger.error(logTag, "Error receiving DSC", e);
            } catch (InternalError e) {
                Logger.error(logTag, "InternalError while updating DSC config", e.toString());
            }
        }
    };

    /**
     * Handles a deployment-key (DK) check result. A failure may be retried, end in a shutdown, or
     * fall through; a success sets up the SDK if it is not running. The receiver is unregistered
     * once the result is final.
     */
    private static BroadcastReceiver dkCheckReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setDscRequested(false);
            // A result can arrive before startSdk has stored a context, for example after a
            // process restart, so the receiver's own application context is used.
            if (FrameworkState.getAppContext() == null) {
                FrameworkState.setAppContext(context.getApplicationContext());
            }
            try {
                // A null extras bundle throws a NullPointerException, which the outer catch logs.
                InitRequest result = (InitRequest) intent.getExtras()
                        .getSerializable(BroadcastKeys.getDkResultExtra());
                // With no result object, the status is set to -1 and the receiver stays registered
                // for a later result.
                if (result == null) {
                    PreferenceStore.setLastDkStatus(FrameworkState.getAppContext(), -1);
                    return;
                }
                boolean dkExpired = false;
                boolean dkDisabled = false;
                // A failure is re-evaluated against the stored key, and the expiry and disabled
                // flags are read for the decisions below.
                if (!result.isSuccess()) {
                    Bundle checkBundle = checkDeploymentKey(FrameworkState.getAppContext(),
                            result.getDeploymentKey());
                    dkExpired = TokenChecker.isDkExpired(FrameworkState.getAppContext());
                    dkDisabled = TokenChecker.isDkDisabled(FrameworkState.getAppContext());
                    // A retry happens while the key has not expired and fewer attempts than retry
                    // delays have been made. With three delays, for example, failures at attempts
                    // 0, 1 and 2 are retried and the next one falls through. A retry returns with
                    // the receiver still registered.
                    if (checkBundle.getBoolean(shouldCheckKey)) {
                        if (!dkExpired && TokenCheckRetry.getDkRetryAttempts(FrameworkState.getAppContext())
                                < TokenCheckRetry.getRetryDelays().length) {
                            TokenCheckRetry.retryDkCheck(result);
                            return;
                        }
                        // Retries are exhausted or the key expired: retry state is reset, status
                        // -1 is recorded, and the SDK state is persisted as NOT_STARTED.
                        TokenCheckRetry.resetDkRetryAttempts(FrameworkState.getAppContext());
                        PreferenceStore.setLastDkStatus(FrameworkState.getAppContext(), -1);
                        TokenChecker.setDkCheckAlreadyRequested(false);
                        PreferenceStore2.setSdkState(FrameworkState.getAppContext(), "NOT_STARTED");
                    }
                }
                // From here on the result is final and no more DK results are expected.
                unregisterDkReceiver();
                // The check time is stored on success or expiry. isDailyCheckDue reads it.
                if (result.isSuccess() || dkExpired) {
                    PreferenceStore2.setLastDkCheckTime(FrameworkState.getAppContext(),
                            System.currentTimeMillis());
                }
                // An expired key stops the SDK if it is initialized, or only broadcasts a stop
                // otherwise, then reports setup complete with the check's own success value.
                if (dkExpired) {
                    if (SdkStatus.isInitialized()) {
                        stopSdk(false, true);
                    } else {
                        UtilityFunctions.broadcastStop(FrameworkState.getAppContext(), false);
                    }
                    sendSetupComplete(FrameworkState.getAppContext(), result.isSuccess(), false);
                    return;
                }
                // The disabled flag is cleared. An active result only reports setup complete. An
                // inactive one stops collection and uninitializes an initialized SDK without
                // broadcasting a stop.
                if (dkDisabled) {
                    TokenChecker.setDkDisabled(FrameworkState.getAppContext(), false);
                    if (result.isActive()) {
                        sendSetupComplete(FrameworkState.getAppContext(), result.isSuccess(), false);
                        return;
                    }
                    if (!result.isActive() && SdkStatus.isInitialized()) {
                        stopNat(false, true, false, false);
                        return;
                    }
                    return;
                }
                // A failed check whose stored last check time equals the QosDefaults minimum
                // sentinel is handled like an expired key.
                if (!result.isSuccess()
                        && TokenChecker.getDkLastCheckTime(FrameworkState.getAppContext()) == QosDefaults.getMinSentinel()) {
                    if (SdkStatus.isInitialized()) {
                        stopSdk(false, true);
                    } else {
                        UtilityFunctions.broadcastStop(FrameworkState.getAppContext(), false);
                    }
                    sendSetupComplete(FrameworkState.getAppContext(), result.isSuccess(), false);
                    return;
                }
                // Remaining cases, a success or a failure with a recorded check time, clear the
                // retry state.
                TokenCheckRetry.resetDkRetryAttempts(FrameworkState.getAppContext());
                TokenChecker.setDkCheckAlreadyRequested(false);
                // Setup runs only when collection is not running. Zero export times are first
                // seeded with the current time. Otherwise timeSinceExport would measure from epoch
                // 0, for example about 1.7×10^12 ms, and the first interval check would pass at
                // once.
                if (!SdkStatus.isRunning()) {
                    FrameworkState.setUpdateManager(new DscUpdateManager(FrameworkState.getAppContext()));
                    long currentTime = System.currentTimeMillis();
                    if (PreferenceStore2.getLastExportTime(FrameworkState.getAppContext()) == 0L) {
                        PreferenceStore2.setLastExportTime(FrameworkState.getAppContext(), currentTime);
                    }
                    if (PreferenceStore2.getLastExportAttempt(FrameworkState.getAppContext()) == 0L) {
                        PreferenceStore2.setLastExportAttempt(FrameworkState.getAppContext(), currentTime);
                    }
                    setupSdk(FrameworkState.getAppContext(), true);
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.ERROR.code, logTag,
                        "Exception in DK check receiver." + e.getMessage(), e);
            }
        }
    };

    /**
     * Used in checkDeploymentKey when no key is stored, so that comparing with the incoming key
     * never involves null.
     */
    private static final String keyNotSet = "NOT_SET";

    /**
     * Start request held back while a running SDK is stopped. stopNat broadcasts it again once the
     * stop is complete and then clears the key and referrer.
     */
    private static String pendingDeploymentKey = null;
    private static String pendingReferrer = null;
    private static boolean pendingIsDK = false;

    /**
     * Takes start requests addressed to this package. It unregisters itself and the background
     * check, then either stops the running SDK first, leaving stopNat to forward the request, or
     * forwards it right away.
     */
    private static BroadcastReceiver highPrioritySdkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String packageName = intent.getStringExtra(BroadcastKeys.packageNameKey());
                // Requests without a package name, or for another package, are ignored and the
                // receiver stays registered.
                if (packageName == null) {
                    return;
                }
                if (!packageName.equals(context.getPackageName())) {
                    return;
                }
                unregisterHighPriorityReceiver();
                AppBackgroundCheck.unregister(context, FrameworkState.getSessionInfo());
                pendingDeploymentKey = intent.getStringExtra(BroadcastKeys.deploymentKeyExtra());
                pendingReferrer = intent.getStringExtra(BroadcastKeys.referrerExtra());
                pendingIsDK = intent.getBooleanExtra(BroadcastKeys.isDeploymentKeyExtra(), false);
                // If the SDK is initialized and running, stopNat uninitializes and broadcasts the
                // stop. Because both flags are true, it then sends the held request itself.
                if (SdkStatus.isInitialized() && SdkStatus.isRunning()) {
                    stopNat(false, true, true, false);
                    return;
                }
                broadcastSdkStartRequest(pendingDeploymentKey, pendingReferrer, pendingIsDK, context);
                pendingDeploymentKey = null;
                pendingReferrer = null;
            } catch (Exception e) {
                Logger.error(logTag,
                        "Error during in onReceive of highPrioritySDKStartRequestReceiver.", e);
            }
        }
    };

    /**
     * Runs after ArchiveTask broadcasts completion. It unregisters itself, clears the persisted
     * archiving flag and, unless the archive was skipped for a pending export, refills the now
     * empty tables with a device row and a connection record.
     */
    private static BroadcastReceiver archiveCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Logger.debug(logTag, "Archiving completed BC received");
                unregisterArchiveReceiver();
                // A flag left set is treated by setupSdk as an unfinished archive and causes its
                // tables to be cleared, so it has to be cleared here.
                PreferenceStore2.setArchivingInProgress(FrameworkState.getAppContext(), false);
                if (!intent.getBooleanExtra(exportPendingKey, false)) {
                    long currentTime = System.currentTimeMillis();
                    collectDeviceInfoIfNeeded(UtilityFunctions.toEpochSeconds(currentTime));
                    // Marked afterArchive. A null record makes insertConnectionInfo read the
                    // current network state.
                    insertConnectionInfo(currentTime, null, false, true, false);
                }
            } catch (Exception e) {
                Logger.error(logTag, "Error in archive complete receiver.", e);
            }
        }
    };

    /**
     * Used below API 23, on screen-on. At most once per screenCheckInterval it stores the current
     * connection when it differs from the last stored one.
     */
    private static BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (isScreenCheckDue()) {
                    // The time is saved before the comparison, so even a failing comparison waits
                    // the full 15 minutes before the next try.
                    setScreenCheckTime(System.currentTimeMillis());
                    if (!isSameConnection()) {
                        saveCurrentConnection();
                    }
                }
            } catch (Exception e) {
                Logger.error(logTag, "Error in screenOnDetectionReceiver.", e);
            }
        }
    };

    /**
     * Used on API 23 and above for doze-mode changes. It makes the same connection comparison as
     * screenOnReceiver, without any throttling.
     */
    protected static BroadcastReceiver deviceIdleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!isSameConnection()) {
                    saveCurrentConnection();
                }
            } catch (Exception e) {
                Logger.error(logTag, "Error in DeviceIdleDetectorRunnable.", e);
            }
        }
    };

    static void setDscRequested(boolean isDSCRequested) {
        dscRequested = isDSCRequested;
    }

    /**
     * Loads the config before the receivers are registered, because registerReceivers reads flags
     * such as wifiScanEnabled from it.
     */
    private static void startCollection() {
        Config.loadConfig(FrameworkState.getAppContext());
        startReceiversAndListeners();
    }

    /**
     * Copies the connectivity broadcast extras into a ConnectionInfo, each value taken from the
     * key ConnectivityReceiver.buildConnectionIntent writes it under. A missing int or long reads
     * as 0 and a missing string as null. The type defaults to the type whose rep number is 0.
     */
    static ConnectionInfo parseConnectionData(Bundle extras) {

        NetworkType type =
                NetworkType.fromRepNumber(extras.getInt(BroadcastKeys.connectionTypeKey(), 0));
        String ssid = extras.getString(BroadcastKeys.ssidKey());
        int bsic = extras.getInt(BroadcastKeys.bsicKey());
        String bssid = extras.getString(BroadcastKeys.bssidKey());
        long cid = extras.getLong(BroadcastKeys.cidKey());
        int wifiFrequency = extras.getInt(BroadcastKeys.wifiFrequencyKey());
        int lac = extras.getInt(BroadcastKeys.lacKey());
        String mcc = extras.getString(BroadcastKeys.mccKey());
        String mnc = extras.getString(BroadcastKeys.mncKey());
        int rfcn = extras.getInt(BroadcastKeys.rfcnKey());
        int pci = extras.getInt(BroadcastKeys.pciKey());
        String networkOperator = extras.getString(BroadcastKeys.networkOperatorKey());
        int wifiRssi = extras.getInt(BroadcastKeys.wifiRssiKey());
        int connTechnology = extras.getInt(BroadcastKeys.connTechnologyKey());
        int wifiLinkSpeed = extras.getInt(BroadcastKeys.wifiLinkSpeedKey());
        String simOperator = extras.getString(BroadcastKeys.simOperatorKey());
        long timestamp = extras.getLong(BroadcastKeys.timestampKey());
        int psc = extras.getInt(BroadcastKeys.pscKey());
        int bandwidth = extras.getInt(BroadcastKeys.bandwidthKey());
        int cpid = extras.getInt(BroadcastKeys.cpidKey());
        int nrState = extras.getInt(BroadcastKeys.nrStateKey());
        int nrBearer = extras.getInt(BroadcastKeys.nrBearerKey());
        int nrFrequencyRange = extras.getInt(BroadcastKeys.nrFrequencyRangeKey());
        int roamingState = extras.getInt(BroadcastKeys.roamingStateKey());
        int meteredness = extras.getInt(BroadcastKeys.meterednessKey());
        int dataSimSlot = extras.getInt(BroadcastKeys.dataSimSlotKey());
        int voiceSimSlot = extras.getInt(BroadcastKeys.voiceSimSlotKey());
        int carrierAggregation = extras.getInt(BroadcastKeys.carrierAggregationKey());
        int duplexMode = extras.getInt(BroadcastKeys.duplexModeKey());
        String cellBandwidths = extras.getString(BroadcastKeys.cellBandwidthsKey());
        String cellBands = extras.getString(BroadcastKeys.cellBandsKey());
        int wifiChannelWidth = extras.getInt(BroadcastKeys.wifiChannelWidthKey());
        int wifiStandard = extras.getInt(BroadcastKeys.wifiStandardKey());
        int wifiSecurity = extras.getInt(BroadcastKeys.wifiSecurityKey());
        int wifiCenterFrequency = extras.getInt(BroadcastKeys.wifiCenterFrequencyKey());
        int wifiMaxLinkSpeed = extras.getInt(BroadcastKeys.wifiMaxLinkSpeedKey());
        int dataConnectionState = extras.getInt(BroadcastKeys.dataConnectionStateKey());
        String supplicantState = extras.getString(BroadcastKeys.supplicantStateKey());

        ConnectionInfo connData = new ConnectionInfo(type, ssid, bsic, bssid, cid, wifiFrequency,
                lac, mcc, mnc, rfcn, pci, networkOperator, wifiRssi, connTechnology, wifiLinkSpeed,
                simOperator, timestamp, psc, bandwidth, cpid, nrState, nrBearer, nrFrequencyRange,
                roamingState, meteredness, dataSimSlot, voiceSimSlot, carrierAggregation,
                duplexMode, cellBandwidths, cellBands, wifiChannelWidth, wifiStandard,
                wifiSecurity, wifiCenterFrequency, wifiMaxLinkSpeed, dataConnectionState,
                supplicantState);
        // The two connection timings are not constructor arguments and are set afterwards. Missing
        // values read as 0.
        connData.setTimeToIp(extras.getLong(BroadcastKeys.timeToIpKey()));
        connData.setTimeToConnect(extras.getLong(BroadcastKeys.timeToConnectKey()));
        return connData;
    }

    /**
     * Marks the SDK initialized, then sets up logging and the database, validates the stored
     * connection data, resumes the network queue, optionally requests a config refresh and reports
     * the outcome with sendSetupComplete. Every failure path resets the initialized flag and
     * reports failure.
     */
    private static void setupSdk(Context cont, boolean shouldAttemptDSCDownload) {
        try {
            // Set before any work so that calls made during setup see an initialized SDK. Each
            // failure branch sets it back to false.
            SdkStatus.setInitialized(true);

            FrameworkState.setDeploymentToken(
                    PreferenceStore.getDeploymentKey(cont));

            //--------------------------
            // register the logger
            //--------------------------
            initSession();

            boolean dbGood;
            // A database failure recorded by an earlier run forces a reset instead of a normal
            // open. The flag is cleared first and set again below if setup still fails.
            if (PreferenceStore2.isDbFailure(cont)) {
                PreferenceStore2.setDbFailure(cont, false);
                dbGood = DatabaseOpener.resetDatabase();
            } else {
                dbGood = DatabaseOpener.initDatabase(false);
            }
            // checkAppVersion resets the database when the SDK version changed, and returns false
            // only if that reset fails.
            if (dbGood && checkAppVersion(false, null)) {
                if (isDkValid()) {
                    DeviceInfo.refreshState();

                    // A flag still set here means an archive never delivered its completion
                    // broadcast, so its leftover rows are dropped.
                    if (PreferenceStore2.isArchivingInProgress(cont)) {
                        Logger.debug(logTag,
                                "Clearing DB tables due to pending archive flag.");
                        DatabaseUtilities.clearDatabase(FrameworkState.getDatabase(), true);
                        PreferenceStore2.setArchivingInProgress(cont, false);
                    }

                    // Clearing both flags makes isExportIntervalElapsed use the shorter
                    // exportIntervalMin interval, unless the export comes from a start or is
                    // one-time.
                    PreferenceStore2.setLastExportFailed(cont, false);
                    PreferenceStore2.setFirstSuccessExportAfterFail(cont, false);

                    NetworkQueue2.resumeQueue();
                    //-------------------------
                    // Get the consent status from the consent manager
                    //-------------------------
                    if (shouldAttemptDSCDownload && ConsentManager.isConsentGiven()) {
                        registerDscRefreshReceiver();

                        // An expired config resets the stored expiry and requests a refresh. The
                        // request's return value becomes dscRequested, which blocks
                        // startNatSession until a DSC or DK result clears it.
                        if (isDscExpired()) {
                            PreferenceStore.putString(cont, "LastDSCExpiryTime",
                                    String.valueOf(0));
                            setDscRequested(
                                    Config.requestConfigRefresh(FrameworkState.getAppContext(),
                                            true, true, false));
                        }
                    }
                    sendSetupComplete(cont, true, dscRequested);
                } else {
                    SdkStatus.setInitialized(false);
                    PreferenceStore2.setDbFailure(cont, true);
                    sendSetupComplete(cont, false, false);
                }
            } else {
                SdkStatus.setInitialized(false);
                PreferenceStore2.setDbFailure(cont, true);
                sendSetupComplete(cont, false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(logTag, "Exception in sdk setup. ", e);
            SdkStatus.setInitialized(false);
            sendSetupComplete(cont, false, dscRequested);
        }
    }

    /**
     * Returns true only when the wait time is exactly 0, which getDscWaitTime returns for every
     * overdue config because it clamps negatives. Returns false when computing the wait throws.
     */
    private static boolean isDscExpired() {
        try {
            long dscWaitTime = getDscWaitTime();
            if (dscWaitTime == 0) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Remaining seconds before the config expires. The elapsed milliseconds since the last update
     * are converted with toEpochSeconds and subtracted from the expiry. For example, an expiry of
     * 3600 with 3000 s elapsed gives 600, while 4000 s elapsed gives -400, which is clamped to 0.
     */
    static long getDscWaitTime() {
        long dscLastConfigTime = UtilityFunctions.getLastUpdateTime();

        long timeSinceLastConfig = UtilityFunctions.toEpochSeconds(
                System.currentTimeMillis() - dscLastConfigTime);

        long dscExpiryTime = Config.getDscExpiryTime();

        long waitTime = dscExpiryTime - timeSinceLastConfig;
        if (waitTime < 0) {
            waitTime = 0;
        }
        return waitTime;
    }

    /**
     * Throws TUException when the SDK is not initialized. stopNat and resumeSdk use the exception
     * to skip their work for an uninitialized SDK.
     */
    static void ensureInitialized() throws TUException {
        if (SdkStatus.isInitialized()) {
            return;
        }

        throw new TUException("Initialization Exception");
    }

    /**
     * Entry point for starting. It stores the context, refuses under the kill switch, refreshes
     * the permission flags, and then follows checkDeploymentKey's decision: queue a remote DK
     * check, report a shutdown, or set up directly.
     */
    static void startSdk(String key, Context cont, boolean fromInit) {
        FrameworkState.setAppContext(cont);
        Logger.setInitTime(System.currentTimeMillis());
        // With the kill switch active, failure is reported and a stop is broadcast before any
        // receiver is registered.
        if (PreferenceStore2.isKillSwitchActivated(cont)) {
            sendSetupComplete(cont, false, false);
            UtilityFunctions.broadcastStop(cont, false);
            return;
        }
        UtilityFunctions.updateWifiStatePermission(cont);

        //---------------------
        // Update network state permission.
        //---------------------
        UtilityFunctions.updateNetworkStatePermission(cont);
        UtilityFunctions.checkPhoneStatePermission(cont);

        // The DK receiver is registered before the check is queued so that its result cannot be
        // missed. It is unregistered again below when no check is needed.
        AppBackgroundCheck.registerActivityCallbacks(cont);
        registerDkReceiver(cont);

        Bundle checkBundle = checkDeploymentKey(cont, key);
        if (checkBundle.getBoolean(shouldCheckKey)) {
            TokenChecker.queueDkCheck(cont, key, true, fromInit);
        } else if (checkBundle.getBoolean(shouldShutdownKey)) {
            sendSetupComplete(cont, false, false);
        } else {
            unregisterDkReceiver();
            setupSdk(cont, false);
        }
    }

    /**
     * Decides whether the key must be checked remotely or the SDK shut down. A different key, or a
     * stored SDK version older or newer than the current one, forces a check after clearing the
     * expiry state. For an unchanged key, the expiry flags and the last daily check decide. The
     * decision comes back as a Bundle under shouldCheckKey and shouldShutdownKey.
     */
    static Bundle checkDeploymentKey(Context c, String deploymentKey) {
        String oldKey;

        boolean shouldCheck = false;
        boolean shouldShutdown = false;

        if ((oldKey = PreferenceStore.getDeploymentKey(c)) == null) {
            oldKey = keyNotSet;
        }

        if (!oldKey.equals(deploymentKey) || isUpgrade(c) || isDowngrade(c)) {
            try {
                // Only a change from one stored key to another resets the DSC update time and
                // marks consent for reset. A first install, where the old key reads as keyNotSet,
                // skips this.
                if (!oldKey.equals(keyNotSet) && !oldKey.equals(deploymentKey)) {
                    new DscUpdateManager(c).resetUpdateTime();
                    ConsentManager.setPendingReset(true);
                }

                // The expiry is cleared so that the new key or version is not judged by the old
                // key's expiry. A failure here is logged and the check still happens.
                TokenChecker.setDkExpirationTime(c, 0);
                TokenChecker.setDkExpired(c, false);
            } catch (Exception ex) {
                LogManager.log(LogLevel.WARNING.code, logTag, "Failed to reset DK expired flag:"
                        + ex.getMessage(), ex);
            }
            shouldCheck = true;
        } else {
            // With the same key: nothing is needed when neither expiry has passed. When both have
            // passed and the daily check is not due, the SDK stops and a shutdown is reported. Any
            // other mix leads to a check, for example an expired key whose last check was more
            // than a day ago.
            boolean isPastExpiryTime = TokenChecker.isDkExpired(c);
            boolean isPastDscExpiry = isDscPastExpiry(c, System.currentTimeMillis());
            if (!isPastDscExpiry && !isPastExpiryTime) {
                shouldCheck = false;
            } else if (isPastDscExpiry && isPastExpiryTime && !isDailyCheckDue(c)) {
                try {
                    // A failed stop is logged, and the shutdown is still reported to the caller.
                    stopSdk(true, false); //it is past expiry - stop everything
                } catch (Exception e2) {
                    LogManager.log(LogLevel.WARNING.code, logTag, "Performing fullStop() failed: "
                            + e2.getMessage(), e2);
                }
                shouldShutdown = true;
            } else {
                shouldCheck = true;
            }
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean(shouldCheckKey, shouldCheck);
        bundle.putBoolean(shouldShutdownKey, shouldShutdown);

        return bundle;
    }

    /**
     * Due when no check was ever stored (0) or when at least 24 × 60 × 60 × 1000 = 86,400,000 ms
     * have passed since the last one.
     */
    private static boolean isDailyCheckDue(Context c) {
        long lastDkCheck = PreferenceStore2.getLastDkCheckTime(c);
        return lastDkCheck == 0 || System.currentTimeMillis() - lastDkCheck >= 24 * 60 * 60 * 1000L;
    }

    /**
     * Strictly after: a current time equal to the expiration millis does not count as past.
     */
    private static boolean isDscPastExpiry(Context c, long currentEpoch) {
        return currentEpoch > TokenChecker.getDkExpirationMillis(c);
    }

    /**
     * Failures persist the NOT_STARTED state before the result is broadcast, with the success
     * value and the DSC-requested flag as extras, through the in-process dispatcher.
     */
    private static void sendSetupComplete(Context cont, boolean success, boolean DSCrequested) {
        if (!success) {
            PreferenceStore2.setSdkState(cont, "NOT_STARTED");
        }
        Intent intent = new Intent(QosDefaults.getNatCode2());
        intent.putExtra(QosDefaults.getNatCode3(), success);
        intent.putExtra(QosDefaults.getNatCode8(), DSCrequested);
        BroadcastDispatcher.getInstance(cont).sendBroadcast(intent);
    }

    /**
     * Guarded by the flag, so calls from startSdk and resumeSdk never register the receiver twice.
     */
    static void registerDkReceiver(Context c) {
        if (!dkReceiverRegistered) {
            IntentFilter dkIntentFilter = new IntentFilter(BroadcastKeys.getDkResultAction());
            BroadcastDispatcher.getInstance(c).registerReceiver(dkCheckReceiver,
                    dkIntentFilter);
            dkReceiverRegistered = true;
        }
    }

    /**
     * Exceptions from the dispatcher are swallowed. If unregistering throws, the flag stays true.
     */
    static void unregisterDkReceiver() {
        try {
            if (dkReceiverRegistered) {
                BroadcastDispatcher.getInstance(FrameworkState.getAppContext())
                        .unregisterReceiver(dkCheckReceiver);
                dkReceiverRegistered = false;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Collection is only allowed when the remote configuration gives a non-empty location filter.
     * A null list counts as empty.
     */
    private static boolean hasCollectionLocationFilter(Context c) {
        ArrayList locationFilter = RemoteConfiguration.getInstance(c).getCollectionLocationFilter();
        return locationFilter != null && !locationFilter.isEmpty();
    }

    /**
     * Checks run in order and stop at the first failure: location filter, kill switch, persisted
     * STOP state, the Android O stop flag above API 25 (which also stops the SDK), clock validity
     * (whose failure also stops the SDK), and storage. Last comes the version check, which may
     * reset the database.
     */
    private static boolean shouldStartNat() {
        boolean canStart = hasCollectionLocationFilter(FrameworkState.getAppContext());
        if (!canStart) {
            return false;
        } else if (PreferenceStore2.isKillSwitchActivated(FrameworkState.getAppContext())) {
            return false;
        } else if ("STOP".equals(PreferenceStore2.getSdkState(FrameworkState.getAppContext()))) {
            return false;
        } else if (Build.VERSION.SDK_INT > 25 && SdkStatus.isAndroidOStopped()) {
            try {
                stopSdk(true, false);
            } catch (Exception e) {
                Logger.error(logTag, "Attempt to stop SDK failed: "
                        + e.getMessage(), e);
            }
            return false;
        } else if (!isTimeValid()) {
            return false;
        } else if (!DeviceMetrics.checkDataStorage(true, System.currentTimeMillis())) {
            return false;
        }
        //-------------------------
        // Checking for app version update
        //-------------------------
        return checkAppVersion(false, null);
    }

    /**
     * Starts a collection run. It restarts any running run, refuses while a DSC download is
     * pending or when shouldStartNat fails, marks the SDK running, clears a pending database
     * cleanup, loads a fresh config, stores the device row, registers the export and idle
     * receivers, and then either exports or starts collection. Any failure sets running back to
     * false and broadcasts a stop.
     */
    protected static void startNatSession(boolean startExport) {
        try {
            // A running SDK is stopped without uninitializing or broadcasting, so the start begins
            // from fresh timers and receivers.
            if (SdkStatus.isRunning()) {
                stopNat(false, false, false, false);
            }

            try {
                // Blocks the collection cycle if DSC is running.
                if (dscRequested) {
                    return;
                }

                // A refused start broadcasts a stop so that listeners do not wait for a start that
                // never happens.
                if (!shouldStartNat()) {
                    UtilityFunctions.broadcastStop(FrameworkState.getAppContext(), false);
                    return;
                }

                PreferenceStore.setDbVersion(
                        FrameworkState.getAppContext(),
                        DatabaseConfig.getDbVersion());
                PreferenceStore.setNatClassName(FrameworkState.getAppContext(),
                        NatManager.class.getName());

                Logger.debug(logTag, "Attempting to start NAT");
                // Running is set before the database cleanup. A failed cleanup sets it back and
                // aborts the start, so collection never runs on uncleared data.
                SdkStatus.setRunning(true);

                PreferenceStore2.setSdkState(FrameworkState.getAppContext(), "STARTED");
                // A cleanup left pending by an earlier export clears the tables and leftover
                // files, then both the cleanup flag and the pending-export flag are cleared.
                if (PreferenceStore2.isDbCleanupPending(FrameworkState.getAppContext())) {
                    try {
                        DatabaseUtilities.clearDatabase(FrameworkState.getDatabase(), true);
                        UtilityFunctions.deleteGarbageFiles(FrameworkState.getAppContext(), null);
                    } catch (Exception e) {
                        Logger.error(logTag,
                                "Cannot clear DB on START. Last Export didn't clear DB!", e);
                        SdkStatus.setRunning(false);
                        UtilityFunctions.broadcastStop(FrameworkState.getAppContext(), false);
                        return;
                    }
                    PreferenceStore2.setDbCleanupPending(FrameworkState.getAppContext(), false);
                    PreferenceStore2.setPendingExport(FrameworkState.getAppContext(), false);
                }

                if (!FrameworkState.isRegistered()) {
                    AppBackgroundCheck.register(FrameworkState.getAppContext(),
                            FrameworkState.getSessionInfo());
                }

                // A fresh Config is created on every start. Everything below reads the new
                // instance.
                FrameworkState.setConfig(new Config());

                // Data sending is scheduled when connectivity tracking is off, or when it is on
                // and the last known location is valid but outside the location filter.
                if (!FrameworkState.getConfig().isConnectivityTracking()) {
                    DataSender.scheduleSend(FrameworkState.getAppContext(),
                            DataSender.getDefaultEndpoint());
                } else if (!UtilityFunctions.isLocationInFilter(
                        FrameworkState.getConfig().locationFilter, false)
                        && GoogleLocationService.isValidLocation(
                        GoogleLocationService.getLastKnownLocation())) {
                    DataSender.scheduleSend(FrameworkState.getAppContext(),
                            DataSender.getDefaultEndpoint());
                }

                // The device row is ensured before any receiver can insert connection records.
                long timestamp = System.currentTimeMillis();
                collectDeviceInfoIfNeeded(UtilityFunctions.toEpochSeconds(
                        timestamp));

                // Closes any session left open, which marks it inactive and resumes the network
                // queue, before the receivers start delivering.
                endNatSession();
                registerExportCompleteReceiver();
                registerIdleReceiver();

                // Below API 23 the activity callbacks are registered again here. startSdk also
                // registers them on every version.
                if (Build.VERSION.SDK_INT < 23) {
                    AppBackgroundCheck.registerActivityCallbacks(FrameworkState.getAppContext());
                }

                // Runs before the export-or-collect branch, so ANRs from earlier runs are logged
                // on every start.
                recordAnrExits(FrameworkState.getAppContext());

                // A start with export runs exportDb as a start export instead of starting
                // collection.
                if (startExport) {
                    exportDb(false, true, false);
                } else {
                    startCollection();
                }
                // Reached on both branches after a successful start.
                PreferenceStore.setLastDkStatus(FrameworkState.getAppContext(), -1);
            } catch (Exception e) {
                SdkStatus.setRunning(false);
                Logger.error(logTag, "Cannot start SDK!", e);
                UtilityFunctions.broadcastStop(FrameworkState.getAppContext(), false);
            }
        } catch (Exception e) {
            SdkStatus.setRunning(false);
            Logger.error(logTag, "Error during SDK start.", e);
            UtilityFunctions.broadcastStop(FrameworkState.getAppContext(), false);
        }
    }

    /**
     * Flag-guarded, so setupSdk and registerReceivers can both call it without registering twice.
     */
    private static void registerDscRefreshReceiver() {
        if (!dscRefreshRegistered) {
            IntentFilter intentFilter2 = new IntentFilter("TU: Configuration_Refreshed");
            BroadcastDispatcher.getInstance(FrameworkState.getAppContext())
                    .registerReceiver(dscReceiver, intentFilter2);
            dscRefreshRegistered = true;
        }
    }

    private static void unregisterDscRefreshReceiver() {
        if (dscRefreshRegistered && dscReceiver != null) {
            BroadcastDispatcher.getInstance(FrameworkState.getAppContext())
                    .unregisterReceiver(dscReceiver);
            dscRefreshRegistered = false;
        }
    }

    /**
     * Does nothing while receiversRegistered is true. Otherwise it registers the receivers and the
     * high-priority start receiver, starts telephony listening, creates the Wi-Fi helper and
     * requests a location.
     */
    private static void startReceiversAndListeners() {
        Logger.debug(logTag, "Setting up receivers and listeners");
        if (!receiversRegistered) {
            registerReceivers();
            registerHighPriorityReceiver();

            TelephonyAccessor.getInstance().startListening();
            WifiManagerHelper.getInstance(FrameworkState.getAppContext());
            DeviceInfo.requestLocation(AppBackgroundCheck.isInBackground());
        }
    }

    /**
     * Registered through the dispatcher, so only in-process export results arrive here.
     */
    private static void registerExportCompleteReceiver() {
        if (!exportReceiverRegistered) {
            Logger.debug(logTag, "register Export Complete Receiver");
            IntentFilter intents = new IntentFilter(BroadcastKeys.exportCompleteAction());
            BroadcastDispatcher.getInstance(FrameworkState.getAppContext())
                    .registerReceiver(exportCompleteReceiver, intents);
            exportReceiverRegistered = true;
        }
    }

    /**
     * From API 30 (R) on, every exit record with reason REASON_ANR, a trace taken from a service
     * and a timestamp not seen before is logged once. The seen timestamps are persisted so later
     * starts skip them.
     */
    private static void recordAnrExits(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }

        ArrayList anrTimestamps = ApplicationExitInfoRecord
                .loadAnrTimestamps(context);

        int size = anrTimestamps.size();
        List<ApplicationExitInfoRecord> list = ActivityManagerAccessor
                .getInstance().getExitInfoRecords();
        for (ApplicationExitInfoRecord aux : list) {
            if (aux.getReasonName().equals("REASON_ANR") && aux.hasTrace() && aux.isTraceFromService()
                    && !anrTimestamps.contains(aux.getTimestamp())) {
                LogManager.log(LogLevel.WARNING.code,
                        "TUApplicationExitInfo",
                        "ANR: " + aux.toString(), null);
                anrTimestamps.add(aux.getTimestamp());
            }
        }

        // Saved only when new timestamps were added, found by comparing with the size before the
        // loop.
        if (!anrTimestamps.isEmpty() && size != anrTimestamps.size()) {
            ApplicationExitInfoRecord.saveAnrTimestamps(context,
                    anrTimestamps);
        }
    }

    private static void unregisterExportCompleteReceiver() {

        if (exportReceiverRegistered && exportCompleteReceiver != null) {
            Logger.debug(logTag, "unregister Export Complete Receiver");
            BroadcastDispatcher.getInstance(FrameworkState.getAppContext())
                    .unregisterReceiver(exportCompleteReceiver);
            exportReceiverRegistered = false;
        }
    }

    /**
     * Registered on the app Context rather than the dispatcher, so it is unregistered there too.
     * With a null context the flag stays true.
     */
    private static void unregisterHighPriorityReceiver() {
        try {
            if (sdkStartReceiverRegistered && highPrioritySdkReceiver != null) {
                if (FrameworkState.getAppContext() != null) {
                    Logger.debug(logTag, "UNREG: High priority SDK receiver");
                    FrameworkState.getAppContext().unregisterReceiver(highPrioritySdkReceiver);
                    sdkStartReceiverRegistered = false;
                }
            }
        } catch (Exception e) {
            Logger.error(logTag, "Error in UNREGISTERING receiver", e);
        }
    }

    /**
     * Registered on the app Context with a handler from HandlerProvider, so its onReceive runs on
     * that handler's thread.
     */
    private static void registerHighPriorityReceiver() {
        if (!sdkStartReceiverRegistered) {
            try {
                Logger.debug(logTag, "REG: High priority SDK receiver");
                IntentFilter intents = new IntentFilter(BroadcastKeys.highPrioritySdkAction());
                FrameworkState.getAppContext().registerReceiver(highPrioritySdkReceiver, intents,
                        null, HandlerProvider.getHandler());
                sdkStartReceiverRegistered = true;
            } catch (Exception e) {
                Logger.log(LogLevel.WARNING.code,
                        logTag, "Error in registering receiver", e);
            }
        }
    }

    /**
     * Sent with Context.sendBroadcast rather than the in-process dispatcher, with the key, the
     * referrer, the key-type flag and this app's package name as extras.
     */
    private static void broadcastSdkStartRequest(String deploymentKey, String referrer,
                                                 boolean isDeploymentKey, Context cont) {
        Intent i2 = new Intent(BroadcastKeys.sdkStartRequestAction());
        i2.putExtra(QosDefaults.getNatCode10(), deploymentKey);
        i2.putExtra(QosDefaults.getNatCode11(), referrer);
        i2.putExtra(QosDefaults.getNatCode12(), isDeploymentKey);
        i2.putExtra(BroadcastKeys.packageNameKey(), cont.getPackageName());
        cont.sendBroadcast(i2);
    }

    /**
     * Each registration sits in its own try block, so one failure does not stop the rest.
     * receiversRegistered is set at the end even if some registrations failed.
     */
    private static void registerReceivers() {
        try {
            Logger.debug(logTag, "register receivers ");
            if (FrameworkState.getConfig().wifiScanEnabled) {
                // The Wi-Fi scan receiver is only created and registered when wifiScanEnabled is
                // set. stopReceivers checks the same flag before unregistering it.
                FrameworkState.initConnectionReceiver();
                if (FrameworkState.getConnectionReceiver() != null) {
                    IntentFilter intents = new IntentFilter("android.net.wifi.SCAN_RESULTS");
                    FrameworkState.getAppContext().registerReceiver(
                            FrameworkState.getConnectionReceiver(),
                            intents, null,
                            HandlerProvider.getHandler());
                }
            }
        } catch (Exception e) {
            Logger.log(LogLevel.WARNING.code,
                    logTag, "Error in registering wifi scan receiver", e);
        }

        try {
            ConnectivityReceiver.register(FrameworkState.getAppContext(),
                    FrameworkState.getConfig().isConnectivityTracking());
        } catch (Exception e) {
            Logger.log(LogLevel.WARNING.code,
                    logTag, "Error in registering Utilities "
                            + "connectivity receiver", e);
        }

        try {
            // The connectivity and location receivers share one flag and are unregistered together
            // in stopReceivers.
            if (!connectivityReceiverRegistered) {
                IntentFilter intents = new IntentFilter(BroadcastKeys.connectionAction());
                BroadcastDispatcher.getInstance(FrameworkState.getAppContext()).
                        registerReceiver(connectivityReceiver, intents);
                BroadcastDispatcher.getInstance(FrameworkState.getAppContext()).registerReceiver(
                        locationUpdateReceiver, new IntentFilter(BroadcastKeys.getLocationUpdateAction()));
                connectivityReceiverRegistered = true;
            }

        } catch (Exception e) {
            Logger.log(LogLevel.WARNING.code,
                    logTag, "Error in registering app level connectivity change receiver", e);
        }

        try {
            registerDscRefreshReceiver();
        } catch (Exception e) {
            Logger.log(LogLevel.WARNING.code,
                    logTag, "Error in dsc refresh receiver", e);
        }

        receiversRegistered = true;
    }

    /**
     * Registers the TNATLogs log reporter, built from the deployment token, the SDK and database
     * versions and the Play Services version. Any exception leaves loggerInitialized false.
     */
    static void initSession() {
        try {
            Context cont = FrameworkState.getAppContext();

            // Logging is switched off while the reporter is being built.
            Logger.setEnabled(false);

            // An empty token is replaced by the stored key when one exists.
            if (FrameworkState.getDeploymentToken().equals("") && PreferenceStore.getDeploymentKey(
                    cont) != null) {
                FrameworkState.setDeploymentToken(PreferenceStore.getDeploymentKey(cont));
            }

            String deploymentToken = FrameworkState.getDeploymentToken();

            if (deploymentToken == null) {
                return;
            }

            String reporterName = "TNATLogs";

            String versionStr = String.valueOf(DatabaseConfig.getSdkVersion());
            String buildStr = String.valueOf(DatabaseConfig.getDatabaseVersion());
            String playServicesVersionStr = String.valueOf(
                    GoogleLocationService.getPlayServicesVersion(
                            cont));

            LogStorageConfig config = new LogStorageConfig(cont, deploymentToken, reporterName,
                    versionStr, buildStr, playServicesVersionStr);

            Logger.setLogger(LogManager.register(config));
            FrameworkState.setLoggerInitialized(true);

        } catch (Exception e) {
            e.printStackTrace();
            FrameworkState.setLoggerInitialized(false);
        }
    }

    /**
     * Runs under qosLock, so periodic and event-triggered requests never overlap. It does nothing
     * once the SDK is no longer running, and resets the CPU sample before the request.
     */
    private static void runTestIfAllowed(boolean throughput, boolean video, long timeOnTrigger,
                                         EventType tc) {
        synchronized (qosLock) {
            if (SdkStatus.isRunning()) {
                submitPassiveTask();
                runTestRequest(throughput, video, timeOnTrigger, tc);
            }
        }
    }

    /**
     * method to schedule a timer that will call export
     */
    static void scheduleExportTimer(boolean errorExport, boolean oneTimeExport) {
        // Cancelling first replaces the secondary timer, so only one export task is ever
        // scheduled. If the cancel fails, nothing is scheduled.
        synchronized (timerLock) {
            try {
                if (!cancelExportTimer()) {
                    return;
                }

                if (FrameworkState.getConfig().exportTimerEnabled) {
                    // Integer minutes to milliseconds. For example, 60 min gives 3,600,000 ms, the
                    // repeat period of the task.
                    int autoExportIntervalMilli =
                            FrameworkState.getConfig().exportIntervalMin * 60 * 1000;//convert to ms

                    // The first run follows exportDelay. A one-time export runs at once, an error
                    // export waits the full maximum interval, and a regular one waits out what
                    // remains since the last attempt.
                    long exportDelayMilli = exportDelay(errorExport, oneTimeExport);

                    Logger.debug(logTag,
                            "Start export timer in " + (exportDelayMilli / 1000) + "s");
                    // One-time schedules run their first export as forced. Regular schedules run
                    // it with the oneTimeExport argument of exportDb set.
                    exportTimerRegular = !oneTimeExport;
                    exportForced = oneTimeExport;

                    FrameworkState.getSecondaryTimer().schedule(
                            new java.util.TimerTask() {
                                @Override
                                public void run() {
                                    try {
                                        // The third argument of exportDb receives
                                        // exportTimerRegular. So a regular timer's first run asks
                                        // for the longer interval check in
                                        // isExportIntervalElapsed.
                                        exportDb(exportForced, false, exportTimerRegular);
                                        // After the first run both flags are false, so every later
                                        // repeat calls exportDb(false, false, false).
                                        if (exportTimerRegular) {
                                            exportTimerRegular = false;
                                        }
                                        if (exportForced) {
                                            exportForced = false;
                                        }
                                    } catch (Exception e) {
                                        Logger.error(logTag, "Error starting Export Timer", e);
                                    }
                                }
                            }
                            , exportDelayMilli, autoExportIntervalMilli);
                }
            } catch (IllegalStateException e) {
                Logger.error(logTag, "Can't schedule Export Timer", e);
            } catch (Exception e) {
                Logger.error(logTag, "Can't schedule Export Timer: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Drives up to four kinds of test from a single one-second loop. The first tick waits for the
     * smallest enabled interval, every counter starts at that value, and a kind fires when its
     * counter is a multiple of its interval. Throughput, server response and passive are exclusive
     * in that order within a tick, while video is checked on its own.
     */
    private static void startPeriodicQos() {
        boolean throughputOn = FrameworkState.getConfig().throughputEnabled;
        boolean serverResponseOn = FrameworkState.getConfig().serverResponseEnabled;
        boolean videoOn = FrameworkState.getConfig().videoEnabled;
        boolean passiveOn = FrameworkState.getConfig().passiveEnabled;

        if (throughputOn || serverResponseOn || videoOn || passiveOn) {
            periodicQosActive = true;
            int counterLoop = 0;
            int initialDelay;
            // The initial delay becomes the smallest enabled interval, with 0 meaning not yet set.
            // For example, server response 300 s, throughput 120 s and video 600 s with passive
            // off give 120 s.
            if (serverResponseOn) {
                serverResponseInterval = UtilityFunctions.randomizeFrequency(
                        FrameworkState.getConfig().serverResponseMinSec,
                        FrameworkState.getConfig().serverResponseMaxSec);
                initialDelay = serverResponseInterval;
            } else {
                initialDelay = 0;
            }
            int randomFrequency;
            if (throughputOn) {
                randomFrequency = UtilityFunctions.randomizeFrequency(
                        FrameworkState.getConfig().throughputMinSec,
                        FrameworkState.getConfig().throughputMaxSec);

                throughputInterval = randomFrequency;

                if ((initialDelay > randomFrequency) || initialDelay == 0) {
                    initialDelay = randomFrequency;
                }
            }

            if (videoOn) {
                int videoInterval = FrameworkState.getConfig().videoIntervalSec;

                NatManager.videoInterval = videoInterval;

                if (initialDelay > videoInterval || initialDelay == 0) {
                    initialDelay = videoInterval;
                }
            }

            if (passiveOn) {
                int passiveInterval = FrameworkState.getConfig().passiveMinSec;

                NatManager.passiveInterval = passiveInterval;

                if (initialDelay > passiveInterval || initialDelay == 0) {
                    initialDelay = passiveInterval;
                }
            }

            // Every counter starts at the initial delay. On the first tick, 120 % 120 == 0 fires
            // throughput, while 120 % 300 != 0 keeps server response waiting.
            counterLoop = initialDelay;
            throughputCounter = counterLoop;
            serverResponseCounter = counterLoop;
            videoCounter = counterLoop;
            passiveCounter = counterLoop;

            FrameworkState.getTimer().schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Counters are reset to 0 just below Integer.MAX_VALUE so that the
                        // increment below never overflows.
                        if (throughputCounter == Integer.MAX_VALUE - 1) {
                            throughputCounter = 0;
                        }

                        if (serverResponseCounter == Integer.MAX_VALUE - 1) {
                            serverResponseCounter = 0;
                        }

                        if (videoCounter == Integer.MAX_VALUE - 1) {
                            videoCounter = 0;
                        }

                        if (passiveCounter == Integer.MAX_VALUE - 1) {
                            passiveCounter = 0;
                        }

                        if (throughputOn && throughputCounter % throughputInterval == 0) {
                            throughputInterval = UtilityFunctions.randomizeFrequency(
                                    FrameworkState.getConfig().throughputMinSec,
                                    FrameworkState.getConfig().throughputMaxSec);
                            throughputCounter = throughputInterval;
                            runTestIfAllowed(true, false, 0,
                                    EventType.OnThroughputTimer);
                        } else if (serverResponseOn
                                && serverResponseCounter % serverResponseInterval == 0) {
                            serverResponseInterval =
                                    UtilityFunctions.randomizeFrequency(
                                            FrameworkState.getConfig().serverResponseMinSec,
                                            FrameworkState.getConfig().serverResponseMaxSec);
                            serverResponseCounter = serverResponseInterval;
                            runTestIfAllowed(false, false, 0,
                                    EventType.OnServerResponseTimer);
                        } else if (passiveOn && passiveCounter % passiveInterval == 0) {
                            passiveInterval =
                                    UtilityFunctions.randomizeFrequency(
                                            FrameworkState.getConfig().passiveMinSec,
                                            FrameworkState.getConfig().passiveMaxSec);
                            passiveCounter = passiveInterval;
                            runTestIfAllowed(false, false, 0,
                                    EventType.OnPassiveTimer);
                        }

                        // The video interval stays fixed. Its counter is reset to the interval so
                        // the next run comes after the same span.
                        if (videoOn && videoCounter % videoInterval == 0) {
                            videoCounter = videoInterval;
                            runTestIfAllowed(false, true, 0, EventType.VideoStart);
                        }

                        // Every counter advances on every tick, whether or not its kind is
                        // enabled.
                        throughputCounter++;
                        serverResponseCounter++;
                        videoCounter++;
                        passiveCounter++;
                    } catch (Exception e) {
                        Logger.error(logTag, "Error inside data collection loop", e);
                    }
                }
            }, counterLoop * 1000L, 1000L);
        }
    }

    /**
     * Event-triggered tests, for example location changes. The SDK must be running and the clock
     * valid. The throughput flag is requested, and runQosTests may still drop it, after which the
     * periodic loop is restarted if it is not active.
     */
    static void startQosTest(EventType triggerEvent, long connectTime) {
        synchronized (qosTimerLock) {
            try {
                if (!SdkStatus.isRunning()) {
                    return;
                }

                if (!isTimeValid()) {
                    return;
                }

                runTestIfAllowed(true, false, connectTime, triggerEvent);
                resetPeriodicQos();
            } catch (Exception e) {
                Logger.log(LogLevel.WARNING.code,
                        logTag,
                        "Error in start qos test", e);
            }
        }
    }

    /**
     * Only acts while no loop is active. A running loop keeps its timing when an event test
     * happens.
     */
    static void resetPeriodicQos() {
        if (!periodicQosActive) {
            Logger.debug(logTag, "Resetting timer for periodic QOS.");
            cancelQosTimer();
            startPeriodicQos();
        }
    }

    /**
     * A cancelled java.util.Timer cannot accept new tasks, so a new Timer replaces it. Every
     * Throwable is swallowed and periodicQosActive is cleared before any of it.
     */
    private static void cancelQosTimer() {
        synchronized (qosTimerLock) {
            try {
                periodicQosActive = false;
                if (FrameworkState.getTimer() != null) {
                    FrameworkState.getTimer().cancel();
                    FrameworkState.getTimer().purge();
                    FrameworkState.setTimer(new Timer());
                }
            } catch (OutOfMemoryError e) {

            } catch (InternalError e1) {

            } catch (Throwable e) {

            }
        }
    }

    /**
     * Same replacement as cancelQosTimer for the export timer, but any Throwable makes it return
     * false, which scheduleExportTimer takes as a reason not to schedule.
     */
    static boolean cancelExportTimer() {
        synchronized (timerLock) {
            try {
                if (FrameworkState.getSecondaryTimer() != null) {
                    FrameworkState.getSecondaryTimer().cancel();
                    FrameworkState.getSecondaryTimer().purge();
                    FrameworkState.setSecondaryTimer(new Timer());
                }
            } catch (OutOfMemoryError e) {
                return false;
            } catch (InternalError e1) {
                return false;
            } catch (Throwable e) {
                return false;
            }
            return true;
        }
    }

    /**
     * Gate sequence before a test. It skips during an export or archive, on a device change (which
     * starts an archive), when the TNData limits trigger, and when storage runs out (which stops
     * the SDK). It then stores the device row, stores a changed connection instead of testing, and
     * requires a pending-free state, a valid location, a valid clock and a known connection id
     * before choosing video or regular tests.
     */
    private static void runTestRequest(boolean doTP, boolean isVideo, long timeOnTrigger,
                                       EventType tc) {
        Logger.debug("Processing Test",
                "TP: " + doTP + ", Vid: " + isVideo + ", Trigger: " + tc.toString());
        try {
            boolean exportIsPending = FrameworkState.isExportPending();
            boolean midArchive = FrameworkState.isArchivePending();

            if (exportIsPending || midArchive) {
                Logger.debug(logTag,
                        "Exit because of: midExport= " + exportIsPending + " midArchive= "
                                + midArchive);
                return;
            }

            Logger.debug(logTag, "Processing TEST request");

            if (archiveIfDeviceChanged(System.currentTimeMillis())) {
                return;
            }

            if (DatabaseUtilities.enforceLimits(
                    FrameworkState.getAppContext(), "TNData")) {
                return;
            }

            long timestamp = System.currentTimeMillis();

            if (!DeviceMetrics.checkDataStorage(false, timestamp)) {
                stopSdk(false, false);
                return;
            }

            // A trigger time of 0, as passed by the timers, means the current time.
            if (timeOnTrigger == 0) {
                timeOnTrigger = timestamp;
            }

            long epochSeconds = UtilityFunctions.toEpochSeconds(
                    timeOnTrigger);
            collectDeviceInfoIfNeeded(epochSeconds);

            // A changed connection is stored instead of testing. The next trigger tests against
            // the new record.
            if (!isSameConnection()) {
                saveCurrentConnection();
                return;
            }

            // Checked again after the connection steps, because insertConnectionInfo sets this
            // flag for a roaming connection.
            if (FrameworkState.isExportPending()) {
                return;
            }

            if (!isLocationValid()) {
                return;
            }

            if (!isTimeValid()) {
                return;
            }

            // Id 0 means no connection has been recorded yet, so there is nothing to attach a test
            // to.
            int connId = FrameworkState.getLastKnownConnectionId();
            if (connId == 0) {
                Logger.debug(logTag, "Connection: 0 - invalid");
                return;
            }

            if (isVideo) {
                runDeferredQos(timeOnTrigger, connId);
            } else {
                runQosTests(doTP, tc, timeOnTrigger, connId);
            }

            Logger.debug(logTag, "TEST REQUEST ON " + FrameworkState.getConnectionType()
                    .name() + " connection.");

        } catch (Exception e) {
            Logger.log(LogLevel.WARNING.code,
                    logTag, "Error in preTestCheck()" + e.getMessage(), e);
        }
    }

    /**
     * Builds a record of the current network state stamped now and hands it to
     * ConnectivityReceiver.notifyConnectionState.
     */
    static void saveCurrentConnection() {
        ConnectionInfo connData =
                ConnectivityReceiver.createConnectionInfo(FrameworkState.getAppContext(),
                        System.currentTimeMillis(),
                        ConnectionInformation.getConnectivityState(
                                FrameworkState.getAppContext()));
        ConnectivityReceiver.notifyConnectionState(
                FrameworkState.getAppContext(), connData);
    }

    /**
     * Inserts the device row only when the device table is empty. The lock keeps concurrent
     * callers from both seeing an empty table and inserting twice.
     */
    static void collectDeviceInfoIfNeeded(long ts) {
        synchronized (deviceInfoLock) {
            Logger.debug(logTag, "Check if device info is needed.");

            if (DatabaseOpener.isTableEmpty(DeviceTable.TABLE_NAME)) {
                InsertDataHelper.insertDevice(DataSender.getUid(FrameworkState.getAppContext()),
                        ts);
            }
        }
    }

    /**
     * With no device row, returns false. If the UID, the device signature, other device data or
     * the DSC hash differ from the stored row, it starts archiveOrClear and returns true, and the
     * caller then abandons its insert.
     */
    static boolean archiveIfDeviceChanged(long timeOnTrigger) {
        Bundle deviceDataBundle = DeviceTable.getFirstDeviceBundle();
        if (deviceDataBundle == null) {
            return false;
        }
        if (!isUidChanged(FrameworkState.getAppContext(), deviceDataBundle) &&
                !isDeviceChanged(FrameworkState.getAppContext(), deviceDataBundle) &&
                !UtilityFunctions.isDeviceDataChanged(FrameworkState.getAppContext(),
                        deviceDataBundle) && !UtilityFunctions.isDscHashChanged(
                FrameworkState.getConfig().dscHashKey, deviceDataBundle)) {
            return false;
        }
        archiveOrClear(FrameworkState.getAppContext(), timeOnTrigger);
        return true;
    }

    /**
     * Stores a connection record unless a device change started an archive or a connection entry
     * is already pending. It advances the stored SCTS time, builds the record from current state
     * when none is given, refreshes ConnectivityReceiver's cached values for newer triggers, tags
     * how the record arose, and records the connection for bandwidth metering. Returns true only
     * when the insert was made.
     */
    private static boolean insertConnectionInfo(long timeOnTrigger,
                                                ConnectionInfo cD, boolean fromStart,
                                                boolean afterArchive, boolean afterExport) {
        synchronized (connectionInfoLock) {
            Logger.debug(logTag,
                    "In checkIfShouldInsertConnectionInfo; " + "fromStart: " + fromStart + ", afterArchive" + ":"
                            + afterArchive);
            if (archiveIfDeviceChanged(timeOnTrigger)) {
                return false;
            }
            if (FrameworkState.isConnectionEntryPending()) {
                return false;
            }
            // An empty connection table marks a connection entry as pending, and later inserts
            // return early while the flag stays set.
            if (DatabaseOpener.isTableEmpty(ConnectionTable.CONNECTION_TABLE_NAME)) {
                FrameworkState.setConnectionEntryPending(true);
            }

            // The stored time only moves forward. With 5000 stored, a trigger at 4000 leaves it at
            // 5000, and one at 6000 moves it to 6000.
            if (FrameworkState.getLastSctsTime() <= timeOnTrigger) {
                FrameworkState.setLastSctsTime(timeOnTrigger);
            }

            if (cD == null) {
                NetworkType connState =
                        ConnectionInformation.getConnectivityState(FrameworkState.getAppContext());
                cD = ConnectivityReceiver.createConnectionInfo(FrameworkState.getAppContext(),
                        timeOnTrigger, connState);
            }

            // ConnectivityReceiver's cached cell and Wi-Fi values are only overwritten by a
            // trigger newer than its last timestamp.
            if (ConnectivityReceiver.getLastTimestamp() < timeOnTrigger) {
                ConnectivityReceiver.setConnectionInfo(timeOnTrigger, cD.getCid(),
                        cD.getLac(), cD.getConnTechnology(),
                        cD.getPci(), cD.getPsc(), cD.getCpid(), cD.getBsic(), cD.getRfcn(),
                        cD.getBandwidth(), cD.getBssid(), cD.getMeteredness(),
                        cD.getNetworkType());
            }

            cD.setFromStart(fromStart);
            cD.setAfterArchive(afterArchive);
            cD.setAfterExport(afterExport);

            ExoBandwidthMeters.recordConnection(
                    RadioNetworkType.fromRepNumber(cD.getConnTechnology()),
                    cD.isRoaming(), false);

            // A roaming connection marks an export as pending, which makes runTestRequest and
            // exportDb return early.
            FrameworkState.setExportPending(cD.isRoaming());
            InsertDataHelper.insertConnectionResult(cD);
            return true;
        }
    }

    // The start connection of this run is stored: later broadcasts are connection changes.
    static void onInitialConnection() {
        natStarted = true;
    }

    /**
     * Marks a session active, suspends the network queue, flags the connection as changed, and
     * removes queued tasks carrying the throughput, server-response, video and TR tags.
     */
    static void beginNatSession() {
        natActive = true;
        NetworkQueue2.suspendQueue();

        ConnectionState.setActive(true);
        Measurement.setConnectionChanged(true);

        NetworkQueue2.removeByTag(NetworkQueue2.TP_SUFFIX);
        NetworkQueue2.removeByTag(NetworkQueue2.SR_SUFFIX);
        NetworkQueue2.removeByTag(NetworkQueue2.V_SUFFIX);
        NetworkQueue2.removeByTag(NetworkQueue2.TR_SUFFIX);
    }

    /**
     * Counterpart of beginNatSession. Clearing natActive lets clearDatabase open a session of its
     * own.
     */
    static void endNatSession() {
        natActive = false;

        ConnectionState.setActive(false);
        NetworkQueue2.resumeQueue();
    }

    /**
     * Picks the test kind for a trigger. Suspicious location triggers, no connected network and
     * the passive timer force a passive sample. Otherwise Wi-Fi (with permission and no captive
     * portal) or mobile tests run through dispatchQos with that network's config flags, and
     * anything else becomes a passive sample.
     */
    private static void runQosTests(boolean doTP, EventType tc, long timeOnTrigger,
                                    int lastConnId) {
        boolean passive = FrameworkState.getConfig().passiveMode;
        Logger.debug(logTag,
                "run actual QOS tests: " + " inPassiveMode " + passive + "Trigger: " + tc.toString()
                        + " Do TP: " + doTP);

        //disable tests if judged as suspicious - only for location changes now
        if (tc.equals(EventType.LocationChange)) {
            if (FrameworkState.getConfig().locationTestEnabled) {
                // A location change whose throughput count is not reached runs the server-response
                // test alone when its count is reached, else goes fully passive.
                if (!NetworkTestScheduler.shouldRunThroughputTest(FrameworkState.getAppContext())) {
                    if (NetworkTestScheduler.shouldRunServerResponseTest(FrameworkState.getAppContext())) {
                        doTP = false;
                    } else {
                        passive = true;
                    }
                }
            } else {
                // With location tests disabled, a location trigger only records a passive sample.
                passive = true;
            }
        }

        // No connected network, or the passive-timer trigger compared by rep number, forces
        // passive whatever the config says.
        if (!UtilityFunctions.isConnectedNetwork(FrameworkState.getConnectionType())) {
            passive = true;
        } else if (tc.getRepNumber() == EventType.OnPassiveTimer.getRepNumber()) {
            passive = true;
        }

        if (!passive) {
            if (ConnectionInformation.isOnWifi(
                    FrameworkState.getAppContext(), FrameworkState.getConfig().wifiPreferred)) {
                // Without the Wi-Fi state permission, only a passive sample is stored on Wi-Fi.
                if (!UtilityFunctions.getWifiStatePermission()) {
                    insertPassiveTest(timeOnTrigger, false, tc, lastConnId, null);
                    return;
                }
                if (!UtilityFunctions.isOnCaptivePortal(FrameworkState.getAppContext(), false)) {
                    // A connection change with log export pending pauses the log reporter before
                    // the tests run.
                    if (tc.equals(EventType.ConnectionChange) && LogManager
                            .isPendingExportLogs(FrameworkState.getAppContext())) {
                        LogManager.pauseReporter();
                    }
                    dispatchQos(tc, lastConnId, timeOnTrigger, doTP,
                            FrameworkState.getConfig().wifiVideoEnabled,
                            FrameworkState.getConfig().wifiThroughputEnabled,
                            FrameworkState.getConfig().wifiServerResponseEnabled);
                } else {
                    insertPassiveTest(timeOnTrigger, false, tc, lastConnId, null);
                }
            } else if (ConnectionInformation.isOnMobileNetwork(
                    FrameworkState.getAppContext())) {
                dispatchQos(tc, lastConnId, timeOnTrigger, doTP,
                        FrameworkState.getConfig().cellVideoEnabled,
                        FrameworkState.getConfig().cellThroughputEnabled,
                        FrameworkState.getConfig().cellServerResponseEnabled);
            } else {
                insertPassiveTest(timeOnTrigger, false, tc, lastConnId, null);
            }
        } else {
            insertPassiveTest(timeOnTrigger, false, tc, lastConnId, null);
        }
    }

    /**
     * Video test only. On Wi-Fi with Wi-Fi video enabled, the cellular branch is never tried, even
     * when the permission or a captive portal blocks the Wi-Fi test. If nothing matches, no
     * passive sample is stored.
     */
    private static void runDeferredQos(long timeOnTrigger, int lastConnId) {
        if (!UtilityFunctions.isConnectedNetwork(FrameworkState.getConnectionType())) {
            return;
        }

        if (FrameworkState.getConfig().wifiVideoEnabled && ConnectionInformation.isOnWifi(
                FrameworkState.getAppContext(), FrameworkState.getConfig().wifiPreferred)) {
            if (!UtilityFunctions.getWifiStatePermission()) {
                return;
            }

            if (!UtilityFunctions.isOnCaptivePortal(
                    FrameworkState.getAppContext(), false)) {
                QosTestRunner.runVideoTest(timeOnTrigger, lastConnId);
            }
            return;
        }

        //try cell
        if (FrameworkState.getConfig().cellVideoEnabled && ConnectionInformation.isOnMobileNetwork(
                FrameworkState.getAppContext())) {
            QosTestRunner.runVideoTest(timeOnTrigger, lastConnId);
        }
    }

    /**
     * Chooses which tests to queue. With throughput both requested and enabled, throughput and
     * server response run. Otherwise server response runs if ping is enabled, or video alone if
     * due. With none of these, a passive sample is stored. For example, doTP true, speedCfg false
     * and ping true runs server response without throughput.
     */
    private static void dispatchQos(EventType tc, int lastConnId, long timeOnTrigger,
                                    boolean doTP,
                                    boolean doVideo, boolean speedCfg, boolean ping) {
        // Video joins the run only for connection changes, when the network's video flag and
        // videoConnectionEnabled are set and the VIDEO_CONNECTION_DELTA interval is due at the
        // trigger time in seconds.
        boolean doQosVideo = (tc == EventType.ConnectionChange && doVideo
                && FrameworkState.getConfig().videoConnectionEnabled
                && NetworkTestScheduler.isTestDue(
                FrameworkState.getAppContext(),
                UtilityFunctions.toEpochSeconds(timeOnTrigger),
                TestType.VIDEO_CONNECTION_DELTA));

        if (doTP && speedCfg) {
            QosTestRunner.runTests(lastConnId, true, true, doQosVideo, false,
                    tc.getRepNumber(), timeOnTrigger);
        } else {
            if (ping) {
                QosTestRunner.runTests(lastConnId, false,
                        true, doQosVideo, false, tc.getRepNumber(), timeOnTrigger);
            } else {
                if (doQosVideo) {
                    QosTestRunner.runTests(lastConnId, false,
                            false, doQosVideo, false, tc.getRepNumber(), timeOnTrigger);
                } else {
                    insertPassiveTest(timeOnTrigger, false, tc, lastConnId,
                            null);
                }
            }
        }
    }

    /**
     * Builds and stores one passive device-state sample for a trigger: traffic counters, signal,
     * service state, cell list, device settings, permissions and a light reading. It runs under
     * passiveLock and returns the stored sample, or null when a check drops it or the insert
     * fails.
     */
    static DeviceStateSample insertPassiveTest(long timeOnTrigger, boolean success,
                                               EventType tc,
                                               int lastConnId, ServiceStateSnapshot cellSS) {
        synchronized (passiveLock) {
            Logger.debug(logTag,
                    "Processing passive insert: " + tc.name());

            // For these triggers, the running listener is notified above API 25 before any check,
            // even if the sample is dropped later.
            if (tc == EventType.ConnectionChange || tc == EventType.OnStart
                    || tc == EventType.OnExport || tc == EventType.LocationChange
                    || tc == EventType.OnServiceStart) {
                if (SdkRunningMonitor.getListener() != null && Build.VERSION.SDK_INT > 25) {
                    SdkRunningMonitor.getListener().onStart();
                }
            }

            // End, stop and video triggers skip the device-change check, so stop and archive paths
            // do not start another archive.
            if ((tc != EventType.ConnectionEnd && tc != EventType.OnStop
                    && tc != EventType.VideoStart && tc != EventType.VideoEnd)
                    && (archiveIfDeviceChanged(timeOnTrigger))) {
                return null;
            }

            if (!isLocationValid()) {
                return null;
            }

            String carrierId = FrameworkState.getLastConnMccMnc();
            int cellId = (int) FrameworkState.getLastConnCid();
            int lac = FrameworkState.getLastConnLac();

            // A sample needs a connection row to belong to, so an empty connection table drops it.
            if (DatabaseOpener.isTableEmpty(ConnectionTable.CONNECTION_TABLE_NAME)) {
                Logger.debug(logTag, "PassiveTest Dropped - Conn table is empty and therefore "
                        + "the test is abandoned.");
                return null;
            }

            // End, foreground and video triggers skip the passive interval check. Every other
            // trigger must be due at its time in seconds.
            if (tc != EventType.ConnectionEnd && tc != EventType.OnEnteringForeground
                    && tc != EventType.VideoStart && tc != EventType.VideoEnd) {
                if (!NetworkTestScheduler.isPassiveDue(FrameworkState.getAppContext(),
                        UtilityFunctions.toEpochSeconds(timeOnTrigger))) {
                    Logger.debug(logTag,
                            "PassiveTest NOT passed test delta and is therefore abandoned.");
                    return null;
                }
            }

            if (timeOnTrigger < lastPassiveTestTime) {
                Logger.debug(logTag, "PassiveTest NOT passed due to wrong ordering of passive tests "
                        + "and therefore it is abandoned");
                return null;
            }

            NetworkType type = FrameworkState.getConnectionType();
            // The time is recorded before the sample is known to be stored, so a sample dropped
            // below still advances the ordering bound.
            lastPassiveTestTime = timeOnTrigger;

            // The minimum sentinel stays in place when TrafficStats throws or a counter went
            // backwards.
            long txBytes = QosDefaults.getMinSentinel();
            long rxBytes = QosDefaults.getMinSentinel();
            long txPackets = QosDefaults.getMinSentinel();
            long rxPackets = QosDefaults.getMinSentinel();

            try {
                if (UtilityFunctions.isMobile(type)) {
                    rxBytes = TrafficStats.getMobileRxBytes();
                    rxPackets = TrafficStats.getMobileRxPackets();
                    txBytes = TrafficStats.getMobileTxBytes();
                    txPackets = TrafficStats.getMobileTxPackets();
                } else {
                    rxBytes = TrafficStats.getTotalRxBytes();
                    rxPackets = TrafficStats.getTotalRxPackets();
                    txBytes = TrafficStats.getTotalTxBytes();
                    txPackets = TrafficStats.getTotalTxPackets();
                }

                // A receive counter below the last recorded value, for example 2,000 after 10,000
                // following a counter reset, turns all four values into sentinels and keeps 10,000
                // as the bound.
                if (FrameworkState.getLastRxBytes() > rxBytes) {
                    txBytes = QosDefaults.getMinSentinel();
                    rxBytes = QosDefaults.getMinSentinel();
                    txPackets = QosDefaults.getMinSentinel();
                    rxPackets = QosDefaults.getMinSentinel();
                } else {
                    FrameworkState.setLastRxBytes(rxBytes);
                }
            } catch (Exception ignored) {

            }

            long timestamp = UtilityFunctions.toEpochSeconds(timeOnTrigger);

            // The half-minimum sentinel stays for ConnectionEnd, which skips the live bandwidth
            // reading.
            int downlinkKbps = QosDefaults.getHalfMinSentinel();
            int uplinkKbps = QosDefaults.getHalfMinSentinel();

            NrStateTracker cellSST;

            // A secondary-cell change uses the snapshot passed in, a connection end uses an empty
            // tracker, and every other trigger reads the current service state.
            if (tc == EventType.OnSecondaryCellChange && cellSS != null) {
                cellSST = new NrStateTracker(cellSS, FrameworkState.getAppContext());
            } else if (tc == EventType.ConnectionEnd) {
                cellSST = new NrStateTracker();
            } else {
                cellSST = ConnectionInformation.getServiceState(FrameworkState.getAppContext());
            }

            // Defaults kept for ConnectionEnd: wifiConnState 0, restriction state 1 and the
            // empty-array DNS text.
            int wifiConnState = 0;
            int dataLimitationState = 1;
            String dnsServers = QosDefaults.getEmptyArrayText();
            TelephonyManager tM = null;

            try {
                tM = TelephonyAccessor.getInstance().getTelephonyManager();
            } catch (TelephonyException ignored) {

            }

            List allCellInfos = null;
            boolean hasLocation = false;

            // Cell infos are read only with location access. Otherwise the list stays null and the
            // cell count gets hasLocation false.
            if (UtilityFunctions.hasLocationAccess(FrameworkState.getAppContext(), true)) {
                hasLocation = true;
                allCellInfos = ConnectionInformation.getAllCellInfos(
                        FrameworkState.getAppContext(), tM);
            }

            SignalInfo signalInfo;
            // Live readings are taken for every trigger except ConnectionEnd, which stores an
            // empty SignalInfo.
            if (tc != EventType.ConnectionEnd) {
                int[] bandwidthKbps = ConnectionInformation.getBandwidthKbps(
                        FrameworkState.getAppContext(), type);
                downlinkKbps = bandwidthKbps[0];
                uplinkKbps = bandwidthKbps[1];
                signalInfo = ConnectionInformation.getSignalInfo(FrameworkState.getAppContext(),
                        FrameworkState.getConnectionType(), FrameworkState.getTechnology(), tM,
                        allCellInfos, cellSST, FrameworkState.getLastSctsTime(),
                        FrameworkState.getLastConnCid(), FrameworkState.getLastConnLac());

                // When no NR RSRP was read and the tracker reports NR support, RSRP and CSI-SINR
                // are taken from the tracker's two bandwidth values.
                if (signalInfo.getNrRsrp() == QosDefaults.getHalfMinSentinel()) {
                    signalInfo.setNrRsrp(cellSST.isNrSupported()
                            ? cellSST.getBandwidthFirst() : signalInfo.getNrRsrp());
                    signalInfo.setCsiSinr(cellSST.isNrSupported()
                            ? cellSST.getBandwidthSecond() : signalInfo.getCsiSinr());
                }

                dnsServers = ConnectionInformation.getDnsServers(
                        FrameworkState.getAppContext(), type);
                wifiConnState = ConnectionInformation.getWifiConnectionState(
                        FrameworkState.getAppContext());
                dataLimitationState = DeviceMetrics.getNetworkRestrictions(
                        FrameworkState.getAppContext());
            } else {
                signalInfo = new SignalInfo();
            }

            int androidAppState = AppBackgroundCheck.getAppState();

            int totalCellCount =
                    ConnectionInformation.countCellInfos(FrameworkState.getAppContext(),
                            allCellInfos, hasLocation);

            int userInteraction = DeviceMetrics.getUserInteraction(FrameworkState.getAppContext());

            int dozeState = DeviceMetrics.getDozeState(FrameworkState.getAppContext());
            int callState = ConnectionInformation.getCallState(FrameworkState.getAppContext());
            int dataRoaming =
                    ConnectionInformation.getDataRoamingState(FrameworkState.getAppContext());
            int tether = ConnectionInformation.getTetheringState(FrameworkState.getAppContext());
            int airplaneMode =
                    ConnectionInformation.getAirplaneModeState(FrameworkState.getAppContext());
            int isIgnoringBatteryOptimization =
                    DeviceMetrics.getBatteryOptimization(FrameworkState.getAppContext());

            //get secondary cells
            List cellList = null;
            // The secondary cell list is only read when enabled and due at the sample time in
            // seconds. Otherwise null is stored.
            if (FrameworkState.getConfig().cellListEnabled
                    && NetworkTestScheduler.isSciInsertDue(
                    FrameworkState.getAppContext(), timestamp)) {
                cellList = ConnectionInformation.getSecondaryCells(
                        FrameworkState.getAppContext(), FrameworkState.getTechnology(),
                        tM, allCellInfos);
            }

            //create test
            DeviceStateSample test = new DeviceStateSample(false);

            test.setConnectionId(lastConnId);
            test.setQosStartTime(timestamp);
            test.setQosEndTime(timestamp);
            test.setSuccess(success);
            test.setTestTrigger(tc.getRepNumber());
            test.setOperatorCode(carrierId);
            test.setCellId(cellId);
            test.setLacCode(lac);
            test.setTxBytes(txBytes);
            test.setRxBytes(rxBytes);
            test.setTxPackets(txPackets);
            test.setRxPackets(rxPackets);
            test.setWifiConnectionState(wifiConnState);
            test.setDownLinkBandwidth(downlinkKbps);
            test.setUpLinkBandwidth(uplinkKbps);
            test.setAppState(androidAppState);
            test.setServiceState(cellSST.getServiceStateCode());
            test.setLteDuplexMode(cellSST.getDuplexMode());
            test.setServiceStateInfo(cellSST.getCachedInfo());
            test.setUserInteraction(userInteraction);
            test.setDozeMode(dozeState);
            test.setNetworkRestrictions(dataLimitationState);
            test.setCallState(callState);
            test.setNrState(cellSST.getNrState());
            test.setEndcState(cellSST.getEndcStatus());
            test.setNrFreqRange(cellSST.getNrFrequencyRange());
            test.setDeviceServiceState(cellSST.getServiceState());
            test.setServiceStateStringIfAllowed(cellSST.getServiceStateString());
            test.setCellListSize(totalCellCount);
            test.setCellBandwidths(cellSST.getCellBandwidths());
            test.setLteCAState(cellSST.getCarrierAggregation());
            test.setDataDeviceSettings(dataRoaming);
            test.setTetheringStatus(tether);
            test.setDnsList(dnsServers);
            test.setAirplaneMode(airplaneMode);
            test.setDisplayedNetworkType(ConnectionInformation.getNrState().getCode());

            // A passive sample carries empty throughput, server-response and ping results.
            SpeedTestResult speedTestResult = new SpeedTestResult();
            test.setThroughputResult(speedTestResult);

            TestResult srResult = new TestResult();
            test.setSrResult(srResult);

            NetworkTestResult passiveResult = new NetworkTestResult();
            test.setPingResult(passiveResult);

            test.setSignalStrength(signalInfo);

            test.setVisibleCells(cellList);

            int[] permissions = UtilityFunctions.getLocationPermissionStates();
            test.setPermissionsGrantedStatus(permissions);
            // The first two permission states decide the stored location precision.
            test.setLocationAccuracy(
                    UtilityFunctions.getLocationPrecision(permissions[0], permissions[1]));
            test.setNetworkRegInfo(cellSST.getNriString(
                    test.getThroughputResult().getDownloadTPStatus()));

            test.setIsIgnoringBatteryOptimization(isIgnoringBatteryOptimization);

            //set light reading
            float reading = LightSensorReader.getLux();
            // A negative reading other than the minimum sentinel starts the light sensor. The lux
            // value arrives later and updates the last QoS row, if its id is above -1, instead of
            // this sample.
            if (reading < 0 && reading != QosDefaults.getMinSentinel()) {
                LightSensorReader.startListening(FrameworkState.getAppContext());
                LightSensorReader.setLuxListener(
                        new LightSensorReader.LuxListener() {
                            @Override
                            public void onLuxAvailable(float luxValue, int accuracy) {
                                if (FrameworkState.getLastQosId() > -1) {
                                    Logger.error(logTag,
                                            "UPDATING LIGHT READING AT: " + System
                                                    .currentTimeMillis());
                                    QosTable.updateLightReading(luxValue, accuracy,
                                            FrameworkState.getLastQosId());
                                }
                            }
                        }
                );

            } else {
                test.setLightReading(reading);
                test.setLightSensorAccuracy(LightSensorReader.getAccuracy());
            }

            // A trigger older than the stored connection time drops the sample. Connection-change,
            // start, export and service-start triggers fall through to the final null return, and
            // location changes return null at once.
            if ((tc == EventType.ConnectionChange || tc == EventType.OnStart
                    || tc == EventType.OnExport || tc == EventType.OnServiceStart)
                    && FrameworkState.getLastSctsTime() > timeOnTrigger) {
                Logger.warning(logTag,
                        "Dropping passsive test - QOS ts: " + String.valueOf(timeOnTrigger)
                                + " Conn SCTS: " + String.valueOf(
                                FrameworkState.getLastSctsTime()));
            } else if (tc == EventType.LocationChange
                    && FrameworkState.getLastSctsTime() > timeOnTrigger) {
                Logger.warning(logTag,
                        "Dropping passsive QOS location test - QOS ts: " + String.valueOf(
                                timeOnTrigger)
                                + " Conn SCTS: " + String.valueOf(
                                FrameworkState.getLastSctsTime()));
                return null;
            } else {
                Logger.debug(logTag, "About to insert a passive QOS test triggered by: " +
                        tc.name());
                // Below API 26, a CPU reading is taken asynchronously when none is held, meaning a
                // negative value such as the sentinel set by submitPassiveTask.
                if (Build.VERSION.SDK_INT < 26 && FrameworkState.getCpuUsage() < 0) {
                    try {
                        final Runnable cpuRunnable = new Runnable() {
                            @Override
                            public void run() {
                                FrameworkState.setCpuUsage(DeviceMetrics.getCpuUsage());
                            }
                        };
                        FrameworkState.getGeneralExecutor().execute(cpuRunnable);
                    } catch (Exception e) {
                        Logger.error(logTag,
                                "Exception while submitting runnable to executor", e);
                    }
                }

                // The CPU value is reset after the insert whether or not the insert succeeded, so
                // the next sample gets a fresh one.
                boolean result = InsertDataHelper.insertQos(test, allCellInfos, cellSST);
                submitPassiveTask();
                if (!result) {
                    return null;
                }

                // A connection end skips the due check, so it does not record a passive time
                // either.
                if (tc != EventType.ConnectionEnd) {
                    NetworkTestScheduler.storePassiveTestTime(FrameworkState.getAppContext(), timestamp);
                }
                return test;
            }
            return null;
        }
    }

    /**
     * When not forced and the stored SDK version contains 0.0.0, the current version is stored and
     * nothing is reset. Otherwise a forced call, an upgrade or a downgrade rebuilds the database
     * and resets version-bound state. Returns false only when a non-forced reset fails.
     */
    protected static boolean checkAppVersion(boolean forceDbUpgrade, SQLiteDatabase db) {
        Logger.debug(logTag, "Checking to see if app version has updated.");
        String msg = "";

        if (!forceDbUpgrade && UtilityFunctions.getSdkVersion(FrameworkState.getAppContext(),
                "").contains("0.0.0")) {
            UtilityFunctions.setSdkVersion(FrameworkState.getAppContext(),
                    DatabaseConfig.getSdkVersion());
            PreferenceStore2.updateSdkTimestamp(FrameworkState.getAppContext());
        } else {
            if (forceDbUpgrade) {
                msg += "Forced ";
            }

            if (isUpgrade(FrameworkState.getAppContext())) {
                msg += "UPGRADE";
            } else if (isDowngrade(FrameworkState.getAppContext())) {
                msg += "DOWNGRADE";
            }

            // A forced call always resets, because the Forced prefix alone makes the message
            // non-empty.
            if (msg.length() > 0) {
                Logger.error(logTag, "Handling SDK " + msg);
                PreferenceStore2.updateSdkTimestamp(FrameworkState.getAppContext());

                // The forced path rebuilds the tables on the database passed in. The normal path
                // resets through DatabaseOpener and returns false on failure before changing
                // anything else.
                if (forceDbUpgrade) {
                    DatabaseOpener.dropAllTables(db);
                    Constants.createTables(db);
                } else if (!DatabaseOpener.resetDatabase()) {
                    return false;
                }

                // After a rebuild, the device creation date is zeroed, the old logs are exported,
                // the new version is stored, the DSC and cache state is reset, and preferences are
                // migrated.
                PreferenceStore.putString(FrameworkState.getAppContext(),
                        "DeviceCreationDate", "0");

                AbstractLogger reporter =
                        LogManager.getReporter("TNATLogs");

                if (reporter != null) {
                    reporter.requestExport(false, false);
                }
                UtilityFunctions.setSdkVersion(FrameworkState.getAppContext(),
                        DatabaseConfig.getSdkVersion());
                UtilityFunctions.resetDscState(FrameworkState.getAppContext());
                UtilityFunctions.resetCachedFlag(FrameworkState.getAppContext());
                UtilityFunctions.migrateSharedPreferences(FrameworkState.getAppContext());
            }
        }
        return true;
    }

    /**
     * Unregisters the background check. A stop sample is stored only when the SDK is running and
     * the caller asks for one. Teardown and the stop broadcast happen only for an initialized SDK.
     */
    static void stopSdk(boolean doPassiveTest, boolean uninitializeSDK) throws TUException {
        AppBackgroundCheck.unregister(FrameworkState.getAppContext(),
                FrameworkState.getSessionInfo());

        boolean logStatistics = false;

        if (SdkStatus.isRunning() && doPassiveTest) {
            logStatistics = true;
        }

        if (SdkStatus.isInitialized()) {
            stopNat(logStatistics, uninitializeSDK, true, false);
        }
    }

    /**
     * Stops collection. It marks the SDK not running, clears dscRequested, unregisters the
     * receivers, cancels both timers, opens a session and finalizes measurements, optionally
     * stores an OnStop sample, and clears the device state, the pending-export flag and the
     * config. The uninitialize, stop-broadcast and pending-start steps run even when the teardown
     * throws.
     */
    protected static void stopNat(boolean insertPassiveTest, boolean uninitializeSDK,
                                  boolean broadcastStop, boolean isDBIssue) {
        try {
            // For an uninitialized SDK this throws at once, so the whole teardown is skipped and
            // only the steps after the catch run.
            ensureInitialized();
            Logger.debug(logTag, "Attempting to stop NAT");
            // Cleared first so that timer ticks and queued requests racing with the stop see a
            // stopped SDK and return.
            SdkStatus.setRunning(false);
            setDscRequested(false);

            stopReceivers();
            natStarted = false;

            cancelQosTimer();
            cancelExportTimer();

            long timeOnTrigger = System.currentTimeMillis();
            // Suspends the queue and drops queued test tasks before the final sample is written.
            beginNatSession();

            Measurement.setFinalizing(true);

            //insert a passiveTest with App onStop
            if (!isDBIssue && FrameworkState.getDatabase() != null) {
                // The connection id comes from the slot for the current time in seconds. It is
                // skipped when the database is missing or the stop is due to a database issue.
                int connId = DatabaseOpener.getSlotForTime(
                        UtilityFunctions.toEpochSeconds(timeOnTrigger));

                if (insertPassiveTest) {
                    insertPassiveTest(timeOnTrigger, true, EventType.OnStop, connId,
                            null);
                }
            }

            DeviceInfo.clearState();
            FrameworkState.setExportPending(false);
            Config.clearConfig();
        } catch (Exception e1) {
            Logger.log(LogLevel.WARNING.code,
                    logTag, "Error in stop(): ", e1);
        }

        if (uninitializeSDK) {
            clearInitFlag();
        }

        if (broadcastStop) {
            UtilityFunctions.broadcastStop(FrameworkState.getAppContext(), true);
        }

        // A start request held by highPrioritySdkReceiver is only sent after a full stop that both
        // uninitializes and broadcasts.
        if (pendingDeploymentKey != null && uninitializeSDK && broadcastStop) {
            broadcastSdkStartRequest(pendingDeploymentKey, pendingReferrer,
                    pendingIsDK, FrameworkState.getAppContext());
            pendingDeploymentKey = null;
            pendingReferrer = null;
        }
    }

    /**
     * The DSC and DK receivers are unregistered on every call. The rest of the group only goes
     * when receiversRegistered is true, and one exception ends the remaining unregistrations,
     * which is logged as a warning.
     */
    private static void stopReceivers() {
        try {
            unregisterDscRefreshReceiver();
            unregisterDkReceiver();

            if (receiversRegistered) {
                Logger.debug(logTag, "stop receivers  ");

                unregisterExportCompleteReceiver();
                unregisterIdleReceiver();

                unregisterHighPriorityReceiver();

                if (FrameworkState.getConfig().wifiScanEnabled) {
                    if (FrameworkState.getConnectionReceiver() != null) {
                        FrameworkState.getAppContext().unregisterReceiver(
                                FrameworkState.getConnectionReceiver());
                    }
                }

                ConnectivityReceiver.unregister(FrameworkState.getAppContext());

                if (connectivityReceiverRegistered && connectivityReceiver != null) {
                    BroadcastDispatcher.getInstance(FrameworkState.getAppContext())
                            .unregisterReceiver(connectivityReceiver);
                    BroadcastDispatcher.getInstance(FrameworkState.getAppContext())
                            .unregisterReceiver(locationUpdateReceiver);
                    connectivityReceiverRegistered = false;
                }

                unregisterArchiveReceiver();
                TelephonyAccessor.getInstance().stopListening();
                receiversRegistered = false;
            }
        } catch (Exception ex) {
            Logger.warning(logTag, "Error stopping receivers");
        }
    }

    /**
     * Decides whether an export should run now. The interval must have elapsed unless forced, and
     * there must be QoS rows or a non-empty TEMPZIP.zip archive, which sets the stored pending
     * flag. Finally, unless forced, the current network must allow exports: Wi-Fi with
     * exportOnWifi or mobile with exportOnCellular.
     */
    static boolean isBackgroundExportNeeded(boolean force, boolean fromStart, boolean oneTimeExport) {
        synchronized (archiveLock) {
            if (!isExportIntervalElapsed(fromStart, oneTimeExport) && !force) {
                return false;
            }

            boolean shouldExport = false;
            boolean isQosEmpty = DatabaseOpener.isTableEmpty(QosTable.TABLE_NAME);
            File tempFile = new File(FrameworkState.getAppContext().getFilesDir() + "/TEMPZIP.zip");
            boolean isWifiPermitted = ConnectionInformation.isOnWifi(
                    FrameworkState.getAppContext(), FrameworkState.getConfig().wifiPreferred);
            boolean isDataPermitted = ConnectionInformation.isOnMobileNetwork(
                    FrameworkState.getAppContext());

            Logger.debug(logTag + "-shouldExport", "isQoSEmpty: " + String.valueOf(isQosEmpty) +
                    ", Wifi:" + String.valueOf(isWifiPermitted) + ", Mobile: " + String
                    .valueOf(isDataPermitted));

            if (!isQosEmpty) {
                Logger.debug(logTag + "-shouldExport", "QOS for export are available.");
                shouldExport = true;
            } else if (tempFile.exists() && (tempFile.isFile() && tempFile.length() > 0)) {
                Logger.debug(logTag + "-shouldExport", "Archive available for export.");
                shouldExport = true;
            }

            if (shouldExport) {
                // The pending flag is set whenever data exists, even when the network refuses now,
                // so handleLiveConnection can trigger a one-time export on the next Wi-Fi
                // connection.
                PreferenceStore2.setPendingExport(FrameworkState.getAppContext(), true);
                if (!force && (!isWifiPermitted || !FrameworkState.getConfig().exportOnWifi)
                        && (!isDataPermitted || !FrameworkState.getConfig().exportOnCellular)) {
                    //there is a queued up export, but it is not allowed on the current connection
                    Logger.debug(logTag + "- shouldExport",
                            "Export not allowed. Wifi/Export:" + isWifiPermitted
                                    + "/" + FrameworkState.getConfig().exportOnWifi +
                                    " Cell/Export:" + isDataPermitted
                                    + "/" + FrameworkState.getConfig().exportOnCellular);
                } else {
                    //there is a queued up export, and can start immediately
                    return true;
                }
            } else {
                // With nothing to export, the stored pending flag is cleared.
                PreferenceStore2.setPendingExport(FrameworkState.getAppContext(), false);
            }

            return false;
        }
    }

    /**
     * Estimates if it's time enough for an export - depending on last export state
     * either the normal interval or the longer interval is used
     */
    static boolean isExportIntervalElapsed(boolean fromStart, boolean oneTimeExport) {
        // Measured from the last successful export.
        long timeSinceSuccess = timeSinceExport(true);

        Context cont = FrameworkState.getAppContext();
        long newInterval;

        boolean lastExportFailed = PreferenceStore2.isLastExportFailed(cont);
        boolean firstSuccessAfterFail = PreferenceStore2.isFirstSuccessExportAfterFail(cont);
        // The shorter exportIntervalMin applies only after a successful export with no failure
        // behind it, outside a start or one-time export. Otherwise exportIntervalMaxMin applies.
        // For example, 60 min gives 3,600,000 ms, and the elapsed time must reach that multiplied
        // by the success ratio.
        if (!lastExportFailed && !fromStart && !firstSuccessAfterFail
                && !oneTimeExport) {
            newInterval = FrameworkState.getConfig().exportIntervalMin * 60 * 1000L;
        } else {
            newInterval = FrameworkState.getConfig().exportIntervalMaxMin * 60 * 1000L;
        }

        // A configured interval of 0 means an export is always due.
        if (newInterval == 0) {
            return true;
        }
        return timeSinceSuccess >= newInterval * QosDefaults.getSuccessRatio();
    }

    private static long timeSinceExport(boolean successful) {
        long lastExportTime;

        if (successful) {
            lastExportTime = PreferenceStore2.getLastExportTime(FrameworkState.getAppContext());
        } else {
            lastExportTime = PreferenceStore2.getLastExportAttempt(FrameworkState.getAppContext());
        }

        return System.currentTimeMillis() - lastExportTime;
    }

    /**
     * One-time exports wait 0 and error exports wait the full maximum interval. Otherwise the wait
     * is what remains of the maximum since the last attempt. For example, a 240 min maximum
     * (14,400,000 ms) with the last attempt 4,000,000 ms ago gives 10,400,000 ms, and past the
     * maximum it gives 0.
     */
    private static long exportDelay(boolean errorExport, boolean oneTimeExport) {
        if (oneTimeExport) {
            return 0;
        }

        long maxInterval = FrameworkState.getConfig().exportIntervalMaxMin * 60 * 1000L;
        if (errorExport) {
            return maxInterval;
        }

        long timeSinceExport = timeSinceExport(false);

        if (timeSinceExport < maxInterval) {
            return maxInterval - timeSinceExport;
        }

        return 0;
    }

    /**
     * Runs one export. It refuses during another export or an archive, or when
     * isBackgroundExportNeeded says no, broadcasting a failed result in the second case. It
     * records the attempt time, then exports inline when the SDK is stopped, or queues an
     * ExportRunnable when it is running. Any exception clears the pending flag and broadcasts a
     * failed result.
     */
    static boolean exportDb(final boolean force, final boolean fromStart,
                             final boolean oneTimeExport) {
        synchronized (exportLock) {
            try {
                boolean exportRunning = FrameworkState.isExportPending();
                boolean midArchive = FrameworkState.isArchivePending();

                if (exportRunning || midArchive) {
                    Logger.debug(logTag,
                            "Mid export, Mid Archive aborting export midExport= " + exportRunning + " midArchive= " + midArchive);
                    return false;
                }

                if (!isBackgroundExportNeeded(force, fromStart, oneTimeExport)) {
                    ExportRunnable.sendResultBroadcast(false, fromStart, false);
                    Logger.debug(logTag, "Export rejected.");
                    return false;
                }

                Logger.debug(logTag + " exportDb()", "shouldExport: true");

                long timeOnTrigger = System.currentTimeMillis();
                // Recorded before the export starts, so exportDelay measures from this attempt
                // whatever the outcome.
                PreferenceStore2.setLastExportAttempt(FrameworkState.getAppContext(),
                        timeOnTrigger);

                if (!SdkStatus.isRunning()) {
                    // Marking the export as pending first makes runTestRequest and later exportDb
                    // calls return early until this export finishes.
                    FrameworkState.setExportPending(true);
                    beginNatSession();

                    Measurement.setFinalizing(true);

                    long timeOnTriggerSeconds = UtilityFunctions.toEpochSeconds(timeOnTrigger);
                    DatabaseOpener.isWithinRetention(timeOnTriggerSeconds);

                    // An empty connection table for which updateEndTime also returns the minimum
                    // sentinel leaves nothing to export, and a failed result is broadcast.
                    if (DatabaseOpener.isTableEmpty(ConnectionTable.CONNECTION_TABLE_NAME)
                            && ConnectionTable.updateEndTime(timeOnTriggerSeconds)
                            == QosDefaults.getMinSentinel()) {
                        ExportRunnable.sendResultBroadcast(false, fromStart, false);
                        return false;
                    }

                    // Above API 27, the database is closed before its files are exported.
                    if (Build.VERSION.SDK_INT > 27) {
                        Logger.error(logTag, "CLOSING DB FOR EXPORT AT: " + System.currentTimeMillis());
                        FrameworkState.getDatabase().close();
                    }
                    Bundle result = DatabaseExporter.exportFiles(
                            FrameworkState.getAppContext(),
                            "TNData", FrameworkState.getDeploymentToken(), false,
                            UtilityFunctions.toEpochSeconds(PreferenceStore2.getLastExportTime(FrameworkState.getAppContext())));
                    // The exporter's result bundle says whether the tables should be cleared. The
                    // broadcast then carries the export result and that clear flag.
                    boolean clearDb = result.getBoolean(ExportRunnable.DB_CLEAR_REQUEST_FLAG, false);
                    if (clearDb && FrameworkState.getDatabase() != null) {
                        DatabaseUtilities.clearDatabase(FrameworkState.getDatabase(), true);
                    }
                    PreferenceStore2.setPendingExport(FrameworkState.getAppContext(),
                            false);
                    FrameworkState.setExportPending(false);
                    ExportRunnable.sendResultBroadcast(result.getBoolean(ExportRunnable.EXPORT_RESULT_FLAG, false), fromStart, clearDb);
                    return true;
                } else {
                    Logger.debug(logTag,
                            "Adding to Queue: Export Database at time: " + timeOnTrigger);
                    // While running, the export goes into the network queue under the E_DB tag,
                    // and the result of runIfAllowed is returned.
                    return NetworkQueue2.runIfAllowed(
                            new ExportRunnable(force, fromStart, oneTimeExport), NetworkQueue2.E_DB_SUFFIX);
                }
            } catch (Exception e) {
                Logger.error(logTag, "Exception happened during export request", e);
                FrameworkState.setExportPending(false);
                ExportRunnable.sendResultBroadcast(false, fromStart, false);
            }
        }
        return false;
    }

    /**
     * Compares the current network with the last stored connection row. It returns true when there
     * is no row, when reading fails, and for network types it does not compare. A different type,
     * a missing or different Wi-Fi BSSID, or non-matching cell fields return false.
     */
    protected static boolean isSameConnection() {
        try {
            Bundle lastConnectionBundle = ConnectionTable.getLastConnectionInfo();

            if (!lastConnectionBundle.getBoolean("status", false)) {
                return true;
            }

            String bssid = lastConnectionBundle.getString("C8");
            String cid = lastConnectionBundle.getString("C6");
            String connTechnology = lastConnectionBundle.getString("C1");
            String lac = lastConnectionBundle.getString("C7");
            String pci = lastConnectionBundle.getString("TC18");
            String psc = lastConnectionBundle.getString("TC22");
            String cpid = lastConnectionBundle.getString("TC24");
            String bsic = lastConnectionBundle.getString("TC21");
            String rfcn = lastConnectionBundle.getString("TC19");
            String bandwidth = lastConnectionBundle.getString("TC23");
            String lastConnectionType = lastConnectionBundle.getString("C0");
            String meteredness = lastConnectionBundle.getString("TC32");

            NetworkType connectionNetType =
                    ConnectionInformation.getConnectivityState(FrameworkState.getAppContext());

            // Types are compared by rep number. A missing stored type makes parseInt throw, and
            // the catch then returns true.
            if (Integer.parseInt(lastConnectionType) != connectionNetType.getRepNumber()) {
                return false;
            }

            switch (connectionNetType) {
                case WIFI:
                case WIFI_ROAMING:
                    Context context = FrameworkState.getAppContext();
                    WifiManagerHelper wifiManagerHelper = WifiManagerHelper.getInstance(context);
                    WifiInfo info = null;
                    try {
                        info = wifiManagerHelper.getConnectionInfo();
                    } catch (ScanException e) {
                        LogManager.log(LogLevel.WARNING.code,
                                logTag,
                                "isConnectionTheSame TUWifiManagerException failed to get "
                                        + "WifiInfo: " + e.getMessage(), e);
                    }
                    // Without WifiInfo, for example when the helper throws, the Wi-Fi connection
                    // counts as changed.
                    if (info == null) {
                        return false;
                    }
                    return ConnectionInformation.getBssid(context, info).equals(bssid);

                case MOBILE:
                case MOBILE_ROAMING:
                case CALL_SERVICE_ONLY:
                case CALL_SERVICE_ONLY_ROAMING:
                    return ConnectionInformation.isCellInfoMatching(
                            FrameworkState.getAppContext(),
                            connectionNetType, cid, lac, connTechnology,
                            pci, psc, cpid, bsic, rfcn,
                            bandwidth, bssid, meteredness);
                default:
                    return true;
            }
        } catch (Exception e1) {
            Logger.error(logTag, "ERROR in isConnectionTheSame.", e1);
        }

        return true;
    }

    /**
     * On Wi-Fi with a stored pending export and no failed last export, a one-time export is
     * scheduled at once. The connection is then stored either way, and errors are logged.
     */
    private static void handleLiveConnection(ConnectionInfo connData) {
        try {
            if (UtilityFunctions.isWifi(connData.getNetworkType())) {
                if (PreferenceStore2.isPendingExport(FrameworkState.getAppContext())
                        && !PreferenceStore2.isLastExportFailed(FrameworkState.getAppContext())) {
                    scheduleExportTimer(false, true);
                }
            }

            insertConnectionInfo(connData.getTimestamp(), connData, false, false, false);
        } catch (Exception e) {
            Logger.error(logTag, "Error in handleLiveDataConnection", e);
        }
    }

    /**
     * Ensures a session is active, clears all tables, and then puts the device row back so that
     * later inserts find one.
     */
    static void clearDatabase() {
        Logger.debug(logTag, "Clearing db.");

        if (!natActive) {
            beginNatSession();
        }

        DatabaseUtilities.clearDatabase(FrameworkState.getDatabase(), true);
        Logger.debug(logTag, "DB tables cleared.");

        long epochTime = UtilityFunctions.toEpochSeconds(
                System.currentTimeMillis());

        collectDeviceInfoIfNeeded(epochTime);
    }

    /**
     * Only acts when the app was in the background, and marks it as foreground. An uninitialized
     * SDK is started from scratch. An initialized one repeats the key decision: a due check is
     * queued, and a shutdown stops and uninitializes the SDK and reports failure.
     */
    static void resumeSdk(Context context, String deploymentKey) throws TUException {
        if (AppBackgroundCheck.isInBackground()) {
            Logger.debug(logTag, "resuming SDK on foreground re-entry");
            AppBackgroundCheck.updateBackgroundState(false,
                    false);

            boolean wasInitialized = true;
            try {
                ensureInitialized();
            } catch (Exception e) {
                wasInitialized = false;
            }
            if (!wasInitialized) {
                SDKStandard.registerStartReceiver(context);
                startSdk(deploymentKey, context, false);
            } else {
                Bundle checkBundle = checkDeploymentKey(context, deploymentKey);
                if (checkBundle.getBoolean(shouldCheckKey)) {
                    registerDkReceiver(context);
                    TokenChecker.queueDkCheck(context, deploymentKey, true, false);
                } else if (checkBundle.getBoolean(shouldShutdownKey)) {
                    stopSdk(false, true);
                    sendSetupComplete(context, false, false);
                }
            }
        }
    }

    /**
     * Only clears the initialized flag. Receivers and timers are left as they are.
     */
    static void clearInitFlag() {
        SdkStatus.setInitialized(false);
    }

    /**
     * With no connection row (-1), or a non-zero C5 column in the last row, returns true.
     * Otherwise it calls updateEndTime with the row's C4 value, or with the last device-signal
     * value when that signal belongs to the same connection, and returns true unless the call
     * yields the minimum sentinel.
     */
    static boolean isDkValid() {
        int finalConnId;
        if ((finalConnId = ConnectionTable.getLastConnectionId()) == -1) {
            return true;
        }

        long connSQid = ConnectionTable.getLastLongColumn(finalConnId, "C5");

        if (connSQid == 0) {
            Bundle lastKnownDevSigBun = QosTable.getLastDeviceSignalBundle();
            int lastKnownDevSigCID = lastKnownDevSigBun.getInt("CID", -1);
            long lastKnownDevSigSQ = lastKnownDevSigBun.getLong("CD", -1L);

            if (lastKnownDevSigCID != finalConnId) {

                long currentNetCapacityKBS =
                        ConnectionTable.getLastLongColumn(finalConnId, "C4");

                return ConnectionTable.updateEndTime(currentNetCapacityKBS) != QosDefaults.getMinSentinel();
            } else {

                return ConnectionTable.updateEndTime(lastKnownDevSigSQ) != QosDefaults.getMinSentinel();
            }

        }
        return true;
    }

    /**
     * Sets the CPU value to the half-minimum sentinel. Only at API 25 and below does it start an
     * asynchronous reading to replace it.
     */
    private static void submitPassiveTask() {
        FrameworkState.setCpuUsage(QosDefaults.getHalfMinSentinel());
        if (Build.VERSION.SDK_INT > 25) {
            return;
        }
        try {
            final Runnable cpuRunnable = new Runnable() {
                @Override
                public void run() {
                    FrameworkState.setCpuUsage(DeviceMetrics.getCpuUsage());
                }
            };
            FrameworkState.getGeneralExecutor().execute(cpuRunnable);
        } catch (Exception e) {
            Logger.error(logTag,
                    "Exception while submitting runnable to executor(CPU1).", e);
        }
    }

    /**
     * Asks for a location when the location service is not connected but access is granted. The
     * result is valid only with a last location that DeviceInfo also considers fresh. Without any
     * location, another request is made unless the service is both connected and connecting.
     */
    protected static boolean isLocationValid() {
        if (!GoogleLocationService.isConnected()
                && UtilityFunctions.hasLocationAccess(FrameworkState.getAppContext(),
                false)) {
            refreshLocation();
        }

        boolean locationValid = GoogleLocationService.hasLastLocation();

        if (!locationValid) {
            if (!GoogleLocationService.isConnected() || !GoogleLocationService.isConnecting()) {
                refreshLocation();
            }
            Logger.debug(logTag,
                    "Location issue! " + "GPS connected:" + GoogleLocationService.isConnected()
                            + "Lat:" + DeviceInfo.getLatitude()
                            + " " + "Long:" + DeviceInfo.getLongitude());
        } else {
            locationValid = DeviceInfo.isLocationFresh();
        }

        return locationValid;
    }

    protected static void refreshLocation() {
        DeviceInfo.requestLocation(AppBackgroundCheck.isInBackground());
    }

    /**
     * A missing stored version reads as an empty string here, and isNewerVersion decides how that
     * compares.
     */
    private static boolean isUpgrade(Context cont) {
        return UtilityFunctions.isNewerVersion(
                DatabaseConfig.getSdkVersion(),
                UtilityFunctions.getSdkVersion(cont, ""));
    }

    /**
     * Registered by ArchiveTask right before archiving, and unregistered by
     * archiveCompleteReceiver or stopReceivers.
     */
    private static void registerArchiveReceiver() {
        if (!archiveReceiverRegistered) {
            IntentFilter aFilter = new IntentFilter(QosDefaults.getNatCode9());
            BroadcastDispatcher.getInstance(FrameworkState.getAppContext())
                    .registerReceiver(archiveCompleteReceiver, aFilter);
            archiveReceiverRegistered = true;
        }
    }

    /**
     * Below API 23 the screen-on receiver is used, otherwise the doze-mode receiver.
     * unregisterIdleReceiver makes the same version choice so the matching receiver is removed.
     */
    private static void registerIdleReceiver() {
        try {
            if (!idleReceiverRegistered) {
                if (Build.VERSION.SDK_INT < 23) {
                    IntentFilter screenOnFilter = new IntentFilter("android.intent.action"
                            + ".SCREEN_ON");
                    FrameworkState.getAppContext().registerReceiver(screenOnReceiver,
                            screenOnFilter, null,
                            HandlerProvider.getHandler());
                } else {
                    IntentFilter idleFilter = new IntentFilter("android.os.action.DEVICE_IDLE_MODE_CHANGED");
                    FrameworkState.getAppContext().registerReceiver(deviceIdleReceiver,
                            idleFilter, null,
                            HandlerProvider.getHandler());
                }
                idleReceiverRegistered = true;
            }
        } catch (Exception e) {
            Logger.debug(logTag, "Exception while registering BroadcastReceivers.");
        }
    }

    private static void unregisterIdleReceiver() {
        try {
            if (idleReceiverRegistered) {
                if (Build.VERSION.SDK_INT < 23) {
                    FrameworkState.getAppContext().unregisterReceiver(screenOnReceiver);
                } else {
                    FrameworkState.getAppContext().unregisterReceiver(deviceIdleReceiver);
                }
                idleReceiverRegistered = false;
            }
        } catch (Exception ex) {
            Logger.debug(logTag, "Exception while unregistering BroadcastReceivers.");
        }
    }

    private static void unregisterArchiveReceiver() {
        if (archiveReceiverRegistered && archiveCompleteReceiver != null) {
            BroadcastDispatcher.getInstance(FrameworkState.getAppContext())
                    .unregisterReceiver(archiveCompleteReceiver);
            archiveReceiverRegistered = false;
        }
    }

    /**
     * Sends the archive-complete action that archiveCompleteReceiver listens for, with the
     * export-pending extra.
     */
    private static void broadcastExportPending(Context cont, boolean exportPending) {
        Intent i2 = new Intent(QosDefaults.getNatCode9());
        i2.putExtra(exportPendingKey, exportPending);
        BroadcastDispatcher.getInstance(cont).sendBroadcast(i2);
    }

    /**
     * Due when the current time is at least the last check plus 900,000 ms.
     */
    private static boolean isScreenCheckDue() {
        long currentClock = System.currentTimeMillis();
        long lastCheckTime = getScreenCheckTime();

        return currentClock >= lastCheckTime + screenCheckInterval;
    }

    private static long getScreenCheckTime() {
        return PreferenceStore2.getPreferenceLong(FrameworkState.getAppContext(),
                screenCheckTimePref);
    }

    private static void setScreenCheckTime(long newTime) {
        PreferenceStore2.savePreferenceLong(FrameworkState.getAppContext(), screenCheckTimePref,
                newTime);
    }

    /**
     * A missing stored version reads as the current version, so it never counts as a downgrade.
     */
    private static boolean isDowngrade(Context cont) {
        return UtilityFunctions.isOlderVersion(DatabaseConfig.getSdkVersion(),
                UtilityFunctions.getSdkVersion(
                        cont,
                        DatabaseConfig.getSdkVersion()));
    }

    /**
     * Refreshes SIM data from telephony, ignoring a failure. A data SIM whose MCC and MNC both
     * equal the same sentinel text counts as unchanged. Otherwise the signature stored in the
     * device row is compared with the one kept by SimStore.
     */
    public static boolean isDeviceChanged(final Context context, final Bundle deviceBundle) {
        try {
            final TelephonyManager tM = TelephonyAccessor.getInstance().getTelephonyManager();
            SimStore.getInstance(context).updateFromTelephony(tM);
        } catch (TelephonyException e) {

        }

        final SimConfig simConfig =
                SimStore.getDataSimConfig(context);
        if (((simConfig.getMcc().equals(
                QosDefaults.getHalfMinSentinelText())) && (simConfig.getMnc().equals(
                QosDefaults.getHalfMinSentinelText())))
                || (simConfig.getMcc().equals(QosDefaults.getMinSentinelText())
                && simConfig.getMnc()
                .equals(QosDefaults.getMinSentinelText()))) {
            return false;
        }

        final String lastKnownDeviceSignatureFromDatabase =
                deviceBundle.getString("TD24");
        final String lastKnownDeviceSignatureFromPrefs =
                SimStore.getStoredDeviceSignature(context);
        return !lastKnownDeviceSignatureFromDatabase.equals(
                lastKnownDeviceSignatureFromPrefs);
    }

    /**
     * Returns false while the device table is empty. Returns true when the current UID differs
     * from the one in the device row, or from a stored device id when one exists.
     */
    static boolean isUidChanged(final Context context, final Bundle deviceDataBundle) {
        final String storedDeviceId = PreferenceStore.getStoredDeviceId(context);
        final String currentUid = DataSender.getUid(context);

        String lastKnownUid = currentUid;

        if (storedDeviceId != null) {
            lastKnownUid = storedDeviceId;
        }

        if (DatabaseOpener.isTableEmpty(DeviceTable.TABLE_NAME)) {
            return false;
        }

        final String uidInDatabase = deviceDataBundle.getString("UID");
        if (!currentUid.equals(uidInDatabase)) {
            return true;
        }

        return !currentUid.equals(lastKnownUid);
    }

    /**
     * With no QoS rows, the tables are cleared and refilled with a device row and a connection
     * record marked afterArchive. While a queued export is pending nothing happens. Otherwise the
     * session is ended, the archiving flag is persisted, and an ArchiveTask is queued under the
     * A_DB tag.
     */
    private static void archiveOrClear(Context cont, long timeOnTrigger) {
        if (DatabaseOpener.isTableEmpty(QosTable.TABLE_NAME)) {
            Logger.error(logTag, "CLEARING DB DUE TO MISSING QOS.");
            clearDatabase();
            insertConnectionInfo(timeOnTrigger, null, false, true, false);
        } else if (NetworkQueue2.isDbExportPending()) {
            Logger.error(logTag, "EXPORT IN PROGRESS - Skipping archiving");
        } else {
            endNatSession();

            PreferenceStore2.setArchivingInProgress(cont, true);
            boolean enqueued = NetworkQueue2.enqueue(new ArchiveTask(cont), NetworkQueue2.A_DB_SUFFIX);

            if (enqueued) {
                Logger.debug(logTag, "Adding to Queue: _A_DB");
            }
        }
    }

    /**
     * Archives the current data when no export is pending: it records a connection-end sample,
     * closes the database above API 27, archives TNData from the last export time, exports logs
     * and clears the tables. It always finishes by broadcasting completion with the export-pending
     * flag.
     */
    private static class ArchiveTask implements Runnable {
        Context context;

        ArchiveTask(Context cont) {
            this.context = cont;
        }

        @Override
        public void run() {
            try {
                // Registered before any work, so the completion broadcast at the end is received.
                registerArchiveReceiver();
                boolean serverExportPending = false;

                serverExportPending = FrameworkState.isExportPending();
                if (!serverExportPending) {
                    beginNatSession();
                    Measurement.setFinalizing(true);

                    Logger.debug(logTag, "ARCHIVE PROCESS START");
                    boolean isQOSEmpty = DatabaseOpener.isTableEmpty(QosTable.TABLE_NAME);
                    long timeOnTrigger = System.currentTimeMillis();
                    long timeInSeconds = UtilityFunctions.toEpochSeconds(timeOnTrigger);
                    if (!isQOSEmpty) {
                        int connId = DatabaseOpener.getSlotForTime(timeInSeconds);

                        if (connId != -1) {
                            Logger.error(logTag, "Connection END on ARCHIVE.");
                            // The trigger is the current second converted back to milliseconds, so
                            // the sample's time is truncated to a whole second.
                            insertPassiveTest(timeInSeconds * 1000, true, EventType.ConnectionEnd,
                                    connId, null);
                        }

                        DatabaseOpener.isWithinRetention(UtilityFunctions.toEpochSeconds(System.currentTimeMillis()));

                        if (Build.VERSION.SDK_INT > 27) {
                            Logger.error(logTag, "CLOSING DB FOR ARCHIVE AT: " + System.currentTimeMillis());
                            FrameworkState.getDatabase().close();
                        }

                        long lastExportTime = PreferenceStore2.getLastExportTime(
                                FrameworkState.getAppContext());

                        long lastCollected = UtilityFunctions.toEpochSeconds(lastExportTime);

                        if (!UtilityFunctions.archiveDatabase(context, "TNData",
                                lastCollected)) {
                            Logger.warning(logTag, "ArchiveExistingDBFile failed");
                        }
                    }

                    AbstractLogger reporter =
                            LogManager.getReporter("TNATLogs");
                    if (reporter != null) {
                        reporter.requestExport(true, true);
                    }

                    if (FrameworkState.getDatabase() != null) {
                        // clear db for next session
                        DatabaseUtilities.clearDatabase(FrameworkState.getDatabase(), true);
                    }
                }
                // The completion broadcast goes out 500 ms after the work. When an export was
                // pending, the flag is true and the receiver skips reinserting the rows.
                Thread.sleep(500);
                broadcastExportPending(context, serverExportPending);
            } catch (Exception e) {
                Logger.error(logTag, "Exception in Archive runnable.", e);
                // On an exception, the archiving flag is cleared and no completion broadcast is
                // sent.
                PreferenceStore2.setArchivingInProgress(context, false);
            }
        }
    }

    /**
     * An invalid system clock stops the SDK without uninitializing it, logs a warning and returns
     * false, so each caller also stops its own work.
     */
    static boolean isTimeValid() {
        if (!UtilityFunctions.isCurrentTimeValid()) {
            try {
                stopSdk(false, false);
            } catch (Exception e) {
                Logger.error(logTag,
                        "Couldnt stop SDK after failed time validation " + e.getMessage(), e);
            }
            Logger.warning(logTag, "Could not get valid system time: "
                    + System.currentTimeMillis());
            return false;
        }
        return true;
    }

    /**
     * Starts a repair only when none is pending. It marks one as pending and finalizes
     * measurements before handing the error code to DatabaseOpener.
     */
    protected static void startDbRepair(DbErrorType code) {
        if (!FrameworkState.isDbErrorPending()) {
            FrameworkState.setDbErrorPending(true);
            try {
                // stop all test result processing
                Measurement.setFinalizing(true);
                DatabaseOpener.startRepair(FrameworkState.getAppContext(), code);
            } catch (Exception e) {
                Logger.error(logTag,
                        "Exception while attempting to start DBAutoRepair.", e);
            }
        }
    }

    /**
     * Detects NR changes on a connection. With the override network type, LTE shown as NR_NSA
     * counts as connected; without it, the NR state must be CONNECTED. A new connection id starts
     * from not connected. On a change, the NR state is recorded and, with secondary cell tracking
     * on the current connection, an OnSecondaryCellChange sample is stored and true is returned.
     */
    static boolean onServiceStateChanged(ServiceStateSnapshot serviceState,
                                         boolean useOverrideNetworkType, int connID) {

        // a new connection starts without a known previous NR state
        if (lastNrConnectionId != connID) {
            previousNrConnected = false;
        }

        if ((useOverrideNetworkType &&
                serviceState.getActualNetworkType() == RadioNetworkType.LTE &&
                serviceState.getDisplayedNetworkType() == NetworkTypes.DisplayNetworkType.NR_NSA) ||
                (!useOverrideNetworkType &&
                serviceState.getNrState() == NetworkTypes.ConnectionState.CONNECTED)) {

            nrConnected = true;

        } else {
            nrConnected = false;
        }

        boolean passiveTestPassed = false;

        if (nrConnected != previousNrConnected) {

            ExoBandwidthMeters.recordNrState(
                    RadioNetworkType.LTE, NetworkTypes.NrBearerStatus.NOT_PERFORMED.getCode(), nrConnected);

            if (FrameworkState.getConfig().secondaryCellTracking) {

                // A state for a connection that is no longer current returns before
                // previousNrConnected is updated, so the same change is seen again on the next
                // call.
                if (connID != FrameworkState.getLastKnownConnectionId()) {
                    return passiveTestPassed;
                }

                insertPassiveTest(
                        System.currentTimeMillis(), true, EventType.OnSecondaryCellChange,
                        connID, serviceState);

                lastNrConnectionId = connID;
                passiveTestPassed = true;

            }
        }

        previousNrConnected = nrConnected;

        return passiveTestPassed;
    }
}
