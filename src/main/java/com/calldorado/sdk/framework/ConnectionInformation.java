/*
 * Gathers network, SIM, Wi-Fi and cell-radio details from Android's telephony and connectivity
 * services and turns them into plain values for measurement records, using two QosDefaults
 * sentinels for anything missing. In this class the half-min sentinel mostly marks a check that
 * was skipped because of API level, permission or state, and the min sentinel marks a value that
 * was looked for but was unavailable or invalid. Signal data flows from getSignalInfo through
 * updateRssiSingleSim or updateRssiDualSim into fillCellSignal, then into the per-technology fill
 * methods, with fillSignalStrength as the fallback and range checks applied at the end. The
 * serving cell is built by buildCellTower, optionally via pickCellTower on multi-SIM devices, and
 * neighbour cells by getSecondaryCells. The class keeps only static constants; shared state lives
 * in singletons such as TelephonyAccessor, SimStore, PreferenceStore and FrameworkState.
 */
package com.calldorado.sdk.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ClosedSubscriberGroupInfo;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Package-private holder of static helpers only; callers pass in the Context, TelephonyManager,
 * cell lists and NR tracker on each call instead of the class caching them.
 */
class ConnectionInformation {

    private static final String TAG = "TUConnectionInformation";
    /**
     * Raw reading that getSignalValueByMethod treats as invalid, exactly like Integer.MAX_VALUE;
     * both are replaced with the min sentinel.
     */
    private static final int INVALID_INT = 268435455;
    /**
     * Age limit of 60000 ms (one minute) used by fillCellSignal on API 30+ to drop a
     * SignalStrength whose timestamp lies further back than this on the elapsed-realtime clock.
     */
    private static final int MAX_SIGNAL_AGE_MS = 60000;

    /**
     * Thin wrapper over RadioNetworkType.fromTech, used across the class to turn a
     * TelephonyManager network-type int into the enum that the matching and filling code switches
     * on.
     */
    static RadioNetworkType technologyFromNetworkType(int networkType) {
        return RadioNetworkType.fromTech(networkType);
    }

    /**
     * Returns the registered network's operator name, or the min sentinel text when there is no
     * TelephonyManager or the name is empty.
     */
    static String getOperatorNameOrUnknown(@Nullable final TelephonyManager telephonyManager) {
        if (telephonyManager == null) {
            return QosDefaults.getMinSentinelText();
        }

        final String output = telephonyManager.getNetworkOperatorName();

        if (output.equals("")) {
            return QosDefaults.getMinSentinelText();
        } else {
            return output;
        }
    }

