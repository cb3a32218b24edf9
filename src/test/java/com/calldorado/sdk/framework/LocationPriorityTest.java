package com.calldorado.sdk.framework;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.location.LocationRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationPriorityTest {

    @Test
    public void storedTypeMapsToThePlayServicesPriority() {
        // Stored values are 0..3 out of declaration order: 3 is low power, 2 high accuracy.
        assertEquals(LocationRequest.PRIORITY_LOW_POWER,
                LocationPriority.toRequestType(LocationPriority.fromValue(3)).getPriorityValue());
        assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY,
                LocationPriority.toRequestType(LocationPriority.fromValue(2)).getPriorityValue());
        // Out of range falls back to balanced accuracy.
        assertEquals(PriorityLevel.PRIORITY_BALANCED_POWER_ACCURACY,
                LocationPriority.toRequestType(LocationPriority.fromValue(7)));
    }
}
