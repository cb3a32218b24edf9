package com.calldorado.sdk.framework;

import android.content.Context;
import android.os.Bundle;
import android.telephony.CellInfo;

import java.util.List;

/**
 * Runs one server-response test, plus optional throughput and ICMP tests, and packs all results
 * into one DeviceStateSample. Static state is shared by all callers.
 */
class QosTestRunner {

    private static final Object LOCK = new Object();
    /**
     * The half-min sentinel remains only if neither the seeding reads below nor the listener ever
     * supply a value.
     */
    private static float lastReading = QosDefaults.getHalfMinSentinel();
    private static int lastAccuracy = QosDefaults.getHalfMinSentinel();

    // Stores the latest light sensor reading and accuracy
    private static LightSensorReader.LuxListener readingListener =
            (sensorReading, accuracy) -> {
                lastReading = sensorReading;
                lastAccuracy = accuracy;
            };

    static DeviceStateSample runTest(Context context, NetworkType connectivityState,
                                     long requestQOSTimestamp, TestParams testParams,
                                     int ConnID, int trigger, boolean isThroughputRequested,
                                     SignalInfo signalStrength, List<CellInfo> cellInfoList,
                                     boolean hasFineLocation) {
        DeviceStateSample resultDs;
        Measurement.setMeasuring(false);

        // Calls are serialized, so two runs never interleave their timestamps, stored preferences
        // or light readings.
        synchronized(LOCK) {
            LightSensorReader.startListening(context);
            // Seed with the current values so a run reports the latest reading even if the
            // listener never fires during it.
            lastReading = LightSensorReader.getLux();
            lastAccuracy = LightSensorReader.getAccuracy();
            LightSensorReader.setLuxListener(readingListener);

            // calculate reporting timestamps
            long requestTime = UtilityFunctions.toEpochSeconds(requestQOSTimestamp);

            // Only a connection-change trigger updates the last connection-test time. Other
            // triggers leave it unchanged.
            if (trigger == EventType.ConnectionChange.getRepNumber()) {
                NetworkTestScheduler.setLastQosConnTestTime(context, requestTime);
            }
            resultDs = new DeviceStateSample(true);
            resultDs.setRequestTimestamp(requestTime);
            resultDs.setTimeSinceLastSRTest(NetworkTestScheduler.getTimeSinceLastSrTest(FrameworkState.getAppContext(), requestTime));

            if (isThroughputRequested) {
                resultDs.setTimeSinceLastTPTest(NetworkTestScheduler.getTimeSinceLastQosTest(FrameworkState.getAppContext(), requestTime));
                // Mobile and non-mobile runs keep separate last-test times. The "_2" key is used
                // when the connection is mobile and "_1" otherwise.
                PreferenceStore.putLong(context, UtilityFunctions.isMobile(connectivityState) ? "last_qos_test_2" : "last_qos_test_1", requestTime);
            } else {
                // The server-response time is stored twice: once as a decimal string under this
                // key, and once as a long under the per-network key below.
                PreferenceStore.putString(context, "TTQoS: LAST_SERVER_RESPONSE_TEST_TIME", Long.toString(requestTime));
                PreferenceStore.putLong(context, UtilityFunctions.isMobile(connectivityState) ? "last_sr_test_2" : "last_sr_test_1", requestTime);
            }

            // Index 2 of this array is the target of the server-response test. The throughput test
            // receives the whole array.
            String[] testIPs = ConnectionState.buildTestArgs(testParams);


            resultDs.setSignalStrength(signalStrength);
            Measurement.populateDeviceState(resultDs, context, connectivityState, cellInfoList, hasFineLocation);
            Measurement.setLoggingEnabled(context, Boolean.TRUE);

            QosTestHelper worker = new QosTestHelper();
            resultDs.setSrResult(worker.runTest(testParams, testIPs[2]));
            // A cancelled server-response test abandons the whole run, so callers must handle a
            // null result.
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
                // An empty result keeps the later getThroughputResult() calls at the
                // download-status and ping checks non-null.
                resultDs.setThroughputResult(new SpeedTestResult());
            }

            if (!resultDs.isServiceStateInfoPopulated()) {
                Measurement.populateDownloadStatus(resultDs, context, resultDs.getThroughputResult().getDownloadTPStatus());
            }

            NetworkTestResult pingResult;
            // Ping and traceroute are skipped when throughput was cancelled, even if they are
            // enabled.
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

            // Stored in epoch seconds, the same unit as the request timestamp.
            resultDs.setCompletionTimestamp(UtilityFunctions.toEpochSeconds(System.currentTimeMillis()));
            resultDs.setSuccess(isSuccessful);
            resultDs.setConnectionId(ConnID);
            resultDs.setTriggerType(trigger);
            Measurement.populateNetworkState(resultDs, connectivityState);

            // Read last so that any listener update made during the tests is included.
            resultDs.setLightReading(lastReading);
            resultDs.setLightSensorAccuracy(lastAccuracy);
        }

        return resultDs;
    }

    static VideoTestResult buildVideoResult(Context context, VideoTestConfig videoConfig, String videoResolver,
                                            String id, boolean isWifiConnection) {
        Measurement.setMeasuring(false);
        Measurement.setCurrentTest(null);
        Measurement.setLoggingEnabled(context, Boolean.FALSE);

        VideoTestResult vr;

        QosTestHelper worker = new QosTestHelper();
        vr = worker.runVideoTest(context, videoConfig, videoResolver, id, isWifiConnection);

        return vr;
    }

    static Bundle buildTestBundle(ConnectionParams connectionParams,
                                  String ipAddress, String hostName) {
        Measurement.setMeasuring(false);
        return new QosTestHelper().runTraceroute(connectionParams, ipAddress, hostName);
    }

}
