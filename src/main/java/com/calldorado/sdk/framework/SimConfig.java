package com.calldorado.sdk.framework;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Snapshot of one SIM slot. Every field starts at a QosDefaults value or a fixed marker, and each
 * constructor overwrites only what it manages to read. Anything not reached keeps its default.
 */
class SimConfig {

    private static final String LOG_TAG = "TU_SIM_Config";

    /**
     * Tried in this order, and the first non-empty result wins. reflectStringMethod only invokes
     * an overload that takes exactly one int.
     */
    private static final String[] operatorNumericMethods = new String[]{
            "getSimOperatorNumericForPhone", "getSimOperator", "getSimOperatorNumeric"};
    /**
     * Same rule as operatorNumericMethods: first non-empty name wins, single-int overloads only.
     */
    private static final String[] operatorNameMethods = new String[]{
            "getSimOperatorNameForPhone", "getSimOperatorNameForSubscription"};

    /**
     * slotId -1 and dataRoaming -1 mean the value was never read. simState 0 is SIM_STATE_UNKNOWN,
     * so isSimStateReady rejects the initial state.
     */
    private int slotId = -1;
    private String mcc = QosDefaults.getHalfMinSentinelText();
    private String mnc = QosDefaults.getHalfMinSentinelText();
    private String serviceProvider = QosDefaults.getHalfMinSentinelText();
    private int carrierId = QosDefaults.getHalfMinSentinel();
    private int specificCarrierId = QosDefaults.getHalfMinSentinel();
    private String carrierIdName = QosDefaults.getHalfMinSentinelText();
    private String groupIdLevel1 = QosDefaults.getHalfMinSentinelText();
    private String apn = QosDefaults.getHalfMinSentinelText();
    @SuppressLint("InlinedApi") private int subId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    private boolean hasPhonePermission = false;
    private int simState = 0;
    private int serviceType = 0;
    private int dataRoaming = -1;
    private int simType = SimType.SIM_TYPE_UNKNOWN.getValue();

    /**
     * Leaves every field at its initial default.
     */
    protected SimConfig() {

    }

    /**
     * Minimal constructor holding only the SIM state and slot.
     *
     * @param simState the SIM state
     * @param slotID   the SIM slot
     */
    protected SimConfig(int simState, int slotID) {
        this.slotId = slotID;
        this.simState = simState;
    }

