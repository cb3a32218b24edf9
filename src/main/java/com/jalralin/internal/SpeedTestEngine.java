package com.jalralin.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalralin.InsightCore;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Measures one speed-test phase on a worker thread and reports through the callback on the main
 * looper: CONNECT, then RUN once a server answers, then END (ERROR on failure, ABORTED after
 * cancel). getResult holds the measured values by the time END arrives.
 *
 * The speed-test servers' TCP protocol (port 20000): a connection starts with one line,
 * "PING" (each following line is echoed), "DOWNLOAD" (the server sends until the client closes)
 * or "UPLOAD" (the server reads until the client closes). The HTTP mode uses GET
 * /download?size=N and POST /upload on the same servers. Server entries are "host" or
 * "host:port"; without a port, the config's speed-test port is used.
 */
public class SpeedTestEngine {
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    private static final int HTTP_DOWNLOAD_BYTES = 64 * 1024 * 1024;
    private static final int HTTP_UPLOAD_BYTES = 8 * 1024 * 1024;
    private static final int BUFFER_BYTES = 64 * 1024;
    private static final Pattern PING_REPLY = Pattern.compile("time[=<]([0-9.]+) ms");

    private final SpeedtestCallback callback;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private final BatteryHelper batteryHelper;
    private final LocationHelper locationHelper;
    private volatile boolean cancelled;
    private volatile boolean stopped;
    private boolean tcpMode;
    private BaseTestResult result;
    /** Readings per radio access technology: 2G, 3G, 4G, 4G5G, 5G SA, Wi-Fi, unknown. */
    private final int[] ratCounts = new int[7];

    public SpeedTestEngine(SpeedtestCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
        this.batteryHelper = new BatteryHelper(context);
        this.locationHelper = new LocationHelper(context);
    }

    /** Clears what an earlier run left, so the engine can run a phase. */
    public void prepare() {
        cancelled = false;
        stopped = false;
        result = null;
        java.util.Arrays.fill(ratCounts, 0);
    }

    /** In TCP mode the engine's sockets send each write at once (no Nagle delay). */
    public void setTcpMode(boolean tcpMode) {
        this.tcpMode = tcpMode;
    }

    public BaseTestResult getResult() {
        return result;
    }

    /** Ends the running phase; it reports ABORTED. */
    public void cancel() {
        cancelled = true;
        stopped = true;
        closeAll();
    }

    /** Frees the sockets of a finished phase. */
    public void release() {
        stopped = true;
        closeAll();
    }

    private interface Phase {
        void run() throws Exception;
    }

    /** A stream of a throughput phase: it counts the bytes it moves until stopped. */
    private interface Stream {
        void run(String host, int port, AtomicLong bytes, CountDownLatch connected) throws IOException;
    }

