package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.calldorado.CalldoradoApplication;
import com.calldorado.configs.Configs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SettingsServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsIntentHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SettingsServer server;

    @Before
    public void pointSenderAtStandIn() throws Exception {
        server = new SettingsServer();
        app.getSharedPreferences(Configs.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("settingsUrl", server.url()).putInt("settingsVersionId", 4).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void developerIntentChangesOnlyItsExtrasAndSendsThem() throws Exception {
        Intent intent = new Intent().setPackage(app.getPackageName())
                .putExtra("missed_call", false).putExtra("location_enabled", false);
        SettingsIntentHandler.handleSettingsIntent(app, intent);

        Configs configs = CalldoradoApplication.getInstance(app).getConfigs();
        assertFalse(configs.getSettingsConfig().getSetting().isMissedCall());
        assertFalse(configs.getSettingsConfig().getSetting().isLocationEnabled());
        assertTrue(configs.getSettingsConfig().getSetting().isCompletedCall());
        assertEquals(3, configs.getSettingsConfig().getSettingFlag());
        assertEquals(5, configs.getSettingsVersionConfig().getSettingsVersionId());

        for (int i = 0; i < 100 && server.received().isEmpty(); i++) {
            Thread.sleep(50);
        }
        JSONObject sent = new JSONObject(server.received().get(0));
        assertEquals(5, sent.getInt("settings_version"));
        assertFalse(sent.getBoolean("missed_call"));
        assertTrue(sent.getBoolean("redial"));
    }

    @Test
    public void unchangedOrForeignIntentChangesNothing() throws Exception {
        SettingsIntentHandler.handleSettingsIntent(app, new Intent().setPackage(app.getPackageName()).putExtra("redial", true));
        SettingsIntentHandler.handleSettingsIntent(app, new Intent().setPackage("other.app").putExtra("redial", false));
        SettingsIntentHandler.handleSettingsIntent(app, new Intent().putExtra("redial", false));

        Configs configs = CalldoradoApplication.getInstance(app).getConfigs();
        assertTrue(configs.getSettingsConfig().getSetting().isNoAnswer());
        assertEquals(4, configs.getSettingsVersionConfig().getSettingsVersionId());
        Thread.sleep(200);
        assertTrue(server.received().isEmpty());
    }
}