    /**
     * Single-slot path that reads everything for slot 0. If TelephonyAccessor throws,
     * telephonyManager stays null and is still handed to the ConnectionInformation helpers.
     */
    @SuppressLint("MissingPermission")
    protected SimConfig(Context context, boolean hasReadPhonePermission) {

        TelephonyManager telephonyManager = null;
        try {
            telephonyManager = TelephonyAccessor.getInstance().getTelephonyManager();
        } catch (TelephonyException ignore) {
        }

        String[] mccMnc = ConnectionInformation.getSimMccMnc(context, telephonyManager);
        this.mcc = UtilityFunctions.sanitizeDigits(mccMnc[0]);
        this.mnc = UtilityFunctions.sanitizeDigits(mccMnc[1]);
        this.serviceProvider = ConnectionInformation.getSimOperatorName(telephonyManager);
        this.hasPhonePermission = hasReadPhonePermission;
        // Values exclusive for SDK 28+
        this.carrierId = ConnectionInformation.getSimCarrierId(telephonyManager, false,
                Build.VERSION_CODES.P);
        this.specificCarrierId = ConnectionInformation.getSimCarrierId(telephonyManager, true,
                Build.VERSION_CODES.Q);
        this.carrierIdName = ConnectionInformation.getSimCarrierIdName(telephonyManager);
        this.groupIdLevel1 = ConnectionInformation.getGroupIdLevel1(telephonyManager,
                hasReadPhonePermission);
        // Kept at 0 to match the slot index queried below.
        this.slotId = 0;
        this.simType = SimType.SIM_TYPE_NOT_PERFORMED.getValue();
        if (telephonyManager != null) {
            // With a null manager simState stays 0 (unknown), so loadApn below returns the default
            // value.
            this.simState = telephonyManager.getSimState();
        }
        // Must run after simState is read. subId is still INVALID_SUBSCRIPTION_ID (-1) here, so no
        // subId path segment is added.
        this.apn = loadApn(context, true, subId, simState);

        this.serviceType = 7;

        // Only on API 22 and above, where getActiveSubscriptionInfoForSimSlotIndex exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            SubscriptionManager subscriptionManager;
            SubscriptionInfo subscriptionInfo;
            try {
                // Checked separately from hasReadPhonePermission; the argument is not consulted
                // for this block.
                boolean hasPermission = UtilityFunctions.checkPhoneStatePermission(context);
                if (hasPermission) {
                    subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                    if (subscriptionManager != null) {
                        subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0);
                        if (subscriptionInfo != null) {
                            this.dataRoaming = subscriptionInfo.getDataRoaming();
                            // isEmbedded exists only from API 28. Below that, simType stays
                            // SIM_TYPE_NOT_PERFORMED.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                this.simType = subscriptionInfo.isEmbedded() ?
                                        SimType.SIM_TYPE_ESIM.getValue() :
                                        SimType.SIM_TYPE_PHYSICAL.getValue();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure leaves dataRoaming at -1 and simType at its earlier value.
                LogManager.log(LogLevel.WARNING.code, LOG_TAG, "Ex getting r_data.", e);
            }
        }
    }

    /**
     * Loads the SIM values directly from the given TelephonyManager.
     *
     * @param telephonyManager       manager to read the SIM values from
     * @param hasReadPhonePermission whether the phone state permission is granted
     * @param serviceType            the SIM service type
     */
    private void loadTelephony(TelephonyManager telephonyManager, boolean hasReadPhonePermission,
                               int serviceType) {
        // A null context is passed because none is available here.
        String[] mccMnc = ConnectionInformation.getSimMccMnc(null, telephonyManager);
        this.mcc = UtilityFunctions.sanitizeDigits(mccMnc[0]);
        this.mnc = UtilityFunctions.sanitizeDigits(mccMnc[1]);
        this.serviceProvider = ConnectionInformation.getSimOperatorName(telephonyManager);
        // Values exclusive for SDK 28+
        this.carrierId = ConnectionInformation.getSimCarrierId(telephonyManager, false,
                Build.VERSION_CODES.P);
        this.specificCarrierId = ConnectionInformation.getSimCarrierId(telephonyManager, true,
                Build.VERSION_CODES.Q);
        this.carrierIdName = ConnectionInformation.getSimCarrierIdName(telephonyManager);
        this.groupIdLevel1 = ConnectionInformation.getGroupIdLevel1(telephonyManager,
                hasReadPhonePermission);
        this.hasPhonePermission = hasReadPhonePermission;
        // telephonyManager must be non-null. The only caller checks it first.
        this.simState = telephonyManager.getSimState();
        this.serviceType = serviceType;
        // The only caller reaches this with permission granted when subscriptionInfo was null, and
        // that case is marked SIM_TYPE_ERROR.
        this.simType = hasReadPhonePermission ? SimType.SIM_TYPE_ERROR.getValue() : SimType.SIM_TYPE_NOT_PERFORMED.getValue();
        // Do not set APN. We are already using loadApn() which is handling the enumeration of
        // APNs for SDK 18 to SDK 29, so there's no need to perform this extra steps
    }

    @TargetApi(Build.VERSION_CODES.P)
    protected SimConfig(Context context, boolean hasReadPhonePermission,
                        TelephonyManager telephonyManager, SubscriptionInfo subscriptionInfo,
                        int slotID, int subId, int simState, int serviceType) {

        // These assignments come before anything that can throw, so they survive the catch below.
        this.slotId = slotID;
        this.subId = subId;
        this.hasPhonePermission = hasReadPhonePermission;
        this.simState = simState;
        this.serviceType = serviceType;
        // Uses the caller's subId. A non-negative subId selects ".../preferapn/subId/<subId>".
        this.apn = loadApn(context, true, subId, simState);

        // telephonyManager must be non-null, or this throws before any SIM value is read.
        TelephonyManager mTelephonyManager = telephonyManager.createForSubscriptionId(subId);

        if (hasReadPhonePermission && subscriptionInfo != null) {

            try {
                // Runs first so mcc and mnc come from the subscription, not the manager.
                loadSubscriptionInfo(subscriptionInfo);

                if (mTelephonyManager != null) {
                    this.serviceProvider = ConnectionInformation.getSimOperatorName(mTelephonyManager);
                    this.carrierId = ConnectionInformation.getSimCarrierId(mTelephonyManager, false,
                            Build.VERSION_CODES.P);
                    this.specificCarrierId = ConnectionInformation.getSimCarrierId(mTelephonyManager, true,
                            Build.VERSION_CODES.Q);
                    this.carrierIdName = ConnectionInformation.getSimCarrierIdName(mTelephonyManager);
                    this.groupIdLevel1 = ConnectionInformation.getGroupIdLevel1(mTelephonyManager,
                            hasReadPhonePermission);
                }

                // The display name is used only when the operator name came back unavailable. A
                // null display name becomes the text "null" through String.valueOf.
                if (serviceProvider.equals(QosDefaults.getMinSentinelText())) {
                    serviceProvider = String.valueOf(subscriptionInfo.getDisplayName());
                }
                dataRoaming = subscriptionInfo.getDataRoaming();
                simType = subscriptionInfo.isEmbedded() ?
                        SimType.SIM_TYPE_ESIM.getValue() :
                        SimType.SIM_TYPE_PHYSICAL.getValue();
            } catch (Exception e) {
                // mcc, mnc and serviceProvider become unavailable. Values set before the throw are
                // kept.
                LogManager.log(LogLevel.ERROR.code, LOG_TAG,
                        "Error trying to retrieve SIM information from SlotID:" + slotID, e);
                this.mcc = QosDefaults.getMinSentinelText();
                this.mnc = QosDefaults.getMinSentinelText();
                this.serviceProvider = QosDefaults.getMinSentinelText();
            }
        } else if (mTelephonyManager != null) {
            // Fallback when permission or subscriptionInfo is missing. If mTelephonyManager is
            // null as well, the SIM fields keep their defaults.
            loadTelephony(mTelephonyManager, hasReadPhonePermission, serviceType);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    SimConfig(Context context, TelephonyManager telephonyManager,
              SubscriptionInfo subscriptionInfo, int slotID, int subId, int simState,
              int serviceType, boolean hasReadPhonePermission) {

        this.slotId = slotID;
        this.hasPhonePermission = hasReadPhonePermission;
        this.simState = simState;
        this.serviceType = serviceType;
        this.subId = subId;
        this.apn = loadApn(context, true, subId, simState);
        // This constructor never determines a physical or embedded type.
        this.simType = SimType.SIM_TYPE_NOT_PERFORMED.getValue();

        // Group ID is read only for a present SIM, with permission, and on API 18 and above.
        if (isSimStateReady(simState) && hasReadPhonePermission && Build.VERSION.SDK_INT >
                Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.groupIdLevel1 = readGroupId(telephonyManager, slotID);
        }
        // With permission and subscription info, mcc, mnc and display name come from the
        // subscription. The display name always replaces serviceProvider here.
        if (hasReadPhonePermission && subscriptionInfo != null) {
            try {
                loadSubscriptionInfo(subscriptionInfo);
                this.serviceProvider = String.valueOf(subscriptionInfo.getDisplayName());
                dataRoaming = subscriptionInfo.getDataRoaming();
            } catch (Exception e) {
                LogManager.log(LogLevel.ERROR.code, LOG_TAG,
                        "Error trying to retrieve SIM information from SlotID:" + slotID, e);
                this.mcc = QosDefaults.getMinSentinelText();
                this.mnc = QosDefaults.getMinSentinelText();
                this.serviceProvider = QosDefaults.getMinSentinelText();
            }

            // Otherwise use the legacy method
        } else if (isSimStateReady(simState)) {
            // Reflection path, reached only for a present SIM when permission or subscription info
            // is missing. Otherwise mcc, mnc and provider keep their defaults.
            String[] mccMnc = readOperatorParts(telephonyManager, slotID);
            this.mcc = UtilityFunctions.sanitizeDigits(mccMnc[0]);
            this.mnc = UtilityFunctions.sanitizeDigits(mccMnc[1]);
            this.serviceProvider = readOperatorName(telephonyManager, slotID);
        }
    }

    /**
     * Creates a config from already known operator values.
     *
     * @param serviceProvider the operator name
     * @param mcc             the mobile country code
     * @param mnc             the mobile network code
     * @param slotID          the SIM slot
     * @param simState        the SIM state
     * @param serviceType     the SIM service type
     */
    SimConfig(String serviceProvider, String mcc, String mnc, int slotID, int simState,
              int serviceType) {

        // No APN lookup is done, so apn is set to unavailable rather than default. serviceProvider
        // must be non-null, because the getter and sameAs call methods on it.
        this.slotId = slotID;
        this.simState = simState;
        this.serviceType = serviceType;
        this.mcc = UtilityFunctions.sanitizeDigits(mcc);
        this.mnc = UtilityFunctions.sanitizeDigits(mnc);
        this.serviceProvider = serviceProvider;
        this.apn = QosDefaults.getMinSentinelText();
    }

    /**
     * Load or update certain SIM values from the SubscriptionInfo object
     *
     * @param subscriptionInfo source of the MCC and MNC
     */
    private void loadSubscriptionInfo(SubscriptionInfo subscriptionInfo) {
        // API 29+ uses the string getters, which keep leading zeros. The int getters below drop
        // them: MNC "01" is stored as "1" and is not sanitized.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            this.mcc = UtilityFunctions.sanitizeDigits(subscriptionInfo.getMccString());
            this.mnc = UtilityFunctions.sanitizeDigits(subscriptionInfo.getMncString());
        } else {
            this.mcc = String.valueOf(subscriptionInfo.getMcc());
            this.mnc = String.valueOf(subscriptionInfo.getMnc());
        }
    }

    /**
     * SIM_STATE_UNKNOWN == 0
     * SIM_STATE_ABSENT == 1
     *
     * @param simState the SIM state to check
     * @return True unless the SIM state is absent or unknown.
     */
    private boolean isSimStateReady(int simState) {
        // Every other state counts as ready, including PIN- or PUK-locked SIMs.
        return simState != TelephonyManager.SIM_STATE_ABSENT && simState != TelephonyManager.SIM_STATE_UNKNOWN;
    }

    /**
     * Works for SDK 18 to SDK 29. This is required to get the APN (Access Point Name).
     */
    private String loadApn(Context context, boolean isMultiSIM, int subId, int simState) {
        // Outside API 18 to 29, or for an absent or unknown SIM, the default value is returned. A
        // failed lookup returns the unavailable value instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return QosDefaults.getHalfMinSentinelText();
        }
        if (!isSimStateReady(simState)) {
            return QosDefaults.getHalfMinSentinelText();
        }

        String subIdSelector = "";
        if (isMultiSIM && subId >= 0) {
            // Locale.ENGLISH keeps the digits ASCII whatever the device locale. For example, subId
            // 3 gives "subId/3".
            subIdSelector = String.format(Locale.ENGLISH, "subId/%d", subId);
        }
        String apn = QosDefaults.getMinSentinelText();
        Cursor cursor = null;
        try {
            Uri queryUri = Uri.parse("content://telephony/carriers/preferapn");
            queryUri = Uri.withAppendedPath(queryUri, subIdSelector);
            String[] cols = new String[]{"apn"};

            cursor = context.getContentResolver().query(queryUri, cols, null, null,
                    null);
            // A null cursor or no rows gives the unavailable value.
            if (cursor == null || !cursor.moveToFirst()) {
                return apn;
            }

            // A missing column makes getColumnIndex return -1 and getString throw. The catch then
            // leaves apn unavailable.
            apn = cursor.getString(cursor.getColumnIndex("apn"));
            if (apn == null || "".equals(apn)) {
                apn = QosDefaults.getMinSentinelText();
            }

        } catch (Exception ex) {
            // The APN stays unavailable
        } finally {
            // Runs on every path, including the early return for an empty cursor.
            DatabaseUtilities.closeCursor(cursor);
        }
        return apn;
    }

    /**
     * Read the MCC and MNC of the given SIM slot via reflection
     *
     * @param manager the TelephonyManager to query
     * @param subID   the SIM slot
     * @return the MCC and MNC
     */
    private String[] readOperatorParts(TelephonyManager manager, int subID) {
        String mcc = QosDefaults.getMinSentinelText();
        String mnc = QosDefaults.getMinSentinelText();

        try {
            //We have a list of methods to test, as they return the same values, but we just need a simple way of getting it.
            String operatorNumeric = null;
            //go over all methods and get the first one that's valid
            for (String oM : operatorNumericMethods) {
                // If every method fails, operatorNumeric holds the last method's null or empty
                // result.
                operatorNumeric = reflectStringMethod(manager, oM, subID);
                if (operatorNumeric != null && operatorNumeric.length() > 0) {
                    break;
                }
            }

            // Splits after three digits: "310260" gives "310" and "260", and "23415" gives "234"
            // and "15". Results of three characters or fewer leave both unavailable.
            if (operatorNumeric != null && operatorNumeric.length() > 3) {
                mcc = operatorNumeric.substring(0, 3);
            }
            if (operatorNumeric != null && operatorNumeric.length() > 3) {
                mnc = operatorNumeric.substring(3);
            }
        } catch (Exception ex) {
            LogManager.log(LogLevel.ERROR.code, LOG_TAG, "Error#1 while obtaining SIM config for Slot:" + subID, ex);
            mcc = mnc = QosDefaults.getMinSentinelText();
        }

        return new String[]{mcc, mnc};
    }

    /**
     * Read the PLMN name from the given SIM slot
     *
     * @param manager the TelephonyManager to query
     * @param subID   the SIM slot
     * @return the operator name
     */
    private String readOperatorName(TelephonyManager manager, int subID) {
        String operatorName = null;

        try {
            //We have a list of methods to test, as they return the same values, but we just need a simple way of getting it.
            //go over all methods and get the first one that's valid
            for (String oM : operatorNameMethods) {
                operatorName = reflectStringMethod(manager, oM, subID);
                if (operatorName != null && operatorName.length() > 0) {
                    break;
                }
            }
            // Null and empty results both map to the unavailable value.
            if (operatorName != null && !operatorName.equals("")) {
                return operatorName;
            } else {
                return QosDefaults.getMinSentinelText();
            }
        } catch (Exception ex) {
            LogManager.log(LogLevel.ERROR.code, LOG_TAG, "Error#2 while obtaining SIM config for Slot:" + subID, ex);
            return QosDefaults.getMinSentinelText();
        }
    }

    /**
     * Read the group ID level 1 of the given SIM slot via reflection.
     *
     * @param manager the TelephonyManager to query
     * @param slotId  the SIM slot
     * @return the group ID level 1, or the unavailable value if it cannot be read
     */
    private String readGroupId(TelephonyManager manager, int slotId) {

        if (manager != null) {
            try {
                String groupId = reflectStringMethod(manager, "getGroupIdLevel1",
                        slotId);
                // Only null maps to unavailable; an empty group ID is returned as it is.
                return (groupId != null) ? groupId : QosDefaults.getMinSentinelText();

            } catch (Exception e) {
                LogManager.log(LogLevel.ERROR.code, LOG_TAG, "Error#3 while obtaining SIM config for Slot:" + slotId,
                        e);
            }
        }

        return QosDefaults.getMinSentinelText();
    }

    /**
     * Helper method to return an integer value from a method name on a given class.
     *
     * @param telephonyClass   class declaring the method
     * @param methodName       name of the method without parameters
     * @param telephonyManager instance to invoke the method on
     * @return the method's result, or -1 on failure
     */
    static int invokeIntMethod(Class<?> telephonyClass, String methodName, Object telephonyManager) {
        // Returns -1 on any failure, including a null or non-Integer result, because the unboxing
        // or cast throws inside the catch-all.
        int value = -1;
        Method method;

        try {
            method = telephonyClass.getMethod(methodName);
            value = (Integer) method.invoke(telephonyManager);
        } catch (NoSuchMethodException e) {
            LogManager.log(LogLevel.WARNING.code, LOG_TAG, "NoSuchMethodException in " + methodName + " Reflection method.", e);
        } catch (IllegalAccessException e) {
            LogManager.log(LogLevel.WARNING.code, LOG_TAG, "IllegalAccessException in " + methodName + " Reflection method.", e);
        } catch (InvocationTargetException e) {
            LogManager.log(LogLevel.WARNING.code, LOG_TAG, "InvocationTargetException in " + methodName + " Reflection method.", e);
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, LOG_TAG, "Exception in " + methodName + " Reflection method.", e);
        }
        return value;
    }

