/*
 * Buffers log records in memory, appends them to a log file on a background executor, and packs
 * the log file and a device info file into a zip that is uploaded and then cleared. logMessage
 * formats each record as nine pipe-separated fields and hands the buffered entries to a
 * WriteLogsTask on errors, on immediate levels or once the tracked size passes 512KB; that task
 * may call exportIfNeeded, which queues an ExportTask running uploadNow, while handlePending
 * queues an UploadTask instead. Both upload paths go through performUpload, which uploads an
 * existing zip or builds one with zipLogsForUpload, and success resets the directory before setUp
 * recreates the info file. exportInProgress, failedUploadCount and exportEnabled are shared across
 * threads, and after maxAttempts failures canExport turns export off until a one-hour Timer turns
 * it back on. Nothing is written until setUp has set initialized.
 */
package com.calldorado.sdk.framework;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logger implementation providing archiving functions and extra context.
 */
final class ArchivingLogger extends AbstractLogger {


    /**
     * The constant DEBUG.
     */
    static final boolean DEBUG = false;
    /**
     * The Log tag.
     */
    private static final String LOG_TAG = "TULoggerImpl";
    /**
     * Above this directory size setUp sets sizeLimitReached and WriteLogsTask stops appending;
     * 1024 * 1024 = 1,048,576 bytes.
     */
    private static final long MAX_LOG_BYTES = 1024 * 1024;// 1MB
    /**
     * At or above this tracked size every logMessage call schedules a write with exportAfterWrite
     * true; 512 * 1024 = 524,288 bytes.
     */
    private static final long FLUSH_THRESHOLD_BYTES = 512 * 1024;// 512KB
    /**
     * Fields are timestamp, level, message, stacktrace, label, latitude, longitude, altitude and
     * app state; readMessages reads them back by position, so this order and its indexes must
     * change together.
     */
    private static final String LOG_FORMAT = "%1$s|%2$s|%3$s|%4$s|%5$s|%6$s|%7$s|%8$s|%9$s";

    /**
     * Set by queueExport so the static ExportTask knows which logger to call uploadNow on; null
     * until the first export is queued.
     */
    private static AbstractLogger activeInstance;

    // One lock per operation
    private static final Object INIT_LOCK = new Object();
    private static final Object RESET_LOCK = new Object();
    private static final Object PENDING_LOCK = new Object();
    private static final Object UPLOAD_LOCK = new Object();
    private static final Object EXPORT_LOCK = new Object();
    private static final Object WRITE_LOCK = new Object();
    /**
     * Each operation has its own lock, so holding one does not exclude the others; logMessage
     * under WRITE_LOCK can run while resetLogs under RESET_LOCK deletes files.
     */
    private static final Object ARCHIVE_LOCK = new Object();




    private final LogStorageConfig config;
    private LogRingBuffer buffer = null;
    /**
     * Volatile because background tasks set and clear it while caller threads read it.
     */
    private volatile boolean exportInProgress = false;
    /**
     * Estimate: refreshLogSize sets it from the directory size on disk, then WriteLogsTask adds
     * the character length plus one for each entry it appends.
     */
    private long currentLogSize;
    /**
     * Once true, WriteLogsTask drops entries; only setUp, through updateSizeFlag, can clear it.
     */
    private boolean sizeLimitReached;
    /**
     * True only after setUp finishes; resetLogs clears it while deleting files, so logMessage
     * drops records in that window.
     */
    private volatile boolean initialized = false;
    private Timer resetTimer;
    /**
     * 1000 * 60 * 60 = 3,600,000 ms, the delay before ResetTimerTask re-enables export.
     */
    private long resetIntervalMillis = (1000 * 60) * 60;
    private int maxAttempts = 3;
    private boolean exportEnabled = true;
    /**
     * Mirrored in the "GetHasErrorInLogs" preference so it survives a restart; resetLogs with
     * keepConfig archives the log file only when it is true.
     */
    private boolean hasErrorInLogs = false;
    /**
     * Kept only in memory, so a new instance starts with zero failures.
     */
    private int failedUploadCount = 0;
    /**
     * Only constructor for the class.
     *
     * @param initWith LogStorageConfig
     */
    ArchivingLogger(LogStorageConfig initWith) {
        config = initWith;
        buffer = new LogRingBuffer();
        // Must run before resetLogs(true, true), which reads this flag to decide whether to
        // archive.
        loadErrorFlag();
        setUp();
        // With keepConfig true this returns at once unless the stored device id differs from the
        // current one; then error logs are zipped, zips are kept and other files are deleted.
        resetLogs(true, true);
    }

