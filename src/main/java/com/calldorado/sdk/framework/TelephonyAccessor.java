/*
 * Base for the telephony accessors: getInstance picks one subclass by Android API level on first
 * use and keeps it. Subclasses share the app context from FrameworkState, a cached
 * TelephonyManager and the subscription id, and implement listening, refresh and the signal,
 * service and network queries declared here.
 */
package com.calldorado.sdk.framework;

import android.content.Context;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.annotation.ChecksSdkIntAtLeast;

abstract class TelephonyAccessor {
    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.N)
    protected static final boolean atLeastApi24 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.P)
    protected static final boolean atLeastApi28 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.S)
    protected static final boolean atLeastApi31 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;

    protected static final String logTag = "TUTelephonyManager";

    private static TelephonyAccessor instance = null;
    static TelephonyAccessor getInstance() {
        // Checks run from the highest level down: API 31 and up gets TelephonyCallbackManager, 28
        // to 30 TelephonyManagerBase, 24 to 27 SubscriptionTelephonyManager, and older levels
        // TelephonyMonitor; for example API 29 gets TelephonyManagerBase. The API level cannot
        // change at runtime, so the choice holds for the process.
        if (instance == null) {
            if (atLeastApi31) {
                instance = new TelephonyCallbackManager();
            } else if (atLeastApi28) {
                instance = new TelephonyManagerBase();
            } else if (atLeastApi24) {
                instance = new SubscriptionTelephonyManager();
            } else {
                instance = new TelephonyMonitor();
            }
        }
        return instance;
    }

    protected final Context appContext;
    protected TelephonyManager telephonyManager;
    protected int subscriptionId;

    TelephonyAccessor() {
        this.appContext = FrameworkState.getAppContext();
        this.telephonyManager = null;
        // -1 equals SubscriptionManager.INVALID_SUBSCRIPTION_ID, so SubscriptionTelephonyManager
        // uses the unnarrowed manager until an id is set.
        this.subscriptionId = -1;
    }

    abstract void startListening();

    abstract void stopListening();

    abstract boolean setSubscriptionId(int subscriptionId);

    abstract TelephonyManager getTelephonyManager() throws TelephonyException;
    abstract void refresh();

    abstract SignalStrength getSignalStrength(long timestamp);
    abstract ServiceState getServiceState();
    abstract int getCallState();
    abstract NetworkTypes.DisplayNetworkType getOverrideNetworkType();
    abstract NetworkTypes.ConnectionState getConnectionState();
    abstract ServiceStateSnapshot getTelephonyInfo();
    abstract void reset();
    abstract RadioNetworkType getNetworkType();
}