    /**
     * Helper method to return the string output of a method.
     *
     * @param obj        The generic TelephonyManager
     * @param methodName The method expected to have the substring expression
     * @param subID      Slot id of the method
     * @return the result of the given method
     */
    static String reflectStringMethod(TelephonyManager obj, String methodName, int subID) {
        String correctName = null;
        String opByReflection = null;

        try {

            // getMethods covers public methods only, including inherited ones, of the runtime
            // class. A null obj throws here, is logged, and the method returns null.
            for (Method method : Class.forName(obj.getClass().getName()).getMethods()) {
                String name = method.getName();

                if (name.equals(methodName)) {
                    Class<?>[] params = method.getParameterTypes();

                    if (params.length == 1 && params[0].getName().equals("int")) {
                        correctName = name;
                    }
                }
            }
        } catch (Exception ex) {
            LogManager.log(LogLevel.WARNING.code, LOG_TAG, "Error in reflection method getOutput.", ex);
        }
        try {
            // Nothing is invoked unless a matching single-int overload was found.
            if (correctName != null) {
                opByReflection = invokeMethodWithSlot(obj, correctName, subID);
            }
        } catch (Exception ex) {
            LogManager.log(LogLevel.WARNING.code, LOG_TAG, "Error in reflection method getOpByReflection.", ex);
        }

        return opByReflection;
    }