    private boolean isDeviceIdMismatched() {

        try {
            // A missing or unreadable info file yields null and counts as a match, so it never
            // triggers a reset.
            JSONObject infoObj = this.readInfoFile();

            if(infoObj == null){
                return false;
            }

            // getString throws when the key is absent; the catch then also reports a match.
            String deviceId = infoObj.getString("deviceId");
            String currentDeviceId = DataSender.getUid(config.getContext());

            return !deviceId.equals(currentDeviceId);
        }catch (Exception ex){
            log(LogLevel.WARNING.code, LOG_TAG, "There was an issue initializing logger#1.");
            logException(ex);
            return false;
        }
    }

    /**
     * Calculates the size of a directory
     *
     * @param dir File of the directory
     * @return long with size in bytes
     */
    private static long directorySize(File dir) {
        long length = 0;
        if (!dir.exists()) return 0;

        File[] files = dir.listFiles();
        if (files == null) { // null if the directory can't be listed
            return 0L;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Recursion makes files in subdirectories count toward the 1MB limit.
                length += directorySize(file);
            } else {
                length += file.length();
            }
        }
        return length;
    }

    /**
     * Test if objToSend has at least one message
     *
     * @param objToSend JSONObjct to test
     * @return boolean true if it has one or more messages
     */
    static boolean hasMessages(JSONObject objToSend) {
        if (objToSend == null || !objToSend.has("messages")) return false;

        try {
            JSONArray list;
            // A "messages" value that is not a JSONArray throws ClassCastException here and the
            // method returns false.
            list = (JSONArray) objToSend.get("messages");

            return (list.length() > 0);
        } catch (Exception ex) {
            logException(ex);
            return false;
        }
    }

    /**
     * The body is empty, so every exception passed here is dropped.
     */
    static void logException(Exception ex) {
        // Exceptions are swallowed.
    }

    private void setUp() {

        // Steps run in order and any failure returns early, leaving initialized at its previous
        // value.
        synchronized (INIT_LOCK) {
            if (!isConfigValid()) {
                log(LogLevel.WARNING.code, LOG_TAG, "TULogger configuration invalid.  Logger not initialized.");
                return;
            }
            if (!config.getLogDir().exists() && !config.getLogDir().mkdirs()) {
                return;
            }
            // The info file is written only when absent, so the device id in it stays the same
            // until a reset or archive deletes the file.
            if (!config.getInfoFile().exists() && !writeInfoFile()) {
                return;
            }
            // Recomputing from disk after a reset drops the size back near zero, which lets
            // updateSizeFlag clear the limit flag.
            refreshLogSize();
            updateSizeFlag();
            initialized = true;
        }
    }

    private void updateSizeFlag() {
        // Strictly greater here while logMessage uses >=; at exactly 1,048,576 bytes setUp leaves
        // the flag false but the next logMessage sets it.
        sizeLimitReached = (currentLogSize > MAX_LOG_BYTES);
    }

    private void refreshLogSize() {
        currentLogSize = directorySize(config.getLogDir());
    }

    private boolean isConfigValid() {
        return config != null
                && config.getContext() != null
                && config.getDbVersion() != null
                && config.getDeploymentKey() != null
                && config.getInfoFile() != null
                && config.getLogDir() != null
                && config.getLogFile() != null
                && config.getSdkReportingName() != null
                && config.getSdkVersion() != null;
    }

    private boolean writeInfoFile() {

        FileOutputStream fd = null;
        OutputStreamWriter ow = null;
        BufferedWriter bw = null;
        try {
            // Opened without append, so any earlier content is replaced.
            fd = new FileOutputStream(config.getInfoFile(), false);
            ow = new OutputStreamWriter(fd, "UTF-8");
            bw = new BufferedWriter(ow);

            DeviceInfoBuilder deviceInfo = new DeviceInfoBuilder(config);
            bw.write(deviceInfo.buildJson());
            return true;
        } catch (Exception ex) {
            logException(ex);
        } finally {
            // The writer is closed first so its buffered text reaches the file before the
            // underlying stream closes.
            UtilityFunctions.closeQuietly(bw);
            UtilityFunctions.closeQuietly(ow);
            UtilityFunctions.closeQuietly(fd);
        }
        return false;
    }

    private void queueExport() {
        synchronized (EXPORT_LOCK) {
            if (exportInProgress) {
                return;
            }
            // canExport is not a pure check: it may disable export and start the reset timer.
            boolean canExport = canExport();
            // Whether the current connection is allowed depends on the logUploadConnection setting
            // in the framework config.
            boolean network = ConnectionInformation.isConnectionAllowed(config.getContext(), FrameworkState.getConfig().logUploadConnection);

            if (network && canExport) {
                if (!exportInProgress) {
                    exportInProgress = true;
                    activeInstance = this;
                    log(LogLevel.INFO.code, LOG_TAG, "Adding to Queue: Export Logs at time: " + System.currentTimeMillis());
                    NetworkQueue2.enqueue(new ExportTask(), NetworkQueue2.E_LSDK_SUFFIX);
                }

            } else {
                String message = "Unable to export at this time";
                if (!network) {
                    message = "Connect to Wifi To Upload Error Logs";
                }
                // A refused export is recorded in preferences so it can be retried later.
                setPendingExportFlag(true);
                log(LogLevel.WARNING.code, "TULog", message);
            }
        }
    }



    /**
     * The body is empty, so status messages passed here are discarded; only the android.util.Log
     * calls elsewhere reach the console.
     */
    private void log(int level, String label, String message) {
        // Console output is disabled.
    }

    /**
     * Synchronous export call that blocks
     */
    private void uploadLogs(boolean onlyArchive) {
        boolean successful = performUpload(onlyArchive);
        // performUpload's reset deletes the info file, so setUp runs on both outcomes to recreate
        // it and refresh the size.
        setUp();
        if (successful) {
            log(LogLevel.INFO.code, "TULog", "Logs Uploaded Successfully");
            // Success clears the failure count and the pending flag; failure adds to the count
            // that canExport compares with maxAttempts.
            failedUploadCount = 0;
            setPendingExportFlag(false);
        } else {
            log(LogLevel.WARNING.code, "TULog", "Logs Upload Failed");
            failedUploadCount++;
            setPendingExportFlag(true);
        }

    }

    private boolean performUpload(boolean onlyArchive) {

        synchronized (ARCHIVE_LOCK) {
            boolean success = false;
            File zipFile = null;

            try {
                // onlyArchive uploads a zip already on disk without touching the log file.
                if (onlyArchive) {
                    zipFile = findZipFile();
                    if (zipFile == null) {
                        return false;
                    }
                    success = uploadZip(zipFile);
                    if (!success) {
                        return false;
                    }
                } else {
                    zipFile = zipLogsForUpload();
                    if (zipFile == null || zipFile.length() == 0) {
                        // A missing or empty zip still resets, so the current logs are discarded
                        // rather than retried.
                        resetLogs(false, false);
                        return false;
                    }
                    success = uploadZip(zipFile);
                    if (!success) {
                        // A failed upload leaves the zip in place, where the next zipLogsForUpload
                        // finds it through findZipFile and adds to it.
                        return false;
                    }
                }
                // After a successful upload every file, the zip included, is deleted.
                resetLogs(false, false);
                return true;
            } catch (Exception ex) {
                log(LogLevel.WARNING.code, LOG_TAG, ex.getMessage());
                return false;
            }
        }
    }

    /**
     * Searches the contents of the TULog directory for zip files.  For this class
     * only 1 zip file is expected.  If multiple are found an error is logged.
     *
     * @return File the zip file if found
     */
    private File findZipFile() {
        ArrayList<File> zipFiles = UtilityFunctions.listFilesWithExtension(config.getLogDir(), "zip");
        if (zipFiles.size() >= 2) {
            log(LogLevel.ERROR.code, "TULog", "Multiple zip files found when only 1 is expected");
            // Only the first entry is returned; any other zips stay on disk.
            return zipFiles.get(0);
        }
        if (zipFiles.size() == 1) {
            return zipFiles.get(0);
        }
        return null;
    }

    private boolean uploadZip(File zFile) {
        boolean success = false;
        try {
            success = Uploader.uploadFile(
                    config.getContext(),
                    config.getDeploymentKey(),
                    config.getSdkReportingName(),
                    zFile, true);
        } catch (Exception e) {
            logException(e);
        }
        return success;
    }

    /**
     * Generates the basic JSON object that will be used
     *
     * @return JSONObject the container for all of the info
     */
    private JSONObject buildPayload() throws JSONException {
        // Returns null when the info file or the messages cannot be read, or when the log file has
        // no valid record, since readMessages returns null when empty.
        JSONObject deviceInfo = readInfoFile();
        if (deviceInfo == null) {
            return null;
        }
        JSONArray logMessages = readMessages();
        if (logMessages == null) {
            return null;
        }
        JSONObject payload = new JSONObject();
        payload.put("device", deviceInfo);
        payload.put("messages", logMessages);
        return payload;
    }

    private void loadErrorFlag() {

        Context context = config.getContext();
        if (context != null) {
            try {
                // Boolean.valueOf gives false for null and for any text other than "true" ignoring
                // case.
                hasErrorInLogs = Boolean.valueOf(PreferenceStore.getString(context, "GetHasErrorInLogs"));
            } catch (Exception e) {
                hasErrorInLogs = false;
            }
        }
    }

    private int getMaxAttempts() {
        return maxAttempts;
    }

    /**
     * Always returns false. Only the call that disables export starts the one-hour timer, so the
     * hour counts from when export was disabled.
     */
    private boolean disableExport() {
        if (exportEnabled) {
            scheduleReset();
        }
        exportEnabled = false;
        return exportEnabled;
    }

    private boolean enableExport() {
        exportEnabled = true;
        return true;
    }

    private void scheduleReset() {

        // Cancelling the previous timer keeps at most one reset pending.
        if (resetTimer != null) {
            resetTimer.cancel();
            resetTimer.purge();
        }
        resetTimer = new Timer();
        // One-shot schedule on the timer's own thread, one hour after the call.
        resetTimer.schedule(new ResetTimerTask(), resetIntervalMillis);
    }

    /**
     * Deletes the log files and initializes the logger again.
     *
     * @param keepConfig        whether to archive first; then only done when the device id changed
     * @param doNotDeleteZipped the do not delete zip
     */
    @Override
    protected void resetLogs(final boolean keepConfig, boolean doNotDeleteZipped) {
        synchronized (RESET_LOCK) {

            // Without a device id change the existing logs are kept as they are.
            if (keepConfig && !isDeviceIdMismatched()) {
                return;
            }
            if (keepConfig && config.getLogFile().length() > 0 && getHasErrorInLogs()) {
                // Error logs are zipped before deletion; the constructor passes doNotDeleteZipped
                // true, so that zip survives the loop below.
                zipLogsForUpload();
            }
            // Set before deleting so logMessage stops writing to files about to disappear.
            initialized = false;
            File[] fileList = config.getLogDir().listFiles();

            if (fileList == null) {
                return;
            }
            for (File file : fileList) {
                if (doNotDeleteZipped) {
                    // Any name containing ".zip" is kept, not only names ending in it.
                    if (file.getName().contains(".zip")) {
                        continue;
                    }
                }
                if (file.isFile()) {
                    if (!file.delete()) {
                        // The first failed delete returns with initialized still false, so logging
                        // stays off until a later setUp call.
                        return;
                    }
                }
            }

            setUp();
            setPendingExportFlag(false);
            setHasErrorInLogs(false);
        }
    }

    protected boolean hasPendingZip() {
        File[] files = config.getLogDir().listFiles();

        if (files == null) {
            return false;
        }

        for (File file : files) {
            // Requires both "tlog_" and ".zip" in the name, a narrower test than findZipFile's
            // extension match.
            if (file.getName().contains("tlog_") && file.getName().contains(".zip")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets when nothing is pending, otherwise starts an export.
     */
    @Override
    protected void handlePending() {
        synchronized (PENDING_LOCK) {
            boolean noLogs = config.getLogFile().length() == 0;
            boolean hasPendingZip = hasPendingZip();
            // Nothing to send: reset but keep zips. Only a zip: upload it alone. Log data present:
            // zip and upload it.
            if (noLogs && !hasPendingZip) {
                resetLogs(false, true);
            } else {
                boolean onlyArchive = false;
                if (noLogs && hasPendingZip) {
                    onlyArchive = true;
                }
                exportAsync(onlyArchive);
            }

        }
    }

    /**
     * Upload logs now if possible
     */
    @Override
    protected void uploadNow() {
        // Runs synchronously, normally on the network queue thread through ExportTask.
        synchronized (UPLOAD_LOCK) {
            boolean noLogs = config.getLogFile().length() == 0;

            boolean hasPendingZip = hasPendingZip();
            if (noLogs && !hasPendingZip) {
                // Cleared on every path so queueExport can queue another export afterwards.
                exportInProgress = false;
            } else {
                boolean onlyArchive = false;
                if (noLogs && hasPendingZip) {
                    onlyArchive = true;
                }

                boolean canExport = canExport();
                boolean network = ConnectionInformation.isConnectionAllowed(config.getContext(), FrameworkState.getConfig().logUploadConnection);
                if (network && canExport) {
                    exportInProgress = true;
                    uploadLogs(onlyArchive);
                    exportInProgress = false;
                } else {
                    exportInProgress = false;
                    setPendingExportFlag(true);
                    log(LogLevel.WARNING.code, "TULog", "Connect to Wifi To Upload Error Logs");
                }
            }
        }
    }

    @Override
    protected void exportIfNeeded() {
        // Called from WriteLogsTask after a write; with nothing to send the directory is reset,
        // keeping zips.
        if (config.getLogFile().length() > 0 || hasPendingZip()) {
            queueExport();
        } else {
            resetLogs(false, true);
        }
    }

    @Override
    protected void logMessage(int level, String label, String message, String stacktrace) {
        synchronized (WRITE_LOCK) {
            // Before setUp succeeds, or during a reset, records are dropped.
            if (!initialized) {
                log(LogLevel.INFO.code, LOG_TAG, "TULogger not initialized correctly.  Logging disabled.");
                return;
            }
            boolean shouldFlush = false;

            boolean isError = LogLevel.isError(level);
            // Immediate levels schedule a write even when they are not errors.
            boolean exportAfterWrite = LogLevel.isImmediate(level);

            long timestamp = System.currentTimeMillis();
            if(stacktrace == null){
                // An empty stacktrace keeps the record at nine fields.
                stacktrace = "";
            }try {
                String NEW_LINE = System.getProperty("line.separator");
                if(NEW_LINE == null){
                    NEW_LINE = "\n";
                }
                if (stacktrace.contains(NEW_LINE)) {
                    // Line separators become spaces so each record stays on one line, as
                    // readMessages reads the file line by line.
                    stacktrace = stacktrace.replace(NEW_LINE, " ");
                }
            }catch (Exception ex){
                // Reached only if reading the system property throws.
                message += " + " + "(Error getting sys property-NEW_LINE: "+System.getProperty("line.separator")+")";
            }
            String appState = NetworkTypes.ProcessState.fromValue(AppBackgroundCheck.getAppState()).getName();
            // Location fields default to "0.0" and are replaced only for errors with a valid
            // location.
            String stringToWrite = String.format(LOG_FORMAT, timestamp, level, message, stacktrace, label, "0.0", "0.0", "0.0", appState);

            // Add location only if error
            if (isError) {
                double rLatitude = GoogleLocationService.getRoundedLatitude();
                double rLongitude = GoogleLocationService.getRoundedLongitude();
                double altitude = GoogleLocationService.getAltitude();
                // All three values must differ from the sentinel; if any one is missing the
                // defaults stay.
                if (rLatitude != QosDefaults.getMinSentinel() && rLongitude != QosDefaults.getMinSentinel() && altitude != QosDefaults.getMinSentinel()) {
                    stringToWrite = String.format(LOG_FORMAT, timestamp, level, message, stacktrace, label, rLatitude, rLongitude, altitude, appState);
                }
            }

            // Calculate flush status
            if (currentLogSize >= MAX_LOG_BYTES) {
                sizeLimitReached = true;
            }
            // For example at 600,000 tracked bytes every call schedules a write that also exports.
            if (currentLogSize >= FLUSH_THRESHOLD_BYTES) {
                shouldFlush = true;
            }

            if (buffer == null) {
                buffer = new LogRingBuffer();
            }
            buffer.append(stringToWrite);

            // Below the threshold a non-error, non-immediate record stays only in the buffer until
            // a later call triggers a write.
            if (shouldFlush || isError || exportAfterWrite) {
                try {
                    // The second argument is shouldFlush || isError, so an immediate non-error
                    // below the threshold is written but not exported.
                    FrameworkState.getGeneralExecutor().execute(new WriteLogsTask(buffer.getEntries(), shouldFlush || isError, isError));
                } catch (Exception e) {
                    logException(e);
                }
            }
            log(level, label, message);
        }
    }

    /**
     * Queues an UploadTask when export is possible and none is in progress.
     */
    void exportAsync(boolean onlyArchive) {
        // Unlike queueExport this runs without a lock and does not set the pending flag when
        // refused.
        boolean canExport = canExport();
        boolean network = ConnectionInformation.isConnectionAllowed(config.getContext(), FrameworkState.getConfig().logUploadConnection);
        if (network && canExport) {
            // A request made while an export is running is dropped.
            if (!exportInProgress) {
                exportInProgress = true;
                try {
                    NetworkQueue2.enqueue(new UploadTask(onlyArchive), NetworkQueue2.E_LSDK_SUFFIX);
                } catch (Exception e) {
                    logException(e);
                }
            }
        } else {
            String message = "Unable to export at this time";
            if (!network) {
                message = "Connect to Wifi To Upload Error Logs";
            }
            log(LogLevel.WARNING.code, "TULog", message);
        }
    }

    protected File zipLogsForUpload() {
        JSONObject jsonObj;

        File jsonFile = null;
        File zipFile = null;

        try {
            // The JSON file is named after the log file plus "_" and the current time; the zip
            // adds ".zip" to that name.
            String fileName = config.getLogFile().getAbsolutePath() + "_" + System.currentTimeMillis();
            jsonObj = buildPayload();
            if (jsonObj == null) return null;
            if (!sizeLimitReached || hasMessages(jsonObj)) {
                BufferedWriter writer = null;

                try {
                    jsonFile = new File(fileName);
                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(jsonFile), "UTF-8"));
                    writer.write(jsonObj.toString());
                } catch (Exception ex) {
                    if (jsonFile != null && jsonFile.isFile()) {
                        if (!jsonFile.delete()) {
                            Log.w(LOG_TAG, "Could not delete file");
                        }
                    }
                    logException(ex);
                } finally {
                    UtilityFunctions.closeQuietly(writer);
                }
            }

            // The raw log and info files go once their content is in the JSON file; setUp
            // recreates the info file later.
            if (!config.getLogFile().delete()) {
                Log.w(LOG_TAG, "Could not delete main config file");
            }
            if (!config.getInfoFile().delete()) {
                Log.w(LOG_TAG, "Could not delete main info file");
            }

            zipFile = new File(fileName + ".zip");
            File oldZipFile = findZipFile();
            if (oldZipFile != null) {
                // Add jsonFile to the existing zip
                UtilityFunctions.rewriteZipWithDb(oldZipFile, jsonFile, 0L);
                // Renaming gives the rewritten zip the new timestamped name, so one zip
                // accumulates all archived batches.
                if (!oldZipFile.renameTo(zipFile)) {
                    Log.w(LOG_TAG, "Could not rename oldZipFile");
                }

            } else {
                // With the log and info files deleted, the directory mainly holds the new JSON
                // file, which is what gets zipped.
                UtilityFunctions.zipDirectory(config.getLogDir(), zipFile);
            }

            // The JSON copy is removed once it is inside the zip.
            if (jsonFile != null && jsonFile.exists() && !jsonFile.delete()) {
                Log.w(LOG_TAG, "Could not delete jsonFile");
            }

            // A zip that was never created yields null, which performUpload treats as nothing to
            // upload.
            if (!zipFile.exists()) {
                zipFile = null;
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException in smartZipDirectory(): " + e.getMessage());
            logException(e);
            zipFile = null;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception in smartZipDirectory(): " + e.getMessage());
            logException(e);
            zipFile = null;
        }
        return zipFile;
    }

    JSONObject readInfoFile() {
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(config.getInfoFile()), "UTF-8"));

            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators before parsing; any failure, a missing file
            // included, returns null.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            return new JSONObject(sb.toString());
        } catch (Exception ex) {
            logException(ex);
        } finally {
            UtilityFunctions.closeQuietly(br);
        }
        return null;
    }

    JSONArray readMessages() {
        BufferedReader br = null;

        // line starts with placeholder text so the error message below has content even if the
        // file never opens.
        String line = QosDefaults.getHalfMinSentinelText();
        try {
            JSONArray messages = new JSONArray();
            br = new BufferedReader(new InputStreamReader(new FileInputStream(config.getLogFile()), "UTF-8"));
            while ((line = br.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                // split drops trailing empty strings, so a record with an empty appState yields 8
                // elements and split[8] throws; such a record is skipped.
                try {
                String[] split = line.split("\\|");
                Map<String, Object> logRecord = new HashMap<String, Object>();
                logRecord.put("timestamp", Long.parseLong(split[0]));
                logRecord.put("code", Integer.parseInt(split[1]));
                logRecord.put("message", split[2]);
                logRecord.put("stackTrace", split[3]);
                logRecord.put("className", split[4]);
                logRecord.put("appState", split[8]);

                Map<String, Object> gps = new HashMap<String, Object>();
                gps.put("latitude", Double.parseDouble(split[5]));
                gps.put("longitude", Double.parseDouble(split[6]));
                gps.put("altitude", Double.parseDouble(split[7]));

                logRecord.put("location", new JSONObject(gps));
                messages.put(new JSONObject(logRecord));
                } catch (Exception ex) {
                    // A malformed line is skipped; the other records are kept.
                    log(LogLevel.WARNING.code, LOG_TAG, "Skipping malformed log line [" + line + "]");
                }
            }

            // No valid record gives null rather than an empty array, so buildPayload returns null
            // and no JSON file is written.
            return messages.length() == 0 ? null : messages;
        } catch (Exception ex) {
            // A read failure discards every record. line holds the last line read so the
            // message shows where reading stopped.
            log(LogLevel.ERROR.code, LOG_TAG, "Problem reading json line: " + ex.getMessage() + " [" + line + "]");
            return null;
        } finally {
            UtilityFunctions.closeQuietly(br);
        }
    }

    boolean canExport() {

        // For example with maxAttempts 3, the third failure makes this return false and start the
        // timer; an hour later ResetTimerTask zeroes the count and export resumes.
        if (failedUploadCount >= getMaxAttempts()) {
            return disableExport();
        }

        // Once disabled, export stays off until resetExportState, even if the failure count is
        // below the limit.
        if (!exportEnabled) {
            return disableExport();
        }

        return enableExport();
    }

    protected void setPendingExportFlag(boolean trueFalse) {
        Context context = config.getContext();
        if (context != null) {
            try {
                // Stored as the text "true" or "false".
                PreferenceStore.putString(context, "sharedPreferencePendingExportLogs", String.valueOf(trueFalse));
            } catch (Exception e) {
                Log.e(LOG_TAG, String.valueOf(e.getMessage()));
            }
        }
    }

    protected boolean getHasErrorInLogs() {
        return hasErrorInLogs;
    }

    protected void setHasErrorInLogs(boolean hasError) {
        // The field and the preference change together, so loadErrorFlag restores the same value
        // after a restart.
        this.hasErrorInLogs = hasError;
        Context context = config.getContext();
        if (context != null) {
            try {
                PreferenceStore.putString(context, "GetHasErrorInLogs", String.valueOf(hasError));
            } catch (Exception e) {
                Log.e(LOG_TAG, String.valueOf(e.getMessage()));
            }
        }
    }

    void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    int getFailedUploadCount() {
        return failedUploadCount;
    }

    void resetExportState() {
        enableExport();
        failedUploadCount = 0;
    }

    static class ExportTask implements Runnable {
        @Override
        public void run() {
            // Does nothing if no export has been queued yet, since activeInstance is set only by
            // queueExport.
            if (activeInstance != null) {
                activeInstance.uploadNow();
            }
        }
    }

    private class ResetTimerTask extends TimerTask {
        @Override
        public void run() {
            resetExportState();
            // The schedule is one-shot; cancel keeps the task from running again.
            cancel();
        }
    }

    class UploadTask implements Runnable {
        private boolean onlyArchive;

        protected UploadTask(boolean onlyArchive) {
            this.onlyArchive = onlyArchive;
        }

        @Override
        public void run() {
            try {
                // Held true for the whole upload and cleared afterwards, so exportAsync queues no
                // second task meanwhile.
                exportInProgress = true;
                boolean result = performUpload(onlyArchive);
                // Recreates the info file and refreshes the size after the upload's reset; unlike
                // uploadLogs this path leaves the pending flag unchanged.
                setUp();
                exportInProgress = false;
                if (result) {
                    log(LogLevel.INFO.code, "TULog", "Logs Uploaded Successfully");
                    failedUploadCount = 0;
                } else {
                    log(LogLevel.ERROR.code, "TULog", "Logs Failed to Upload Successfully");
                    failedUploadCount++;
                }
            } catch (Exception ex) {
                logException(ex);
            }
        }
    }


    class WriteLogsTask implements Runnable {

        private List<String> entries;
        private boolean exportAfterWrite;
        private boolean isError;

        protected WriteLogsTask(List<String> entries, boolean exportAfterWrite, boolean isError) {
            this.exportAfterWrite = exportAfterWrite;
            this.isError = isError;
            this.entries = entries;
        }

        @Override
        public void run() {
            FileOutputStream fd = null;
            OutputStreamWriter ow = null;
            BufferedWriter bw = null;
            try {
                // Opened in append mode so each batch adds to the existing log file.
                fd = new FileOutputStream(config.getLogFile(), true);
                ow = new OutputStreamWriter(fd, "UTF-8");
                bw = new BufferedWriter(ow);
                boolean errorOccurred = false;
                try {
                    // Past the size limit entries are dropped, yet the error flag and export steps
                    // below still run.
                    if (!sizeLimitReached) {
                        for (int i = 0; i < entries.size(); i++) {
                            bw.write(entries.get(i) + "\n");
                            // Counts characters, not encoded bytes; a 100-character entry adds 101
                            // including the newline.
                            currentLogSize += entries.get(i).length() + 1;
                        }
                    }
                } catch (Exception ex) {
                    logException(ex);
                    errorOccurred = true;
                } finally {
                    try {
                        // Closing the writer flushes the buffered text before the error flag and
                        // export are handled.
                        bw.close();
                    } catch (Exception ex) {
                        // ignored
                    }
                }
                // The error flag and export follow only a write that did not throw.
                if (!errorOccurred) {
                    if (isError) {
                        setHasErrorInLogs(true);
                    }
                    if (exportAfterWrite) {
                        // Runs on the executor thread and may queue an export through queueExport.
                        exportIfNeeded();
                    }
                }
            } catch (Exception ex) {
                logException(ex);
            } finally {
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (Exception ex) {
                        // ignored
                    }
                }
                if (ow != null) {
                    try {
                        ow.close();
                    } catch (Exception ex) {
                        // ignored
                    }
                }
            }
        }
    }

}
