package app.ads;

import android.content.Context;

import com.calldorado.android.R;

/** The SDK's user-visible texts, read once from the string resources in the device's language. */
public class LocalizedStrings {
    private static LocalizedStrings instance;

    public final String callToActionText;
    public final String defaultName;
    public final String categoryOther;
    public final String categoryAppearance;
    public final String categoryAbout;
    public final String categoryExtra;
    public final String categoryCallerIdSettings;
    public final String prefPersonalization;
    public final String prefCcpa;
    public final String prefReport;
    public final String prefLicenses;
    public final String prefDelete;
    public final String prefPrivacy;

    private LocalizedStrings(Context context) {
        callToActionText = context.getString(R.string.cdo_call_to_action);
        defaultName = context.getString(R.string.cdo_default_name);
        categoryOther = context.getString(R.string.cdo_category_other);
        categoryAppearance = context.getString(R.string.cdo_category_appearance);
        categoryAbout = context.getString(R.string.cdo_category_about);
        categoryExtra = context.getString(R.string.cdo_category_extra);
        categoryCallerIdSettings = context.getString(R.string.cdo_category_caller_id_settings);
        prefPersonalization = context.getString(R.string.cdo_pref_personalization);
        prefCcpa = context.getString(R.string.cdo_pref_ccpa);
        prefReport = context.getString(R.string.cdo_pref_report);
        prefLicenses = context.getString(R.string.cdo_pref_licenses);
        prefDelete = context.getString(R.string.cdo_pref_delete);
        prefPrivacy = context.getString(R.string.cdo_pref_privacy);
    }

    public static synchronized LocalizedStrings getInstance(Context context) {
        if (instance == null) {
            instance = new LocalizedStrings(context.getApplicationContext());
        }
        return instance;
    }
}