    /**
     * Helper method to invoke a method with a given slot ID.
     *
     * @param obj             The generic TelephonyManager
     * @param predictedMethod Method whose returned String value is needed
     * @param subID           The SIM slot ID
     * @return The method's returned String
     * @throws Exception if the method cannot be found or invoked
     */
    static String invokeMethodWithSlot(TelephonyManager obj, String predictedMethod, int subID) throws Exception {
        String opByReflection = null;
        // getMethod throws NoSuchMethodException when no match exists; it does not return null.
        Method method = Class.forName(obj.getClass().getName()).getMethod(predictedMethod, int.class);

        if (method != null) {
            Object result = method.invoke(obj, subID);

            if (result != null) {
                // A null result stays null; anything else goes through toString.
                opByReflection = result.toString();
            }
        }

        return opByReflection;
    }

    /**
     * Compares two sim configs to determine if they're the same, based on
     * mcc, mnc, service provider and SIM state.
     *
     * @param config2 the config to compare with
     * @return if simconfigs are the same
     */
    boolean sameAs(SimConfig config2) {
        // Slot, subId, APN and the other fields are ignored. config2 must be non-null.
        return (mcc.equals(config2.getMcc()) && mnc.equals(config2.getMnc())
                && serviceProvider.equals(config2.getServiceProvider())
                && simState == config2.getSimState());
    }


