/*
 * Tracks monthly data usage in PreferenceStore and decides whether a test fits in what is left of
 * a limit. Each check first restarts its period if the stored start time is too old. It then
 * estimates the test's bytes from packet counts, payload sizes and fixed header sizes, and calls
 * tryConsume, which compares the estimate with the remaining quota and may add it to the stored
 * usage. Usage and start times are stored as decimal strings under fixed keys, and releaseUsage
 * lowers a usage key by a given amount.
 */
package com.calldorado.sdk.framework;

import android.content.Context;

class QuotaManager {

    // Size
    private static final int IP_HEADER_SIZE = 20;
    private static final int UDP_HEADER_SIZE = 8;
    private static final int ICMP_HEADER_SIZE = 8;
    private static final int TCP_HEADER_SIZE = 20;
    private static final int MTU = 1500;

    // Time
    static long MONTHLY_PERIOD_MS = 2592000000L;

    // sync
    private static final Object quotaLock = new Object();

    static boolean checkTotalQuota(Context context, int numberOfServerResponseTestPackets, int serverResponseTestPacketSize,
                                   long totalDownloadTestSize, long totalUploadTestSize, boolean isICMPEnabled, int pingCount, int pingSize,
                                   boolean isTracerouteEnabled, int traceroutePingCount, int maxTTL, boolean consume, boolean mobile) {
        // Mobile and Wi-Fi usage use separate keys and are checked against the cell or Wi-Fi limit
        // from the current config; both share the one start-time key reset below, which zeroes
        // both keys together.
        final String currentMonthlyUsageKey = (mobile) ? "CurrentMonthlyCellUsage" : "w_limit_0";
        final long monthlyLimit = (mobile) ? FrameworkState.getConfig().cellMonthlyQuota : FrameworkState.getConfig().wifiMonthlyQuota;
        resetPeriodIfExpired(context, "MonthlyCellQuotaStartTime");

        // With consume false the check only reports whether the estimate fits and leaves the
        // stored usage unchanged.
        return tryConsume(context, estimateTotalBytes(numberOfServerResponseTestPackets, serverResponseTestPacketSize,
                totalDownloadTestSize, totalUploadTestSize, isICMPEnabled, pingCount, pingSize, isTracerouteEnabled,
                traceroutePingCount, maxTTL), consume, monthlyLimit, currentMonthlyUsageKey);
    }

    static boolean checkPingQuota(Context context, int numberOfServerResponseTestPackets, int serverResponseTestPacketSize, boolean isICMPEnabled,
                                  int pingCount, int pingSize, boolean isTracerouteEnabled, int traceroutePingCount, int maxTTL, boolean mobile) {
        final String currentMonthlyUsageKey = (mobile) ? "CurrentMonthlyCellUsage" : "w_limit_0";
        final long monthlyLimit = (mobile) ? FrameworkState.getConfig().cellMonthlyQuota : FrameworkState.getConfig().wifiMonthlyQuota;
        resetPeriodIfExpired(context, "MonthlyCellQuotaStartTime");

        // Same estimate as estimateTotalBytes without the download and upload part, and unlike
        // checkTotalQuota it always consumes the estimate when it fits.
        long bytes = estimateResponseBytes(numberOfServerResponseTestPackets, serverResponseTestPacketSize);
        if (isICMPEnabled) {
            bytes += estimatePingBytes(pingCount, pingSize);
        }
        if (isICMPEnabled && isTracerouteEnabled) {
            bytes += estimateTraceBytes(traceroutePingCount, pingSize, maxTTL);
        }

        return tryConsume(context, bytes, true, monthlyLimit, currentMonthlyUsageKey);
    }

    static boolean checkVideoQuota(Context context, long videoSize, long videoMonthlyUsageLimitBytes, String monthlyUsageVideoKey, boolean consume) {
        // Video usage has its own start-time key, whose reset zeroes the two video usage keys; the
        // caller supplies both the limit and the usage key to charge.
        resetPeriodIfExpired(context, "MonthlyCellQuotaVidStartTime");
        return tryConsume(context, videoSize, consume, videoMonthlyUsageLimitBytes, monthlyUsageVideoKey);
    }

    // ----- Shared preferences helper functions -----

    static long getStartTime(Context context, String key) {
        long startTime;
        // A missing start time is stored as now, so the first call for a key opens a new period
        // and returns the current time.
        String string = PreferenceStore.getString(context, key);
        startTime = System.currentTimeMillis();
        if(string != null){
            startTime = Long.parseLong(string);
        }else{
            PreferenceStore.putString(context, key, String.valueOf(startTime));
        }
        return startTime;
    }

    private static void updateStartTime(Context context, String key) {
        PreferenceStore.putString(context, key, String.valueOf(System.currentTimeMillis()));
    }

    private static boolean resetPeriodIfExpired(Context context, String key) {
        long startTime = getStartTime(context, key);
        // MONTHLY_PERIOD_MS is 2592000000 ms, that is 30 days; once that much time has passed
        // since the stored start, the start moves to now and the usage keys tied to this start key
        // are zeroed.
        if (System.currentTimeMillis() - startTime >= MONTHLY_PERIOD_MS) {
            updateStartTime(context, key);
            resetUsage(context, key);
            return true;
        }
        return false;
    }

    private static long getUsage(Context context, String key) {
        String usage = PreferenceStore.getString(context, key);
        // A missing usage entry is created as 0, so later reads and additions always parse a
        // number.
        if (usage == null) {
            usage = "0";
            PreferenceStore.putString(context, key, usage);
        }
        return Long.parseLong(usage);
    }

