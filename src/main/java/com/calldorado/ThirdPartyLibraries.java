/*
 * Gates, starts and stops three optional data-collection integrations, and records a per-library
 * consent state in private shared preferences. runThirdPartyLibraries is the entry point: when
 * shouldRunThirdParties passes, it posts initUmlaut and initTutela to the main looper and calls
 * initTenjin directly. Each of these reads the shared Configs to decide whether its integration
 * may start, must be switched off, or is skipped. Consent comes from Conditions.areAccepted plus
 * the CCPA flag, or from PermissionsUtil.conditionsAccepted for initTenjin and sendTenjinEvent.
 * The class com.tenjin.android.TenjinSDK is reached only by reflection, so it is used only when it
 * can be loaded.
 */
package com.calldorado;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ads.AdvertisingIdTask;
import app.ads.AppLog;
import app.ads.BlockedAppLists;

import com.calldorado.android.BuildConfig;
import com.calldorado.sdk.framework.SDKFactory;
import com.calldorado.sdk.framework.TUException;
import com.calldorado.configs.Configs;
import com.calldorado.stats.PeriodicDauTutelaWorker;
import com.calldorado.stats.PeriodicDauUmlautWorker;
import com.calldorado.util.PermissionsUtil;
import com.calldorado.util.Util;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.jalralin.InsightCore;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

public class ThirdPartyLibraries {
    private static final String TAG = "ThirdPartyLibraries";

    /**
     * Library names whose consent state is tracked; hasNewUnacceptedLibrary and
     * setAllLibrariesState iterate it, and each name becomes a preference key with the prefix
     * "LS".
     */
    public static final String[] LIBRARIES = {};

    private final Context context;

    /**
     * Shared configuration read on every decision; the reflective callback in initTenjin also
     * writes into its server config, so those changes land in the same object other code reads.
     */
    private Configs configs;
    /**
     * Listener for the "SdkDeploymentKeyBroadcast" action, registered by initTutela; it handles
     * one broadcast and then unregisters itself.
     */
    private final BroadcastReceiver sdkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                SDKFactory.getTheSDK();

