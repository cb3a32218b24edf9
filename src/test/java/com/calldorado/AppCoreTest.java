package com.calldorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import com.calldorado.configs.Configs;
import com.calldorado.util.PermissionsUtil;
import com.calldorado.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppCoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void serverValuesWrittenToPreferencesAreReadThroughTheInstanceHolder() {
        app.getSharedPreferences(Configs.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("requiredConditions", "eula,privacy_policy")
                .putString("acceptedConditions", "privacy_policy").commit();
        Configs configs = CalldoradoApplication.getInstance(app).getConfigs();
        assertEquals("eula,privacy_policy", configs.getServerConfig().getRequiredConditions());
        assertFalse(Conditions.areAccepted(app));

        configs.getAdConfig().setAdvertisingId("ad-id");
        assertEquals("ad-id", new Configs(app).getAdConfig().getAdvertisingId());
    }

    @Test
    public void conditionsAcceptedNeedsEveryRequiredName() {
        assertTrue(PermissionsUtil.conditionsAccepted("", ""));
        assertTrue(PermissionsUtil.conditionsAccepted("eula, privacy_policy,extra", "privacy_policy,eula"));
        assertFalse(PermissionsUtil.conditionsAccepted("eula", "eula,privacy_policy"));
        assertFalse(PermissionsUtil.conditionsAccepted(null, "eula"));
    }

    @Test
    public void onlyTheProcessNamedAfterThePackageCounts() {
        assertTrue(Util.processEqualsPackageName(app));

        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
        other.pid = Process.myPid();
        other.processName = app.getPackageName() + ":remote";
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(other));
        assertFalse(Util.processEqualsPackageName(app));
    }
}