    /**
     * Prefers the carrier-id name on API 28+, falls back to the SIM operator name, and splits
     * non-ready SIM states into absent (half-min text) and anything else (min text).
     */
    static String getSimOperatorName(@Nullable final TelephonyManager telephonyManager) {
        if (telephonyManager == null) {
            return QosDefaults.getMinSentinelText();
        }

        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            String simOperatorName = null;
            // SDK_INT above 27 means API 28+, where getSimCarrierIdName exists; the getter is
            // called once for the null check and again for the value.
            if (Build.VERSION.SDK_INT > 27) {
                if (telephonyManager.getSimCarrierIdName() != null) {
                    simOperatorName = telephonyManager.getSimCarrierIdName().toString();
                }
            }
            // Fallback
            if (simOperatorName == null) {
                // Reached below API 28 or when the carrier-id name is null; the classic getter may
                // still return an empty string, which the next check maps to the min sentinel
                // text.
                simOperatorName = telephonyManager.getSimOperatorName();
            }
            if (simOperatorName == null || simOperatorName.equals("")) {
                simOperatorName = QosDefaults.getMinSentinelText();
            }
            return simOperatorName;
        } else if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            // An absent SIM gets the half-min text so it stays distinct from states such as
            // PIN-locked or not yet loaded, which fall through to the min text.
            return QosDefaults.getHalfMinSentinelText();
        } else {
            return QosDefaults.getMinSentinelText();
        }
    }

    @SuppressLint("NewApi")
    static int getSimCarrierId(TelephonyManager manager, boolean isSpecificId, int minSdk) {
        int output = QosDefaults.getHalfMinSentinel();
        // The API gate runs before the null check on purpose, so an old device reports "not
        // performed" rather than "unavailable" even with a null manager.
        if (Build.VERSION.SDK_INT < minSdk) {
            return output;
        }
        if (manager == null) {
            return QosDefaults.getMinSentinel();
        }

        // For a SIM that is not ready, output keeps the half-min value from the top, so only a
        // ready SIM can yield a real id.
        if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            if (isSpecificId) {
                output = manager.getSimSpecificCarrierId();
            } else {
                output = manager.getSimCarrierId();
            }
        }

        // The platform's unknown-carrier marker is folded into the min sentinel so callers see a
        // single "unavailable" value.
        if (output == TelephonyManager.UNKNOWN_CARRIER_ID) {
            output = QosDefaults.getMinSentinel();
        }
        return output;
    }

    /**
     * Returns the SIM-specific carrier name on API 29+; a non-ready SIM or a null name gives the
     * min text, and older APIs give the half-min text.
     */
    static String getSimCarrierIdName(TelephonyManager manager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return QosDefaults.getHalfMinSentinelText();
        }
        if (manager == null) {
            return QosDefaults.getMinSentinelText();
        }

        CharSequence carrierName = null;
        if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            carrierName = manager.getSimSpecificCarrierIdName();
        }

        final String output;
        if (carrierName != null) {
            output = carrierName.toString();
        } else {
            output = QosDefaults.getMinSentinelText();
        }
        return output;
    }

    @SuppressLint("MissingPermission")
    static String getGroupIdLevel1(TelephonyManager manager, boolean hasPermission) {
        if (!hasPermission || Build.VERSION.SDK_INT <= 17) {
            return QosDefaults.getHalfMinSentinelText();
        }

        if (manager == null) {
            return QosDefaults.getMinSentinelText();
        }

        // Starts at the half-min text so a SIM that is not ready keeps "not performed"; only a
        // ready SIM that yields null becomes the min text.
        String groupId = QosDefaults.getHalfMinSentinelText();

        if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            groupId = manager.getGroupIdLevel1();
        }

        if (groupId == null) {
            groupId = QosDefaults.getMinSentinelText();
        }
        return groupId;
    }

    /**
     * True for the CDMA-style technologies listed, TD_SCDMA included; getMccMncArray uses it to
     * switch to the CDMA system-id path and getSecondaryCells passes it on to isInvalidCell.
     */
    private static boolean isCdmaFamily(RadioNetworkType tech) {
        switch (tech) {
            case CDMA:
            case XRTT:
            case EHRPD:
            case EVDO0:
            case EVDOA:
            case EVDOB:
            case TD_SCDMA:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the serving network's code as {mcc, mnc} strings, for example an operator string
     * "310260" gives {"310", "260"}; the source of that string depends on multi-SIM and API level,
     * and any exception yields two min sentinel texts.
     */
    static String[] getMccMncArray(@Nullable TelephonyManager telephonyManager, final boolean hasPhoneStatePermission,
                                   final RadioNetworkType technologyFromNetworkType, final boolean isMultiSim,
                                   SimConfig simConfig) {

        String[] output = new String[]{QosDefaults.getMinSentinelText(), QosDefaults.getMinSentinelText()};

        try {
            String networkOperator;

            // Multi-SIM on API 27 or lower cannot use the default getter per slot: below API 22
            // the whole pair comes straight from SimPropertyReader and skips the parsing below,
            // and on 22 to 27 a reflective per-phone getter is called with the SIM slot.
            if (isMultiSim && Build.VERSION.SDK_INT < 28) {
                if (isMultiSim && Build.VERSION.SDK_INT < 22) {
                    return SimPropertyReader.getOperatorNumericForSim(simConfig, SimPropertyReader.hasMultipleSimStates());
                } else {
                    networkOperator = SimConfig.reflectStringMethod(telephonyManager, "getNetworkOperatorForPhone", simConfig.getSlotId());
                }
            } else {
                networkOperator = telephonyManager.getNetworkOperator();
            }

            // On a CDMA-family technology with a CDMA phone the operator string is not used; the
            // pair is taken from the CDMA cell location instead.
            if (isCdmaFamily(technologyFromNetworkType) &&
                    telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {

                // Without phone-state permission nothing is read here and both entries keep their
                // min text before the shared mnc check below.
                if (hasPhoneStatePermission) {
                    try {
                        CdmaCellLocation cellLocation = (CdmaCellLocation) telephonyManager.getCellLocation();

                        // CDMA has no MCC in this path, so the mcc slot gets the half-min text and
                        // the network's system id goes into the mnc slot.
                        output[0] = QosDefaults.getHalfMinSentinelText();
                        if (cellLocation != null) {
                            output[1] = String.valueOf(cellLocation.getSystemId());
                        }
                    } catch (Exception e) {
                        LogManager.log(LogLevel.WARNING.code, TAG, "Get network CDMA MCCMNC exception: " + e.getMessage(), e);
                    }
                }
            } else {
                // Split MCCMNC into two parts
                if (networkOperator != null && networkOperator.length() >= 4 && !networkOperator.equals("null")) {
                    output[0] = networkOperator.substring(0, 3);
                    output[1] = networkOperator.substring(3);
                    // The mcc is kept only if it parses and sanitizeInt leaves it non-negative; a
                    // non-numeric value throws and is handled by the outer catch.
                    output[0] = UtilityFunctions.sanitizeInt(Integer.parseInt(output[0])) >= 0 ? output[0] : QosDefaults.getMinSentinelText();
                } else {
                    return output;
                }
            }
            // Both branches meet here to validate the mnc the same way; a parse failure is caught
            // below and replaces the whole result.
            output[1] = UtilityFunctions.sanitizeInt(Integer.parseInt(output[1])) >= 0 ? output[1] : QosDefaults.getMinSentinelText();
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Get network MCCMNC exception: " + e.getMessage(), e);
            // A fresh array is returned so a half-valid result, such as a good mcc with a bad mnc,
            // is never passed on.
            return new String[]{QosDefaults.getMinSentinelText(), QosDefaults.getMinSentinelText()};
        }

        return output;
    }

    /**
     * Returns the SIM's home code as {mcc, mnc}; the resource Configuration gives first values, a
     * ready SIM's operator string then replaces them, and a missing manager or non-ready SIM ends
     * in two half-min texts.
     */
    static String[] getSimMccMnc(final Context context, @Nullable final TelephonyManager telephonyManager) {
        String[] output = new String[]{QosDefaults.getMinSentinelText(), QosDefaults.getMinSentinelText()};
        try {
            if (context != null) {
                int mcc = context.getResources().getConfiguration().mcc;
                int mnc = context.getResources().getConfiguration().mnc;

                if (mcc != 0 && mnc != 0) { // 0: undefined; use Android API implementation
                    output[0] = String.valueOf(mcc);
                    // Configuration reserves 0 for "undefined" and encodes a real MNC of zero as
                    // MNC_ZERO, so it is turned back into 0 here.
                    mnc = mnc == Configuration.MNC_ZERO ? 0 : mnc;
                    output[1] = String.valueOf(mnc);
                }
            }

            if (telephonyManager != null) {
                if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    String simOperator = telephonyManager.getSimOperator();

                    // A null or too-short operator string returns the Configuration-derived values
                    // (or min texts) without touching the half-min fallback.
                    if (simOperator == null) {
                        return output;
                    }
                    // Proceed only with operator numeric parameter of at least 3 chars.
                    if (simOperator.length() < 3) {
                        return output;
                    }
                    // The first three characters are the MCC and the rest the MNC, kept as text so
                    // leading zeros survive, e.g. "26201" gives "262" and "01".
                    output[0] = simOperator.substring(0, 3);
                    output[1] = simOperator.substring(3);
                    return output;
                }
            }

            // Only reached without a manager or with a non-ready SIM, and it overwrites any
            // Configuration values read above.
            output[0] = QosDefaults.getHalfMinSentinelText();
            output[1] = QosDefaults.getHalfMinSentinelText();

        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Get SIM MCC MNC exception: " + e.getMessage(), e);
        }
        return output;
    }

    /**
     * Decides whether Wi-Fi identity details may be read: API 29+ and API 26 to 28 each ask for
     * location access with a different flag, and older APIs refuse only when the app is
     * background-limited, or when it is in the background without location access.
     */
    private static boolean hasWifiInfoPermission(Context context) {

        try {
            if (Build.VERSION.SDK_INT > 28) {
                return UtilityFunctions.hasLocationAccess(context, true);
            }

            if (Build.VERSION.SDK_INT > 25) {
                return UtilityFunctions.hasLocationAccess(context, false);
            } else {
                // Below API 26 the background checks run first; a foreground app on these versions
                // is allowed without a location check.
                if (AppBackgroundCheck.isBackgroundLimited(AppBackgroundCheck.getAppState())) {
                    return false;
                }
                if (AppBackgroundCheck.isAppInBackground(context)) {
                    if (!UtilityFunctions.hasLocationAccess(context)) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the checks counts as no permission.
            LogManager.log(LogLevel.WARNING.code, TAG, "Exception during check permission for WiFi Info " + e.getMessage(), e);
            return false;
        }

        return true;
    }

    /**
     * Returns the connected access point's BSSID, half-min text when not on Wi-Fi or lacking
     * permission, and min text when the BSSID is null or equals the fixed placeholder address
     * shown.
     */
    static String getBssid(Context context, WifiInfo wifiInfo) {
        if (isOnWifi(context, false)) {
            if (UtilityFunctions.getWifiStatePermission() && hasWifiInfoPermission(context)) {
                // wifiInfo is dereferenced without a null check here, unlike getSsid; callers must
                // pass a non-null WifiInfo when the device is on Wi-Fi.
                final String bssid = wifiInfo.getBSSID();
                if (bssid != null) {
                    if ("02:00:00:00:00:00".equalsIgnoreCase(bssid)) {
                        return QosDefaults.getMinSentinelText();
                    }
                    return bssid;
                }
                return QosDefaults.getMinSentinelText();
            }
            return QosDefaults.getHalfMinSentinelText();
        }
        return QosDefaults.getHalfMinSentinelText();
    }

    /**
     * Returns the SSID without surrounding quotes, half-min text when off Wi-Fi or without
     * permission, and min text for a null WifiInfo, an empty SSID or the unknown-SSID marker.
     */
    static String getSsid(Context context, WifiInfo wifiInfo) {
        if (isOnWifi(context, false)) {
            if (UtilityFunctions.getWifiStatePermission() && hasWifiInfoPermission(context)) {
                if (wifiInfo == null) {
                    return QosDefaults.getMinSentinelText();
                }
                String ssid = wifiInfo.getSSID();
                if (ssid != null && !ssid.equals("") && !ssid.equals("<unknown ssid>")) {

                    if ("<unknown ssid>".equalsIgnoreCase(ssid)) {
                        return QosDefaults.getMinSentinelText();
                    }
                    // Quoted SSIDs lose their first and last characters, so "\"HomeNet\"" becomes
                    // HomeNet; unquoted names are returned as they are.
                    if (ssid.startsWith("\"")) {
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }
                } else {
                    return QosDefaults.getMinSentinelText();
                }
                return ssid;
            } else {
                return QosDefaults.getHalfMinSentinelText();
            }
        } else {
            return QosDefaults.getHalfMinSentinelText();
        }
    }

    @SuppressLint("MissingPermission")
    static void updateRssiDualSim(@NonNull final Context context, @NonNull final SignalInfo tuSignalStrength,
                                  @Nullable final TelephonyManager manager,
                                  @Nullable List<CellInfo> cellInfos, @NonNull final RadioNetworkType lastConnectionTech,
                                  @Nullable final NrStateTracker nrStateTracker, long lastConnectionCID, int lastConnectionLAC,
                                  long lastConnectionStartTimestamp) {

        // Preset to the min sentinel so an early return on mismatch, or an exception, still leaves
        // a defined "unavailable" RSSI.
        tuSignalStrength.setRssi(QosDefaults.getMinSentinel());
        try {
            RadioNetworkType technologyFromNetworkType = RadioNetworkType.UNKNOWN;
            // From API 24 the data-aware getter is used; below that the type comes from the active
            // connection, then from the data SIM if the active one is not mobile.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                technologyFromNetworkType =
                        technologyFromNetworkType(getNetworkTypeOrDefault(context, manager));
            } else {
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = null;
                if (connMgr != null) {
                    networkInfo = connMgr.getActiveNetworkInfo();
                }
                // 0 equals TelephonyManager.NETWORK_TYPE_UNKNOWN, so a non-mobile or missing
                // active network falls through to the per-SIM lookup.
                int networkType = 0;
                if (networkInfo != null) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        networkType = networkInfo.getSubtype();
                    }
                }
                if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    networkType = getNetworkTypeForSim(manager, SimStore.getDataSimConfig(context));
                }
                technologyFromNetworkType = technologyFromNetworkType(networkType);
            }

            // The SignalStrength is requested from TelephonyAccessor with the connection start
            // time; its age is checked later in fillCellSignal.
            final SignalStrength signalStrength = TelephonyAccessor.getInstance().getSignalStrength(lastConnectionStartTimestamp);

            // A differing technology aborts the update unless the last connection was FIVEG_LTE or
            // FIVEG_UNKNOWN, whose reported radio type may legitimately differ; otherwise the old
            // CID and LAC would be matched against cells of another technology.
            if (technologyFromNetworkType != lastConnectionTech &&
                    (lastConnectionTech != RadioNetworkType.FIVEG_LTE && lastConnectionTech != RadioNetworkType.FIVEG_UNKNOWN)) {
                LogManager.log(LogLevel.WARNING.code, TAG, "Technology mismatch in rssi for dual SIM tech=" + technologyFromNetworkType + " lastSeenTech=" + lastConnectionTech, null);
                return;
            }
            fillCellSignal(tuSignalStrength, lastConnectionTech, cellInfos, nrStateTracker,
                    lastConnectionCID, lastConnectionLAC, signalStrength);
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Error to retrieve RSSI: " + e.getMessage(), e);
        }
    }

    @SuppressLint("MissingPermission")
    static void updateRssiSingleSim(@NonNull final Context context, @NonNull final SignalInfo tuSignalStrength,
                                    @Nullable final TelephonyManager manager,
                                    @Nullable final List<CellInfo> cellInfos,
                                    @NonNull final RadioNetworkType lastConnectionTech,
                                    @Nullable final NrStateTracker nrStateTracker,
                                    long lastConnectionStartTimestamp,
                                    long lastConnectionCID, int lastConnectionLAC) {

        tuSignalStrength.setRssi(QosDefaults.getMinSentinel());

        try {
            final RadioNetworkType technologyFromNetworkType =
                    technologyFromNetworkType(getNetworkTypeOrDefault(context, manager));

            // The equal-technology and mixed-5G branches run the same two steps; they are kept
            // separate only by the conditions that select them.
            if (technologyFromNetworkType == lastConnectionTech) {
                final SignalStrength signalStrength = TelephonyAccessor.getInstance().getSignalStrength(lastConnectionStartTimestamp);
                fillCellSignal(tuSignalStrength, lastConnectionTech, cellInfos, nrStateTracker,
                        lastConnectionCID, lastConnectionLAC, signalStrength);
                return;
            } else if (lastConnectionTech == RadioNetworkType.FIVEG_LTE ||
                    lastConnectionTech == RadioNetworkType.FIVEG_UNKNOWN) {
                final SignalStrength signalStrength = TelephonyAccessor.getInstance().getSignalStrength(lastConnectionStartTimestamp);
                fillCellSignal(tuSignalStrength, lastConnectionTech, cellInfos, nrStateTracker,
                        lastConnectionCID, lastConnectionLAC, signalStrength);
                return;
            }

            LogManager.log(LogLevel.WARNING.code, TAG, "Technology mismatch in rssi for single SIM tech=" +
                    technologyFromNetworkType + " lastSeenTech=" + lastConnectionTech, null);
            // RSSI is already the min sentinel from the top; this re-set keeps the mismatch
            // outcome explicit even if later code is inserted above.
            tuSignalStrength.setRssi(QosDefaults.getMinSentinel());
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Error to retrieve Signal Strength: " + e.getMessage(), e);
        }
    }

    private static void fillCellSignal(SignalInfo tuSignalStrength, RadioNetworkType networkType,
                                       List<CellInfo> allCellInfo, NrStateTracker nrStateTracker,
                                       long connectionCID, int connectionLAC, SignalStrength signalStrength) {
        String signalRaw = null;
        boolean found = false;
        // A registered cell was seen that did not match the connection
        boolean registeredCellMismatch = false;
        NetworkTypes.NetworkClass cellClass = NetworkTypes.NetworkClass.fromTechnology(networkType);

        // If signal strength is too old
        if (signalStrength != null && Build.VERSION.SDK_INT > 29 &&
                (signalStrength.getTimestampMillis() < SystemClock.elapsedRealtime() - MAX_SIGNAL_AGE_MS)) {
            signalStrength = null;
        }
        if (signalStrength != null) {
            // The snapshot text is captured before any per-cell fill; each fill method gets
            // signalRaw == null to decide whether to write its own raw text instead.
            signalRaw = signalStrength.toString();
        }
        // Check and parse all cells from CELL INFOS
        if (allCellInfo != null && allCellInfo.size() > 0) {
            for (final CellInfo cell : allCellInfo) {
                // Unregistered neighbours never supply the connection's signal and never count as
                // a mismatch.
                if (!cell.isRegistered()) {
                    continue;
                }

                // Scan for the correct cellInfo to take signal strength from
                // From LTE world - get signal info by cid , lac
                if (cell instanceof CellInfoLte) {
                    final CellInfoLte cellInfoLte = (CellInfoLte) cell;
                    // A network class of UNKNOWN accepts a matching cell of any type, so identity
                    // alone decides.
                    if ((cellClass == NetworkTypes.NetworkClass._4G || cellClass == NetworkTypes.NetworkClass._5G || cellClass == NetworkTypes.NetworkClass.UNKNOWN) &&
                            cellInfoLte.getCellIdentity().getCi() == connectionCID &&
                            cellInfoLte.getCellIdentity().getTac() == connectionLAC) {

                        fillLteSignal(tuSignalStrength, signalStrength, cellInfoLte.getCellSignalStrength());

                        // On API 29+ an LTE anchor is topped up with NR readings when the tracker
                        // reports NR connected, and the snapshot text then replaces the LTE-only
                        // raw text that fillLteSignal wrote.
                        if (Build.VERSION.SDK_INT > 28) {
                            if (nrStateTracker != null && nrStateTracker.isNrConnected()) {
                                fillNrNsaSignal(tuSignalStrength, signalStrength, signalRaw, allCellInfo);
                            }
                            if (signalRaw != null) {
                                tuSignalStrength.setSignalRaw(signalRaw);
                            }
                        }
                        found = true;
                        // In the 5G class the loop goes on after the LTE anchor so a registered NR
                        // cell can also be filled; that continue also skips the mismatch flag.
                        if (cellClass != NetworkTypes.NetworkClass._5G) {
                            break;
                        }
                        continue;
                    }
                    // From WCDMA world - get signal info by cid , lac
                } else if (Build.VERSION.SDK_INT > 17 && cell instanceof CellInfoWcdma) {
                    final CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cell;
                    // A CID of 0 reported by the cell acts as a wildcard: a WCDMA cell with LAC
                    // 200 and CID 0 matches a connection with LAC 200 and CID 987.
                    if ((cellClass == NetworkTypes.NetworkClass._3G || cellClass == NetworkTypes.NetworkClass.UNKNOWN) &&
                            cellInfoWcdma.getCellIdentity().getLac() == connectionLAC &&
                            (cellInfoWcdma.getCellIdentity().getCid() == 0 ||
                                    cellInfoWcdma.getCellIdentity().getCid() == connectionCID)) {
                        fillWcdmaSignal(tuSignalStrength, cellInfoWcdma.getCellSignalStrength(),
                                signalRaw == null);
                        found = true;
                        break;
                    }
                    // From GSM world - get signal info by cid , lac
                } else if (cell instanceof CellInfoGsm) {
                    final CellInfoGsm cellInfoGsm = (CellInfoGsm) cell;
                    if ((cellClass == NetworkTypes.NetworkClass._2G || cellClass == NetworkTypes.NetworkClass.UNKNOWN) &&
                            cellInfoGsm.getCellIdentity().getLac() == connectionLAC &&
                            (cellInfoGsm.getCellIdentity().getCid() == 0 ||
                                    cellInfoGsm.getCellIdentity().getCid() == connectionCID)) {
                        fillGsmSignal(tuSignalStrength, cellInfoGsm.getCellSignalStrength(),
                                signalRaw == null);
                        found = true;
                        break;
                    }
                    // From CDMA World - get signal info by cid , lac
                } else if (cell instanceof CellInfoCdma) {
                    final CellInfoCdma cellInfoCdma = (CellInfoCdma) cell;
                    // CDMA identities map base-station id to CID and network id to LAC, the same
                    // mapping fillCdmaCellIdentity uses.
                    if ((cellClass == NetworkTypes.NetworkClass.CDMA || cellClass == NetworkTypes.NetworkClass.UNKNOWN) &&
                            cellInfoCdma.getCellIdentity().getBasestationId() == connectionCID &&
                            cellInfoCdma.getCellIdentity().getNetworkId() == connectionLAC) {
                        fillCdmaSignal(tuSignalStrength, cellInfoCdma.getCellSignalStrength(),
                                networkType, signalRaw == null);
                        found = true;
                        break;
                    }
                    // From TDSCDMA world - get signal info by cid , lac
                } else if (Build.VERSION.SDK_INT > 28 && cell instanceof CellInfoTdscdma) {
                    final CellInfoTdscdma cellInfoTdscdma = (CellInfoTdscdma) cell;
                    if ((cellClass == NetworkTypes.NetworkClass.TD_SCDMA || cellClass == NetworkTypes.NetworkClass.UNKNOWN) &&
                            cellInfoTdscdma.getCellIdentity().getLac() == connectionLAC &&
                            (cellInfoTdscdma.getCellIdentity().getCid() == 0 ||
                                    cellInfoTdscdma.getCellIdentity().getCid() == connectionCID)) {

                        fillTdscdmaSignal(tuSignalStrength, cellInfoTdscdma.getCellSignalStrength(),
                                signalRaw == null);
                        found = true;
                        break;
                    }
                    // From 5G world - get signal info by nci , tac
                } else if (Build.VERSION.SDK_INT > 28 && cell instanceof CellInfoNr) {
                    final CellInfoNr cellInfoNr = (CellInfoNr) cell;
                    final CellIdentityNr cellIdentityNr = (CellIdentityNr) cellInfoNr.getCellIdentity();
                    // For NR, TAC must match and NCI must match or be 0, mirroring the CID
                    // wildcard used for the other technologies.
                    if ((cellClass == NetworkTypes.NetworkClass._5G || cellClass == NetworkTypes.NetworkClass.UNKNOWN) &&
                            cellIdentityNr.getTac() == connectionLAC &&
                            (cellIdentityNr.getNci() == 0 || cellIdentityNr.getNci() == connectionCID)) {

                        fillNrSignal(tuSignalStrength, (CellSignalStrengthNr) cellInfoNr.getCellSignalStrength(),
                                signalRaw == null, true);
                        found = true;
                        break;
                    }
                } else {
                    // Cell types not handled here, or gated off by API level, are neither a match
                    // nor a mismatch.
                    continue;
                }
                // Reached only when a registered cell of a handled type failed the class or
                // identity test; in the 5G case this includes an NR cell whose TAC or NCI differs
                // from the LTE anchor's.
                registeredCellMismatch = true;
            }
        }
        // Not found what is known from SignalStrength object
        if (!found && !registeredCellMismatch && signalStrength != null) {
            fillSignalStrength(tuSignalStrength, signalStrength, networkType, nrStateTracker);
        }
        // When a mismatch was seen the raw text is left unset, so a stale snapshot is not
        // attributed to the connection.
        if (!registeredCellMismatch && tuSignalStrength.getSignalRaw() == null) {
            tuSignalStrength.setSignalRaw(signalRaw);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static void fillNrNsaSignal(SignalInfo tuSignalStrength, SignalStrength signalStrength,
                                        String signalRaw, List<CellInfo> allCells) {
        CellSignalStrengthNr cellSignalStrengthNr = null;
        try {
            // Try to get the NR cell from allCells
            final CellInfoNr cellInfoNr = findNrCellInfo(allCells);
            if (cellInfoNr != null) {
                cellSignalStrengthNr = (CellSignalStrengthNr) cellInfoNr.getCellSignalStrength();
            }

            // If NR not found in allCells, fallback to SignalStrength.getCellSignalStrengths()
            if (cellSignalStrengthNr == null && signalStrength != null &&
                    signalStrength.getCellSignalStrengths().size() > 1) {
                for (CellSignalStrength signal : signalStrength.getCellSignalStrengths()) {
                    if (signal instanceof CellSignalStrengthNr) {
                        cellSignalStrengthNr = (CellSignalStrengthNr) signal;
                        break;
                    }
                }
            }

            // Fill NR signal if found
            if (cellSignalStrengthNr != null) {
                fillNrSignal(tuSignalStrength, cellSignalStrengthNr, signalRaw == null, false);
            }
        } catch (Exception e) {
            // Any failure here is logged and leaves the LTE values already filled in place.
            LogManager.log(LogLevel.ERROR.code, TAG,
                    "Error while populating NR NSA signal strength vales: " + e.getMessage(), e);
        }
    }


    private static void fillSignalStrength(SignalInfo tuSignalStrength, SignalStrength signalStrength,
                                           RadioNetworkType networkType, NrStateTracker nrStateTracker) {
        if (Build.VERSION.SDK_INT > 28) {
            final NetworkTypes.NetworkClass cellClass = NetworkTypes.NetworkClass.fromTechnology(networkType);
            final List<CellSignalStrength> signalStrengths = signalStrength.getCellSignalStrengths();
            // An empty list means there is nothing per-technology to read, so no field and not
            // even the raw text is changed.
            if (signalStrengths == null || signalStrengths.isEmpty()) {
                return;
            }
            switch (cellClass) {
                case TD_SCDMA:
                    // Most classes trust only the first entry of the list and fill nothing if its
                    // type does not match the class.
                    if (signalStrengths.get(0) instanceof CellSignalStrengthTdscdma) {
                        fillTdscdmaSignal(tuSignalStrength,
                                (CellSignalStrengthTdscdma) (signalStrengths.get(0)), true);
                    }
                    break;
                case CDMA:
                    if (signalStrengths.get(0) instanceof CellSignalStrengthCdma) {
                        fillCdmaSignal(tuSignalStrength, (CellSignalStrengthCdma) (signalStrengths.get(0)),
                                networkType, true);
                    }
                    break;
                case _4G:
                case _5G:
                    tuSignalStrength.setSignalRaw(signalStrength.toString());
                    // A pure NR_5G connection reads the first entry as NR; the other 4G and 5G
                    // technologies look for any LTE entry first.
                    if (networkType == RadioNetworkType.NR_5G) {
                        if (signalStrengths.get(0) instanceof CellSignalStrengthNr) {
                            fillNrSignal(tuSignalStrength, (CellSignalStrengthNr) signalStrengths.get(0), true, true);
                        }
                    } else {
                        boolean found = false;
                        for (CellSignalStrength item : signalStrengths) {
                            if (item instanceof CellSignalStrengthLte) {
                                // The loop only detects that an LTE entry exists; fillLteSignal
                                // then fetches the LTE entry from the snapshot itself, since no
                                // cell strength is passed.
                                fillLteSignal(tuSignalStrength, signalStrength, null);
                                found = true;
                                break;
                            }
                        }
                        // FIVEG_UNKNOWN without an LTE entry is filled as standalone NR from the
                        // first entry, and the break leaves the switch so the NSA top-up below is
                        // skipped.
                        if (!found && networkType == RadioNetworkType.FIVEG_UNKNOWN) {
                            if (signalStrengths.get(0) instanceof CellSignalStrengthNr) {
                                fillNrSignal(tuSignalStrength, (CellSignalStrengthNr) signalStrengths.get(0), true, true);
                            }
                            break;
                        }

                        if (nrStateTracker != null && nrStateTracker.isNrConnected()) {
                            // No raw text and no cell list are passed, so fillNrNsaSignal can only
                            // use the snapshot's own NR entry.
                            fillNrNsaSignal(tuSignalStrength, signalStrength, null, null);
                        }
                    }
                    break;
                case _3G:
                    if (signalStrengths.get(0) instanceof CellSignalStrengthWcdma) {
                        fillWcdmaSignal(tuSignalStrength,
                                (CellSignalStrengthWcdma) (signalStrengths.get(0)), true);

                    }
                    break;
                case _2G:
                    if (signalStrengths.get(0) instanceof CellSignalStrengthGsm) {
                        fillGsmSignal(tuSignalStrength, (CellSignalStrengthGsm) (signalStrengths.get(0)), true);
                    }
                    break;
                default:
                    break;
            }
        } else {
            tuSignalStrength.setSignalRaw(signalStrength.toString());
            // Before API 29 CDMA and EVDO have dedicated getters; every other technology reads a
            // GSM-style dBm, and a non-GSM snapshot leaves RSSI at the min sentinel.
            if (networkType == RadioNetworkType.CDMA) {
                tuSignalStrength.setRssi(signalStrength.getCdmaDbm());
                tuSignalStrength.setEcio(signalStrength.getCdmaEcio());
            } else if (networkType == RadioNetworkType.EVDO0 || networkType == RadioNetworkType.EVDOA ||
                    networkType == RadioNetworkType.EVDOB) {
                tuSignalStrength.setRssi(signalStrength.getEvdoDbm());
                tuSignalStrength.setEcio(signalStrength.getEvdoEcio());
                tuSignalStrength.setEvdoSnr(signalStrength.getEvdoSnr());
            } else {
                if (signalStrength.isGsm()) {
                    // Read through getSignalValueByMethod, which returns the min sentinel for
                    // Integer.MAX_VALUE, INVALID_INT, a missing method or a failed call.
                    tuSignalStrength.setRssi(getSignalValueByMethod(signalStrength, null, "getDbm"));
                    if (NetworkTypes.NetworkClass.fromTechnology(networkType) == NetworkTypes.NetworkClass._2G) {
                        tuSignalStrength.setGsmBer(getGsmBitErrorRate(signalStrength, null));
                    }
                } else {
                    tuSignalStrength.setRssi(QosDefaults.getMinSentinel());
                }
            }
            tuSignalStrength.setAsu(getSignalValueByMethod(signalStrength, null, "getAsuLevel"));
            tuSignalStrength.setLevel(getSignalValueByMethod(signalStrength, null, "getLevel"));

            // Integer.MAX_VALUE and Integer.MIN_VALUE + 1 are treated as unavailable Ec/Io and
            // replaced with the min sentinel.
            if (tuSignalStrength.getEcio() == Integer.MAX_VALUE ||
                    tuSignalStrength.getEcio() == Integer.MIN_VALUE + 1) {
                tuSignalStrength.setEcio(QosDefaults.getMinSentinel());
            }
            // A half-min EVDO SNR is left as it is; any other value that fails isValidEvdoSnr
            // becomes the min sentinel.
            if (tuSignalStrength.getEvdoSnr() != QosDefaults.getHalfMinSentinel() &&
                    !SignalInfo.isValidEvdoSnr(tuSignalStrength.getEvdoSnr())) {
                tuSignalStrength.setEvdoSnr(QosDefaults.getMinSentinel());
            }
        }
    }

    /**
     * Fills TD-SCDMA readings; RSSI goes through reflection while level and ASU use direct
     * getters, and RSCP is read only on API 29+ with Integer.MAX_VALUE mapped to the min sentinel.
     */
    private static void fillTdscdmaSignal(SignalInfo tuSignalStrength, CellSignalStrengthTdscdma cellSignalStrengthTdscdma,
                                          boolean rawSignalNull) {
        tuSignalStrength.setRssi(getSignalValueByMethod(null, cellSignalStrengthTdscdma, "getRssi"));
        tuSignalStrength.setLevel(cellSignalStrengthTdscdma.getLevel());
        tuSignalStrength.setAsu(cellSignalStrengthTdscdma.getAsuLevel());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int rscp = cellSignalStrengthTdscdma.getRscp();
            if (rscp == Integer.MAX_VALUE) {
                rscp = QosDefaults.getMinSentinel();
            }
            tuSignalStrength.setRscp(rscp);
        }
        if (rawSignalNull) {
            tuSignalStrength.setSignalRaw(cellSignalStrengthTdscdma.toString());
        }
    }

    @SuppressLint("NewApi")
    private static void fillNrSignal(SignalInfo tuSignalStrength, CellSignalStrengthNr cellSignalStrengthNr,
                                     boolean rawSignalNull, boolean nrStandalone) {
        if (nrStandalone) {
            tuSignalStrength.setRssi(cellSignalStrengthNr.getDbm());
            tuSignalStrength.setLevel(cellSignalStrengthNr.getLevel());
            tuSignalStrength.setAsu(cellSignalStrengthNr.getAsuLevel());
            tuSignalStrength.setCsiRsrp(cellSignalStrengthNr.getCsiRsrp());
            tuSignalStrength.setNrRsrq(cellSignalStrengthNr.getCsiRsrq());
            tuSignalStrength.setCsiSinr(cellSignalStrengthNr.getCsiSinr());
            if (rawSignalNull) {
                tuSignalStrength.setSignalRaw(cellSignalStrengthNr.toString());
            }
            if (Build.VERSION.SDK_INT > 30) {
                tuSignalStrength.setCsiCqiTableIndex(cellSignalStrengthNr.getCsiCqiTableIndex());
                tuSignalStrength.setCsiCqiReport(cellSignalStrengthNr.getCsiCqiReport());
            }
        }
        // These params are also filled for NR NSA
        tuSignalStrength.setNrRsrp(cellSignalStrengthNr.getSsRsrp());
        tuSignalStrength.setSsRsrq((cellSignalStrengthNr.getSsRsrq()));
        tuSignalStrength.setSsSinr(cellSignalStrengthNr.getSsSinr());
    }

    /**
     * Fills GSM readings; the bit error rate is range-checked by getGsmBitErrorRate and timing
     * advance is read only on API 26+.
     */
    private static void fillGsmSignal(SignalInfo tuSignalStrength, CellSignalStrengthGsm cellSignalStrengthGsm,
                                      boolean rawSignalNull) {
        tuSignalStrength.setRssi(cellSignalStrengthGsm.getDbm());
        tuSignalStrength.setLevel(cellSignalStrengthGsm.getLevel());
        tuSignalStrength.setAsu(cellSignalStrengthGsm.getAsuLevel());
        tuSignalStrength.setGsmBer(getGsmBitErrorRate(null, cellSignalStrengthGsm));
        if (Build.VERSION.SDK_INT > 25) {
            tuSignalStrength.setTa(cellSignalStrengthGsm.getTimingAdvance());
        }
        if (rawSignalNull) {
            tuSignalStrength.setSignalRaw(cellSignalStrengthGsm.toString());
        }
    }

    /**
     * Fills WCDMA readings, using helpers that pick a getter or toString parsing by API level for
     * RSSI, Ec/No and RSCP.
     */
    private static void fillWcdmaSignal(SignalInfo tuSignalStrength, CellSignalStrengthWcdma cellSignalStrengthWcdma,
                                        boolean rawSignalNull) {
        tuSignalStrength.setRssi(getRssiWcdma(cellSignalStrengthWcdma));
        tuSignalStrength.setEcno(getEcNoWcdma(cellSignalStrengthWcdma));
        tuSignalStrength.setLevel(cellSignalStrengthWcdma.getLevel());
        tuSignalStrength.setAsu(cellSignalStrengthWcdma.getAsuLevel());
        if (rawSignalNull) {
            tuSignalStrength.setSignalRaw(cellSignalStrengthWcdma.toString());
        }
        tuSignalStrength.setRscp(getRscpWcdma(cellSignalStrengthWcdma));
    }

    /**
     * On API 29+ RSSI is parsed from the cell's text, e.g. "ss=-85 " gives -85; older APIs use
     * getDbm, and a parse failure leaves the min sentinel.
     */
    private static int getRssiWcdma(CellSignalStrengthWcdma cellSignalStrengthWcdma) {
        int rssi = QosDefaults.getMinSentinel();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                rssi = parseIntAfter(cellSignalStrengthWcdma.toString(), "ss=", 3);

            } else {
                rssi = cellSignalStrengthWcdma.getDbm();
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Get rssi param failed: " + e.getMessage(), e);
        }
        return rssi;
    }

    /**
     * Finds signalStrengthParam in the text, skips valueOffset characters (the callers pass the
     * parameter's length, such as 3 for "ss="), and parses up to the next space. For "x: ss=-85
     * ber=99" and "ss=" the value is -85.
     */
    static int parseIntAfter(String signalStrengthString, String signalStrengthParam, int valueOffset) {
        int rawSignalIndex;

        // A missing parameter, or a parsed Integer.MAX_VALUE, gives the min sentinel; a value with
        // no following space makes substring throw, which every caller here catches.
        if (signalStrengthString.contains(signalStrengthParam)) {
            rawSignalIndex = signalStrengthString.indexOf(signalStrengthParam);
            rawSignalIndex = rawSignalIndex + valueOffset; // skip the parameter name
            int insertRssi = Integer.parseInt(signalStrengthString.substring(rawSignalIndex,
                    signalStrengthString.indexOf(" ", rawSignalIndex)));
            if (insertRssi != Integer.MAX_VALUE) {
                return insertRssi;
            }
        }
        return QosDefaults.getMinSentinel();
    }

    /**
     * RSCP is parsed from the text on API 29+ (offset 5 skips "rscp="); older APIs return the
     * half-min sentinel as not performed.
     */
    static int getRscpWcdma(CellSignalStrengthWcdma cellSignalStrengthWcdma) {
        int signal = QosDefaults.getMinSentinel();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                signal = parseIntAfter(cellSignalStrengthWcdma.toString(), "rscp=", 5);

            } else {
                signal = QosDefaults.getHalfMinSentinel();
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Get rscp param failed: " + e.getMessage(), e);
        }
        return signal;
    }

    private static void fillCdmaSignal(SignalInfo tuSignalStrength, CellSignalStrengthCdma cellSignalStrengthCdma,
                                       RadioNetworkType networkType, boolean rawSignalNull) {
        int level;
        int asuLevel;
        int dbm = QosDefaults.getMinSentinel();
        // Fields that do not apply to the chosen technology keep the half-min sentinel, e.g. EVDO
        // SNR on plain CDMA.
        int ecio = QosDefaults.getHalfMinSentinel();
        int evdoSnr = QosDefaults.getHalfMinSentinel();
        int ecno = QosDefaults.getHalfMinSentinel();
        int rscp = QosDefaults.getHalfMinSentinel();

        if (networkType == RadioNetworkType.CDMA) {
            dbm = cellSignalStrengthCdma.getCdmaDbm();
            ecio = cellSignalStrengthCdma.getCdmaEcio();
            level = cellSignalStrengthCdma.getCdmaLevel();
        } else if (networkType == RadioNetworkType.EVDO0 || networkType
                == RadioNetworkType.EVDOA || networkType == RadioNetworkType.EVDOB) {
            dbm = cellSignalStrengthCdma.getEvdoDbm();
            ecio = cellSignalStrengthCdma.getEvdoEcio();
            evdoSnr = cellSignalStrengthCdma.getEvdoSnr();
            level = cellSignalStrengthCdma.getEvdoLevel();
        } else {
            dbm = cellSignalStrengthCdma.getDbm();
            level = cellSignalStrengthCdma.getLevel();
        }

        // A dBm of 0 from the technology-specific getter is treated as unset and replaced with the
        // generic getDbm value.
        if (dbm == 0) {
            dbm = cellSignalStrengthCdma.getDbm();
        }
        asuLevel = cellSignalStrengthCdma.getAsuLevel();

        // Same invalid-Ec/Io rule as in fillSignalStrength: Integer.MAX_VALUE or Integer.MIN_VALUE
        // + 1 become the min sentinel.
        if (ecio == Integer.MAX_VALUE || ecio == Integer.MIN_VALUE + 1) {
            ecio = QosDefaults.getMinSentinel();
        }
        if (evdoSnr != QosDefaults.getHalfMinSentinel() && !SignalInfo.isValidEvdoSnr(evdoSnr)) {
            evdoSnr = QosDefaults.getMinSentinel();
        }

        tuSignalStrength.setRssi(dbm);
        tuSignalStrength.setEcio(ecio);
        tuSignalStrength.setEvdoSnr(evdoSnr);
        tuSignalStrength.setAsu(asuLevel);
        tuSignalStrength.setLevel(level);

        if (rawSignalNull) {
            tuSignalStrength.setSignalRaw(cellSignalStrengthCdma.toString());
        }
    }

    private static void fillLteSignal(SignalInfo tuSignalStrength, SignalStrength signalStrength,
                                      CellSignalStrengthLte cellSignalStrengthLte) {
        int dbm = QosDefaults.getMinSentinel();
        int rsrp = QosDefaults.getMinSentinel();
        int rsrq = QosDefaults.getMinSentinel();
        int rssnr = QosDefaults.getMinSentinel();
        int cqi = QosDefaults.getMinSentinel();
        int ta = QosDefaults.getMinSentinel();
        int asuLevel = QosDefaults.getMinSentinel();
        int level = QosDefaults.getMinSentinel();
        String signalRaw = QosDefaults.getMinSentinelText();
        int cqi_table_index = QosDefaults.getMinSentinel();

        // Every local starts at the min sentinel and all of them are written at the end, so
        // anything not found overwrites older values in SignalInfo.
        if (Build.VERSION.SDK_INT < 29) {
            // Set signal params from Signal Strength obj
            if (signalStrength != null) {
                rssnr = getSignalValueByMethod(signalStrength, null, "getLteRssnr");
                rsrp = getSignalValueByMethod(signalStrength, null, "getLteRsrp");
                rsrq = getSignalValueByMethod(signalStrength, null, "getLteRsrq");
                cqi = getSignalValueByMethod(signalStrength, null, "getLteCqi");

                // Don't take these params if LTE signalStrength object exists
                if (cellSignalStrengthLte == null) {
                    level = getSignalValueByMethod(signalStrength, null, "getLevel");
                    asuLevel = getSignalValueByMethod(signalStrength, null, "getLteAsuLevel");
                }
                // Set Raw signal if from Signal Strength
                signalRaw = signalStrength.toString();
            }

            if (cellSignalStrengthLte != null) {
                // Each snapshot value that fails its range check falls back to the cell: RSRP from
                // getDbm, RSRQ from getRsrq, and CQI from getCqi on API 26+ only.
                if (!SignalInfo.isValidRsrp(rsrp)) {
                    rsrp = cellSignalStrengthLte.getDbm();
                }
                if (!SignalInfo.isValidRsrq(rsrq)) {
                    if (Build.VERSION.SDK_INT > 25) {
                        rsrq = cellSignalStrengthLte.getRsrq();
                    } else {
                        rsrq = getSignalValueByMethod(null, cellSignalStrengthLte, "getRsrq");
                    }
                }
                if (!SignalInfo.isValidCqi(cqi)) {
                    if (Build.VERSION.SDK_INT > 25) {
                        cqi = cellSignalStrengthLte.getCqi();
                    } else {
                        cqi = QosDefaults.getMinSentinel();
                    }
                }
                if (signalStrength == null) {
                    signalRaw = cellSignalStrengthLte.toString();
                }
                asuLevel = cellSignalStrengthLte.getAsuLevel();
                level = cellSignalStrengthLte.getLevel();
            }
            // Below API 29 the reported RSSI is the RSRP value itself.
            dbm = rsrp;
        } else {
            // SDK 29+ we work with CellSignalStrengthLte obj obtained through SignalStrength
            CellSignalStrengthLte lteSignal = null;
            final List<CellSignalStrengthLte> list;

            // To fill signal params we prefer to take obj from SS rather than CellInfo
            if (signalStrength != null && (list = signalStrength.getCellSignalStrengths(CellSignalStrengthLte.class)) != null && !list.isEmpty()) {
                lteSignal = list.get(0);
                rssnr = lteSignal.getRssnr();
            }
            if (lteSignal == null && cellSignalStrengthLte != null) {
                lteSignal = cellSignalStrengthLte;
            }
            if (lteSignal != null) {
                // From API 29 RSSI comes from getRssi rather than from RSRP.
                dbm = lteSignal.getRssi();
                rsrp = lteSignal.getRsrp();
                rsrq = lteSignal.getRsrq();
                cqi = lteSignal.getCqi();
                asuLevel = lteSignal.getAsuLevel();
                level = lteSignal.getLevel();
                signalRaw = lteSignal.toString();
                if (Build.VERSION.SDK_INT > 30) {
                    cqi_table_index = lteSignal.getCqiTableIndex();
                }
            }
        }

        // Timing advance comes only from the cell strength; a snapshot-only call leaves it at the
        // min sentinel.
        if (cellSignalStrengthLte != null) {
            ta = cellSignalStrengthLte.getTimingAdvance();
        }

        tuSignalStrength.setRssi(dbm);
        tuSignalStrength.setRsrp(rsrp);
        tuSignalStrength.setRsrq(rsrq);
        tuSignalStrength.setRssnr(rssnr);
        tuSignalStrength.setCqi(cqi);
        tuSignalStrength.setTa(ta);
        tuSignalStrength.setLevel(level);
        tuSignalStrength.setAsu(asuLevel);
        tuSignalStrength.setSignalRaw(signalRaw);
        tuSignalStrength.setCqiTableIndex(cqi_table_index);
    }

    /**
     * Calls a no-argument int getter by name through reflection on either a cell strength (LTE, or
     * TD-SCDMA on API 29+) or a SignalStrength. A cell strength takes priority when both are
     * given; any other cell type, both arguments null, a missing method or a failed call gives the
     * min sentinel.
     */
    static int getSignalValueByMethod(SignalStrength signalStrength, Object cellSignalStrength, String methodName) {
        Method[] methods = null;
        int retValue = QosDefaults.getMinSentinel();
        try {
            // Enters the cell branch whenever a cell strength is given or the snapshot is null; in
            // the latter case with no cell either, the method returns at once.
            if (cellSignalStrength != null || signalStrength == null) {
                if (cellSignalStrength == null) {
                    return retValue;
                } else if (cellSignalStrength instanceof CellSignalStrengthLte) {
                    methods = CellSignalStrengthLte.class.getMethods();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellSignalStrength instanceof CellSignalStrengthTdscdma) {
                    methods = CellSignalStrengthTdscdma.class.getMethods();
                } else {
                    return retValue;
                }
            } else {
                methods = SignalStrength.class.getMethods();
            }
            // The first public method with the matching name is invoked; overloads needing
            // arguments would throw and be caught below.
            for (Method method : methods) {
                if (method.getName().equals(methodName)) {
                    int value = QosDefaults.getMinSentinel();
                    if (cellSignalStrength == null && signalStrength != null) {
                        value = (int) method.invoke(signalStrength);
                    } else if (cellSignalStrength != null) {
                        value = (int) method.invoke(cellSignalStrength);
                    }
                    // Integer.MAX_VALUE and INVALID_INT are both reported as the min sentinel.
                    if (value == Integer.MAX_VALUE || value == INVALID_INT) {
                        value = QosDefaults.getMinSentinel();
                    }
                    return value;
                }
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Get Cell Signal failed: " + e.getMessage(), e);
        }
        return retValue;
    }

    /**
     * Ec/No comes from getEcNo on API 30+, from parsing "ecno=" in the text on API 28 and 29, and
     * is the half-min sentinel before API 28.
     */
    static int getEcNoWcdma(CellSignalStrengthWcdma cellSignalStrengthWcdma) {
        int signal = QosDefaults.getMinSentinel();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                signal = cellSignalStrengthWcdma.getEcNo();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                signal = parseIntAfter(cellSignalStrengthWcdma.toString(), "ecno=", 5);
            } else {
                signal = QosDefaults.getHalfMinSentinel();
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Get ecno param failed: " + e.getMessage(), e);
        }
        return signal;
    }

    /**
     * Uses the cell's bit error rate on API 29+ when a cell is given, otherwise the snapshot's;
     * with neither source it returns the min sentinel, and an out-of-range value also becomes the
     * min sentinel.
     */
    private static int getGsmBitErrorRate(final SignalStrength signalStrength, final CellSignalStrengthGsm cellSignalStrengthGsm) {
        int err = QosDefaults.getMinSentinel();
        if (Build.VERSION.SDK_INT > 28 && cellSignalStrengthGsm != null) {
            err = cellSignalStrengthGsm.getBitErrorRate();
            return isValidGsmBer(err) ? err : QosDefaults.getMinSentinel();
        } else if (signalStrength == null) {
            return QosDefaults.getMinSentinel();
        }

        err = signalStrength.getGsmBitErrorRate();
        return isValidGsmBer(err) ? err : QosDefaults.getMinSentinel();
    }

    /**
     * Accepts 0 to 7 and 99, so 5 and 99 pass while 8 and -1 fail.
     */
    static boolean isValidGsmBer(int ber) {
        return ((ber >= 0 && ber <= 7) || ber == 99);
    }

    /**
     * Returns the connected Wi-Fi frequency: half-min without Wi-Fi-state permission, from
     * WifiInfo on API 21+ when positive, otherwise from the scan result with the same BSSID, and
     * the min sentinel when none applies.
     */
    static int getWifiFrequency(Context context, WifiInfo wifiInfo, List<ScanResult> scanList) {
        // permissions
        if (!UtilityFunctions.getWifiStatePermission()) {
            return QosDefaults.getHalfMinSentinel();
        }

        // Below API 21 both the Wi-Fi info permission and a scan list are required, since the scan
        // list is the only source there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP &&
                (!hasWifiInfoPermission(context) || scanList == null)) {
            return QosDefaults.getHalfMinSentinel();
        }

        // get value
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && wifiInfo.getFrequency() > 0) {
            return wifiInfo.getFrequency();
        }

        // get from scan list
        if (scanList != null && !scanList.isEmpty() && wifiInfo.getBSSID() != null) {
            final String bssid = wifiInfo.getBSSID();
            for (int i = 0; i < scanList.size(); i++) {
                if (bssid.equals(scanList.get(i).BSSID) && scanList.get(i).frequency > 0) {
                    return scanList.get(i).frequency;
                }
            }
        }
        return QosDefaults.getMinSentinel();
    }

    /**
     * True on API 29+ when location access with flag true is granted, on API 23 to 28 with flag
     * false, and never on API 22 or lower.
     */
    static boolean isDataPermissionGranted(Context context) {
        return (Build.VERSION.SDK_INT > 28 && UtilityFunctions.hasLocationAccess(context, true)) ||
                (Build.VERSION.SDK_INT > 22 && Build.VERSION.SDK_INT < 29 &&
                        UtilityFunctions.hasLocationAccess(context, false));
    }

    /**
     * Returns the channel-width code for the scan entry whose BSSID matches. NOT_PERFORMED covers
     * API below 23 or missing permissions, and UNKNOWN covers a null scan list, a sentinel BSSID
     * or no match.
     */
    static int getWifiChannelWidth(Context context, List<ScanResult> scanList,
                                   boolean hasWifiScanPermission, String Bssid) {

        if (Build.VERSION.SDK_INT >= 23 && UtilityFunctions.getWifiStatePermission() &&
                hasWifiScanPermission) {
            if (scanList == null) {
                return NetworkTypes.WifiChannelWidth.UNKNOWN.getCode();
            }
        } else {
            return NetworkTypes.WifiChannelWidth.NOT_PERFORMED.getCode();
        }

        if (Bssid.equals(QosDefaults.getHalfMinSentinelText()) || Bssid.equals(QosDefaults.getMinSentinelText())) {
            return NetworkTypes.WifiChannelWidth.UNKNOWN.getCode();
        }
        for (final ScanResult group : scanList) {
            if (Bssid.equals(group.BSSID)) {
                return NetworkTypes.WifiChannelWidth.fromChannelWidth(group.channelWidth).getCode();
            }
        }

        return NetworkTypes.WifiChannelWidth.UNKNOWN.getCode();
    }

    /**
     * Creates a connection-details reporter for the current Wi-Fi or mobile connection and queues
     * it when reporting is enabled. It returns the reporter even when not queued, and null when
     * reporting is not allowed or the matching report kind is switched off.
     */
    static ConnDetailsReporter buildWifiReporter(final Context context,
                                                 final ConnectionInfo infoObject,
                                                 boolean isOnWifi,
                                                 boolean hasUsageStatsPermission,
                                                 long timestamp) {

        ConnDetailsReporter con = null;

        // Reports need a last known location, available device info and
        // ConnDetailsReporter.shouldReport to agree for this connection kind and timestamp.
        final boolean allowReports = GoogleLocationService.hasLastLocation() &&
                DeviceInfo.isDeviceInfoAvailable() &&
                ConnDetailsReporter.shouldReport(context, isOnWifi, timestamp);

        if (allowReports && FrameworkState.getConfig().reportOnWifi && isOnWifi) {
            con = new ConnDetailsReporter(hasUsageStatsPermission, infoObject.getBssid(),
                    infoObject.getSsid(), context, timestamp);

            // A reporter that says reporting is disabled is handed back without queueing, so the
            // caller can still see it.
            if (!con.isReportEnabled()) {
                return con;
            }
            NetworkQueue2.runIfAllowed(con, NetworkQueue2.CR_WIFI_SUFFIX);
            LogManager.log(LogLevel.INFO.code, TAG, "Adding " +
                    "ConnectionDetailsReporter" +
                    "Tag" + "WiFi" + " to queue.", null);
        } else if (allowReports && FrameworkState.getConfig().reportOnMobile && !isOnWifi) {
            // The mobile report is keyed by cell and operator fields instead of BSSID and SSID.
            con = new ConnDetailsReporter(hasUsageStatsPermission,
                    infoObject.getCid(), infoObject.getLac(), infoObject.getMcc(),
                    infoObject.getMnc(), infoObject.getWifiRssi(), infoObject.getNetworkOperator(),
                    context, timestamp);
            if (!con.isReportEnabled()) {
                return con;
            }
            NetworkQueue2.runIfAllowed(con, NetworkQueue2.CR_MOBILE_SUFFIX);
            LogManager.log(LogLevel.INFO.code, TAG,
                    "Adding " + "ConnectionDetailsReporter" + "Tag" + "Mobile" + " to queue.", null);
        }
        return con;
    }

    @SuppressLint("MissingPermission")
    static boolean isOnMobileNetwork(final Context context) {

        try {
            final ConnectivityManager connMgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr == null) {
                return false;
            }
            final NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
            if (netInfo == null) {
                return false;
            }
            if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                if (netInfo.isConnected()) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code,
                    TAG, "Error verify if on Mobile: " + e.getMessage(), e);
            return false;
        }
        return false;
    }

    @SuppressLint("MissingPermission")
    static boolean isOnWifi(final Context context, boolean ignoreCheckEthernetDisabled) {
        if (context == null) {
            return false;
        }
        try {
            final ConnectivityManager connMgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr == null) {
                return false;
            }
            NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
            if (netInfo == null) {
                return false;
            }
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI
                    || (ignoreCheckEthernetDisabled && netInfo.getType() == ConnectivityManager.TYPE_ETHERNET)) {
                if (netInfo.isConnected()) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Error recognize if on WIFI connection: " + e.getMessage(), e);
            return false;
        }
        return false;
    }

    /**
     * Classifies connectivity into NetworkType: a connected active network maps by legacy type and
     * roaming flag, and otherwise a usable SIM outside airplane mode is checked for call-only
     * service or no service.
     */
    static NetworkType getConnectivityState(final Context context) {
        if (context == null) {
            return NetworkType.UNKNOWN;
        }

        TelephonyManager telephonyManager;
        try {
            // If TelephonyAccessor cannot provide a manager the state is UNKNOWN, before the
            // connectivity check is even tried.
            telephonyManager = TelephonyAccessor.getInstance().getTelephonyManager();
        } catch (TelephonyException um) {
            return NetworkType.UNKNOWN;
        }

        // A SIM counts as active when the phone has a radio type and the data SIM's stored MCC or
        // MNC parses to a non-negative number.
        final boolean isActiveSim = telephonyManager != null && telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE &&
                (Integer.parseInt(SimStore.getDataSimConfig(context).getMcc()) >= 0 ||
                        Integer.parseInt(SimStore.getDataSimConfig(context).getMnc()) >= 0);

        final ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = null;
        if (connMgr == null) {
            return NetworkType.UNKNOWN;
        }
        try {
            netInfo = connMgr.getActiveNetworkInfo();
        } catch (Exception e) {
            return NetworkType.UNKNOWN;
        }
        if (netInfo != null && netInfo.isConnected()) {
            boolean isRoaming = netInfo.isRoaming();

            // Only the legacy types listed are mapped; any other connected type, such as Bluetooth
            // or VPN, reports NONE.
            switch (netInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    if (!isRoaming) {
                        return NetworkType.MOBILE;
                    }
                    return NetworkType.MOBILE_ROAMING;

                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                    if (!isRoaming) {
                        return NetworkType.WIFI;
                    }
                    return NetworkType.WIFI_ROAMING;

                case ConnectivityManager.TYPE_ETHERNET:
                    return NetworkType.ETHERNET;

                default:
                    return NetworkType.NONE;
            }
        }
        // getAirplaneModeState returns 2 only when airplane mode is on, so a failed read (0) does
        // not block this branch.
        if (isActiveSim && getAirplaneModeState(context) != 2) {
            final boolean hasSimStates = PreferenceStore.isMultiSim(context);
            final boolean hasLocationPermission = UtilityFunctions.hasLocationAccess(context, true);
            final boolean isRoaming = telephonyManager.isNetworkRoaming();
            final int lastKnownNetworkType =
                    getNetworkTypeOrDefault(context, telephonyManager);
            final NrStateTracker serviceState = getServiceState(context);
            int serviceCode = serviceState.getServiceStateCode();
            // Get some SIM info, to check if still registered
            final String[] mccMnc = getMccMncArray(telephonyManager, hasLocationPermission,
                    technologyFromNetworkType(lastKnownNetworkType),
                    hasSimStates, SimStore.getDataSimConfig(context));
            final String MCC = mccMnc[0];
            // Any one sign of registration is enough for call-only service: in-service state, a
            // known network type, or a non-negative MCC from getMccMncArray.
            if (serviceCode == ServiceState.STATE_IN_SERVICE ||
                    lastKnownNetworkType != TelephonyManager.NETWORK_TYPE_UNKNOWN || Integer.parseInt(MCC) >= 0) {
                if (isRoaming) {
                    return NetworkType.CALL_SERVICE_ONLY_ROAMING;
                }
                return NetworkType.CALL_SERVICE_ONLY;
            }
            // NO_SERVICE needs both a ready data SIM and an out-of-service state; every other
            // unregistered case ends as NONE.
            if (SimStore.getDataSimConfig(context).getSimState() == TelephonyManager.SIM_STATE_READY &&
                    serviceCode == ServiceState.STATE_OUT_OF_SERVICE) {
                return NetworkType.NO_SERVICE;
            }
        }
        return NetworkType.NONE;
    }

    /**
     * Builds a SignalInfo for the current connection. Wi-Fi reads RSSI and link speeds from
     * WifiInfo, mobile delegates to the SIM-specific update, and then values are range-checked.
     * NONE, UNKNOWN and ETHERNET return an untouched SignalInfo.
     */
    static SignalInfo getSignalInfo(@NonNull final Context context, @NonNull final NetworkType currentNetworkType,
                                    @NonNull final RadioNetworkType lastConnectionTechnology,
                                    @Nullable final TelephonyManager telephonyManager,
                                    @Nullable final List<CellInfo> allCellInfo,
                                    @Nullable final NrStateTracker nrStateTracker,
                                    final long lastConnectionStartTimestamp,
                                    long lastConnectionCID, int lastConnectionLAC) {

        final SignalInfo tuSignalStrength = new SignalInfo();

        // Nothing to measure without a cellular or WiFi connection
        if (currentNetworkType == NetworkType.NONE ||
                currentNetworkType == NetworkType.UNKNOWN || currentNetworkType == NetworkType.ETHERNET) {
            return tuSignalStrength;
        }
        // retrieve signal strength values per network type
        try {
            if (UtilityFunctions.isWifi(currentNetworkType)) {
                if (!UtilityFunctions.getWifiStatePermission()) {
                    return tuSignalStrength;
                }
                // These three fields are preset to the min sentinel so that a missing manager,
                // being off Wi-Fi or a null WifiInfo report "unavailable" rather than defaults.
                tuSignalStrength.setRssi(QosDefaults.getMinSentinel());
                tuSignalStrength.setRxLinkSpeed(QosDefaults.getMinSentinel());
                tuSignalStrength.setTxLinkSpeed(QosDefaults.getMinSentinel());

                final WifiManagerHelper wifiManagerHelper =
                        WifiManagerHelper.getInstance(context.getApplicationContext());

                if (wifiManagerHelper != null && wifiManagerHelper.hasWifiManager() &&
                        isOnWifi(context, false)) {
                    final WifiInfo info = wifiManagerHelper.getConnectionInfo();
                    if (info != null) {
                        // API 29+ gives separate TX and RX speeds; older APIs only give one link
                        // speed, stored as TX, so RX stays at the min sentinel.
                        if (Build.VERSION.SDK_INT > 28) {
                            tuSignalStrength.setTxLinkSpeed(info.getTxLinkSpeedMbps());
                            tuSignalStrength.setRxLinkSpeed(info.getRxLinkSpeedMbps());
                        } else {
                            tuSignalStrength.setTxLinkSpeed(info.getLinkSpeed());
                        }
                        tuSignalStrength.setRssi(info.getRssi());
                    }
                    if (tuSignalStrength.getTxLinkSpeed() < 0) {
                        tuSignalStrength.setTxLinkSpeed(QosDefaults.getMinSentinel());
                    }
                    // A half-min RX speed is kept; other negative speeds become the min sentinel,
                    // as for TX above.
                    if (tuSignalStrength.getRxLinkSpeed() != QosDefaults.getHalfMinSentinel() &&
                            tuSignalStrength.getRxLinkSpeed() < 0) {
                        tuSignalStrength.setRxLinkSpeed(QosDefaults.getMinSentinel());
                    }
                    // RSSI at or below -127 dBm is treated as no reading, e.g. -127 becomes the
                    // min sentinel while -126 goes on to the final isValidRssi check.
                    if (tuSignalStrength.getRssi() <= -127) {
                        tuSignalStrength.setRssi(QosDefaults.getMinSentinel());
                    }
                }
            } else if (lastConnectionCID != QosDefaults.getMinSentinel() &&
                    lastConnectionLAC != QosDefaults.getMinSentinel()) {
                if (telephonyManager != null) {
                    if (PreferenceStore.isMultiSim(context)) {
                        // Dual and single SIM updates take the CID, LAC and start time in
                        // different orders; keep them as written when editing these calls.
                        updateRssiDualSim(context, tuSignalStrength, telephonyManager, allCellInfo,
                                lastConnectionTechnology, nrStateTracker,
                                lastConnectionCID, lastConnectionLAC, lastConnectionStartTimestamp);
                    } else {
                        updateRssiSingleSim(context, tuSignalStrength, telephonyManager, allCellInfo,
                                lastConnectionTechnology, nrStateTracker,
                                lastConnectionStartTimestamp,
                                lastConnectionCID, lastConnectionLAC);
                    }
                }
                // Sanitize params
                if (tuSignalStrength.getAsu() != QosDefaults.getHalfMinSentinel() &&
                        !SignalInfo.isValidAsu(tuSignalStrength.getAsu())) {
                    tuSignalStrength.setAsu(QosDefaults.getMinSentinel());
                }
                // Signal level must lie in 0 to 4, so 5 or -1 become the min sentinel.
                if (tuSignalStrength.getLevel() != QosDefaults.getHalfMinSentinel() &&
                        (tuSignalStrength.getLevel() < 0 || tuSignalStrength.getLevel() > 4)) {
                    tuSignalStrength.setLevel(QosDefaults.getMinSentinel());
                }
                if (tuSignalStrength.getTa() != QosDefaults.getHalfMinSentinel() &&
                        !SignalInfo.isValidTa(tuSignalStrength.getTa())) {
                    tuSignalStrength.setTa(QosDefaults.getMinSentinel());
                }
                // check ranges for LTE
                if (tuSignalStrength.getRsrp() != QosDefaults.getHalfMinSentinel()) {
                    if (!SignalInfo.isValidRsrp(tuSignalStrength.getRsrp())) {
                        tuSignalStrength.setRsrp(QosDefaults.getMinSentinel());
                    }
                    if (!SignalInfo.isValidRsrq(tuSignalStrength.getRsrq())) {
                        tuSignalStrength.setRsrq(QosDefaults.getMinSentinel());
                    }
                    if (!SignalInfo.isValidRssnr(tuSignalStrength.getRssnr())) {
                        tuSignalStrength.setRssnr(QosDefaults.getMinSentinel());
                    }
                    if (!SignalInfo.isValidCqi(tuSignalStrength.getCqi())) {
                        tuSignalStrength.setCqi(QosDefaults.getMinSentinel());
                    }
                }
            }
            // Runs for both Wi-Fi and mobile, so any RSSI outside isValidRssi ends as the min
            // sentinel unless it holds the half-min value.
            if (tuSignalStrength.getRssi() != QosDefaults.getHalfMinSentinel() &&
                    !SignalInfo.isValidRssi(tuSignalStrength.getRssi())) {
                // reset rssi
                tuSignalStrength.setRssi(QosDefaults.getMinSentinel());
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, TAG,
                    "Exception while getting RSSI.", e);
        }
        return tuSignalStrength;
    }

    /**
     * Reconciles a technology rep number with the serving cell's class. NR becomes FIVEG_LTE on an
     * LTE cell, stays NR on an NR cell and becomes FIVEG_UNKNOWN otherwise, while any other known
     * technology whose own class differs from a known cell class becomes UNKNOWN; e.g. LTE with a
     * 3G cell gives UNKNOWN, LTE with an UNKNOWN cell class is kept.
     */
    static int normalizeTechnology(NetworkTypes.NetworkClass networkClass, int technology) {
        if (technology == RadioNetworkType.NR_5G.getRepNumber()) {
            if (networkClass == NetworkTypes.NetworkClass._4G) {
                technology = RadioNetworkType.FIVEG_LTE.getRepNumber();
            } else if (networkClass != NetworkTypes.NetworkClass._5G) {
                technology = RadioNetworkType.FIVEG_UNKNOWN.getRepNumber();
            }
        } else if (technology != RadioNetworkType.UNKNOWN.getRepNumber() &&
                networkClass != NetworkTypes.NetworkClass.UNKNOWN &&
                NetworkTypes.NetworkClass.fromTechnology(RadioNetworkType.fromRepNumber(technology)) != networkClass) {
            technology = RadioNetworkType.UNKNOWN.getRepNumber();
        }
        return technology;
    }

    /**
     * Returns the data SIM's network operator name, by subscription id through reflection when an
     * id is known, or by SIM slot through SimPropertyReader when it is -1; empty names become the
     * min sentinel text.
     */
    static String getNetworkOperatorNameForSim(@NonNull final Context context,
                                               @Nullable final TelephonyManager telephonyManager,
                                               @NonNull final SimConfig dataSim) {
        int subId = -1;
        // The id comes from the SIM config when it holds phone permission, otherwise from SimStore
        // on API 24+; on older APIs a set data subscription uses the default manager's name
        // instead.
        if (dataSim.hasPhonePermission()) {
            subId = dataSim.getSubId();
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            subId = SimStore.getInstance(context).getDataSubId();
        } else if (SimStore.getInstance(context).hasDataSubId() && SimStore.getInstance(context).isDataSimSet()) {
            return getOperatorNameOrUnknown(telephonyManager);
        }
        if (subId == -1) {
            final boolean hasSimStates = SimPropertyReader.hasMultipleSimStates();
            String operatorName = SimPropertyReader.getOperatorAlphaForSlot(dataSim.getSlotId(),
                    hasSimStates);

            if (operatorName.equals("")) {
                operatorName = QosDefaults.getMinSentinelText();
            }
            return operatorName;
        } else {
            String operator = SimConfig.reflectStringMethod(telephonyManager, "getNetworkOperatorName", subId);
            if (operator == null || operator.equals("")) {
                operator = QosDefaults.getMinSentinelText();
            }
            return operator;
        }
    }

    /**
     * Returns the data SIM's network type by subscription through reflection when phone permission
     * is held, or by slot otherwise; a null reflective result is NETWORK_TYPE_UNKNOWN.
     */
    static int getNetworkTypeForSim(@Nullable final TelephonyManager telephonyManager,
                                    @NonNull final SimConfig dataSim) {
        if (dataSim.hasPhonePermission()) {
            String lastKnownNetworkType = SimConfig.reflectStringMethod(telephonyManager, "getNetworkType", dataSim.getSubId());
            if (lastKnownNetworkType == null) {
                return TelephonyManager.NETWORK_TYPE_UNKNOWN;
            }
            return Integer.parseInt(lastKnownNetworkType);
        }
        final boolean hasSimStates = SimPropertyReader.hasMultipleSimStates();
        return SimPropertyReader.getNetworkTypeForSlot(dataSim.getSlotId(), hasSimStates);
    }

    @SuppressLint("MissingPermission")
    static CellTower buildCellTower(@Nullable final List<CellInfo> allCellInfo,
                                    @Nullable final TelephonyManager telephonyManager,
                                    @Nullable final NrStateTracker nrStateTracker,
                                    boolean hasLocationAccess, String mcc, String mnc,
                                    RadioNetworkType technologyFromNetworkType,
                                    int simSlot, int activeSimCount) {

        CellTower gsmCell = new CellTower(mcc, mnc, technologyFromNetworkType);

        // Without location access, or with an unknown network MCC or MNC, the tower keeps only
        // what the constructor set.
        if (!hasLocationAccess || mcc.equals(QosDefaults.getMinSentinelText()) ||
                mnc.equals(QosDefaults.getMinSentinelText())) {
            return gsmCell;
        }
        final NetworkTypes.NetworkClass networkClass = NetworkTypes.NetworkClass.fromTechnology(technologyFromNetworkType);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && nrStateTracker != null &&
                nrStateTracker.getNrRegistrationInfo() != null &&
                nrStateTracker.getNrRegistrationInfo().getCellIdentity() != null) {
            final CellIdentity cellIdentity = nrStateTracker.getNrRegistrationInfo().getCellIdentity();

            // The identity type must fit the connection's class, or the class must be UNKNOWN; an
            // identity of another type leaves the tower unfilled and falls through to the cell
            // list.
            if (cellIdentity instanceof CellIdentityLte && (networkClass == NetworkTypes.NetworkClass._4G ||
                    networkClass == NetworkTypes.NetworkClass._5G || networkClass == NetworkTypes.NetworkClass.UNKNOWN)) {
                fillLteCellIdentity(gsmCell, (CellIdentityLte) cellIdentity);
            } else if (cellIdentity instanceof CellIdentityWcdma && (networkClass == NetworkTypes.NetworkClass._3G ||
                    networkClass == NetworkTypes.NetworkClass.UNKNOWN)) {
                fillWcdmaCellIdentity(gsmCell, (CellIdentityWcdma) cellIdentity);
            } else if (cellIdentity instanceof CellIdentityGsm && (networkClass == NetworkTypes.NetworkClass._2G ||
                    networkClass == NetworkTypes.NetworkClass.UNKNOWN)) {
                fillGsmCellIdentity(gsmCell, (CellIdentityGsm) cellIdentity);
            } else if (cellIdentity instanceof CellIdentityCdma && (networkClass == NetworkTypes.NetworkClass.CDMA ||
                    networkClass == NetworkTypes.NetworkClass.UNKNOWN)) {
                fillCdmaCellIdentity(gsmCell, (CellIdentityCdma) cellIdentity);
            } else if (cellIdentity instanceof CellIdentityTdscdma && (networkClass == NetworkTypes.NetworkClass.TD_SCDMA ||
                    networkClass == NetworkTypes.NetworkClass.UNKNOWN)) {
                fillTdscdmaCellIdentity(gsmCell, (CellIdentityTdscdma) cellIdentity);
            } else if (cellIdentity instanceof CellIdentityNr && (networkClass == NetworkTypes.NetworkClass._5G ||
                    networkClass == NetworkTypes.NetworkClass.UNKNOWN)) {
                fillNrCellIdentity(gsmCell, (CellIdentityNr) cellIdentity, nrStateTracker);
            }
            // Non-negative LAC and CID from the registration end the search after the matching
            // list entry refines the tower; otherwise the cell list below may overwrite what was
            // filled here.
            if (gsmCell.getLac() >= 0 && gsmCell.getCid() >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setCellConnectionStatusFromList(gsmCell, allCellInfo, nrStateTracker);
                return gsmCell;
            }
        }

        if (allCellInfo != null && allCellInfo.size() > 0) {

            // Check for multisim
            if (activeSimCount < 2) {
                for (final CellInfo item : allCellInfo) {
                    // The tower's connection status is taken from every item visited, so after the
                    // loop it reflects the last item looked at, matched or not.
                    setCellConnectionStatus(gsmCell, item);

                    if (item instanceof CellInfoLte && item.isRegistered() &&
                            (networkClass == NetworkTypes.NetworkClass._4G ||
                                    networkClass == NetworkTypes.NetworkClass._5G || networkClass == NetworkTypes.NetworkClass.UNKNOWN)) {
                        // Skip secondary serving cells
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                                item.getCellConnectionStatus() == 2) {
                            continue;
                        } else {
                            fillLteCellIdentity(gsmCell, ((CellInfoLte) item).getCellIdentity());

                            // if we have 5G and 4G primary - we should use 5G as the operator info
                            if (networkClass == NetworkTypes.NetworkClass._5G) {
                                // When no registered NR cell follows, the LTE values filled just
                                // above remain the result.
                                continue;
                            }
                            break;
                        }
                    } else if (Build.VERSION.SDK_INT > 17 && item instanceof CellInfoWcdma &&
                            item.isRegistered() &&
                            (networkClass == NetworkTypes.NetworkClass._3G || networkClass == NetworkTypes.NetworkClass.UNKNOWN)) {
                        fillWcdmaCellIdentity(gsmCell, ((CellInfoWcdma) item).getCellIdentity());
                        break;

                    } else if (item instanceof CellInfoGsm && item.isRegistered() &&
                            (networkClass == NetworkTypes.NetworkClass._2G || networkClass == NetworkTypes.NetworkClass.UNKNOWN)) {
                        fillGsmCellIdentity(gsmCell, ((CellInfoGsm) item).getCellIdentity());
                        break;

                    } else if (item instanceof CellInfoCdma && item.isRegistered() &&
                            (networkClass == NetworkTypes.NetworkClass.CDMA || networkClass == NetworkTypes.NetworkClass.UNKNOWN)) {
                        fillCdmaCellIdentity(gsmCell, ((CellInfoCdma) item).getCellIdentity());
                        break;

                    } else if (Build.VERSION.SDK_INT > 28 && item instanceof CellInfoTdscdma &&
                            item.isRegistered() && (networkClass == NetworkTypes.NetworkClass.TD_SCDMA ||
                            networkClass == NetworkTypes.NetworkClass.UNKNOWN)) {
                        fillTdscdmaCellIdentity(gsmCell, ((CellInfoTdscdma) item).getCellIdentity());
                        break;

                    } else if (Build.VERSION.SDK_INT > 28 && item instanceof CellInfoNr && item.isRegistered()
                            && (networkClass == NetworkTypes.NetworkClass._5G || networkClass == NetworkTypes.NetworkClass.UNKNOWN) &&
                            item.getCellConnectionStatus() != 2) {

                        CellIdentityNr cellIdentity = (CellIdentityNr) ((CellInfoNr) item).getCellIdentity();
                        // Only an NR cell seen after an LTE anchor can be rejected here, since
                        // isIncorrect5gSa requires the tower to already be 4G.
                        if (isIncorrect5gSa(gsmCell, cellIdentity)) {
                            continue;
                        }
                        fillNrCellIdentity(gsmCell, cellIdentity, nrStateTracker);
                        break;
                    }
                }
            } else {
                gsmCell = pickCellTower(allCellInfo, gsmCell, networkClass, simSlot, activeSimCount, nrStateTracker);
            }
            // nothing was picked up from the cell list
            if (gsmCell.getLac() == QosDefaults.getMinSentinel() && gsmCell.getCid() == QosDefaults.getMinSentinel()) {
                return gsmCell;
            }
        }

        // A known LAC with a CID of 0 is completed from the legacy GSM location, but only when
        // that location reports the same LAC; a null manager or any failure sets the CID to the
        // min sentinel.
        if (gsmCell.getLac() >= 0 && gsmCell.getCid() == 0) {
            try {
                final CellLocation cellLocation = telephonyManager.getCellLocation();
                if (cellLocation instanceof GsmCellLocation) {
                    if (((GsmCellLocation) cellLocation).getLac() == gsmCell.getLac()) {
                        gsmCell.setCid(((GsmCellLocation) cellLocation).getCid());
                    } else {
                        gsmCell.setCid(QosDefaults.getMinSentinel());
                    }
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, TAG, "TelephonyManager.getCellLocation failure: " + e.getMessage(), e);
                gsmCell.setCid(QosDefaults.getMinSentinel());
            }
        } else if (activeSimCount > 1) {
            // multi-SIM: keep what was found
        } else if (Build.VERSION.SDK_INT < 21 ||
                NetworkTypes.NetworkClass.fromTechnology(technologyFromNetworkType) == NetworkTypes.NetworkClass._2G) {
            if (allCellInfo == null || gsmCell.getLac() == QosDefaults.getMinSentinel() ||
                    gsmCell.getCid() == QosDefaults.getMinSentinel()) {
                try {
                    // Set empty CDMA mcc/mnc
                    if (Integer.parseInt(gsmCell.getMncExtra()) < 0) {
                        gsmCell.setMccExtra(QosDefaults.getMinSentinelText());
                        gsmCell.setMncExtra(QosDefaults.getMinSentinelText());
                    }
                    final CellLocation cellLocation = telephonyManager.getCellLocation();
                    if (cellLocation instanceof GsmCellLocation) {
                        gsmCell.setLac(((GsmCellLocation) cellLocation).getLac());
                        gsmCell.setCid(((GsmCellLocation) cellLocation).getCid());
                        if (networkClass == NetworkTypes.NetworkClass._4G) {
                            gsmCell.setPci(QosDefaults.getMinSentinel());

                        } else if (networkClass == NetworkTypes.NetworkClass._3G) {
                            gsmCell.setPsc(((GsmCellLocation) cellLocation).getPsc());
                        }
                        // The legacy GSM location cannot tell 2G, 3G or 4G apart, so the cell type
                        // is set to UNKNOWN; 4G loses its PCI and 3G takes the PSC from the
                        // location.
                        gsmCell.setCellType(NetworkTypes.NetworkClass.UNKNOWN);
                    } else if (cellLocation instanceof CdmaCellLocation) {
                        gsmCell.setLac(((CdmaCellLocation) cellLocation).getNetworkId());
                        gsmCell.setCid(((CdmaCellLocation) cellLocation).getBaseStationId());
                        gsmCell.setCellType(NetworkTypes.NetworkClass.CDMA);
                    }
                } catch (Exception e) {
                    LogManager.log(LogLevel.INFO.code, TAG, "TelephonyManager.getCellLocation failure: " + e.getMessage(), e);
                }
                // Set CDMA type for rest params
                if (Integer.parseInt(mcc) == QosDefaults.getHalfMinSentinel() &&
                        Integer.parseInt(mnc) >= 0 && gsmCell.getCellType() != NetworkTypes.NetworkClass.CDMA) {
                    gsmCell.setCellType(NetworkTypes.NetworkClass.CDMA);
                }
            }
        }
        return gsmCell;
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static boolean isIncorrect5gSa(CellTower cellTower, CellIdentityNr cellIdentity) {
        if (cellTower.getCellType() == NetworkTypes.NetworkClass._4G && (cellIdentity.getNci() == 2147483647L)) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Incorrect 5G SA detected", null);
            return true;
        }
        return false;
    }

    /**
     * Finds the list entry of the tower's own class whose CID and LAC equal the tower's, refills
     * the identity from it and copies its connection status, stopping at the first match; an
     * exception marks the status as ERROR.
     */
    private static void setCellConnectionStatusFromList(CellTower tuCell, List<CellInfo> allCellInfo, NrStateTracker nrStateTracker) {
        long ci = QosDefaults.getMinSentinel();
        int tac = QosDefaults.getMinSentinel();
        if (allCellInfo != null && allCellInfo.size() > 0) {
            try {
                for (final CellInfo item : allCellInfo) {
                    // Each class uses its own identity pair: LTE ci and tac, NR nci and tac, CDMA
                    // base-station and network id, and cid and lac for TD-SCDMA, GSM and WCDMA.
                    if (item instanceof CellInfoLte && tuCell.getCellType() == NetworkTypes.NetworkClass._4G) {
                        ci = ((CellInfoLte) item).getCellIdentity().getCi();
                        tac = ((CellInfoLte) item).getCellIdentity().getTac();
                        if (tuCell.getCid() == ci && tuCell.getLac() == tac) {
                            fillLteCellIdentity(tuCell, ((CellInfoLte) item).getCellIdentity());
                            setCellConnectionStatus(tuCell, item);
                            break;
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                            item instanceof CellInfoNr && tuCell.getCellType() == NetworkTypes.NetworkClass._5G) {
                        CellIdentityNr cellIdentityNr = (CellIdentityNr) ((CellInfoNr) item).getCellIdentity();
                        ci = cellIdentityNr.getNci();
                        tac = cellIdentityNr.getTac();
                        if (tuCell.getCid() == ci && tuCell.getLac() == tac) {
                            fillNrCellIdentity(tuCell, cellIdentityNr, nrStateTracker);
                            setCellConnectionStatus(tuCell, item);
                            break;
                        }
                    } else if (item instanceof CellInfoCdma && tuCell.getCellType() == NetworkTypes.NetworkClass.CDMA) {
                        ci = ((CellInfoCdma) item).getCellIdentity().getBasestationId();
                        tac = ((CellInfoCdma) item).getCellIdentity().getNetworkId();
                        if (tuCell.getCid() == ci && tuCell.getLac() == tac) {
                            fillCdmaCellIdentity(tuCell, ((CellInfoCdma) item).getCellIdentity());
                            setCellConnectionStatus(tuCell, item);
                            break;
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                            item instanceof CellInfoTdscdma && tuCell.getCellType() == NetworkTypes.NetworkClass.TD_SCDMA) {
                        ci = ((CellInfoTdscdma) item).getCellIdentity().getCid();
                        tac = ((CellInfoTdscdma) item).getCellIdentity().getLac();
                        if (tuCell.getCid() == ci && tuCell.getLac() == tac) {
                            fillTdscdmaCellIdentity(tuCell, ((CellInfoTdscdma) item).getCellIdentity());
                            setCellConnectionStatus(tuCell, item);
                            break;
                        }
                    } else if (item instanceof CellInfoGsm && tuCell.getCellType() == NetworkTypes.NetworkClass._2G) {
                        ci = ((CellInfoGsm) item).getCellIdentity().getCid();
                        tac = ((CellInfoGsm) item).getCellIdentity().getLac();
                        if (tuCell.getCid() == ci && tuCell.getLac() == tac) {
                            fillGsmCellIdentity(tuCell, ((CellInfoGsm) item).getCellIdentity());
                            setCellConnectionStatus(tuCell, item);
                            break;
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                            item instanceof CellInfoWcdma && tuCell.getCellType() == NetworkTypes.NetworkClass._3G) {
                        ci = ((CellInfoWcdma) item).getCellIdentity().getCid();
                        tac = ((CellInfoWcdma) item).getCellIdentity().getLac();
                        if (tuCell.getCid() == ci && tuCell.getLac() == tac) {
                            fillWcdmaCellIdentity(tuCell, ((CellInfoWcdma) item).getCellIdentity());
                            setCellConnectionStatus(tuCell, item);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, TAG, "Exception in setCellConnectionStatus.", e);
                tuCell.setConnectionStatus(NetworkTypes.ConnectionStatus.ERROR.getCode());
            }
        }
    }

    /**
     * getCellConnectionStatus exists only from API 28, so older devices leave the tower's status
     * as it was.
     */
    private static void setCellConnectionStatus(CellTower cell, CellInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            cell.setConnectionStatus(NetworkTypes.ConnectionStatus.fromCellConnectionStatus(
                    info.getCellConnectionStatus()).getCode());
        }
    }

    /**
     * Same API 28 rule as setCellConnectionStatus, for a neighbour entry.
     */
    private static void setSecondaryConnectionStatus(CellInfo2 cell, CellInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            cell.setCellConnectionStatus(NetworkTypes.ConnectionStatus.fromCellConnectionStatus(
                    info.getCellConnectionStatus()).getCode());
        }
    }

    /**
     * Multi-SIM choice: every registered cell of exactly the connection's class (LTE also for 5G)
     * becomes a candidate built from CellTower.copyOf(tuCell). Unlike the single-SIM scan, an
     * UNKNOWN class here matches nothing.
     */
    private static CellTower pickCellTower(List<CellInfo> allCellInfo, CellTower tuCell,
                                           NetworkTypes.NetworkClass networkClass, int simSlot, int activeSimCount,
                                           NrStateTracker nrStateTracker) {
        List<CellTower> rawCellList = new ArrayList<>();
        for (final CellInfo item : allCellInfo) {
            if (item instanceof CellInfoLte && item.isRegistered() && (networkClass == NetworkTypes.NetworkClass._4G ||
                    networkClass == NetworkTypes.NetworkClass._5G)) {
                // The same status value 2 that buildCellTower skips as a secondary serving cell is
                // excluded from the candidates.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && item.getCellConnectionStatus() == 2) {
                    continue;
                } else {
                    CellTower gsmCellFromLte = CellTower.copyOf(tuCell);
                    setCellConnectionStatus(gsmCellFromLte, item);
                    fillLteCellIdentity(gsmCellFromLte, ((CellInfoLte) item).getCellIdentity());
                    rawCellList.add(gsmCellFromLte);
                }
            } else if (Build.VERSION.SDK_INT > 17 && item instanceof CellInfoWcdma && item.isRegistered()
                    && networkClass == NetworkTypes.NetworkClass._3G) {
                CellTower wcdmaCellTower = CellTower.copyOf(tuCell);
                setCellConnectionStatus(wcdmaCellTower, item);
                fillWcdmaCellIdentity(wcdmaCellTower, ((CellInfoWcdma) item).getCellIdentity());
                rawCellList.add(wcdmaCellTower);
            } else if (item instanceof CellInfoGsm && item.isRegistered() && networkClass == NetworkTypes.NetworkClass._2G) {
                CellTower gsmCellTower = CellTower.copyOf(tuCell);
                setCellConnectionStatus(gsmCellTower, item);
                fillGsmCellIdentity(gsmCellTower, ((CellInfoGsm) item).getCellIdentity());
                rawCellList.add(gsmCellTower);
            } else if (item instanceof CellInfoCdma && item.isRegistered() && networkClass == NetworkTypes.NetworkClass.CDMA) {
                CellTower cdmaCellTower = CellTower.copyOf(tuCell);
                setCellConnectionStatus(cdmaCellTower, item);
                fillCdmaCellIdentity(cdmaCellTower, ((CellInfoCdma) item).getCellIdentity());
                rawCellList.add(cdmaCellTower);
            } else if (Build.VERSION.SDK_INT > 28 && item instanceof CellInfoTdscdma && item.isRegistered() &&
                    networkClass == NetworkTypes.NetworkClass.TD_SCDMA) {

                CellTower tdscdmaCell = CellTower.copyOf(tuCell);
                setCellConnectionStatus(tdscdmaCell, item);
                fillTdscdmaCellIdentity(tdscdmaCell, ((CellInfoTdscdma) item).getCellIdentity());
                rawCellList.add(tdscdmaCell);

            } else if (Build.VERSION.SDK_INT > 28 && item instanceof CellInfoNr && item.isRegistered() &&
                    networkClass == NetworkTypes.NetworkClass._5G &&
                    item.getCellConnectionStatus() != 2) {

                CellIdentityNr cellIdentity = (CellIdentityNr) ((CellInfoNr) item).getCellIdentity();
                if (isIncorrect5gSa(tuCell, cellIdentity)) {
                    continue;
                }
                CellTower nrCell = CellTower.copyOf(tuCell);
                setCellConnectionStatus(nrCell, item);
                fillNrCellIdentity(nrCell, cellIdentity, nrStateTracker);
                rawCellList.add(nrCell);
            }
        }

        // No candidate returns the unchanged tower and one candidate is taken as it is; with
        // several, slot 0 takes the first, slot 1 with exactly two active SIMs takes the second,
        // and others search by operator code.
        if (rawCellList.size() == 0) {
            // No valid cell found
            return tuCell;
        } else if (rawCellList.size() == 1) {
            // Only one valid cell
            return rawCellList.get(0);
        } else {

            // multi-SIM valid cells found
            if (simSlot == 0) {
                return rawCellList.get(0);
            } else if (activeSimCount == 2 && simSlot == 1) {
                return rawCellList.get(1);
            }

            // Pick the cell whose own mcc-mnc matches the SIM mcc-mnc
            for (CellTower rawCell : rawCellList) {
                if (rawCell.getMcc().equals(rawCell.getMccExtra()) && rawCell.getMnc().equals(rawCell.getMncExtra())) {
                    return rawCell;
                }
            }
        }
        // return default
        return tuCell;
    }

    /**
     * Copies an LTE identity into the tower: TAC as LAC, CI as CID, PCI, bandwidth on API 28+,
     * EARFCN on API 24+, bands and extra PLMNs on API 30+, and marks it 4G.
     */
    private static void fillLteCellIdentity(CellTower gsmCell, CellIdentityLte cellIdentityLte) {
        // Below API 28 the int getters are used and turned into text, so an unavailable int
        // becomes its decimal string rather than null.
        if (Build.VERSION.SDK_INT > 27) {
            // Android API returns a string
            gsmCell.setMccExtra(cellIdentityLte.getMccString());
            gsmCell.setMncExtra(cellIdentityLte.getMncString());
        } else {
            // Android API returns an integer
            gsmCell.setMccExtra(String.valueOf(cellIdentityLte.getMcc()));
            gsmCell.setMncExtra(String.valueOf(cellIdentityLte.getMnc()));
        }

        gsmCell.setLac(cellIdentityLte.getTac());
        gsmCell.setCid(cellIdentityLte.getCi());
        gsmCell.setPci(cellIdentityLte.getPci());
        if (Build.VERSION.SDK_INT > 27) {
            gsmCell.setBandwidth(cellIdentityLte.getBandwidth());
        }
        if (Build.VERSION.SDK_INT > 23) {
            gsmCell.setRfcn(cellIdentityLte.getEarfcn());
        }
        if (Build.VERSION.SDK_INT > 29) {
            gsmCell.setCellBands(cellIdentityLte.getBands());
            gsmCell.setPlmnList(cellIdentityLte.getAdditionalPlmns());
        }
        gsmCell.setCellType(NetworkTypes.NetworkClass._4G);
    }

    /**
     * Copies a WCDMA identity: LAC, CID and PSC, with PCI set to the half-min sentinel because
     * WCDMA has no PCI, UARFCN on API 24+ and extra PLMNs on API 30+, and marks it 3G.
     */
    @SuppressLint("NewApi")
    private static void fillWcdmaCellIdentity(CellTower gsmCell, CellIdentityWcdma cellIdentityWcdma) {
        if (Build.VERSION.SDK_INT > 27) {
            // Android API returns a string
            gsmCell.setMccExtra(cellIdentityWcdma.getMccString());
            gsmCell.setMncExtra(cellIdentityWcdma.getMncString());
        } else {
            // Android API returns an integer
            gsmCell.setMccExtra(String.valueOf(cellIdentityWcdma.getMcc()));
            gsmCell.setMncExtra(String.valueOf(cellIdentityWcdma.getMnc()));
        }

        gsmCell.setLac(cellIdentityWcdma.getLac());
        gsmCell.setCid(cellIdentityWcdma.getCid());
        gsmCell.setPsc(cellIdentityWcdma.getPsc());
        gsmCell.setPci(QosDefaults.getHalfMinSentinel());

        if (Build.VERSION.SDK_INT > 23) {
            gsmCell.setRfcn(cellIdentityWcdma.getUarfcn());
        }
        if (Build.VERSION.SDK_INT > 29) {
            gsmCell.setPlmnList(cellIdentityWcdma.getAdditionalPlmns());
        }
        gsmCell.setCellType(NetworkTypes.NetworkClass._3G);
    }

    /**
     * Copies a GSM identity: LAC and CID, PCI set to half-min, ARFCN and BSIC on API 24+, extra
     * PLMNs on API 30+, and marks it 2G.
     */
    private static void fillGsmCellIdentity(CellTower gsmCell, CellIdentityGsm cellIdentityGsm) {
        if (Build.VERSION.SDK_INT > 27) {
            // Android API returns a string
            gsmCell.setMccExtra(cellIdentityGsm.getMccString());
            gsmCell.setMncExtra(cellIdentityGsm.getMncString());
        } else {
            // Android API returns an integer
            gsmCell.setMccExtra(String.valueOf(cellIdentityGsm.getMcc()));
            gsmCell.setMncExtra(String.valueOf(cellIdentityGsm.getMnc()));
        }

        gsmCell.setLac(cellIdentityGsm.getLac());
        gsmCell.setCid(cellIdentityGsm.getCid());
        gsmCell.setPci(QosDefaults.getHalfMinSentinel());
        if (Build.VERSION.SDK_INT > 23) {
            gsmCell.setRfcn(cellIdentityGsm.getArfcn());
            gsmCell.setBsic(cellIdentityGsm.getBsic());
        }
        if (Build.VERSION.SDK_INT > 29) {
            gsmCell.setPlmnList(cellIdentityGsm.getAdditionalPlmns());
        }
        gsmCell.setCellType(NetworkTypes.NetworkClass._2G);
    }

    /**
     * Copies a CDMA identity: network id as LAC and base-station id as CID; the MCC extra is the
     * half-min text since CDMA has none, and the cell is marked CDMA.
     */
    private static void fillCdmaCellIdentity(CellTower gsmCell, CellIdentityCdma cellIdentityCdma) {
        gsmCell.setMccExtra(QosDefaults.getHalfMinSentinelText());
        // CDMA system id is stored as mnc
        gsmCell.setMncExtra(String.valueOf(cellIdentityCdma.getSystemId()));

        gsmCell.setLac(cellIdentityCdma.getNetworkId());
        gsmCell.setCid(cellIdentityCdma.getBasestationId());
        gsmCell.setPci(QosDefaults.getHalfMinSentinel());
        gsmCell.setCellType(NetworkTypes.NetworkClass.CDMA);
    }

    /**
     * Copies a TD-SCDMA identity including CPID and UARFCN; every call site in this class is
     * behind an API 29+ (or 30+) check, which the NewApi suppression relies on.
     */
    @SuppressLint("NewApi")
    private static void fillTdscdmaCellIdentity(CellTower gsmCell, CellIdentityTdscdma cellIdentityTdscdma) {
        // Android API returns a string
        gsmCell.setMccExtra(cellIdentityTdscdma.getMccString());
        gsmCell.setMncExtra(cellIdentityTdscdma.getMncString());

        gsmCell.setLac(cellIdentityTdscdma.getLac());
        gsmCell.setCid(cellIdentityTdscdma.getCid());
        gsmCell.setCpid(cellIdentityTdscdma.getCpid());
        gsmCell.setRfcn(cellIdentityTdscdma.getUarfcn());
        gsmCell.setCellType(NetworkTypes.NetworkClass.TD_SCDMA);
        if (Build.VERSION.SDK_INT > 29) {
            gsmCell.setPlmnList(cellIdentityTdscdma.getAdditionalPlmns());
        }
    }

    /**
     * Copies an NR identity, with TAC as LAC, NCI as CID, PCI and NR-ARFCN, and marks it 5G; the
     * bearer status comes from the tracker, or is ERROR without one. All callers check API 29 or
     * higher first.
     */
    @SuppressLint("NewApi")
    private static void fillNrCellIdentity(CellTower gsmCell, CellIdentityNr cellIdentityNr, NrStateTracker nrStateTracker) {
        gsmCell.setMccExtra(cellIdentityNr.getMccString());
        gsmCell.setMncExtra(cellIdentityNr.getMncString());
        gsmCell.setLac(cellIdentityNr.getTac());
        // 5G NCI is a long value
        gsmCell.setCid(cellIdentityNr.getNci());
        gsmCell.setPci(cellIdentityNr.getPci());
        gsmCell.setRfcn(cellIdentityNr.getNrarfcn());
        gsmCell.setCellType(NetworkTypes.NetworkClass._5G);
        if (Build.VERSION.SDK_INT > 29) {
            gsmCell.setCellBands(cellIdentityNr.getBands());
            gsmCell.setPlmnList(cellIdentityNr.getAdditionalPlmns());
        }
        int nrBearer;
        if (nrStateTracker != null) {
            nrBearer = nrStateTracker.getNrBearerStatus();
        } else {
            nrBearer = NetworkTypes.NrBearerStatus.ERROR.getCode();
        }
        gsmCell.setNrBearer(nrBearer);
    }

    /**
     * Returns {downstream, upstream} link bandwidth in kbps of the first network whose transports
     * fit the given type. The half-min pair means not measured or no fitting network, and the min
     * pair means an exception.
     */
    static int[] getBandwidthKbps(Context context, NetworkType type) {
        try {
            int bestDown_bw = QosDefaults.getHalfMinSentinel();
            int stepUp_bw = QosDefaults.getHalfMinSentinel();
            int[] resultBW = new int[]{bestDown_bw, stepUp_bw};
            if (Build.VERSION.SDK_INT < 21) {
                return resultBW;
            }
            ConnectivityManager conMan =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (conMan == null) {
                return resultBW;
            }
            final Network[] networkInfo = conMan.getAllNetworks();
            if (networkInfo != null) {
                if (networkInfo.length == 0) {
                    return resultBW;
                }
                for (final Network network : networkInfo) {
                    NetworkCapabilities nc = conMan.getNetworkCapabilities(network);
                    if (nc == null) {
                        continue;
                    }
                    // Networks are visited in the order getAllNetworks gives them and the first
                    // fitting one wins; a null capability set is skipped.
                    if (hasTransportForType(nc, type)) {
                        bestDown_bw = nc.getLinkDownstreamBandwidthKbps();
                        stepUp_bw = nc.getLinkUpstreamBandwidthKbps();
                        resultBW = new int[]{bestDown_bw, stepUp_bw};
                        break;
                    }
                }
            } else {
                return resultBW;
            }
            return resultBW;
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Error accessing Connectivity Manager.", e);
        }
        return new int[]{QosDefaults.getMinSentinel(), QosDefaults.getMinSentinel()};
    }

    // 0: not performed, 1: Wi-Fi not connected, 2: Wi-Fi connected
    static int getWifiConnectionState(final Context context) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Queries the Wi-Fi network by type rather than the active one, so a connected Wi-Fi
            // that is not the default network still reports 2.
            final NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info == null) {
                return 0;
            }
            return info.isConnected() ? 2 : 1;
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Exception in getNetworkInfo.", e);
        }
        return 0;
    }

    /**
     * Whether the current connection suits the configured kind (QosDefaults.NET_TYPE_*): Wi-Fi
     * only, mobile (Wi-Fi too), none, or any connected network for the other kinds.
     */
    static boolean isConnectionAllowed(final Context context, int connectionKind) {
        switch (connectionKind) {
            case QosDefaults.NET_TYPE_NONE:
                return false;
            case QosDefaults.NET_TYPE_WIFI:
                return isOnWifi(context, false);
            case QosDefaults.NET_TYPE_MOBILE:
                return isOnWifi(context, false) || isOnMobileNetwork(context);
            default:
                // Every other kind uses the full connectivity classification, so its outcome
                // follows getConnectivityState and UtilityFunctions.isConnectedNetwork.
                return UtilityFunctions.isConnectedNetwork(getConnectivityState(context));
        }
    }

    // 0: not performed, 1: VPN not connected, 2: VPN connected
    static int getVpnConnectionState(final Context context) {
        // VPN state by type is read only from API 21; older devices and a missing manager or
        // network info report 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return 0;
        } else {
            try {
                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                if (cm == null) {
                    return 0;
                }
                final NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);

                if (info == null) {
                    return 0;
                }
                if (info.isConnected()) {
                    return 2;
                } else {
                    return 1;
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, TAG, "Exception in getNetworkInfo.", e);
            }
            return 0;
        }
    }

    @SuppressLint("MissingPermission")
    static NrStateTracker getServiceState(final Context context) {
        ServiceStateSnapshot snapshot = TelephonyAccessor.getInstance().getTelephonyInfo();
        return new NrStateTracker(snapshot, context);
    }

    /**
     * Returns 2 when airplane mode is on, 1 when off (including an unset value, which defaults to
     * 0), and 0 when the setting cannot be read.
     */
    static int getAirplaneModeState(Context context) {
        int result;
        try {
            result = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0);
        } catch (Exception e) {
            return 0;
        }
        return result == 0 ? 1 : 2;
    }

    @SuppressLint("MissingPermission")
    static boolean isCellInfoMatching(final Context context, @NonNull final NetworkType netType,
                                      @NonNull final String CIDFromCloud,
                                      @NonNull final String LACFromCloud,
                                      @NonNull final String cellTechFromCloud,
                                      @NonNull final String PCIFromCloud,
                                      @NonNull final String PSCFromCloud,
                                      @NonNull final String CPIDFromCloud,
                                      @NonNull final String BSICFromCloud,
                                      @NonNull final String RFCNFomCloud,
                                      @NonNull final String BandwidthFromCloud,
                                      @NonNull final String BssidFomCloud,
                                      @NonNull final String MeterdnessState) {

        final boolean currentHasPStatePerm = UtilityFunctions.hasLocationAccess(context, true);

        TelephonyManager telephonyManager;
        try {
            telephonyManager = TelephonyAccessor.getInstance().getTelephonyManager();
        } catch (TelephonyException um) {
            return true;
        }
        final int lastKnownNetworkType =
                getNetworkTypeOrDefault(context, telephonyManager);
        // Multi-SIM is judged here by a stored SIM count above one, not by
        // PreferenceStore.isMultiSim as in getConnectivityState and getSignalInfo.
        final boolean hasSimStates = PreferenceStore.getSimCount(context) > 1;

        //Get network type for specific slot for older devices
        int lastKnownNetworkType1 = lastKnownNetworkType;
        // Before API 24 on multi-SIM the type comes from the active mobile subtype, or from the
        // data SIM when that is unknown.
        if (hasSimStates && Build.VERSION.SDK_INT < 24) {
            final SimConfig dataSim = SimStore.getDataSimConfig(context);
            int mobileNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
            final ConnectivityManager connMgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr == null) {
                return true;
            }
            NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
            if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                mobileNetworkType = netInfo.getSubtype();
            }
            if (mobileNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                lastKnownNetworkType1 = getNetworkTypeForSim(telephonyManager, dataSim);
            } else {
                lastKnownNetworkType1 = mobileNetworkType;
            }
        }
        final RadioNetworkType technologyFromNetworkType = technologyFromNetworkType(lastKnownNetworkType1);
        final SimConfig dataSim = hasSimStates ? SimStore.getDataSimConfig(context) : null;
        final String[] mccMnc = getMccMncArray(telephonyManager, currentHasPStatePerm,
                technologyFromNetworkType, hasSimStates, dataSim);

        List<CellInfo> cellInfos = null;
        NrStateTracker nrStateTracker = null;
        // Without location access no cell list or tracker is read, and buildCellTower then returns
        // the tower with only the constructor's values.
        if (currentHasPStatePerm) {
            cellInfos = getAllCellInfos(context, telephonyManager);
            nrStateTracker = getServiceState(context);
        }
        final String mcc = mccMnc[0];
        final String mnc = mccMnc[1];
        final CellTower tuCell = buildCellTower(cellInfos, telephonyManager,
                nrStateTracker, currentHasPStatePerm, mcc, mnc,
                technologyFromNetworkType(lastKnownNetworkType1),
                hasSimStates ? SimStore.getDataSimConfig(context).getSlotId() : 0,
                hasSimStates ? PreferenceStore.getSimCount(context) : 1);

        // The compared technology is normalized against the found cell's class, e.g. NR on an LTE
        // anchor becomes the FIVEG_LTE rep number.
        int networkClass = normalizeTechnology(tuCell.getCellType(),
                technologyFromNetworkType(lastKnownNetworkType1).getRepNumber());

        // Parameters to compare
        final String cid = String.valueOf(tuCell.getCid());
        final String lac = String.valueOf(tuCell.getLac());
        final String pci = String.valueOf(tuCell.getPci());
        final String psc = String.valueOf(tuCell.getPsc());
        final String cpid = String.valueOf(tuCell.getCpid());
        final String bsic = String.valueOf(tuCell.getBsic());
        final String rfcn = String.valueOf(tuCell.getRfcn());
        final String bandwidth = String.valueOf(tuCell.getBandwidth());
        final String technology = String.valueOf(networkClass);

        final String meterdness = String.valueOf(getMeteredState(context, netType));

        // All fields must match exactly as text, the recorded BSSID must be the half-min text that
        // marks a non-Wi-Fi record, and the metered state must match too; e.g. a recorded PCI
        // "123" matches only a current PCI of 123.
        boolean result = CIDFromCloud.equals(cid) &&
                cellTechFromCloud.equals(technology) &&
                BssidFomCloud.equals(QosDefaults.getHalfMinSentinelText()) && RFCNFomCloud.equals(rfcn) && PCIFromCloud.equals(pci) &&
                PSCFromCloud.equals(psc) && LACFromCloud.equals(lac) && CPIDFromCloud.equals(cpid) &&
                BandwidthFromCloud.equals(bandwidth) && BSICFromCloud.equals(bsic) &&
                MeterdnessState.equals(meterdness);
        return result;
    }

    // 0: not performed, 1: ringing, 2: off hook, 3: idle
    static int getCallState(final Context context) {
        // Apps targeting API 31+ need phone-state permission to read the call state, so without it
        // the check is reported as not performed.
        if (UtilityFunctions.getTargetSdk(FrameworkState.getAppContext()) > 30 &&
                !UtilityFunctions.checkPhoneStatePermission(context)) {
            return 0;
        }

        final int callState;
        // Get call state from TelephonyAccessor for error handling
        try {
            callState = TelephonyAccessor.getInstance().getCallState();
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, TAG, "Error in getCallState method.", e);
            return 0;
        }

        switch (callState) {
            case TelephonyManager.CALL_STATE_IDLE:
                return 3;
            case TelephonyManager.CALL_STATE_RINGING:
                return 1;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                return 2;
            default:
                return 0;
        }
    }

    @SuppressLint("MissingPermission")
    static int getDataRoamingState(final Context context) {
        int iEnabled;
        int iDataRoaming;

        try {
            final SimConfig dataSim = SimStore.getDataSimConfig(context);
            if (dataSim.getSimState() != TelephonyManager.SIM_STATE_READY) {
                return NetworkTypes.MobileDataRoamingState.DATA_OFF_ROAMING_OFF.getCode();
            }

            iEnabled = -1;
            iDataRoaming = -1;
            // On API 29+ both flags come from TelephonyManager; if the manager is unavailable both
            // stay -1 and the result is 0.
            if (Build.VERSION.SDK_INT > 28) {
                // Get telephony manager from TelephonyAccessor for error handling
                try {
                    final TelephonyManager telephonyManager = TelephonyAccessor.getInstance().getTelephonyManager();
                    iEnabled = telephonyManager.isDataEnabled() ? 1 : 0;
                    iDataRoaming = telephonyManager.isDataRoamingEnabled() ? 1 : 0;
                } catch (TelephonyException ignored) {
                }
            } else {
                // Using reflection for API below Q
                final ConnectivityManager dataManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Below API 29 roaming comes from the data SIM config and data enabled from a
                // reflective call on ConnectivityManager, which stays -1 if it fails.
                final int dataRoaming = SimStore.getDataSimConfig(context).getDataRoaming();
                try {
                    final Method dataMtd = dataManager.getClass().getDeclaredMethod("getMobileDataEnabled");
                    dataMtd.setAccessible(true);
                    iEnabled = (boolean) dataMtd.invoke(dataManager) ? 1 : 0;
                } catch (Exception ignored) {
                }
                iDataRoaming = dataRoaming;
            }
        } catch (final Exception e) {
            LogManager.log(LogLevel.ERROR.code, TAG, "Ex thrown while accessing TM.", e);
            return 0;
        }

        // Each known pair has its own code, e.g. data on (1) with roaming unknown (-1) gives
        // DATA_ON_ROAMING_UNSUPPORTED; both unknown, or any value outside -1 to 1, give 0.
        if (iEnabled == 1 && iDataRoaming == -1) {
            return NetworkTypes.MobileDataRoamingState.DATA_ON_ROAMING_UNSUPPORTED.getCode();
        } else if (iEnabled == 0 && iDataRoaming == -1) {
            return NetworkTypes.MobileDataRoamingState.DATA_OFF_ROAMING_UNSUPPORTED.getCode();
        } else if (iEnabled == 1 && iDataRoaming == 0) {
            return NetworkTypes.MobileDataRoamingState.DATA_ON_ROAMING_OFF.getCode();
        } else if (iEnabled == 0 && iDataRoaming == 0) {
            return NetworkTypes.MobileDataRoamingState.DATA_OFF_ROAMING_OFF.getCode();
        } else if (iEnabled == 1 && iDataRoaming == 1) {
            return NetworkTypes.MobileDataRoamingState.DATA_ON_ROAMING_ON.getCode();
        } else if (iEnabled == 0 && iDataRoaming == 1) {
            return NetworkTypes.MobileDataRoamingState.DATA_OFF_ROAMING_ON.getCode();

        } else if (iEnabled == -1 && iDataRoaming == 0) {
            return NetworkTypes.MobileDataRoamingState.DATA_UNSUPPORTED_ROAMING_OFF.getCode();

        } else if (iEnabled == -1 && iDataRoaming == 1) {
            return NetworkTypes.MobileDataRoamingState.DATA_UNSUPPORTED_ROAMING_ON.getCode();
        } else {
            return 0;
        }
    }

    /**
     * Returns the number of cell entries, the half-min sentinel without location access, and the
     * min sentinel for a null list.
     */
    static int countCellInfos(Context context, List<CellInfo> allCellInfo,
                              boolean hasLocationAccess) {
        int count = QosDefaults.getHalfMinSentinel();
        if (!hasLocationAccess) {
            return count;
        }
        try {
            count = allCellInfo != null ? allCellInfo.size() : QosDefaults.getMinSentinel();
        } catch (Exception e) {
            count = QosDefaults.getMinSentinel();
            LogManager.log(LogLevel.ERROR.code, TAG, "Ex retrieving cell info", e);
        }
        return count;
    }

    /**
     * True when a neighbour cell's identity should be dropped; the whole check is disabled by the
     * skipCellValidation setting.
     */
    static boolean isInvalidCell(final boolean cdmaTech, final String mcc, final String mnc,
                                 final long cid, final int lac, final NetworkTypes.NetworkClass networkClass) {
        if (FrameworkState.getConfig().skipCellValidation) {
            return false;
        }
        // Sanitize cid and lac per technology
        return (cid != CellTower.sanitizeCid(cid, networkClass) ||
                lac != CellTower.sanitizeLac(lac, networkClass)) ||
                (mcc == null || mnc == null) ||
                (mcc.equals(QosDefaults.getMinSentinelText()) || mnc.equals(QosDefaults.getMinSentinelText())) ||
                ((networkClass != NetworkTypes.NetworkClass.CDMA && mcc.equals(QosDefaults.getHalfMinSentinelText())) ||
                        mnc.equals(QosDefaults.getHalfMinSentinelText())) ||
                (!cdmaTech && Integer.parseInt(mcc) <= 0) || Integer.parseInt(mnc) < 0;
    }

    /**
     * Lists up to ten neighbour cells with identity and signal, in the order the cell list gives
     * them. It returns null for a null or empty list but an empty list when every entry is
     * filtered, and skips unregistered cells when registeredCellsOnly is set.
     */
    static List<CellInfo2> getSecondaryCells(@Nullable final Context context,
                                             @Nullable final RadioNetworkType technologyFromNetworkType,
                                             @Nullable final TelephonyManager telephonyManager,
                                             @Nullable final List<CellInfo> allCellInfo) {

        if (allCellInfo == null || allCellInfo.isEmpty()) {
            return null;
        }

        List<CellInfo2> cellInfo2List = new ArrayList<>();
        // Based on the connection's technology, not each neighbour's, so on a CDMA-family
        // connection the MCC positivity check is skipped for every neighbour.
        final boolean isCdmaFamily = isCdmaFamily(technologyFromNetworkType);
        String MCC, MNC;
        long CID = QosDefaults.getMinSentinel();
        int LAC = QosDefaults.getMinSentinel();

        for (final CellInfo ci : allCellInfo) {
            if (FrameworkState.getConfig().registeredCellsOnly && !ci.isRegistered()) {
                continue;
            }
            if (ci instanceof CellInfoLte) {
                if (Build.VERSION.SDK_INT > 27) {
                    MCC = ((CellInfoLte) ci).getCellIdentity().getMccString();
                    MNC = ((CellInfoLte) ci).getCellIdentity().getMncString();
                } else {
                    MCC = String.valueOf((((CellInfoLte) ci).getCellIdentity().getMcc()));
                    MNC = String.valueOf((((CellInfoLte) ci).getCellIdentity().getMnc()));
                }
                CID = ((CellInfoLte) ci).getCellIdentity().getCi();
                LAC = ((CellInfoLte) ci).getCellIdentity().getTac();
                final boolean isFiltered = isInvalidCell(isCdmaFamily, MCC, MNC, CID, LAC,
                        NetworkTypes.NetworkClass._4G);
                if (isFiltered) {
                    continue;
                }
                CellInfo2 secCellLte = new CellInfo2(NetworkTypes.NetworkClass._4G, CID, LAC, MCC, MNC,
                        ci.isRegistered() ? 1 : 0);
                secCellLte.setPci(((CellInfoLte) ci).getCellIdentity().getPci());
                if (Build.VERSION.SDK_INT > 27) {
                    secCellLte.setBandwidth(((CellInfoLte) ci).getCellIdentity().getBandwidth());
                }
                setSecondaryConnectionStatus(secCellLte, ci);

                if (Build.VERSION.SDK_INT > 23) {
                    secCellLte.setRfcn(((CellInfoLte) ci).getCellIdentity().getEarfcn());
                }
                if (Build.VERSION.SDK_INT > 29) {
                    secCellLte.setCellBands(((CellInfoLte) ci).getCellIdentity().getBands());
                    secCellLte.setPlmnList(((CellInfoLte) ci).getCellIdentity().getAdditionalPlmns());
                    final ClosedSubscriberGroupInfo csgInfo = ((CellInfoLte) ci).getCellIdentity().getClosedSubscriberGroupInfo();
                    if (csgInfo != null) {
                        secCellLte.setCsgIdentity(csgInfo.getCsgIdentity());
                        secCellLte.setCsgIndicator(csgInfo.getCsgIndicator());
                        secCellLte.setHomeNodebName(csgInfo.getHomeNodebName());
                    }
                }
                final CellSignalStrengthLte cellSignalStrengthLte = ((CellInfoLte) ci).getCellSignalStrength();
                secCellLte.setRssi(cellSignalStrengthLte.getDbm());
                secCellLte.setAsu(cellSignalStrengthLte.getAsuLevel());
                secCellLte.setLevel(cellSignalStrengthLte.getLevel());
                secCellLte.setTa(cellSignalStrengthLte.getTimingAdvance());
                if (Build.VERSION.SDK_INT > 25) {
                    secCellLte.setCqi(cellSignalStrengthLte.getCqi());
                    secCellLte.setRsrp(cellSignalStrengthLte.getRsrp());
                    secCellLte.setRsrq(cellSignalStrengthLte.getRsrq());
                    secCellLte.setRssnr(cellSignalStrengthLte.getRssnr());
                }
                if (Build.VERSION.SDK_INT > 28) {
                    // On API 29+ the RSSI from getDbm set above is replaced with the dedicated
                    // getRssi value.
                    secCellLte.setRssi(cellSignalStrengthLte.getRssi());
                }
                if (Build.VERSION.SDK_INT > 30) {
                    secCellLte.setCqiTableIndex(cellSignalStrengthLte.getCqiTableIndex());
                }
                cellInfo2List.add(secCellLte);
            } else if (Build.VERSION.SDK_INT > 17 && ci instanceof CellInfoWcdma) {
                if (Build.VERSION.SDK_INT > 27) {
                    MCC = ((CellInfoWcdma) ci).getCellIdentity().getMccString();
                    MNC = ((CellInfoWcdma) ci).getCellIdentity().getMncString();
                } else {
                    MCC = String.valueOf((((CellInfoWcdma) ci).getCellIdentity().getMcc()));
                    MNC = String.valueOf((((CellInfoWcdma) ci).getCellIdentity().getMnc()));
                }
                CID = ((CellInfoWcdma) ci).getCellIdentity().getCid();
                LAC = ((CellInfoWcdma) ci).getCellIdentity().getLac();
                final boolean isFiltered = isInvalidCell(isCdmaFamily, MCC, MNC, CID, LAC,
                        NetworkTypes.NetworkClass._3G);
                if (isFiltered) {
                    continue;
                }

                CellInfo2 secCellWcdma = new CellInfo2(NetworkTypes.NetworkClass._3G, CID, LAC, MCC, MNC,
                        ci.isRegistered() ? 1 : 0);
                secCellWcdma.setPsc(((CellInfoWcdma) ci).getCellIdentity().getPsc());
                if (Build.VERSION.SDK_INT > 23) {
                    secCellWcdma.setRfcn(((CellInfoWcdma) ci).getCellIdentity().getUarfcn());
                }
                setSecondaryConnectionStatus(secCellWcdma, ci);

                if (Build.VERSION.SDK_INT > 29) {
                    secCellWcdma.setPlmnList(((CellInfoWcdma) ci).getCellIdentity().getAdditionalPlmns());
                    final ClosedSubscriberGroupInfo csgInfo = ((CellInfoWcdma) ci).getCellIdentity().getClosedSubscriberGroupInfo();
                    if (csgInfo != null) {
                        secCellWcdma.setCsgIdentity(csgInfo.getCsgIdentity());
                        secCellWcdma.setCsgIndicator(csgInfo.getCsgIndicator());
                        secCellWcdma.setHomeNodebName(csgInfo.getHomeNodebName());
                    }
                }
                CellSignalStrengthWcdma cellSignalStrengthWcdma = ((CellInfoWcdma) ci).getCellSignalStrength();
                secCellWcdma.setRssi(getRssiWcdma(cellSignalStrengthWcdma));
                secCellWcdma.setEcno(getEcNoWcdma(cellSignalStrengthWcdma));
                secCellWcdma.setRscp(getRscpWcdma(cellSignalStrengthWcdma));
                secCellWcdma.setAsu(cellSignalStrengthWcdma.getAsuLevel());
                secCellWcdma.setLevel(cellSignalStrengthWcdma.getLevel());
                cellInfo2List.add(secCellWcdma);
            } else if (ci instanceof CellInfoGsm) {
                if (Build.VERSION.SDK_INT > 27) {
                    MCC = ((CellInfoGsm) ci).getCellIdentity().getMccString();
                    MNC = ((CellInfoGsm) ci).getCellIdentity().getMncString();
                } else {
                    MCC = String.valueOf((((CellInfoGsm) ci).getCellIdentity().getMcc()));
                    MNC = String.valueOf((((CellInfoGsm) ci).getCellIdentity().getMnc()));
                }
                CID = ((CellInfoGsm) ci).getCellIdentity().getCid();
                LAC = ((CellInfoGsm) ci).getCellIdentity().getLac();
                final boolean isFiltered = isInvalidCell(isCdmaFamily, MCC, MNC, CID, LAC,
                        NetworkTypes.NetworkClass._2G);
                if (isFiltered) {
                    continue;
                }

                CellInfo2 secCellGsm = new CellInfo2(NetworkTypes.NetworkClass._2G, CID, LAC, MCC, MNC,
                        ci.isRegistered() ? 1 : 0);
                if (Build.VERSION.SDK_INT > 23) {
                    final int arfcn = ((CellInfoGsm) ci).getCellIdentity().getArfcn();
                    secCellGsm.setRfcn(arfcn);
                    final int bsic = ((CellInfoGsm) ci).getCellIdentity().getBsic();
                    secCellGsm.setBsic(bsic);
                }

                setSecondaryConnectionStatus(secCellGsm, ci);
                if (Build.VERSION.SDK_INT > 29) {
                    secCellGsm.setPlmnList(((CellInfoGsm) ci).getCellIdentity().getAdditionalPlmns());
                }
                CellSignalStrengthGsm cellSignalStrengthGsm = ((CellInfoGsm) ci).getCellSignalStrength();
                secCellGsm.setRssi(cellSignalStrengthGsm.getDbm());
                secCellGsm.setAsu(cellSignalStrengthGsm.getAsuLevel());
                secCellGsm.setLevel(cellSignalStrengthGsm.getLevel());
                if (Build.VERSION.SDK_INT > 28) {
                    secCellGsm.setBitErrorRate(cellSignalStrengthGsm.getBitErrorRate());
                }
                if (Build.VERSION.SDK_INT > 25) {
                    secCellGsm.setTa(cellSignalStrengthGsm.getTimingAdvance());
                }
                cellInfo2List.add(secCellGsm);

            } else if (ci instanceof CellInfoCdma) {
                MCC = QosDefaults.getHalfMinSentinelText();
                MNC = String.valueOf((((CellInfoCdma) ci).getCellIdentity().getSystemId()));
                CID = ((CellInfoCdma) ci).getCellIdentity().getBasestationId();
                LAC = ((CellInfoCdma) ci).getCellIdentity().getNetworkId();
                // CDMA neighbours are dropped without a TelephonyManager, because the current
                // technology must be read from it below.
                if (telephonyManager == null) {
                    continue;
                }

                final boolean isFiltered = isInvalidCell(isCdmaFamily, MCC, MNC, CID, LAC, NetworkTypes.NetworkClass.CDMA);
                // A CDMA entry whose base station, network and system ids are all 0 carries no
                // identity and is dropped as well.
                if (isFiltered ||
                        CID == 0 && LAC == 0 && ((CellInfoCdma) ci).getCellIdentity().getSystemId() == 0) {
                    continue;
                }

                CellInfo2 secCdmaGsm = new CellInfo2(NetworkTypes.NetworkClass.CDMA, CID, LAC, MCC, MNC,
                        ci.isRegistered() ? 1 : 0);
                CellSignalStrengthCdma cellSignalStrengthCdma = ((CellInfoCdma) ci).getCellSignalStrength();
                secCdmaGsm.setRssi((cellSignalStrengthCdma).getDbm());
                secCdmaGsm.setAsu(cellSignalStrengthCdma.getAsuLevel());
                secCdmaGsm.setLevel(cellSignalStrengthCdma.getLevel());
                int snr = QosDefaults.getMinSentinel();
                int ecio = QosDefaults.getMinSentinel();
                boolean isSnrValid = false;
                // The connection's network type decides between EVDO and CDMA readings for every
                // CDMA neighbour, and it is read again for each one.
                final RadioNetworkType technologyCdma = RadioNetworkType.fromRepNumber(getNetworkTypeOrDefault(context, telephonyManager));
                if (technologyCdma == RadioNetworkType.EVDO0 ||
                        technologyCdma == RadioNetworkType.EVDOA ||
                        technologyCdma == RadioNetworkType.EVDOB) {
                    isSnrValid = true;
                }
                if (isSnrValid) {
                    snr = cellSignalStrengthCdma.getEvdoSnr();
                    // Only EVDO SNR values 0 to 8 are stored; others leave the entry's default.
                    if (snr >= 0 && snr <= 8) {
                        secCdmaGsm.setEvdoSnr(snr);
                    }
                    ecio = isSnrValid ? cellSignalStrengthCdma.getEvdoEcio() : cellSignalStrengthCdma.getCdmaEcio();
                } else {
                    ecio = cellSignalStrengthCdma.getCdmaEcio();
                }
                secCdmaGsm.setEcio(ecio);
                setSecondaryConnectionStatus(secCdmaGsm, ci);
                cellInfo2List.add(secCdmaGsm);
            } else if (Build.VERSION.SDK_INT > 28 && ci instanceof CellInfoTdscdma) {
                MCC = ((CellInfoTdscdma) ci).getCellIdentity().getMccString();
                MNC = ((CellInfoTdscdma) ci).getCellIdentity().getMncString();
                CID = ((CellInfoTdscdma) ci).getCellIdentity().getCid();
                LAC = ((CellInfoTdscdma) ci).getCellIdentity().getLac();
                final boolean isFiltered = isInvalidCell(isCdmaFamily, MCC, MNC, CID, LAC,
                        NetworkTypes.NetworkClass.TD_SCDMA);
                if (isFiltered) {
                    continue;
                }

                CellInfo2 secCellTds = new CellInfo2(NetworkTypes.NetworkClass.TD_SCDMA, CID, LAC, MCC, MNC,
                        ci.isRegistered() ? 1 : 0);
                secCellTds.setCpid(((CellInfoTdscdma) ci).getCellIdentity().getCpid());
                secCellTds.setRfcn(((CellInfoTdscdma) ci).getCellIdentity().getUarfcn());
                setSecondaryConnectionStatus(secCellTds, ci);
                if (Build.VERSION.SDK_INT > 29) {
                    secCellTds.setPlmnList(((CellInfoTdscdma) ci).getCellIdentity().getAdditionalPlmns());
                    final ClosedSubscriberGroupInfo csgInfo = ((CellInfoTdscdma) ci).getCellIdentity().getClosedSubscriberGroupInfo();
                    if (csgInfo != null) {
                        secCellTds.setCsgIdentity(csgInfo.getCsgIdentity());
                        secCellTds.setCsgIndicator(csgInfo.getCsgIndicator());
                        secCellTds.setHomeNodebName(csgInfo.getHomeNodebName());
                    }
                }
                CellSignalStrengthTdscdma cellSignalStrengthTdscdma = ((CellInfoTdscdma) ci).getCellSignalStrength();
                secCellTds.setRssi(getSignalValueByMethod(null, cellSignalStrengthTdscdma, "getRssi"));
                secCellTds.setAsu(cellSignalStrengthTdscdma.getAsuLevel());
                secCellTds.setLevel(cellSignalStrengthTdscdma.getLevel());
                int rscp = cellSignalStrengthTdscdma.getRscp();
                if (rscp == Integer.MAX_VALUE) {
                    rscp = QosDefaults.getMinSentinel();
                }
                secCellTds.setRscp(rscp);
                cellInfo2List.add(secCellTds);

            } else if (Build.VERSION.SDK_INT > 28 && ci instanceof CellInfoNr) {
                final CellIdentityNr cellIdentityNr = (CellIdentityNr) ((CellInfoNr) ci).getCellIdentity();
                MCC = cellIdentityNr.getMccString();
                MNC = cellIdentityNr.getMncString();
                CID = cellIdentityNr.getNci();
                LAC = cellIdentityNr.getTac();
                final boolean isFiltered = isInvalidCell(isCdmaFamily, MCC, MNC, CID, LAC,
                        NetworkTypes.NetworkClass._5G);
                if (isFiltered) {
                    continue;
                }

                CellInfo2 secCell5g = new CellInfo2(NetworkTypes.NetworkClass._5G, CID, LAC, MCC, MNC,
                        ci.isRegistered() ? 1 : 0);
                secCell5g.setPci(cellIdentityNr.getPci());
                secCell5g.setRfcn(cellIdentityNr.getNrarfcn());
                setSecondaryConnectionStatus(secCell5g, ci);
                if (Build.VERSION.SDK_INT > 29) {
                    secCell5g.setCellBands(cellIdentityNr.getBands());
                    secCell5g.setPlmnList(cellIdentityNr.getAdditionalPlmns());
                }
                CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr)
                        ((CellInfoNr) ci).getCellSignalStrength();
                secCell5g.setRssi(cellSignalStrengthNr.getDbm());
                secCell5g.setAsu(cellSignalStrengthNr.getAsuLevel());
                secCell5g.setLevel(cellSignalStrengthNr.getLevel());
                secCell5g.setCsiRsrp(cellSignalStrengthNr.getCsiRsrp());
                secCell5g.setCsiRsrq(cellSignalStrengthNr.getCsiRsrq());
                secCell5g.setCsiSinr(cellSignalStrengthNr.getCsiSinr());
                secCell5g.setSsRsrp(cellSignalStrengthNr.getSsRsrp());
                secCell5g.setSsRsrq(cellSignalStrengthNr.getSsRsrq());
                secCell5g.setSsSinr(cellSignalStrengthNr.getSsSinr());
                if (Build.VERSION.SDK_INT > 30) {
                    secCell5g.setCsiCqiTableIndex(cellSignalStrengthNr.getCsiCqiTableIndex());
                    // The CQI report list is stored without whitespace, e.g. "[1, 2, 3]" becomes
                    // "[1,2,3]".
                    secCell5g.setCsiCqiReport(cellSignalStrengthNr.getCsiCqiReport().toString().replaceAll("\\s+", ""));
                }
                cellInfo2List.add(secCell5g);
            }
            // Checked after every entry, skipped ones included, so the loop stops as soon as the
            // tenth cell is added.
            if (cellInfo2List.size() == 10) {
                // max cells with signal strength filled
                break;
            }
        }
        return cellInfo2List;
    }

    /**
     * Returns the current cell list, or null without a manager or on any exception; on API 29+ for
     * apps targeting API 29+ the list comes from CellInfoFuture instead of getAllCellInfo.
     */
    @SuppressLint("MissingPermission")
    static List<CellInfo> getAllCellInfos(final Context context, final TelephonyManager telephonyManager) {
        if (telephonyManager == null) {
            return null;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    UtilityFunctions.getTargetSdk(context) >= Build.VERSION_CODES.Q) {
                return CellInfoFuture.getCellInfoList(telephonyManager);
            }
            return telephonyManager.getAllCellInfo();
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Ex thrown in get cell infos #1: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Since Android Q get network type api is restricted
     * based on targeting Android Q and higher and READ_PHONE_STATE permission
     * If target number is greater than or equals Android Q
     * and If permission is not granted then use
     * <p>
     * getNetworkTypeForSlot method instead
     *
     * @param context          Context
     * @param telephonyManager TelephonyManager
     * @return network type
     */
    @SuppressLint("MissingPermission")
    static int getNetworkTypeOrDefault(Context context, TelephonyManager telephonyManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                UtilityFunctions.getTargetSdk(context) >= Build.VERSION_CODES.Q &&
                !UtilityFunctions.checkPhoneStatePermission(context)) {
            final SimConfig simConfig = SimStore.getDataSimConfig(context);
            final boolean hasSimStates = SimPropertyReader.hasMultipleSimStates();

            // The slot comes from the data SIM config, so the type reflects the SIM carrying data.
            return SimPropertyReader.getNetworkTypeForSlot(simConfig.getSlotId(), hasSimStates);

        } else {
            return telephonyManager.getNetworkType();
        }
    }

    // 0: not performed, 1: tethering off, 2: tethering on
    static int getTetheringState(final Context context) {
        try {
            final Intent intent = context.registerReceiver(null, new IntentFilter("android.net.conn.TETHER_STATE_CHANGED"));
            if (intent != null) {
                final ArrayList<String> available = intent.getExtras().getStringArrayList("tetherArray");
                final ArrayList<String> active = intent.getExtras().getStringArrayList("activeArray");

                // A non-empty tethered-interface list means on; otherwise a missing active list
                // means off, and the active list's size decides.
                if (available != null && available.size() > 0) {
                    return 2;
                } else if (active == null) {
                    return 1;
                } else if (active.size() > 0) {
                    return 2;
                } else {
                    return 1;
                }
            }
        } catch (Exception e) {
            // A failed read, including missing extras, is logged and the network scan below is
            // tried.
            LogManager.log(LogLevel.WARNING.code, TAG, "Failing to reg receiver.", e);
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connMgr == null) {
                    return 0;
                }
                final Network[] networkInfo = connMgr.getAllNetworks();
                if (networkInfo == null) {
                    return 0;
                }
                for (final Network network : networkInfo) {
                    NetworkCapabilities nc = connMgr.getNetworkCapabilities(network);
                    if (nc == null) {
                        continue;
                    }
                    // Any network with the DUN capability counts as tethering on; finding none
                    // reports off (1).
                    if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_DUN)) {
                        return 2;
                    }
                }
                return 1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, TAG, "Ex accessing ConnectivityManager.", e);
        }
        return 0;
    }

    /**
     * Returns the DNS servers of the first network whose transports fit techToCheck as a list
     * text, or the empty-array text when none are found or on any error.
     */
    static String getDnsServers(final Context context, final NetworkType techToCheck) {
        List<InetAddress> rawDnsServers = null;
        final List<String> publicDnsServers = new ArrayList<>();

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                rawDnsServers = new ArrayList<>();
                // Below API 21 up to four servers are read from system properties, stopping at the
                // first missing or empty one.
                for (int i = 1; i <= 4; i++) {
                    String dns = SimPropertyReader.getDnsServer(i);
                    if (dns == null) {
                        break;
                    }
                    if (dns.length() == 0) {
                        break;
                    }
                    rawDnsServers.add(InetAddress.getByName(dns));
                }
            } else {
                // Use Connectivity Manager
                final ConnectivityManager connMgr =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connMgr == null) {
                    return QosDefaults.getEmptyArrayText();
                }
                final Network[] networkInfo = connMgr.getAllNetworks();
                if (networkInfo == null) {
                    return QosDefaults.getEmptyArrayText();
                }
                for (final Network net : networkInfo) {
                    NetworkCapabilities nc = connMgr.getNetworkCapabilities(net);
                    if (nc == null) {
                        continue;
                    }
                    // The first fitting network with link properties supplies the list; later
                    // networks are not merged in.
                    if (hasTransportForType(nc, techToCheck)) {
                        LinkProperties lp = connMgr.getLinkProperties(net);
                        if (lp != null) {
                            rawDnsServers = lp.getDnsServers();
                            break;
                        }
                    }
                }
            }
            if (rawDnsServers == null) {
                return QosDefaults.getEmptyArrayText();
            } else if (rawDnsServers.isEmpty()) {
                return QosDefaults.getEmptyArrayText();
            }
            for (final InetAddress addr : rawDnsServers) {
                // Every address goes through getPublicHostAddress before it is joined into the
                // output text.
                publicDnsServers.add(UtilityFunctions.getPublicHostAddress(addr));
            }
            return UtilityFunctions.listToString(publicDnsServers);
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, TAG, "Error accessing CM." + e.getMessage(), e);
        }
        return QosDefaults.getEmptyArrayText();
    }

    @SuppressLint("NewApi")
    private static boolean hasTransportForType(NetworkCapabilities networkCapabilities, NetworkType type) {
        if (UtilityFunctions.isMobile(type) &&
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return true;
        }
        if (UtilityFunctions.isWifi(type) &&
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return true;
        }
        return false;
    }

    /**
     * Returns a MeteredState code: NOT_PERFORMED below API 21 and UNKNOWN when no capabilities can
     * be read. On API 21 and 22 the first network fitting nwType is used, and from API 23 the
     * active network is used, so nwType is ignored there.
     */
    static int getMeteredState(final Context context, final NetworkType nwType) {
        if (Build.VERSION.SDK_INT < 21) {
            return NetworkTypes.MeteredState.NOT_PERFORMED.getCode();
        }
        try {
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return NetworkTypes.MeteredState.UNKNOWN.getCode();
            }

            NetworkCapabilities networkCapabilities;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                networkCapabilities = null;
                final Network[] networkInfo = connectivityManager.getAllNetworks();
                if (networkInfo == null) {
                    return NetworkTypes.MeteredState.UNKNOWN.getCode();
                }
                for (final Network network : networkInfo) {
                    NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
                    if (nc == null) {
                        continue;
                    }
                    if (hasTransportForType(nc, nwType)) {
                        networkCapabilities = nc;
                        break;
                    }
                }
            } else {
                networkCapabilities =
                        connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            }

            if (networkCapabilities == null) { // Not connected
                return NetworkTypes.MeteredState.UNKNOWN.getCode();
            } else if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ||
                    networkCapabilities.hasCapability(25)) {
                return NetworkTypes.MeteredState.NOT_METERED.getCode();
            } else {
                return NetworkTypes.MeteredState.METERED.getCode();
            }
        } catch (Exception e) {
            return NetworkTypes.MeteredState.UNKNOWN.getCode();
        }
    }

    @SuppressLint("MissingPermission")
    static int getMobileDataAllowed(final Context context, final TelephonyManager telephonyManager) {
        if (context == null) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Null Context passed to getMobileDataAllowed", null);
            return NetworkTypes.MobileDataAllowedState.NOT_PERFORMED.getCode();
        }

        if (telephonyManager == null) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Null TelephonyManager passed to getMobileDataAllowed", null);
            return NetworkTypes.MobileDataAllowedState.NOT_PERFORMED.getCode();
        }

        if (Build.VERSION.SDK_INT > 30 && (UtilityFunctions.checkPhoneStatePermission(context)
                || UtilityFunctions.getNetworkStatePermission())) {
            try {
                return (telephonyManager.isDataConnectionAllowed()) ? NetworkTypes.MobileDataAllowedState.ALLOWED.getCode() : NetworkTypes.MobileDataAllowedState.NOT_ALLOWED.getCode();
            } catch (Exception e) {
                LogManager.logException(TAG, e, "getMobileDataAllowed");
                return NetworkTypes.MobileDataAllowedState.ERROR.getCode();
            }
        }
        return NetworkTypes.MobileDataAllowedState.NOT_PERFORMED.getCode();
    }

    @SuppressLint("MissingPermission")
    static String getMobileDataEnabledReasons(final Context context, final TelephonyManager telephonyManager) {
        if (context == null) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Null Context passed to getMobileDataEnabledReasons", null);
            return QosDefaults.getEmptyArrayText();
        }

        if (telephonyManager == null) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Null TelephonyManager passed to getMobileDataEnabledReasons", null);
            return QosDefaults.getEmptyArrayText();
        }

        if (Build.VERSION.SDK_INT > 30 && (UtilityFunctions.checkPhoneStatePermission(context) || UtilityFunctions.getNetworkStatePermission())) {
            try {
                final StringBuilder dataBuilder = new StringBuilder();
                dataBuilder.append("[");

                String delimiter = "";
                for (NetworkTypes.MobileDataReason n : NetworkTypes.MobileDataReason.values()) {
                    if (!telephonyManager.isDataEnabledForReason(n.getTelephonyReason())) {
                        dataBuilder.append(delimiter).append(n.getCode());
                        delimiter = ",";
                    }
                }
                dataBuilder.append("]");
                return dataBuilder.toString();

            } catch (Exception e) {
                LogManager.logException(TAG, e, "getMobileDataDisabledReasons");
                return QosDefaults.getEmptyArrayText();
            }
        }
        return QosDefaults.getEmptyArrayText();
    }

    @SuppressLint("MissingPermission")
    static String getEquivalentHomePlmns(final Context context) {
        if (context == null) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Null Context passed to getEquivalentHomePlmns", null);
            return QosDefaults.getEmptyArrayText();
        }

        if (Build.VERSION.SDK_INT > 30 && UtilityFunctions.checkPhoneStatePermission(context)) {
            try {
                return UtilityFunctions.listToString(TelephonyAccessor.getInstance().getTelephonyManager().getEquivalentHomePlmns());
            } catch (TelephonyException um) {
                return QosDefaults.getEmptyArrayText();
            } catch (Exception e) {
                LogManager.logException(TAG, e, "getEquivalentHomePlmns");
                return QosDefaults.getEmptyArrayText();
            }
        }

        return QosDefaults.getEmptyArrayText();
    }

    /**
     * Names the operator of the SIM that provisioned the current Wi-Fi network, using
     * getSimOperatorName's rules for that subscription; the half-min text means not checked or no
     * subscription, the min text means a failure.
     */
    static String getWifiProvisionerName(final Context context, final WifiInfo wifiInfo) {
        if (context == null) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Null Context passed to getWifiProvisionerName", null);
            return QosDefaults.getHalfMinSentinelText();
        }

        if (Build.VERSION.SDK_INT > 30 && UtilityFunctions.getWifiStatePermission()) {
            try {
                final int subId = wifiInfo.getSubscriptionId();
                if (subId == -1) {
                    return QosDefaults.getHalfMinSentinelText();
                }
                final TelephonyManager tman = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                return getSimOperatorName(tman.createForSubscriptionId(subId));
            } catch (Exception e) {
                LogManager.logException(TAG, e, "getWifiProvisionerName");
                return QosDefaults.getMinSentinelText();
            }
        } else return QosDefaults.getHalfMinSentinelText();
    }

    /**
     * Returns the current Wi-Fi security type code on API 31+ with Wi-Fi-state permission,
     * otherwise NOT_PERFORMED.
     */
    static int getWifiSecurityType(WifiInfo wifiInfo) {
        if (Build.VERSION.SDK_INT > 30 && UtilityFunctions.getWifiStatePermission()) {
            return NetworkTypes.WifiSecurityType.fromSecurityType(wifiInfo.getCurrentSecurityType()).getCode();
        } else return NetworkTypes.WifiSecurityType.NOT_PERFORMED.getCode();
    }

    /**
     * Returns the active network's capability ids as text on API 31+, where getCapabilities
     * exists, and the empty-array text otherwise.
     */
    static String getNetworkCapabilities(Context context, NetworkType networkType) {
        final String EMPTY = QosDefaults.getEmptyArrayText();

        if (context == null) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Null Context passed to getNetworkCapabilities", null);
            return EMPTY;
        }

        if (Build.VERSION.SDK_INT <= 30) {
            return EMPTY;
        }

        try {
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return EMPTY;
            }

            final NetworkCapabilities networkCapabilities = connectivityManager.
                    getNetworkCapabilities(connectivityManager.getActiveNetwork());

            if (networkCapabilities == null) {
                return EMPTY;
            }

            return UtilityFunctions.intArrayToString(networkCapabilities.getCapabilities());
        } catch (Exception e) {
            LogManager.logException(TAG, e, "getNetworkCapabilities");
        }
        return EMPTY;
    }

    /**
     * Returns the display override type from TelephonyAccessor on API 30+, otherwise
     * NOT_PERFORMED.
     */
    static NetworkTypes.DisplayNetworkType getNrState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return TelephonyAccessor.getInstance().getOverrideNetworkType();
        }
        return NetworkTypes.DisplayNetworkType.NOT_PERFORMED;
    }

    /**
     * Returns the connected Wi-Fi standard code on API 30+ with permission while on Wi-Fi,
     * otherwise NOT_PERFORMED.
     */
    static int getWifiStandard(final Context context, final WifiInfo wifiInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && UtilityFunctions.getWifiStatePermission() && isOnWifi(context, false)) {
            return NetworkTypes.WifiStandardType.fromWifiStandard(wifiInfo.getWifiStandard()).getCode();
        } else return NetworkTypes.WifiStandardType.NOT_PERFORMED.getCode();
    }

    /**
     * Encodes a scan result's information elements as id, extension id and Base64 bytes; it needs
     * API 30+ and the wifiInfoElements setting, and returns the empty-array text otherwise.
     */
    static String getScanInformationElements(ScanResult scanResult) {

        final String EMPTY = QosDefaults.getEmptyArrayText();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
                !FrameworkState.getConfig().wifiInfoElements) {
            return EMPTY;
        }

        final List<WifiVisibilityTable.WifiVisibilityItem> output = new ArrayList<>();
        int size = scanResult.getInformationElements().size();
        final int maxInfoElements = FrameworkState.getConfig().maxInfoElements;
        // A positive maxInfoElements below the element count limits how many elements are encoded;
        // 0 or less means no limit.
        if (maxInfoElements > 0 && maxInfoElements < size) {
            size = maxInfoElements;
        }

        int maxInfoElementBytes = FrameworkState.getConfig().maxInfoElementBytes;
        // A byte limit below 1 means no limit; with a limit of 16 a 40-byte element contributes
        // its first 16 bytes.
        maxInfoElementBytes = maxInfoElementBytes < 1 ? Integer.MAX_VALUE : maxInfoElementBytes;

        for (int i = 0; i < size; i++) {
            final ScanResult.InformationElement elem = scanResult.getInformationElements().get(i);
            try {
                byte[] bytes = new byte[Math.min(maxInfoElementBytes, elem.getBytes().remaining())];
                elem.getBytes().get(bytes);
                output.add(new WifiVisibilityTable.WifiVisibilityItem(elem.getId(), elem.getIdExt(),
                        Base64.encodeToString(bytes, Base64.DEFAULT).trim()));
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, TAG, "Exception decoding information element bytes " + e.getMessage(), e);
            }
        }
        return UtilityFunctions.listToStringNullable(output);
    }

    /**
     * Lists active transport codes with no repeats in insertion order: first the legacy active
     * network type, then on API 23+ each transport of the active network; a missing manager gives
     * a one-item ERROR array.
     */
    static String getActiveNetworkTypes(Context context) {
        ConnectivityManager connectivityManager;
        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                final String responseStr = String.valueOf(NetworkTypes.ActiveTransportType.ERROR.getCode());
                return QosDefaults.buildJsonArray(1, responseStr);
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Exception getting connection network type " + e.getMessage(), e);
            final String responseStr = String.valueOf(NetworkTypes.ActiveTransportType.ERROR.getCode());
            return QosDefaults.buildJsonArray(1, responseStr);
        }

        final Set<Integer> responseObj = new LinkedHashSet<>();

        // Active version
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            // No active network records ERROR but continues, so on API 23+ the capability
            // transports can still be added.
            responseObj.add(NetworkTypes.ActiveTransportType.ERROR.getCode());
        } else {
            responseObj.add(NetworkTypes.ActiveTransportType.fromNetworkType(networkInfo.getType()).getCode());
        }

        // Updated only from 23 API
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return UtilityFunctions.setToString(responseObj);
        }
        NetworkCapabilities networkCapabilities;
        try {
            networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Exception getting getNetworkCapabilities " + e.getMessage(), e);
            return UtilityFunctions.setToString(responseObj);
        }

        if (networkCapabilities == null) {
            return UtilityFunctions.setToString(responseObj);
        }

        // Several transports can apply at once, e.g. Wi-Fi under a VPN adds both, and a code
        // already in the set is not added again.
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            responseObj.add(NetworkTypes.ActiveTransportType.TYPE_MOBILE.getCode());
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            responseObj.add(NetworkTypes.ActiveTransportType.TYPE_WIFI.getCode());
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            responseObj.add(NetworkTypes.ActiveTransportType.TYPE_BLUETOOTH.getCode());
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            responseObj.add(NetworkTypes.ActiveTransportType.TYPE_VPN.getCode());
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            responseObj.add(NetworkTypes.ActiveTransportType.TYPE_ETHERNET.getCode());
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
            responseObj.add(NetworkTypes.ActiveTransportType.TYPE_WIFI_AWARE.getCode());
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
            responseObj.add(NetworkTypes.ActiveTransportType.TYPE_LOWPAN.getCode());
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB)) {
            responseObj.add(NetworkTypes.ActiveTransportType.TYPE_USB.getCode());
        }

        return UtilityFunctions.setToString(responseObj);
    }

    /**
     * Reads the preferred network mode from global settings below API 30; a missing setting throws
     * and is reported as ERROR, and API 30+ reports NOT_PERFORMED.
     */
    static int getPreferredNetworkType(final Context cont) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return NetworkTypes.PreferredNetworkMode.NOT_PERFORMED.getCode();
        }

        try {
            return NetworkTypes.PreferredNetworkMode.fromSettingsValue(
                    Settings.Global.getInt(cont.getContentResolver(), "preferred_network_mode")).getCode();
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, TAG, "Exception getting preferred network type " + e.getMessage(), e);
            return NetworkTypes.PreferredNetworkMode.ERROR.getCode();
        }
    }

    @SuppressLint("NewApi")
    static CellInfoNr findNrCellInfo(List<CellInfo> cellInfoList) {

        if (cellInfoList == null || cellInfoList.isEmpty()) {
            return null;
        }

        CellInfoNr primaryCell = null;
        for (CellInfo ci : cellInfoList) {
            if (ci instanceof CellInfoNr) {
                CellInfoNr nrCell = (CellInfoNr) ci;
                if (primaryCell == null) {
                    // first NR cell is the fallback
                    primaryCell = nrCell;
                }
                CellIdentityNr cid = (CellIdentityNr) nrCell.getCellIdentity();
                if ((cid.getMccString() + "|" + cid.getMncString()).equals(FrameworkState.getLastConnMccMnc())) {
                    // NR cell matching the selected mcc|mnc
                    return nrCell;
                }
            }
        }
        return primaryCell;
    }

    @SuppressLint("NewApi")
    static SecondaryCellData buildNrCellGlobalInfo(List<CellInfo> cellInfoList, NrStateTracker nrStateTracker) {
        SecondaryCellData globalCid = new SecondaryCellData();
        // builds cid details for 5G NSA only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                FrameworkState.getNetworkClass() != NetworkTypes.NetworkClass._5G &&
                nrStateTracker != null && nrStateTracker.isNrConnected()) {

            globalCid = SecondaryCellData.createDefault();

            final CellInfoNr cellInfoNr = findNrCellInfo(cellInfoList);
            // With NR connected but no NR cell in the list, the createDefault values are returned
            // rather than the plain object.
            if (cellInfoNr == null) {
                return globalCid;
            }

            CellIdentityNr cellIdentityNr = (CellIdentityNr) cellInfoNr.getCellIdentity();
            globalCid.setSecondaryCellCid(cellIdentityNr.getNci(), NetworkTypes.NetworkClass._5G);
            globalCid.setSecondaryCellLac(cellIdentityNr.getTac(), NetworkTypes.NetworkClass._5G);
            globalCid.setSecondaryCellPci(cellIdentityNr.getPci());
            globalCid.setSecondaryCellRfcn(cellIdentityNr.getNrarfcn());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                globalCid.setSecondaryCellBands(cellIdentityNr.getBands());
                globalCid.setSecondaryCellAdditionalPlmns(cellIdentityNr.getAdditionalPlmns());
            }
            globalCid.setSecondaryCellConnectionStatus(NetworkTypes.ConnectionStatus.fromCellConnectionStatus(cellInfoNr.getCellConnectionStatus()));
            globalCid.setSecondaryCellType(NetworkTypes.NetworkClass._5G);
            globalCid.setSecondaryCellMcc(cellIdentityNr.getMccString());
            globalCid.setSecondaryCellMnc(cellIdentityNr.getMncString());
        }
        return globalCid;
    }

}
