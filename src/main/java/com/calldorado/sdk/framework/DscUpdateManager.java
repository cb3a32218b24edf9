/*
 * Downloads a signed configuration document from a server, checks it, and replaces the locally
 * stored configuration with the document's top-level sections. refreshConfig drives the work.
 * DscDownloader builds the lookup URL and fetches it, then checks the server clock and the expiry
 * and signature headers, and records the expiry and signature in PreferenceStore. The JSON body is
 * then split into one stored entry per top-level key, and a broadcast reports the outcome.
 * startPeriodicUpdates runs a single-thread scheduler that calls refreshConfig only once the
 * stored expiry time has passed. configLock guards the store, refreshLock serialises refreshes,
 * and scheduleLock guards the scheduler.
 */
package com.calldorado.sdk.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class DscUpdateManager {

    private static final String LOG_TAG = "TUDSCUpdateManager";
    static final String EMPTY = "";
    static final String ACTION_CONFIG_REFRESHED = "TU: Configuration_Refreshed";
    static final String EXTRA_UNCHANGED_CONFIGURATION = "TU: UNCHANGED_CONFIGURATION";
    static final String EXTRA_DOWNLOAD_SUCCESS = "TU: DOWNLOAD_DSC_SUCCESS";
    static final String EXTRA_SIGNATURE_FAILURE = "SIGNATURE_FAILURE";

    private Context context;

    private final ConfigStorage configStore;

    private final BroadcastDispatcher broadcaster;
    private DscDownloader downloader;

    /**
     * Period in seconds that startPeriodicUpdates uses when refreshInterval is 0, so with the
     * defaults the expiry check runs every 3600 seconds.
     */
    static long DEFAULT_REFRESH_INTERVAL = 3600;

    private ScheduledExecutorService scheduler = null;
    /**
     * Zero means use the defaults: a non-zero value also switches the first delay from
     * defaultInitialDelay to the initialDelay field.
     */
    private long refreshInterval = 0;
    private static long defaultInitialDelay = 0;
    private long initialDelay = 0;

    private final UpdateMeta updateMeta;

    /**
     * Shared with getConfigValue so that a reader never sees the store between clearAll and the
     * re-inserted sections.
     */
    static final Object configLock = new Object();

    private static final Object refreshLock = new Object();

    private static final Object scheduleLock = new Object();

    DscUpdateManager(Context context) {


        this.context = context;
        this.configStore = new CacheCleaner(context);

        String pkg = PreferenceStore.getDeploymentKey(context);
        downloader = new DscDownloader(pkg, context);
        broadcaster = BroadcastDispatcher.getInstance(this.context);
        // UpdateMeta writes into the same store as the configuration sections, so clearAll in
        // refreshConfig also wipes the update timestamp until saveUpdateTime writes it again.
        updateMeta = new UpdateMeta(configStore);
        stopPeriodicUpdates();
    }

    /**
     * Maps each top-level key to the JSON text of its object value, so {"a":{"x":1},"b":{}} gives
     * a -> {"x":1} and b -> {}. Any failure, including a top-level value that is not an object,
     * yields an empty map instead.
     */
    private Map<String, String> parseConfig(String config) {
        Map<String, String> result = new HashMap<>();

        if(isInvalidConfig(config)) {
            LogManager.log(LogLevel.INFO.code,
                    LOG_TAG,
                    "Invalid DSC configuration. Result is:[" + config + "]",
                    null);
            return result;
        }

        try {
            JSONObject dsc = new JSONObject(config);
            Iterator<String> topLevelKeys = dsc.keys();
            while (topLevelKeys.hasNext()) {
                String topLevelKey = topLevelKeys.next();
                result.put(topLevelKey, dsc.getJSONObject(topLevelKey).toString());
            }
            return result;
        } catch (Exception ex) {
            LogManager.log(LogLevel.WARNING.code,
                    LOG_TAG,
                    "Problem pulling top-level keys out of raw configuration.",
                    ex);
            // Drops entries collected before the failing key, so callers get either every section
            // or none.
            result.clear();
            return result;
        }
    }

    /**
     * Only a cheap shape check: text that starts with "{" can still fail JSONObject parsing, which
     * the catch in parseConfig handles.
     */
    private boolean isInvalidConfig(String config) {

        return  null == config ||
                config.isEmpty() ||
                !config.startsWith("{");
    }

    /**
     * A signature failure is sent with success and unchanged both false, so receivers can tell it
     * apart by the third extra alone.
     */
    private void broadcastRefresh(boolean success, boolean unchanged, boolean invalidSignature) {
        Intent configRefreshed = new Intent(ACTION_CONFIG_REFRESHED);
        configRefreshed.putExtra(EXTRA_UNCHANGED_CONFIGURATION, unchanged);
        configRefreshed.putExtra(EXTRA_DOWNLOAD_SUCCESS, success);
        configRefreshed.putExtra(EXTRA_SIGNATURE_FAILURE, invalidSignature);
        broadcaster.sendBroadcast(configRefreshed);
    }

     /**
      * Values taken from response headers: salt is the raw header text, expiry is its decoded
      * timestamp in seconds, and signature is the header text, or empty when absent.
      */
     protected  final static class DscHeaders {
        String salt;
        String signature;
        Long expiry;

        String getSalt() {
            return salt;
        }

        void setSalt(String sanitizedSalt) {
            this.salt = sanitizedSalt;
        }

        String getSignature() {
            return signature;
        }

        void setSignature(String signature) {
            this.signature = signature;
        }

        Long getExpiry() {
            return expiry;
        }

        void setExpiry(Long expiry) {
            this.expiry = expiry;
        }


    }


    /**
     * Stores the first salt header value as is and decodes it through StringDecoder into the
     * expiry. A null value gives expiry 0, which downloadConfig then sees as already past. A
     * missing Signature header passes the empty string on to verification.
     */
    private static DscHeaders parseHeaders(final Map<String, List<String>> headers) throws UnsupportedEncodingException {
        DscHeaders parsedHeaders = new DscHeaders();

        String uexpiry = headers.get("uTimeSecondsSalt").get(0);
        parsedHeaders.setSalt(uexpiry);
        if(uexpiry != null) {
            parsedHeaders.setExpiry(Long.valueOf(StringDecoder.decodeTimestamp(uexpiry)));
        } else {
            parsedHeaders.setExpiry(0L);
        }

        String signatureB64 = "";
        if (headers.containsKey("Signature")) {
            signatureB64 = headers.get("Signature").get(0);
        }

        parsedHeaders.setSignature(signatureB64);

        return parsedHeaders;
    }

    /**
     * Waits on configLock, so a read during a refresh returns the new value instead of a cleared
     * one.
     */
    String getConfigValue(String key) {
        String result;
        synchronized (configLock) {
            result = configStore.getValue(key);
        }
        return result;
    }

    /**
     * Failures are always broadcast, whatever the broadcast flag says. A signature failure sends
     * (false,false,true) and any other download failure sends (false,false,false). An empty parse
     * returns silently and keeps the old sections. Only the success broadcast depends on the flag.
     */
    void refreshConfig(boolean broadcast) {
        synchronized (refreshLock) {
            final boolean unchanged;

            // Read before downloading, because a successful download overwrites
            // LastSuccessfulDSCSignature. Comparing the values before and after shows whether the
            // server sent the same signed document.
            String priorSignature = getLastSignature();
            // Recreates the downloader lazily. Without a context the refresh ends with no download
            // and no broadcast.
            if (downloader == null) {
                if(context == null) {
                    return;
                }
                String pkg = PreferenceStore.getDeploymentKey(context);
                 downloader = new DscDownloader(pkg, context);
            }
            final DownloadResult downloaded = downloader.downloadConfig();
            if (downloaded.signatureFailed) {
                broadcastRefresh(false, false, true);
                return;
            }
            if (!downloaded.success || downloaded.config == null) {
                broadcastRefresh(false, false, false);
                LogManager.log(LogLevel.INFO.code, LOG_TAG, "Refresh configuration did not replace local, due to no configuration downloaded.", null);
                return;
            }

            Map<String, String> parsed = parseConfig(downloaded.config);

            // By this point the downloader has already stored the new expiry and signature, but
            // the stored sections stay as they were.
            if (parsed.isEmpty()) {
                return;
            }


            // Clearing and inserting under one lock leaves the store holding exactly the new
            // sections plus the update timestamp.
            synchronized (configLock) {
             configStore.clearAll();
            updateMeta.saveUpdateTime();

            for (Map.Entry<String, String> entry : parsed.entrySet()) {
                String configKey = entry.getKey();
                String configValue = entry.getValue();
                configStore.putValue(configKey, configValue);
            }
            }

             // The hash is taken over the raw downloaded text, not over the parsed sections.
             PreferenceStore.saveConfigHash(context,(UtilityFunctions.hashString(downloaded.config)));

            String resultSignature = getLastSignature();
            // True only when a signature existed before and the new one equals it. A first
            // download therefore always reports changed.
            unchanged = resultSignature != null && resultSignature.equals(priorSignature);

            if (broadcast) {
                broadcastRefresh(true, unchanged, false);
            }
        }
    }

    /**
     * Does nothing while a live scheduler exists. With refreshInterval 0, the first tick runs
     * after defaultInitialDelay (0) and then every 3600 s. With refreshInterval 600 and
     * initialDelay 30, it runs at 30 s and then every 600 s.
     */
    void startPeriodicUpdates() {
        synchronized (scheduleLock) {
            try {
                if(!isScheduled()) {

                    Runnable esTimerRunnable = new Runnable() {
                        @Override
                        public void run() {
                            LogManager.log(LogLevel.INFO.code,
                                    LOG_TAG,
                                    "Expiry Time: " + getExpiryTime(), null);
                            // Ticks before the stored expiry do nothing. Because a missing expiry
                            // reads as epoch 0, the first tick on a fresh install always
                            // refreshes.
                            if (new Date().after(getExpiryTime())) {
                                refreshConfig(true);
                            }
                        }
                    };


                    // A new pool is created each time, since a pool that stopPeriodicUpdates has
                    // shut down cannot be reused.
                    scheduler = Executors.newScheduledThreadPool(1);


                    long threadPeriod;

                    final long initialDelay;
                    if (getRefreshInterval() == 0) {
                        threadPeriod = DEFAULT_REFRESH_INTERVAL;

                            initialDelay = defaultInitialDelay;
                    } else {
                        threadPeriod = getRefreshInterval();

                            initialDelay = getInitialDelay();
                    }

                    if (scheduler != null && !scheduler.isShutdown()) {

                        scheduler.scheduleAtFixedRate(esTimerRunnable, initialDelay, threadPeriod, TimeUnit.SECONDS);
                    }
                }
            } catch (RejectedExecutionException ex) {
                LogManager.log(LogLevel.WARNING.code,
                        LOG_TAG,
                        "Error while scheduling Runnable in esTimer.",
                        ex);
            } catch (Exception e) {
                LogManager.log(LogLevel.ERROR.code,
                        LOG_TAG,
                        "Error while starting DSC periodic updater.",
                        e);
            }
        }
    }


    long getRefreshInterval() {
        return refreshInterval;
    }

    /**
     * Takes effect only at the next startPeriodicUpdates, because the running schedule keeps the
     * period it captured.
     */
    void setRefreshInterval(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }


    long getInitialDelay() {
        return initialDelay;
    }

     void setInitialDelay(long initialDelay) {
        this.initialDelay = initialDelay;
    }


    /**
     * shutdownNow also interrupts a tick in progress. Afterwards isScheduled is false, so
     * startPeriodicUpdates will build a new scheduler.
     */
    void stopPeriodicUpdates() {
        synchronized(scheduleLock) {
            if(isScheduled()) {
                scheduler.shutdownNow();
            }
        }
    }

    boolean isScheduled() {
        return scheduler != null && !scheduler.isShutdown();
    }

    /**
     * Epoch 0 when no replacement has happened yet or after resetUpdateTime.
     */
    Date getLastUpdateTime() {
        return updateMeta.getLastUpdate();
    }



    void resetUpdateTime() {
        updateMeta.clearUpdateTime();
    }

     String getLastSignature() {
        return PreferenceStore.getString(context, "LastSuccessfulDSCSignature");
    }

    /**
     * downloadConfig stores the expiry in seconds, so it is scaled to milliseconds here: "1000"
     * becomes new Date(1000000). A missing value gives epoch 0, which is always in the past.
     */
    Date getExpiryTime() {
        String expiryStr = PreferenceStore.getString(context, "LastDSCExpiryTime");
        if(expiryStr == null) {
            return new Date(0);
        }
        long val = Long.parseLong(expiryStr);
        val *= 1000;
        return new Date(val);
    }

    /**
     * Keeps the last replacement time as a millisecond string under META_KEY. After a reset it
     * holds "0", which reads back as epoch 0, the same as a missing value.
     */
    private static class UpdateMeta {
        private final static String META_KEY = "updateManagerMeta";
        private final ConfigStorage configStore;

        UpdateMeta(ConfigStorage configStore) {
            this.configStore = configStore;
        }

        private Date getLastUpdate() {
            String lastUpdate = configStore.getValue(META_KEY);
            if(lastUpdate == null || lastUpdate.isEmpty()) {
                return new Date(0);
            }
            // Stored by saveUpdateTime in milliseconds, so the value goes to Date without scaling,
            // unlike getExpiryTime.
            long ts = Long.parseLong(lastUpdate);
            return new Date(ts);
        }

        private void saveUpdateTime() {
            String now = Long.toString(System.currentTimeMillis());
            configStore.putValue(META_KEY, now);
        }

        private void clearUpdateTime() {
            String reset = Long.toString(0);
            configStore.putValue(META_KEY, reset);
        }

    }

    private static class DscDownloader {

        private static final int ONE_DAY_SECONDS = 86400;


        private final String token;
        private final Context context;

        private HttpDownloader httpFetcher = HttpDownloader.getInstance();

        /**
         * The deployment key passed in becomes the token that is sent in the URL and used for
         * signature verification.
         */
        DscDownloader(String packageName, Context context) {
            this.token = packageName;
            this.context = context;
        }

        /**
         * Locale.ENGLISH keeps the %d fields as ASCII digits whatever the device locale is. A
         * malformed URL is logged and returns null.
         */
        private URL buildConfigUrl()  {

            final String configLookupUrl = String.format(Locale.ENGLISH,
                    "%s?token=%s&credentialVersion=%d&algorithmVersion=%d&os=%s&osVersion=%s&sdkVersion=%s&apiVersion=%d",
                    QosDefaults.getConfigLookupUrl(),
                    token,
                    3,
                    1,
                    "android",
                    Build.VERSION.RELEASE,
                    DatabaseConfig.getSdkVersion(),
                    Build.VERSION.SDK_INT);

            try {
                return new URL(configLookupUrl);
            } catch (Exception ex) {
                LogManager.log(LogLevel.WARNING.code, LOG_TAG, ex.getMessage(), ex);
                return null;
            }
        }



        /**
         * Checks run in this order: no response, clock difference, expiry, response code, then
         * signature. Each failure returns before the later checks. Any exception becomes a plain
         * failure with no signature flag.
         */
        DownloadResult downloadConfig() {

            try {

                URL url = buildConfigUrl();

                /* Get configuration from servers*/
                if (httpFetcher == null) {
                    if(context == null) {
                        return new DownloadResult(false, null, false);
                    }
                    httpFetcher = HttpDownloader.getInstance();
                }

                HttpResponse response = httpFetcher.fetch(url);

                if (response == null) {
                    LogManager.log(LogLevel.INFO.code, LOG_TAG, "Downloading DSC config failed #1.", null);
                    return new DownloadResult(false, null, false);
                }
                String downloadedConfig = response.getBodyString();
                DscHeaders parsedHeaders = parseHeaders(response.getHeaders());
                long expiry = parsedHeaders.getExpiry();
                long now = System.currentTimeMillis() / 1000;
                // Both values are in seconds: with expiry 1000 and now 1200, earlier is true and
                // the result is a plain failure after the warning log.
                final boolean earlier = expiry < now;

                // The device clock must be close to the server's time
                final boolean withinTimeDelta = Math.abs(now - response.getServerTime()) < FrameworkState.getConfig().timeTolerance;

                // With a tolerance of 300 and a clock difference of 400, the response is rejected
                // and NatManager.stopNat is called before returning.
                if (!withinTimeDelta) {
                    LogManager.log(LogLevel.WARNING.code, LOG_TAG, "Time Server Validation failed", null);
                    NatManager.stopNat(false, true, false, false);
                    return new DownloadResult(false, null, false);
                }

                if (!earlier) {

                    final String salt = parsedHeaders.getSalt();
                    final String signature = parsedHeaders.getSignature();

                    // Codes of 400 and above return failure before any signature check, so they
                    // never set signatureFailed.
                    if (response.getResponseCode() < 400) {


                        if (CertificateVerifier.verifyConfig(token, downloadedConfig, salt, signature)) {
                            // Written only after verification, so the stored expiry and signature
                            // always describe the last accepted document that getExpiryTime and
                            // refreshConfig read.
                            PreferenceStore.putString(context, "LastDSCExpiryTime", String.valueOf(expiry));
                            PreferenceStore.putString(context, "LastSuccessfulDSCSignature", signature);
                            return new DownloadResult(false, downloadedConfig, true);
                        } else {
                            LogManager.log(LogLevel.INFO.code, LOG_TAG, "Downloaded DSC failed security check.", null);
                            return new DownloadResult(true, null, false);
                        }
                    } else {
                        LogManager.log(LogLevel.INFO.code, LOG_TAG, "Deployment Configuration Not Available.", null);
                        return new DownloadResult(false, null, false);
                    }
                }

                if (earlier) {
                    LogManager.log(LogLevel.WARNING.code, LOG_TAG, "DSC Download Timestamp Expired", null);
                } else {
                    LogManager.log(LogLevel.WARNING.code, LOG_TAG, "DSC Download Check Delta Timestamp Error", null);
                }
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, LOG_TAG, "DSC Download Check  Error: " + e.getMessage(),e);
                return new DownloadResult(false, null, false);
            }
            return new DownloadResult(false, null, false);
        }

    }

    /**
     * Three states occur: (true, null, false) for a rejected signature, (false, config, true) for
     * an accepted document, and (false, null, false) for every other failure.
     */
    private static class DownloadResult {

        private final boolean signatureFailed;
        private final String config;
        private final boolean success;

        DownloadResult(boolean signatureCheck, String downloadedConfig, boolean downloadSuccess) {
            signatureFailed = signatureCheck;
            config = downloadedConfig;
            success = downloadSuccess;
        }

    }
}