    private static boolean tryConsume(Context context, long bytes, boolean consume, long monthlyUsageQuotaLimit, String monthlyUsageQuotaPrefKey) {
        // Holding quotaLock across the remaining-quota check and addUsage keeps two callers from
        // both passing on the same leftover. Example: limit 1000, usage 400 and a request of 600
        // leave exactly 600, which passes and raises usage to 1000.
        synchronized (quotaLock) {

            if (getRemainingQuota(context, monthlyUsageQuotaLimit, monthlyUsageQuotaPrefKey) >= bytes) {
                if (consume) addUsage(context, bytes, monthlyUsageQuotaPrefKey);
                return true;
            }
            return false;
        }
    }

    static void releaseUsage(Context context, long bytes, String monthlyUsageQuotazs) {
        synchronized (quotaLock) {
            PreferenceStore.putString(context, monthlyUsageQuotazs, String.valueOf(getUsage(context, monthlyUsageQuotazs) - bytes));
        }
    }

    static long getRemainingQuota(Context context, long monthlyUsageQuotazs, String monthlyUsageQuotaPrefKey) {
        // Remaining quota is the limit minus the stored usage; once usage passes the limit it is
        // negative and any request fails.
        return monthlyUsageQuotazs - getUsage(context, monthlyUsageQuotaPrefKey);
    }

    private static void addUsage(Context context, long bytes, String key) {
        PreferenceStore.putString(context, key, String.valueOf(getUsage(context, key) + (bytes)));
    }

    private static void resetUsage(Context context, String key) {
        // Only the two known start-time keys clear usage; any other key clears nothing.
        if ("MonthlyCellQuotaStartTime".equals(key)) {
            PreferenceStore.putString(context, "CurrentMonthlyCellUsage", "0");
            PreferenceStore.putString(context, "w_limit_0", "0");
        } else if ("MonthlyCellQuotaVidStartTime".equals(key)) {
            PreferenceStore.putString(context, "CurrentMonthlyCellUsageVIDEO", "0");
            PreferenceStore.putString(context, "w_limit_1", "0");
        }
    }

    // ----- Usage calculation functions -----

    protected static long estimateTotalBytes(int numberOfServerResponseTestPackets, int serverResponseTestPacketSize,
                                             long totalDownloadTestSize, long totalUploadTestSize, boolean isICMPEnabled, int pingCount, int pingSize,
                                             boolean isTracerouteEnabled, int traceroutePingCount, int maxTTL) {

        long bytes = estimateResponseBytes(numberOfServerResponseTestPackets, serverResponseTestPacketSize)
                + estimateTransferBytes(totalDownloadTestSize, totalUploadTestSize);

        if (isICMPEnabled) {
            bytes += estimatePingBytes(pingCount, pingSize);
        }

        if (isICMPEnabled && isTracerouteEnabled) {
            bytes += estimateTraceBytes(traceroutePingCount, pingSize, maxTTL);
        }

        return bytes;
    }

    private static long estimateResponseBytes(int numberOfServerResponseTestPackets, int serverResponseTestPacketSize) {
        long headersize = IP_HEADER_SIZE + UDP_HEADER_SIZE;
        // Each response packet carries a 20-byte IP and an 8-byte UDP header, so 10 packets of 100
        // bytes count as 10 × 128 = 1280.
        return numberOfServerResponseTestPackets * (serverResponseTestPacketSize + headersize);
    }

    private static long estimatePingBytes(int pingCount, int pingSize) {
        // Requests count IP and ICMP headers while replies count only the ICMP header; 4 pings of
        // 56 bytes give 4 × 84 + 4 × 64 = 592.
        long requestBytes = pingCount * (pingSize + IP_HEADER_SIZE + ICMP_HEADER_SIZE);
        long replyBytes = pingCount * (pingSize + ICMP_HEADER_SIZE);
        return requestBytes + replyBytes;
    }

    private static long estimateTraceBytes(int traceroutePingCount, int pingSize, int maxTTL) {
        // Every hop up to maxTTL is charged a full ping run, so maxTTL 30 costs 30 times
        // estimatePingBytes.
        return maxTTL * estimatePingBytes(traceroutePingCount, pingSize);
    }

    private static long estimateTransferBytes(long totalDownloadTestSize, long totalUploadTestSize) {
        return estimateFileBytes(totalDownloadTestSize) + estimateFileBytes(totalUploadTestSize);
    }

    private static long estimateFileBytes(long totalFileSize) {
        // A zero size returns 0 before the division below, which would otherwise divide by zero.
        if (totalFileSize == 0) return totalFileSize;

        long headersize = IP_HEADER_SIZE + TCP_HEADER_SIZE;

        long segmentSize = MTU;
        // A file of up to one MTU uses its own size as the segment size, so 1000 bytes give 2 data
        // segments plus 3 setup and teardown segments, 5 × 1040 = 5200 bytes.
        if (totalFileSize <= MTU) {
            segmentSize = totalFileSize;
        } // Else, choose the max (MTU)

        // One segment is added even when the size divides evenly: 3000 bytes give 1 + 2 = 3 data
        // segments and 6 × 1540 = 9240 bytes in all.
        long dataSegmentsCount = 1 + (totalFileSize / segmentSize);

        long setupSegmentsCount = 1;
        long teardownSegmentsCount = 2;

        long setupTeardownSegmentsCount = setupSegmentsCount + teardownSegmentsCount;

        // Every segment is counted at full segment size plus headers
        return (dataSegmentsCount + setupTeardownSegmentsCount) * (segmentSize + headersize);
    }
}
