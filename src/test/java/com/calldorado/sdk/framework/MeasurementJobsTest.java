package com.calldorado.sdk.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.util.ReflectionHelpers;

import stubs.QosTestServer;

/**
 * The QoS measurements against the stand-in server (stubs/stubs/QosTestServer) and Debian's ping
 * at /system/bin/ping, each started the way the framework starts it, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MeasurementJobsTest.RunningClock.class, MeasurementJobsTest.LoopbackTrafficStats.class})
public class MeasurementJobsTest {
    private static QosTestServer server;

    /** Robolectric's elapsed-time clock stands still unless a test advances it; on a device it runs. */
    @Implements(SystemClock.class)
    public static class RunningClock extends ShadowPausedSystemClock {
        @Implementation
        protected static long elapsedRealtime() {
            return System.nanoTime() / 1_000_000;
        }

        @Implementation
        protected static long elapsedRealtimeNanos() {
            return System.nanoTime();
        }
    }

    /** Robolectric's TrafficStats count nothing: the device's totals here are this machine's loopback counters. */
    @Implements(TrafficStats.class)
    public static class LoopbackTrafficStats {
        @Implementation
        protected static long getTotalRxBytes() {
            return loopbackBytes(1);
        }

        @Implementation
        protected static long getTotalTxBytes() {
            return loopbackBytes(9);
        }

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return TrafficStats.UNSUPPORTED;
        }

        private static long loopbackBytes(int column) {
            try {
                for (String line : Files.readAllLines(Paths.get("/proc/net/dev"))) {
                    String[] f = line.trim().split("[:\\s]+");
                    if (f[0].equals("lo")) {
                        return Long.parseLong(f[column]);
                    }
                }
            } catch (Exception ignored) {
            }
            return TrafficStats.UNSUPPORTED;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // The UDP port is fixed (10050); another build's run on this machine may hold it a while.
        for (int i = 0; ; i++) {
            try {
                server = new QosTestServer(0);
                return;
            } catch (BindException e) {
                if (i == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        FrameworkState.setAppContext(RuntimeEnvironment.getApplication());
        FrameworkState.setConnectionType(NetworkType.WIFI.getRepNumber());
    }

    @After
    public void tearDown() {
        QosDefaults.measurementLog.clear();
        QosDefaults.pendingSamples.clear();
        Measurement.setInterrupted(false);
    }

    /** Test parameters for the server given: packets of 32 B at the delay given, 5 s timeout; upload method as given. */
    static TestParams params(QosTestServer server, int packets, int delayMs, String uploadMethod) throws Exception {
        TestParams p = new TestParams(new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>(),
                new ArrayList<Double[]>(), new ArrayList<Integer>(), TestSize.MICRO_TEST, 10, 10, 0, 0, "local", null,
                server.url() + "/download/testfile", server.url() + "/uploadfile", uploadMethod, "127.0.0.1",
                32, packets, 5, delayMs, 0, 0, 0, 5, 50, 50);
        ConnectionParams icmp = p.getIcmpConfig();
        icmp.getServers().add("127.0.0.1");
        set(icmp, "pingCount", 3);
        set(icmp, "pingInterval", 0.2);
        return p;
    }

    private static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The first row of table that matches where, column name to text, waiting up to 20 s for it. */
    private static ContentValues firstRow(String table, String where) throws Exception {
        for (int i = 0; i < 200; i++) {
            try (Cursor c = FrameworkState.getDatabase().rawQuery("SELECT * FROM " + table + " WHERE " + where, null)) {
                if (c.moveToFirst()) {
                    ContentValues row = new ContentValues();
                    for (int k = 0; k < c.getColumnCount(); k++) {
                        row.put(c.getColumnName(k), c.getString(k));
                    }
                    return row;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no row in " + table);
    }

    /** The connection row and byte baseline that ConnectionInsertTask leaves for a Wi-Fi connection that began a minute ago. */
    private static int wifiConnection(long now) {
        ContentValues connection = new ContentValues();
        connection.put("C0", NetworkType.WIFI.getRepNumber());
        connection.put("C4", UtilityFunctions.toEpochSeconds(now) - 60);
        connection.put("C5", 0);
        int connId = (int) FrameworkState.getDatabase().insert(Constants.CONNECTION_TABLE, null, connection);
        FrameworkState.setLastKnownConnectionId(connId);
        FrameworkState.setInitialRxBytes(TrafficStats.getTotalRxBytes());
        FrameworkState.setInitialTxBytes(TrafficStats.getTotalTxBytes());
        return connId;
    }

    private static String trigger(String qosId) {
        try (Cursor c = FrameworkState.getDatabase().rawQuery("SELECT Trigger FROM " + QosTable.TABLE_NAME
                + " WHERE _id=?", new String[]{qosId})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void serverResponseTestMatchesTheEchoesOfItsNumberedPackets() throws Exception {
        TestParams p = params(server, 10, 10, null);
        TestResult sr = new QosTestHelper().runTest(p, ConnectionState.buildTestArgs(p)[2]);

        assertEquals(TestStatus.COMPLETED.getCode(), sr.getStatus());
        assertEquals("127.0.0.1", sr.getServerIp());
        assertEquals(10, sr.getPacketsSent());
        assertEquals(0.0, sr.getPacketLossPercent(), 0);
        assertTrue(sr.getMinLatency() >= 0 && sr.getMinLatency() <= sr.getAverageLatency()
                && sr.getAverageLatency() <= sr.getMaxLatency() && sr.getMaxLatency() < 1000);
        assertTrue(sr.getPacketTimes().startsWith("[[0,") && sr.getPacketTimes().contains("],[9,"));
    }

    @Test
    public void throughputTestDownloadsTheSizedFileAndPutsTheUploadByDefault() throws Exception {
        TestParams p = params(server, 10, 10, null);
        SpeedTestResult tp = new QosTestHelper().runQosTest(RuntimeEnvironment.getApplication(), p,
                ConnectionState.buildTestArgs(p), new DeviceStateSample(true));

        assertEquals(TestStatus.COMPLETED.getCode(), tp.getDownloadTPStatus());
        assertEquals(TestStatus.COMPLETED.getCode(), tp.getUploadTPStatus());
        assertTrue(tp.getSuccess());
        // Bytes read over the time taken, and the device counters over the same time.
        assertTrue(tp.getDownloadThroughputAvg() > 0 && tp.getDownloadThroughput() > 0);
        assertTrue(tp.getUploadThroughputAvg() > 0 && tp.getUploadThroughput() > 0);
        // No upload method configured: the default PUT, with the whole MICRO_TEST body.
        assertEquals("PUT", tp.getHttpMethod());
        assertEquals(TestSize.MICRO_TEST.getSampleSize(), server.lastUploadBytes());
    }

    @Test
    public void pingTestRunsThePingCommandAndReadsItsOutput() throws Exception {
        NetworkTestResult ping = new QosTestHelper().runPingTest(params(server, 10, 10, null).getIcmpConfig());

        assertEquals(TestStatus.COMPLETED.getCode(), ping.getIcmpTestStatus());
        assertEquals("127.0.0.1", ping.getIcmpServerIP());
        assertEquals(64, ping.getIcmpTtl());
        assertEquals(QosDefaults.PING_PAYLOAD_BYTES + 28, ping.getIcmpBytesSent());
        assertEquals(3, ping.getIcmpPacketSent(), 0);
        assertEquals(0, ping.getIcmpPacketLost(), 0);
        assertTrue(ping.getIcmpLatencyMin() > 0 && ping.getIcmpLatencyMin() <= ping.getIcmpLatencyAvg()
                && ping.getIcmpLatencyAvg() <= ping.getIcmpLatencyMax());
    }

    @Test
    public void tracerouteReachesTheLoopbackTargetAtTheFirstHop() throws Exception {
        Bundle trace = QosTestRunner.runTraceroute(params(server, 10, 10, null).getIcmpConfig(), "127.0.0.1", "127.0.0.1");

        assertEquals(TestStatus.COMPLETED.getCode(), trace.getInt("ttqos_9"));
        assertEquals(1, trace.getInt(QosDefaults.getTtqosKey7()));
        assertTrue(trace.getString("ttqos_8").startsWith("[[1,"));
    }

    @Test
    public void fullRunStoresTheMeasuredSampleForItsConnection() throws Exception {
        QosDefaults.measurementLog.add(params(server, 10, 10, null));
        long now = System.currentTimeMillis();
        int connId = wifiConnection(now);

        QosTestRunner.runTests(connId, true, true, false, true, EventType.ConnectionChange.getRepNumber(), now);

        ContentValues row = firstRow(QosTable.TABLE_NAME, "CID=" + connId);
        assertEquals(String.valueOf(UtilityFunctions.toEpochSeconds(now)), row.getAsString("StartTime"));
        for (String status : new String[]{"SrStatus", "DlStatus", "UlStatus", "IcmpStatus"}) {
            assertEquals(status, "0", row.getAsString(status));
        }
        assertEquals("0.0", row.getAsString("SrPacketLoss"));
        assertTrue(Double.parseDouble(row.getAsString("DlThroughput")) > 0);
        assertTrue(Double.parseDouble(row.getAsString("UlThroughput")) > 0);
        assertTrue(Long.parseLong(row.getAsString("DeltaRxBytes")) >= TestSize.MICRO_TEST.getSampleCount());
    }

    @Test
    public void videoRunHandsItsResultToTheVideoRow() throws Exception {
        QosDefaults.pendingSamples.add(new VideoTestConfig(0, server.url() + "/download/testfile100KB", 1, 0, 0,
                "local", new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>(),
                new ArrayList<Integer>(), new ArrayList<Double[]>(), "", "", 1, new ArrayList<String[]>(), 0, null, null));
        long now = System.currentTimeMillis();
        int connId = wifiConnection(now);
        // A fresh last location, as restored from the stored one; passive samples need it.
        GoogleLocationService.parseStoredLocation("{lastKnownLat:55.7,lastKnownLng:12.6,lastKnownSpeed:0,"
                + "lastKnownAltitude:0,lastKnownBearing:0,lastKnownHorizontalAccuracy:5,lastKnownVerticalAccuracy:5,"
                + "lastLocationChange:0,lastLocationChangeInDeviceTime:" + now + "}");

        QosTestRunner.runVideoTest(now, connId);

        // TV22 is the start time.
        ContentValues row = firstRow(VideoResultValues2.tableName, "TV22=" + UtilityFunctions.toEpochSeconds(now));
        assertTrue(row.getAsString("TV14").contains("127.0.0.1"));
        // The row refers to the VideoStart and VideoEnd samples stored around the test.
        assertEquals(String.valueOf(EventType.VideoStart.getRepNumber()), trigger(row.getAsString("QoSIDStart")));
        assertEquals(String.valueOf(EventType.VideoEnd.getRepNumber()), trigger(row.getAsString("QoSIDEnd")));
    }

    /**
     * The stored configuration's test parameters: an entry that cannot be read is left out, and what
     * an entry omits falls back to the defaults (the QosDefaults download host, the default size and
     * upload method).
     */
    @Test
    public void configuredTestParametersLeaveOutUnreadableEntriesAndDefaultWhatTheyOmit() throws Exception {
        // The configuration is read through the first application that asked for it; this test's is a new one
        ReflectionHelpers.setStaticField(RemoteConfiguration.class, "instance", null);
        new CacheCleaner(RuntimeEnvironment.getApplication()).putValue("tut", new JSONObject().put("tutTestParams",
                new JSONArray().put(new JSONObject().put("throughputTestSize", "NO_SUCH_SIZE"))
                        .put(new JSONObject().put("qosResponseUrl", "127.0.0.1")).toString()).toString());
        com.calldorado.sdk.framework.Config.loadConfig(RuntimeEnvironment.getApplication());

        assertEquals(1, QosDefaults.measurementLog.size());
        TestParams p = QosTestRunner.getTestParams();
        assertArrayEquals(new String[]{QosDefaults.getDownloadUrl(), QosDefaults.getUploadUrl(), "127.0.0.1"},
                ConnectionState.buildTestArgs(p));
        assertEquals(QosDefaults.getCurrentTestSize(), p.getThroughputTestSize());
        assertNull(p.getUploadHttpMethod());
    }

    @Test
    public void lossCountsUniqueRepliesAndJitterOnlyConsecutiveOnes() throws Exception {
        QosTestHelper helper = new QosTestHelper();
        TestResult result = new TestResult();
        long ms = 1_000_000;
        // Four sent; packet 1 echoed twice, packet 2 lost, packet 3 after a gap.
        long[] send = {0, 10 * ms, 20 * ms, 30 * ms};
        long[] recv = {2 * ms, 14 * ms, 15 * ms, 32 * ms};
        call(helper, "computeStats", params(server, 4, 10, null), recv, send, new int[]{0, 1, 1, 3}, result);

        assertEquals(1.0, result.getMinLatency(), 1e-9);
        assertEquals(2.0, result.getMaxLatency(), 1e-9);
        assertEquals(4.0 / 3, result.getAverageLatency(), 1e-6);
        assertEquals(1.0, result.getAverageJitter(), 1e-9);
        assertEquals(1, result.getPacketsLost());
        assertEquals(25.0, result.getPacketLossPercent(), 0);
        assertEquals(2, result.getPacketsLostWithBad());
        assertEquals(50.0, result.getPacketLossPercentWithBad(), 0);
    }

    @Test
    public void pingOutputIsReadAsHalvedRoundTripsAndPacketCounts() throws Exception {
        QosTestHelper helper = new QosTestHelper();
        String out = "PING 10.0.0.1 (10.0.0.1) 56(84) bytes of data.\n"
                + "64 bytes from 10.0.0.1: icmp_seq=1 ttl=57 time=10.0 ms\n\n"
                + "--- 10.0.0.1 ping statistics ---\n"
                + "5 packets transmitted, 4 received, 20% packet loss, time 4005ms\n"
                + "rtt min/avg/max/mdev = 10.0/20.0/30.0/4.0 ms\n";

        assertArrayEquals(new Double[]{5.0, 10.0, 15.0}, (Double[]) call(helper, "parseRttStats", out));
        assertArrayEquals(new int[]{5, 1, 20}, (int[]) call(helper, "parsePacketCounts", out));
        assertEquals(57, call(helper, "parseTtl", out));
        assertEquals(84, call(helper, "parseBytesSent", out, false));
        assertEquals(56 + 48, call(helper, "parseBytesSent", "PING6 ::1 56 data bytes", true));
        assertEquals("10.0.0.1", call(helper, "parseHostAddress", out));
        assertNull(call(helper, "parseRttStats", "5 packets transmitted, 0 received, 100% packet loss"));
    }

    @Test
    public void traceHopAddressIsTheReplyingRouterWithOrWithoutItsName() throws Exception {
        Field hopAddress = Measurement.class.getDeclaredField("HOP_ADDRESS");
        hopAddress.setAccessible(true);
        for (String line : new String[]{"From 192.168.1.1 icmp_seq=1 Time to live exceeded",
                "From _gateway (192.168.1.1) icmp_seq=1 Time to live exceeded"}) {
            Matcher m = ((Pattern) hopAddress.get(null)).matcher(line);
            assertTrue(m.find());
            assertEquals("192.168.1.1", m.group(1));
        }
    }

    @Test
    public void connectionChangeDuringTheServerResponseTestCancelsTheRun() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Thread change = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            // A connection change begins a NAT session.
            NatManager.beginNatSession();
        });
        change.start();

        DeviceStateSample sample = QosTestRunner.runTest(context, NetworkType.WIFI, System.currentTimeMillis(),
                params(server, 100, 20, null), 1, EventType.ConnectionChange.getRepNumber(), true, null, null, false);
        change.join();
        NatManager.endNatSession();

        assertNull(sample);
    }
}
