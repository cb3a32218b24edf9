/*
 * Follows the phone's service state, display network type, cell location and call state through
 * TelephonyCallback registrations, and turns some of these events into connection records or NAT
 * state updates. Four small callback classes each forward one event type to the shared listener,
 * which writes the instance fields that the getters and getTelephonyInfo return. startListening
 * registers the callbacks the current permissions allow, and refresh adds or removes the
 * cell-location callback as location access changes. stopListening unregisters all four, and reset
 * puts the fields back to their starting values.
 */
package com.calldorado.sdk.framework;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.calldorado.sdk.framework.NetworkTypes.ConnectionState;
import com.calldorado.sdk.framework.NetworkTypes.DisplayNetworkType;

import java.util.concurrent.Executor;

@RequiresApi(api = Build.VERSION_CODES.S)
class TelephonyCallbackManager extends TelephonyManagerBase {
    /**
     * Last ServiceState received; null until the first service-state event and again after reset.
     */
    private ServiceState serviceState = null;
    private DisplayNetworkType overrideNetworkType = DisplayNetworkType.UNKNOWN;
    private RadioNetworkType networkType = RadioNetworkType.UNKNOWN;
    private ConnectionState connectionState = ConnectionState.NOT_PERFORMED;
    /**
     * Shared by onServiceState and onCellLocation: whichever of them arrives first only clears it,
     * and only later events can record a connection.
     */
    private boolean firstEvent = true;

    /**
     * Until a call-state event arrives the call state is QosDefaults.getHalfMinSentinel(), and
     * reset restores that value.
     */
    private int callState = QosDefaults.getHalfMinSentinel();

    /**
     * Wrapper Helper class to create a safe Executor so that exception is caught
     */
    private static class SafeExecutor implements Executor {
        /**
         * Runs each callback directly on the thread that calls execute, so anything thrown inside
         * a handler is logged and handed to ExceptionHandler instead of leaving execute.
         */
        public void execute(Runnable runnable) {
            try {
                runnable.run();
            } catch (AbstractMethodError e) {
                // AbstractMethodError is also written to the Android log before the same hand-off
                // as any other throwable.
                Log.e("AnaSDKService", "INTEGRATION ERROR: SDK stopped.", e);
                LogManager.log(LogLevel.ERROR.code, "TUTelephonyManager", "AbstractMethodError in TelephonyCallback Runnable: " + e.getMessage(), null);
                ExceptionHandler.getInstance().uncaughtException(Thread.currentThread(), e);
            } catch (Throwable e) {
                LogManager.log(LogLevel.ERROR.code, "TUTelephonyManager", "Throwable in TelephonyCallback Runnable: " + e.getMessage(), null);
                ExceptionHandler.getInstance().uncaughtException(Thread.currentThread(), e);
            }
        }
    }

    /**
     * Wrapper interface for the responses from the TelephonyCallbacks
     */
    private interface TelephonyEventListener {
        void onDisplayInfo(TelephonyDisplayInfo displayInfo);

        void onServiceState(ServiceState serviceState);

        void onCellLocation(CellLocation location);

        void onCallStateChanged(int state);
    }