    /**
     * TCP20000 pings by echo lines on one connection; HTTP mode times the TCP connection set-up
     * to the server. Progress values are the round-trip times in ms.
     */
    public void runTcpPing(final TcpPingParams params, MeasurementType type, final boolean background, TriggerSource source) {
        final LatencyTestResult latency = new LatencyTestResult();
        final String[] servers = servers(params.server, InsightCore.getInsightConfig().getPingServers());
        final boolean echo = type == MeasurementType.TCP20000;
        start(latency, type, servers, () -> {
            Socket socket = connectAny(latency, servers);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = socket.getOutputStream();
            if (echo) {
                socket.setSoTimeout(CONNECT_TIMEOUT_MILLIS);
                out.write("PING\n".getBytes(StandardCharsets.US_ASCII));
            } else {
                socket.close();
            }
            post(TestState.RUN, latency.Server, null);
            List<Double> rtts = new ArrayList<>();
            for (int i = 0; i < params.count && !stopped; i++) {
                long begin = System.nanoTime();
                if (echo) {
                    out.write(("seq " + i + "\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    if (in.readLine() == null) {
                        throw new IOException("server closed the connection");
                    }
                } else {
                    connect(HostPort.host(latency.Server), HostPort.port(latency.Server, 0)).close();
                }
                double rtt = (System.nanoTime() - begin) / 1e6;
                rtts.add(rtt);
                countRat();
                if (!background) {
                    callback.onProgressCount((i + 1f) / params.count, (int) Math.round(rtt));
                }
                Thread.sleep(params.sleep);
            }
            setLatency(latency, rtts);
        });
    }

    /** Runs the system ping and reads each reply's time. */
    public void runIcmpPing(String ip, final int count, final int sleepMs, final int timeoutMs, final int packetSize,
                            final boolean dontFragment, final boolean background, TriggerSource source) {
        final LatencyTestResult latency = new LatencyTestResult();
        final String host = HostPort.host(ip).replace("[", "").replace("]", "");
        start(latency, null, new String[]{host}, () -> {
            latency.Server = host;
            latency.IpVersion = InetAddress.getByName(host) instanceof Inet6Address ? 6 : 4;
            List<String> command = new ArrayList<>();
            command.add("ping");
            command.add("-n");
            command.add("-c");
            command.add(String.valueOf(count));
            command.add("-i");
            command.add(String.format(Locale.ROOT, "%.3f", sleepMs / 1000.0));
            command.add("-W");
            command.add(String.valueOf(Math.max(1, timeoutMs / 1000)));
            command.add("-s");
            command.add(String.valueOf(packetSize));
            if (dontFragment) {
                command.add("-M");
                command.add("do");
            }
            command.add(host);
            final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            open.add(process::destroy);
            post(TestState.RUN, host, null);
            List<Double> rtts = new ArrayList<>();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.US_ASCII));
            for (String line; (line = in.readLine()) != null; ) {
                Matcher reply = PING_REPLY.matcher(line);
                if (reply.find()) {
                    double rtt = Double.parseDouble(reply.group(1));
                    rtts.add(rtt);
                    countRat();
                    if (!background) {
                        callback.onProgressCount((float) rtts.size() / count, (int) Math.round(rtt));
                    }
                }
            }
            process.waitFor();
            if (rtts.isEmpty() && !cancelled) {
                throw new IOException("no ping reply from " + host);
            }
            setLatency(latency, rtts);
        });
    }

    public void runTcpDownload(TcpDownloadParams params, MeasurementType type, boolean background, TriggerSource source) {
        runThroughput(params.server, InsightCore.getInsightConfig().getDownloadServers(), type, params.testSockets,
                params.measureLength, params.reportingInterval, background, (host, port, bytes, connected) -> {
                    Socket socket = connect(host, port);
                    socket.getOutputStream().write("DOWNLOAD\n".getBytes(StandardCharsets.US_ASCII));
                    connected.countDown();
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[BUFFER_BYTES];
                    for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                        bytes.addAndGet(n);
                    }
                });
    }

    public void runTcpUpload(TcpUploadParams params, MeasurementType type, boolean background, TriggerSource source) {
        runThroughput(params.server, InsightCore.getInsightConfig().getUploadServers(), type, params.testSockets,
                params.measureLength, params.reportingInterval, background, (host, port, bytes, connected) -> {
                    Socket socket = connect(host, port);
                    OutputStream out = socket.getOutputStream();
                    out.write("UPLOAD\n".getBytes(StandardCharsets.US_ASCII));
                    connected.countDown();
                    byte[] buffer = new byte[BUFFER_BYTES];
                    while (!stopped) {
                        out.write(buffer);
                        bytes.addAndGet(buffer.length);
                    }
                });
    }

    /** Repeats GET /download?size=N on one connection at a time until the time is up. */
    public void runHttpDownload(HttpDownloadParams params, MeasurementType type, boolean background, TriggerSource source) {
        runThroughput(params.server, InsightCore.getInsightConfig().getDownloadServers(), type, 1,
                params.duration, params.reportingInterval, background, (host, port, bytes, connected) -> {
                    byte[] buffer = new byte[BUFFER_BYTES];
                    while (!stopped) {
                        HttpURLConnection connection = http(host, port, "/download?size=" + HTTP_DOWNLOAD_BYTES);
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new IOException("HTTP " + connection.getResponseCode());
                        }
                        connected.countDown();
                        try (InputStream in = connection.getInputStream()) {
                            for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                                bytes.addAndGet(n);
                            }
                        }
                    }
                });
    }

    /** Repeats POST /upload of N bytes until the time is up; the server answers with its count. */
    public void runHttpUpload(HttpUploadParams params, MeasurementType type, boolean background, TriggerSource source) {
        runThroughput(params.server, InsightCore.getInsightConfig().getUploadServers(), type, 1,
                params.duration, params.reportingInterval, background, (host, port, bytes, connected) -> {
                    byte[] buffer = new byte[BUFFER_BYTES];
                    while (!stopped) {
                        HttpURLConnection connection = http(host, port, "/upload");
                        connection.setDoOutput(true);
                        connection.setFixedLengthStreamingMode(HTTP_UPLOAD_BYTES);
                        try (OutputStream out = connection.getOutputStream()) {
                            connected.countDown();
                            for (int sent = 0; sent < HTTP_UPLOAD_BYTES && !stopped; sent += buffer.length) {
                                out.write(buffer);
                                bytes.addAndGet(buffer.length);
                            }
                        }
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new IOException("HTTP " + connection.getResponseCode());
                        }
                    }
                });
    }

    /**
     * Starts the streams (stream i on server i modulo the list), and once one has connected,
     * reads the byte count every reporting interval until the measure time is up. Each reading
     * is a rate in bit/s.
     */
    private void runThroughput(ServerInfo server, String configured, MeasurementType type, int streams, final long length,
                               final long interval, final boolean background, final Stream stream) {
        final ThroughputTestResult throughput = new ThroughputTestResult();
        final String[] servers = servers(server, configured);
        final int count = Math.max(1, streams);
        start(throughput, type, servers, () -> {
            final AtomicLong bytes = new AtomicLong();
            final CountDownLatch connected = new CountDownLatch(1);
            final AtomicReference<String> measured = new AtomicReference<>();
            final List<Exception> failures = new CopyOnWriteArrayList<>();
            List<Thread> threads = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                final String entry = servers[i % servers.length];
                final CountDownLatch streamConnected = new CountDownLatch(1) {
                    @Override
                    public void countDown() {
                        measured.compareAndSet(null, entry);
                        super.countDown();
                        connected.countDown();
                    }
                };
                Thread thread = new Thread(() -> {
                    try {
                        stream.run(HostPort.host(entry), HostPort.port(entry, defaultPort()), bytes, streamConnected);
                    } catch (Exception e) {
                        if (!stopped) {
                            failures.add(e);
                        }
                    }
                }, "speedtest-stream-" + i);
                threads.add(thread);
                thread.start();
            }
            while (!connected.await(50, TimeUnit.MILLISECONDS)) {
                if (failures.size() == count || stopped) {
                    throw failures.isEmpty() ? new IOException("stopped") : failures.get(0);
                }
            }
            throughput.Server = measured.get();
            throughput.IpVersion = InetAddress.getByName(HostPort.host(measured.get())) instanceof Inet6Address ? 6 : 4;
            post(TestState.RUN, throughput.Server, null);
            List<Double> rates = new ArrayList<>();
            long begin = System.nanoTime();
            long last = begin;
            long lastBytes = 0;
            while (!stopped && (last - begin) / 1000000 < length && failures.size() < count) {
                Thread.sleep(interval);
                long now = System.nanoTime();
                long moved = bytes.get();
                double rate = (moved - lastBytes) * 8 * 1e9 / Math.max(1, now - last);
                rates.add(rate);
                countRat();
                last = now;
                lastBytes = moved;
                if (!background) {
                    callback.onProgressTime(Math.min(1f, (now - begin) / 1e6f / length), Math.round(rate));
                }
            }
            stopped = true;
            closeAll();
            for (Thread thread : threads) {
                thread.join(CONNECT_TIMEOUT_MILLIS);
            }
            if (!failures.isEmpty() && lastBytes == 0) {
                throw failures.get(0);
            }
            throughput.TotalBytes = lastBytes;
            throughput.setValues(toArray(rates));
            throughput.Success = !cancelled && lastBytes > 0;
        });
    }

    /**
     * Runs a phase on a worker thread with the device context taken before and after it.
     */
    private void start(final BaseTestResult phaseResult, MeasurementType type, final String[] servers, final Phase phase) {
        phaseResult.MeasurementType = type;
        result = phaseResult;
        new Thread(() -> {
            collectInfo(phaseResult, true);
            post(TestState.CONNECT, servers.length > 0 ? servers[0] : "", null);
            TestState end = TestState.END;
            String message = null;
            try {
                if (servers.length == 0) {
                    throw new IOException("no server configured");
                }
                phase.run();
            } catch (Exception e) {
                end = TestState.ERROR;
                message = String.valueOf(e.getMessage());
            } finally {
                stopped = true;
                closeAll();
            }
            collectInfo(phaseResult, false);
            setRatShares(phaseResult);
            if (cancelled) {
                end = TestState.ABORTED;
                phaseResult.Success = false;
            }
            if (message != null && !cancelled) {
                final String text = message;
                handler.post(() -> callback.onEngineMessage(1f, text, -1, 0));
            }
            post(end, phaseResult.Server, message);
        }, "speedtest-engine").start();
    }

    private void post(final TestState state, String server, String message) {
        final TestEventInfo info = new TestEventInfo(server, message);
        final long time = TimeServer.getCurrentTime();
        handler.post(() -> callback.onEngineEvent(state, info, time));
    }

    private void collectInfo(BaseTestResult target, boolean atStart) {
        TimeInfo time = TimeServer.getTimeInfo();
        BatteryInfo battery = batteryHelper.getBatteryInfo();
        LocationInfo location = locationHelper.getLocationInfo();
        MemoryInfo memory = DeviceInfoHelper.getMemoryInfo(context);
        RadioInfo radio = InsightCore.getRadioController().getRadioInfo();
        TrafficInfo traffic = DeviceInfoHelper.getTrafficInfo();
        WifiInfo wifi = InsightCore.getWifiController().getWifiInfo();
        if (atStart) {
            target.TimeInfoOnStart = time;
            target.BatteryInfoOnStart = battery;
            target.LocationInfoOnStart = location;
            target.MemoryInfoOnStart = memory;
            target.RadioInfoOnStart = radio;
            target.TrafficInfoOnStart = traffic;
            target.WifiInfoOnStart = wifi;
        } else {
            target.TimeInfoOnEnd = time;
            target.BatteryInfoOnEnd = battery;
            target.LocationInfoOnEnd = location;
            target.MemoryInfoOnEnd = memory;
            target.RadioInfoOnEnd = radio;
            target.TrafficInfoOnEnd = traffic;
            target.WifiInfoOnEnd = wifi;
        }
    }

    private void countRat() {
        RadioInfo radio = InsightCore.getRadioController().getRadioInfo();
        int index = 6;
        if (radio.ConnectionType == NetworkType.WiFi) {
            index = 5;
        } else if (radio.ConnectionType == NetworkType.Mobile && radio.Generation != null) {
            index = radio.Generation.ordinal();
        }
        synchronized (ratCounts) {
            ratCounts[index]++;
        }
    }

    /** NetworkGeneration's order (2G, 3G, 4G, 5G NSA, 5G SA) is the order of ratCounts. */
    private void setRatShares(BaseTestResult target) {
        double total = 0;
        for (int n : ratCounts) {
            total += n;
        }
        if (total == 0) {
            return;
        }
        target.RatShare2G = ratCounts[0] / total;
        target.RatShare3G = ratCounts[1] / total;
        target.RatShare4G = ratCounts[2] / total;
        target.RatShare4G5G = ratCounts[3] / total;
        target.RatShare5GSA = ratCounts[4] / total;
        target.RatShareWiFi = ratCounts[5] / total;
        target.RatShareUnknown = ratCounts[6] / total;
    }

    private static void setLatency(LatencyTestResult latency, List<Double> rtts) {
        latency.setValues(toArray(rtts));
        double jitter = 0;
        for (int i = 1; i < rtts.size(); i++) {
            jitter += Math.abs(rtts.get(i) - rtts.get(i - 1));
        }
        latency.Jitter = rtts.size() > 1 ? jitter / (rtts.size() - 1) : 0;
        latency.Success = !rtts.isEmpty();
    }

    private static double[] toArray(List<Double> values) {
        double[] array = new double[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }

    /** The phase's own servers, else the configured comma-separated list. */
    private static String[] servers(ServerInfo server, String configured) {
        if (server != null && server.ips != null && server.ips.length > 0) {
            return server.ips;
        }
        return configured.isEmpty() ? new String[0] : configured.split(",");
    }

    private static int defaultPort() {
        return InsightCore.getInsightConfig().getSpeedtestPort();
    }

    /** Connects to the first server that answers and notes it as the phase's server. */
    private Socket connectAny(BaseTestResult target, String[] servers) throws IOException {
        IOException last = null;
        for (String entry : servers) {
            try {
                Socket socket = connect(HostPort.host(entry.trim()), HostPort.port(entry.trim(), defaultPort()));
                target.Server = HostPort.host(entry.trim()) + ":" + socket.getPort();
                target.IpVersion = socket.getInetAddress() instanceof Inet6Address ? 6 : 4;
                return socket;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    private Socket connect(String host, int port) throws IOException {
        Socket socket = new Socket();
        open.add(socket);
        socket.setTcpNoDelay(tcpMode);
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
        return socket;
    }

    private HttpURLConnection http(String host, int port, String path) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL("http", host, port, path).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setUseCaches(false);
        open.add(connection::disconnect);
        return connection;
    }

    private void closeAll() {
        for (Closeable closeable : open) {
            try {
                closeable.close();
            } catch (Exception ignored) {
                // already closed
            }
        }
        open.clear();
    }
}
