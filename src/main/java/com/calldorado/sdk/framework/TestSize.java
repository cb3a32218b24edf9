package com.calldorado.sdk.framework;

/**
 * Throughput test sizes a configuration can ask for, with the download path label and byte counts
 * of each: the label is appended to the download URL (the server sends a file of that size), the
 * sample count is the download size and the sample size the upload size, in bytes. The names give
 * the sizes in MB (TEN_TWO: 10 down, 2 up).
 */
enum TestSize {
    MICRO_TEST("250KB", 256000, 102400),
    SMALL_TEST("1MB", 1 << 20, 1 << 20),
    MEDIUM_TEST("2MB", 2 << 20, 1 << 20),
    MEDIUM_LARGE_TEST("3MB", 3 << 20, 1 << 20),
    LARGE_TEST("5MB", 5 << 20, 2 << 20),
    HUGE_TEST("10MB", 10 << 20, 5 << 20),
    CONTINUOUS_TEST("50MB", 50 << 20, 10 << 20),
    THREE_ONE("3MB", 3 << 20, 1 << 20),
    NR_NSA_TEST_10_1("10MB", 10 << 20, 1 << 20),
    NR_NSA_TEST_20_1("20MB", 20 << 20, 1 << 20),
    NR_NSA_TEST_30_1("30MB", 30 << 20, 1 << 20),
    NR_NSA_TEST_50_1("50MB", 50 << 20, 1 << 20),
    CONTINUOUS_TEST_100_50("100MB", 100 << 20, 50 << 20),
    CONTINUOUS_TEST_1000_50("1000MB", 1000 << 20, 50 << 20),
    MASSIVE_TEST2010("20MB", 20 << 20, 10 << 20),
    MASSIVE_TEST3015("30MB", 30 << 20, 15 << 20),
    MASSIVE_TEST5025("50MB", 50 << 20, 25 << 20),
    MASSIVE_TEST205("20MB", 20 << 20, 5 << 20),
    MASSIVE_TEST305("30MB", 30 << 20, 5 << 20),
    MASSIVE_TEST3010("30MB", 30 << 20, 10 << 20),
    MASSIVE_TEST5010("50MB", 50 << 20, 10 << 20),
    MASSIVE_TEST505("50MB", 50 << 20, 5 << 20),
    TWO_TWO("2MB", 2 << 20, 2 << 20),
    FIVE_TWO("5MB", 5 << 20, 2 << 20),
    FIVE_FIVE("5MB", 5 << 20, 5 << 20),
    TEN_TWO("10MB", 10 << 20, 2 << 20),
    TEN_TEN("10MB", 10 << 20, 10 << 20);

    private final String label;
    private final int sampleCount;
    private final int sampleSize;

    TestSize(String label, int sampleCount, int sampleSize) {
        this.label = label;
        this.sampleCount = sampleCount;
        this.sampleSize = sampleSize;
    }

    String getLabel() {
        return label;
    }

    int getSampleCount() {
        return sampleCount;
    }

    int getSampleSize() {
        return sampleSize;
    }
}
