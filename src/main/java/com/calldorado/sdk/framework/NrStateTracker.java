/*
 * Derives a snapshot of the device's cellular radio state from a ServiceState snapshot and a
 * telephony helper. The snapshot covers the NR connection state, EN-DC availability, NR frequency
 * range, duplex mode, carrier aggregation, cell bandwidths, registration info and operator
 * identity. The constructor reads everything once. For each value it tries public APIs first, then
 * hidden ServiceState methods found by reflection, then regex parsing of ServiceState.toString()
 * or replaying a raw Parcel layout. Static state is shared by all instances: the reflected method
 * array, the cached operator info, and the per-feature reflection flags, which turn off for the
 * whole process after the first failure. The getters only return the stored codes, apart from
 * getNrBearerStatus, which queries on every call.
 */
package com.calldorado.sdk.framework;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.telephony.CellIdentity;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;

import androidx.annotation.RequiresApi;

import com.calldorado.sdk.framework.NetworkTypes.CarrierAggregation;
import com.calldorado.sdk.framework.NetworkTypes.ConnectionState;
import com.calldorado.sdk.framework.NetworkTypes.DuplexMode;
import com.calldorado.sdk.framework.NetworkTypes.EndcStatus;
import com.calldorado.sdk.framework.NetworkTypes.ManualSelection;
import com.calldorado.sdk.framework.NetworkTypes.NetworkClass;
import com.calldorado.sdk.framework.NetworkTypes.NrBearerStatus;
import com.calldorado.sdk.framework.NetworkTypes.NrFrequencyRange;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance is one read of the radio state. The static fields carry results and reflection
 * decisions across instances, so an earlier instance's outcome changes how later instances parse.
 */
class NrStateTracker {

    /**
     * Starting service state code kept when the snapshot has no ServiceState. Both constructors
     * assign it before any parsing.
     */
    private static final int DEFAULT_BEARER_STATE = 4;

    /**
     * Each flag starts true and is cleared the first time its reflective lookup throws, finds no
     * matching method or returns null. Because the flags are static, every later instance in the
     * process goes straight to the string or parcel fallback.
     */
    private static boolean caReflectionEnabled = true;
    private static boolean nrStateReflectionEnabled = true;
    private static boolean nrFrequencyReflectionEnabled = true;
    private static boolean endcReflectionEnabled = true;

    /**
     * Written by buildOperatorInfo whenever a constructor sees a non-null ServiceState, so every
     * instance reports the most recent operator info built by any instance.
     */
    private static String cachedInfo;
    /**
     * Filled by the constructor from the ServiceState's runtime class before the carrier
     * aggregation, NR state and EN-DC helpers scan it. getNrBearerStatus returns the ERROR code
     * while it is still null.
     */
    private static Method[] declaredMethods;

    /**
     * The four slots are short operator name, long operator name, manual selection code and
     * numeric operator code. getCachedInfo also uses this layout for its placeholder.
     */
    static String INFO_FORMAT = "[%s,%s,%d,%s]";

    private ServiceState serviceState;
    private String nriString;
    private int serviceStateCode;

    private boolean nrSupported = false;

    /**
     * Both bandwidths keep the half-min sentinel unless the listener reports an NR display state
     * other than NONE.
     */
    private int bandwidthFirst = QosDefaults.getHalfMinSentinel();
    private int bandwidthSecond = QosDefaults.getHalfMinSentinel();

    /**
     * nrState comes from the ServiceState and nrStateDisplay from the telephony listener.
     * getNrState picks between them through isNrStateUnresolved.
     */
    private ConnectionState nrState = ConnectionState.NOT_PERFORMED;
    private ConnectionState nrStateDisplay = ConnectionState.NOT_PERFORMED;
    private EndcStatus endcStatus = EndcStatus.NOT_PERFORMED;
    private NrFrequencyRange nrFrequencyRange = NrFrequencyRange.NOT_PERFORMED;
    private DuplexMode duplexMode = DuplexMode.NOT_PERFORMED;
    private CarrierAggregation carrierAggregation = CarrierAggregation.NOT_PERFORMED;
    /**
     * Empty until API 28+ parsing assigns it. Its length sizes the int array read back in
     * readNrFrequencyFromParcel.
     */
    private int[] cellBandwidths = new int[0];

    // NRI for api level 30+
    private NetworkRegistrationInfo nrRegistrationInfo = null;

    /**
     * Leaves every field at its default with no ServiceState, so the getters return NOT_PERFORMED
     * or sentinel codes and getNriString returns the half-min text.
     */
    NrStateTracker() {
        serviceStateCode = DEFAULT_BEARER_STATE;
        nriString = QosDefaults.getHalfMinSentinelText();
        serviceState = null;
    }