    /**
     * Stored as the int from getValue(). NOT_PERFORMED means no type lookup was done, and PHYSICAL
     * or ESIM come from SubscriptionInfo.isEmbedded.
     */
    enum SimType {
        SIM_TYPE_UNKNOWN(0),
        SIM_TYPE_NOT_PERFORMED(1),
        SIM_TYPE_ERROR(2),
        SIM_TYPE_PHYSICAL(3),
        SIM_TYPE_ESIM(4);

        private int value;

        SimType(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }


    /**
     * Avoid SIM's with invalid MNCs (most likely, ABSENT or UNKNOWN SIMs)
     *
     * @return false if Integer.parseInt(mnc) < 0
     */
    boolean isMncValid() {
        // mnc must parse as an int, or NumberFormatException propagates to the caller.
        return Integer.parseInt(mnc) >= 0;
    }

    protected int getSlotId() {
        return slotId;
    }

    protected String getMcc() {
        return mcc;
    }

    protected String getMnc() {
        return mnc;
    }

    String getServiceProvider() {
        // The comma is matched literally, so "A,B" becomes "A_B".
        return serviceProvider.replaceAll(",", "_");
    }

    int getSubId() {
        return subId;
    }

    int getSimState() {
        return simState;
    }

    int getServiceType() {
        return serviceType;
    }

