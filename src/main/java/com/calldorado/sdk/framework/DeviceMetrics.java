/*
 * Static helpers that sample device state for reporting: RAM, storage, CPU load, battery, doze,
 * power-save and data-saver flags, and whether the user is interacting. Most methods catch their
 * own failures, log them through LogManager and fall back to a marker value, usually QosDefaults'
 * min sentinel or a small numeric code, so callers get a value instead of an exception. Memory and
 * storage totals go through roundMemory before they are returned. Two static fields carry state
 * between calls: lastStorageCheckTime throttles checkDataStorage, and procStatSupported turns off
 * CPU sampling once /proc/stat is found missing.
 */
package com.calldorado.sdk.framework;

import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DeviceMetrics {
    private static final String logTag = "TUDeviceMetrics";
    private static final String KEY_MEMORY_USED = "MEMORY_USED";
    static final String KEY_MEMORY_FREE = "MEMORY_FREE";
    static final String KEY_MEMORY_TOTAL = "MEMORY_TOTAL";
    static final String KEY_BATTERY_LEVEL = "BATTERY_LEVEL";
    static final String KEY_BATTERY_STATE = "BATTERY_STATE";
    static final String KEY_BATTERY_TEMPERATURE = "BATTERY_TEMPERATURE";
    /**
     * Rounding step that roundMemory uses for the totals returned by getDeviceMemoryBundle and
     * getStorageSizes.
     */
    static final Long MEMORY_ROUNDING = BufferConstants.limitUnitBytes * 100L;
    /**
     * Cleared by getCpuUsage when opening /proc/stat throws FileNotFoundException; nothing in this
     * class sets it back, so CPU sampling stays off for the life of the process.
     */
    private static boolean procStatSupported = true;

    /**
     * Builds a Bundle of free, used and total RAM from ActivityManager.MemoryInfo. Below API 17,
     * or when the service is missing or throws, all three entries keep the min sentinel.
     */
    protected static Bundle getDeviceMemoryBundle(Context context) {
        long totalMemory = (long) QosDefaults.getMinSentinel();
        long availableMemory = (long) QosDefaults.getMinSentinel();
        long usedMemory = (long) QosDefaults.getMinSentinel();
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                ActivityManager actManager = (ActivityManager) context.getSystemService("activity");
                if (actManager != null) {
                    ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
                    actManager.getMemoryInfo(mInfo);
                    totalMemory = mInfo.totalMem;
                    availableMemory = mInfo.availMem;
                    // Used memory is derived from the two reported values, not read directly.
                    usedMemory = totalMemory - availableMemory;
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, logTag, "getDeviceMemory failed: " + e.getMessage(), e);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_MEMORY_FREE, availableMemory);
        bundle.putLong(KEY_MEMORY_USED, usedMemory);
        // Only the total is rounded; free and used are stored as the exact byte counts.
        bundle.putLong(KEY_MEMORY_TOTAL, roundMemory(totalMemory));
        return bundle;
    }

    /**
     * Returns the number parsed from /proc/meminfo as a long, or the min sentinel if anything
     * fails.
     */
    protected static long getTotalMemory() {
        try {
            return readTotalMemoryKb().longValue();
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, logTag, e.getMessage(), e);
            return (long) QosDefaults.getMinSentinel();
        }
    }

    static String getFormattedTotalMemory() {
        String formattedMemory = null;
        try {
            // formatBytes returns null for the sentinel, so a failed /proc/meminfo read ends as a
            // null string here rather than an exception.
            formattedMemory = formatBytes(readTotalMemoryKb());
            return formattedMemory;
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, logTag, e.getMessage(), e);
            return formattedMemory;
        }
    }

    /**
     * Divides the input by 1024, 1024² and 1024³ and formats the largest quotient that exceeds 1
     * with up to two decimals. For example, 4,000,000 gives 3906.25, 3.81 and 0.0037, so the
     * second branch is taken and the result is "3.81 GB".
     */
    private static String formatBytes(double totalMemoryKb) {
        if (totalMemoryKb == ((double) QosDefaults.getMinSentinel())) {
            return null;
        }
        String memFormatted = null;
        try {
            DecimalFormat df = new DecimalFormat("#.##");
            double totalKb = totalMemoryKb / 1024.0d;
            double totalMb = totalMemoryKb / 1048576.0d;
            double totalGb = totalMemoryKb / 1.073741824E9d;
            if (totalGb > 1.0d) {
                memFormatted = df.format(totalGb).concat(" TB");
            } else if (totalMb > 1.0d) {
                memFormatted = df.format(totalMb).concat(" GB");
            } else if (totalKb > 1.0d) {
                memFormatted = df.format(totalKb).concat(" MB");
            } else {
                memFormatted = df.format(totalMemoryKb).concat(" KB");
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, logTag, e.getMessage(), e);
        }
        return memFormatted;
    }

    /**
     * Opens /proc/meminfo, whose first line is normally the MemTotal entry in kB, and returns the
     * number on that line as a Double.
     */
    private static Double readTotalMemoryKb() {
        RandomAccessFile reader = null;
        double bytes = (double) QosDefaults.getMinSentinel();
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            // If the file is empty, readLine returns null and matcher throws, which is caught
            // below and leaves the sentinel in place.
            Matcher m = Pattern.compile("(\\d+)").matcher(reader.readLine());
            String value = "";
            // Keeps the last run of digits on the line. For "MemTotal:  3887456 kB" that run is
            // 3887456.
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();
            // A line with no digits leaves value empty, parseDouble throws NumberFormatException,
            // and the sentinel is returned.
            bytes = Double.parseDouble(value);
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, logTag, e.getMessage(), e);
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ie) {
                    LogManager.log(LogLevel.INFO.code, logTag, ie.getMessage(), ie);
                }
            }
        }
        return Double.valueOf(bytes);
    }

    /**
     * Below this many free bytes on the data partition, checkDataStorage reports insufficient
     * space.
     */
    private static final long MIN_STORAGE_BYTES = 20000000;
    /**
     * Ten minutes between real storage checks.
     */
    private static final long STORAGE_CHECK_INTERVAL_MS = 600000;
    /**
     * Shared throttle state. Zero means no check has run yet.
     */
    protected static long lastStorageCheckTime = 0;

    /**
     * Returns false only when a check actually runs and finds less than MIN_STORAGE_BYTES free.
     * Calls skipped by the throttle return true.
     */
    protected static boolean checkDataStorage(boolean fromStart, long currentTime) {
        boolean sufficient = true;
        // Example: with lastStorageCheckTime 1,000,000 and currentTime 1,500,000, the sum
        // 1,600,000 is not exceeded, so nothing is measured and the method returns true.
        if (fromStart || lastStorageCheckTime == 0 || currentTime > lastStorageCheckTime + STORAGE_CHECK_INTERVAL_MS) {
            // The timestamp is updated before measuring, so a check that fails still postpones the
            // next one by a full interval.
            lastStorageCheckTime = currentTime;
            long totalData = (long) -1;
            try {
                totalData = getStorageAvailable(Environment.getDataDirectory().toString());
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, logTag, "Cannot validate sufficient data storage space: " + e.getMessage(), e);
            }
            // -1 means the size could not be read and counts as sufficient. A data path that is
            // not a directory yields 0 from getStorageAvailable and counts as insufficient.
            if (!(totalData == -1 || totalData >= MIN_STORAGE_BYTES)) {
                sufficient = false;
                LogManager.log(LogLevel.WARNING.code, logTag, "Low data storage space to safely run SDK: " + totalData + ", Req:" + MIN_STORAGE_BYTES, null);
            }
        }
        return sufficient;
    }

    /**
     * Returns {rounded total bytes, available bytes}. It adds the data partition, plus
     * non-emulated primary external storage and extra /storage mounts when storage permission is
     * granted.
     */
    static long[] getStorageSizes(Context context) {
        long totalRaw = 0;
        long availRaw = 0;
        long primaryRaw = 0;
        long primaryAvailRaw = 0;
        List<String> secondaryPaths = null;
        try {
            // Each part has its own try block, so a failure in one part leaves the others counted.
            totalRaw = 0 + getStorageTotal(Environment.getDataDirectory().toString());
            availRaw = 0 + getStorageAvailable(Environment.getDataDirectory().toString());
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, logTag, "Internal data storage not accessible: " + e.getMessage(), e);
        }
        if (UtilityFunctions.checkStoragePermission(context)) {
            try {
                secondaryPaths = getExternalStoragePaths();
            } catch (Exception e2) {
                LogManager.log(LogLevel.WARNING.code, logTag, "Accessing proc/mounts failed: " + e2.getMessage(), e2);
            }
            try {
                if (Build.VERSION.SDK_INT >= 21) {
                    // Emulated external storage is backed by the data partition already counted
                    // above, so it is added only when not emulated.
                    if (!Environment.isExternalStorageEmulated()) {
                        primaryRaw = getStorageTotal(Environment.getExternalStorageDirectory().getAbsolutePath());
                        primaryAvailRaw = getStorageAvailable(Environment.getExternalStorageDirectory().getAbsolutePath());
                    }
                } else if (!Environment.getExternalStorageDirectory().getAbsoluteFile().toString().contains("emulated")) {
                    primaryRaw = getStorageTotal(Environment.getExternalStorageDirectory().getAbsolutePath());
                    primaryAvailRaw = getStorageAvailable(Environment.getExternalStorageDirectory().getAbsolutePath());
                }
            } catch (Exception e22) {
                LogManager.log(LogLevel.WARNING.code, logTag, "Getting primary storage size failed: " + e22.getMessage(), e22);
            }
            if (!(secondaryPaths == null || secondaryPaths.size() == 0)) {
                for (String path : secondaryPaths) {
                    // The try is per path, so one unreadable SD card path is skipped while the
                    // others are still summed.
                    try {
                        primaryRaw += getStorageTotal(path);
                        primaryAvailRaw += getStorageAvailable(path);
                    } catch (Exception e222) {
                        LogManager.log(LogLevel.WARNING.code, logTag, "External SD card path not accessible: " + e222.getMessage(), e222);
                    }
                }
            }
        }
        long totalStorage = totalRaw + primaryRaw;
        long availableStorage = availRaw + primaryAvailRaw;
        // A sum of zero means nothing could be measured and is reported as the min sentinel, which
        // roundMemory passes through unchanged.
        if (availableStorage == ((long) 0)) {
            availableStorage = (long) QosDefaults.getMinSentinel();
        }
        if (totalStorage == ((long) 0)) {
            totalStorage = (long) QosDefaults.getMinSentinel();
        }
        return new long[]{roundMemory(totalStorage), availableStorage};
    }

    // Samples /proc/stat twice, 360 ms apart, and returns the busy share of CPU time
    protected static double getCpuUsage() {
        // Once /proc/stat is known to be missing, the call returns the sentinel immediately.
        if (!procStatSupported) {
            return (double) QosDefaults.getMinSentinel();
        }
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile("/proc/stat", "r");
            // The first line reads "cpu user nice system idle iowait irq softirq ...". After
            // splitting on spaces, index 4 is idle and the others are counted as busy.
            String[] toks = reader.readLine().split(" +");
            long idle1 = Long.parseLong(toks[4]);
            // Busy time is user + nice + system + iowait + irq + softirq, so iowait counts as
            // busy.
            long cpu1 = ((((Long.parseLong(toks[1]) + Long.parseLong(toks[2])) + Long.parseLong(toks[3])) + Long.parseLong(toks[5])) + Long.parseLong(toks[6])) + Long.parseLong(toks[7]);
            // Blocks the calling thread for the whole gap between samples.
            Thread.sleep(360);
            reader.seek(0);
            toks = reader.readLine().split(" +");
            reader.close();
            long idle2 = Long.parseLong(toks[4]);
            long cpu2 = ((((Long.parseLong(toks[1]) + Long.parseLong(toks[2])) + Long.parseLong(toks[3])) + Long.parseLong(toks[5])) + Long.parseLong(toks[6])) + Long.parseLong(toks[7]);
            // Example: busy 1000→1090 and idle 3000→3270 give 90 / (4360 − 4000) = 0.25. Identical
            // samples give 0/0 = NaN.
            double cpuUsage = ((double) (cpu2 - cpu1)) / ((double) ((cpu2 + idle2) - (cpu1 + idle1)));
            if (!(cpuUsage < 0.0d || cpuUsage > 1.0d || Double.isNaN(cpuUsage) || Double.isInfinite(cpuUsage))) {
                // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so 0.245 becomes 0.25.
                return BigDecimal.valueOf(cpuUsage).setScale(2, 4).doubleValue();
            }
            return (double) QosDefaults.getMinSentinel();
        } catch (Exception ex) {
            // Only a missing file disables future sampling. Parse errors or interruption just
            // return the sentinel for this call.
            if (ex instanceof FileNotFoundException) {
                procStatSupported = false;
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ie) {
                    LogManager.log(LogLevel.INFO.code, logTag, ie.getMessage(), ie);
                }
            }
            LogManager.log(LogLevel.WARNING.code, logTag, ex.getMessage(), ex);
            return (double) QosDefaults.getMinSentinel();
        }
    }

    /**
     * Lists mount points under /storage from /proc/mounts, excluding the primary external
     * directory, emulated and "self" paths, and duplicates. Returns an empty list if the file does
     * not exist.
     */
    private static List<String> getExternalStoragePaths() throws Exception {
        List<String> mountList = new ArrayList<>();
        File mountFile = new File("/proc/mounts");
        BufferedReader reader = null;
        try {
            if (mountFile.exists()) {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(mountFile), "UTF-8"));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    } else if (line.contains(" /storage/")) {
                        // The second space-separated field of a /proc/mounts line is the mount
                        // point.
                        String path = line.split(" ")[1];
                        if (!(path.equals(Environment.getExternalStorageDirectory().getAbsolutePath()) || path.contains("emulated") || path.contains("self") || mountList.contains(path))) {
                            mountList.add(path);
                        }
                    }
                }
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    LogManager.log(LogLevel.INFO.code, logTag, "Exception while closing BufferedReader.", null);
                }
            }
        }
        return mountList;
    }

    // Rounds to the nearest multiple of MEMORY_ROUNDING; zero and sentinel values pass through
    protected static long roundMemory(long memBytes) {
        if (memBytes == 0) {
            return memBytes;
        }
        if (memBytes == ((long) QosDefaults.getMinSentinel()) || memBytes == ((long) QosDefaults.getHalfMinSentinel())) {
            return memBytes;
        }
        try {
            // Adding half the step before integer division rounds half up. If the step were 1000,
            // 2,499 would become 2,000 and 2,500 would become 3,000.
            return MEMORY_ROUNDING.longValue() * ((memBytes + (MEMORY_ROUNDING.longValue() / 2)) / MEMORY_ROUNDING.longValue());
        } catch (Exception e) {
            return memBytes;
        }
    }

    /**
     * Returns 0 for a path that is not a directory. StatFs can still throw for a directory, and
     * callers catch that.
     */
    private static long getStorageAvailable(String path) {
        long availableBlocks = 0;
        if (new File(path).isDirectory()) {
            StatFs stat = new StatFs(path);
            // The long getters arrived in API 18. Older releases widen each int before
            // multiplying, so the product cannot overflow an int.
            if (Build.VERSION.SDK_INT > 17) {
                availableBlocks = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            } else {
                availableBlocks = ((long) stat.getAvailableBlocks()) * ((long) stat.getBlockSize());
            }
        }
        return availableBlocks;
    }

    private static long getStorageTotal(String path) {
        long blockDevice = 0;
        if (new File(path).isDirectory()) {
            StatFs stat = new StatFs(path);
            if (Build.VERSION.SDK_INT > 17) {
                blockDevice = stat.getBlockCountLong() * stat.getBlockSizeLong();
            } else {
                blockDevice = ((long) stat.getBlockCount()) * ((long) stat.getBlockSize());
            }
        }
        return blockDevice;
    }

    /**
     * Codes: 1 below API 23, 0 when PowerManager is missing or throws, 3 while the device is in
     * idle (doze) mode, 2 otherwise.
     */
    static int getDozeState(Context context) {
        int dozeState = 1;
        if (Build.VERSION.SDK_INT <= 22) {
            return dozeState;
        }
        boolean dozeMode;
        try {
            PowerManager pm = (PowerManager) context.getSystemService("power");
            if (pm == null) {
                return 0;
            }
            dozeMode = pm.isDeviceIdleMode();
            if (dozeMode) {
                return 3;
            }
            return 2;
        } catch (Exception e) {
            dozeState = 0;
            LogManager.log(LogLevel.ERROR.code, logTag, "Ex in getDozeState method", e);
            return dozeState;
        }
    }

    /**
     * Codes: 1 below API 21. From API 21, 0 without PowerManager, 2 in power-save mode, otherwise
     * 1. From API 24 a metered network with background data restricted turns 2 into 4 and anything
     * else into 3. Any exception returns 0.
     */
    static int getNetworkRestrictions(Context context) {
        int networkRestrictions = 1;
        try {
            PowerManager powerManager;
            if (Build.VERSION.SDK_INT >= 21) {
                networkRestrictions = 0;
                powerManager = (PowerManager) context.getSystemService("power");
                if (powerManager != null) {
                    if (powerManager.isPowerSaveMode()) {
                        networkRestrictions = 2;
                    } else {
                        networkRestrictions = 1;
                    }
                }
            }
            if (Build.VERSION.SDK_INT <= 23) {
                return networkRestrictions;
            }
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
            if (connectivityManager == null) {
                return networkRestrictions;
            }
            if (!connectivityManager.isActiveNetworkMetered()) {
                return networkRestrictions;
            }
            // Status 3 is ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED. The other
            // statuses leave the power-save code unchanged.
            int dataRestrictMode = connectivityManager.getRestrictBackgroundStatus();
            if (dataRestrictMode != 3) {
                return networkRestrictions;
            }
            if (networkRestrictions == 2) {
                return 4;
            }
            return 3;
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, logTag, "Ex in getNetworkRestrictions method", e);
            return 0;
        }
    }

    /**
     * Codes: 0 without PowerManager, 1 when the device is interactive, 2 when it is not. From API
     * 23, if this app is flagged inactive by UsageStatsManager, 1 becomes 3 and 2 becomes 4. An
     * exception returns the code reached so far.
     */
    static int getUserInteraction(Context context) {
        int inUse = 0;
        try {
            boolean appInactive;
            PowerManager powerManager = (PowerManager) context.getSystemService("power");
            if (powerManager != null) {
                boolean interactive;
                // isInteractive exists from API 20. Older releases fall back to isScreenOn.
                if (Build.VERSION.SDK_INT > 19) {
                    interactive = powerManager.isInteractive();
                } else {
                    interactive = powerManager.isScreenOn();
                }
                if (interactive) {
                    inUse = 1;
                } else {
                    inUse = 2;
                }
            }
            if (Build.VERSION.SDK_INT <= 22) {
                return inUse;
            }
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService("usagestats");
            if (usageStatsManager == null) {
                return inUse;
            }
            // A 0 (no PowerManager) skips the inactive-app check and is returned unchanged.
            if (inUse == 1) {
                if (usageStatsManager.isAppInactive(context.getPackageName())) {
                    return 3;
                }
                return 1;
            } else if (inUse != 2) {
                return inUse;
            } else {
                appInactive = usageStatsManager.isAppInactive(context.getPackageName());
                if (appInactive) {
                    return 4;
                }
                return 2;
            }
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, logTag, "Ex in getUserInteraction method", e);
            return inUse;
        }
    }

    static Bundle getBatteryInfo(Context context) {
        Bundle batteryInfo = new Bundle();
        try {
            // Registering a null receiver for the sticky BATTERY_CHANGED broadcast returns its
            // last Intent without keeping any registration.
            Intent i = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            if (i == null) {
                // With no sticky Intent the Bundle is returned empty, so callers must handle
                // missing keys.
                return batteryInfo;
            }
            int level = i.getIntExtra("level", QosDefaults.getMinSentinel());
            int scale = i.getIntExtra("scale", QosDefaults.getMinSentinel());
            int charging = i.getIntExtra("status", QosDefaults.getMinSentinel());
            int temperature = i.getIntExtra("temperature", QosDefaults.getMinSentinel());
            // Level is a fraction of scale. For example, level 45 with scale 100 stores 0.45.
            batteryInfo.putDouble(KEY_BATTERY_LEVEL, ((float) level) / ((float) scale));
            // Stored raw from the Intent, which BatteryManager reports in tenths of a degree
            // Celsius.
            batteryInfo.putInt(KEY_BATTERY_TEMPERATURE, temperature);
            // A missing status is treated as 1, BatteryManager's unknown status.
            if (charging == QosDefaults.getMinSentinel()) {
                charging = 1;
            }
            // Maps BatteryManager statuses 1–5 to DeviceBatteryState codes. Any other status is
            // stored as the raw value.
            if (charging == 1) {
                charging = DeviceBatteryState.TUDeviceBatteryStateUnknown.getCode();
            } else if (charging == 2) {
                charging = DeviceBatteryState.TUDeviceBatteryStateCharging.getCode();
            } else if (charging == 3) {
                charging = DeviceBatteryState.TUDeviceBatteryStateDischarging.getCode();
            } else if (charging == 4) {
                charging = DeviceBatteryState.TUDeviceBatteryStateNotCharging.getCode();
            } else if (charging == 5) {
                charging = DeviceBatteryState.TUDeviceBatteryStateFull.getCode();
            }
            batteryInfo.putInt(KEY_BATTERY_STATE, charging);
            return batteryInfo;
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, logTag, "Err retrieving battery level, status & temperature", e);
        }
        return batteryInfo;
    }

    /**
     * Reports whether this package is exempt from battery optimizations: NOT_PERFORMED below API
     * 23, YES or NO from PowerManager, and ERROR when the service is missing or the call throws.
     */
    static int getBatteryOptimization(Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            return NetworkTypes.CheckResult.NOT_PERFORMED.getCode();
        }
        try {
            PowerManager pm = (PowerManager) context.getSystemService("power");
            if (pm == null) {
                return NetworkTypes.CheckResult.ERROR.getCode();
            }
            if (pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
                return NetworkTypes.CheckResult.YES.getCode();
            }
            return NetworkTypes.CheckResult.NO.getCode();
        } catch (Exception e) {
            LogManager.log(LogLevel.ERROR.code, logTag, "Ex in isIgnoringBatteryOptimization method", e);
            return NetworkTypes.CheckResult.ERROR.getCode();
        }
    }
}
