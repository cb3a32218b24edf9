package com.calldorado.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The passive sample, and the UtilityFunctions rules other jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PassiveSampleTest {

    private Application app;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setNetworkOperator("24001");
        shadowOf(tm).setNetworkOperatorName("Test Op");
        List<CellInfo> cells = Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(4711).setTac(12).setPci(99)
                        .setMcc("240").setMnc("01").build()).build());
        shadowOf(tm).setAllCellInfo(cells);
        shadowOf(tm).setCallbackCellInfos(cells);
        // The last fix, as the location service restores it from storage
        GoogleLocationService.parseStoredLocation("{lastKnownLat:55.6,lastKnownLng:12.5,lastKnownSpeed:0,"
                + "lastKnownAltitude:10,lastKnownBearing:0,lastKnownHorizontalAccuracy:5,lastKnownVerticalAccuracy:3,"
                + "lastLocationChange:0,lastLocationChangeInDeviceTime:" + System.currentTimeMillis() + "}");
        FrameworkState.setAppContext(app);
        // Singletons another test may have made with its own application, and its last sample time
        ReflectionHelpers.setStaticField(SimStore.class, "instance", null);
        ReflectionHelpers.setStaticField(TelephonyAccessor.class, "instance", null);
        ReflectionHelpers.setStaticField(NatManager.class, "lastPassiveTestTime", 0L);
        FrameworkState.setDeploymentToken("dk-test");
        // The database helper is one per process: start each test from empty tables
        assertTrue(DatabaseOpener.initDatabase(false) && DatabaseOpener.resetDatabase());
        FrameworkState.setConfig(new Config());
    }

    /** Device row, then the connection row as the connectivity path writes it, then the sample. */
    private long startConnection() {
        long now = System.currentTimeMillis();
        NatManager.collectDeviceInfoIfNeeded(UtilityFunctions.toEpochSeconds(now));
        // The task InsertDataHelper.insertConnectionResult queues, run here to its end
        new ConnectionInsertTask(ConnectivityReceiver.createConnectionInfo(app, now,
                ConnectionInformation.getConnectivityState(app))).run();
        return now;
    }

    @Test
    public void passiveSampleIsStoredForTheOpenConnection() {
        long now = startConnection();
        DeviceStateSample sample = NatManager.insertPassiveTest(now + 1000, true,
                EventType.OnEnteringForeground, FrameworkState.getLastKnownConnectionId(), null);
        assertNotNull(sample);

        Cursor row = FrameworkState.getDatabase().rawQuery("SELECT CID, StartTime, Trigger, OperatorCode, CellId, Lac, LocationArray FROM "
                + QosTable.TABLE_NAME, null);
        assertTrue(row.moveToFirst());
        assertEquals(FrameworkState.getLastKnownConnectionId(), row.getInt(0));
        // Epoch seconds, inside the connection row's window (C4 is stored in seconds too)
        assertEquals(UtilityFunctions.toEpochSeconds(now + 1000), row.getLong(1));
        assertEquals(EventType.OnEnteringForeground.getRepNumber(), row.getInt(2));
        // The serving cell and the fix the shadows report
        assertEquals("240|01", row.getString(3));
        assertEquals(4711, row.getInt(4));
        assertEquals(12, row.getInt(5));
        assertTrue(row.getString(6), row.getString(6).startsWith("[55.6,12.5,"));
        row.close();
    }

    /** The periodic timer spreads each configured interval by its randomness percentage. */
    @Test
    public void periodicTimerStartsWithTheConfiguredIntervalsSpread() {
        FrameworkState.setTimer(new java.util.Timer());
        NatManager.resetPeriodicQos();
        FrameworkState.getTimer().cancel();
        int throughput = ReflectionHelpers.getStaticField(NatManager.class, "throughputInterval");
        int passive = ReflectionHelpers.getStaticField(NatManager.class, "passiveInterval");
        assertTrue(throughput >= 1800 && throughput <= 5400);
        assertTrue(passive >= 150 && passive <= 450);
        ReflectionHelpers.setStaticField(NatManager.class, "periodicQosActive", false);
    }

    @Test
    public void storedDeviceRowMatchesUntilTheDeviceOrTheConfigurationChanges() {
        startConnection();
        Bundle device = DeviceTable.getFirstDeviceBundle();
        assertFalse(UtilityFunctions.isDeviceDataChanged(app, device));
        assertFalse(UtilityFunctions.isDscHashChanged(FrameworkState.getConfig().dscHashKey, device));
        assertFalse(NatManager.archiveIfDeviceChanged(System.currentTimeMillis()));

        // A new downloaded configuration: its hash no longer matches the device row's TD27.
        PreferenceStore.saveConfigHash(app, UtilityFunctions.hashString("{\"tut\":{}}"));
        FrameworkState.setConfig(new Config());
        assertTrue(UtilityFunctions.isDscHashChanged(FrameworkState.getConfig().dscHashKey, device));

        device.putString("TD16", "xx");
        assertTrue(UtilityFunctions.isDeviceDataChanged(app, device));
    }

    @Test
    public void locationFilterHoldsTheLastFixInOneOfItsBoxes() {
        ArrayList<Double[]> filter = new ArrayList<>();
        assertTrue(UtilityFunctions.isLocationInFilter(filter, true));
        assertFalse(UtilityFunctions.isLocationInFilter(filter, false));
        filter.add(new Double[]{10.0, 10.0, 20.0, 20.0});
        assertFalse(UtilityFunctions.isLocationInFilter(filter, false));
        filter.add(new Double[]{55.0, 12.0, 56.0, 13.0});
        assertTrue(UtilityFunctions.isLocationInFilter(filter, false));
        // A box with a longitude out of range spoils the whole filter
        filter.add(0, new Double[]{55.0, 12.0, 56.0, 190.0});
        assertFalse(UtilityFunctions.isLocationInFilter(filter, false));
    }

    @Test
    public void versionsCompareByNumberThenByLength() {
        assertTrue(UtilityFunctions.isNewerVersion("1.10", "1.9"));
        assertFalse(UtilityFunctions.isNewerVersion("1.9", "1.10"));
        assertTrue(UtilityFunctions.isNewerVersion("1.0.1", "1.0"));
        assertFalse(UtilityFunctions.isNewerVersion("1.0", "1.0"));
        assertTrue(UtilityFunctions.isOlderVersion("1.0", "1.0.1"));
        assertFalse(UtilityFunctions.isOlderVersion("2.0", "1.9.9"));
    }
}
