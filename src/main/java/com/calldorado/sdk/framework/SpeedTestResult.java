/*
 * Holds the outcome of one download and upload throughput test as a mutable record that callers
 * fill through setters and read back through getters, partly as preformatted text. Every
 * measurement starts at a QosDefaults half-min sentinel. The three-argument constructor swaps most
 * of them for the min sentinel and stamps one status on both directions. Collection rates and byte
 * counts are kept as ready-made bracketed strings rather than raw lists, and the number formatting
 * uses Locale.ENGLISH. ByteCountSample supplies the per-sample text, and resetUploadStats returns
 * part of the upload side to its starting sentinels.
 */
package com.calldorado.sdk.framework;

import java.util.List;
import java.util.Locale;

class SpeedTestResult {


    /**
     * Both flags start false and change only through their setters; nothing in this class derives
     * them from the statuses.
     */
    private boolean cancelled = false;
    private boolean success = false;

    private long downloadTestSize = QosDefaults.getHalfMinSentinel();
    private long uploadTestSize = QosDefaults.getHalfMinSentinel();

    private double downloadThroughput = QosDefaults.getHalfMinSentinel();
    private double uploadThroughput = QosDefaults.getHalfMinSentinel();
    private String downloadHostName = QosDefaults.getHalfMinSentinelText();
    private String downloadHostIP = QosDefaults.getHalfMinSentinelText();
    private String uploadHostName = QosDefaults.getHalfMinSentinelText();
    private String uploadHostIP = QosDefaults.getHalfMinSentinelText();
    /**
     * Both statuses start as NOT_PERFORMED, which isDownloadTpPerformed compares against; the
     * three-argument constructor overwrites both with one value.
     */
    private int downloadTPStatus = TestStatus.NOT_PERFORMED.getValue();
    private int uploadTPStatus = TestStatus.NOT_PERFORMED.getValue();
    private int dlDNS = QosDefaults.getHalfMinSentinel();
    private int dlTTFA = QosDefaults.getHalfMinSentinel();
    private int ulDNS = QosDefaults.getHalfMinSentinel();
    private int ulTTFA = QosDefaults.getHalfMinSentinel();
    private int dlTTFB = QosDefaults.getHalfMinSentinel();
    private String awsEdgeLocationDownload = QosDefaults.getHalfMinSentinelText();
    private String awsEdgeLocationUpload = QosDefaults.getHalfMinSentinelText();
    private String awsXCacheDownload = QosDefaults.getHalfMinSentinelText();
    private double downloadThroughputAvg = QosDefaults.getHalfMinSentinel();
    private double uploadThroughputAvg = QosDefaults.getHalfMinSentinel();
    private long lastTPServerTime = QosDefaults.getHalfMinSentinel();
    /**
     * The two diagnostic arrays differ only in the count passed to buildJsonArray, 1 for download
     * and 3 for upload; the three-argument constructor rebuilds them with the same counts but min
     * sentinel text.
     */
    private String dlTpDiagnosticAWS = QosDefaults.buildJsonArray(1, QosDefaults.getHalfMinSentinelText());
    private String ulTpDiagnosticAWS = QosDefaults.buildJsonArray(3, QosDefaults.getHalfMinSentinelText());
    private String downloadByteCounts = QosDefaults.getEmptyArrayText();
    private String uploadByteCounts = QosDefaults.getEmptyArrayText();
    /**
     * collectionRates is preformatted text that stays at this two-entry sentinel array until
     * setCollectionRates sees a positive rate, whereas the two int rates below start at 0 rather
     * than at a sentinel.
     */
    private String collectionRates = QosDefaults.buildJsonArray(2, QosDefaults.getHalfMinSentinelText());
    private int downloadCollectionRate = 0;
    private int uploadCollectionRate = 0;
    /**
     * A single HTTP method string covers the whole result; setHttpMethod stores its argument here
     * whatever its parameter is called.
     */
    private String httpMethod = QosDefaults.getHalfMinSentinelText();


