package com.jalralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InsightCoreTest {

    @Test
    public void initKeepsOneGuidAndTheSwitchesStoreWhatTheyAreTold() {
        Context context = RuntimeEnvironment.getApplication();
        InsightCore.init(context, "{\"projectId\":\"p1\"}");
        assertTrue(InsightCore.isInitialized());
        String guid = InsightCore.getGUID();
        assertEquals(36, guid.length());
        assertEquals(guid, new IS(context).getGuid());
        assertEquals("p1", InsightCore.getInsightConfig().getProjectId());

        InsightCore.setConnectivityTestEnabled(true);
        InsightCore.setWifiScanServiceEnabled(true);
        InsightCore.setVoiceServiceEnabled(false);
        InsightCore.getInsightSettings().setConnectivityTestTracerouteEnabled(true);
        IS reread = new IS(context);
        assertTrue(reread.isEnabled(IS.CONNECTIVITY_TEST));
        assertTrue(reread.isEnabled(IS.WIFI_SCAN));
        assertTrue(reread.isEnabled(IS.CONNECTIVITY_TEST_TRACEROUTE));
        assertFalse(reread.isEnabled(IS.VOICE_SERVICE));
        InsightCore.setConnectivityTestEnabled(false);
        assertFalse(reread.isEnabled(IS.CONNECTIVITY_TEST));
    }
}
