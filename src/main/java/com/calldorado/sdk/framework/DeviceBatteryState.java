package com.calldorado.sdk.framework;

/**
 * Battery charging state as stored in a sample; the codes are BatteryManager's BATTERY_STATUS_*
 * values.
 */
/*package*/ enum DeviceBatteryState {
    TUDeviceBatteryStateUnknown(1),
    TUDeviceBatteryStateCharging(2),
    TUDeviceBatteryStateDischarging(3),
    TUDeviceBatteryStateNotCharging(4),
    TUDeviceBatteryStateFull(5);

    private final int code;

    DeviceBatteryState(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
