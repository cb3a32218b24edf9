/*
 * Copies the three values of a TestSize constant into a plain object through a constructor switch.
 * Each branch reads the getters of the same constant it matched, so the result equals reading
 * label, sample count and sample size from the argument directly. Callers then read the copy
 * through the three getters. No setter exists, so the constructor is the only place the values are
 * set.
 */
package com.calldorado.sdk.framework;

/**
 * Holds the label, sample count and sample size copied from the given TestSize. The values are
 * fixed once the constructor returns.
 */
class TestConfig {
	/**
	 * These defaults ("" and 0) remain for any TestSize value that no case below lists, because
	 * the switch has no default branch.
	 */
	private String label = "";
	private int sampleCount = 0;
	private int sampleSize = 0;

	@SuppressWarnings("HardCodedStringLiteral")
	protected TestConfig(TestSize testSize) {
		// Switching on a null testSize throws NullPointerException, so the argument must not be
		// null.
		switch (testSize) {
			// Each case reads from the constant it names. A case added here must keep that
			// pairing, or the object would carry another size's values. Each case ends in break,
			// so case order does not affect the result.
			case MICRO_TEST:
				label = TestSize.MICRO_TEST.getLabel();
				sampleCount = TestSize.MICRO_TEST.getSampleCount();
				sampleSize = TestSize.MICRO_TEST.getSampleSize();
				break;
			case SMALL_TEST:
				label = TestSize.SMALL_TEST.getLabel();
				sampleCount = TestSize.SMALL_TEST.getSampleCount();
				sampleSize = TestSize.SMALL_TEST.getSampleSize();
				break;
			case MEDIUM_TEST:
				label = TestSize.MEDIUM_TEST.getLabel();
				sampleCount = TestSize.MEDIUM_TEST.getSampleCount();
				sampleSize = TestSize.MEDIUM_TEST.getSampleSize();
				break;
			case MEDIUM_LARGE_TEST:
				label = TestSize.MEDIUM_LARGE_TEST.getLabel();
				sampleCount = TestSize.MEDIUM_LARGE_TEST.getSampleCount();
				sampleSize = TestSize.MEDIUM_LARGE_TEST.getSampleSize();
				break;
			case LARGE_TEST:
				label = TestSize.LARGE_TEST.getLabel();
				sampleCount = TestSize.LARGE_TEST.getSampleCount();
				sampleSize = TestSize.LARGE_TEST.getSampleSize();
				break;
			case HUGE_TEST:
				label = TestSize.HUGE_TEST.getLabel();
				sampleCount = TestSize.HUGE_TEST.getSampleCount();
				sampleSize = TestSize.HUGE_TEST.getSampleSize();
				break;
			case CONTINUOUS_TEST:
				label = TestSize.CONTINUOUS_TEST.getLabel();
				sampleCount = TestSize.CONTINUOUS_TEST.getSampleCount();
				sampleSize = TestSize.CONTINUOUS_TEST.getSampleSize();
				break;
			case THREE_ONE:
				label = TestSize.THREE_ONE.getLabel();
				sampleCount = TestSize.THREE_ONE.getSampleCount();
				sampleSize = TestSize.THREE_ONE.getSampleSize();
				break;
			case NR_NSA_TEST_10_1:
				label = TestSize.NR_NSA_TEST_10_1.getLabel();
				sampleCount = TestSize.NR_NSA_TEST_10_1.getSampleCount();
				sampleSize = TestSize.NR_NSA_TEST_10_1.getSampleSize();
				break;
			case NR_NSA_TEST_20_1:
				label = TestSize.NR_NSA_TEST_20_1.getLabel();
				sampleCount = TestSize.NR_NSA_TEST_20_1.getSampleCount();
				sampleSize = TestSize.NR_NSA_TEST_20_1.getSampleSize();
				break;
			case NR_NSA_TEST_30_1:
				label = TestSize.NR_NSA_TEST_30_1.getLabel();
				sampleCount = TestSize.NR_NSA_TEST_30_1.getSampleCount();
				sampleSize = TestSize.NR_NSA_TEST_30_1.getSampleSize();
				break;
			case NR_NSA_TEST_50_1:
				label = TestSize.NR_NSA_TEST_50_1.getLabel();
				sampleCount = TestSize.NR_NSA_TEST_50_1.getSampleCount();
				sampleSize = TestSize.NR_NSA_TEST_50_1.getSampleSize();
				break;
			case CONTINUOUS_TEST_100_50:
				label = TestSize.CONTINUOUS_TEST_100_50.getLabel();
				sampleCount = TestSize.CONTINUOUS_TEST_100_50.getSampleCount();
				sampleSize = TestSize.CONTINUOUS_TEST_100_50.getSampleSize();
				break;
			case CONTINUOUS_TEST_1000_50:
				label = TestSize.CONTINUOUS_TEST_1000_50.getLabel();
				sampleCount = TestSize.CONTINUOUS_TEST_1000_50.getSampleCount();
				sampleSize = TestSize.CONTINUOUS_TEST_1000_50.getSampleSize();
				break;
			case MASSIVE_TEST2010:
				label = TestSize.MASSIVE_TEST2010.getLabel();
				sampleCount = TestSize.MASSIVE_TEST2010.getSampleCount();
				sampleSize = TestSize.MASSIVE_TEST2010.getSampleSize();
				break;
			case MASSIVE_TEST3015:
				label = TestSize.MASSIVE_TEST3015.getLabel();
				sampleCount = TestSize.MASSIVE_TEST3015.getSampleCount();
				sampleSize = TestSize.MASSIVE_TEST3015.getSampleSize();
				break;
			case MASSIVE_TEST5025:
				label = TestSize.MASSIVE_TEST5025.getLabel();
				sampleCount = TestSize.MASSIVE_TEST5025.getSampleCount();
				sampleSize = TestSize.MASSIVE_TEST5025.getSampleSize();
				break;
			case MASSIVE_TEST205:
				label = TestSize.MASSIVE_TEST205.getLabel();
				sampleCount = TestSize.MASSIVE_TEST205.getSampleCount();
				sampleSize = TestSize.MASSIVE_TEST205.getSampleSize();
				break;
			case MASSIVE_TEST305:
				label = TestSize.MASSIVE_TEST305.getLabel();
				sampleCount = TestSize.MASSIVE_TEST305.getSampleCount();
				sampleSize = TestSize.MASSIVE_TEST305.getSampleSize();
				break;
			case MASSIVE_TEST3010:
				label = TestSize.MASSIVE_TEST3010.getLabel();
				sampleCount = TestSize.MASSIVE_TEST3010.getSampleCount();
				sampleSize = TestSize.MASSIVE_TEST3010.getSampleSize();
				break;
			case MASSIVE_TEST5010:
				label = TestSize.MASSIVE_TEST5010.getLabel();
				sampleCount = TestSize.MASSIVE_TEST5010.getSampleCount();
				sampleSize = TestSize.MASSIVE_TEST5010.getSampleSize();
				break;
			case MASSIVE_TEST505:
				label = TestSize.MASSIVE_TEST505.getLabel();
				sampleCount = TestSize.MASSIVE_TEST505.getSampleCount();
				sampleSize = TestSize.MASSIVE_TEST505.getSampleSize();
				break;
			case TWO_TWO:
				label = TestSize.TWO_TWO.getLabel();
				sampleCount = TestSize.TWO_TWO.getSampleCount();
				sampleSize = TestSize.TWO_TWO.getSampleSize();
				break;
			case FIVE_TWO:
				label = TestSize.FIVE_TWO.getLabel();
				sampleCount = TestSize.FIVE_TWO.getSampleCount();
				sampleSize = TestSize.FIVE_TWO.getSampleSize();
				break;
			case FIVE_FIVE:
				label = TestSize.FIVE_FIVE.getLabel();
				sampleCount = TestSize.FIVE_FIVE.getSampleCount();
				sampleSize = TestSize.FIVE_FIVE.getSampleSize();
				break;
			case TEN_TWO:
				label = TestSize.TEN_TWO.getLabel();
				sampleCount = TestSize.TEN_TWO.getSampleCount();
				sampleSize = TestSize.TEN_TWO.getSampleSize();
				break;
			case TEN_TEN:
				label = TestSize.TEN_TEN.getLabel();
				sampleCount = TestSize.TEN_TEN.getSampleCount();
				sampleSize = TestSize.TEN_TEN.getSampleSize();
				break;
		}
	}

	/**
	 * Package-private, while the other two getters are protected; all three are reachable from
	 * this package.
	 */
	String getLabel() {
		return label;
	}

	/**
	 * Returns the count copied at construction, or 0 if no case matched the given size.
	 */
	protected int getSampleCount() {
		return sampleCount;
	}

	/**
	 * Returns the size copied at construction, or 0 if no case matched the given size.
	 */
	protected int getSampleSize() {
		return sampleSize;
	}
}
