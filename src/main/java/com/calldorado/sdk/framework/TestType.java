package com.calldorado.sdk.framework;

/**
 * The test intervals NetworkTestScheduler checks and stores: QoS on a connection change, server
 * response, throughput, video, video on a connection change, and the passive sample.
 */
enum TestType {
    QOS_CONNECTION_DELTA, SR_DELTA, TP_DELTA, VIDEO_DELTA, VIDEO_CONNECTION_DELTA, PASSIVE_DELTA
}