    /**
     * The listener-based display info is gathered before the ServiceState is parsed. This order
     * matters because the later block consults nrSupported to decide whether to overwrite the
     * EN-DC and frequency values.
     */
    protected NrStateTracker(ServiceStateSnapshot serviceStateSnapshot, Context context) {
        serviceStateCode = DEFAULT_BEARER_STATE;
        nriString = QosDefaults.getHalfMinSentinelText();
        serviceState = null;
        // Fall back to the network class when the technology is unknown
        final NetworkClass networkClass = FrameworkState.getTechnology() == RadioNetworkType.UNKNOWN ? FrameworkState.getNetworkClass() : NetworkClass.fromTechnology(FrameworkState.getTechnology());

        // Get display info
        if (Build.VERSION.SDK_INT >= 28) {
            // checkNrSupport only probes on API 28. On later levels it just reports a result
            // stored earlier through FrameworkState.
            nrSupported = checkNrSupport();
            // Display info is fetched only for 4G or 5G network classes and only when a helper
            // instance exists.
            if(nrSupported && (networkClass == NetworkClass._4G || networkClass == NetworkClass._5G) && TelephonyHelper.getInstance(context) != null){
                nrStateDisplay = TelephonyHelper.getInstance(context).getNrStateFromListener();

                // Bandwidths are read only when the listener reports some NR state, so
                // bandwidthFirst and bandwidthSecond keep their sentinels when it reports NONE.
                if (nrStateDisplay != ConnectionState.NONE) {
                    //Get bandwidth
                    int[] bandWidth = TelephonyHelper.getInstance(context).getCellBandwidthsInfo();
                    // Takes the first two entries of the helper's bandwidth array.
                    bandwidthFirst = bandWidth[0];
                    bandwidthSecond = bandWidth[1];
                }

                //Only for android 9
                if (Build.VERSION.SDK_INT == 28) {
                    //Get endcStatus
                    endcStatus = TelephonyHelper.getInstance(context).getEndcStatusInfo();
                    // On API 28 with NR support, the ServiceState block below skips EN-DC and
                    // frequency parsing, so these listener values are the final ones.
                    nrFrequencyRange = NrFrequencyRange.UNKNOWN;
                }
            }
        }

        // Parse Service State
        serviceState = serviceStateSnapshot.getServiceState();
        // With no ServiceState, serviceStateCode stays at DEFAULT_BEARER_STATE and cachedInfo
        // keeps whatever an earlier instance stored.
        if (serviceState != null) {
            serviceStateCode = serviceState.getState();
            // Called only after the null check, because buildOperatorInfo reads serviceState
            // without a guard.
            cachedInfo = buildOperatorInfo();
            // Registration, reflection and parcel parsing run only above API 24 on 4G or 5G
            // network classes. Otherwise those fields stay NOT_PERFORMED.
            if (Build.VERSION.SDK_INT > 24 && (networkClass == NetworkClass._4G || networkClass == NetworkClass._5G)) {
                if (Build.VERSION.SDK_INT >= 30) {
                    // The first registered packet-switched entry wins, and the loop stops there.
                    // If no entry qualifies, nriString keeps the half-min sentinel text.
                    for (NetworkRegistrationInfo nri : serviceState.getNetworkRegistrationInfoList()) {
                        if (nri.isRegistered() && nri.getDomain() == NetworkRegistrationInfo.DOMAIN_PS) {
                            nrRegistrationInfo = nri;
                            updateNriString(nrRegistrationInfo);
                            break;
                        }
                    }
                }

                // Must be assigned here before parseCarrierAggregation, resolveNrState and
                // parseEndcStatus scan it.
                declaredMethods = serviceState.getClass().getDeclaredMethods();
                carrierAggregation = parseCarrierAggregation(serviceState);

                if (Build.VERSION.SDK_INT > 27) {
                    // The platform duplex int is mapped through parseDuplexMode: 1 gives FDD, 2
                    // gives TDD, anything else gives UNKNOWN.
                    duplexMode = parseDuplexMode(serviceState.getDuplexMode());
                    // Assigned before parseNrFrequencyRange, whose parcel path uses this array's
                    // length.
                    cellBandwidths = serviceState.getCellBandwidths();
                    if (!nrSupported || Build.VERSION.SDK_INT > 28) {
                        nrState = resolveNrState(serviceState, serviceStateSnapshot.getNrState(),false);
                        endcStatus = parseEndcStatus(serviceState);
                        nrFrequencyRange = parseNrFrequencyRange(serviceState);
                    }
                }
            }
        }
    }

