package com.calldorado.sdk.framework;

import com.google.android.gms.location.LocationRequest;

/**
 * The location request priorities GoogleLocationService asks the fused provider for, with the
 * Play services value of each.
 */
enum PriorityLevel {
    PRIORITY_NO_POWER(LocationRequest.PRIORITY_NO_POWER),
    PRIORITY_LOW_POWER(LocationRequest.PRIORITY_LOW_POWER),
    PRIORITY_BALANCED_POWER_ACCURACY(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY),
    PRIORITY_HIGH_ACCURACY(LocationRequest.PRIORITY_HIGH_ACCURACY);

    private final int priorityValue;

    PriorityLevel(int priorityValue) {
        this.priorityValue = priorityValue;
    }

    int getPriorityValue() {
        return priorityValue;
    }
}
