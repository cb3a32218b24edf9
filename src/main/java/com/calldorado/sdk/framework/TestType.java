package com.calldorado.sdk.framework;

/**
 * The kinds of test whose least time between two runs NetworkTestScheduler checks.
 */
/*package*/ enum TestType {
    QOS_CONNECTION_DELTA, SR_DELTA, TP_DELTA, VIDEO_DELTA, VIDEO_CONNECTION_DELTA, PASSIVE_DELTA
}
