package com.calldorado.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SdkIdListTest {

    @Test
    public void priorityOrderDecidesWhichSdkMayStart() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore.setSdkIdList(context, new ArrayList<>(Arrays.asList("3", "7", "9")));
        PreferenceStore.putString(context, "PrioritySDKIdList", "7,3");
        PreferenceStore.refreshSdkIds(context);

        assertEquals(Arrays.asList("7", "3", "9"), PreferenceStore.getPendingInitIds(context));
        assertTrue(PreferenceStore.isInitIdValid(context, 7, 7));
        assertFalse(PreferenceStore.isInitIdValid(context, 3, 3));
        assertFalse(PreferenceStore.isInitIdValid(context, 7, 3));

        PreferenceStore.setLastDkFailureTime(context, "");
        assertEquals(-1, PreferenceStore.getLastDkFailureTime(context));
        PreferenceStore.clearInitState(context);
        assertTrue(PreferenceStore.getPendingInitIds(context).isEmpty());
    }
}
