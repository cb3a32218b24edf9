/*
 * Numbers the four location priorities 0 to 3, converts an int code back to a constant and
 * converts a constant to the matching PriorityLevel, with balanced power accuracy as the fallback
 * in both directions.
 */
package com.calldorado.sdk.framework;

enum LocationPriority {
    PRIORITY_NO_POWER(0),
    PRIORITY_BALANCED_POWER_ACCURACY(1),
    PRIORITY_HIGH_ACCURACY(2),
    PRIORITY_LOW_POWER(3);

    private static final String TAG = LocationPriority.class.getSimpleName();
    int value = -1;

    LocationPriority(int value) {
        this.value = value;
    }

    protected static PriorityLevel toRequestType(LocationPriority natRequestType) {
        switch (natRequestType) {
            case PRIORITY_NO_POWER:
                return PriorityLevel.PRIORITY_NO_POWER;
            case PRIORITY_LOW_POWER:
                return PriorityLevel.PRIORITY_LOW_POWER;
            case PRIORITY_BALANCED_POWER_ACCURACY:
                return PriorityLevel.PRIORITY_BALANCED_POWER_ACCURACY;
            case PRIORITY_HIGH_ACCURACY:
                return PriorityLevel.PRIORITY_HIGH_ACCURACY;
        }
        // Java still requires a return after an enum switch; with all four constants handled, no
        // non-null argument reaches it.
        return PriorityLevel.PRIORITY_BALANCED_POWER_ACCURACY;
    }

    protected static LocationPriority fromValue(int value) {
        for (LocationPriority type : LocationPriority.values()) {
            if (type.value == value) {
                return type;
            }
        }
        // Any code outside 0 to 3, for example 5, is logged and mapped to
        // PRIORITY_BALANCED_POWER_ACCURACY.
        Logger.error(TAG, "Wrong value for location type: " + value, "Value passed in method is out of range <0,3>");
        return LocationPriority.PRIORITY_BALANCED_POWER_ACCURACY;
    }

    protected int getValue() {
        return value;
    }
}
