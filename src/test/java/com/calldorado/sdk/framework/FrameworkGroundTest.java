package com.calldorado.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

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
    public void deploymentKeyIsOneStoredValueThatTokenCheckerRemovesByItsKey() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore.setDeploymentKey(context, "dk-1");
        assertEquals("dk-1", PreferenceStore.getDeploymentKey(context));
        // TokenChecker clears the key with the literal "DeploymentKey"
        PreferenceStore.remove(context, "DeploymentKey");
        assertNull(PreferenceStore.getDeploymentKey(context));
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
