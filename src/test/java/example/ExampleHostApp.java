package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.calldorado.Calldorado;
import com.calldorado.ThirdPartyLibraries;
import com.calldorado.configs.Configs;
import com.jalralin.IS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.KeyServer;

/**
 * An example host app, run under Robolectric: {@code mvn -B -q test -Dtest=ExampleHostApp}. Its
 * Application puts in place what its manifest and a server would, starts the SDK, and the run prints
 * what the SDK did.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleHostApp.HostApplication.class)
public class ExampleHostApp {
    /** The QoS framework's key servers, stood in for on 127.0.0.1; they always refuse. */
    static KeyServer keyServer;

    public static class HostApplication extends Application implements Configuration.Provider {
        @Override
        public void onCreate() {
            super.onCreate();
            // The manifest: target SDK and the attribution SDK's meta-data.
            getApplicationInfo().targetSdkVersion = 33;
            Bundle metaData = new Bundle();
            metaData.putString("com.calldorado.TenjinAPIKey", "example-key");
            metaData.putBoolean("com.calldorado.SendTenjinEvent", true);
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.metaData = metaData;
            // The manifest's permissions, granted at install (network) and by the user (location).
            shadowOf(this).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
                    "android.permission.ACCESS_WIFI_STATE", "android.permission.ACCESS_FINE_LOCATION");
            // What the server would set; the attribution stand-in's server answer.
            getSharedPreferences(Configs.PREFS_NAME, MODE_PRIVATE).edit()
                    .putString("thirdPartyAppId", getPackageName())
                    .putString("requiredConditions", "eula,privacy_policy")
                    .putString("acceptedConditions", "eula,privacy_policy").putBoolean("ccpaAccepted", true)
                    .putBoolean("umlautEnabled", true).putBoolean("connectivityTestEnabled", true)
                    .putBoolean("tutelaEnabled", true).putBoolean("tenjinEnabled", true).commit();
            try {
                keyServer = new KeyServer(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            getSharedPreferences("TUConfigurationStore", MODE_PRIVATE).edit().putString("tut",
                    "{\"tutRegistrationUrl\":\"" + keyServer.registrationUrl() + "\",\"tutDeploymentCheckUrl\":\""
                            + keyServer.deploymentCheckUrl() + "\"}").commit();
            getSharedPreferences("attribution_standin", MODE_PRIVATE).edit()
                    .putString("param.campaign_id", "example-campaign").commit();

            Calldorado.start(this);
        }

        @Override
        public Configuration getWorkManagerConfiguration() {
            return new Configuration.Builder().build();
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        IS insight = new IS(app);
        System.out.println("insight library: guid " + insight.getGuid() + ", connectivity test "
                + insight.isEnabled(IS.CONNECTIVITY_TEST) + ", wifi scan " + insight.isEnabled(IS.WIFI_SCAN));
        // The framework's waits (3 s for another app's answer, 2 s and 4 s between registration
        // attempts) run on Robolectric's clock, which moves only when the run moves it.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        System.out.println("QoS framework status: " + ThirdPartyLibraries.getServiceStatus(app)
                + "; its key servers received: " + keyServer.received() + "; next start allowed after "
                + app.getSharedPreferences("TUConfiguration", Context.MODE_PRIVATE).getString("ApiKeyFailureTime", "-")
                + " + 48 h");
        System.out.println("attribution stand-in received: "
                + app.getSharedPreferences("attribution_standin", Context.MODE_PRIVATE).getAll());
        System.out.println("stored campaign id: " + app.getSharedPreferences(Configs.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("tenjinCampaignId", null));
        for (String worker : new String[]{"PeriodicDauTutelaWorker", "PeriodicDauUmlautWorker"}) {
            System.out.println(worker + ": " + WorkManager.getInstance(app).getWorkInfosForUniqueWork(worker).get());
        }
        keyServer.stop();
    }
}
