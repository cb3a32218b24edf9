/*
 * Gives the framework one shared ActivityManagerAccessor, always an ActivityManagerWrapper, whose
 * subclasses expose the system ActivityManager and app exit records using the app context captured
 * at construction.
 */
package com.calldorado.sdk.framework;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;

abstract class ActivityManagerAccessor {
    protected static final String logTag = "TUActivityManager";

    /**
     * Created on the first getInstance call and returned unchanged on every later call.
     */
    private static ActivityManagerAccessor instance = null;
    static ActivityManagerAccessor getInstance() {
        if (instance == null) {
            instance = new ActivityManagerWrapper();
        }
        return instance;
    }

    protected final Context appContext;
    protected ActivityManager activityManager;

    ActivityManagerAccessor() {
        this.appContext = FrameworkState.getAppContext();
        this.activityManager = null;
    }

    abstract ActivityManager getActivityManager();
    abstract ArrayList<ApplicationExitInfoRecord> getExitInfoRecords();
}
