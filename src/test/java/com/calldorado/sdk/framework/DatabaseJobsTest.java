package com.calldorado.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseJobsTest {

    private Context context;

    @Before
    public void openDatabase() {
        context = RuntimeEnvironment.getApplication();
        FrameworkState.setAppContext(context);
        FrameworkState.setConfig(null);
        DatabaseHelper.closeInstance();
        FrameworkState.setDb(null);
        FrameworkState.setDatabase(null);
        assertTrue(DatabaseOpener.initDatabase(true));
    }

    /** The next test class starts without this class's database, token or limit warning. */
    @After
    public void dropDatabase() {
        DatabaseHelper.closeInstance();
        FrameworkState.setDb(null);
        FrameworkState.setDatabase(null);
        context.deleteDatabase("TNData");
        FrameworkState.setDeploymentToken("");
        DatabaseUtilities.setSoftLimitWarned(false);
    }

    private static ConnectionInfo wifi(String ssid, String bssid, long ts) {
        int n = QosDefaults.getHalfMinSentinel();
        String t = QosDefaults.getHalfMinSentinelText();
        return new ConnectionInfo(NetworkType.WIFI, ssid, n, bssid, n, 5180, n, t, t, n, n, t, -55, n, 433, t,
                ts, n, n, n, n, n, n, n, n, n, n, n, n, t, t, n, n, n, n, n, n, t);
    }

    /** The rows of a table, each as column=value text in column order. */
    private static List<String> rows(String table, String columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = FrameworkState.getDatabase().rawQuery("SELECT " + columns + " FROM " + table + " ORDER BY rowid", null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : " ").append(c.getColumnName(i)).append('=').append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Hands a connection to the database executor the way NatManager does and waits for it. */
    private static void connect(ConnectionInfo connection) throws Exception {
        assertTrue(InsertDataHelper.insertConnectionResult(connection));
        FrameworkState.getDbExecutor().submit(() -> { }).get();
    }

    /** The framework's broadcasts of the action given, as its dispatcher delivers them. */
    static BlockingQueue<Intent> receive(Context context, String action) {
        BlockingQueue<Intent> received = new LinkedBlockingQueue<>();
        BroadcastDispatcher.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    private static final String LOCATION = "[55.68,12.57,10.0,5.0,3.0]";

    /** A fresh location fix (20 s old) and the permissions to read it. */
    private void giveLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        GoogleLocationService.parseStoredLocation("{lastKnownLat:55.68,lastKnownLng:12.57,lastKnownSpeed:0,"
                + "lastKnownAltitude:10,lastKnownBearing:0,lastKnownHorizontalAccuracy:5,lastKnownVerticalAccuracy:3,"
                + "lastLocationChange:0,lastLocationChangeInDeviceTime:" + (System.currentTimeMillis() - 20000) + "}");
    }

    @Test
    public void databaseOpensAtItsSchemaVersionRecreatesAMissingTableAndResetsEmpty() {
        SQLiteDatabase db = FrameworkState.getDatabase();
        assertEquals(DatabaseConfig.getDatabaseVersion(), db.getVersion());
        for (DatabaseTable table : DatabaseTable.values()) {
            assertEquals(0, DatabaseUtilities.getRowCount(db, table.getTableName()));
        }
        db.execSQL("DROP TABLE " + Constants.WIFI_TABLE);
        assertTrue(DatabaseOpener.createMissingTables(db));
        assertEquals(1, rows("sqlite_master", "name").stream().filter(r -> r.equals("name=" + Constants.WIFI_TABLE)).count());

        assertTrue(InsertDataHelper.insertDevice("uid-1", 1000L));
        assertTrue(DatabaseOpener.resetDatabase());
        assertTrue(DatabaseOpener.isTableEmpty(DeviceTable.TABLE_NAME));
        assertEquals(7 + 2, rows("sqlite_master", "name").stream().filter(r -> !r.contains("autoindex")).count());
    }

    @Test
    public void deviceRowReadsBackAsTheBundleTheDeviceChangeCheckAccepts() {
        FrameworkState.setDeploymentToken("dk-1");
        PreferenceStore.saveConfigHash(context, "config-hash-1");
        FrameworkState.setConfig(null);
        String uid = DataSender.getUid(context);

        assertTrue(InsertDataHelper.insertDevice(uid, 1000L));
        assertTrue(DatabaseOpener.isWithinRetention(2000L));

        Bundle device = DeviceTable.getFirstDeviceBundle();
        assertEquals(uid, device.getString("UID"));
        assertEquals("Android", device.getString("D3"));
        assertEquals(Build.ID, device.getString("TD14"));
        assertEquals(DataSender.getTd16(), device.getString("TD16"));
        assertEquals(DataSender.getTd17(), device.getString("TD17"));
        assertEquals("config-hash-1", device.getString("TD27"));
        assertEquals("T9=2000 CD=1000", rows(DeviceTable.TABLE_NAME, "T9, CD").get(0));
        // The stored row matches the device and configuration, so a connection is not a duplicate
        assertFalse(NatManager.archiveIfDeviceChanged(3000L));
    }

    @Test
    public void connectionRowsSkipRepeatsCloseThePreviousSlotAndAnswerTheNewestRowQueries() throws Exception {
        assertEquals(QosDefaults.getMinSentinel(), ConnectionTable.getLastStartTime());
        assertEquals(-1, ConnectionTable.getLastConnectionId());
        giveLocation();
        long start = System.currentTimeMillis() / 1000;

        connect(wifi("home", "aa:bb", start * 1000));
        connect(wifi("home", "aa:bb", start * 1000 + 30000));
        connect(wifi("office", "cc:dd", start * 1000 + 60000));

        // Times are stored in seconds; the first connection ends when the second starts
        assertEquals(List.of("C4=" + start + " C5=" + (start + 60) + " C8=aa:bb C9=home",
                        "C4=" + (start + 60) + " C5=0 C8=cc:dd C9=office"),
                rows(Constants.CONNECTION_TABLE, "C4, C5, C8, C9"));
        assertEquals(2, ConnectionTable.getLastConnectionId());
        assertEquals(start + 60, ConnectionTable.getLastStartTime());
        assertTrue(ConnectionTable.isLastConnectionOpen());
        assertEquals(NetworkType.WIFI.getRepNumber(), ConnectionTable.getLastConnectionTypes(2)[0]);
        assertEquals("cc:dd", ConnectionTable.getLastConnectionInfo().getString("C8"));
        assertEquals(2, FrameworkState.getLastKnownConnectionId());
        assertEquals("office", FrameworkState.getLastConnSsid());
        // The ended connection gets its passive ConnectionEnd sample at its end time
        assertEquals(List.of("CID=1 StartTime=" + (start + 60) + " Trigger=" + EventType.ConnectionEnd.getRepNumber()),
                rows(Constants.QOS_TABLE, "CID, StartTime, Trigger"));
    }

    @Test
    public void qosSampleRowIsStoredWithItsSecondaryCellRowsAndBroadcast() throws Exception {
        BlockingQueue<Intent> broadcasts = receive(context, QosDefaults.getNatCode1());
        giveLocation();
        connect(wifi("home", "aa:bb", 1000000L));

        // An active sample is stored on the database executor
        DeviceStateSample sample = new DeviceStateSample(true);
        sample.setConnectionId(1);
        sample.setQosStartTime(1200L);
        sample.setQosEndTime(1300L);
        sample.setTestTrigger(EventType.LocationChange.getRepNumber());
        sample.setTxPackets(42L);
        FrameworkState.setInitialTxBytes(5000L);
        sample.setTxBytes(8000L);
        sample.setSignalStrength(new SignalInfo());
        sample.setThroughputResult(new SpeedTestResult());
        sample.setSrResult(new TestResult());
        sample.setPingResult(new NetworkTestResult());
        List<CellInfo2> cells = new ArrayList<>();
        cells.add(new CellInfo2(NetworkTypes.NetworkClass._4G, 12345L, 77, "238", "01", 1));
        cells.add(new CellInfo2(NetworkTypes.NetworkClass._4G, 12346L, 78, "238", "01", 0));
        sample.setVisibleCells(cells);

        assertTrue(InsertDataHelper.insertQos(sample, new ArrayList<>(), new NrStateTracker()));
        FrameworkState.getDbExecutor().submit(() -> { }).get();

        assertEquals(List.of("CID=1 StartTime=1200 EndTime=1300 Trigger=" + EventType.LocationChange.getRepNumber()
                        + " TxPackets=42 DeltaTxBytes=3000 NrCellType=" + NetworkTypes.NetworkClass.NOT_PERFORMED.getCode()
                        + " LocationArray=" + LOCATION + " aged=1"),
                rows(Constants.QOS_TABLE, "CID, StartTime, EndTime, Trigger, TxPackets, DeltaTxBytes, NrCellType,"
                        + " LocationArray, CAST(LocationAge AS INTEGER) BETWEEN 20 AND 30 AS aged"));
        // The stored sample's counter is the baseline of the next delta
        assertEquals(8000L, FrameworkState.getInitialTxBytes());
        assertEquals(List.of("QoSID=1 Cid=12345 Lac=77 RegistrationStatus=1", "QoSID=1 Cid=12346 Lac=78 RegistrationStatus=0"),
                rows(Constants.SCI_TABLE, "QoSID, Cid, Lac, RegistrationStatus"));
        Intent broadcast = broadcasts.poll(5, TimeUnit.SECONDS);
        assertNotNull(broadcast);
        assertEquals(1200L, broadcast.getLongExtra(QosDefaults.getTtqosKey2(), 0));
        assertEquals(1300L, broadcast.getLongExtra(QosDefaults.getTtqosKey3(), 0));
        // The same sample handed in again is filtered out
        assertFalse(InsertDataHelper.insertQosRow(sample));
    }

    @Test
    public void videoResultGoesToTheTableOfItsKind() {
        for (int type : new int[]{0, VideoTestConfig.TYPE_5}) {
            VideoTestResult result = new VideoTestResult(new VideoTestConfig(type, "https://127.0.0.1/v.mp4", 30, 1000L, 1,
                    "id", new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    "ua", "pattern", 10, new ArrayList<>(), 3, null, new HashMap<>()));
            result.setStartTimestamp(3000L + type);
            result.setEndTimestamp(3010L);
            result.setStallCount(2);
            result.setBytesTransferred(123456L);
            new VideoInsertTask(result).run();
        }
        assertEquals(List.of("TV9=123456 TV10=2 TV22=3000 TV23=3010"), rows(Constants.VIDEO_TABLE, "TV9, TV10, TV22, TV23"));
        assertEquals(List.of("TVA2=3005 TVA3=3010 TVA11=123456 TVA12=2"), rows(Constants.VIDEO_ABR_TABLE, "TVA2, TVA3, TVA11, TVA12"));
    }

    @Test
    public void wifiScanRowsHoldEachResultAndTheLocationTheScanWasTakenAt() throws Exception {
        giveLocation();
        UtilityFunctions.updateWifiStatePermission(context);
        List<ScanResult> scan = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            ScanResult result = new ScanResult();
            result.SSID = "net" + i;
            result.BSSID = "00:11:22:33:44:" + (10 + i);
            result.level = -40 - i;
            result.frequency = 2412;
            result.capabilities = "[ESS]";
            result.informationElements = new ScanResult.InformationElement[0];
            scan.add(result);
        }
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);

        Intent intent = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intent.putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
        new WifiScanReceiver(0L).onReceive(context, intent);
        FrameworkState.getDbExecutor().submit(() -> { }).get();

        List<String> rows = rows(Constants.WIFI_TABLE, "SSID, RSSI, LOCATION, TWV1 BETWEEN 20 AND 30 AS aged, TWV2");
        assertEquals(10, rows.size());
        assertEquals("SSID=net0 RSSI=-40 LOCATION=" + LOCATION + " aged=1 TWV2="
                + GoogleLocationService.getLocationAvailability(), rows.get(0));
    }

    @Test
    public void hardLimitSetsPendingExportAndBroadcastsWhileSoftLimitWarnsOnce() throws Exception {
        BlockingQueue<Intent> broadcasts = receive(context, BroadcastKeys.getLimitAction());
        File zip = new File(context.getFilesDir(), UtilityFunctions.TEMP_ZIP_NAME);
        DatabaseUtilities.setSoftLimitWarned(false);
        try (RandomAccessFile file = new RandomAccessFile(zip, "rw")) {
            file.setLength(DatabaseUtilities.getSoftLimit());
            assertFalse(DatabaseUtilities.enforceLimits(context, "TNData"));
            assertFalse(DatabaseUtilities.enforceLimits(context, "TNData"));
            assertFalse(broadcasts.poll(5, TimeUnit.SECONDS).getBooleanExtra(BroadcastKeys.getLimitExtraKey(), true));
            assertFalse(PreferenceStore2.isPendingExport(context));

            file.setLength(DatabaseUtilities.getHardLimit());
            assertTrue(DatabaseUtilities.enforceLimits(context, "TNData"));
        }
        assertTrue(broadcasts.poll(5, TimeUnit.SECONDS).getBooleanExtra(BroadcastKeys.getLimitExtraKey(), false));
        assertTrue(broadcasts.isEmpty());
        assertTrue(PreferenceStore2.isPendingExport(context));
        // Over the hard limit a connection is not written
        connect(wifi("home", "aa:bb", 1000L));
        assertTrue(DatabaseOpener.isTableEmpty(Constants.CONNECTION_TABLE));
        assertTrue(zip.delete());
    }

    @Test
    public void anOlderSchemaVersionIsRebuiltOnOpenAndRefusesWritesOnAnOpenHandle() throws Exception {
        // A file of an older version is rebuilt when it is opened
        assertTrue(InsertDataHelper.insertDevice("uid-1", 1000L));
        FrameworkState.getDatabase().setVersion(DatabaseConfig.getDatabaseVersion() - 1);
        openDatabase();
        assertTrue(DatabaseOpener.isTableEmpty(DeviceTable.TABLE_NAME));

        // An open handle whose version no longer matches refuses the write and resets the database
        assertTrue(InsertDataHelper.insertDevice("uid-1", 1000L));
        FrameworkState.getDatabase().setVersion(DatabaseConfig.getDatabaseVersion() - 1);
        assertFalse(DatabaseOpener.initDatabase(true));

        assertEquals(DatabaseHelper.RESULT_NOT_READY, InsertDataHelper.insertConnection(wifi("home", "aa:bb", 1000L)).getInt("CONN_ID"));
        // The reset runs on the SDK handler thread
        CountDownLatch handlerDone = new CountDownLatch(1);
        HandlerProvider.post(handlerDone::countDown);
        assertTrue(handlerDone.await(10, TimeUnit.SECONDS));

        assertTrue(DatabaseOpener.initDatabase(true));
        assertTrue(DatabaseOpener.isTableEmpty(DeviceTable.TABLE_NAME));
        assertTrue(DatabaseOpener.isTableEmpty(Constants.CONNECTION_TABLE));
    }
}