                // The extra defaults to false, so a broadcast without it skips the advertising ID
                // lookup but still ends with the receiver unregistered.
                boolean dataCollectionEnabled = intent.getBooleanExtra("SdkDeploymentKeyStatusExtra", false);
                if (dataCollectionEnabled) {
                    Configs configs = CalldoradoApplication.getInstance(context).getConfigs();
                    // The ID is fetched only when none is stored yet; an already stored value is
                    // kept and no task is started.
                    if (TextUtils.isEmpty(configs.getAdConfig().getAdvertisingId())) {
                        new AdvertisingIdTask(context, TAG, new AdvertisingIdTask.AdvertisingIdCallback() {
                            @Override
                            public void onAdvertisingIdReceived(AdvertisingIdClient.Info advertisingIdInfo) {
                                if (advertisingIdInfo != null) {
                                    configs.getAdConfig().setAdvertisingId(advertisingIdInfo.getId());
                                    // Tracking is stored as enabled exactly when the user has not
                                    // limited ad tracking, e.g. a limit flag of true stores false;
                                    // a null info object stores nothing.
                                    configs.getAdConfig().setAdTrackingEnabled(!advertisingIdInfo.isLimitAdTrackingEnabled());
                                }
                            }
                        }).execute();
                    }
                }
            } catch (Exception e) {
                AppLog.error(TAG, "Tutela error " + e.getMessage());
            }
            // Kept outside the try so the receiver is removed even when the lookup threw;
            // initTutela registers it again the next time it starts collection.
            SDKFactory.getTheSDK().unRegisterReceiver(context, sdkReceiver);
        }
    };

    /**
     * Returns true at the first library whose state is 0 or 2; 0 also covers a library that was
     * never set, since getLibraryState defaults to 0. States 1 and 3 count as settled, and an
     * empty list gives false.
     */
    public static boolean hasNewUnacceptedLibrary(Context context) {
        for (String library : LIBRARIES) {
            int libState = getLibraryState(context, library);
            AppLog.debug(TAG, "hasNewUnacceptedLibrary: library = " + library + ", libState = " + libState);
            if (libState == 0 || libState == 2) {
                return true;
            }
        }
        return false;
    }

    public static int getLibraryState(Context context, String library) {
        // The key joins "LS" with the library name, e.g. library "x" is stored under "LSx" in the
        // "third_party_prefs" file; a missing key reads as 0.
        String prefsKey = "LS" + library;
        SharedPreferences sp = context.getSharedPreferences("third_party_prefs",
                Context.MODE_PRIVATE);
        return sp.getInt(prefsKey, 0);
    }

    /**
     * Goes through setLibraryState, so invalid states are dropped and any library already at 1
     * keeps that state.
     */
    public static void setAllLibrariesState(Context context, int state) {
        for (String library : LIBRARIES) {
            setLibraryState(context, library, state);
        }
    }

    /**
     * Any exception, from getInstance or from the deactivation itself, is logged rather than
     * thrown, so callers cannot tell whether the switch-off worked.
     */
    public static void disableForCcpa(final Context context) {
        try {
            CalldoradoApplication.getInstance(context).getThirdPartyLibraries().deactivateThirdParties();
            AppLog.error(Util.TAG, "ThirdParties disabled CCPA");
        } catch (Exception e) {
            AppLog.error(Util.TAG, "Failed to disabled ThirdParties for CCPA, error: " + e);
        }
    }

    /**
     * Only sends a local broadcast with the action "CDO_SETTINGS_STOP_MY_DATA_APP"; the work is
     * done by whatever receiver in this process listens for it.
     */
    public static void deleteMyDataInApp(Context context) {
        try {
            Intent stopMyDataService = new Intent("CDO_SETTINGS_STOP_MY_DATA_APP");
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(stopMyDataService);
        } catch (Exception e) {
            AppLog.debug(TAG, "deleteMyDataInApp Exception " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sets the library state. Only 0, 1, 2 and 3 are valid states.
     *
     * @param context Context
     * @param library String
     * @param state   0, 1, 2 or 3
     */
    public static void setLibraryState(Context context, String library, int state) {
        // Rejects anything outside 0..3 without writing, e.g. state 4 logs an error and leaves the
        // stored value as it was.
        if (state != 0 && state != 1 && state != 2 && state != 3) {
            AppLog.error(TAG, "setEulaAndPPState: Not a valid value.");
            return;
        }

        // Disallow setting the state again if user has accepted
        if (getLibraryState(context, library) == 1) {
            // Once a library is at state 1 it stays there. For example, stored 2 then set 3 writes
            // 3, but stored 1 then set 0 returns here and keeps 1.
            return;
        }

        String prefsKey = "LS" + library;
        SharedPreferences sp = context.getSharedPreferences("third_party_prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // getLibraryState sees the new value immediately.
        editor.putInt(prefsKey, state).apply();
    }

    /**
     * The context is kept for the instance's lifetime and used for preferences, package meta-data
     * and reflective calls; configs is dereferenced by every init method.
     */
    public ThirdPartyLibraries(Context context, Configs configs) {
        this.context = context;
        this.configs = configs;
    }

    /**
     * Switches off each InsightCore service and traceroute unconditionally, mirroring the flags
     * initUmlaut sets from server config; it does not check whether InsightCore was initialized,
     * so callers either guard the call or catch its exceptions.
     */
    private void deactivateUmlaut() {
        InsightCore.setConnectivityTestEnabled(false);
        InsightCore.setCoverageMapperServiceEnabled(false);
        InsightCore.setVoiceServiceEnabled(false);
        InsightCore.setAppUsageServiceEnabled(false);
        InsightCore.setTrafficAnalyzerEnabled(false);
        InsightCore.setWifiScanServiceEnabled(false);
        InsightCore.setBackgroundTestServiceEnabled(false);

        InsightCore.getInsightSettings().setConnectivityTestTracerouteEnabled(false);
        AppLog.warn(TAG, "Umlaut is deactivated!");
    }

    /**
     * Collection starts only when the privacy config enables it, both the general conditions and
     * CCPA are accepted, and the app targets SDK 33 or lower; otherwise a running service is
     * stopped.
     */
    private void initTutela() {
        boolean areConditionsAccepted =
                Conditions.areAccepted(context) && configs.getPrivacyConfig().isCcpaAccepted();

        // For example, a targetSdkVersion of 34 fails this check even with every consent given,
        // which sends control to the stop branch.
        if (configs.getPrivacyConfig().isTutelaEnabled() && areConditionsAccepted &&
                context.getApplicationContext().getApplicationInfo().targetSdkVersion <= 33) {

            // Checking the status first avoids registering the receiver and initializing again
            // while the service is starting or running; a null SDK instance also lands in the else
            // branch and is only logged.
            if (SDKFactory.getTheSDK() != null && !isTutelaRunning(context)) {
                SDKFactory.getTheSDK();
                IntentFilter deploymentKeyFilter =
                        new IntentFilter("SdkDeploymentKeyBroadcast");
                // Registering first means sdkReceiver is already listening by the time
                // initializeWithApiKey runs.
                SDKFactory.getTheSDK().registerReceiver(context, sdkReceiver, deploymentKeyFilter);
                try {
                    SDKFactory.getTheSDK().initializeWithApiKey("YOUR_TUTELA_API_KEY",
                            context.getApplicationContext());
                    AppLog.debug(TAG, "Tutela initialized and starts data collection!");
                } catch (Exception e) {
                    AppLog.error(TAG, "Tutela error " + e.getMessage());
                }
            } else {
                AppLog.debug(TAG, "Tutela is running...");
            }
        } else {
            AppLog.warn(TAG, "Tutela not initialized. Here are the conditions: isTutelaEnabled = " + configs.getPrivacyConfig().isTutelaEnabled() +
                    ", conditionsAccepted = " + areConditionsAccepted +
                    " ,targetSdk should be <= 30 your target sdk = "+context.getApplicationContext().getApplicationInfo().targetSdkVersion+" ," +
                    "getCCPA = " + configs.getPrivacyConfig().isCcpaAccepted()
            );

            // Stop Tutela if it is still running
            if (SDKFactory.getTheSDK() != null && isTutelaRunning(context)) {
                // A TUException from stopping is logged and swallowed, so the periodic worker
                // below is still scheduled.
                try {
                    SDKFactory.getTheSDK().stopAnaService(context);
                } catch (TUException e) {
                    e.printStackTrace();
                    AppLog.debug(TAG, "stop tutela error: " + e);
                }

                AppLog.warn(TAG, "Tutela is deactivated!");
            }
        }

        // Reached on every path through initTutela, whether collection was started, stopped or
        // left alone.
        PeriodicDauTutelaWorker.Companion.schedule(context.getApplicationContext());
    }

    public enum AnaServiceStatus {NOT_RUNNING, STARTING, RUNNING, STOPPING }

    /**
     * Maps the SDK's status string onto the enum; any unrecognised string falls to NOT_RUNNING, so
     * an unknown state is treated as stopped.
     */
    public static AnaServiceStatus getServiceStatus(Context ctx) {
        String tutelaStatus = SDKFactory.getTheSDK().getAnaServiceStatus(ctx);
        switch (tutelaStatus) {
            case "Not Running":
                return AnaServiceStatus.NOT_RUNNING;
            case "Starting":
                return AnaServiceStatus.STARTING;
            case "Running":
                return AnaServiceStatus.RUNNING;
            case "Stopping":
                return AnaServiceStatus.STOPPING;
            default:
                return AnaServiceStatus.NOT_RUNNING;
        }
    }

    /**
     * STARTING counts as running, so initTutela neither starts the service twice nor skips
     * stopping one that is still coming up. The status is fetched once per comparison, so up to
     * two SDK calls are made.
     */
    public static boolean isTutelaRunning(Context context) {
        return getServiceStatus(context) == AnaServiceStatus.RUNNING
                || getServiceStatus(context) == AnaServiceStatus.STARTING;
    }

    /**
     * InsightCore is initialized whenever the server enables it, even without consent; consent
     * only decides whether its individual services are then turned on from the server flags.
     */
    public void initUmlaut() {
        if (configs.getServerConfig().isUmlautEnabled()) {
            try {
                InsightCore.init(context.getApplicationContext(), BuildConfig.INSIGHT_CONFIG);
                AppLog.info(TAG, "Umlaut init with GUID: " + InsightCore.getGUID());
                boolean areConditionsAccepted =
                        Conditions.areAccepted(context) && configs.getPrivacyConfig().isCcpaAccepted();
                AppLog.debug(TAG, "Umlaut Acme conditions accepted = " +
                        Conditions.areAccepted(context) + " ccpaAccepted = " + configs.getPrivacyConfig().isCcpaAccepted());

                // Without consent the services keep whatever state init gave them; they are not
                // explicitly switched off here.
                if (areConditionsAccepted) {
                    AppLog.debug(TAG, "Umlaut starts data collection!");
                    InsightCore.setConnectivityTestEnabled(configs.getServerConfig().isConnectivityTestEnabled());
                    InsightCore.setCoverageMapperServiceEnabled(configs.getServerConfig().isCoverageMapperEnabled());
                    InsightCore.setVoiceServiceEnabled(configs.getServerConfig().isVoiceServiceEnabled());
                    InsightCore.setAppUsageServiceEnabled(configs.getServerConfig().isAppUsageEnabled());
                    InsightCore.setTrafficAnalyzerEnabled(configs.getServerConfig().isTrafficAnalyzerEnabled());
                    InsightCore.setWifiScanServiceEnabled(configs.getServerConfig().isWifiScanEnabled());
                    InsightCore.setBackgroundTestServiceEnabled(configs.getServerConfig().isBackgroundTestEnabled());

                    InsightCore.getInsightSettings().setConnectivityTestTracerouteEnabled(configs.getServerConfig().isTracerouteEnabled());
                } else {
                    AppLog.warn(TAG, "Conditions not accepted for Umlaut to start datacollection");
                }
            } catch (Exception e) {
                AppLog.error(TAG, "Umlaut error " + e.getMessage());
            }
        } else {
            try {
                // When the server disables it, services are switched off only if InsightCore was
                // initialized earlier, e.g. by a previous call to this method; otherwise there is
                // nothing to turn off.
                if (InsightCore.isInitialized()) {
                    AppLog.warn(TAG, "Umlaut not initialized isUmlautEnabled from server = " + configs.getServerConfig().isUmlautEnabled());
                    deactivateUmlaut();
                } else {
                    AppLog.debug(TAG, "Insight core not init'ed. Nothing to switch off");
                }
            } catch (Exception e) {
                AppLog.error(TAG, "Insightcore crashed. Ignore as it its not turned on from the server");
            }


        }

        // Scheduled on every path, after the enable or disable handling.
        PeriodicDauUmlautWorker.Companion.schedule(context.getApplicationContext());
    }

    public void initTenjin() {
        // All three checks must pass: the server enables it, the accepted conditions cover the
        // required ones, and it has not run yet. hasTenjinRun becomes true in the onSuccess
        // callback below, so a successful run is not repeated.
        boolean tenjinConditions = configs.getServerConfig().isTenjinEnabled() &&
                PermissionsUtil.conditionsAccepted(configs.getPrivacyConfig().getAcceptedConditions(), configs.getServerConfig().getRequiredConditions())
                && !configs.getServerConfig().hasTenjinRun();
        if (tenjinConditions) {
            ApplicationInfo ai = null;
            // The API key comes from the manifest meta-data entry "com.calldorado.TenjinAPIKey".
            // Any failure to read the package info leaves ai null, which ends in the "key is null"
            // log.
            try {
                ai = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                AppLog.error(TAG, "Tenjin error " + e.getMessage());
            } catch (Exception ignored) {
            }
            Bundle bundle = null;
            if (ai != null) {
                bundle = ai.metaData;
            } else {
                AppLog.warn(TAG, "ApplicationInfo is null");
            }
            String tenjinApiKey = null;
            if (bundle != null) {
                tenjinApiKey = bundle.getString("com.calldorado.TenjinAPIKey");
            } else {
                AppLog.warn(TAG, "Tenjin metadata is null");
            }
            if (tenjinApiKey != null) {
                try {
                    // Both the SDK class and its callback interface must be loadable, because the
                    // proxy below implements that interface; if either is missing the method
                    // returns without side effects.
                    if (!Util.canFindClassThroughReflection("com.tenjin.android.TenjinSDK")) {
                        AppLog.warn(TAG, "No Tenjin SDK class detected");
                        return;
                    }
                    if (!Util.canFindClassThroughReflection("com.tenjin.android.Callback")) {
                        AppLog.warn(TAG, "No Tenjin callback interface detected");
                        return;
                    }

                    AppLog.debug(TAG, "Tenjin detected in the app");
                    String tenjinClassName = "com.tenjin.android.TenjinSDK";

                    Class<?> lTenjinClass = Util.getClassThroughReflection(tenjinClassName);
                    try {
                        // getInstance is static, hence the null receiver; it is given the context
                        // and the key read from meta-data.
                        Method lTenjinGetInstance = lTenjinClass.getDeclaredMethod("getInstance",
                                new Class<?>[]{Context.class, String.class});
                        Object lTenjinInstance = lTenjinGetInstance.invoke(null, context,
                                tenjinApiKey);

                        Field tenjinVersionField = lTenjinInstance.getClass()
                                .getDeclaredField("sdkVersion");
                        tenjinVersionField.setAccessible(true);
                        AppLog.debug(TAG, "Tenjin version = " + tenjinVersionField.get(null));

                        // A dynamic proxy implements the callback interface without compiling
                        // against it; every call on the proxy reaches this handler.
                        Object tenjinCallback =
                                Proxy.newProxyInstance(Class.forName("com.tenjin.android.Callback")
                                                .getClassLoader(),
                                        new Class<?>[]{Class.forName("com.tenjin.android.Callback")},
                                        new InvocationHandler() {
                                            @Override
                                            public Object invoke(Object proxy, Method method,
                                                                 Object[] args) throws Throwable {
                                                String methodName = method.getName();
                                                // Arguments are read by position: a link-click flag,
                                                // a first-session flag and a parameter map.
                                                boolean clickedTenjinLink = (Boolean) args[0];
                                                boolean isFirstSession = (Boolean) args[1];
                                                Map<String, String> params =
                                                        (Map<String, String>) args[2];

                                                if ("onSuccess".equals(methodName)) {
                                                    // Marks the run as done so later initTenjin calls
                                                    // skip it.
                                                    configs.getServerConfig().setTenjinHasRun(true);

                                                    StringBuilder builder = new StringBuilder();
                                                    for (String key : params.keySet()) {
                                                        builder.append("key=").append(key)
                                                                .append(";value=")
                                                                .append(params.get(key))
                                                                .append("\n");
                                                        // Every entry is logged, but only the "campaign_id"
                                                        // value is stored in server config.
                                                        if ("campaign_id".equals(key)) {
                                                            configs.getServerConfig()
                                                                    .setTenjinCampaignId(params.get(key));
                                                        }
                                                    }

                                                    builder.append("clickedTenjinLink=")
                                                            .append(clickedTenjinLink).append("\n");

                                                    builder.append("isFirstSession=")
                                                            .append(isFirstSession).append("\n");

                                                    AppLog.debug(TAG,
                                                            "Tenjin callback = \n" + builder
                                                                    .toString());
                                                    // The result is built from the first argument, e.g.
                                                    // "true tenjin is back!".
                                                    return args[0] + " tenjin is back!";
                                                } else {
                                                    AppLog.warn(TAG,
                                                            "No callback with overriding method " +
                                                                    "called onSuccess");
                                                    return null;
                                                }
                                            }
                                        });

                        // Register the deeplink callback
                        Method setDeepLinkMethod =
                                lTenjinInstance.getClass().getDeclaredMethod("getDeeplink",
                                        Class.forName("com.tenjin.android.Callback"));
                        // Looks up a method named "getDeeplink" that takes the callback type, and
                        // passes it the proxy.
                        setDeepLinkMethod.invoke(lTenjinInstance, tenjinCallback);

                        // Opt in
                        Method optInMethod = lTenjinClass.getMethod("optIn");
                        // optIn is invoked before connect on the same instance.
                        optInMethod.invoke(lTenjinInstance);

                        // Connect to Tenjin
                        Method connectMethod = lTenjinClass.getMethod("connect");
                        connectMethod.invoke(lTenjinInstance);
                    } catch (Exception e) {
                        AppLog.error(TAG, "Tenjin error " + e.getMessage());
                    }
                } catch (Exception e) {
                    AppLog.warn(TAG, "Tenjin exception occurred");
                }
            } else {
                AppLog.warn(TAG, "Tenjin key is null");
            }
        } else {
            AppLog.warn(TAG, "Tenjin not running. Here are the conditions: getTenjinEnabled = " +
                    configs.getServerConfig().isTenjinEnabled() + ", conditionsAccepted = " +
                    PermissionsUtil.conditionsAccepted(configs.getPrivacyConfig().getAcceptedConditions(),
                            configs.getServerConfig().getRequiredConditions()) + ", Has Tenjin run already " +
                    configs.getServerConfig().hasTenjinRun()
            );
        }
    }

    /**
     * Unlike initTenjin, this does not check hasTenjinRun. It also needs the manifest boolean
     * "com.calldorado.SendTenjinEvent" to be true.
     */
    public void sendTenjinEvent(ThirdPartyEvent event) {
        if (configs.getServerConfig().isTenjinEnabled() && PermissionsUtil.conditionsAccepted(
                configs.getPrivacyConfig().getAcceptedConditions(), configs.getServerConfig().getRequiredConditions())) {
            ApplicationInfo ai = null;
            try {
                ai = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                AppLog.error(TAG, "Tenjin error " + e.getMessage());
            } catch (Exception ignored) {
            }
            if (ai != null) {
                Bundle bundle = ai.metaData;
                if (bundle != null) {
                    String tenjinApiKey = bundle.getString("com.calldorado.TenjinAPIKey");
                    if (tenjinApiKey != null) {
                        // A missing flag reads as false, so events are sent only when the app opts
                        // in through its manifest.
                        if (!bundle.getBoolean("com.calldorado.SendTenjinEvent", false)) {
                            AppLog.warn(TAG, "Not sending tenjin event");
                            return;
                        }
                        try {
                            if (!Util.canFindClassThroughReflection("com.tenjin.android.TenjinSDK")){
                                AppLog.warn(TAG, "No Tenjin SDK class detected");
                                return;
                            }

                            String tenjinClassName = "com.tenjin.android.TenjinSDK";

                            Class<?> lTenjinClass = Util.getClassThroughReflection(tenjinClassName);

                            Method lTenjinGetInstance = lTenjinClass.getDeclaredMethod("getInstance",
                                    new Class<?>[]{Context.class, String.class});

                            Object lTenjinInstance = lTenjinGetInstance.invoke(null,
                                    context,
                                    tenjinApiKey);

                            Method eventWithNameMethod = lTenjinClass.getMethod("eventWithName",
                                    String.class);

                            // Maps each ThirdPartyEvent to a fixed event name, e.g.
                            // FIRST_AFTERCALL becomes "calldorado_first_aftercall".
                            String eventName = null;
                            switch (event) {
                                case IMPRESSION:
                                    eventName = "calldorado_impression";
                                    break;
                                case FIRST_AFTERCALL:
                                    eventName = "calldorado_first_aftercall";
                                    break;
                            }

                            // Each call fetches the instance through getInstance and sends one
                            // named event; failures are logged, not thrown.
                            eventWithNameMethod.invoke(lTenjinInstance, eventName);

                            AppLog.debug(TAG, "Tenjin event " + eventName + " dispatched");
                        } catch (Exception e) {
                            AppLog.error(TAG, "Tenjin error " + e.getMessage());
                        }

                    } else {
                        AppLog.warn(TAG, "Tenjin key is null");
                    }
                } else {
                    AppLog.warn(TAG, "Tenjin metadata bundle is null");
                }
            } else {
                AppLog.warn(TAG, "ApplicationInfo is null");
            }
        }
    }

    /**
     * Each step has its own try, so a failure while switching off InsightCore does not prevent the
     * stop call. Unlike initTutela, the service is stopped without checking its status.
     */
    public void deactivateThirdParties() {
        try {
            deactivateUmlaut();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            AppLog.warn(TAG, "Tutela is deactivated!");
            SDKFactory.getTheSDK().stopAnaService(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public enum ThirdPartyEvent {
        IMPRESSION, FIRST_AFTERCALL
    }

    /**
     * source is used only in the log line.
     */
    public void runThirdPartyLibraries(final Context context, String source) {
        AppLog.log(TAG, "runThirdPartyLibraries from: " + source);
        if (shouldRunThirdParties()) {
            // initUmlaut and initTutela run later on the main thread, in that order, while
            // initTenjin runs at once on the calling thread, so it may finish before them.
            Handler uiThreadHandler = new Handler(Looper.getMainLooper());
            uiThreadHandler.post(() -> {
                initUmlaut();
                initTutela();
            });
            initTenjin();
        }
    }

    /**
     * All three checks must pass. The device must not be Android 8.0, 8.1 or 9 with this package
     * in BlockedAppLists. The configured app ID must equal the server's third-party app ID. The
     * code must run in the process named after the package.
     */
    public boolean shouldRunThirdParties() {

        // For example, on API 28 with a blocked package the first term is false and nothing runs,
        // while on API 29 the block list is not consulted at all.
        return (!((Build.VERSION.SDK_INT == Build.VERSION_CODES.O ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.P)
                && BlockedAppLists
                .isBlocked(context.getPackageName())))
                && configs.getDeviceConfig().getAppId().equals(configs.getServerConfig().getThirdPartyAppId())
                && Util.processEqualsPackageName(context);
    }
}
