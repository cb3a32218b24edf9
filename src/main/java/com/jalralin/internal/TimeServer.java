/*
 * Supplies a corrected wall-clock time. A successful NTP or GPS sync records a reference time
 * together with the elapsed-since-boot clock, and the current time is that reference plus the time
 * elapsed since; with no sync it falls back to the device clock. NTP queries run as background
 * tasks on a shared executor, started at construction and again through refreshIfStale. The static
 * getters reach the instance through InsightCore.
 */
package com.jalralin.internal;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.jalralin.InsightCore;

public class TimeServer {

    private static final String LOG_TAG = "nu";

    private static final boolean DEBUG = false;

    private static final String NTP_SERVER = "0.de.pool.ntp.org";
    /**
     * Eight hours, or 28,800,000 ms, after which an NTP reference counts as stale.
     */
    private static final long SYNC_INTERVAL_MILLIS = 1000 * 60 * 60 * 8;

    private static final int SOCKET_TIMEOUT_MILLIS = 10000;
    private static final int RETRY_INTERVAL_MILLIS = 30000;

    private NtpClient ntpClient;

    /**
     * Set when a task starts and cleared when it ends; refreshIfStale starts no new task while it
     * is set.
     */
    private boolean syncing = false;

    private volatile boolean ntpSynced = false;
    private boolean gpsSynced = false;

    /**
     * Starts at 0, so the first retry wait counts from boot.
     */
    private long lastFailureElapsedMillis;

    /**
     * Volatile because the background task writes these values and callers on other threads read
     * them; -1 means no NTP sync yet.
     */
    private volatile long lastNtpSyncElapsedMillis = -1;
    private volatile long ntpTimeMillis = -1;

    private long lastGpsSyncElapsedMillis = -1;
    private long gpsTimeMillis = -1;

    public TimeServer() {
        ntpClient = new NtpClient(InsightCore.getInsightConfig().getNtpPort());
        if (InsightCore.getInsightConfig().isTimeServerSyncEnabled()) {
            new SyncTask().executeOnExecutor(ThreadPools.getInstance().getExecutor());
        }
    }

    private class SyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            syncing = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (ntpClient.queryServer(InsightCore.getInsightConfig().getNtpServer(NTP_SERVER), SOCKET_TIMEOUT_MILLIS)) {
                    long offsetMillis = ntpClient.getOffsetMillis();

                    // only accept the ntp time if it is plausible (between 2016-03-21 and 2079-11-30)
                    if (offsetMillis > 1458564533202L && offsetMillis < 3468524400000L) {
                        // Both values are written before ntpSynced, so a reader that sees
                        // ntpSynced true also sees them.
                        lastNtpSyncElapsedMillis = SystemClock.elapsedRealtime();
                        ntpTimeMillis = offsetMillis;
                        ntpSynced = true;
                    } else {
                        lastFailureElapsedMillis = SystemClock.elapsedRealtime();
                    }

                } else {
                    Log.v(LOG_TAG, "Syncing TimeServer failed");
                    lastFailureElapsedMillis = SystemClock.elapsedRealtime();
                }
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            syncing = false;
        }
    }

    private TimeInfo buildTimeInfo() {
        long currentTimeMillis;

        TimeInfo timeInfo = new TimeInfo();
        timeInfo.IsSynced = ntpSynced || gpsSynced;

        // GPS wins only when its sync is newer than the last NTP sync; before any NTP sync the NTP
        // stamp is -1, so any GPS sync wins.
        if (gpsSynced && lastGpsSyncElapsedMillis > lastNtpSyncElapsedMillis) {
            currentTimeMillis = gpsTimeMillis + (SystemClock.elapsedRealtime() - lastGpsSyncElapsedMillis);

            timeInfo.DeviceDriftMillis = System.currentTimeMillis() - currentTimeMillis;
            timeInfo.MillisSinceLastSync = currentTimeMillis - gpsTimeMillis;
            timeInfo.TimeSource = TimeSource.GPS;

            if (SystemClock.elapsedRealtime() - lastNtpSyncElapsedMillis > SYNC_INTERVAL_MILLIS) {
                refreshIfStale();
            }

        } else if (ntpSynced) {
            if (SystemClock.elapsedRealtime() - lastNtpSyncElapsedMillis > SYNC_INTERVAL_MILLIS) {
                refreshIfStale();
            }

            // For example, an ntpTimeMillis of 1,000,000 taken at elapsed 5,000 and read at
            // elapsed 8,000 gives 1,003,000. A device clock of 1,003,250 then means a drift of 250
            // and 3,000 since the last sync.
            currentTimeMillis = ntpTimeMillis + (SystemClock.elapsedRealtime() - lastNtpSyncElapsedMillis);

            timeInfo.DeviceDriftMillis = System.currentTimeMillis() - currentTimeMillis;
            timeInfo.MillisSinceLastSync = currentTimeMillis - ntpTimeMillis;
            timeInfo.TimeSource = TimeSource.NTP;

        } else {
            // Drift and time since sync are not set in this branch.
            refreshIfStale();

            currentTimeMillis = System.currentTimeMillis();

            timeInfo.TimeSource = TimeSource.Device;
        }

        timeInfo.setMillis(currentTimeMillis);

        return timeInfo;
    }

    /**
     * Picks the time source by the same rules as buildTimeInfo and can start a refresh the same
     * way, but returns only the time.
     */
    private long getCurrentTimeMillis() {
        long currentTimeMillis;

        if (gpsSynced && lastGpsSyncElapsedMillis > lastNtpSyncElapsedMillis) {
            if (SystemClock.elapsedRealtime() - lastNtpSyncElapsedMillis > SYNC_INTERVAL_MILLIS) {
                refreshIfStale();
            }
            currentTimeMillis = gpsTimeMillis + (SystemClock.elapsedRealtime() - lastGpsSyncElapsedMillis);

        } else if (ntpSynced) {
            if (SystemClock.elapsedRealtime() - lastNtpSyncElapsedMillis > SYNC_INTERVAL_MILLIS) {
                refreshIfStale();
            }
            currentTimeMillis = ntpTimeMillis + (SystemClock.elapsedRealtime() - lastNtpSyncElapsedMillis);

        } else {
            refreshIfStale();
            currentTimeMillis = System.currentTimeMillis();
        }

        return currentTimeMillis;
    }

    /**
     * Callers decide staleness; this only refuses a new task when sync is disabled, while one is
     * running, or within 30 s of the last failure.
     */
    private void refreshIfStale() {
        if (InsightCore.getInsightConfig().isTimeServerSyncEnabled() &&
                !syncing &&
                (SystemClock.elapsedRealtime() - lastFailureElapsedMillis > RETRY_INTERVAL_MILLIS)) {
            new SyncTask().executeOnExecutor(ThreadPools.getInstance().getExecutor());
        }
    }

    public static TimeInfo getTimeInfo() {
        return InsightCore.getTimeServer().buildTimeInfo();
    }

    public static long getCurrentTime() {
        return InsightCore.getTimeServer().getCurrentTimeMillis();
    }

    /**
     * Makes GPS the time source until a later NTP sync takes over.
     */
    public void setGpsTime(long gpsTimeMillis) {
        this.gpsTimeMillis = gpsTimeMillis;
        this.lastGpsSyncElapsedMillis = SystemClock.elapsedRealtime();
        this.gpsSynced = true;
    }
}
