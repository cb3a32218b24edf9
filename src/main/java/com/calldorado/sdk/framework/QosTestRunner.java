/*
 * Runs the active network tests and fills the sample that records them. runTests and runVideoTest
 * decide what to run and hand runnables to NetworkQueue2 under a tag, so a trigger is dropped
 * while a test of the same tag runs or waits. The runnables collect cell and signal state, call
 * runTest or buildVideoResult, and store the result. runTest holds LOCK for the whole measurement,
 * so server-response and throughput runs never overlap. Inside, the order is fixed: server
 * response, an optional delay, throughput, ping or traceroute, and then the success verdict.
 */
package com.calldorado.sdk.framework;

import android.content.Context;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

class QosTestRunner {

    private static final Object LOCK = new Object();
    /**
     * Latest lux value and accuracy. Both are seeded from LightSensorReader when a run starts and
     * then overwritten by readingListener as readings arrive; the values present at the end of
     * runTest go into the sample.
     */
    private static float lastReading = QosDefaults.getHalfMinSentinel();
    private static int lastAccuracy = QosDefaults.getHalfMinSentinel();

    // Stores the latest light sensor reading and accuracy
    private static LightSensorReader.LuxListener readingListener =
            (sensorReading, accuracy) -> {
                lastReading = sensorReading;
                lastAccuracy = accuracy;
            };

