/*
 * Registers a PhoneStateListener subclass with the system TelephonyManager and caches what its
 * callbacks deliver: signal strength with its arrival time, service state, and display network
 * info. The getters read that cache. The listener is created only by startListening, so before
 * that the getters return null, UNKNOWN or NOT_PERFORMED, and setSubscriptionId returns false. The
 * callbacks also push changes outward: cell and service-state changes go to ConnectivityReceiver
 * as a new ConnectionInfo, and mobile service and display changes go to NatManager. The
 * TelephonyManager is fetched lazily, cached, and dropped by reset.
 */
package com.calldorado.sdk.framework;

import android.content.Context;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.lang.reflect.Field;

class TelephonyMonitor extends TelephonyAccessor {

    /**
     * One listener per instance. It is kept after stopListening, so a later start reuses it
     * together with its cached state.
     */
    private TelephonyStateListener phoneStateListener = null;

    @Override
    void startListening() {
        try {
            if (phoneStateListener == null) {
                phoneStateListener = new TelephonyStateListener();
            }
            // The event mask depends on the subscription, SDK level, multi-SIM setting and
            // phone-state permission, so it is recomputed on every start.
            int flags = UtilityFunctions.getPhoneStateFlags(subscriptionId, Build.VERSION.SDK_INT, PreferenceStore.isMultiSim(appContext), UtilityFunctions.checkPhoneStatePermission(appContext));
            getTelephonyManager().listen(phoneStateListener, flags);
        } catch (SecurityException e) {
            LogManager.log(LogLevel.WARNING.code, "TUTelephonyManager", "Start PhoneStateListener failed due to permission: " + e.getMessage(), e);
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, "TUTelephonyManager", "Start PhoneStateListener failed: " + e.getMessage(), e);
            stopListening();
        }
    }

    @Override
    void stopListening() {
        if (phoneStateListener == null) {
            return;
        }
        try {
            // LISTEN_NONE unregisters the listener but keeps the object and its cached values.
            getTelephonyManager().listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, "TUTelephonyManager", "Stop PhoneStateListener failed: " + e.getMessage(), e);
        }
    }

    @Override
    boolean setSubscriptionId(int subId) {
        // For example, with subscriptionId 1, passing 2 sets the field and returns true, while
        // passing 1 again returns false. The listener is not registered again here.
        if (phoneStateListener == null || subscriptionId == subId) {
            return false;
        }
        try {
            // The listener's subscription can only be changed through its hidden field
            Field mSubId = PhoneStateListener.class.getDeclaredField("mSubId");
            // If the reflective write fails, only a log entry results: subscriptionId is still
            // updated and true is still returned.
            mSubId.setAccessible(true);
            mSubId.set(phoneStateListener, subId);
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, "TUTelephonyManager", "Setting mSubId in PhoneStateListener failed", e);
        }
        subscriptionId = subId;
        return true;
    }

    @Override
    void refresh() {
        // Registers again only when the cached fine-location flag differs from current location
        // access, so the event flags are recomputed for the new permission state.
        if (UtilityFunctions.hasFineLocation != UtilityFunctions.hasLocationAccess(appContext, true)) {
            stopListening();
            startListening();
        }
    }

    @Override
    TelephonyManager getTelephonyManager() throws TelephonyException {
        // Cached after the first successful lookup. reset clears it, so the next call looks it up
        // again.
        if (telephonyManager == null) {
            try {
                telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            } catch (Exception e) {
                LogManager.log(LogLevel.ERROR.code, "TUTelephonyManager", "Exception while getting telephony service: " + e.getMessage(), e);
                // The exception class name is checked as text so a dead system service gets its
                // own message. Every failure surfaces as a TelephonyException.
                if (e.getClass().toString().contains("DeadSystemException")) {
                    throw new TelephonyException("DeadSystemException was thrown by TUTelephonyManager.");
                } else {
                    throw new TelephonyException("An Exception was thrown by TUTelephonyManager. Exception: " + e.getMessage());
                }
            }
        }
        return telephonyManager;
    }

    @Override
    SignalStrength getSignalStrength(long lastConnectionTimestamp) {
        if (phoneStateListener == null) {
            return null;
        }
        // Returns a reading only if it arrived at or after the given time. For example, with a
        // reading at 1000, a lastConnectionTimestamp of 900 returns it, but 1100 returns null.
        return phoneStateListener.getSignalStrengthSince(lastConnectionTimestamp);
    }

    @Override
    ServiceState getServiceState() {
        if (phoneStateListener == null) {
            return null;
        }
        return phoneStateListener.serviceState;
    }

    @Override
    NetworkTypes.ConnectionState getConnectionState() {
        if (phoneStateListener == null) {
            return NetworkTypes.ConnectionState.NOT_PERFORMED;
        }
        return phoneStateListener.dataConnectionState;
    }

    @Override
    NetworkTypes.DisplayNetworkType getOverrideNetworkType() {
        if (phoneStateListener == null) {
            return NetworkTypes.DisplayNetworkType.UNKNOWN;
        }
        return phoneStateListener.networkClass;
    }

    @Override
    RadioNetworkType getNetworkType() {
        if (phoneStateListener == null) {
            return RadioNetworkType.UNKNOWN;
        }
        return phoneStateListener.networkType;
    }

    @Override
    ServiceStateSnapshot getTelephonyInfo() {
        return new ServiceStateSnapshot(getServiceState(), getConnectionState(), getOverrideNetworkType(), getNetworkType());
    }

    @Override
    int getCallState() {
        try {
            // If the TelephonyManager cannot be obtained, the min sentinel is returned in place of
            // a call state.
            return getTelephonyManager().getCallState();
        } catch (TelephonyException e) {
            return QosDefaults.getMinSentinel();
        }
    }

    @Override
    void reset() {
        // Clears the cached manager and listener values without unregistering, so callbacks keep
        // refilling the cache.
        telephonyManager = null;
        if (phoneStateListener != null) {
            phoneStateListener.reset();
        }
    }

    /**
     * Receives system callbacks and keeps the latest values that the outer getters read. Its
     * context is taken from FrameworkState when it is constructed.
     */
    private static class TelephonyStateListener extends PhoneStateListener {

        private static final String LOG_TAG = "TU_PhoneStateListener";

        private final Context context = FrameworkState.getAppContext();
        /**
         * Used to skip the first cell update received after construction. reset does not restore
         * it.
         */
        private boolean isInitialCellUpdate = true;

        private SignalStrength signalStrength = null;
        private long signalStrengthTimestamp = 0;
        private ServiceState serviceState = null;
        private NetworkTypes.DisplayNetworkType networkClass = NetworkTypes.DisplayNetworkType.UNKNOWN;
        private RadioNetworkType networkType = RadioNetworkType.UNKNOWN;
        private NetworkTypes.ConnectionState dataConnectionState = NetworkTypes.ConnectionState.NOT_PERFORMED;

        private SignalStrength getSignalStrengthSince(long lastConnectionTimestamp) {
            // Comparing with <= means a reading taken in the same millisecond as the connection
            // still counts as current.
            if (lastConnectionTimestamp <= signalStrengthTimestamp) {
                return signalStrength;
            } else {
                return null;
            }
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            // From the second call on, cell changes are reported unless the device is on Wi-Fi.
            // The first call only clears the flag.
            if (!isInitialCellUpdate) {
                NetworkType networkType = ConnectionInformation.getConnectivityState(context);
                if (UtilityFunctions.isWifi(networkType)) {
                    return;
                }
                ConnectionInfo connectionInfo = ConnectivityReceiver.createConnectionInfo(context, System.currentTimeMillis(), networkType);
                ConnectivityReceiver.notifyConnectionState(context, connectionInfo);
            }
            isInitialCellUpdate = false;
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            signalStrengthTimestamp = System.currentTimeMillis();
            this.signalStrength = signalStrength;
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            this.serviceState = serviceState;
            // On Android Q and later, while the connection is mobile, a snapshot with only the
            // service state and resolved NR state is sent to NatManager, with false marking it as
            // not coming from display info.
            if (UtilityFunctions.isMobile(FrameworkState.getConnectionType()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                NetworkTypes.ConnectionState nrState = NrStateTracker.resolveNrState(serviceState, NetworkTypes.ConnectionState.NOT_PERFORMED, true);
                NatManager.onServiceStateChanged(new ServiceStateSnapshot(serviceState, nrState, NetworkTypes.DisplayNetworkType.NOT_PERFORMED, RadioNetworkType.UNKNOWN), false, FrameworkState.getLastKnownConnectionId());
            }
            NetworkType networkType = ConnectionInformation.getConnectivityState(context);
            // A change is reported only when the current network type differs from the one
            // FrameworkState holds, and never for Wi-Fi.
            if (!isInitialCellUpdate && networkType != FrameworkState.getConnectionType()) {
                if (UtilityFunctions.isWifi(networkType)) {
                    return;
                }
                ConnectionInfo connectionInfo = ConnectivityReceiver.createConnectionInfo(context, System.currentTimeMillis(), networkType);
                ConnectivityReceiver.notifyConnectionState(context, connectionInfo);
            } else if (isInitialCellUpdate && !UtilityFunctions.hasFineLocation) {
                isInitialCellUpdate = false;
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.R)
        @Override
        public void onDisplayInfoChanged(@NonNull TelephonyDisplayInfo telephonyDisplayInfo) {
            networkClass = NetworkTypes.DisplayNetworkType.fromOverrideNetworkType(telephonyDisplayInfo.getOverrideNetworkType());
            RadioNetworkType radioNetworkType = RadioNetworkType.fromTech(telephonyDisplayInfo.getNetworkType());
            networkType = radioNetworkType;
            // For example, LTE with an NR_NSA override gives CONNECTED. Any other combination
            // gives UNKNOWN.
            dataConnectionState = NetworkTypes.ConnectionState.UNKNOWN;
            if (radioNetworkType == RadioNetworkType.LTE && networkClass == NetworkTypes.DisplayNetworkType.NR_NSA) {
                dataConnectionState = NetworkTypes.ConnectionState.CONNECTED;
            }
            // This snapshot carries full display info and is flagged true for NatManager. It is
            // sent only while the connection is mobile.
            if (UtilityFunctions.isMobile(FrameworkState.getConnectionType())) {
                NatManager.onServiceStateChanged(new ServiceStateSnapshot(serviceState, dataConnectionState, networkClass, networkType), true, FrameworkState.getLastKnownConnectionId());
            }
        }

        /**
         * Restores the same values the fields start with, so the outer getters behave as before
         * the first callback.
         */
        void reset() {
            signalStrength = null;
            signalStrengthTimestamp = 0;
            serviceState = null;
            networkClass = NetworkTypes.DisplayNetworkType.UNKNOWN;
            networkType = RadioNetworkType.UNKNOWN;
            dataConnectionState = NetworkTypes.ConnectionState.NOT_PERFORMED;
        }
    }
}