    /**
     * Wrapper class to handle the regular events and translate them
     */
    TelephonyEventListener listener = new TelephonyEventListener() {
        @Override
        public void onDisplayInfo(TelephonyDisplayInfo displayInfo) {
            // Both types come from the display info, and the connection state is CONNECTED only
            // for LTE with an NR_NSA override, otherwise UNKNOWN.
            networkType = RadioNetworkType.fromTech(displayInfo.getNetworkType());
            overrideNetworkType = DisplayNetworkType.fromOverrideNetworkType(displayInfo.getOverrideNetworkType());

            connectionState = ConnectionState.UNKNOWN;
            if (networkType == RadioNetworkType.LTE && overrideNetworkType == DisplayNetworkType.NR_NSA) {
                connectionState = ConnectionState.CONNECTED;
            }

            // NatManager hears of the change only while the current connection type is mobile; the
            // snapshot carries the last stored serviceState, which may still be null.
            if (UtilityFunctions.isMobile(FrameworkState.getConnectionType())) {
                NatManager.onServiceStateChanged(new ServiceStateSnapshot(
                                serviceState,
                                connectionState,
                                overrideNetworkType,
                                networkType),
                        true,
                        FrameworkState.getLastKnownConnectionId()
                );
            }
        }

        @Override
        public void onServiceState(ServiceState serviceState) {
            // Stored before any early return, so getServiceState and getTelephonyInfo see every update.
            TelephonyCallbackManager.this.serviceState = serviceState;

            NetworkType currentConnectivityState = ConnectionInformation.getConnectivityState(appContext);

            // Only record a connection when the connectivity differs from the last known one
            if (!firstEvent && currentConnectivityState != FrameworkState.getConnectionType()) {
                // A change to a disconnected state is not recorded; the early return skips
                // clearing firstEvent, which is already false on this path.
                if (UtilityFunctions.isDisconnected(currentConnectivityState)) {
                    return;
                }
                ConnectionInfo record = ConnectivityReceiver.createConnectionInfo(appContext, System.currentTimeMillis(), currentConnectivityState);
                ConnectivityReceiver.notifyConnectionState(appContext, record);
            }

            firstEvent = false;
        }

        @Override
        public void onCellLocation(CellLocation location) {
            // Unlike service-state events, any cell-location change after the first event records
            // a connection without comparing with the last known connection type.
            if (!firstEvent) {
                NetworkType currentConnectivityState = ConnectionInformation.getConnectivityState(appContext);
                if (UtilityFunctions.isDisconnected(currentConnectivityState)) {
                    return;
                }
                ConnectionInfo record = ConnectivityReceiver.createConnectionInfo(appContext, System.currentTimeMillis(), currentConnectivityState);
                ConnectivityReceiver.notifyConnectionState(appContext, record);
            }

            firstEvent = false;

        }

        @Override
        public void onCallStateChanged(int state) {
            // Only stored; a call-state event changes nothing else.
            callState = state;
        }
    };

    /**
     * Callbacks representing the different registerable events
     */
    private final DisplayInfoCallback displayInfoCallback = new DisplayInfoCallback(listener);
    /**
     * Each callback is created once, so the same instance can later be passed to
     * unregisterTelephonyCallback.
     */
    private final ServiceStateCallback serviceStateCallback = new ServiceStateCallback(listener);
    private final CellLocationCallback cellLocationCallback = new CellLocationCallback(listener);
    private final CallStateCallback callStateCallback = new CallStateCallback(listener);

    /**
     * Start the listeners for Telephony events
     */
    @Override
    void startListening() {
        try {
            @SuppressLint("MissingPermission") TelephonyManager manager = getTelephonyManager();
            // Service-state and display-info callbacks are registered regardless of permissions;
            // cell location needs location access and call state needs the phone-state permission.
            manager.registerTelephonyCallback(new SafeExecutor(), serviceStateCallback);

            if (UtilityFunctions.hasLocationAccess(appContext, true)) {
                manager.registerTelephonyCallback(new SafeExecutor(), cellLocationCallback);
                // Records whether the cell-location callback was registered;
                // refresh compares against this flag.
                UtilityFunctions.hasFineLocation = true;
            } else {
                UtilityFunctions.hasFineLocation = false;
            }

            if (UtilityFunctions.checkPhoneStatePermission(appContext)) {
                manager.registerTelephonyCallback(new SafeExecutor(), callStateCallback);
            }

            manager.registerTelephonyCallback(new SafeExecutor(), displayInfoCallback);
        } catch (SecurityException e) {
            LogManager.log(LogLevel.WARNING.code, "TUTelephonyManager", "Start Telephony Callback Listener failed due to permission: " + e.getMessage(), e);
        } catch (TelephonyException telephonyException) {
            LogManager.log(LogLevel.WARNING.code, "TUTelephonyManager", "Start Telephony Callback Listener failed due to service: " + telephonyException.getMessage(), telephonyException);
        } catch (Exception e) {
            // Permission and service failures are only logged; any other exception also
            // unregisters every callback, including those registered before the failure.
            LogManager.log(LogLevel.WARNING.code, "TUTelephonyManager", "Start Telephony Callback Listener failed: " + e.getMessage(), e);
            stopListening();
        }
    }

