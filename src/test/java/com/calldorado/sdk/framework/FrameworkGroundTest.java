package com.calldorado.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameworkGroundTest {

    @Test
    public void deploymentKeyStoredByTheStartIsTheOneTheEngineAndTheKeyCheckUse() {
        Context context = RuntimeEnvironment.getApplication();
        FrameworkState.setAppContext(context);
        FrameworkState.setDeploymentToken("");
        // SDKStandard.startSdk stores the key; the engine's session picks it up from there
        PreferenceStore.setDeploymentKey(context, "dk-1");
        NatManager.initSession();
        assertEquals("dk-1", FrameworkState.getDeploymentToken());
        // A key the offline check refuses is removed under the key check's own literal
        assertFalse(TokenChecker.verifyDeploymentKey(context, "dk-1", false));
        assertNull(PreferenceStore.getDeploymentKey(context));
    }

    @Test
    public void sdkStateWrittenByTheStopIsReadByTheStatus() {
        Context context = RuntimeEnvironment.getApplication();
        AnalyticsSDK sdk = SDKFactory.getTheSDK();
        PreferenceStore2.setSdkState(context, "STARTING");
        assertEquals("Starting", sdk.getAnaServiceStatus(context));
        UtilityFunctions.broadcastStop(context, false);
        assertEquals("Not Running", sdk.getAnaServiceStatus(context));
    }

    @Test
    public void keyCheckResultReachesTheEngineWhichStopsAfterTheLastRetry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FrameworkState.setAppContext(context);
        FrameworkState.setDeploymentToken("not-a-key");
        PreferenceStore.putString(context, "DKRetryAttempts", "2");
        PreferenceStore2.setSdkState(context, "STARTING");
        // Registers NatManager's receiver and queues the check, whose result is broadcast
        assertTrue(TokenChecker.refreshDkIfExpired(context));
        // With the retries used up, the receiver resets them and gives up the start
        for (int i = 0; i < 100 && "STARTING".equals(PreferenceStore2.getSdkState(context)); i++) {
            Thread.sleep(20);
        }
        assertFalse("STARTING".equals(PreferenceStore2.getSdkState(context)));
        assertEquals(0, TokenCheckRetry.getDkRetryAttempts(context));
    }

    @Test
    public void logEntryReachesTheRegisteredLogFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FrameworkState.setAppContext(context);
        FrameworkState.setDeploymentToken("");
        PreferenceStore.setDeploymentKey(context, "dk-log");
        LogManager.clearReporters();
        NatManager.initSession();
        LogManager.log(LogLevel.ERROR.code, "GroundTest", "entry for the file", null);
        File file = new File(context.getFilesDir(), "TLogs/TNATLogs/TNATLogs.tlog");
        String text = "";
        for (int i = 0; i < 100 && !text.contains("entry"); i++) {
            Thread.sleep(20);
            text = file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        }
        assertTrue(text, text.contains("|200|entry for the file||GroundTest|"));
    }

    @Test
    public void logBufferDrainedAfterItWrappedHandsOutOnlyNewEntries() {
        LogRingBuffer buffer = new LogRingBuffer();
        for (int i = 0; i < 11; i++) {
            buffer.append("m" + i);
        }
        buffer.getEntries();
        buffer.append("new");
        assertEquals(Collections.singletonList("new"), buffer.getEntries());
    }

    @Test
    public void inProcessBroadcastReachesItsReceiverOnTheSdkThread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CountDownLatch received = new CountDownLatch(1);
        AtomicReference<String> thread = new AtomicReference<>();
        AtomicReference<Boolean> success = new AtomicReference<>();
        BroadcastDispatcher dispatcher = BroadcastDispatcher.getInstance(context);
        dispatcher.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                thread.set(Thread.currentThread().getName());
                success.set(intent.getBooleanExtra(BroadcastKeys.exportSuccessKey(), false));
                received.countDown();
            }
        }, new IntentFilter(BroadcastKeys.exportCompleteAction()));

        Intent intent = new Intent(BroadcastKeys.exportCompleteAction());
        intent.putExtra(BroadcastKeys.exportSuccessKey(), true);
        assertTrue(dispatcher.sendBroadcast(intent));

        assertTrue(received.await(5, TimeUnit.SECONDS));
        assertTrue(success.get());
        assertTrue(thread.get().startsWith("TUSdk"));
    }
}
