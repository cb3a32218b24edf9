package app.ads;

import android.content.Context;
import android.text.TextUtils;

import com.calldorado.CalldoradoApplication;
import com.calldorado.configs.Configs;
import com.calldorado.ui.settings.data_models.Setting;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends the user's current settings, their version id and the source of the last change to the
 * settings server (the server config's settings URL) as a JSON POST, on a background thread.
 */
public class SettingsSender {
    public void send(Context context, String tag) {
        Configs configs = CalldoradoApplication.getInstance(context).getConfigs();
        String url = configs.getServerConfig().getSettingsUrl();
        if (TextUtils.isEmpty(url)) {
            AppLog.warn(tag, "No settings server configured, settings not sent");
            return;
        }
        String body;
        try {
            Setting setting = configs.getSettingsConfig().getSetting();
            body = new JSONObject()
                    .put("app_id", configs.getDeviceConfig().getAppId())
                    .put("settings_version", configs.getSettingsVersionConfig().getSettingsVersionId())
                    .put("setting_flag", configs.getSettingsConfig().getSettingFlag())
                    .put("redial", setting.isNoAnswer())
                    .put("redial_in_contacts", setting.isNoAnswerInContacts())
                    .put("missed_call", setting.isMissedCall())
                    .put("missed_call_in_contacts", setting.isMissedCallInContacts())
                    .put("completed_call", setting.isCompletedCall())
                    .put("completed_call_in_contacts", setting.isCompletedCallInContacts())
                    .put("unknown_caller", setting.isUnknownCaller())
                    .put("location_enabled", setting.isLocationEnabled())
                    .put("tutorials_enabled", setting.isTutorialsEnabled())
                    .put("notifications_enabled", setting.isNotificationsEnabled())
                    .toString();
        } catch (JSONException e) {
            AppLog.error(tag, "Settings not sent: " + e.getMessage());
            return;
        }
        new Thread(() -> post(url, body, tag), "SettingsSender").start();
    }

    private static void post(String url, String body, String tag) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            AppLog.debug(tag, "Settings sent, server answered " + connection.getResponseCode());
        } catch (IOException e) {
            AppLog.error(tag, "Settings not sent: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