    /**
     * Stop the listeners for the Telephony events
     */
    @Override
    void stopListening() {
        try {
            @SuppressLint("MissingPermission") TelephonyManager manager = getTelephonyManager();
            // All four are unregistered even if some were never registered; an exception is logged
            // and skips the calls after it.
            manager.unregisterTelephonyCallback(serviceStateCallback);
            manager.unregisterTelephonyCallback(cellLocationCallback);
            manager.unregisterTelephonyCallback(callStateCallback);
            manager.unregisterTelephonyCallback(displayInfoCallback);
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, "TUTelephonyManager", "Stop Telephony Callback Listener failed: " + e.getMessage(), e);
        }
    }

    /**
     * Removes the Listener if the Location access is compromised,
     * or registering it again if re-enabled
     */
    @Override
    void refresh() {
        boolean hasLocation = UtilityFunctions.hasLocationAccess(appContext, true);

        // Acts only when location access differs from the flag, which then follows it, so access
        // lost and given back registers the cell-location callback again.
        if (!(UtilityFunctions.hasFineLocation == hasLocation)) {
            try {
                @SuppressLint("MissingPermission") TelephonyManager manager = getTelephonyManager();
                if (hasLocation) {
                    manager.registerTelephonyCallback(new SafeExecutor(), cellLocationCallback);
                } else {
                    manager.unregisterTelephonyCallback(cellLocationCallback);
                }
                // The flag follows access only after the call succeeds, so a failed change is
                // tried again on the next refresh.
                UtilityFunctions.hasFineLocation = hasLocation;
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, "TUTelephonyManager", "Register cellLocation TelephonyCallback failed: " + e.getMessage(), e);
            }
        }
    }

    @Override
    ServiceState getServiceState() {
        return serviceState;
    }

    @Override
    ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    DisplayNetworkType getOverrideNetworkType() {
        return overrideNetworkType;
    }

    @Override
    RadioNetworkType getNetworkType() {
        return networkType;
    }

    @Override
    ServiceStateSnapshot getTelephonyInfo() {
        // Builds a new snapshot from the current fields on each call; its serviceState may be
        // null.
        return new ServiceStateSnapshot(serviceState, connectionState,
                overrideNetworkType, networkType);
    }

    /**
     * Returns the last reported call state
     *
     * @return the call state
     */
    @Override
    int getCallState() {
        return callState;
    }

    @Override
    void reset() {
        // cachedData belongs to the base class and is cleared along with this class's fields;
        // firstEvent and the registrations are left as they are.
        serviceState = null;
        overrideNetworkType = DisplayNetworkType.UNKNOWN;
        networkType = RadioNetworkType.UNKNOWN;
        connectionState = ConnectionState.NOT_PERFORMED;
        callState = QosDefaults.getHalfMinSentinel();
        cachedData = null;
    }


    /**
     * A class that is registered to be notified about onServiceStateChange.
     * When this occur the {@link ServiceState} is updated fro the event.
     */
    private static class ServiceStateCallback extends TelephonyCallback implements TelephonyCallback.ServiceStateListener {
        private final TelephonyEventListener delegate;

        ServiceStateCallback(TelephonyEventListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onServiceStateChanged(@NonNull ServiceState serviceState) {
            Logger.debug("TUTelephonyManager", "Received Service State Info");
            delegate.onServiceState(serviceState);
        }
    }

    /**
     * A class that is registered when location listeners are enabled.
     */
    private static class CellLocationCallback extends TelephonyCallback implements TelephonyCallback.CellLocationListener {
        private final TelephonyEventListener delegate;

        CellLocationCallback(TelephonyEventListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onCellLocationChanged(@NonNull CellLocation cellLocation) {
            Logger.debug("TUTelephonyManager", "Received Service State Info");
            // Cell-location events arrive here only while this callback is registered, which
            // startListening and refresh tie to location access.
            delegate.onCellLocation(cellLocation);
        }
    }

    /**
     * A class that is registered to be notified about display info changes.
     */
    private static class DisplayInfoCallback extends TelephonyCallback implements TelephonyCallback.DisplayInfoListener {
        private final TelephonyEventListener delegate;

        DisplayInfoCallback(TelephonyEventListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onDisplayInfoChanged(@NonNull TelephonyDisplayInfo telephonyDisplayInfo) {
            Logger.debug("TUTelephonyManager", "Received Display Info");
            delegate.onDisplayInfo(telephonyDisplayInfo);
        }
    }

    /**
     * Forwards call-state changes to the listener; startListening registers it only when the
     * phone-state permission is held.
     */
    private static class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        private final TelephonyEventListener delegate;

        CallStateCallback(TelephonyEventListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onCallStateChanged(int state) {
            Logger.debug("TUTelephonyManager", "Received Call State Info " + state);
            delegate.onCallStateChanged(state);
        }
    }
}
