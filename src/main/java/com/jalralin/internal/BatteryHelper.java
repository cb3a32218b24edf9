package com.jalralin.internal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/** Reads the sticky battery broadcast. */
class BatteryHelper {
    private final Context context;

    BatteryHelper(Context context) {
        this.context = context;
    }

    BatteryInfo getBatteryInfo() {
        BatteryInfo info = new BatteryInfo();
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            info.LevelPercent = level < 0 || scale <= 0 ? -1 : level * 100 / scale;
            info.Charging = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            info.TemperatureTenthsC = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            info.VoltageMv = battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        }
        return info;
    }
}