    /**
     * Returns null when the server-response test was cancelled. Otherwise it returns a sample
     * whose success is true if throughput, server response or ping succeeded. Clearing the
     * interrupt flag first removes a flag left over from an earlier run.
     */
    static DeviceStateSample runTest(Context context, NetworkType connectivityState,
                                     long requestQOSTimestamp, TestParams testParams,
                                     int ConnID, int trigger, boolean isThroughputRequested,
                                     SignalInfo signalStrength, List<CellInfo> cellInfoList,
                                     boolean hasFineLocation) {
        DeviceStateSample resultDs;
        Measurement.setInterrupted(false);

        synchronized(LOCK) {
            LightSensorReader.startListening(context);
            lastReading = LightSensorReader.getLux();
            lastAccuracy = LightSensorReader.getAccuracy();
            LightSensorReader.setLuxListener(readingListener);

            // calculate reporting timestamps
            long requestTime = UtilityFunctions.toEpochSeconds(requestQOSTimestamp);

            // Only a ConnectionChange trigger (code 1) updates the stored connection-test time.
            if (trigger == EventType.ConnectionChange.getRepNumber()) {
                NetworkTestScheduler.setLastQosConnTestTime(context, requestTime);
            }
            resultDs = new DeviceStateSample(true);
            resultDs.setQosStartTime(requestTime);
            // Read before this run's request time is written to the preferences below.
            resultDs.setTimeSinceLastSRTest(NetworkTestScheduler.getTimeSinceLastSrTest(FrameworkState.getAppContext(), requestTime));

            if (isThroughputRequested) {
                resultDs.setTimeSinceLastTPTest(NetworkTestScheduler.getTimeSinceLastQosTest(FrameworkState.getAppContext(), requestTime));
                // A throughput run stamps the last_qos_test key; a server-only run stamps the
                // last_sr_test key and the text timestamp. Suffix 2 is used on a mobile connection
                // and suffix 1 otherwise.
                PreferenceStore.putLong(context, UtilityFunctions.isMobile(connectivityState) ? "last_qos_test_2" : "last_qos_test_1", requestTime);
            } else {
                PreferenceStore.putString(context, "TTQoS: LAST_SERVER_RESPONSE_TEST_TIME", Long.toString(requestTime));
                PreferenceStore.putLong(context, UtilityFunctions.isMobile(connectivityState) ? "last_sr_test_2" : "last_sr_test_1", requestTime);
            }

            // Only element 2 of the built argument array feeds the server-response test, while the
            // throughput test receives the whole array.
            String[] testIPs = ConnectionState.buildTestArgs(testParams);


            resultDs.setSignalStrength(signalStrength);
            Measurement.populateDeviceState(resultDs, context, connectivityState, cellInfoList, hasFineLocation);
            Measurement.setLoggingEnabled(context, Boolean.TRUE);

            QosTestHelper worker = new QosTestHelper();
            resultDs.setSrResult(worker.runTest(testParams, testIPs[2]));
            // A cancelled server-response test ends the run with null before any delay, throughput
            // or ping, and runTests then stores nothing.
            if(resultDs.getSrResult().getCancelled()) {
                return null;
            }

            // Only impose the post delay if an additional delayed test (TP, ping, or traceroute) will be run
            if(isThroughputRequested ||
                    testParams.getIcmpConfig().isPingEnabled() || testParams.getIcmpConfig().isTracerouteEnabled()) {
                Measurement.applyPostDelay(testParams.getSrPostDelay());
            }

            if (isThroughputRequested) {
                resultDs.setThroughputResult(worker.runQosTest(context, testParams, testIPs, resultDs));
            } else {
                // An empty throughput result still fills the slot, so the getThroughputResult
                // calls below always work on an object.
                resultDs.setThroughputResult(new SpeedTestResult());
            }

            if (!resultDs.isServiceStateInfoPopulated()) {
                // Download status comes from the throughput result, which is the empty one when no
                // throughput test ran.
                Measurement.populateDownloadStatus(resultDs, context, resultDs.getThroughputResult().getDownloadTPStatus());
            }

            NetworkTestResult pingResult;
            // Ping and traceroute are skipped when the throughput test was cancelled; an empty
            // NetworkTestResult is stored instead.
            if (!resultDs.getThroughputResult().getCancelled() &&
                    (testParams.getIcmpConfig().isPingEnabled() || testParams.getIcmpConfig().isTracerouteEnabled())) {
                pingResult = worker.runPingTest(testParams.getIcmpConfig());
            } else {
                pingResult = new NetworkTestResult();
            }

            resultDs.setPingResult(pingResult);

            // determine test status.
            // success is determined if any of the tests success, but error status only if all tests errored or results missing
            boolean isSuccessful = resultDs.getThroughputResult().getSuccess() ||
                    resultDs.getSrResult().getSuccess() ||
                    pingResult.isCompleted();

            // The end time is taken after all tests have finished and, like the start time, is in
            // epoch seconds.
            resultDs.setQosEndTime(UtilityFunctions.toEpochSeconds(System.currentTimeMillis()));
            resultDs.setSuccess(isSuccessful);
            resultDs.setConnectionId(ConnID);
            resultDs.setTestTrigger(trigger);
            Measurement.populateNetworkState(resultDs, connectivityState);

            // These are the latest light values the listener delivered during the run.
            resultDs.setLightReading(lastReading);
            resultDs.setLightSensorAccuracy(lastAccuracy);
        }

        return resultDs;
    }

