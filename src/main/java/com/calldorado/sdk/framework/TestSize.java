package com.calldorado.sdk.framework;

/**
 * Throughput test sizes a configuration can ask for; TestConfig maps each to the TestSize2 entry of
 * the same name.
 */
enum TestSize {
    MICRO_TEST,
    SMALL_TEST,
    MEDIUM_TEST,
    MEDIUM_LARGE_TEST,
    LARGE_TEST,
    HUGE_TEST,
    CONTINUOUS_TEST,
    THREE_ONE,
    NR_NSA_TEST_10_1,
    NR_NSA_TEST_20_1,
    NR_NSA_TEST_30_1,
    NR_NSA_TEST_50_1,
    CONTINUOUS_TEST_100_50,
    CONTINUOUS_TEST_1000_50,
    MASSIVE_TEST2010,
    MASSIVE_TEST3015,
    MASSIVE_TEST5025,
    MASSIVE_TEST205,
    MASSIVE_TEST305,
    MASSIVE_TEST3010,
    MASSIVE_TEST5010,
    MASSIVE_TEST505,
    TWO_TWO,
    FIVE_TWO,
    FIVE_FIVE,
    TEN_TWO,
    TEN_TEN
}
