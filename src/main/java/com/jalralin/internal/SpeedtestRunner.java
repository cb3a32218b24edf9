/*
 * Runs a speed test in three phases (latency, then download, then upload), snapshots device and
 * network state around them, and assembles one SpeedtestResult that can be saved to the database.
 * startTest loads the configuration, records the start state and launches the ping phase. Each
 * phase creates a SpeedTestEngine that reports back through the SpeedtestCallback methods.
 * onEngineEvent routes each state, using currentTest, to the handler for that phase. That handler
 * copies the engine's result and, on END, starts the next phase. Engine starts and listener
 * callbacks are posted to a main-looper Handler. The running flag allows only one run at a time.
 */
package com.jalralin.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalralin.IS;
import com.jalralin.InsightCore;

import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Each phase's engine receives this runner as its callback, so every engine event and progress
 * update for the whole run arrives through the overrides at the end of this class.
 */
public class SpeedtestRunner implements SpeedtestCallback {
    public static final String TAG = "gl";
    Context context;
    private SpeedtestListener listener;
    /**
     * Set true by startTest and set false by the FINISH, ABORTED and ERROR branches of
     * handleTestState; while it is true, startTest ignores further calls.
     */
    private boolean running;
    /**
     * Bound to the main looper. Engine creation and every listener callback are posted here, so
     * they run on the main thread in the order they were posted.
     */
    Handler handler;
    private String projectId;
    /**
     * Set just before each phase starts and read by onEngineEvent, because engine events do not
     * name their test. TEST_TCPPING also covers ICMP pings, and the DOWNLOAD and UPLOAD values
     * also cover the HTTP variants.
     */
    private TestType currentTest;
    /**
     * Replaced with a new object by each startTest and filled in step by step by the phase
     * handlers; getResult hands out a clone of it.
     */
    SpeedtestResult result;
    private boolean saveToDatabase;
    /**
     * Replaced with an empty list by every startTest; addQuestionAnswer numbers its entries from
     * 1.
     */
    private ArrayList<QuestionAnswer> questionAnswers;
    private boolean useIcmpPing;
    private BatteryHelper batteryHelper;
    private LocationHelper locationHelper;
    private IS settings;
    private boolean legacyMode;
    private boolean useHttpDownload;
    private boolean useHttpUpload;
    private String questionnaireName;
    private int pingCount;
    private int testSockets;
    /**
     * Comma-separated server list reloaded from the configuration by each startTest; on the ICMP
     * path it is overwritten with the DnsResolver output.
     */
    String pingServers;
    /**
     * These three overrides are set only by setServers, and nothing here clears them, so once set
     * they also apply to later runs.
     */
    private ServerInfo pingServer;
    private String downloadServers;
    private String uploadServers;
    private ServerInfo downloadServer;
    private ServerInfo uploadServer;
    /**
     * A new engine is created for each phase. After release the field still points to the old
     * engine until the next phase's posted runnable replaces it.
     */
    SpeedTestEngine engine;
    private static final boolean DEBUG = false;
    private static final int PING_SAMPLE_LIMIT = 80;
    // Expected number of progress steps and duration of the running test phase
    private int expectedSteps;
    private long expectedDuration;

    /**
     * A null listener throws IllegalArgumentException, and listener is assigned nowhere else, so
     * it stays non-null. The project id is read once here and used for every result.
     */
    public SpeedtestRunner(SpeedtestListener listener, Context context) {
        if (listener != null) {
            this.listener = listener;
            this.context = context;
            this.projectId = InsightCore.getInsightConfig().getProjectId();
            this.settings = new IS(this.context);
            this.init();
        } else {
            throw new IllegalArgumentException("ISpeedtestListener is NULL");
        }
    }