    /**
     * Queues the active tests a trigger asks for (server response, with throughput when doTP),
     * each on the network queue under its tag, and the video test when doVideo. doIcmp turns on
     * the ping of the configured ICMP settings. The sample is stored through InsertDataHelper.
     */
    static void runTests(final int connId, final boolean doTP, boolean doSR, boolean doVideo,
                         boolean doIcmp, final int trigger, final long timestamp) {
        // When a configuration exists, getTestParams returns that same object every time, so runs
        // share these params. Their ping flag is changed only under LOCK.
        final TestParams params = getTestParams();
        if (doTP || doSR) {
            // A throughput run uses the TP tag and a server-only run the SR tag, so the duplicate
            // check in runIfAllowed compares runs only within the same kind.
            NetworkQueue2.runIfAllowed(new Runnable() {
                @Override
                public void run() {
                    Context context = FrameworkState.getAppContext();
                    TelephonyManager tm = null;
                    // Without a TelephonyManager, tm stays null and is passed as null to the cell
                    // and signal lookups.
                    try {
                        tm = TelephonyAccessor.getInstance().getTelephonyManager();
                    } catch (TelephonyException ignored) {
                    }
                    boolean fineLocation = UtilityFunctions.hasLocationAccess(context, true);
                    // Cell info is collected only with fine location access; otherwise cells is
                    // null for both the test and the insert.
                    List<CellInfo> cells = fineLocation ? ConnectionInformation.getAllCellInfos(context, tm) : null;
                    NrStateTracker serviceState = ConnectionInformation.getServiceState(context);
                    SignalInfo signal = ConnectionInformation.getSignalInfo(context,
                            FrameworkState.getConnectionType(), FrameworkState.getTechnology(), tm,
                            cells, serviceState, FrameworkState.getLastSctsTime(),
                            FrameworkState.getLastConnCid(), FrameworkState.getLastConnLac());
                    DeviceStateSample sample;
                    synchronized (LOCK) {
                        // doIcmp turns ping on for this run only, and the finally block restores
                        // the earlier flag even if runTest throws. runTest takes LOCK again, which
                        // Java allows because this thread already holds it, and holding it keeps
                        // other runs from seeing the temporary value.
                        boolean pingWasEnabled = params.getIcmpConfig().isPingEnabled();
                        if (doIcmp) {
                            params.getIcmpConfig().setPingEnabled(true);
                        }
                        try {
                            sample = runTest(context, FrameworkState.getConnectionType(), timestamp,
                                    params, connId, trigger, doTP, signal, cells, fineLocation);
                        } finally {
                            params.getIcmpConfig().setPingEnabled(pingWasEnabled);
                        }
                    }
                    // A null sample means the server-response test was cancelled, so nothing is
                    // stored.
                    if (sample != null) {
                        InsertDataHelper.insertQos(sample, cells, serviceState);
                    }
                }
            }, doTP ? NetworkQueue2.TP_SUFFIX : NetworkQueue2.SR_SUFFIX);
        }
        // The video test is queued on its own under the video tag, whether or not any other test
        // was queued.
        if (doVideo) {
            runVideoTest(timestamp, connId);
        }
    }

    /**
     * Queues the configured video test (the first of QosDefaults.pendingSamples whose network,
     * mcc/mnc/ssid and location filters admit the current connection and whose size the monthly
     * video quota of this network kind still holds; the size is charged) between a VideoStart and
     * a VideoEnd passive sample of the connection, and stores its result, which refers to those two
     * QoS rows and carries the video quotas, through VideoInsertTask.
     */
    static void runVideoTest(final long timestamp, final int connId) {
        final Context context = FrameworkState.getAppContext();
        final RemoteConfiguration remote = RemoteConfiguration.getInstance(context);
        final boolean mobile = UtilityFunctions.isMobile(FrameworkState.getConnectionType());
        VideoTestConfig picked = null;
        // Candidates are tried in list order. Because && stops at the first false, the quota check
        // runs only for a candidate that already passed the network, operator and location
        // filters.
        for (VideoTestConfig candidate : QosDefaults.pendingSamples) {
            if (NetworkTestScheduler.isNetworkTypeAllowed(candidate.getNetworkTypeFilter(),
                    FrameworkState.getConnectionType(), FrameworkState.getTechnology())
                    && NetworkTestScheduler.matchesNetworkFilters(candidate.getMccCountryFilter(),
                    candidate.getMccMncFilter(), candidate.getSsidFilter())
                    && UtilityFunctions.isLocationInFilter(candidate.getLocationFilter(), true)
                    && QuotaManager.checkVideoQuota(context, candidate.getSize(),
                    mobile ? remote.getVideoTestMonthlyCellularQuota() : remote.getVideoTestMonthlyWifiQuota(),
                    mobile ? "CurrentMonthlyCellUsageVIDEO" : "w_limit_1", true)) {
                picked = candidate;
                break;
            }
        }
        // When no candidate passes, nothing is queued, not even the VideoStart and VideoEnd
        // samples.
        if (picked == null) {
            return;
        }
        final VideoTestConfig config = picked;
        NetworkQueue2.runIfAllowed(new Runnable() {
            @Override
            public void run() {
                // Wi-Fi state is read inside the runnable, when the test actually starts, not when
                // it was queued.
                boolean onWifi = ConnectionInformation.isOnWifi(context, FrameworkState.getConfig().wifiCheckOption);
                NatManager.insertPassiveTest(timestamp, true, EventType.VideoStart, connId, null);
                // Read before the VideoEnd sample, whose insert clears it.
                int startQosId = FrameworkState.getLastVideoStartQosId();
                VideoTestResult result = buildVideoResult(context, config,
                        RemoteConfiguration.getInstance(context).getVideoLinkRetrievalUrl(),
                        FrameworkState.getDeploymentToken(), onWifi);
                // The VideoEnd sample and the result's end timestamp share this one time value.
                long end = System.currentTimeMillis();
                NatManager.insertPassiveTest(end, true, EventType.VideoEnd, connId, null);
                // Without a result, the two passive samples are still stored, but no video row is.
                if (result != null) {
                    result.setStartTimestamp(UtilityFunctions.toEpochSeconds(timestamp));
                    result.setEndTimestamp(UtilityFunctions.toEpochSeconds(end));
                    result.setQosStartId(startQosId);
                    result.setQosEndId(FrameworkState.getLastVideoEndQosId());
                    // The quota start, total and remaining fields always describe the cellular
                    // quota, and the Wifi pair the Wi-Fi quota, whichever network the test ran on.
                    result.setVideoQuotaStart(UtilityFunctions.roundToMinuteSeconds(
                            QuotaManager.getStartTime(context, "MonthlyCellQuotaVidStartTime")));
                    result.setVideoTotalQuota(remote.getVideoTestMonthlyCellularQuota());
                    result.setVideoRemainingQuota(QuotaManager.getRemainingQuota(context,
                            remote.getVideoTestMonthlyCellularQuota(), "CurrentMonthlyCellUsageVIDEO"));
                    result.setVideoWifiTotalQuota(remote.getVideoTestMonthlyWifiQuota());
                    result.setVideoWifiRemainingQuota(QuotaManager.getRemainingQuota(context,
                            remote.getVideoTestMonthlyWifiQuota(), "w_limit_1"));
                    new VideoInsertTask(result).run();
                }
            }
        }, NetworkQueue2.V_SUFFIX);
    }

