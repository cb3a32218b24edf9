package com.calldorado.sdk.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SimStoreTest {

    private static SubscriptionInfo sim(int id, int slot, String mcc, String mnc) {
        return ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(id)
                .setSimSlotIndex(slot).setMcc(mcc).setMnc(mnc).buildSubscriptionInfo();
    }

    // The device-change check rereads the SIMs: the data SIM's record is the default data
    // subscription's, and the device row's all-SIM text (TD24) matches until a SIM goes.
    @Test
    public void deviceChangeFollowsTheSims() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        FrameworkState.setAppContext(app);
        // Singletons another test may have made with its own application.
        ReflectionHelpers.setStaticField(SimStore.class, "instance", null);
        ReflectionHelpers.setStaticField(TelephonyAccessor.class, "instance", null);
        TelephonyManager telephonyManager = app.getSystemService(TelephonyManager.class);
        shadowOf(telephonyManager).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(telephonyManager).setSimState(1, TelephonyManager.SIM_STATE_READY);
        shadowOf(telephonyManager).setTelephonyManagerForSubscriptionId(11, telephonyManager);
        shadowOf(telephonyManager).setTelephonyManagerForSubscriptionId(12, telephonyManager);
        SubscriptionManager subscriptionManager = app.getSystemService(SubscriptionManager.class);
        shadowOf(subscriptionManager).setActiveSubscriptionInfos(sim(11, 0, "310", "260"), sim(12, 1, "234", "15"));
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(12);
        ShadowSubscriptionManager.setDefaultVoiceSubscriptionId(11);
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(11);

        SimConfig dataSim = SimStore.getDataSimConfig(app);
        assertEquals(1, dataSim.getSlotId());
        assertEquals("234", dataSim.getMcc());
        assertEquals("15", dataSim.getMnc());
        assertEquals(1, dataSim.getServiceType());
        assertTrue(SimStore.getInstance(app).isDataSimSet());
        Bundle deviceRow = new Bundle();
        deviceRow.putString("TD24", SimStore.getStoredDeviceSignature(app));
        assertFalse(NatManager.isDeviceChanged(app, deviceRow));

        shadowOf(subscriptionManager).setActiveSubscriptionInfos(sim(11, 0, "310", "260"));
        assertTrue(NatManager.isDeviceChanged(app, deviceRow));
        assertEquals("310", SimStore.getDataSimConfig(app).getMcc());
        assertFalse(SimStore.getInstance(app).isDataSimSet());
    }

    // The configuration's MCC/MNC (0: undefined, MNC_ZERO: a real 0) stand when a ready SIM gives
    // no operator.
    @Test
    @Config(qualifiers = "mcc310-mnc00")
    public void simMccMncFallsBackOnTheConfiguration() {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephonyManager = app.getSystemService(TelephonyManager.class);
        shadowOf(telephonyManager).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephonyManager).setSimOperator("");
        assertArrayEquals(new String[]{"310", "0"}, ConnectionInformation.getSimMccMnc(app, telephonyManager));

        Configuration configuration = app.getResources().getConfiguration();
        configuration.mcc = 0;
        configuration.mnc = 0;
        String unavailable = QosDefaults.getMinSentinelText();
        assertArrayEquals(new String[]{unavailable, unavailable}, ConnectionInformation.getSimMccMnc(app, telephonyManager));
    }

    // Dual-SIM phones before API 22 keep both SIMs in comma-joined properties: split per slot, and
    // a lone operator value goes to the one slot holding a SIM.
    @Test
    public void dualSimPropertiesSplitPerSlot() {
        ShadowSystemProperties.override("gsm.sim.state", "READY,ABSENT");
        ShadowSystemProperties.override("gsm.sim.operator.numeric", "310260");
        int[] simStates = SimPropertyReader.getSimStates(true);
        assertArrayEquals(new int[]{TelephonyManager.SIM_STATE_READY, TelephonyManager.SIM_STATE_ABSENT}, simStates);
        String none = QosDefaults.getMinSentinelText();
        assertArrayEquals(new String[]{"310", "260", none, none}, SimPropertyReader.getOperatorNumeric(true, simStates));

        ShadowSystemProperties.override("gsm.sim.operator.numeric", "310260,23415");
        assertArrayEquals(new String[]{"310", "260", "234", "15"}, SimPropertyReader.getOperatorNumeric(true, simStates));
    }
}