    /**
     * On API 30+ a null entry gives the min sentinel text, unlike the half-min text set by the
     * constructors. From API 31 the NR state read from the parcel is prefixed.
     */
    private void updateNriString(NetworkRegistrationInfo nri) {
        // Fetch new NriInfo String
        if (Build.VERSION.SDK_INT >= 30) {
            nriString = QosDefaults.getMinSentinelText();
            if (nri != null) {
                nriString = nri.toString();
                if (Build.VERSION.SDK_INT >= 31) {
                    nriString = buildNriString(nriString, nri);
                }
            }
        }else if (Build.VERSION.SDK_INT == 29 && serviceState != null) {
            // On API 29 there is no per-entry object, so the PS registration block is cut out of
            // the ServiceState dump.
            nriString = extractPsRegistrationInfo(serviceState.toString());
        }
        // Without location access, the cell identity text is masked. For example,
        // "cellIdentity=CellIdentityLte:{ mCi=5 } voiceSpecificInfo=" becomes "cellIdentity=null
        // voiceSpecificInfo=". The match is greedy, so it spans up to the last "}
        // voiceSpecificInfo=" in the string.
        if (!UtilityFunctions.hasLocationAccess(FrameworkState.getAppContext(), true))
            nriString = nriString.replaceAll("cellIdentity=.+:\\{.+\\} voiceSpecificInfo=", "cellIdentity=null voiceSpecificInfo=");
    }

    @RequiresApi(29)
    private String buildNriString(String nriString, NetworkRegistrationInfo nri) {
        // Produces "NRState=<code>;" followed by the original text. Above API 32 the extra-field
        // parcel layout is tried first, and the older layout is used whenever that attempt yields
        // UNKNOWN.
        int nrState = ConnectionState.UNKNOWN.getCode();
        if (Build.VERSION.SDK_INT > 32) {
            // Above API 32 the parcel carries one more int before the NR state
            nrState = readNrStateFromParcel(nri, true);
        }

        if (nrState == ConnectionState.UNKNOWN.getCode()) {
            nrState = readNrStateFromParcel(nri, false);
        }

        StringBuilder nriBuilder = new StringBuilder();
        nriBuilder.append("NRState=" + nrState + ";");
        if (nriString != null) nriBuilder.append(nriString);
        return nriBuilder.toString();
    }

