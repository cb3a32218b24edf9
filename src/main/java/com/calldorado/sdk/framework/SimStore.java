package com.calldorado.sdk.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The SIM cache: a SimConfig per active SIM, the data SIM's among them, the data subscription id
 * and the all-SIM signature the device row stores (TD24). The SIMs are read from the
 * SubscriptionManager with phone-state permission (API 22+), from system properties on older
 * dual-SIM phones, else from slot 0 alone. ConnectivityReceiver refreshes it with every connection
 * record, NatManager before the device-change check.
 */
final class SimStore {

    private static final String LOG_TAG = "TU_SIM_Store";
    // Service-type bits of a SIM: it carries mobile data, voice calls, SMS. A lone SIM carries all
    // three, the 7 SimConfig's slot-0 record holds.
    private static final int DATA_SERVICE = 1;
    private static final int VOICE_SERVICE = 2;
    private static final int SMS_SERVICE = 4;

    private static SimStore instance;

    private final Context context;
    private volatile SimConfig dataSimConfig = new SimConfig();
    private volatile int dataSubId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    private volatile boolean dataSimSet = false;
    private volatile String deviceSignature = QosDefaults.getEmptyArrayText();

    private SimStore(Context context) {
        this.context = context;
    }

    /**
     * The one store. The first call reads the SIMs through the telephony accessor's manager.
     */
    static synchronized SimStore getInstance(Context context) {
        if (instance == null) {
            instance = new SimStore(context.getApplicationContext());
            try {
                instance.updateFromTelephony(TelephonyAccessor.getInstance().getTelephonyManager());
            } catch (TelephonyException e) {
                LogManager.log(LogLevel.WARNING.code, LOG_TAG, "No telephony manager to read the SIMs.", e);
            }
        }
        return instance;
    }

    /**
     * The data SIM's record; the first SIM's when no record has the data subscription, and all
     * defaults when no SIM was read.
     */
    static SimConfig getDataSimConfig(Context context) {
        return getInstance(context).dataSimConfig;
    }

    /**
     * Every SIM's toFormattedString, in slot order, as one "[[...],[...]]" text.
     */
    static String getStoredDeviceSignature(Context context) {
        return getInstance(context).deviceSignature;
    }

    int getDataSubId() {
        return dataSubId;
    }

    boolean hasDataSubId() {
        return dataSubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    }

    /**
     * Whether one of the SIMs read has the data subscription.
     */
    boolean isDataSimSet() {
        return dataSimSet;
    }

    /**
     * Rereads every SIM. A null manager (telephony unavailable) or a failed read keeps what is
     * stored.
     */
    synchronized void updateFromTelephony(TelephonyManager telephonyManager) {
        if (telephonyManager == null) {
            return;
        }
        final int subId = readDataSubId();
        final List<SimConfig> sims;
        try {
            sims = readSims(telephonyManager, subId);
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, LOG_TAG, "Error reading the SIMs.", e);
            return;
        }
        SimConfig dataSim = sims.isEmpty() ? new SimConfig() : sims.get(0);
        boolean found = false;
        final List<String> formatted = new ArrayList<>();
        for (int i = 0; i < sims.size(); i++) {
            formatted.add(sims.get(i).toFormattedString());
            if (!found && subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID && sims.get(i).getSubId() == subId) {
                dataSim = sims.get(i);
                found = true;
            }
        }
        dataSubId = subId;
        dataSimConfig = dataSim;
        dataSimSet = found;
        deviceSignature = UtilityFunctions.listToStringNullable(formatted);
    }

    @SuppressLint("MissingPermission")
    private List<SimConfig> readSims(TelephonyManager telephonyManager, int subId) throws Exception {
        final boolean hasPermission = UtilityFunctions.checkPhoneStatePermission(context);
        final List<SimConfig> sims = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && hasPermission) {
            SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> infos = subscriptionManager.getActiveSubscriptionInfoList();
            if (infos == null) {
                return sims;
            }
            // The list comes sorted by slot.
            for (SubscriptionInfo info : infos) {
                int slot = info.getSimSlotIndex();
                int id = info.getSubscriptionId();
                int simState = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                        telephonyManager.getSimState(slot) : telephonyManager.getSimState();
                int serviceType = getServiceType(id, subId);
                sims.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                        new SimConfig(context, true, telephonyManager, info, slot, id, simState, serviceType) :
                        new SimConfig(context, telephonyManager, info, slot, id, simState, serviceType, true));
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 && SimPropertyReader.isLegacyMultiSim()) {
            final boolean hasMultiProp = SimPropertyReader.hasMultipleSimStates();
            final int[] simStates = SimPropertyReader.getSimStates(hasMultiProp);
            final String[] mccMnc = SimPropertyReader.getOperatorNumeric(hasMultiProp, simStates);
            final String[] names = SimPropertyReader.getOperatorAlpha(hasMultiProp, simStates);
            // The properties tell no services apart: service type 0.
            for (int slot = 0; slot < simStates.length; slot++) {
                sims.add(new SimConfig(names[slot], mccMnc[2 * slot], mccMnc[2 * slot + 1], slot,
                        simStates[slot], 0));
            }
        } else {
            sims.add(new SimConfig(context, hasPermission));
        }
        return sims;
    }

    /**
     * The default data subscription (API 24+), before that the data SIM id the system properties
     * keep; invalid when none is known.
     */
    private static int readDataSubId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return SubscriptionManager.getDefaultDataSubscriptionId();
        }
        try {
            return Integer.parseInt(SimPropertyReader.getSystemProperty(SimPropertyReader.DATA_SIM_ID_PROP));
        } catch (Exception e) {
            return SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        }
    }

    private static int getServiceType(int subId, int dataSubId) {
        int serviceType = subId == dataSubId ? DATA_SERVICE : 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            serviceType |= subId == SubscriptionManager.getDefaultVoiceSubscriptionId() ? VOICE_SERVICE : 0;
            serviceType |= subId == SubscriptionManager.getDefaultSmsSubscriptionId() ? SMS_SERVICE : 0;
        }
        return serviceType;
    }
}
