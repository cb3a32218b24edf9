package com.calldorado.sdk.framework;

import android.content.Context;
import android.net.TrafficStats;
import android.os.SystemClock;
import android.telephony.CellInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The QoS test engine: HTTP download and upload timed against the traffic counters, the device's
 * ping program (one run, or one run per traceroute hop), and the flags that interrupt a running
 * test (connection change, SDK stop or export, trace timeout).
 */
class Measurement {
    private static final String TAG = "TUMeasurement";
    private static final int BUFFER_SIZE = 16 * 1024;
    /** Traffic counter sources: the app's uid, the whole device, or none readable. */
    private static final int TAG_UID = 1;
    private static final int TAG_TOTAL = 2;
    private static final int TAG_NONE = 3;
    /** The replying address of "From 10.0.0.1 icmp_seq..." or, named, "From gw.lan (10.0.0.1) icmp_seq...". */
    private static final Pattern HOP_ADDRESS = Pattern.compile("[Ff]rom (?:\\S+ \\()?([0-9a-fA-F.:]+)");

    private static volatile boolean connectionChanged = false;
    private static volatile boolean stopped = false;
    private static volatile boolean timedOut = false;
    private static volatile boolean loggingEnabled = false;
    private static volatile String currentTest;
    private static volatile NetworkChangeListener networkChangeListener;

    interface NetworkChangeListener {
        void onNetworkChanged();
    }

