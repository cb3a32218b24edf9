/*
 * Applies settings sent by intent, but only when the intent is addressed to this app's own
 * package. Each extra missing from the intent keeps the current value. The new Setting is saved
 * with SettingFlag(3) only when settingsChanged finds a difference; then the settings version id
 * is raised by one and the settings are sent. settingsChanged compares ten boolean fields one by
 * one.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;

import com.calldorado.CalldoradoApplication;
import com.calldorado.configs.Configs;
import com.calldorado.ui.settings.data_models.Setting;
import com.calldorado.ui.settings.data_models.SettingFlag;

public class SettingsIntentHandler {
    private static final String TAG = "eBp";

    public static void handleSettingsIntent(Context mContext, Intent intent) {
        String packageNameFromIntent = intent.getPackage();
        Configs configs = CalldoradoApplication.getInstance(mContext).getConfigs();

        // An intent with no explicit package, or a null config, changes nothing; only the final
        // log line runs.
        if(packageNameFromIntent != null && configs != null) {
            if(packageNameFromIntent.equals(mContext.getPackageName())) {
                Setting currentSetting = configs.getSettingsConfig().getSetting();
                // For example, if the only extra is missed_call=false while the current value is
                // true, the new Setting differs in that field alone, so it is saved and the
                // version goes from 4 to 5.
                Setting developerSetting = new Setting(
                        intent.getBooleanExtra("redial", currentSetting.isNoAnswer()),
                        intent.getBooleanExtra("redial_in_contacts", currentSetting.isNoAnswerInContacts()),
                        intent.getBooleanExtra("missed_call", currentSetting.isMissedCall()),
                        intent.getBooleanExtra("missed_call_in_contacts", currentSetting.isMissedCallInContacts()),
                        intent.getBooleanExtra("completed_call", currentSetting.isCompletedCall()),
                        intent.getBooleanExtra("completed_call_in_contacts", currentSetting.isCompletedCallInContacts()),
                        intent.getBooleanExtra("unknown_caller", currentSetting.isUnknownCaller()),
                        intent.getBooleanExtra("location_enabled", currentSetting.isLocationEnabled()),
                        intent.getBooleanExtra("tutorials_enabled", currentSetting.isTutorialsEnabled()),
                        intent.getBooleanExtra("notifications_enabled", currentSetting.isNotificationsEnabled()));

                if(settingsChanged(currentSetting, developerSetting)) {
                    // Saving comes before the version bump and the send, and none of it runs when
                    // all ten values match.
                    configs.getSettingsConfig().saveSetting(developerSetting, new SettingFlag(3));

                    // Increase the settings version id
                    int settingsVersionId = configs.getSettingsVersionConfig().getSettingsVersionId();
                    // The stored id is read, incremented and written back; there is no lock around
                    // these steps.
                    settingsVersionId++;
                    configs.getSettingsVersionConfig().setSettingsVersionId(settingsVersionId);

                    new SettingsSender().send(mContext, TAG);
                }

                // Both settings are logged even when nothing changed.
                AppLog.debug(TAG, "New settings from dev: " + developerSetting.toString());
                AppLog.debug(TAG, "Current settings: " + currentSetting.toString());
            }
        }

        AppLog.debug(TAG, "Packagename from intent: " + packageNameFromIntent + ", current context packagename: " + mContext.getPackageName());
    }

    public static boolean settingsChanged(Setting currentSetting, Setting developerSetting) {
        // Comparing String.valueOf of two booleans is the same as testing them for equality. Every
        // field is checked without early exit, and the result is true if any single field differs.
        boolean diff = false;

        if(!String.valueOf(currentSetting.isCompletedCall()).equals(String.valueOf(developerSetting.isCompletedCall()))) {
            diff = true;
        }

        if(!String.valueOf(currentSetting.isCompletedCallInContacts()).equals(String.valueOf(developerSetting.isCompletedCallInContacts()))) {
            diff = true;
        }

        if(!String.valueOf(currentSetting.isLocationEnabled()).equals(String.valueOf(developerSetting.isLocationEnabled()))) {
            diff = true;
        }

        if(!String.valueOf(currentSetting.isMissedCall()).equals(String.valueOf(developerSetting.isMissedCall()))) {
            diff = true;
        }

        if(!String.valueOf(currentSetting.isMissedCallInContacts()).equals(String.valueOf(developerSetting.isMissedCallInContacts()))) {
            diff = true;
        }

        if(!String.valueOf(currentSetting.isNoAnswer()).equals(String.valueOf(developerSetting.isNoAnswer()))) {
            diff = true;
        }

        if(!String.valueOf(currentSetting.isNoAnswerInContacts()).equals(String.valueOf(developerSetting.isNoAnswerInContacts()))) {
            diff = true;
        }

        if(!String.valueOf(currentSetting.isUnknownCaller()).equals(String.valueOf(developerSetting.isUnknownCaller()))) {
            diff = true;
        }

        if(!String.valueOf(currentSetting.isTutorialsEnabled()).equals(String.valueOf(developerSetting.isTutorialsEnabled()))) {
            diff = true;
        }

        if(!String.valueOf(currentSetting.isNotificationsEnabled()).equals(String.valueOf(developerSetting.isNotificationsEnabled()))) {
            diff = true;
        }

        AppLog.debug(TAG, "Changes detected = " + diff);

        return diff;
    }
}
