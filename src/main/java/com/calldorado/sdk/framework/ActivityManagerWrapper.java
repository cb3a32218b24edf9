/*
 * Wraps the system ActivityManager. It fetches the manager lazily from the application context and
 * turns the calling app's historical process exit reasons into ApplicationExitInfoRecord objects,
 * logging and swallowing any failure.
 */
package com.calldorado.sdk.framework;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

class ActivityManagerWrapper extends ActivityManagerAccessor {

    @Override
    ActivityManager getActivityManager() {
        // The service is looked up on first use and cached in the inherited field, so later calls
        // reuse the same instance.
        if (activityManager == null) {
            activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        }
        return activityManager;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.R)
    ArrayList<ApplicationExitInfoRecord> getExitInfoRecords() {
        ArrayList<ApplicationExitInfoRecord> results = new ArrayList<>();
        try {
            // A null package, pid 0 and a maximum of 0 ask for the calling package's exit records
            // for every process, with no limit on the count.
            List<ApplicationExitInfo> exitInfos = getActivityManager().getHistoricalProcessExitReasons(null, 0, 0);
            for (ApplicationExitInfo exitInfo : exitInfos) {
                results.add(new ApplicationExitInfoRecord(exitInfo));
            }

        } catch (IllegalArgumentException e) {
            LogManager.log(LogLevel.WARNING.code, "TUActivityManager", "getApplicationExitInfo() failed " + e.getMessage(), e);
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, "TUActivityManager", "getApplicationExitInfo() failed with unknown Ex " + e.getMessage(), e);
        }

        // If an exception is thrown, records converted before it are kept, so the list may be
        // partial or empty but is never null.
        return results;
    }
}
