package com.calldorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.calldorado.configs.Configs;
import com.jalralin.IS;
import com.jalralin.InsightCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;

import stubs.KeyServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences configs;
    private SharedPreferences attribution;
    private KeyServer keyServer;

    /** The host app's part: its manifest values, WorkManager, and the preferences a server would set. */
    @Before
    public void setUp() throws Exception {
        // The framework's dispatcher is a process-wide singleton; each test has a new application.
        ReflectionHelpers.setStaticField(Class.forName("com.calldorado.sdk.framework.BroadcastDispatcher"), "sLooperInstance", null);
        app.getApplicationInfo().targetSdkVersion = 33;
        Bundle metaData = new Bundle();
        metaData.putString("com.calldorado.TenjinAPIKey", "attribution-key");
        metaData.putBoolean("com.calldorado.SendTenjinEvent", true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        configs = app.getSharedPreferences(Configs.PREFS_NAME, Context.MODE_PRIVATE);
        configs.edit().putString("thirdPartyAppId", app.getPackageName())
                .putString("requiredConditions", "eula,privacy_policy")
                .putString("acceptedConditions", "eula,privacy_policy").putBoolean("ccpaAccepted", true)
                .putBoolean("tenjinEnabled", true).commit();
        attribution = app.getSharedPreferences("attribution_standin", Context.MODE_PRIVATE);
        attribution.edit().putString("param.campaign_id", "campaign-7").commit();
        // The QoS framework's permissions (the manifest's, granted) and key servers, stood in for on
        // 127.0.0.1 (they always refuse)
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.ACCESS_WIFI_STATE", "android.permission.ACCESS_FINE_LOCATION");
        keyServer = new KeyServer(0);
        app.getSharedPreferences("TUConfigurationStore", Context.MODE_PRIVATE).edit().putString("tut",
                "{\"tutRegistrationUrl\":\"" + keyServer.registrationUrl() + "\",\"tutDeploymentCheckUrl\":\""
                        + keyServer.deploymentCheckUrl() + "\"}").commit();
    }

    @After
    public void tearDown() {
        keyServer.stop();
    }

    private void start(boolean flags) {
        configs.edit().putBoolean("umlautEnabled", flags).putBoolean("connectivityTestEnabled", flags)
                .putBoolean("wifiScanEnabled", flags).putBoolean("tutelaEnabled", flags).commit();
        Calldorado.start(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int scheduled(String worker) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(worker).get().size();
    }

    @Test
    public void startWithFlagsOnStartsTheLibrariesAndWithFlagsOffStopsThem() throws Exception {
        start(true);
        IS insight = new IS(app);
        assertTrue(InsightCore.isInitialized());
        assertTrue(insight.isEnabled(IS.CONNECTIVITY_TEST));
        assertFalse(insight.isEnabled(IS.VOICE_SERVICE));
        assertEquals("campaign-7", configs.getString("tenjinCampaignId", null));
        assertEquals(1, attribution.getInt("connects", 0));
        assertEquals(1, scheduled("PeriodicDauTutelaWorker"));
        assertEquals(1, scheduled("PeriodicDauUmlautWorker"));
        // The QoS framework was asked to start: its registration is refused, so it is not running
        for (int i = 0; i < 200 && (keyServer.received().size() < 3
                || ThirdPartyLibraries.getServiceStatus(app) != ThirdPartyLibraries.AnaServiceStatus.NOT_RUNNING); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertTrue(keyServer.received().contains("/register.php"));
        assertEquals(ThirdPartyLibraries.AnaServiceStatus.NOT_RUNNING, ThirdPartyLibraries.getServiceStatus(app));
        assertFalse(ThirdPartyLibraries.isTutelaRunning(app));

        start(false);
        assertFalse(insight.isEnabled(IS.CONNECTIVITY_TEST));
        assertEquals("attribution runs until it has answered once", 1, attribution.getInt("connects", 0));
    }

    @Test
    public void nothingStartsWhenThisAppMayNotRunThirdParties() throws Exception {
        configs.edit().putString("thirdPartyAppId", "another.app").commit();
        start(true);
        assertEquals(0, attribution.getInt("connects", 0));
        assertEquals(0, scheduled("PeriodicDauUmlautWorker"));

        configs.edit().putString("thirdPartyAppId", "embware.phoneblocker").putString("appId", "embware.phoneblocker").commit();
        Context blockedApp = new android.content.ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "embware.phoneblocker";
            }
        };
        android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo();
        process.pid = android.os.Process.myPid();
        process.processName = "embware.phoneblocker";
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(process));
        ThirdPartyLibraries libraries = new ThirdPartyLibraries(blockedApp, new Configs(app));
        assertTrue(libraries.shouldRunThirdParties());
        int sdkInt = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertFalse(libraries.shouldRunThirdParties());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
        }
    }

    @Test
    public void deploymentKeyAcceptedFetchesTheAdvertisingIdOnce() throws Exception {
        start(true);
        // Sent as the framework sends it, through its dispatcher on the main looper.
        Class<?> dispatcher = Class.forName("com.calldorado.sdk.framework.BroadcastDispatcher");
        Method instance = dispatcher.getDeclaredMethod("getInstanceWithLooper", Context.class, Looper.class);
        Method send = dispatcher.getDeclaredMethod("sendBroadcast", Intent.class);
        instance.setAccessible(true);
        send.setAccessible(true);
        Object framework = instance.invoke(null, app, Looper.getMainLooper());
        Intent accepted = new Intent("SdkDeploymentKeyBroadcast").putExtra("SdkDeploymentKeyStatusExtra", true);
        send.invoke(framework, accepted);
        for (int i = 0; i < 1500 && configs.getString("advertisingId", null) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String id = app.getSharedPreferences("advertising_id_standin", Context.MODE_PRIVATE).getString("id", null);
        assertEquals(id, configs.getString("advertisingId", null));
        assertTrue(configs.getBoolean("adTrackingEnabled", false));

        configs.edit().remove("advertisingId").commit();
        send.invoke(framework, accepted);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the receiver has gone after the first broadcast", null, configs.getString("advertisingId", null));
    }

    @Test
    public void libraryStateTakesZeroToThreeAndKeepsAnAcceptance() {
        assertEquals(0, ThirdPartyLibraries.getLibraryState(app, "lib"));
        ThirdPartyLibraries.setLibraryState(app, "lib", 4);
        assertEquals(0, ThirdPartyLibraries.getLibraryState(app, "lib"));
        ThirdPartyLibraries.setLibraryState(app, "lib", 2);
        assertEquals(2, ThirdPartyLibraries.getLibraryState(app, "lib"));
        ThirdPartyLibraries.setLibraryState(app, "lib", 1);
        ThirdPartyLibraries.setLibraryState(app, "lib", 3);
        assertEquals(1, ThirdPartyLibraries.getLibraryState(app, "lib"));
        ThirdPartyLibraries.setAllLibrariesState(app, 2);
        assertFalse("no library is listed", ThirdPartyLibraries.hasNewUnacceptedLibrary(app));
    }

    @Test
    public void ccpaStopsBothLibrariesAndDeleteMyDataBroadcasts() {
        start(true);
        ThirdPartyLibraries.disableForCcpa(app);
        assertFalse(new IS(app).isEnabled(IS.CONNECTIVITY_TEST));

        boolean[] received = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = true;
            }
        }, new IntentFilter("CDO_SETTINGS_STOP_MY_DATA_APP"));
        ThirdPartyLibraries.deleteMyDataInApp(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received[0]);
    }

    @Test
    public void attributionEventIsSentOnlyWhenTheManifestAllowsIt() {
        ThirdPartyLibraries libraries = CalldoradoApplication.getInstance(app).getThirdPartyLibraries();
        libraries.sendTenjinEvent(ThirdPartyLibraries.ThirdPartyEvent.FIRST_AFTERCALL);
        assertEquals("calldorado_first_aftercall\n", attribution.getString("events", ""));

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("com.calldorado.SendTenjinEvent", false);
        libraries.sendTenjinEvent(ThirdPartyLibraries.ThirdPartyEvent.IMPRESSION);
        assertEquals("calldorado_first_aftercall\n", attribution.getString("events", ""));
    }
}