    /**
     * The configured test parameters (the first of QosDefaults.measurementLog), or the QosDefaults
     * ones when none is configured.
     */
    static TestParams getTestParams() {
        if (!QosDefaults.measurementLog.isEmpty()) {
            return QosDefaults.measurementLog.get(0);
        }
        // The fallback is built fresh on each call, so changes made to it are lost once the run
        // ends.
        return new TestParams(new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>(),
                new ArrayList<Double[]>(), new ArrayList<Integer>(), QosDefaults.getCurrentTestSize(),
                QosDefaults.getThroughputTimeoutSeconds(), QosDefaults.getThroughputTimeoutSeconds(), 0, 0,
                "", null, QosDefaults.getDownloadUrl(), QosDefaults.getUploadUrl(), QosDefaults.UPLOAD_HTTP_METHOD,
                QosDefaults.getServerHost(), QosDefaults.getDefaultStreamCount(), QosDefaults.getDefaultWarmupSec(),
                QosDefaults.getTimeoutSeconds(), 0, 0, 0, 0, 0, 0, 0);
    }

    static VideoTestResult buildVideoResult(Context context, VideoTestConfig videoConfig, String videoResolver,
                                            String deploymentToken, boolean isWifiConnection) {
        // Clears the interrupt flag and current test and turns logging off before the video test;
        // runTest turns logging on instead.
        Measurement.setInterrupted(false);
        Measurement.setCurrentTest(null);
        Measurement.setLoggingEnabled(context, Boolean.FALSE);

        return new QosTestHelper().runVideoTest(context, videoConfig, videoResolver, deploymentToken, isWifiConnection);
    }

    static Bundle runTraceroute(ConnectionParams connectionParams,
                                  String ipAddress, String hostName) {
        // Clears any interrupt flag left from an earlier run before the traceroute starts.
        Measurement.setInterrupted(false);
        return new QosTestHelper().runTraceroute(connectionParams, ipAddress, hostName);
    }

}
