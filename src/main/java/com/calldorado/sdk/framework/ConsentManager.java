package com.calldorado.sdk.framework;

import android.content.Context;

/**
 * The user's consent to data collection as the host app reports it (SDKStandard.userConsent).
 * The consent is kept for the process and stored in PreferenceStore. A pending reset (the
 * deployment key changed) withdraws it until the host reports consent again.
 */
/*package*/ final class ConsentManager {

    private static final String CONSENT_KEY = "UserConsent";
    private static volatile boolean consentGiven = false;
    private static volatile boolean pendingReset = false;

    enum TestSessionType {
        UNKNOWN
    }

    private ConsentManager() {
    }

    static void setConsent(Context context, boolean isConsent) {
        consentGiven = isConsent;
        pendingReset = false;
        PreferenceStore.putBoolean(context, CONSENT_KEY, isConsent);
    }

    static boolean isConsentGiven() {
        return consentGiven && !pendingReset;
    }

    static void setPendingReset(boolean reset) {
        pendingReset = reset;
    }
}
