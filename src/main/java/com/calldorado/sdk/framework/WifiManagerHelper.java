/*
 * Wraps the system WifiManager in a lazily created process-wide singleton and turns its failures
 * into ScanException. Callers must go through getInstance with a non-null Context before the query
 * methods. That call fetches the WifiManager and, on API 31 and later, registers one network
 * callback that caches the latest WifiInfo in a volatile field, which getConnectionInfo reads on
 * such devices. A query that fails with anything other than an NPE drops the WifiManager, so
 * hasWifiManager turns false and the next getInstance call fetches a fresh one.
 */
package com.calldorado.sdk.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TransportInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.List;

class WifiManagerHelper {
    private static final String TAG = "TUWifiManager";

    private static WifiManagerHelper sInstance;
    private WifiManager wifiManager;
    /**
     * Hash of the Context last passed to getInstance; a different hash makes getInstance fetch the
     * WifiManager again from the new Context.
     */
    private int contextHash =0;

    private ConnectivityManager connectivityManager =null;
    private ConnectivityManager.NetworkCallback networkCallback =null;
    /**
     * Written from the callback's thread and read by getConnectionInfo, hence volatile; it stays
     * null until the first Wi-Fi capabilities change arrives.
     */
    private volatile WifiInfo wifiInfo =null;
    /**
     * Set only after registerNetworkCallback returns, so a registration that throws is tried again
     * on the next getInstance call.
     */
    private boolean callbackRegistered =false;

    private WifiManagerHelper() { }

    @SuppressLint("WifiManagerPotentialLeak")
    WifiManagerHelper(Context context) throws UnsupportedOperationException, IllegalArgumentException {
        // This constructor works only under unit tests and throws UnsupportedOperationException
        // elsewhere; a null Context throws IllegalArgumentException.
        if (FrameworkState.isRunningUnitTest()) {
            if (context != null) {
                wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @SuppressLint("WifiManagerPotentialLeak")
    static WifiManagerHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WifiManagerHelper();
        }
        // A null Context still yields the instance, but nothing is fetched or registered, so the
        // query methods may then throw ScanException.
        if (context == null) {
            LogManager.log(LogLevel.WARNING.code, TAG, "null Context passed to getInstance", null);
            return sInstance;
        }

        try {
            // Refetching when the manager is null lets a manager cleared after a failed query be
            // replaced here.
            if (sInstance.wifiManager == null || sInstance.contextHash != context.hashCode()) {
                sInstance.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            }

            sInstance.contextHash =context.hashCode();

            // On API 31 and later, connection info comes from this callback;
            // FLAG_INCLUDE_LOCATION_INFO asks the system to include location-sensitive fields in
            // the reported WifiInfo.
            if (Build.VERSION.SDK_INT >=31) {
                if (sInstance.networkCallback ==null) {
                    // Keeps the latest Wi-Fi info reported through the network capabilities
                    sInstance.networkCallback =new ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
                        @Override
                        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                            TransportInfo transportInfo = networkCapabilities.getTransportInfo();
                            if (!(transportInfo instanceof WifiInfo)) {
                                return;
                            }
                            sInstance.wifiInfo = (WifiInfo) transportInfo;
                        }
                    };
                }

                // The ConnectivityManager comes from the first non-null Context seen and is kept
                // for all later calls.
                if (sInstance.connectivityManager == null) {
                    sInstance.connectivityManager = context.getSystemService(ConnectivityManager.class);
                }

                if (!sInstance.callbackRegistered) {
                    // The request matches only Wi-Fi networks with internet capability, so only
                    // their capability changes reach the callback.
                    NetworkRequest networkRequest = new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build();
                    sInstance.connectivityManager.registerNetworkCallback(networkRequest, sInstance.networkCallback);
                    sInstance.callbackRegistered = true;
                }
            }
        } catch (Exception e) {
            // Failures are only logged; the instance is returned in whatever state it reached.
            LogManager.log(LogLevel.WARNING.code, TAG, "Exception in TUWifimanager.getInstance() " + e.getMessage(), e);
        }

