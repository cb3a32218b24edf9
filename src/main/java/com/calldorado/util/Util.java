package com.calldorado.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

/** Reflection and process helpers. */
public class Util {
    public static final String TAG = "Util";

    public static boolean canFindClassThroughReflection(String className) {
        return getClassThroughReflection(className) != null;
    }

    /** The class of that name, or null when it is not on the class path. */
    public static Class<?> getClassThroughReflection(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** True when this process is the app's main process, the one named after its package. */
    public static boolean processEqualsPackageName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null || activityManager.getRunningAppProcesses() == null) {
            return false;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                return context.getPackageName().equals(process.processName);
            }
        }
        return false;
    }
}
