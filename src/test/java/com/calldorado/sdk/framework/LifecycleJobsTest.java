package com.calldorado.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;

import com.calldorado.ThirdPartyLibraries;

import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import stubs.KeyServer;
import stubs.QosTestServer;
import stubs.UploadServer;

/**
 * The host's start, stop and status through SDKFactory, against the key-server stand-in
 * (which always refuses). The jobs behind the deployment-key check start where the check's success
 * branch in NatManager would go on: NatManager.setupSdk.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleJobsTest {
    private static final String[] PERMISSIONS = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE", "android.permission.ACCESS_FINE_LOCATION"};
    private static final int JOB_ID = 11195028;

    private Application app;
    private KeyServer keyServer;
    private QosTestServer testServer;
    private AnalyticsSDK sdk;
    private final List<Boolean> hostGot = new ArrayList<>();

    @Before
    public void host() throws Exception {
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().targetSdkVersion = 33;
        shadowOf(app).grantPermissions(PERMISSIONS);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        // Process-wide singletons made with an earlier test's application
        for (Class<?> c : new Class<?>[]{BroadcastDispatcher.class}) {
            ReflectionHelpers.setStaticField(c, "sInstance", null);
            ReflectionHelpers.setStaticField(c, "sLooperInstance", null);
        }
        // and the receivers registered with the dispatcher dropped here
        for (String registered : new String[]{"receiversRegistered", "dscRefreshRegistered", "dkReceiverRegistered",
                "connectivityReceiverRegistered"}) {
            ReflectionHelpers.setStaticField(NatManager.class, registered, false);
        }
        // and the platform receiver registered with an earlier test's application
        ReflectionHelpers.setStaticField(ConnectivityReceiver.class, "registered", false);
        ReflectionHelpers.setStaticField(RemoteConfiguration.class, "instance", new RemoteConfiguration(app));
        ReflectionHelpers.setStaticField(SdkRunningMonitor.class, "receiverRegistered", false);
        ReflectionHelpers.setStaticField(SdkRunningMonitor.class, "sdkRunning", true);
        SdkStatus.setInitialized(false);
        SdkStatus.setRunning(false);
        ReflectionHelpers.setStaticField(SDKFactory.class, "theSDK", null);
        // An earlier test's last sample and connection times and network, and its application's activity callbacks
        ReflectionHelpers.setStaticField(NatManager.class, "lastPassiveTestTime", 0L);
        FrameworkState.setLastSctsTime(0);
        ReflectionHelpers.setStaticField(ConnectivityReceiver.class, "connectionState", NetworkType.UNKNOWN);
        FrameworkState.setRegistered(false);
        ReflectionHelpers.setStaticField(SimStore.class, "instance", null);
        ReflectionHelpers.setStaticField(TelephonyAccessor.class, "instance", null);
        // An earlier session's tasks may outlive its stop: start from no connection and empty tables
        // (that stop may have closed the database)
        ReflectionHelpers.setStaticField(NatManager.class, "natStarted", false);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        FrameworkState.setDb(null);
        FrameworkState.setAppContext(app);
        assertTrue(DatabaseOpener.initDatabase(false) && DatabaseOpener.resetDatabase());
        GoogleLocationService.parseStoredLocation("{lastKnownLat:55.6,lastKnownLng:12.5,lastKnownSpeed:0,"
                + "lastKnownAltitude:10,lastKnownBearing:0,lastKnownHorizontalAccuracy:5,lastKnownVerticalAccuracy:3,"
                + "lastLocationChange:0,lastLocationChangeInDeviceTime:" + System.currentTimeMillis() + "}");
        keyServer = new KeyServer(0);
        // The configuration download's URL is a constant: the run sends it to the stand-in
        ReflectionHelpers.setStaticField(HttpDownloader.class, "instance", new HttpDownloader() {
            @Override
            HttpResponse fetch(URL url) {
                try {
                    return super.fetch(new URL(keyServer.configLookupUrl() + "?" + url.getQuery()));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        configure("");
        sdk = SDKFactory.getTheSDK();
        sdk.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                hostGot.add(intent.getBooleanExtra("SdkDeploymentKeyStatusExtra", true));
            }
        }, new IntentFilter("SdkDeploymentKeyBroadcast"));
    }

    @After
    public void stop() throws Exception {
        if (SdkStatus.isInitialized()) {
            NatManager.stopSdk(false, true);
        }
        SdkStatus.paused = false;
        // The one-app rule's stand-down stops every later session in this process
        SdkStatus.setAndroidOStopped(false);
        ReflectionHelpers.setStaticField(SdkRunningMonitor.class, "sdkRunning", true);
        // A new process has seen no activity yet
        ReflectionHelpers.setStaticField(AppBackgroundCheck.class, "appState", NetworkTypes.ProcessState.UNKNOWN.getCode());
        ReflectionHelpers.setStaticField(AppBackgroundCheck.class, "pendingBackground", false);
        // The job marks the process as started by the app; a new process starts unmarked
        FrameworkState.setAppStart(false);
        if (FrameworkState.getUpdateManager() != null) {
            FrameworkState.getUpdateManager().stopPeriodicUpdates();
        }
        keyServer.stop();
        if (testServer != null) {
            testServer.stop();
            QosDefaults.measurementLog.clear();
        }
        // Tasks still waiting on the SDK's thread belong to this test's application
        HandlerThread thread = ReflectionHelpers.getStaticField(HandlerProvider.class, "thread");
        thread.quit();
        thread.join();
    }

    /** The stored "tut" configuration, as a download would leave it, with the stand-in's URLs. */
    private void configure(String more) {
        new CacheCleaner(app).putValue("tut", "{\"tutRegistrationUrl\":\"" + keyServer.registrationUrl()
                + "\",\"tutDeploymentCheckUrl\":\"" + keyServer.deploymentCheckUrl() + "\"" + more + "}");
    }

    /** Robolectric's clock moves only when the run moves it; the framework waits on it. */
    private static void run(int quarterSeconds) throws InterruptedException {
        for (int i = 0; i < quarterSeconds; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    /** Moves the clock until the condition holds (at most 200 s of the framework's time). */
    private static void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            run(1);
        }
    }

    private int registrations() {
        int n = 0;
        for (String path : keyServer.received()) {
            n += path.equals("/register.php") ? 1 : 0;
        }
        return n;
    }

    /**
     * Where the key check's success goes on: the key stored by SDKStandard.startSdk, then setup.
     * more: further keys of the stored configuration.
     */
    private void startBehindTheKeyCheck(String more) throws Exception {
        configure(",\"tutEnableCollectionLocationFilter\":\"[[-90,-180,90,180]]\"" + more);
        sdk.userConsent(app, true);
        PreferenceStore.setDeploymentKey(app, "unchecked-key");
        FrameworkState.setAppContext(app);
        SDKStandard.registerStartReceiver(app);
        FrameworkState.setUpdateManager(new DscUpdateManager(app));
        Method setup = NatManager.class.getDeclaredMethod("setupSdk", Context.class, boolean.class);
        setup.setAccessible(true);
        // On the SDK's thread, where the key check's result arrives: the download's answer comes after it
        HandlerProvider.post(() -> {
            try {
                setup.invoke(null, app, true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // Until the refused configuration download is answered, no session starts
        runUntil(() -> hostGot.size() == 1 && !(Boolean) ReflectionHelpers.getStaticField(NatManager.class, "dscRequested"));
    }

    @Test
    public void hostStartIsRefusedAtRegistrationAndBacksOff() throws Exception {
        sdk.initializeWithApiKey("host-key", app);
        runUntil(() -> "Starting".equals(sdk.getAnaServiceStatus(app)));
        assertEquals("Starting", sdk.getAnaServiceStatus(app));
        runUntil(() -> hostGot.size() == 1);
        // The first attempt and the two retries (2 s, 4 s), each refused
        assertEquals(3, registrations());
        assertEquals(List.of(false), hostGot);
        assertEquals("Not Running", sdk.getAnaServiceStatus(app));
        long failedAt = Long.parseLong(PreferenceStore.getApiKeyFailureTime(app));
        assertTrue(System.currentTimeMillis() - failedAt < 60_000);
    }

    @Test
    public void refusedKeyWaits48HoursBeforeTheNextRegistration() throws Exception {
        long hour = 3600_000L;
        PreferenceStore.setApiKeyFailureTime(app, String.valueOf(System.currentTimeMillis() - 47 * hour));
        sdk.initializeWithApiKey("host-key", app);
        run(60);
        assertEquals(0, registrations());
        assertEquals("Not Running", sdk.getAnaServiceStatus(app));

        PreferenceStore.setApiKeyFailureTime(app, String.valueOf(System.currentTimeMillis() - 49 * hour));
        sdk.initializeWithApiKey("host-key", app);
        runUntil(() -> hostGot.size() == 1);
        assertEquals(3, registrations());
    }

    @Test
    public void startChecksRefuseBeforeAnythingIsSent() throws Exception {
        String[] refused = new String[4];
        try {
            sdk.initializeWithApiKey("host-key", app.getBaseContext());
        } catch (TUException e) {
            refused[0] = e.getMessage();
        }
        try {
            sdk.initializeWithApiKey("Your TUT API Key", app);
        } catch (TUException e) {
            refused[1] = e.getMessage();
        }
        try {
            sdk.initializeWithApiKey(null, app);
        } catch (TUException e) {
            refused[2] = e.getMessage();
        }
        shadowOf(app).denyPermissions("android.permission.ACCESS_WIFI_STATE");
        try {
            sdk.initializeWithApiKey("host-key", app);
        } catch (TUException e) {
            refused[3] = e.getMessage();
        }
        run(4);
        assertTrue(refused[0], refused[0].contains("not an application context"));
        assertTrue(refused[1], refused[1].contains("invalid API key"));
        assertTrue(refused[2], refused[2].contains("Missing API key"));
        assertTrue(refused[3], refused[3].contains("ACCESS_WIFI_STATE"));
        // The key checks tell the host; nothing reached the servers
        assertEquals(List.of(false, false), hostGot);
        assertTrue(keyServer.received().isEmpty());
    }

    /**
     * The job the setup scheduled runs: an initialised SDK starts its session. The stored
     * configuration sends the tests a connection asks for to the stand-in test server.
     */
    private void startSession() throws Exception {
        testServer = new QosTestServer(0);
        String testParams = new JSONArray().put(new JSONObject().put("downloadUrl", testServer.url() + "/download/testfile")
                .put("uploadUrl", testServer.url() + "/uploadfile").put("qosResponseUrl", "127.0.0.1")
                .put("downloadTestTimeout", 10).put("uploadTestTimeout", 10).put("serverResponseTestPacketSize", 32)
                .put("numberOfServerResponseTestPackets", 10).put("serverResponseTestTimeout", 5)).toString();
        startBehindTheKeyCheck(",\"tutTestParams\":" + JSONObject.quote(testParams));
        Robolectric.buildService(AnaSDKService.class).create().get().onStartJob(null);
        runUntil(SdkStatus::isRunning);
        assertTrue(SdkStatus.isRunning());
        // The start export finds nothing to send; its result starts the receivers
        runUntil(() -> (Boolean) ReflectionHelpers.getStaticField(NatManager.class, "receiversRegistered"));
    }

    private static long rows(String table, String where) {
        return android.database.DatabaseUtils.queryNumEntries(FrameworkState.getDatabase(), table, where);
    }

    /** The platform's connectivity broadcast, for the mobile network in the state given. */
    private void mobileNetwork(NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_MOBILE, 0, true, state);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                state == NetworkInfo.State.CONNECTED ? info : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    @Test
    public void sessionStoresConnectionChangesAndTracksTheHostsActivities() throws Exception {
        startSession();
        mobileNetwork(NetworkInfo.State.CONNECTED);
        runUntil(() -> rows(ConnectionTable.CONNECTION_TABLE_NAME, null) == 1);
        // The mobile network goes: the receiver's broadcast becomes a second connection row
        mobileNetwork(NetworkInfo.State.DISCONNECTED);
        runUntil(() -> rows(ConnectionTable.CONNECTION_TABLE_NAME, null) == 2);
        assertEquals(1, rows(ConnectionTable.CONNECTION_TABLE_NAME, "C0=" + NetworkType.NONE.getRepNumber()));

        // The host's activity starts and stops: the app is in the background
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.stop();
        runUntil(() -> AppBackgroundCheck.getAppState() == NetworkTypes.ProcessState.BACKGROUND.getCode());
        assertEquals(NetworkTypes.ProcessState.BACKGROUND.getCode(), AppBackgroundCheck.getAppState());
        // It comes back: the SDK resumes, samples on entering the foreground and checks the stored
        // key again, which fails: the session ends
        activity.start();
        runUntil(() -> "Not Running".equals(sdk.getAnaServiceStatus(app)));
        assertEquals(NetworkTypes.ProcessState.FOREGROUND.getCode(), AppBackgroundCheck.getAppState());
        assertEquals(1, rows(QosTable.TABLE_NAME, "Trigger='" + EventType.OnEnteringForeground.getRepNumber() + "'"));
        assertFalse(SdkStatus.isRunning());
        assertEquals("Not Running", sdk.getAnaServiceStatus(app));
    }

    @Test
    public void hostsActivitiesDoNotResumeAStoppedSession() throws Exception {
        startSession();
        // Collection stops as startNatSession stops it; the SDK stays initialised
        HandlerProvider.post(() -> NatManager.stopNat(false, false, false, false));
        runUntil(() -> !SdkStatus.isRunning());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.stop();
        run(8);
        // Back in the foreground nothing resumes it, so the stored key is not checked again
        activity.start();
        run(40);
        assertFalse(SdkStatus.isRunning());
        assertTrue(SdkStatus.isInitialized());
    }

    @Test
    public void sessionTestsMeasureAgainstTheTestServerAndStartThePeriodicTimer() throws Exception {
        startSession();
        // The session's first connection asks for its test (startQosTest)
        mobileNetwork(NetworkInfo.State.CONNECTED);
        String onStart = "Trigger='" + EventType.OnStart.getRepNumber() + "'";
        runUntil(() -> rows(QosTable.TABLE_NAME, onStart) == 1);
        // The server-response test got the stand-in's answers (its times read Robolectric's clock,
        // which stands still; Robolectric's TrafficStats count no bytes for the throughput test)
        assertEquals(1, rows(QosTable.TABLE_NAME, onStart + " AND SrStatus='0' AND SrPacketLoss='0.0' AND SrServerIp='127.0.0.1'"));
        // ... and starts the periodic tests (resetPeriodicQos)
        assertTrue((Boolean) ReflectionHelpers.getStaticField(NatManager.class, "periodicQosActive"));
    }

    @Test
    public void setupBehindTheKeyCheckStartsTheJobAndTheCollectionSession() throws Exception {
        startBehindTheKeyCheck("");
        assertTrue(SdkStatus.isInitialized());
        // The configuration download went to the stand-in, which refused it
        assertTrue(keyServer.received().contains("/configurations/lookup"));
        assertEquals(List.of(true), hostGot);
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(JOB_ID));
        assertEquals("Running", sdk.getAnaServiceStatus(app));

        // The scheduled job runs: an initialised SDK starts its session
        Robolectric.buildService(AnaSDKService.class).create().get().onStartJob(null);
        runUntil(SdkStatus::isRunning);
        assertTrue(SdkStatus.isRunning());
        assertEquals("STARTED", PreferenceStore2.getSdkState(app));
        NatManager.startNatSession(false);
        assertTrue(SdkStatus.isRunning());
        assertTrue((Boolean) ReflectionHelpers.getStaticField(NatManager.class, "receiversRegistered"));
    }

    @Test
    public void stopEndsTheSessionAndTheJob() throws Exception {
        startSession();

        sdk.stopAnaService(app);
        runUntil(() -> !SdkStatus.isInitialized());
        assertFalse(SdkStatus.isRunning());
        assertFalse(SdkStatus.isInitialized());
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(JOB_ID));
        assertEquals("STOP", PreferenceStore2.getSdkState(app));
        assertEquals("Not Running", sdk.getAnaServiceStatus(app));
        try {
            sdk.stopAnaService(app.getBaseContext());
            fail();
        } catch (TUException expected) {
        }
    }

    @Test
    public void statusFollowsTheStoredStateAndTheJob() {
        assertEquals("Not Running", sdk.getAnaServiceStatus(app));
        PreferenceStore2.setSdkState(app, "STARTING");
        assertEquals("Starting", sdk.getAnaServiceStatus(app));
        SdkRunningMonitor.scheduleJob(app, AnaSDKService.class);
        assertEquals("Running", sdk.getAnaServiceStatus(app));
        PreferenceStore2.setSdkState(app, "STOP");
        assertEquals("Stopping", sdk.getAnaServiceStatus(app));
        assertEquals(ThirdPartyLibraries.AnaServiceStatus.STOPPING, ThirdPartyLibraries.getServiceStatus(app));
        SdkRunningMonitor.cancelJob(app);
        assertEquals("Not Running", sdk.getAnaServiceStatus(app));
    }

    @Test
    public void hostReceiversConsentLocationConfigAndParameter() throws Exception {
        final List<Boolean> second = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                second.add(intent.getBooleanExtra("SdkDeploymentKeyStatusExtra", true));
            }
        };
        assertTrue(sdk.registerReceiver(app, receiver, new IntentFilter("SdkDeploymentKeyBroadcast")));
        refuseKey();
        assertTrue(sdk.unRegisterReceiver(app, receiver));
        refuseKey();
        assertEquals(List.of(false), second);
        assertEquals(List.of(false, false), hostGot);

        UploadServer reports = new UploadServer(0, null);
        configure(",\"tutEnableStringParameter\":true,\"tutConnectionChangeReportingUrl\":\"" + reports.url() + "/report\"");
        sdk.setStringParameter("tag-7", app);
        assertEquals("tag-7", new org.json.JSONObject(reports.await(1, 5000).get(0).json).getString(DataSender.getParamKey()));
        sdk.userConsent(app, false);
        run(2);
        assertFalse(ConsentManager.isConsentGiven());
        assertNull(PreferenceStore.getString(app, DataSender.getParamKey()));
        sdk.userConsent(app, true);
        run(2);
        assertTrue(ConsentManager.isConsentGiven());
        reports.stop();

        sdk.allowBackgroundLocation(app, false);
        run(2);
        assertEquals(SdkStatus.MODE_OFF, SdkStatus.getBackgroundLocationMode());
        assertFalse(PreferenceStore.getBoolean(app, "dev_config_2"));

        sdk.setConfig(SDKConfig.builder().build());
        SDKStandard.registerStartReceiver(app);
        try {
            sdk.setConfig(SDKConfig.builder().build());
            fail();
        } catch (TUException expected) {
        }
    }

    private void refuseKey() throws Exception {
        try {
            sdk.initializeWithApiKey("Your TUT API Key", app);
        } catch (TUException expected) {
        }
        run(1);
    }

    @Test
    public void refusedConfigurationDownloadKeepsTheStoredOneWhichConfigApplies() throws Exception {
        configure(",\"tutConnectionChangeReportingWiFiDelta\":30,\"tutEnableCollectionLocationFilter\":\"[[50,10,60,20]]\"");
        String stored = new CacheCleaner(app).getValue("tut");
        BlockingQueue<Intent> downloaded = DatabaseJobsTest.receive(app, DscUpdateManager.ACTION_CONFIG_REFRESHED);
        new DscUpdateManager(app).refreshConfig(true);
        Intent result = downloaded.poll(2, TimeUnit.SECONDS);
        assertEquals(List.of("/configurations/lookup"), keyServer.received());
        assertFalse(result.getBooleanExtra(DscUpdateManager.EXTRA_DOWNLOAD_SUCCESS, true));
        assertTrue(downloaded.isEmpty());
        assertEquals(stored, new CacheCleaner(app).getValue("tut"));

        RemoteConfiguration remote = RemoteConfiguration.getInstance(app);
        assertEquals(30_000, remote.getConnectionChangeWifiDelta());
        assertEquals(keyServer.registrationUrl(), remote.getRegistrationUrl());
        Config.applyConfig(app, false);
        assertEquals(50.0, FrameworkState.getConfig().locationFilter.get(0)[0], 0);
        // Without the key the default applies
        configure("");
        assertEquals(0, remote.getConnectionChangeWifiDelta());
        assertTrue(remote.getCollectionLocationFilter().isEmpty());
    }

    @Test
    public void sdkRunningMonitorLetsTheEarlierAppRun() {
        SdkRunningMonitor.registerResponseReceiver(app);
        long mine = ReflectionHelpers.getStaticField(SdkRunningMonitor.class, "lastRequestTs");
        // A later app asks: this one answers and keeps running
        request("other.app.later", mine + 1000);
        assertTrue(SdkRunningMonitor.isSdkRunning());
        Intent answer = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(SdkRunningMonitor.RESPONSE_ACTION, answer.getAction());
        // An earlier app asks: this one stands down and gives up its job
        SdkRunningMonitor.scheduleJob(app, AnaSDKService.class);
        SdkRunningMonitor.setInitTimeoutPassed(true);
        request("other.app.earlier", mine - 1000);
        assertFalse(SdkRunningMonitor.isSdkRunning());
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(JOB_ID));
        SdkRunningMonitor.setInitTimeoutPassed(false);
    }

    private void request(String pkg, long ts) {
        Intent intent = new Intent(SdkRunningMonitor.REQUEST_ACTION);
        intent.putExtra(SdkRunningMonitor.PACKAGE_EXTRA, pkg);
        intent.putExtra(SdkRunningMonitor.TIMESTAMP_EXTRA, ts);
        app.sendBroadcast(intent);
        shadowOf(HandlerProvider.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
