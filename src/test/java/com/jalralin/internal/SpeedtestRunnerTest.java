package com.jalralin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.os.Looper;

import com.jalralin.InsightCore;
import com.jalralin.standin.IspLookupServer;
import com.jalralin.standin.SpeedTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeedtestRunnerTest {
    private SpeedTestServer server;
    private IspLookupServer isp;
    private final List<ProgressState> states = new ArrayList<>();
    private final List<BaseTestResult> results = new ArrayList<>();
    private boolean offMainThread;

    private final SpeedtestListener listener = new SpeedtestListener() {
        private void record(Object event) {
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            if (event instanceof ProgressState) {
                states.add((ProgressState) event);
            } else if (event instanceof BaseTestResult) {
                results.add((BaseTestResult) event);
            }
        }

        public void onStatusChanged(ProgressState state) { record(state); }
        public void onLatencyTestResult(LatencyTestData data) { record(data); }
        public void onDownloadTestResult(DownloadTestData data) { record(data); }
        public void onUploadTestResult(UploadTestData data) { record(data); }
        public void onProgressTime(float progress, long value) { record(null); }
        public void onProgressCount(float progress, int value) { record(null); }
    };

    @Before
    public void startServers() throws Exception {
        server = new SpeedTestServer(0);
        isp = new IspLookupServer(0);
    }

    @After
    public void stopServers() throws Exception {
        server.close();
        isp.close();
    }

    private SpeedtestRunner runner(String modes) {
        return runner("127.0.0.1:" + server.getPort(), modes);
    }

    private SpeedtestRunner runner(String downloadServers, String modes) {
        String at = "127.0.0.1:" + server.getPort();
        InsightCore.init(RuntimeEnvironment.getApplication(), "{\"projectId\":\"p1\",\"pingCount\":5,\"speedtestSockets\":2,"
                + "\"pingServers\":\"" + at + "\",\"downloadServers\":\"" + downloadServers + "\",\"uploadServers\":\"" + at + "\","
                + "\"ispLookupUrl\":\"" + isp.getUrl() + "\"," + modes + "}");
        return new SpeedtestRunner(listener, RuntimeEnvironment.getApplication());
    }

    private void runUntil(ProgressState... ends) throws InterruptedException {
        for (int i = 0; i < 1200 && states.stream().noneMatch(List.of(ends)::contains); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static long rows(String table) {
        return DatabaseUtils.queryNumEntries(InsightCore.getDatabaseHelper().getReadableDatabase(), table);
    }

    private static long statsRows() {
        return DatabaseUtils.queryNumEntries(InsightCore.getStatsDatabase().getReadableDatabase(), StatsDatabase.TABLE);
    }

    @Test
    public void tcpRunMeasuresAllThreePhasesAndSavesOneRow() throws Exception {
        SpeedtestRunner runner = runner("\"speedtestPort\":20000");
        runner.startDefaultTest();
        runUntil(ProgressState.FINISH, ProgressState.ERROR);

        assertEquals(List.of(ProgressState.PING_INIT, ProgressState.PING_RUN, ProgressState.PING_END, ProgressState.DOWN_INIT,
                ProgressState.DOWN_RUN, ProgressState.DOWN_END, ProgressState.UP_INIT, ProgressState.UP_RUN,
                ProgressState.UP_END, ProgressState.FINISH), states);
        assertFalse(offMainThread);
        SpeedtestResult result = runner.getResult();
        assertEquals(PingType.TPing, result.LatencyTest.PingType);
        assertEquals(MeasurementType.TCP20000, result.LatencyTest.MeasurementType);
        assertEquals(5, result.LatencyTest.MeasurementPointsLatency.length);
        assertTrue(result.LatencyTest.Success && result.LatencyTest.RttMax >= result.LatencyTest.RttMin);
        assertTrue(result.DownloadTest.Success && result.DownloadTest.AvgValue > 0);
        assertTrue(result.UploadTest.Success && result.UploadTest.AvgValue > 0);
        assertTrue(server.getBytesSent() > 0 && server.getBytesReceived() > 0);
        assertEquals(SpeedtestEndState.UploadTestEnd, result.SpeedtestEndState);
        assertTrue(result.IspInfo.SuccessfulIspLookup);
        assertEquals("Loopback", result.IspInfo.IspName);
        assertEquals(3, results.size());
        assertEquals(1, rows("ST"));
        assertEquals(1, statsRows());
    }

    @Test
    public void icmpAndHttpRunMeasuresWithThoseModes() throws Exception {
        SpeedtestRunner runner = runner("\"speedtestPort\":" + server.getPort()
                + ",\"icmpPing\":true,\"httpDownload\":true,\"httpUpload\":true,\"statsDatabase\":false");
        runner.startDefaultTest();
        runUntil(ProgressState.FINISH, ProgressState.ERROR);

        assertEquals(ProgressState.FINISH, states.get(states.size() - 1));
        SpeedtestResult result = runner.getResult();
        assertEquals(PingType.ICMP, result.LatencyTest.PingType);
        assertEquals(5, result.LatencyTest.MeasurementPointsLatency.length);
        assertEquals(MeasurementType.HTTP_FILE_DOWNLOAD, result.DownloadTest.MeasurementType);
        assertEquals(MeasurementType.HTTP_FILE_UPLOAD, result.UploadTest.MeasurementType);
        assertTrue(result.DownloadTest.AvgValue > 0 && result.UploadTest.AvgValue > 0);
        assertEquals(1, rows("ST"));
        assertEquals(0, statsRows());
    }

    @Test
    public void downloadNamesTheServerItMeasuredOn() throws Exception {
        int closed;
        try (ServerSocket unused = new ServerSocket(0)) {
            closed = unused.getLocalPort();
        }
        String at = "127.0.0.1:" + server.getPort();
        SpeedtestRunner runner = runner("127.0.0.1:" + closed + "," + at, "\"speedtestPort\":20000");
        runner.startDefaultTest();
        runUntil(ProgressState.FINISH, ProgressState.ERROR);

        assertTrue(runner.getResult().DownloadTest.Success);
        assertEquals(at, runner.getResult().DownloadTest.Server);
    }

    @Test
    public void cancelAbortsTheRunAndSavesNothing() throws Exception {
        SpeedtestRunner runner = runner("\"speedtestPort\":20000");
        runner.startDefaultTest();
        runUntil(ProgressState.DOWN_RUN);
        runner.cancelTest();
        runUntil(ProgressState.ABORTED);

        assertEquals(ProgressState.ABORTED, states.get(states.size() - 1));
        assertFalse(states.contains(ProgressState.UP_INIT));
        assertFalse(runner.getResult().DownloadTest.Success);
        assertEquals(0, rows("ST"));
    }
}
