package com.calldorado.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubs.KeyServer;
import stubs.UploadServer;

/** Database export, archive, log upload and DataSender's reports, against UploadServer. */
@RunWith(RobolectricTestRunner.class)
public class ExportJobsTest {
    private static final String KEY = "dk-export-test";
    private final Application app = RuntimeEnvironment.getApplication();
    private UploadServer server;
    private KeyServer keys;

    /** A device with storage, a GPS fix and an LTE cell; the "tut" configuration; setup right after the key check. */
    @Before
    public void afterKeyCheck() throws Exception {
        server = new UploadServer(0, null);
        keys = new KeyServer(0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.6);
        fix.setLongitude(12.5);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // and as the location service restores it from storage (it keeps the last fix for the process)
        GoogleLocationService.parseStoredLocation("{lastKnownLat:55.6,lastKnownLng:12.5,lastKnownSpeed:0,"
                + "lastKnownAltitude:10,lastKnownBearing:0,lastKnownHorizontalAccuracy:5,lastKnownVerticalAccuracy:3,"
                + "lastLocationChange:0,lastLocationChangeInDeviceTime:" + System.currentTimeMillis() + "}");
        List<CellInfo> cells = Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(4711).setTac(12).setPci(99)
                        .setMcc("240").setMnc("01").build()).build());
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setAllCellInfo(cells);
        shadowOf(tm).setCallbackCellInfos(cells);

        // Process-wide holders outlive a test's application: as in a new process
        ReflectionHelpers.setStaticField(RemoteConfiguration.class, "instance", null);
        LogManager.clearReporters();
        TokenChecker.setDkCheckAlreadyRequested(false);
        ReflectionHelpers.setStaticField(ConnectivityReceiver.class, "connectionState", NetworkType.UNKNOWN);
        FrameworkState.setLastSctsTime(0);
        FrameworkState.setAppStart(false);
        ReflectionHelpers.setStaticField(NatManager.class, "lastPassiveTestTime", 0L);
        ReflectionHelpers.setStaticField(QosFilter.class, "lastStartTime", -1L);
        new CacheCleaner(app).putValue("tut", new JSONObject()
                .put("tutExportLogServerUrl", server.url() + "/upload")
                .put("tutLogDefaultLoggingUrl", server.url() + "/log")
                .put("tutConnectionChangeReportingUrl", server.url() + "/report")
                .put("tutDeploymentCheckUrl", keys.deploymentCheckUrl())
                .put("tutRegistrationUrl", keys.registrationUrl())
                .put("tutEnableStringParameter", true)
                .put("tutEnableCollectionLocationFilter", "[[-90,-180,90,180]]").toString());
        FrameworkState.setAppContext(app);
        // The database file of this test's application (the export copies it by path)
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        FrameworkState.setDb(null);
        assertTrue(DatabaseOpener.initDatabase(false));
        // As dkCheckReceiver goes on after a passed check: the stored key, export times seeded, setup
        PreferenceStore.setDeploymentKey(app, KEY);
        PreferenceStore2.setLastExportTime(app, System.currentTimeMillis());
        PreferenceStore2.setLastExportAttempt(app, System.currentTimeMillis());
        ReflectionHelpers.callStaticMethod(NatManager.class, "setupSdk",
                ClassParameter.from(Context.class, app), ClassParameter.from(boolean.class, false));
        assertTrue(SdkStatus.isInitialized());
    }

    @After
    public void stop() {
        NatManager.stopNat(false, true, false, false);
        NetworkQueue2.clearQueue();
        server.stop();
        keys.stop();
    }

    /** A collection session with its first connection row and its first (passive) sample. */
    private void collect() throws Exception {
        NatManager.startNatSession(false);
        assertTrue(SdkStatus.isRunning());
        // Passive samples only: no test server here (its wait runs on the clock Robolectric holds)
        FrameworkState.getConfig().passiveMode = true;
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo()));
        // the connection row, then the sample of the test the new connection starts
        for (int i = 0; i < 100 && DatabaseOpener.isTableEmpty(QosTable.TABLE_NAME); i++) {
            Thread.sleep(50);
        }
        assertEquals(Collections.singletonList(EventType.OnServiceStart.getRepNumber()),
                triggers(FrameworkState.getDatabase()));
    }

    private void onWifi() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private List<UploadServer.Received> uploads(String reportingName, int count) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        List<UploadServer.Received> found = new ArrayList<>();
        while (System.currentTimeMillis() < end) {
            found.clear();
            for (UploadServer.Received r : server.received()) {
                if (reportingName.equals(r.fields.get("sdkReportingName"))) found.add(r);
            }
            if (found.size() >= count) break;
            Thread.sleep(50);
        }
        return found;
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.put(e.getName(), in.readAllBytes());
        }
        return entries;
    }

    /** The triggers of the QoS rows in the database copy that the zip's one entry holds. */
    private List<Integer> triggers(Map<String, byte[]> zip) throws Exception {
        assertEquals(1, zip.size());
        String name = zip.keySet().iterator().next();
        assertTrue(name, name.matches("TNData_\\d+\\.sqlite"));
        File copy = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(copy)) {
            out.write(zip.values().iterator().next());
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return triggers(db);
        } finally {
            db.close();
        }
    }

    private static List<Integer> triggers(SQLiteDatabase db) {
        List<Integer> found = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT Trigger FROM " + QosTable.TABLE_NAME + " ORDER BY _id", null)) {
            while (c.moveToNext()) found.add(c.getInt(0));
        }
        return found;
    }

    private static int rows(String table) {
        return (int) DatabaseUtils.queryNumEntries(FrameworkState.getDatabase(), table);
    }

    @Test
    public void exportZipsTheDatabaseUploadsItAndClearsTheTables() throws Exception {
        collect();
        BlockingQueue<Intent> results = DatabaseJobsTest.receive(app, BroadcastKeys.exportCompleteAction());
        // Collection stopped: exportDb runs the export itself
        NatManager.stopNat(false, false, false, false);
        List<Integer> written = triggers(FrameworkState.getDatabase());
        assertTrue(NatManager.exportDb(true, false, false));

        List<UploadServer.Received> sent = uploads("TNData", 1);
        assertEquals(1, sent.size());
        UploadServer.Received upload = sent.get(0);
        assertEquals("/upload", upload.path);
        assertEquals(KEY, upload.fields.get("deployment"));
        assertEquals(DataSender.getUid(app), upload.fields.get("deviceid"));
        assertEquals(written, triggers(unzip(upload.files.get(UtilityFunctions.TEMP_ZIP_NAME))));

        Intent result = results.poll(5, TimeUnit.SECONDS);
        assertTrue(result.getBooleanExtra(BroadcastKeys.exportSuccessKey(), false));
        assertTrue(result.getBooleanExtra(BroadcastKeys.insertConnectionKey(), false));
        assertEquals(0, rows(QosTable.TABLE_NAME));
        // The sent zip is gone, so nothing is left to export and nothing is sent twice
        assertFalse(new File(app.getFilesDir(), UtilityFunctions.TEMP_ZIP_NAME).exists());
        assertFalse(NatManager.exportDb(true, false, false));
        Thread.sleep(300);
        assertEquals(1, server.received().stream().filter(r -> "TNData".equals(r.fields.get("sdkReportingName"))).count());
    }

    @Test
    public void archiveZipsTheDatabaseClearsItAndReportsCompletion() throws Exception {
        collect();
        BlockingQueue<Intent> done = DatabaseJobsTest.receive(app, QosDefaults.getNatCode9());
        Thread.sleep(1000); // the closing sample, in whole seconds, comes after the first one
        // A new configuration hash makes the stored device row outdated: archive, then start afresh
        PreferenceStore.saveConfigHash(app, UtilityFunctions.hashString("{\"tut\":{}}"));
        FrameworkState.setConfig(new Config());
        assertTrue(NatManager.archiveIfDeviceChanged(System.currentTimeMillis()));

        assertNotNull(done.poll(8, TimeUnit.SECONDS));
        File archive = new File(app.getFilesDir(), UtilityFunctions.TEMP_ZIP_NAME);
        List<Integer> archived = triggers(unzip(Files.readAllBytes(archive.toPath())));
        assertEquals(java.util.Arrays.asList(EventType.OnServiceStart.getRepNumber(),
                EventType.ConnectionEnd.getRepNumber()), archived);
        assertFalse(PreferenceStore2.isArchivingInProgress(app));
        // The emptied database starts again from a device row and an after-archive connection row
        for (int i = 0; i < 100 && DatabaseOpener.isTableEmpty(ConnectionTable.CONNECTION_TABLE_NAME); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, rows(DeviceTable.TABLE_NAME));
        assertEquals(1, rows(ConnectionTable.CONNECTION_TABLE_NAME));
    }

    @Test
    public void logsAreWrittenZippedAndUploaded() throws Exception {
        onWifi();
        assertNotNull(LogManager.getReporter("TNATLogs"));
        Logger.error("ExportJobsTest", "first error of the day");

        List<UploadServer.Received> sent = uploads("TNATLogs", 1);
        assertEquals(1, sent.size());
        assertEquals(KEY, sent.get(0).fields.get("deployment"));
        JSONObject payload = logPayload(sent.get(0));
        assertTrue(payload.getJSONArray("messages").toString().contains("\"message\":\"first error of the day\""));
        assertEquals(DataSender.getUid(app), payload.getJSONObject("device").getString("deviceId"));
    }

    @Test
    public void logLineThatCannotBeReadKeepsTheOtherRecords() throws Exception {
        onWifi();
        Logger.info("ExportJobsTest", "host|port"); // the separator shifts the record's fields
        Logger.error("ExportJobsTest", "first error of the day");

        List<UploadServer.Received> sent = uploads("TNATLogs", 1);
        assertEquals(1, sent.size());
        assertTrue(logPayload(sent.get(0)).getJSONArray("messages").toString()
                .contains("\"message\":\"first error of the day\""));
    }

    @Test
    public void pausedReporterTakesNoEntriesAndSendsNothingUntilResumed() throws Exception {
        onWifi();
        LogManager.pauseReporter();
        Logger.error("ExportJobsTest", "while paused");
        LogManager.getReporter("TNATLogs").requestExport(true, true);
        Thread.sleep(500);
        assertTrue(uploads("TNATLogs", 0).isEmpty());

        LogManager.resumeReporter();
        Logger.error("ExportJobsTest", "after resume");
        String messages = logPayload(uploads("TNATLogs", 1).get(0)).getJSONArray("messages").toString();
        assertTrue(messages.contains("after resume"));
        assertFalse(messages.contains("while paused"));
    }

    private static JSONObject logPayload(UploadServer.Received upload) throws Exception {
        Map<String, byte[]> zip = unzip(upload.files.values().iterator().next());
        return new JSONObject(new String(zip.values().iterator().next(), "UTF-8"));
    }

    @Test
    public void dataSenderPostsTheParameterItsReportAndItsClearing() throws Exception {
        SDKFactory.getTheSDK().setStringParameter("tester-1", app);
        DataSender.scheduleSend(app, DataSender.getDefaultEndpoint());
        SDKFactory.getTheSDK().userConsent(app, false);

        List<UploadServer.Received> got = server.await(3, 5000);
        assertEquals(3, got.size());
        List<String> values = new ArrayList<>();
        for (UploadServer.Received r : got) {
            assertEquals("/report", r.path);
            JSONObject body = new JSONObject(r.json);
            assertEquals(DataSender.getUid(app), body.getString("uid"));
            values.add(body.getString(DataSender.getParamKey()));
        }
        // sent as set, then the stored value in the queued report, then cleared
        assertTrue(values.toString(), values.containsAll(java.util.Arrays.asList("tester-1", "")));
        assertEquals(null, PreferenceStore.getString(app, DataSender.getParamKey()));
    }

    /** Rules the jobs rest on. */
    @Test
    public void exportDuringCollectionWaitsItsTurnAndStopsAtTheExpiredKey() throws Exception {
        collect();
        BlockingQueue<Intent> results = DatabaseJobsTest.receive(app, BroadcastKeys.exportCompleteAction());
        NatManager.beginNatSession(); // the queue holds its jobs
        assertTrue(NatManager.exportDb(true, false, false));
        // one export at a time: the queued one refuses a second
        assertFalse(NatManager.exportDb(true, false, false));
        NatManager.endNatSession();

        // no key check ever passed here, so the export ends as failed before anything is sent
        assertFalse(results.poll(5, TimeUnit.SECONDS).getBooleanExtra(BroadcastKeys.exportSuccessKey(), true));
        assertTrue(server.received().stream().noneMatch(r -> "TNData".equals(r.fields.get("sdkReportingName"))));
        assertTrue(rows(QosTable.TABLE_NAME) > 0);
    }

    @Test
    public void databaseAtItsSizeLimitTakesNoSamplesAndForcesAnExportOnWifi() throws Exception {
        collect();
        int samples = rows(QosTable.TABLE_NAME);
        // an archive left from earlier sessions fills what the database may take
        try (RandomAccessFile zip = new RandomAccessFile(new File(app.getFilesDir(), UtilityFunctions.TEMP_ZIP_NAME), "rw")) {
            zip.setLength(DatabaseUtilities.getHardLimit());
        }
        // a sample that waits for no interval is still refused
        NatManager.insertPassiveTest(System.currentTimeMillis(), true, EventType.OnEnteringForeground,
                FrameworkState.getLastKnownConnectionId(), null);
        assertEquals(samples, rows(QosTable.TABLE_NAME));
        assertTrue(PreferenceStore2.isPendingExport(app));

        // The next Wi-Fi connection starts the pending export at once, past the interval check
        BlockingQueue<Intent> results = DatabaseJobsTest.receive(app, BroadcastKeys.exportCompleteAction());
        long before = System.currentTimeMillis();
        onWifi();
        ConnectivityReceiver.notifyConnectionState(app, ConnectivityReceiver.createConnectionInfo(app,
                System.currentTimeMillis(), NetworkType.WIFI));
        assertNotNull(results.poll(5, TimeUnit.SECONDS));
        assertTrue(PreferenceStore2.getLastExportAttempt(app) >= before);
    }
}