    /**
     * The Handler is tied to the main looper whatever thread constructs the runner.
     */
    private void init() {
        this.locationHelper = new LocationHelper(this.context);
        this.batteryHelper = new BatteryHelper(this.context);
        this.questionAnswers = new ArrayList<>();
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Snapshots state into the fresh result before the ping phase. The order matters: the ISP
     * lookup uses the radio and Wi-Fi info read just before it, with the lookup flag chosen by
     * needsLookup on that radio connection type, and TestTimestamp is copied from the time info
     * read just above.
     */
    private void collectStartInfo() {
        this.result.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfo();
        this.result.WifiInfoOnStart = InsightCore.getWifiController().getWifiInfo();
        this.result.IspInfo = IspInfoHelper.getInstance(this.context).getIspInfo(this.result.RadioInfoOnStart, this.result.WifiInfoOnStart, IspInfoHelper.needsLookup(this.result.RadioInfoOnStart.ConnectionType));
        this.result.TimeInfoOnStart = TimeServer.getTimeInfo();
        this.result.TestTimestamp = this.result.TimeInfoOnStart.TimestampTableau;
        this.result.DeviceInfo = DeviceInfoHelper.getDeviceInfo(this.context);
        this.result.StorageInfo = DeviceInfoHelper.getStorageInfo(this.context);
        this.result.BatteryInfoOnStart = this.batteryHelper.getBatteryInfo();
        this.result.MemoryInfoOnStart = DeviceInfoHelper.getMemoryInfo(this.context);
        this.result.TrafficInfoOnStart = DeviceInfoHelper.getTrafficInfo();
        this.result.LocationInfoOnStart = this.locationHelper.getLocationInfo();
    }

    /**
     * Called for upload END and for ERROR, never for ABORTED, so an aborted run has no end
     * snapshot.
     */
    private void collectEndInfo() {
        this.result.TimeInfoOnEnd = TimeServer.getTimeInfo();
        this.result.BatteryInfoOnEnd = this.batteryHelper.getBatteryInfo();
        this.result.LocationInfoOnEnd = this.locationHelper.getLocationInfo();
        this.result.MemoryInfoOnEnd = DeviceInfoHelper.getMemoryInfo(this.context);
        this.result.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfo();
        this.result.TrafficInfoOnEnd = DeviceInfoHelper.getTrafficInfo();
        this.result.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();
        // A start-time ISP lookup that did not succeed is retried once here, still with the start
        // radio and Wi-Fi info but with false as the third argument; a successful one is kept
        // unchanged.
        if (!this.result.IspInfo.SuccessfulIspLookup) {
            this.result.IspInfo = IspInfoHelper.getInstance(this.context).getIspInfo(this.result.RadioInfoOnStart, this.result.WifiInfoOnStart, false);
        }

    }

    /**
     * Called by startTest, so any answers added before a run starts are dropped.
     */
    private void resetQuestionAnswers() {
        this.questionAnswers = new ArrayList<>();
    }

    /**
     * Builds the ping parameters and sets expectedDuration and expectedSteps for the ping phase.
     * ICMP uses a 200 ms sleep and builds its server from pingServers; TCP uses 50 ms. Example: a
     * TCP ping with count 10 gives a duration of 500 and 10 steps.
     */
    private TcpPingParams createPingParams() {
        TcpPingParams params;
        (params = new TcpPingParams()).count = this.pingCount;
        if (this.useIcmpPing) {
            params.sleep = 200;
            params.server = new ServerInfo();
            // A value such as "a,b" becomes two entries. The ICMP runnable later rebuilds this
            // list from the resolved string.
            params.server.ips = this.pingServers.split(",");
        } else {
            params.sleep = 50;
        }

        // An override from setServers replaces the server in both modes, including the ICMP server
        // built just above.
        if (this.pingServer != null) {
            params.server = this.pingServer;
        }

        int count = params.count;
        long duration;
        this.expectedDuration = duration = count * params.sleep;
        this.expectedSteps = count;
        // The clamps keep both values at least 1. Example: a count of 0 gives a duration of 0,
        // which becomes 1, and 0 steps, which becomes 1; a negative count is clamped the same way.
        if (duration < 1L) {
            this.expectedDuration = 1L;
        }

        if (count < 1) {
            this.expectedSteps = 1;
        }

        return params;
    }

    /**
     * Measures for 7000 ms and reports every 200 ms, which startTcpDownload turns into 35 expected
     * steps. The server field is only set when a download override exists.
     */
    private TcpDownloadParams createTcpDownloadParams() {
        TcpDownloadParams params = new TcpDownloadParams();
        params.testSockets = this.testSockets;
        params.measureLength = 7000L;
        params.reportingInterval = 200L;
        if (this.downloadServer != null) {
            params.server = this.downloadServer;
        }

        return params;
    }

    /**
     * The server comes from the configured downloadServers list unless an override from setServers
     * replaces it as a whole.
     */
    private HttpDownloadParams createHttpDownloadParams() {
        HttpDownloadParams params = new HttpDownloadParams();
        params.duration = 7000;
        params.reportingInterval = 200L;
        params.server = new ServerInfo();
        params.server.ips = this.downloadServers.split(",");
        if (this.downloadServer != null) {
            params.server = this.downloadServer;
        }

        return params;
    }

    /**
     * Mirrors createTcpDownloadParams, using the upload override.
     */
    private TcpUploadParams createTcpUploadParams() {
        TcpUploadParams params = new TcpUploadParams();
        params.testSockets = this.testSockets;
        params.measureLength = 7000L;
        params.reportingInterval = 200L;
        if (this.uploadServer != null) {
            params.server = this.uploadServer;
        }

        return params;
    }

    /**
     * Mirrors createHttpDownloadParams, using the configured upload list and the upload override.
     */
    private HttpUploadParams createHttpUploadParams() {
        HttpUploadParams params = new HttpUploadParams();
        params.duration = 7000;
        params.reportingInterval = 200L;
        params.server = new ServerInfo();
        params.server.ips = this.uploadServers.split(",");
        if (this.uploadServer != null) {
            params.server = this.uploadServer;
        }

        return params;
    }

    /**
     * currentTest is set to TEST_TCPPING for both ping kinds, so handlePingState handles either
     * one.
     */
    private void startPingTest() {
        this.currentTest = TestType.TEST_TCPPING;
        if (this.useIcmpPing) {
            this.startIcmpPing(this.createPingParams());
        } else {
            this.startTcpPing(this.createPingParams());
        }

    }

    /**
     * PingType is recorded on the result at once. Engine creation and the ping run are posted to
     * the main handler and use the MeasurementType chosen in startTest.
     */
    private void startTcpPing(final TcpPingParams params) {
        this.result.LatencyTest.PingType = PingType.TPing;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                SpeedtestRunner.this.engine = new SpeedTestEngine(SpeedtestRunner.this, SpeedtestRunner.this.context);
                SpeedtestRunner.this.engine.prepare();
                SpeedtestRunner.this.engine.setTcpMode(true);
                SpeedtestRunner.this.engine.runTcpPing(params, SpeedtestRunner.this.result.LatencyTest.MeasurementType, false, TriggerSource.Manual);
            }
        });
    }

    /**
     * Name resolution runs on the shared thread pool with a 10000 timeout, off the main thread.
     * Only after it has finished is the engine created and started on the main handler.
     */
    private void startIcmpPing(final TcpPingParams params) {
        this.result.LatencyTest.PingType = PingType.ICMP;
        ThreadPools.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The resolved string replaces the field. startTest reloads the field from the
                    // configuration, so every run resolves again from the configured names.
                    SpeedtestRunner.this.pingServers = DnsResolver.getInstance().resolve(SpeedtestRunner.this.pingServers, 10000);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }

                // This is a reference comparison. It is true only when params.server is the
                // ServerInfo that createPingParams built from pingServers, so an override from
                // setServers is left untouched.
                if (params.server != SpeedtestRunner.this.pingServer) {
                    params.server.ips = SpeedtestRunner.this.pingServers.split(",");
                }

                SpeedtestRunner.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SpeedtestRunner.this.engine = new SpeedTestEngine(SpeedtestRunner.this, SpeedtestRunner.this.context);
                        SpeedtestRunner.this.engine.prepare();
                        // Only the first address in params.server.ips is pinged. The list is
                        // rebuilt from pingServers after this resolution ran, unless setServers
                        // supplied a ping server.
                        SpeedtestRunner.this.engine.runIcmpPing(params.server.ips[0], params.count, params.sleep, 10000, 56, false, false, TriggerSource.Manual);
                    }
                });
            }
        });
    }

    /**
     * Called by handlePingState on ping END. currentTest becomes TEST_TCPDOWNLOAD for both the
     * HTTP and the TCP variant.
     */
    private void startDownloadTest() {
        this.currentTest = TestType.TEST_TCPDOWNLOAD;
        if (this.useHttpDownload) {
            this.startHttpDownload();
        } else {
            this.startTcpDownload();
        }

    }

    /**
     * Called by handleDownloadState on download END; the same single test type covers HTTP and TCP
     * uploads.
     */
    private void startUploadTest() {
        this.currentTest = TestType.TEST_TCPUPLOAD;
        if (this.useHttpUpload) {
            this.startHttpUpload();
        } else {
            this.startTcpUpload();
        }

    }

    /**
     * Expected steps are duration / reportingInterval, so 7000 / 200 = 35. The engine starts 500
     * ms after this call, on the main thread; unlike the TCP variants, setTcpMode is not called.
     */
    private void startHttpDownload() {
        final HttpDownloadParams params = this.createHttpDownloadParams();
        this.expectedDuration = params.duration;
        this.expectedSteps = (int)(params.duration / params.reportingInterval);
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SpeedtestRunner.this.engine = new SpeedTestEngine(SpeedtestRunner.this, SpeedtestRunner.this.context);
                SpeedtestRunner.this.engine.prepare();
                SpeedtestRunner.this.engine.runHttpDownload(params, SpeedtestRunner.this.result.DownloadTest.MeasurementType, false, TriggerSource.Manual);
            }
        }, 500L);
    }

    /**
     * expectedDuration is the 7000 ms measurement length and expectedSteps is 7000 / 200 = 35.
     * setTcpMode(true) is set on the new engine before the download runs.
     */
    private void startTcpDownload() {
        final TcpDownloadParams params = this.createTcpDownloadParams();
        this.expectedDuration = params.measureLength;
        this.expectedSteps = (int)(this.expectedDuration / params.reportingInterval);
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SpeedtestRunner.this.engine = new SpeedTestEngine(SpeedtestRunner.this, SpeedtestRunner.this.context);
                SpeedtestRunner.this.engine.prepare();
                SpeedtestRunner.this.engine.setTcpMode(true);
                SpeedtestRunner.this.engine.runTcpDownload(params, SpeedtestRunner.this.result.DownloadTest.MeasurementType, false, TriggerSource.Manual);
            }
        }, 500L);
    }

    /**
     * Same timing as the HTTP download: 7000 ms, 35 expected steps and a 500 ms delayed start.
     */
    private void startHttpUpload() {
        final HttpUploadParams params = this.createHttpUploadParams();
        this.expectedDuration = params.duration;
        this.expectedSteps = (int)(params.duration / params.reportingInterval);
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SpeedtestRunner.this.engine = new SpeedTestEngine(SpeedtestRunner.this, SpeedtestRunner.this.context);
                SpeedtestRunner.this.engine.prepare();
                SpeedtestRunner.this.engine.runHttpUpload(params, SpeedtestRunner.this.result.UploadTest.MeasurementType, false, TriggerSource.Manual);
            }
        }, 500L);
    }

    /**
     * Same timing as the TCP download, with setTcpMode(true) before runTcpUpload.
     */
    private void startTcpUpload() {
        final TcpUploadParams params = this.createTcpUploadParams();
        this.expectedDuration = params.measureLength;
        this.expectedSteps = (int)(this.expectedDuration / params.reportingInterval);
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SpeedtestRunner.this.engine = new SpeedTestEngine(SpeedtestRunner.this, SpeedtestRunner.this.context);
                SpeedtestRunner.this.engine.prepare();
                SpeedtestRunner.this.engine.setTcpMode(true);
                SpeedtestRunner.this.engine.runTcpUpload(params, SpeedtestRunner.this.result.UploadTest.MeasurementType, false, TriggerSource.Manual);
            }
        }, 500L);
    }

    /**
     * Does nothing when there is no result or the run was started with save false. Otherwise it
     * attaches the answers and the normalized questionnaire name, writes the result to the ST
     * table and, if enabled, adds the same object to the stats database.
     */
    private void saveResult() {
        SpeedtestResult current;
        if ((current = this.result) != null && this.saveToDatabase) {
            // The array is sized from the list, and toArray fills it in insertion order; an empty
            // list gives a zero-length array.
            this.result.QuestionAnswerList = new QuestionAnswer[this.questionAnswers.size()];
            this.result.QuestionAnswerList = this.questionAnswers.toArray(this.result.QuestionAnswerList);
            this.result.QuestionnaireName = QuestionnaireHelper.normalize(this.questionnaireName);
            InsightCore.getDatabaseHelper().insert(DatabaseTable.ST, this.result);
            if (InsightCore.getInsightConfig().isStatsDatabaseEnabled()) {
                InsightCore.getStatsDatabase().addResult(current);
            }

        }
    }

    /**
     * The phase handler runs before the terminal checks below. A successful upload therefore
     * already has its result copied by the time this method finishes the run.
     */
    private void handleTestState(TestType testType, TestState state) {
        // Phase handlers are chosen by currentTest, not by anything in the event itself.
        if (testType == TestType.TEST_TCPPING) {
            this.handlePingState(state);
        } else if (testType == TestType.TEST_TCPDOWNLOAD) {
            this.handleDownloadState(state);
        } else if (testType == TestType.TEST_TCPUPLOAD) {
            this.handleUploadState(state);
        }

        // Only upload END ends a run normally; ping and download END are handled entirely by their
        // phase handlers, which start the next phase. ABORTED in any phase reports without an end
        // snapshot or a save. ERROR in any phase saves the partial result, and SpeedtestEndState
        // shows the last step reached.
        if (testType == TestType.TEST_TCPUPLOAD && state == TestState.END) {
            this.collectEndInfo();
            this.saveResult();
            this.notifyStatus(ProgressState.FINISH);
            // Clearing running here lets the next startTest call go ahead.
            this.running = false;
            this.engine.release();
        } else if (state == TestState.ABORTED) {
            this.notifyStatus(ProgressState.ABORTED);
            this.running = false;
            this.engine.release();
        } else if (state == TestState.ERROR) {
            this.collectEndInfo();
            this.saveResult();
            this.notifyStatus(ProgressState.ERROR);
            this.running = false;
            this.engine.release();
        }

    }

    /**
     * Unlike download and upload, the ping phase marks LatencyTestStart on RUN rather than
     * CONNECT, so a ping that fails while connecting keeps ConnectingToControlServer.
     */
    private void handlePingState(TestState state) {
        if (state == TestState.CONNECT) {
            this.notifyStatus(ProgressState.PING_INIT);
        } else if (state == TestState.RUN) {
            this.result.SpeedtestEndState = SpeedtestEndState.LatencyTestStart;
            this.notifyStatus(ProgressState.PING_RUN);
        } else if (state == TestState.END || state == TestState.ERROR) {
            // The copy runs on both END and ERROR, so a failed ping still records what the engine
            // measured. Cloning keeps this result independent of the engine; if cloning fails, the
            // engine's own object is shared.
            BaseTestResult testResult = this.engine.getResult();
            LatencyTestResult latency;
            if (testResult instanceof LatencyTestResult) {
                try {
                    latency = (LatencyTestResult)testResult.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                    latency = (LatencyTestResult)testResult;
                }

                this.result.LatencyTest.TimeInfoOnStart = latency.TimeInfoOnStart;
                this.result.LatencyTest.TimestampOnStart = latency.TimeInfoOnStart.TimestampTableau;
                this.result.LatencyTest.BatteryInfoOnStart = latency.BatteryInfoOnStart;
                this.result.LatencyTest.LocationInfoOnStart = latency.LocationInfoOnStart;
                this.result.LatencyTest.MemoryInfoOnStart = latency.MemoryInfoOnStart;
                this.result.LatencyTest.RadioInfoOnStart = latency.RadioInfoOnStart;
                this.result.LatencyTest.TrafficInfoOnStart = latency.TrafficInfoOnStart;
                this.result.LatencyTest.WifiInfoOnStart = latency.WifiInfoOnStart;
                this.result.LatencyTest.TimeInfoOnEnd = latency.TimeInfoOnEnd;
                this.result.LatencyTest.TimestampOnEnd = latency.TimeInfoOnEnd.TimestampTableau;
                this.result.LatencyTest.BatteryInfoOnEnd = latency.BatteryInfoOnEnd;
                this.result.LatencyTest.LocationInfoOnEnd = latency.LocationInfoOnEnd;
                this.result.LatencyTest.MemoryInfoOnEnd = latency.MemoryInfoOnEnd;
                this.result.LatencyTest.RadioInfoOnEnd = latency.RadioInfoOnEnd;
                this.result.LatencyTest.TrafficInfoOnEnd = latency.TrafficInfoOnEnd;
                this.result.LatencyTest.WifiInfoOnEnd = latency.WifiInfoOnEnd;
                this.result.LatencyTest.RatShare2G = latency.RatShare2G;
                this.result.LatencyTest.RatShare3G = latency.RatShare3G;
                this.result.LatencyTest.RatShare4G = latency.RatShare4G;
                this.result.LatencyTest.RatShare4G5G = latency.RatShare4G5G;
                this.result.LatencyTest.RatShare5GSA = latency.RatShare5GSA;
                this.result.LatencyTest.RatShareWiFi = latency.RatShareWiFi;
                this.result.LatencyTest.RatShareUnknown = latency.RatShareUnknown;
                this.result.LatencyTest.Server = latency.Server;
                this.result.LatencyTest.IpVersion = latency.IpVersion;
                this.result.LatencyTest.MeasurementType = latency.MeasurementType;
                this.result.LatencyTest.Jitter = latency.Jitter;
                // Only the round-trip times go through ValueFormatter.round; the throughput
                // handlers copy their values unrounded.
                this.result.LatencyTest.RttMin = ValueFormatter.round(latency.MinValue);
                this.result.LatencyTest.RttMax = ValueFormatter.round(latency.MaxValue);
                this.result.LatencyTest.RttAvg = ValueFormatter.round(latency.AvgValue);
                this.result.LatencyTest.RttMed = ValueFormatter.round(latency.MedValue);
                this.result.LatencyTest.MeasurementPointsLatency = latency.MeasurementPoints;
                this.result.LatencyTest.Success = latency.Success;
                // The listener receives the LatencyTestData object held inside result itself,
                // delivered on the main thread.
                this.notifyLatencyResult(this.result.LatencyTest);
            }

            // Only END moves on: the engine is released and the download phase is scheduled. ERROR
            // falls through to the terminal branch of handleTestState.
            if (state == TestState.END) {
                this.notifyStatus(ProgressState.PING_END);
                this.result.SpeedtestEndState = SpeedtestEndState.LatencyTestEnd;
                this.engine.release();
                this.startDownloadTest();
            }
        }

    }

    /**
     * The download phase marks DownloadTestStart as soon as it connects.
     */
    private void handleDownloadState(TestState state) {
        if (state == TestState.CONNECT) {
            this.result.SpeedtestEndState = SpeedtestEndState.DownloadTestStart;
            this.notifyStatus(ProgressState.DOWN_INIT);
        } else if (state == TestState.RUN) {
            this.notifyStatus(ProgressState.DOWN_RUN);
        } else if (state == TestState.END || state == TestState.ERROR) {
            BaseTestResult testResult;
            ThroughputTestResult throughput;
            // If the engine returns a different result type, nothing is copied and no download
            // callback fires, but status reporting and phase chaining still go ahead.
            if ((testResult = this.engine.getResult()) instanceof ThroughputTestResult) {
                try {
                    throughput = (ThroughputTestResult)testResult.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                    throughput = (ThroughputTestResult)testResult;
                }

                this.result.DownloadTest.TimeInfoOnStart = throughput.TimeInfoOnStart;
                this.result.DownloadTest.TimestampOnStart = throughput.TimeInfoOnStart.TimestampTableau;
                this.result.DownloadTest.BatteryInfoOnStart = throughput.BatteryInfoOnStart;
                this.result.DownloadTest.LocationInfoOnStart = throughput.LocationInfoOnStart;
                this.result.DownloadTest.MemoryInfoOnStart = throughput.MemoryInfoOnStart;
                this.result.DownloadTest.RadioInfoOnStart = throughput.RadioInfoOnStart;
                this.result.DownloadTest.TrafficInfoOnStart = throughput.TrafficInfoOnStart;
                this.result.DownloadTest.WifiInfoOnStart = throughput.WifiInfoOnStart;
                this.result.DownloadTest.TimeInfoOnEnd = throughput.TimeInfoOnEnd;
                this.result.DownloadTest.TimestampOnEnd = throughput.TimeInfoOnEnd.TimestampTableau;
                this.result.DownloadTest.BatteryInfoOnEnd = throughput.BatteryInfoOnEnd;
                this.result.DownloadTest.LocationInfoOnEnd = throughput.LocationInfoOnEnd;
                this.result.DownloadTest.MemoryInfoOnEnd = throughput.MemoryInfoOnEnd;
                this.result.DownloadTest.RadioInfoOnEnd = throughput.RadioInfoOnEnd;
                this.result.DownloadTest.TrafficInfoOnEnd = throughput.TrafficInfoOnEnd;
                this.result.DownloadTest.WifiInfoOnEnd = throughput.WifiInfoOnEnd;
                this.result.DownloadTest.RatShare2G = throughput.RatShare2G;
                this.result.DownloadTest.RatShare3G = throughput.RatShare3G;
                this.result.DownloadTest.RatShare4G = throughput.RatShare4G;
                this.result.DownloadTest.RatShare5GSA = throughput.RatShare5GSA;
                this.result.DownloadTest.RatShare4G5G = throughput.RatShare4G5G;
                this.result.DownloadTest.RatShareWiFi = throughput.RatShareWiFi;
                this.result.DownloadTest.RatShareUnknown = throughput.RatShareUnknown;
                this.result.DownloadTest.Server = throughput.Server;
                this.result.DownloadTest.IpVersion = throughput.IpVersion;
                this.result.DownloadTest.MeasurementType = throughput.MeasurementType;
                // Throughput statistics are copied as the engine reported them, with no rounding.
                this.result.DownloadTest.MinValue = throughput.MinValue;
                this.result.DownloadTest.MaxValue = throughput.MaxValue;
                this.result.DownloadTest.AvgValue = throughput.AvgValue;
                this.result.DownloadTest.MedValue = throughput.MedValue;
                this.result.DownloadTest.MeasurementPointsDownload = throughput.MeasurementPoints;
                this.result.DownloadTest.Success = throughput.Success;
                this.notifyDownloadResult(this.result.DownloadTest);
            }

            // Release comes before startUploadTest, which schedules the new engine 500 ms later.
            if (state == TestState.END) {
                this.notifyStatus(ProgressState.DOWN_END);
                this.result.SpeedtestEndState = SpeedtestEndState.DownloadTestEnd;
                this.engine.release();
                this.startUploadTest();
            }
        }

    }

    /**
     * The upload phase neither releases the engine nor starts anything on END; the terminal branch
     * of handleTestState does that after this returns.
     */
    private void handleUploadState(TestState state) {
        if (state == TestState.CONNECT) {
            this.result.SpeedtestEndState = SpeedtestEndState.UploadTestStart;
            this.notifyStatus(ProgressState.UP_INIT);
        } else if (state == TestState.RUN) {
            this.notifyStatus(ProgressState.UP_RUN);
        } else if (state == TestState.END || state == TestState.ERROR) {
            BaseTestResult testResult;
            ThroughputTestResult throughput;
            if ((testResult = this.engine.getResult()) instanceof ThroughputTestResult) {
                try {
                    throughput = (ThroughputTestResult)testResult.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                    throughput = (ThroughputTestResult)testResult;
                }

                this.result.UploadTest.TimeInfoOnStart = throughput.TimeInfoOnStart;
                this.result.UploadTest.TimestampOnStart = throughput.TimeInfoOnStart.TimestampTableau;
                this.result.UploadTest.BatteryInfoOnStart = throughput.BatteryInfoOnStart;
                this.result.UploadTest.LocationInfoOnStart = throughput.LocationInfoOnStart;
                this.result.UploadTest.MemoryInfoOnStart = throughput.MemoryInfoOnStart;
                this.result.UploadTest.RadioInfoOnStart = throughput.RadioInfoOnStart;
                this.result.UploadTest.TrafficInfoOnStart = throughput.TrafficInfoOnStart;
                this.result.UploadTest.WifiInfoOnStart = throughput.WifiInfoOnStart;
                this.result.UploadTest.TimeInfoOnEnd = throughput.TimeInfoOnEnd;
                this.result.UploadTest.TimestampOnEnd = throughput.TimeInfoOnEnd.TimestampTableau;
                this.result.UploadTest.BatteryInfoOnEnd = throughput.BatteryInfoOnEnd;
                this.result.UploadTest.LocationInfoOnEnd = throughput.LocationInfoOnEnd;
                this.result.UploadTest.MemoryInfoOnEnd = throughput.MemoryInfoOnEnd;
                this.result.UploadTest.RadioInfoOnEnd = throughput.RadioInfoOnEnd;
                this.result.UploadTest.TrafficInfoOnEnd = throughput.TrafficInfoOnEnd;
                this.result.UploadTest.WifiInfoOnEnd = throughput.WifiInfoOnEnd;
                this.result.UploadTest.RatShare2G = throughput.RatShare2G;
                this.result.UploadTest.RatShare3G = throughput.RatShare3G;
                this.result.UploadTest.RatShare4G = throughput.RatShare4G;
                this.result.UploadTest.RatShare5GSA = throughput.RatShare5GSA;
                this.result.UploadTest.RatShare4G5G = throughput.RatShare4G5G;
                this.result.UploadTest.RatShareWiFi = throughput.RatShareWiFi;
                this.result.UploadTest.RatShareUnknown = throughput.RatShareUnknown;
                this.result.UploadTest.Server = throughput.Server;
                this.result.UploadTest.IpVersion = throughput.IpVersion;
                this.result.UploadTest.MeasurementType = throughput.MeasurementType;
                this.result.UploadTest.MinValue = throughput.MinValue;
                this.result.UploadTest.MaxValue = throughput.MaxValue;
                this.result.UploadTest.AvgValue = throughput.AvgValue;
                this.result.UploadTest.MedValue = throughput.MedValue;
                this.result.UploadTest.MeasurementPointsUpload = throughput.MeasurementPoints;
                this.result.UploadTest.Success = throughput.Success;
                this.notifyUploadResult(this.result.UploadTest);
            }

            // UploadTestEnd is set before handleTestState saves, so the stored result records the
            // completed run.
            if (state == TestState.END) {
                this.notifyStatus(ProgressState.UP_END);
                this.result.SpeedtestEndState = SpeedtestEndState.UploadTestEnd;
            }
        }

    }

    /**
     * Every status goes through the same main-thread handler, so the listener sees statuses in the
     * order they were issued.
     */
    private void notifyStatus(final ProgressState status) {
        if (this.listener != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    SpeedtestRunner.this.listener.onStatusChanged(status);
                }
            });
        }

    }

    /**
     * Posts the latency data to the listener on the main thread.
     */
    private void notifyLatencyResult(final LatencyTestData data) {
        if (this.listener != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    SpeedtestRunner.this.listener.onLatencyTestResult(data);
                }
            });
        }

    }

    /**
     * Posts the download data to the listener on the main thread.
     */
    private void notifyDownloadResult(final DownloadTestData data) {
        if (this.listener != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    SpeedtestRunner.this.listener.onDownloadTestResult(data);
                }
            });
        }

    }

    /**
     * Posts the upload data to the listener on the main thread.
     */
    private void notifyUploadResult(final UploadTestData data) {
        if (this.listener != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    SpeedtestRunner.this.listener.onUploadTestResult(data);
                }
            });
        }

    }

    /**
     * Returns a snapshot, so later phases do not change what the caller holds; if cloning fails,
     * the live object is returned instead.
     */
    public SpeedtestResult getResult() {
        try {
            return (SpeedtestResult)this.result.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return this.result;
        }
    }

    /**
     * Kept as a no-op.
     */
    @Deprecated
    public void releaseLegacy() {
    }

    /**
     * Kept as a no-op.
     */
    @Deprecated
    public void pauseLegacy() {
    }

    /**
     * The name is read only when saveResult runs, so it can be set at any point before the run
     * saves.
     */
    public void setQuestionnaireName(String name) {
        this.questionnaireName = name;
    }

    /**
     * Entries are numbered by position: the first answer gets 1 and the third gets 3. They must be
     * added after startTest, which empties the list.
     */
    public void addQuestionAnswer(String answer) {
        this.questionAnswers.add(new QuestionAnswer(this.questionAnswers.size() + 1, answer));
    }

    /**
     * Only stored here and returned by getLegacyMode; nothing else in this class reads it.
     */
    @Deprecated
    public void setLegacyMode(boolean legacyMode) {
        this.legacyMode = legacyMode;
    }

    @Deprecated
    public boolean getLegacyMode() {
        return this.legacyMode;
    }

    /**
     * Takes the ping, download and upload variants from the configuration and always saves the
     * result.
     */
    public void startDefaultTest() {
        this.startTest(InsightCore.getInsightConfig().isIcmpPingEnabled(), InsightCore.getInsightConfig().isHttpDownloadEnabled(), InsightCore.getInsightConfig().isHttpUploadEnabled(), true);
    }

    /**
     * Calls made while a run is in progress are ignored silently. Otherwise server lists, socket
     * count and ping count are reloaded from the configuration for this run.
     */
    public void startTest(boolean icmpPing, boolean httpDownload, boolean httpUpload, boolean save) {
        if (!this.running) {
            this.testSockets = InsightCore.getInsightConfig().getSpeedtestSockets();
            this.pingServers = InsightCore.getInsightConfig().getPingServers();
            this.downloadServers = InsightCore.getInsightConfig().getDownloadServers();
            this.uploadServers = InsightCore.getInsightConfig().getUploadServers();
            this.pingCount = InsightCore.getInsightConfig().getPingCount();
            this.useIcmpPing = icmpPing;
            this.useHttpDownload = httpDownload;
            this.useHttpUpload = httpUpload;
            this.saveToDatabase = save;
            this.resetQuestionAnswers();
            this.running = true;
            // A new result per run, tagged with the project id and the GUID from settings.
            this.result = new SpeedtestResult(this.projectId, this.settings.getGuid());
            this.collectStartInfo();
            MeasurementType measurementType = MeasurementType.HTTP;
            // Example: with a configured port of 20000, all three phases use TCP20000; with any
            // other port they use HTTP. The HTTP download and upload flags then override their own
            // phase.
            if (InsightCore.getInsightConfig().getSpeedtestPort() == 20000) {
                measurementType = MeasurementType.TCP20000;
            }

            this.result.LatencyTest.MeasurementType = measurementType;
            this.result.DownloadTest.MeasurementType = measurementType;
            this.result.UploadTest.MeasurementType = measurementType;
            if (this.useHttpDownload) {
                this.result.DownloadTest.MeasurementType = MeasurementType.HTTP_FILE_DOWNLOAD;
            }

            if (this.useHttpUpload) {
                this.result.UploadTest.MeasurementType = MeasurementType.HTTP_FILE_UPLOAD;
            }

            // Starting state; the phase handlers advance it as each phase connects, runs and ends.
            this.result.SpeedtestEndState = SpeedtestEndState.ConnectingToControlServer;
            this.startPingTest();
        }

    }

    /**
     * The field is null until the first phase's posted runnable runs. Between phases it can still
     * hold the engine already released by the previous phase.
     */
    public void cancelTest() {
        if (this.engine != null) {
            this.engine.cancel();
        }

    }

    /**
     * Each array is applied only when it is non-null and non-empty; otherwise an earlier override
     * stays. New values take effect the next time parameters are built.
     */
    public void setServers(String[] pingIps, String[] downloadIps, String[] uploadIps) {
        if (pingIps != null && pingIps.length > 0) {
            this.pingServer = new ServerInfo();
            this.pingServer.ips = pingIps;
        }

        if (downloadIps != null && downloadIps.length > 0) {
            this.downloadServer = new ServerInfo();
            this.downloadServer.ips = downloadIps;
        }

        if (uploadIps != null && uploadIps.length > 0) {
            this.uploadServer = new ServerInfo();
            this.uploadServer.ips = uploadIps;
        }

    }

    /**
     * Delegates to the radio controller.
     */
    public boolean isCellularConnected() {
        return InsightCore.getRadioController().isCellularConnected();
    }

    /**
     * Time-based progress from the engine is passed to the listener unchanged, on the main thread.
     */
    @Override
    public void onProgressTime(final float progress, final long value) {
        if (this.listener != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    SpeedtestRunner.this.listener.onProgressTime(progress, value);
                }
            });
        }

    }

    /**
     * Progress updates the engine flags as ignored are dropped.
     */
    @Override
    public void onTimeUpdateIgnored(float progress, long value) {
    }

    /**
     * Count-based progress is passed to the listener unchanged, on the main thread.
     */
    @Override
    public void onProgressCount(final float progress, final int value) {
        if (this.listener != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    SpeedtestRunner.this.listener.onProgressCount(progress, value);
                }
            });
        }

    }

    /**
     * The event info and time are not used; only the state is routed, by the current phase.
     */
    @Override
    public void onEngineEvent(TestState state, TestEventInfo eventInfo, long time) {
        this.handleTestState(this.currentTest, state);
    }

    /**
     * Engine messages are not passed on to the listener.
     */
    @Override
    public void onEngineMessage(float progress, String message, int code, int extra) {
    }
}