    /**
     * Serializes the registration info and replays reads in the order the fields were written,
     * only to move the cursor to the NR state int. If a read throws, the exception is logged and
     * UNKNOWN is returned. A raw value outside 0 to 3 also maps to UNKNOWN. The parcel is always
     * recycled in the finally block.
     */
    private int readNrStateFromParcel(NetworkRegistrationInfo nri, boolean isApi33) {
        int nrState = ConnectionState.UNKNOWN.getCode();
        if (nri != null) {
            Parcel parcel = Parcel.obtain();
            try {
                nri.writeToParcel(parcel, 1);
                parcel.setDataPosition(0);
                parcel.readInt();
                parcel.readInt();
                parcel.readInt();
                // The extra int is present only in the layout chosen when isApi33 is true.
                if (isApi33) parcel.readInt();

                parcel.readInt();
                parcel.readInt();
                parcel.readInt();
                parcel.readBoolean();
                parcel.readList(new ArrayList(), Integer.class.getClassLoader());

                parcel.readParcelable(CellIdentity.class.getClassLoader()); // cellIdentity

                parcel.readParcelable(Object.class.getClassLoader());
                parcel.readParcelable(Object.class.getClassLoader());

                // The raw int passes through fromPlatformNrState, so the result is one of the
                // ConnectionState codes.
                nrState = fromPlatformNrState(parcel.readInt()).getCode(); // nrState
                parcel.readString();
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, NrStateTracker.class.getName(), "Error retrieving parcelable NR STATE ", e);
            } finally {
                parcel.recycle();
            }
        }
        return nrState;
    }

    /**
     * True when NR is supported, the ServiceState-derived state is empty or unknown, and the
     * listener shows NR present. For example, nrState NONE with nrStateDisplay CONNECTED makes
     * getNrState report CONNECTED.
     */
    private boolean isNrStateUnresolved() {
        return nrSupported &&
                (nrState == ConnectionState.NONE || nrState == ConnectionState.NOT_PERFORMED || nrState == ConnectionState.UNKNOWN) &&
                (nrStateDisplay == ConnectionState.CONNECTED || nrStateDisplay == ConnectionState.RESTRICTED ||
                        nrStateDisplay == ConnectionState.NOT_RESTRICTED);
    }

    private DuplexMode parseDuplexMode(int value) {
        switch (value) {
            case 1:
                return DuplexMode.FDD;
            case 2:
                return DuplexMode.TDD;
            default:
                return DuplexMode.UNKNOWN;
        }
    }

    /**
     * Looks for a method named exactly isUsingCarrierAggregation. A true or false result returns
     * at once and leaves the flag set. A null result, a missing method or an exception clears the
     * flag and parses the toString text instead.
     */
    private CarrierAggregation parseCarrierAggregation(ServiceState serviceState) {
        if (caReflectionEnabled) {
            try {
                for (Method method : declaredMethods) {
                    if (method.getName().equals("isUsingCarrierAggregation")) {
                        method.setAccessible(true);

                        Boolean usingCa = (Boolean) method.invoke(serviceState);
                        if (usingCa != null) {
                            return usingCa ? CarrierAggregation.USING_LTE_CA : CarrierAggregation.NOT_USING_LTE_CA;
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.ERROR.code, "SS", "Ex while retrieving CA.", e);
            }
        }
        caReflectionEnabled = false;
        return parseCarrierAggregationString(serviceState.toString());
    }

    /**
     * The fallback depends on API level: from 31 the value is read out of the parcel, and below
     * that the mNrFrequencyRange text is parsed.
     */
    private NrFrequencyRange parseNrFrequencyRange(ServiceState serviceState) {
        if (nrFrequencyReflectionEnabled) {
            try {
                for (Method method : declaredMethods) {
                    if (method.getName().equals("getNrFrequencyRange")) {
                        method.setAccessible(true);

                        Integer nrFrequencyRange = (Integer) method.invoke(serviceState);

                        if (nrFrequencyRange != null) {
                            return mapFrequencyRange(nrFrequencyRange);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.ERROR.code, "SS", "Ex while retrieving n state.", e);
            }
        }
        nrFrequencyReflectionEnabled = false;

        if (Build.VERSION.SDK_INT >= 31) {
            return readNrFrequencyFromParcel(serviceState, cellBandwidths.length);
        }
        return parseNrFrequencyString(serviceState.toString());
    }

    /**
     * Maps 0 to NONE, 1 to RESTRICTED, 2 to NOT_RESTRICTED and 3 to CONNECTED. Any other value
     * gives UNKNOWN.
     */
    static ConnectionState fromPlatformNrState(int nrState) {
        switch (nrState) {
            case 0:
                return ConnectionState.NONE;
            case 1:
                return ConnectionState.RESTRICTED;
            case 2:
                return ConnectionState.NOT_RESTRICTED;
            case 3:
                return ConnectionState.CONNECTED;
            default:
                return ConnectionState.UNKNOWN;
        }
    }

    /**
     * Static, so it can be used outside the constructor. Such callers pass true to refill
     * declaredMethods from the given ServiceState. The method name is matched case-insensitively
     * as a substring. On the fallback path, API 30 and below parse the text, and API 30
     * substitutes secondaryState when the text gives UNKNOWN and the secondary value was actually
     * performed. Above 30, secondaryState is always returned.
     */
    static ConnectionState resolveNrState(ServiceState serviceState, ConnectionState secondaryState, boolean needToReAssignDeclaredMethods) {
        if (nrStateReflectionEnabled) {
            try {
                if (needToReAssignDeclaredMethods) declaredMethods = serviceState.getClass().getDeclaredMethods();
                for (Method method : declaredMethods) {

                    if (method.getName().toLowerCase().contains("getnrstat")) {
                        method.setAccessible(true);

                        Integer nrState = (Integer) method.invoke(serviceState);

                        if (nrState != null) {
                            return fromPlatformNrState(nrState);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.ERROR.code, "SS", "Ex while retrieving n state.", e);
            }
        }
        nrStateReflectionEnabled = false;

        if (Build.VERSION.SDK_INT <= 30) {
            ConnectionState nrStateFromString = parseNrStateString(serviceState.toString());
            if (Build.VERSION.SDK_INT == 30 &&
                    nrStateFromString == ConnectionState.UNKNOWN &&
                    secondaryState != ConnectionState.NOT_PERFORMED)
                return secondaryState;
            else return nrStateFromString;
        } else if (Build.VERSION.SDK_INT > 30) {
            return secondaryState;
        }
        return ConnectionState.UNKNOWN;
    }

    /**
     * A negative reflected value breaks out to the text fallback. Zero maps to NOT_AVAILABLE and
     * any positive value to AVAILABLE.
     */
    private EndcStatus parseEndcStatus(ServiceState serviceState) {
        if (endcReflectionEnabled) {
            try {
                for (Method method : declaredMethods) {
                    if (method.getName().toLowerCase().contains("getendcstat")) {
                        method.setAccessible(true);

                        Integer endcStat = (Integer) method.invoke(serviceState);
                        if (endcStat != null) {
                            if (endcStat < 0) {
                                break;
                            }
                            return endcStat == 0 ? EndcStatus.NOT_AVAILABLE : EndcStatus.AVAILABLE;
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.ERROR.code, "SS", "Ex while retrieving n state.", e);
            }
        }
        endcReflectionEnabled = false;

        return parseEndcStatusString(serviceState.toString());
    }

    /**
     * The first PS-domain registration block found is kept. Each later block replaces it only if
     * its registrationState is HOME or ROAMING, so the last registered block wins. Blocks
     * containing '{' or '/' before "domain=PS" are not matched, and without any match the result
     * is the min sentinel text.
     */
    static String extractPsRegistrationInfo(String serviceStateDump) {
        String psState = QosDefaults.getMinSentinelText();
        try {
            final Pattern nrPattern = Pattern.compile("(NetworkRegistrationInfo.?\\{[^/\\{]*?domain=PS[^/]*?\\}+?)[,\\]]", Pattern.CASE_INSENSITIVE);
            Matcher m = nrPattern.matcher(serviceStateDump);

            if (m.find()) {
                psState = m.group(1);

                while (m.find()) {
                    final String temp = m.group(1);

                    final Pattern nrRegStatePattern = Pattern.compile("registrationState=(\\w+)", Pattern.CASE_INSENSITIVE);
                    Matcher regStateMatcher = nrRegStatePattern.matcher(temp);

                    if (regStateMatcher.find() && (regStateMatcher.group(1).equals("HOME") || regStateMatcher.group(1).equals("ROAMING"))) {
                        psState = temp;
                    }
                }
            }

        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, "TUServiceS", "Exception during parsing NRI.", e);
        }

        return psState;
    }

    /**
     * Three patterns are tried in turn: "EndcStatus=x ", then "endcAvailable = x" after
     * "domain=PS", then "endcAvailable=x ". Only "1" or "true" counts as available, so "TRUE" or
     * "0" gives NOT_AVAILABLE. No match or null input gives UNKNOWN.
     */
    static EndcStatus parseEndcStatusString(String state) {
        if (state != null) {
            try {
                final Pattern endcPattern = Pattern.compile("[^/]*?EndcStatus=(\\w+)\\s", Pattern.CASE_INSENSITIVE);
                Matcher m = endcPattern.matcher(state);

                if (!m.find(0)) {
                    final Pattern boolPattern = Pattern.compile("domain=PS[^/]*?endcAvailable\\s=\\s(\\w+)", Pattern.CASE_INSENSITIVE);
                    m = boolPattern.matcher(state);
                }
                if (!m.find(0)) {
                    final Pattern noSpacePattern = Pattern.compile("domain=PS[^/]*?endcAvailable=(\\w+)\\s", Pattern.CASE_INSENSITIVE);
                    m = noSpacePattern.matcher(state);
                }

                if (m.find(0)) {
                    final String endc = m.group(1);
                    if (endc != null) {
                        final boolean endcAvailable = endc.equals("1") || endc.equals("true");
                        return endcAvailable ? EndcStatus.AVAILABLE : EndcStatus.NOT_AVAILABLE;
                    }
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, "TUServiceS", "Exception during parsing en-dc.", e);
            }
        }

        return EndcStatus.UNKNOWN;
    }

    /**
     * Boolean.parseBoolean ignores case, so "True" maps to USING_LTE_CA, while any other word maps
     * to NOT_USING_LTE_CA.
     */
    static CarrierAggregation parseCarrierAggregationString(String state) {
        if (state != null) {
            try {
                final Pattern caPattern = Pattern.compile("[^/]*?UsingCarrierAggregation=(\\w+)", Pattern.CASE_INSENSITIVE);
                Matcher m = caPattern.matcher(state);
                if (m.find(0)) {
                    final String usingCa = m.group(1);
                    if (usingCa != null) {
                        return Boolean.parseBoolean(usingCa) ? CarrierAggregation.USING_LTE_CA : CarrierAggregation.NOT_USING_LTE_CA;
                    }
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, "TUServiceS", "Exception during parsing NrFreq.", e);
            }
        }

        return CarrierAggregation.UNKNOWN;
    }

    /**
     * Captures one digit with an optional minus sign. "mNrFrequencyRange=2" gives MID, "-1" gives
     * UNKNOWN through mapFrequencyRange, and "=12" captures only "1".
     */
    static NrFrequencyRange parseNrFrequencyString(String state) {
        if (state != null) {
            try {
                final Pattern nrPattern = Pattern.compile("mNrFrequencyRange=(-?[0-9])", Pattern.CASE_INSENSITIVE);
                Matcher m = nrPattern.matcher(state);
                if (m.find(0)) {
                    final String nrFrequencyRange = m.group(1);
                    if (nrFrequencyRange != null) {
                        return mapFrequencyRange(Integer.parseInt(nrFrequencyRange));
                    }
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, "TUServiceS", "Exception during parsing NrFreq.", e);
            }
        }

        return NrFrequencyRange.UNKNOWN;
    }

    /**
     * Steps over two ints, three strings, ten ints, a list, an int and the bandwidth array, then
     * reads the frequency range int. Parcel.readIntArray throws when the stored length differs
     * from carrierAggregationLength. That exception is logged, and UNKNOWN is returned.
     */
    @RequiresApi(api = 30)
    static NrFrequencyRange readNrFrequencyFromParcel(ServiceState serviceState, int carrierAggregationLength) {
        int nrFrequencyRange = NrFrequencyRange.UNKNOWN.getCode();
        if (serviceState != null) {
            Parcel parcel = Parcel.obtain();
            try {
                serviceState.writeToParcel(parcel, 1);
                parcel.setDataPosition(0);

                // Skip the fields that precede the NR frequency range
                parcel.readInt();
                parcel.readInt();
                parcel.readString();
                parcel.readString();
                parcel.readString();

                parcel.readInt();
                parcel.readInt();
                parcel.readInt();
                parcel.readInt();
                parcel.readInt();
                parcel.readInt();
                parcel.readInt();
                parcel.readInt();
                parcel.readInt();
                parcel.readInt();

                parcel.readList(new ArrayList(), NetworkRegistrationInfo.class.getClassLoader());
                parcel.readInt();

                final int[] cellBandwidths = new int[carrierAggregationLength];

                parcel.readIntArray(cellBandwidths);

                nrFrequencyRange = parcel.readInt();
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, "TUServiceS", "Exception during NrFreq from parcelable. ", e);
            } finally {
                parcel.recycle();
            }

            // A raw value equal to UNKNOWN's code skips mapping. Any other value goes through
            // mapFrequencyRange, which still gives UNKNOWN outside 1 to 4.
            if (nrFrequencyRange != NrFrequencyRange.UNKNOWN.getCode()) {
                return mapFrequencyRange(nrFrequencyRange);
            }
        }
        return NrFrequencyRange.UNKNOWN;
    }

    /**
     * Values 1 to 4 map to LOW, MID, HIGH and MMWAVE. Everything else maps to UNKNOWN.
     */
    static NrFrequencyRange mapFrequencyRange(int nrFrequencyRange) {
        switch (nrFrequencyRange) {
            case 1:
                return NrFrequencyRange.LOW;
            case 2:
                return NrFrequencyRange.MID;
            case 3:
                return NrFrequencyRange.HIGH;
            case 4:
                return NrFrequencyRange.MMWAVE;
            default:
                return NrFrequencyRange.UNKNOWN;
        }
    }

    /**
     * The first PS-domain match sets the state unconditionally. parseNrStatusString never returns
     * UNKNOWN for non-null text, so every later match overrides it only when its registrationState
     * is HOME or ROAMING and its accessNetworkTechnology is LTE. With no match the result stays
     * UNKNOWN.
     */
    static ConnectionState parseNrStateString(String state) {
        ConnectionState nrState = ConnectionState.UNKNOWN;
        if (state != null) {

            try {
                final Pattern nrPattern = Pattern.compile("domain=PS[^/]*?nrStat\\w+=(\\w+)", Pattern.CASE_INSENSITIVE);
                Matcher m = nrPattern.matcher(state);


                while (m.find()) {

                    if (nrState != ConnectionState.UNKNOWN) {

                        final Pattern nrRegStatePattern = Pattern.compile("registrationState=(\\w+)", Pattern.CASE_INSENSITIVE);
                        Matcher regStateMatcher = nrRegStatePattern.matcher(m.group(0));
                        if (regStateMatcher.find() && (regStateMatcher.group(1).equals("HOME") || regStateMatcher.group(1).equals("ROAMING"))) {
                            Pattern pattern = Pattern.compile("accessNetworkTechnology=(\\w+)", Pattern.CASE_INSENSITIVE);
                            Matcher matcher = pattern.matcher(m.group(0));
                            if (matcher.find() && matcher.group(1).equals("LTE")) {
                                nrState = parseNrStatusString(m.group(1));
                            }
                        }
                    } else {
                        nrState = parseNrStatusString(m.group(1));
                    }
                }

            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, "TUServiceS", "Exception during parsing nrState.", e);
            }
        }

        return nrState;
    }

    /**
     * Only the three exact upper-case words are recognized. Any other text, such as "NONE" or
     * "connected", gives NONE, and null gives UNKNOWN.
     */
    private static ConnectionState parseNrStatusString(String nrStatus) {
        if (nrStatus != null) {
            switch (nrStatus) {
                case "CONNECTED":
                    return ConnectionState.CONNECTED;
                case "NOT_RESTRICTED":
                    return ConnectionState.NOT_RESTRICTED;
                case "RESTRICTED":
                    return ConnectionState.RESTRICTED;
                default:
                    return ConnectionState.NONE;
            }
        }
        return ConnectionState.UNKNOWN;
    }

    /**
     * The probe result is stored in FrameworkState, so the class lookup runs once per process on
     * API 28. A missing class throws ClassNotFoundException, which is caught here and recorded as
     * no support.
     */
    private boolean checkNrSupport() {
        // Cached result: 0 = not checked yet, 1 = no NR support, 2 = NR support
        if (FrameworkState.getAuroraCode() == 0) {
            // On API 28 NR support is detected by the presence of these classes
            if (Build.VERSION.SDK_INT == 28) {
                try {
                    Class.forName("org.codeaurora.internal.NetworkCallbackBase");
                    Class.forName("org.codeaurora.internal.NrIconType");
                    FrameworkState.setAuroraCode(2);
                } catch (Exception e) {
                    FrameworkState.setAuroraCode(1);
                }
            }
        }
        return FrameworkState.getAuroraCode() == 2;
    }

    /**
     * Reads a single digit after "NrBearerStatus=". No match, or a parse or regex exception,
     * yields the ERROR code.
     */
    private int parseNrBearerStatus(String state) {
        try {
            final Pattern nrPattern = Pattern.compile("NrBearerStatus=(-?[0-9])", Pattern.CASE_INSENSITIVE);
            Matcher m = nrPattern.matcher(state);
            if (m.find(0)) {
                final String nrBearerStatus = m.group(1);
                if (nrBearerStatus != null) {
                    return mapBearerStatus(Integer.parseInt(nrBearerStatus));
                }
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code,"TUServiceS", "Exception during parsing Nr Bearer status.", e);
        }

        return NrBearerStatus.ERROR.getCode();
    }

    /**
     * Same mapping as the reflective switch in getNrBearerStatus: 0 gives NONE, 1 and 2 give the
     * two frequency ranges, anything else gives UNKNOWN.
     */
    private int mapBearerStatus(int bearerStatus) {
        switch (bearerStatus) {
            case 0:
                return NrBearerStatus.NONE.getCode();
            case 1:
                return NrBearerStatus.FREQUENCY_RANGE_1.getCode();
            case 2:
                return NrBearerStatus.FREQUENCY_RANGE_2.getCode();
            default:
                return NrBearerStatus.UNKNOWN.getCode();
        }
    }


    //======================= Getters ==========================//

    int getNrState() {
        // The listener's display state replaces the ServiceState-derived one only while
        // isNrStateUnresolved holds.
        return isNrStateUnresolved() ? nrStateDisplay.getCode() : nrState.getCode();
    }

    boolean isNrConnected() {
        return getNrState() == ConnectionState.CONNECTED.getCode();
    }

    int getEndcStatus() {
        return endcStatus.getCode();
    }

    int getNrFrequencyRange() {
        return nrFrequencyRange.getCode();
    }

    int getDuplexMode() {
        return duplexMode.getCode();
    }

    int getCarrierAggregation() {
        return carrierAggregation.getCode();
    }

    /**
     * Otherwise the stored array is formatted as is, including an empty array when no API 28+
     * parsing ran.
     */
    String getCellBandwidths() {
        // Integer.MAX_VALUE in the first slot is reported as the sentinel value
        if (cellBandwidths.length > 0 && cellBandwidths[0] == Integer.MAX_VALUE) {
            return String.format(Locale.ENGLISH, "[%d]", QosDefaults.getMinSentinel());
        }
        return UtilityFunctions.intArrayToString(cellBandwidths);
    }


    int getServiceStateCode() {
        return serviceStateCode;
    }

    boolean isNrSupported() {
        return nrSupported;
    }

    int getBandwidthFirst() {
        return bandwidthFirst;
    }

    int getBandwidthSecond() {
        return bandwidthSecond;
    }

    NetworkRegistrationInfo getNrRegistrationInfo() {
        return nrRegistrationInfo;
    }

    /**
     * Returns the full string when preDifferential equals the COMPLETED code. Otherwise, on API
     * 31+, it returns only the text before the first ';'. For example,
     * "NRState=7;NetworkRegistrationInfo{...}" gives "NRState=7", and a string without ';' is
     * returned whole.
     */
    String getNriString(int preDifferential) {
        if (preDifferential == TestStatus.COMPLETED.getCode()) {
            return nriString;
        } else {
            if (Build.VERSION.SDK_INT >= 31 && !nriString.equals(QosDefaults.getHalfMinSentinelText())) {
                try {
                    return nriString.split(";")[0];
                } catch (Exception e) {
                    LogManager.log(LogLevel.WARNING.code,"NRI String","Error getting NRI String.",e);
                    return nriString;
                }
            } else return nriString;
        }
    }

    ServiceState getServiceState() {
        return serviceState;
    }

    /**
     * Reads the static field, so the value may come from another instance. Before any instance has
     * seen a ServiceState, a bracketed placeholder in INFO_FORMAT layout is returned.
     */
    String getCachedInfo() {
        if (cachedInfo == null) {
            return String.format(Locale.ENGLISH, INFO_FORMAT, QosDefaults.getHalfMinSentinelText(), QosDefaults.getHalfMinSentinelText(), ManualSelection.NOT_PERFORMED.getCode(), QosDefaults.getHalfMinSentinelText());
        }
        return cachedInfo;
    }

    /**
     * Requires a non-null serviceState. Each missing or empty operator field is replaced by the
     * min sentinel text when location access is granted and by the half-min text otherwise. For
     * example, the result is "[short,long,code,numeric]" with the manual selection code in the
     * third slot.
     */
    String buildOperatorInfo() {
        boolean permissionGranted = UtilityFunctions.hasLocationAccess(FrameworkState.getAppContext(), false);
        String operatorAlphaShort = serviceState.getOperatorAlphaShort();
        if (operatorAlphaShort == null || operatorAlphaShort.isEmpty()) {
            operatorAlphaShort = permissionGranted ?
                    QosDefaults.getMinSentinelText() :
                    QosDefaults.getHalfMinSentinelText();
        }

        String operatorAlphaLong = serviceState.getOperatorAlphaLong();
        if (operatorAlphaLong == null || operatorAlphaLong.isEmpty()) {
            operatorAlphaLong = permissionGranted ?
                    QosDefaults.getMinSentinelText() :
                    QosDefaults.getHalfMinSentinelText();
        }

        String operatorNumeric = serviceState.getOperatorNumeric();
        if (operatorNumeric == null || operatorNumeric.isEmpty()) {
            operatorNumeric = permissionGranted ?
                    QosDefaults.getMinSentinelText() :
                    QosDefaults.getHalfMinSentinelText();
        }

        return String.format(Locale.ENGLISH, INFO_FORMAT, operatorAlphaShort, operatorAlphaLong, serviceState.getIsManualSelection() ? ManualSelection.YES.getCode() : ManualSelection.NO.getCode(), operatorNumeric);
    }

    /**
     * The no-ServiceState case gives the min sentinel text rather than "null".
     */
    String getServiceStateString() {
        if (serviceState == null) {
            return QosDefaults.getMinSentinelText();
        }
        return serviceState.toString();
    }

    /**
     * Runs reflection on every call, ignoring the static reflection flags. A missing method, a
     * null result or an exception falls through to parsing the toString text. Without a
     * ServiceState or a method array, the ERROR code is returned.
     */
    int getNrBearerStatus() {
        if (serviceState != null && declaredMethods != null) {
            try {
                for (Method method : declaredMethods) {
                    if (method.getName().toLowerCase().contains("getnrbearerstatus")) {
                        method.setAccessible(true);

                        Integer nrBearerState = (Integer) method.invoke(serviceState);
                        if (nrBearerState != null) {
                            switch (nrBearerState) {
                                case 0:
                                    return NrBearerStatus.NONE.getCode();
                                case 1:
                                    return NrBearerStatus.FREQUENCY_RANGE_1.getCode();
                                case 2:
                                    return NrBearerStatus.FREQUENCY_RANGE_2.getCode();
                                default:
                                    return NrBearerStatus.UNKNOWN.getCode();
                            }
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code,"SS", "Ex while retrieving Nr Bearer status", e);
            }
            return parseNrBearerStatus(serviceState.toString());
        }

        return NrBearerStatus.ERROR.getCode();
    }

}
