package com.calldorado.sdk.framework;

import android.os.Build;
import android.telephony.SignalStrength;

import androidx.annotation.RequiresApi;

/**
 * API 28 to 30: the listener of TelephonyMonitor no longer asks for signal strengths there
 * (UtilityFunctions.getPhoneStateFlags), so the signal strength is read from the TelephonyManager
 * itself. The last one read is kept in cachedData.
 */
@RequiresApi(Build.VERSION_CODES.P)
class TelephonyManagerBase extends SubscriptionTelephonyManager {
    protected SignalStrength cachedData = null;

    /**
     * The timestamp is not needed: the value is read at the time of the call. When the read fails
     * or gives nothing, the last value read is returned.
     */
    @Override
    SignalStrength getSignalStrength(long timestamp) {
        try {
            SignalStrength signalStrength = getTelephonyManager().getSignalStrength();
            if (signalStrength != null) {
                cachedData = signalStrength;
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, logTag, "Reading the signal strength failed: " + e.getMessage(), e);
        }
        return cachedData;
    }

    @Override
    void reset() {
        super.reset();
        cachedData = null;
    }
}