    int getSimType() {
        return simType;
    }

    int getDataRoaming() {
        return dataRoaming;
    }

    boolean hasPhonePermission() {
        return hasPhonePermission;
    }

    // Exclusive for SDK 28+

    int getCarrierId() {
        return carrierId;
    }

    int getSpecificCarrierId() {
        return specificCarrierId;
    }

    String getCarrierIdName() {
        return carrierIdName.replaceAll(",", "_");
    }

    String getGroupIdLevel1() {
        return groupIdLevel1;
    }

    String getApn() {
        return apn.replaceAll(",", "_");
    }

    /**
     * Beautifies outputs for debugging purposes
     */
    @Override
    public String toString() {
        // Prints raw field values, without the comma replacement the getters apply.
        return "SlotID: " + this.slotId + " SP: " + this.serviceProvider
                + " mcc|mnc: " + this.mcc + "|" + this.mnc
                + " SubID: " + this.subId
                + " SIM_STATE: " + this.simState
                + " SERVICE_TYPE: " + this.serviceType
                + " APN: " + this.apn;
    }

    String toFormattedString() {
        // Field order is fixed, and consumers read values by position. Provider, IMSI and APN go
        // through their comma-replacing getters.
        Object[] array = new Object[]{
                getServiceProvider(), getMcc(), getMnc(), getSimState(),
                getServiceType(), getCarrierId(), getGroupIdLevel1(), getSpecificCarrierId(),
                getCarrierIdName(), getApn(), getSimType()
        };
        return UtilityFunctions.arrayToString(array);
    }
}