    SpeedTestResult() { }
    /**
     * Seeds a result whose status applies to both directions: the sizes come from the arguments
     * and most measurements move to the min sentinel, but host names and IPs, byte counts,
     * collection rates and the two flags keep their half-min or false defaults.
     */
    SpeedTestResult(int testStatus, long sizeDownloadTp, long sizeUploadTp) {
        downloadTPStatus = testStatus;
        uploadTPStatus = testStatus;
        downloadTestSize = sizeDownloadTp;
        uploadTestSize = sizeUploadTp;

        downloadThroughput = QosDefaults.getMinSentinel();
        uploadThroughput = QosDefaults.getMinSentinel();
        dlDNS = QosDefaults.getMinSentinel();
        dlTTFA = QosDefaults.getMinSentinel();
        ulDNS = QosDefaults.getMinSentinel();
        ulTTFA = QosDefaults.getMinSentinel();
        dlTTFB = QosDefaults.getMinSentinel();
        awsEdgeLocationDownload = QosDefaults.getMinSentinelText();
        awsEdgeLocationUpload = QosDefaults.getMinSentinelText();
        awsXCacheDownload = QosDefaults.getMinSentinelText();
        downloadThroughputAvg = QosDefaults.getMinSentinel();
        uploadThroughputAvg = QosDefaults.getMinSentinel();
        lastTPServerTime = QosDefaults.getMinSentinel();
        dlTpDiagnosticAWS = QosDefaults.buildJsonArray(1, QosDefaults.getMinSentinelText());
        ulTpDiagnosticAWS = QosDefaults.buildJsonArray(3, QosDefaults.getMinSentinelText());
        httpMethod = QosDefaults.getMinSentinelText();
    }

    boolean getCancelled() {
        return cancelled;
    }

    void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    boolean getSuccess() {
        return success;
    }

    void setSuccess(boolean success) {
        this.success = success;
    }

    long getDownloadTestSize() {
        return downloadTestSize;
    }

    long getUploadTestSize() {
        return uploadTestSize;
    }

    double getDownloadThroughput() {
        return downloadThroughput;
    }

    void setDownloadThroughput(double downloadThroughput) {
        this.downloadThroughput = downloadThroughput;
    }

    double getUploadThroughput() {
        return uploadThroughput;
    }

    void setUploadThroughput(double uploadThroughput) {
        this.uploadThroughput = uploadThroughput;
    }

    String getDownloadHostName() {
        return downloadHostName;
    }

    void setDownloadHostName(String downloadHostName) {
        this.downloadHostName = downloadHostName;
    }

    String getDownloadHostIP() {
        return downloadHostIP;
    }

    void setDownloadHostIP(String downloadHostIP) {
        this.downloadHostIP = downloadHostIP;
    }

    String getUploadHostName() {
        return uploadHostName;
    }

    void setUploadHostName(String uploadHostName) {
        this.uploadHostName = uploadHostName;
    }

    String getUploadHostIP() {
        return uploadHostIP;
    }

    void setUploadHostIP(String uploadHostIP) {
        this.uploadHostIP = uploadHostIP;
    }

    int getDownloadTPStatus() {
        return downloadTPStatus;
    }

    void setDownloadTPStatus(int downloadTPStatus) {
        this.downloadTPStatus = downloadTPStatus;
    }

    int getUploadTPStatus() {
        return uploadTPStatus;
    }

    void setUploadTPStatus(int uploadTPStatus) {
        this.uploadTPStatus = uploadTPStatus;
    }

    int getDlDNS() {
        return dlDNS;
    }

    void setDlDNS(int dlDNS) {
        this.dlDNS = dlDNS;
    }

    int getDlTTFA() {
        return dlTTFA;
    }

    void setDlTTFA(int dlTTFA) {
        this.dlTTFA = dlTTFA;
    }

    int getUlDNS() {
        return ulDNS;
    }

    void setUlDNS(int ulDNS) {
        this.ulDNS = ulDNS;
    }

    int getUlTTFA() {
        return ulTTFA;
    }

    void setUlTTFA(int ulTTFA) {
        this.ulTTFA = ulTTFA;
    }

    int getDlTTFB() {
        return dlTTFB;
    }

    void setDlTTFB(int dlTTFB) {
        this.dlTTFB = dlTTFB;
    }

    String getAwsEdgeLocationDownload() {
        return awsEdgeLocationDownload;
    }

    void setAwsEdgeLocationDownload(String awsEdgeLocationDownload) {
        this.awsEdgeLocationDownload = awsEdgeLocationDownload;
    }

    String getAwsEdgeLocationUpload() {
        return awsEdgeLocationUpload;
    }

    void setAwsEdgeLocationUpload(String awsEdgeLocationUpload) {
        this.awsEdgeLocationUpload = awsEdgeLocationUpload;
    }

    String getAwsXCacheDownload() {
        return awsXCacheDownload;
    }

    void setAwsXCacheDownload(String awsXCacheDownload) {
        this.awsXCacheDownload = awsXCacheDownload;
    }

    double getDownloadThroughputAvg() {
        return downloadThroughputAvg;
    }

    void setDownloadThroughputAvg(double downloadThroughputAvg) {
        this.downloadThroughputAvg = downloadThroughputAvg;
    }

    double getUploadThroughputAvg() {
        return uploadThroughputAvg;
    }

    void setUploadThroughputAvg(double uploadThroughputAvg) {
        this.uploadThroughputAvg = uploadThroughputAvg;
    }