        return sInstance;
    }

    void setWifiManager(WifiManager wifiManager) {
        if (FrameworkState.isRunningUnitTest()) {
            this.wifiManager = wifiManager;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    boolean hasWifiManager() {
        return wifiManager != null;
    }

    @SuppressLint("DefaultLocale")
    String getBandSupportCode() throws ScanException {
        // Slots are 2.4, 5, 6 and 60 GHz in that order, each starting as NOT_PERFORMED so bands
        // the API level cannot query keep that code.
        int[] bandArray = new int[]{
                WifiBandInfo.SupportState.NOT_PERFORMED.getCode(),
                WifiBandInfo.SupportState.NOT_PERFORMED.getCode(),
                WifiBandInfo.SupportState.NOT_PERFORMED.getCode(),
                WifiBandInfo.SupportState.NOT_PERFORMED.getCode()
        };

        int currentApiVersion = android.os.Build.VERSION.SDK_INT;

        // Worked case: on API 30 a device with 5 GHz but no 6 GHz yields NOT_PERFORMED, SUPPORTED,
        // UNSUPPORTED, NOT_PERFORMED; below Lollipop all four stay NOT_PERFORMED, and only API 31
        // and later fill all four.
        if (currentApiVersion < android.os.Build.VERSION_CODES.LOLLIPOP) {
            return UtilityFunctions.intArrayToString(bandArray);
        }
        try {
            bandArray[1] = wifiManager.is5GHzBandSupported() ? WifiBandInfo.SupportState.SUPPORTED.getCode() : WifiBandInfo.SupportState.UNSUPPORTED.getCode();

            if (currentApiVersion < android.os.Build.VERSION_CODES.R) {
                return UtilityFunctions.intArrayToString(bandArray);
            }
            bandArray[2] = wifiManager.is6GHzBandSupported() ? WifiBandInfo.SupportState.SUPPORTED.getCode() : WifiBandInfo.SupportState.UNSUPPORTED.getCode();

            // After the R check above, this branch is taken only on API 30 exactly.
            if (currentApiVersion <= 30) {
                return UtilityFunctions.intArrayToString(bandArray);
            } else {
                bandArray[0] = wifiManager.is24GHzBandSupported() ? WifiBandInfo.SupportState.SUPPORTED.getCode() : WifiBandInfo.SupportState.UNSUPPORTED.getCode();
                bandArray[3] = wifiManager.is60GHzBandSupported() ? WifiBandInfo.SupportState.SUPPORTED.getCode() : WifiBandInfo.SupportState.UNSUPPORTED.getCode();
            }
        } catch (NullPointerException e) {
            // An NPE, including one from a null manager, leaves wifiManager as it is.
            throw new ScanException("Either a system WifiManager could not be retrieved, or NPE was thrown by a WifiManager function");
        } catch (Exception e) {
            // Clearing the manager makes hasWifiManager false and forces getInstance to fetch a
            // new one; DeadSystemException is recognised by the text of its class name.
            wifiManager = null;

            if (e.getClass().toString().contains("DeadSystemException")) {
                throw new ScanException("DeadSystemException was thrown by TUWifimanager.");
            } else {
                throw new ScanException("An Exception was thrown by TUWifimanager. Exception: " + e.getMessage());
            }
        }

        return UtilityFunctions.intArrayToString(bandArray);
    }

    @RequiresApi(api = 30)
    boolean is6GHzBandSupported() throws ScanException {
        try {
            // Same error mapping as getBandSupportCode: NPE becomes ScanException, and any other
            // exception also clears the manager.
            return wifiManager.is6GHzBandSupported();
        } catch (NullPointerException e) {
            throw new ScanException("Either a system WifiManager could not be retrieved, or NPE was thrown by a WifiManager function");
        } catch (Exception e) {
            wifiManager = null;

            if (e.getClass().toString().contains("DeadSystemException")) {
                throw new ScanException("DeadSystemException was thrown by TUWifimanager.");
            } else {
                throw new ScanException("An Exception was thrown by TUWifimanager. Exception: " + e.getMessage());
            }
        }
    }

    WifiInfo getConnectionInfo() throws ScanException {
        try {
            // With STA concurrency for local-only connections on API 31 and later, the WifiInfo
            // cached by the callback is returned, which is null if no callback has arrived yet;
            // otherwise the manager is asked directly.
            if (Build.VERSION.SDK_INT >=31 && wifiManager.isStaConcurrencyForLocalOnlyConnectionsSupported()) {
                return wifiInfo;
            } else {
                return wifiManager.getConnectionInfo();
            }
        } catch (NullPointerException e) {
            throw new ScanException("Either a system WifiManager could not be retrieved, or NPE was thrown by a WifiManager function");
        } catch (Exception e) {
            wifiManager = null;

            if (e.getClass().toString().contains("DeadSystemException")) {
                throw new ScanException("DeadSystemException was thrown by TUWifimanager.");
            } else {
                throw new ScanException("An Exception was thrown by TUWifimanager. Exception: " + e.getMessage());
            }
        }
    }

    List<android.net.wifi.ScanResult> getScanResults() throws ScanException {
        try {
            // Errors map as in the other query methods, with a non-NPE failure clearing the
            // manager.
            return wifiManager.getScanResults();
        } catch (NullPointerException e) {
            throw new ScanException("Either a system WifiManager could not be retrieved, or NPE was thrown by a WifiManager function");
        } catch (Exception e) {
            wifiManager = null;

            if (e.getClass().toString().contains("DeadSystemException")) {
                throw new ScanException("DeadSystemException was thrown by TUWifimanager.");
            } else {
                throw new ScanException("An Exception was thrown by TUWifimanager. Exception: " + e.getMessage());
            }
        }
    }
}