    /** Posted when a traceroute starts; ends the trace once its time is up. */
    static final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            timedOut = true;
        }
    };

    /** Sets (or, with false, clears before a new run) every interruption flag. */
    static void setInterrupted(boolean interrupted) {
        connectionChanged = interrupted;
        stopped = interrupted;
        timedOut = interrupted;
    }

    /** A NAT session (connection change) began: running tests end as CONNECTION_CHANGED. */
    static void setConnectionChanged(boolean changed) {
        connectionChanged = changed;
        NetworkChangeListener listener = networkChangeListener;
        if (changed && listener != null) {
            listener.onNetworkChanged();
        }
    }

    /** The SDK is stopping: running tests end and their results are dropped. */
    static void setFinalizing(boolean finalizing) {
        stopped = finalizing;
    }

    /** The database is being exported: running tests end as on a stop. */
    static void setExporting(boolean exporting) {
        stopped = exporting;
    }

    static boolean isConnectionChanged() {
        return connectionChanged;
    }

    static boolean isStopped() {
        return stopped;
    }

    static boolean isTimedOut() {
        return timedOut;
    }

    /** A video result measured while the connection changed or the SDK stopped is not stored. */
    static boolean isVideoSanityFailed() {
        return connectionChanged || stopped;
    }

    static void setCurrentTest(String test) {
        currentTest = test;
    }

    static void setLoggingEnabled(Context context, Boolean enabled) {
        loggingEnabled = Boolean.TRUE.equals(enabled);
    }

    static void setNetworkChangeListener(NetworkChangeListener listener) {
        networkChangeListener = listener;
    }

    static void applyPostDelay(int delayMs) {
        pause(delayMs);
    }

    static void pause(int delayMs) {
        if (delayMs <= 0) {
            return;
        }
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Which traffic counters can be read for this uid: TAG_UID, TAG_TOTAL or TAG_NONE. */
    static int getTrafficTag(int uid) {
        if (TrafficStats.getUidRxBytes(uid) != TrafficStats.UNSUPPORTED) {
            return TAG_UID;
        }
        if (TrafficStats.getTotalRxBytes() != TrafficStats.UNSUPPORTED) {
            return TAG_TOTAL;
        }
        return TAG_NONE;
    }

    static long getTrafficBytes(boolean isRx, int tag, int uid) {
        if (tag == TAG_UID) {
            return isRx ? TrafficStats.getUidRxBytes(uid) : TrafficStats.getUidTxBytes(uid);
        }
        if (tag == TAG_TOTAL) {
            return isRx ? TrafficStats.getTotalRxBytes() : TrafficStats.getTotalTxBytes();
        }
        return TrafficStats.UNSUPPORTED;
    }

    /** kbit/s for a byte count over a span of milliseconds. */
    private static double kbps(long bytes, long millis) {
        return millis > 0 ? bytes * 8.0 / millis : QosDefaults.getMinSentinel();
    }

    private static int endStatus(boolean finished) {
        if (connectionChanged) {
            return TestStatus.CONNECTION_CHANGED.getCode();
        }
        if (stopped) {
            return TestStatus.UNKNOWN_STATUS.getCode();
        }
        return finished ? TestStatus.COMPLETED.getCode() : TestStatus.TIMEOUT.getCode();
    }

    /**
     * Downloads url until size bytes arrived (or, continuous, until the stream ends) or timeoutMs
     * passed, sampling the receive counter every download collection rate ms.
     */
    static void runDownloadTest(int uid, int tag, int size, String url, long timeoutMs,
                                boolean continuous, SpeedTestResult result) {
        HttpURLConnection conn = null;
        List<SpeedTestResult.ByteCountSample> samples = new ArrayList<>();
        try {
            conn = open(url, timeoutMs, result, true);
            conn.setUseCaches(false);
            long start = SystemClock.elapsedRealtime();
            long startBytes = getTrafficBytes(true, tag, uid);
            conn.connect();
            result.setDlTTFA((int) (SystemClock.elapsedRealtime() - start));
            InputStream in = conn.getInputStream();
            readEdgeHeaders(conn, result, true);

            byte[] buffer = new byte[BUFFER_SIZE];
            long deadline = start + timeoutMs;
            long nextSample = start + Math.max(result.getDownloadCollectionRate(), 0);
            long read = 0;
            boolean finished = false;
            int n = in.read(buffer);
            result.setDlTTFB((int) (SystemClock.elapsedRealtime() - start));
            while (!connectionChanged && !stopped) {
                if (n < 0) {
                    finished = true;
                    break;
                }
                read += n;
                long now = SystemClock.elapsedRealtime();
                if (result.getDownloadCollectionRate() > 0 && now >= nextSample) {
                    samples.add(new SpeedTestResult.ByteCountSample(now - start, getTrafficBytes(true, tag, uid) - startBytes));
                    nextSample = now + result.getDownloadCollectionRate();
                }
                if (!continuous && read >= size) {
                    finished = true;
                    break;
                }
                if (now >= deadline) {
                    // A continuous test measures until its time is up.
                    finished = continuous;
                    break;
                }
                n = in.read(buffer);
            }
            long elapsed = SystemClock.elapsedRealtime() - start;
            long counted = getTrafficBytes(true, tag, uid) - startBytes;
            result.setDownloadThroughput(kbps(counted, elapsed));
            result.setDownloadThroughputAvg(kbps(read, elapsed));
            result.setDownloadByteCounts(samples);
            result.setCancelled(stopped);
            result.setDownloadTPStatus(endStatus(finished));
            log("Download " + read + " bytes (" + counted + " counted) in " + elapsed + " ms");
        } catch (Exception e) {
            result.setDownloadTPStatus(failureStatus(e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Sends size random bytes to url with the configured HTTP method (PUT by default) within the
     * upload timeout, sampling the transmit counter every upload collection rate ms.
     */
    static void runUploadTest(int size, String url, int uid, int tag, TestParams params, SpeedTestResult result) {
        String method = params.getUploadHttpMethod() != null ? params.getUploadHttpMethod() : QosDefaults.UPLOAD_HTTP_METHOD;
        result.setHttpMethod(method);
        long timeoutMs = params.getUploadTimeout() * 1000L;
        HttpURLConnection conn = null;
        List<SpeedTestResult.ByteCountSample> samples = new ArrayList<>();
        try {
            conn = open(url, timeoutMs, result, false);
            conn.setRequestMethod(method);
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(size);
            long start = SystemClock.elapsedRealtime();
            long startBytes = getTrafficBytes(false, tag, uid);
            conn.connect();
            result.setUlTTFA((int) (SystemClock.elapsedRealtime() - start));

            byte[] buffer = new byte[BUFFER_SIZE];
            new Random().nextBytes(buffer);
            long deadline = start + timeoutMs;
            long nextSample = start + Math.max(result.getUploadCollectionRate(), 0);
            long sent = 0;
            OutputStream out = conn.getOutputStream();
            while (sent < size && !connectionChanged && !stopped && SystemClock.elapsedRealtime() < deadline) {
                int n = (int) Math.min(buffer.length, size - sent);
                out.write(buffer, 0, n);
                sent += n;
                long now = SystemClock.elapsedRealtime();
                if (result.getUploadCollectionRate() > 0 && now >= nextSample) {
                    samples.add(new SpeedTestResult.ByteCountSample(now - start, getTrafficBytes(false, tag, uid) - startBytes));
                    nextSample = now + result.getUploadCollectionRate();
                }
            }
            boolean finished = sent >= size;
            if (finished) {
                out.close();
                finished = conn.getResponseCode() / 100 == 2;
                readEdgeHeaders(conn, result, false);
            }
            long elapsed = SystemClock.elapsedRealtime() - start;
            long counted = getTrafficBytes(false, tag, uid) - startBytes;
            result.setUploadThroughput(kbps(counted, elapsed));
            result.setUploadThroughputAvg(kbps(sent, elapsed));
            result.setUploadByteCounts(samples);
            result.setCancelled(stopped);
            result.setUploadTPStatus(sent >= size && !finished && !connectionChanged && !stopped
                    ? TestStatus.ERROR.getCode() : endStatus(finished));
            log("Upload " + sent + " bytes (" + counted + " counted) in " + elapsed + " ms");
        } catch (Exception e) {
            result.setUploadTPStatus(failureStatus(e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Resolves the URL's host (timing the lookup into the result) and opens the connection. */
    private static HttpURLConnection open(String url, long timeoutMs, SpeedTestResult result, boolean download) throws java.io.IOException {
        URL target = new URL(url);
        long dnsStart = SystemClock.elapsedRealtime();
        InetAddress address = InetAddress.getByName(target.getHost());
        int dnsMs = (int) (SystemClock.elapsedRealtime() - dnsStart);
        if (download) {
            result.setDlDNS(dnsMs);
            result.setDownloadHostName(target.getHost());
            result.setDownloadHostIP(address.getHostAddress());
        } else {
            result.setUlDNS(dnsMs);
            result.setUploadHostName(target.getHost());
            result.setUploadHostIP(address.getHostAddress());
        }
        HttpURLConnection conn = (HttpURLConnection) target.openConnection();
        conn.setConnectTimeout((int) timeoutMs);
        conn.setReadTimeout((int) timeoutMs);
        return conn;
    }

    private static int failureStatus(Exception e) {
        if (e instanceof java.net.UnknownHostException) {
            return TestStatus.DNS_ERROR.getCode();
        }
        if (e instanceof java.net.SocketTimeoutException) {
            return TestStatus.TIMEOUT.getCode();
        }
        Logger.log(LogLevel.WARNING.code, TAG, "Throughput test failed", e);
        return connectionChanged ? TestStatus.CONNECTION_CHANGED.getCode() : TestStatus.ERROR.getCode();
    }

    /** CDN edge (X-Amz-Cf-Pop), cache (X-Cache) and server time (Date) headers. */
    private static void readEdgeHeaders(HttpURLConnection conn, SpeedTestResult result, boolean download) {
        String edge = conn.getHeaderField("X-Amz-Cf-Pop");
        if (edge != null) {
            if (download) {
                result.setAwsEdgeLocationDownload(edge);
            } else {
                result.setAwsEdgeLocationUpload(edge);
            }
        }
        String cache = conn.getHeaderField("X-Cache");
        if (download && cache != null) {
            result.setAwsXCacheDownload(cache);
        }
        if (conn.getDate() > 0) {
            result.setLastTPServerTime(conn.getDate());
        }
    }

    /** Runs the ping command PingCommand builds and returns its output, or null if it failed. */
    static String runPing(String host, boolean ipv6, ConnectionParams params) {
        PingCommand ping = new PingCommand.Builder().configure(params).useIpv6(ipv6).setHost(host).build();
        // All requests are sent first, so the timeout runs on from the last one.
        int count = ipv6 ? params.getPingCountIpv6() : params.getPingCount();
        double interval = ipv6 ? params.getPingIntervalIpv6() : params.getPingInterval();
        return exec(ipv6 ? ping.buildCommandIpv6() : ping.buildCommand(), (int) Math.ceil(count * interval) + params.getPingTimeout());
    }

    /**
     * Sends the hop's probes with the TTL set to hop. The answering address is the "From" of a
     * time-exceeded reply or, when the target itself answered, the target.
     */
    static TraceHop runTracerouteHop(String host, boolean ipv6, ConnectionParams params, int hop, Boolean mask) {
        PingCommand ping = new PingCommand.Builder().configure(params).useIpv6(ipv6).setHost(host).setTtl(hop).build();
        String command = (ipv6 ? ping.buildCommandIpv6() : ping.buildCommand())
                .replaceFirst(" -c \\d+", " -c " + params.getTracerouteProbeCount());
        String output = exec(command, params.getTracerouteHopTimeout());
        if (output == null) {
            return null;
        }
        Matcher matcher = HOP_ADDRESS.matcher(output);
        boolean reached = output.contains("ttl=") || output.contains("hlim=");
        String address;
        if (matcher.find() && !reached) {
            address = matcher.group(1).replaceAll(":$", "");
        } else if (reached) {
            address = host;
        } else {
            return null;
        }
        return new TraceHop(hop, address, params.getTracerouteProbeCount(), reached, Boolean.TRUE.equals(mask), params);
    }

    private static String exec(String command, int timeoutSec) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            if (!process.waitFor(Math.max(timeoutSec, 1), TimeUnit.SECONDS)) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            Logger.log(LogLevel.WARNING.code, TAG, "Running " + command + " failed", e);
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Fills the device and network state a test sample reports: app state, call, roaming,
     * tethering, airplane, DNS, bandwidth, doze, user interaction and restrictions, and the cells.
     */
    static void populateDeviceState(DeviceStateSample sample, Context context, NetworkType type,
                                    List<CellInfo> cellInfoList, boolean hasFineLocation) {
        sample.setAppState(AppBackgroundCheck.getAppState());
        sample.setCallState(ConnectionInformation.getCallState(context));
        sample.setDataDeviceSettings(ConnectionInformation.getDataRoamingState(context));
        sample.setTetheringStatus(ConnectionInformation.getTetheringState(context));
        sample.setAirplaneMode(ConnectionInformation.getAirplaneModeState(context));
        sample.setDnsList(ConnectionInformation.getDnsServers(context, type));
        int[] bandwidthKbps = ConnectionInformation.getBandwidthKbps(context, type);
        sample.setDownLinkBandwidth(bandwidthKbps[0]);
        sample.setUpLinkBandwidth(bandwidthKbps[1]);
        sample.setDozeMode(DeviceMetrics.getDozeState(context));
        sample.setUserInteraction(DeviceMetrics.getUserInteraction(context));
        sample.setNetworkRestrictions(DeviceMetrics.getNetworkRestrictions(context));
        sample.setCellListSize(ConnectionInformation.countCellInfos(context, cellInfoList, hasFineLocation));
    }

    /** The service state as the throughput test's download status found it. */
    static void populateDownloadStatus(DeviceStateSample sample, Context context, int downloadStatus) {
        NrStateTracker state = ConnectionInformation.getServiceState(context);
        sample.setServiceState(state.getServiceStateCode());
        sample.setLteDuplexMode(state.getDuplexMode());
        sample.setNrState(state.getNrState());
        sample.setEndcState(state.getEndcStatus());
        sample.setNrFreqRange(state.getNrFrequencyRange());
        sample.setCellBandwidths(state.getCellBandwidths());
        sample.setLteCAState(state.getCarrierAggregation());
        sample.setNetworkRegInfo(state.getNriString(downloadStatus));
        sample.setServiceStateInfoPopulated(true);
    }

    /** The VPN state and the byte counters of the network type (mobile, else total), as a passive sample reads them. */
    static void populateNetworkState(DeviceStateSample sample, NetworkType type) {
        sample.setVpnConnected(ConnectionInformation.getVpnConnectionState(FrameworkState.getAppContext()));
        boolean mobile = UtilityFunctions.isMobile(type);
        sample.setTxBytes(mobile ? TrafficStats.getMobileTxBytes() : TrafficStats.getTotalTxBytes());
        sample.setRxBytes(mobile ? TrafficStats.getMobileRxBytes() : TrafficStats.getTotalRxBytes());
    }

    private static void log(String msg) {
        if (loggingEnabled) {
            Logger.log(LogLevel.DEBUG.code, TAG, (currentTest != null ? currentTest + ": " : "") + msg, null);
        }
    }
}