    /**
     * Passes the name before the IP to arrayToString, so if only one of the two was set the text
     * still carries the other field's sentinel.
     */
    String getDownloadHost() {
        return UtilityFunctions.arrayToString(new String[] {downloadHostName, downloadHostIP});
    }

    String getUploadHost() {
        return UtilityFunctions.arrayToString(new String[] {uploadHostName, uploadHostIP});
    }

    /**
     * True for any status other than NOT_PERFORMED, so a result built with the three-argument
     * constructor counts as performed whenever its status argument is anything else.
     */
    boolean isDownloadTpPerformed() {
        return downloadTPStatus != TestStatus.NOT_PERFORMED.getValue();
    }

    String getDlTpDiagnosticAWS() {
        return dlTpDiagnosticAWS;
    }

    void setDlTpDiagnosticAWS(String dlTpDiagnosticAWS) {
        this.dlTpDiagnosticAWS = dlTpDiagnosticAWS;
    }

    String getUlTpDiagnosticAWS() {
        return ulTpDiagnosticAWS;
    }

    void setUlTpDiagnosticAWS(String ulTpDiagnosticAWS) {
         this.ulTpDiagnosticAWS = ulTpDiagnosticAWS;
    }

    String getDownloadByteCounts() {
        return downloadByteCounts;
    }

    /**
     * Replaces the empty-array default with whatever UtilityFunctions.listToStringNullable
     * produces for the samples; ByteCountSample.toString gives the per-sample form.
     */
    void setDownloadByteCounts(List<ByteCountSample> downloadThroughputByteCounts) {
        downloadByteCounts = UtilityFunctions.listToStringNullable(downloadThroughputByteCounts);
    }

    String getUploadByteCounts() {
        return uploadByteCounts;
    }

    void setUploadByteCounts(List<ByteCountSample> uploadThroughputByteCounts) {
        uploadByteCounts = UtilityFunctions.listToStringNullable(uploadThroughputByteCounts);
    }

    String getCollectionRates() {
        return collectionRates;
    }

    int getDownloadCollectionRate() {
        return downloadCollectionRate;
    }

    int getUploadCollectionRate() {
        return uploadCollectionRate;
    }

    /**
     * Reads index 0 as download and 1 as upload, so the array needs at least two entries. The int
     * fields always take the raw values, but the text is rebuilt only if one rate is positive, and
     * a non-positive side is written as the half-min sentinel: {5, 0} gives "[5,<half-min
     * sentinel>]", while {0, 0} or {-1, 0} leaves collectionRates as it was.
     */
    void setCollectionRates(int[] monitorCollectionRates) {
        downloadCollectionRate = monitorCollectionRates[0];
        uploadCollectionRate = monitorCollectionRates[1];
        if (downloadCollectionRate > 0 || uploadCollectionRate > 0) {
            collectionRates = String.format(Locale.ENGLISH, "[%d,%d]",
                    getDownloadCollectionRate() > 0 ? getDownloadCollectionRate() : QosDefaults.getHalfMinSentinel(),
                    getUploadCollectionRate() > 0 ? getUploadCollectionRate() : QosDefaults.getHalfMinSentinel());
        }
    }

    long getLastTPServerTime() {
        return lastTPServerTime;
    }

    void setLastTPServerTime(long lastTPServerTime) {
        this.lastTPServerTime = lastTPServerTime;
    }

    String getHttpMethod() {
        return httpMethod;
    }

    void setHttpMethod(String uploadHttpMethod) {
        httpMethod = uploadHttpMethod;
    }

    /**
     * Immutable pair of a timestamp and a byte count; toString yields "[timeStamp,byteCount]", so
     * (1000, 2048) becomes "[1000,2048]".
     */
    static class ByteCountSample {
        private final long timeStamp;
        private final long byteCount;

        ByteCountSample(long timeStamp, long byteCount) {
            this.timeStamp = timeStamp;
            this.byteCount = byteCount;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "[%d,%d]", timeStamp, byteCount);
        }
    }

    /**
     * Puts the upload throughput, DNS, TTFA, edge location and average, plus the shared
     * lastTPServerTime, back to half-min sentinels. The upload status, test size, hosts,
     * diagnostics and byte counts keep their current values.
     */
    void resetUploadStats() {
        uploadThroughput = QosDefaults.getHalfMinSentinel();
        ulDNS = QosDefaults.getHalfMinSentinel();
        ulTTFA = QosDefaults.getHalfMinSentinel();
        awsEdgeLocationUpload = QosDefaults.getHalfMinSentinelText();
        uploadThroughputAvg = QosDefaults.getHalfMinSentinel();
        lastTPServerTime = QosDefaults.getHalfMinSentinel();
    }
}
