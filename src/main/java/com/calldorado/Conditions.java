package com.calldorado;

import android.content.Context;

import com.calldorado.util.PermissionsUtil;

/** The general conditions every data collection needs: the EULA and the privacy policy. */
public class Conditions {
    public static final String EULA = "eula";
    public static final String PRIVACY_POLICY = "privacy_policy";

    public static boolean areAccepted(Context context) {
        return PermissionsUtil.conditionsAccepted(
                CalldoradoApplication.getInstance(context).getConfigs().getPrivacyConfig().getAcceptedConditions(),
                EULA + "," + PRIVACY_POLICY);
    }
}
