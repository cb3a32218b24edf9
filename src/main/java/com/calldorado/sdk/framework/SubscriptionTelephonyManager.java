/*
 * On API 24 and up, builds the TelephonyManager lazily and caches it in the inherited field.
 * Unless subscriptionId is INVALID_SUBSCRIPTION_ID, the manager is narrowed with
 * createForSubscriptionId. setSubscriptionId drops the cache when the id changes, so the next
 * getTelephonyManager call rebuilds it for the new id.
 */
package com.calldorado.sdk.framework;

import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.annotation.RequiresApi;

@RequiresApi(Build.VERSION_CODES.N)
public class SubscriptionTelephonyManager extends TelephonyMonitor {
    @Override
    TelephonyManager getTelephonyManager() throws TelephonyException {
        if (this.telephonyManager == null) {
            try {
                TelephonyManager tempManager = appContext.getSystemService(TelephonyManager.class);
                if (subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                    tempManager = tempManager.createForSubscriptionId(subscriptionId);
                }

                this.telephonyManager = tempManager;
            }
            catch (Exception ex) {
                LogManager.log(LogLevel.WARNING.code, logTag, "Exception while getting telephony service: " + ex.getMessage(), ex);
                // DeadSystemException is recognized by its class name text and gets its own
                // message; every other failure is rethrown as a TelephonyException carrying the
                // original message.
                boolean deadSystem = ex.getClass().toString().contains("DeadSystemException");
                if (deadSystem) {
                    throw new TelephonyException("DeadSystemException was thrown by TUTelephonyManager.");
                }
                throw new TelephonyException("An Exception was thrown by TUTelephonyManager. Exception: " + ex.getMessage());
            }
        }
        return this.telephonyManager;
    }

    @Override
    boolean setSubscriptionId(int subscriptionId) {
        if (this.subscriptionId == subscriptionId) {
            // Returns false for an unchanged id, so the cached manager is kept.
            return false;
        }
        telephonyManager = null;
        this.subscriptionId = subscriptionId;
        return true;
    }
}
