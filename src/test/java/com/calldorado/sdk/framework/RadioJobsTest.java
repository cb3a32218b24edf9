package com.calldorado.sdk.framework;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthLte;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.exoplayer2.C;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RadioJobsTest {

    private static final int MIN = QosDefaults.getMinSentinel();

    // The singletons keep the application of the test that made them: each test starts them anew.
    private static Application app(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
        FrameworkState.setAppContext(app);
        for (Class<?> holder : Arrays.asList(TelephonyAccessor.class, SimStore.class, ActivityManagerAccessor.class)) {
            ReflectionHelpers.setStaticField(holder, "instance", null);
        }
        ReflectionHelpers.setStaticField(DeviceInfo.class, "locationService", null);
        ReflectionHelpers.setStaticField(DeviceInfo.class, "startedInBackground", null);
        return app;
    }

    // No location session is left to the next test, nor a fix it could take for its own.
    @After
    public void stopLocation() {
        DeviceInfo.clearState();
        ReflectionHelpers.setStaticField(DeviceInfo.class, "locationService", null);
        GoogleLocationService.parseStoredLocation("{lastKnownLat:" + MIN + ",lastKnownLng:" + MIN + ",lastKnownSpeed:"
                + MIN + ",lastKnownAltitude:" + MIN + ",lastKnownBearing:" + MIN + ",lastKnownHorizontalAccuracy:" + MIN
                + ",lastKnownVerticalAccuracy:" + MIN + ",lastLocationChange:0,lastLocationChangeInDeviceTime:0}");
    }

    private static void activeNetwork(Application app, int type, int subtype) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    private static CellSignalStrengthLte lteSignal() {
        return CellSignalStrengthLteBuilder.newBuilder().setRssi(-70).setRsrp(-95).setRsrq(-11).setCqi(9)
                .setTimingAdvance(5).build();
    }

    // Serving LTE cell 123456 (TAC 3001), an LTE neighbour and an NR cell, on a mobile LTE connection.
    private static List<CellInfo> lteCells(Application app) {
        List<CellInfo> cells = Arrays.asList(
                CellInfoLteBuilder.newBuilder().setRegistered(true).setCellSignalStrength(lteSignal())
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("242").setMnc("01").setCi(123456)
                                .setPci(77).setTac(3001).setEarfcn(1300).setBandwidth(20000).build()).build(),
                CellInfoLteBuilder.newBuilder().setCellSignalStrength(
                                CellSignalStrengthLteBuilder.newBuilder().setRsrp(-110).setRsrq(-15).build())
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("242").setMnc("01").setCi(654321)
                                .setPci(12).setTac(3001).setEarfcn(1300).build()).build(),
                CellInfoNrBuilder.newBuilder().setCellSignalStrength(
                                CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-90).setSsSinr(20).build())
                        .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("242").setMnc("01").setNci(987654321L)
                                .setPci(300).setTac(3001).setNrarfcn(630000).setBands(new int[]{78}).build()).build());
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setNetworkOperatorName("Carrier One");
        shadowOf(tm).setNetworkOperator("24201");
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setAllCellInfo(cells);
        shadowOf(tm).setCallbackCellInfos(cells);
        activeNetwork(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        FrameworkState.setConnectionType(NetworkType.MOBILE.getRepNumber());
        FrameworkState.setTechnology(RadioNetworkType.LTE.getRepNumber());
        return cells;
    }

    private static NetworkRegistrationInfo nrConnected() {
        NetworkRegistrationInfo registration = new NetworkRegistrationInfo.Builder()
                .setDomain(NetworkRegistrationInfo.DOMAIN_PS).setTransportType(1)
                .setRegistrationState(NetworkRegistrationInfo.REGISTRATION_STATE_HOME)
                .setAccessNetworkTechnology(TelephonyManager.NETWORK_TYPE_LTE).build();
        registration.setNrState(NetworkRegistrationInfo.NR_STATE_CONNECTED);
        return registration;
    }

    @Test
    public void cellChangeGivesAConnectionRecordAndNrReachesTheSampleSide() {
        Application app = app(READ_PHONE_STATE, ACCESS_FINE_LOCATION);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        lteCells(app);
        BlockingQueue<Intent> records = DatabaseJobsTest.receive(app, BroadcastKeys.connectionAction());
        List<Integer> networkTypes = new ArrayList<>();
        ExoBandwidthMeters.setListener(networkTypes::add);

        TelephonyAccessor telephony = TelephonyAccessor.getInstance();
        assertSame(TelephonyCallbackManager.class, telephony.getClass());
        telephony.startListening();
        // The first event only sets the baseline.
        shadowOf(tm).setCellLocation(new GsmCellLocation());
        shadowOf(tm).setCellLocation(new GsmCellLocation());
        shadowOf(tm).setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA));
        shadowOf(HandlerProvider.getLooper()).idle();

        assertEquals(1, records.size());
        ConnectionInfo read = NatManager.parseConnectionData(records.peek().getExtras());
        assertEquals("Carrier One", read.getNetworkOperator());
        assertEquals(RadioNetworkType.LTE.getRepNumber(), read.getConnTechnology());
        assertEquals(123456L, read.getCid());
        assertEquals(3001, read.getLac());
        // the stored values are what NatManager.isSameConnection hands to the check later
        assertTrue(ConnectionInformation.isCellInfoMatching(app, NetworkType.MOBILE, String.valueOf(read.getCid()),
                String.valueOf(read.getLac()), String.valueOf(read.getConnTechnology()), String.valueOf(read.getPci()),
                String.valueOf(read.getPsc()), String.valueOf(read.getCpid()), String.valueOf(read.getBsic()),
                String.valueOf(read.getRfcn()), String.valueOf(read.getBandwidth()), read.getBssid(),
                String.valueOf(read.getMeteredness())));
        assertEquals(NetworkTypes.ConnectionState.CONNECTED, telephony.getConnectionState());
        assertEquals(Collections.singletonList(C.NETWORK_TYPE_5G_NSA), networkTypes);
    }

    // Location access lost drops the cell-location callback at the next refresh, access given back
    // registers it again.
    @Test
    public void cellLocationCallbackFollowsLocationAccess() {
        Application app = app(READ_PHONE_STATE, ACCESS_FINE_LOCATION);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        TelephonyAccessor telephony = TelephonyAccessor.getInstance();
        telephony.startListening();

        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        telephony.refresh();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        telephony.refresh();

        assertTrue(shadowOf(tm).getLastTelephonyCallback() instanceof TelephonyCallback.CellLocationListener);
    }

    @Test
    public void radioRecordsComeFromTheCellsAndTheServiceState() {
        Application app = app(READ_PHONE_STATE, ACCESS_FINE_LOCATION);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        List<CellInfo> cells = lteCells(app);
        shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.singletonList(lteSignal())).build());
        ServiceState serviceState = ServiceStateBuilder.newBuilder()
                .setNetworkRegistrationInfoList(Collections.singletonList(nrConnected()))
                .setNrFrequencyRange(ServiceState.FREQUENCY_RANGE_MID).setCellBandwidths(new int[]{20000, 10000}).build();

        List<CellInfo2> neighbours = ConnectionInformation.getSecondaryCells(app, RadioNetworkType.LTE, tm, cells);
        assertEquals(3, neighbours.size());
        assertEquals(654321L, neighbours.get(1).getCid());
        assertEquals(-110, neighbours.get(1).getRsrp());
        assertEquals(-90, neighbours.get(2).getSsRsrp());

        NrStateTracker nr = new NrStateTracker(new ServiceStateSnapshot(serviceState,
                NetworkTypes.ConnectionState.NOT_PERFORMED, NetworkTypes.DisplayNetworkType.NR_NSA, RadioNetworkType.LTE), app);
        assertTrue(nr.isNrConnected());
        assertEquals(NetworkTypes.NrFrequencyRange.MID.getCode(), nr.getNrFrequencyRange());
        assertEquals(NetworkTypes.CarrierAggregation.USING_LTE_CA.getCode(), nr.getCarrierAggregation());

        SecondaryCellData nrCell = ConnectionInformation.buildNrCellGlobalInfo(cells, nr);
        assertEquals(987654321L, nrCell.getSecondaryCellCid());
        assertEquals(630000, nrCell.getSecondaryCellRfcn());

        SignalInfo signal = ConnectionInformation.getSignalInfo(app, NetworkType.MOBILE, RadioNetworkType.LTE, tm, cells,
                nr, 0L, 123456, 3001);
        assertEquals(-95, signal.getRsrp());
        assertEquals(5, signal.getTa());
        assertEquals(-90, signal.getNrRsrp());
    }

    @Test
    public void locationStartsWithTheStoredSettingsAndKeepsTheFix() throws Exception {
        Application app = app(ACCESS_FINE_LOCATION);
        LocationConfig.setLocationType(2);
        LocationConfig.setLocationUpdateDistance(5);
        LocationConfig.setLocationUpdateTime(60);

        // started as the framework starts it, then one fix from the GPS provider
        DeviceInfo.requestLocation(false);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.676098);
        fix.setLongitude(12.568337);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        LocationRequest request = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(60_000, request.getIntervalMillis());
        assertEquals(5f, request.getMinUpdateDistanceMeters(), 0);
        assertEquals(55.676098, GoogleLocationService.getRoundedLatitude(), 0);
        assertEquals(12.568337, new JSONObject(LocationConfig.getStoredLocation()).getDouble("lastKnownLng"), 0);
        assertTrue(NatManager.isLocationValid());
    }

    // Without location permission no updates start: the fix stored last is restored, access denied.
    @Test
    public void withoutLocationPermissionTheStoredFixIsRestored() {
        app();
        // a granted permission is kept process-wide once seen
        ReflectionHelpers.setStaticField(UtilityFunctions.class, "locationPermission", false);
        LocationConfig.storeLastKnownLocation(48.85, 2.35, 35, 0, 0, 10, 3, 0, System.currentTimeMillis());

        DeviceInfo.requestLocation(false);

        assertEquals(48.85, GoogleLocationService.getRoundedLatitude(), 0);
        assertEquals(10, GoogleLocationService.getAccuracy(), 0);
        assertEquals(GoogleLocationService.AVAILABILITY_DENIED, GoogleLocationService.getLocationAvailability());
    }

    @Test
    public void wifiRecordTravelsThroughTheBroadcastIntoTheRow() {
        Application app = app(ACCESS_WIFI_STATE, ACCESS_FINE_LOCATION);
        UtilityFunctions.updateWifiStatePermission(app);
        activeNetwork(app, ConnectivityManager.TYPE_WIFI, 0);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(info).setRssi(-61);
        shadowOf(info).setLinkSpeed(300);
        shadowOf(info).setFrequency(5180);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);

        ConnectionInfo made = ConnectivityReceiver.createConnectionInfo(app, 1000L, NetworkType.WIFI);
        ConnectionInfo read = NatManager.parseConnectionData(ConnectivityReceiver.buildConnectionIntent(made).getExtras());

        assertEquals("HomeNet", read.getSsid());
        assertEquals(-61, read.getWifiRssi());
        assertEquals(300, read.getWifiLinkSpeed());
        assertEquals(5180, read.getWifiFrequency());
        ContentValues row = ConnectionTable.toContentValues(read);
        assertEquals("aa:bb:cc:dd:ee:ff", row.getAsString(ConnectionTable.COL_BSSID));
    }

    @Test
    public void lightReadingReachesEveryWaitingListener() {
        Application app = app();
        for (String field : Arrays.asList("sensorManager", "lightSensor")) {
            ReflectionHelpers.setStaticField(LightSensorReader.class, field, null);
        }
        ReflectionHelpers.setStaticField(LightSensorReader.class, "listening", false);
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensorManager).addSensor(light);
        List<String> heard = new ArrayList<>();

        LightSensorReader.startListening(app);
        LightSensorReader.setLuxListener((lux, accuracy) -> heard.add("test runner " + lux));
        LightSensorReader.setLuxListener((lux, accuracy) -> heard.add("passive sample " + lux));
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light)
                .setValues(new float[]{320f}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());

        assertEquals(Arrays.asList("test runner 320.0", "passive sample 320.0"), heard);
        assertEquals(320f, LightSensorReader.getLux(), 0);
        assertEquals(NetworkTypes.SensorStatus.SENSOR_STATUS_HIGH.getCode(), LightSensorReader.getAccuracy());
    }

    @Test
    public void anrOfTheServiceIsRecordedByItsTime() {
        Application app = app();
        ActivityManager activityManager = app.getSystemService(ActivityManager.class);
        shadowOf(activityManager).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(1000L).setProcessName(app.getPackageName())
                .setTraceInputStream(new ByteArrayInputStream(
                        "at com.calldorado.sdk.framework.AnaSDKService.onStartJob".getBytes())).build());
        shadowOf(activityManager).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(2000L).setProcessName(app.getPackageName())
                .build());

        ReflectionHelpers.callStaticMethod(NatManager.class, "recordAnrExits",
                ReflectionHelpers.ClassParameter.from(Context.class, app));

        assertEquals(Collections.singletonList(1000L), ApplicationExitInfoRecord.loadAnrTimestamps(app));
    }

    @Test
    public void cellValuesOutsideTheirRangesAreDropped() {
        assertEquals(65535, CellTower.sanitizeLac(65535, NetworkTypes.NetworkClass._4G));
        assertEquals(MIN, CellTower.sanitizeLac(65536, NetworkTypes.NetworkClass._4G));
        assertEquals(65536, CellTower.sanitizeLac(65536, NetworkTypes.NetworkClass._5G));
        assertEquals(MIN, CellTower.sanitizeCid(268435456L, NetworkTypes.NetworkClass._4G));
        assertEquals(268435456L, CellTower.sanitizeCid(268435456L, NetworkTypes.NetworkClass._5G));
        assertEquals(MIN, CellTower.sanitizeCid(70000, NetworkTypes.NetworkClass._2G));
        assertTrue(!CellTower.isValidMcc("0") && CellTower.isValidMnc("0"));
        // GSM bit error rate: 0..7, or 99 for unknown
        assertTrue(ConnectionInformation.isValidGsmBer(7) && ConnectionInformation.isValidGsmBer(99));
        assertTrue(!ConnectionInformation.isValidGsmBer(8));
        // a CDMA cell has no MCC to read; a cell of another class without one is dropped
        String noMcc = QosDefaults.getHalfMinSentinelText();
        assertTrue(!ConnectionInformation.isInvalidCell(true, noMcc, "4", 1234L, 56, NetworkTypes.NetworkClass.CDMA));
        assertTrue(ConnectionInformation.isInvalidCell(false, noMcc, "4", 1234L, 56, NetworkTypes.NetworkClass._4G));
    }

    @Test
    public void platformNrStatesMapToTheSampleCodes() {
        assertEquals(NetworkTypes.ConnectionState.NONE, NrStateTracker.fromPlatformNrState(0));
        assertEquals(NetworkTypes.ConnectionState.RESTRICTED, NrStateTracker.fromPlatformNrState(1));
        assertEquals(NetworkTypes.ConnectionState.NOT_RESTRICTED, NrStateTracker.fromPlatformNrState(2));
        assertEquals(NetworkTypes.ConnectionState.CONNECTED, NrStateTracker.fromPlatformNrState(3));
        assertEquals(NetworkTypes.ConnectionState.UNKNOWN, NrStateTracker.fromPlatformNrState(4));
        // older phones: read from the service state's text
        assertEquals(NetworkTypes.ConnectionState.RESTRICTED, NrStateTracker.parseNrStateString(
                "NetworkRegistrationInfo{ domain=PS transportType=WWAN nrState=RESTRICTED }"));
    }

    @Test
    public void storedLocationTypeMapsToThePlayServicesPriority() {
        // Stored values are 0..3 out of declaration order: 3 is low power, 2 high accuracy.
        assertEquals(com.google.android.gms.location.LocationRequest.PRIORITY_LOW_POWER,
                LocationPriority.toRequestType(LocationPriority.fromValue(3)).getPriorityValue());
        assertEquals(com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY,
                LocationPriority.toRequestType(LocationPriority.fromValue(2)).getPriorityValue());
        // Out of range falls back to balanced accuracy.
        assertEquals(PriorityLevel.PRIORITY_BALANCED_POWER_ACCURACY,
                LocationPriority.toRequestType(LocationPriority.fromValue(7)));
    }
}
