package com.calldorado.sdk.framework;

/**
 * Holds the label, sample count and sample size copied from the TestSize2 constant that has the
 * same name as the given TestSize. The values are fixed once the constructor returns.
 */
class TestConfig {
	/**
	 * These defaults ("", 0, 0) remain for any TestSize value without a case in the constructor's
	 * switch.
	 */
	private String label = "";
	private int sampleCount = 0;
	private int sampleSize = 0;

	@SuppressWarnings("HardCodedStringLiteral")
	protected TestConfig(TestSize testSize) {
		switch (testSize) {
			case MICRO_TEST:
				label = TestSize2.MICRO_TEST.getLabel();
				sampleCount = TestSize2.MICRO_TEST.getSampleCount();
				sampleSize = TestSize2.MICRO_TEST.getSampleSize();
				break;
			case SMALL_TEST:
				label = TestSize2.SMALL_TEST.getLabel();
				sampleCount = TestSize2.SMALL_TEST.getSampleCount();
				sampleSize = TestSize2.SMALL_TEST.getSampleSize();
				break;
			case MEDIUM_TEST:
				label = TestSize2.MEDIUM_TEST.getLabel();
				sampleCount = TestSize2.MEDIUM_TEST.getSampleCount();
				sampleSize = TestSize2.MEDIUM_TEST.getSampleSize();
				break;
			case MEDIUM_LARGE_TEST:
				label = TestSize2.MEDIUM_LARGE_TEST.getLabel();
				sampleCount = TestSize2.MEDIUM_LARGE_TEST.getSampleCount();
				sampleSize = TestSize2.MEDIUM_LARGE_TEST.getSampleSize();
				break;
			case LARGE_TEST:
				label = TestSize2.LARGE_TEST.getLabel();
				sampleCount = TestSize2.LARGE_TEST.getSampleCount();
				sampleSize = TestSize2.LARGE_TEST.getSampleSize();
				break;
			case HUGE_TEST:
				label = TestSize2.HUGE_TEST.getLabel();
				sampleCount = TestSize2.HUGE_TEST.getSampleCount();
				sampleSize = TestSize2.HUGE_TEST.getSampleSize();
				break;
			case CONTINUOUS_TEST:
				label = TestSize2.CONTINUOUS_TEST.getLabel();
				sampleCount = TestSize2.CONTINUOUS_TEST.getSampleCount();
				sampleSize = TestSize2.CONTINUOUS_TEST.getSampleSize();
				break;
			case THREE_ONE:
				label = TestSize2.THREE_ONE.getLabel();
				sampleCount = TestSize2.THREE_ONE.getSampleCount();
				sampleSize = TestSize2.THREE_ONE.getSampleSize();
				break;
			case NR_NSA_TEST_10_1:
				label = TestSize2.NR_NSA_TEST_10_1.getLabel();
				sampleCount = TestSize2.NR_NSA_TEST_10_1.getSampleCount();
				sampleSize = TestSize2.NR_NSA_TEST_10_1.getSampleSize();
				break;
			case NR_NSA_TEST_20_1:
				label = TestSize2.NR_NSA_TEST_20_1.getLabel();
				sampleCount = TestSize2.NR_NSA_TEST_20_1.getSampleCount();
				sampleSize = TestSize2.NR_NSA_TEST_20_1.getSampleSize();
				break;
			case NR_NSA_TEST_30_1:
				label = TestSize2.NR_NSA_TEST_30_1.getLabel();
				sampleCount = TestSize2.NR_NSA_TEST_30_1.getSampleCount();
				sampleSize = TestSize2.NR_NSA_TEST_30_1.getSampleSize();
				break;
			case NR_NSA_TEST_50_1:
				label = TestSize2.NR_NSA_TEST_50_1.getLabel();
				sampleCount = TestSize2.NR_NSA_TEST_50_1.getSampleCount();
				sampleSize = TestSize2.NR_NSA_TEST_50_1.getSampleSize();
				break;
			case CONTINUOUS_TEST_100_50:
				label = TestSize2.CONTINUOUS_TEST_100_50.getLabel();
				sampleCount = TestSize2.CONTINUOUS_TEST_100_50.getSampleCount();
				sampleSize = TestSize2.CONTINUOUS_TEST_100_50.getSampleSize();
				break;
			case CONTINUOUS_TEST_1000_50:
				label = TestSize2.CONTINUOUS_TEST_1000_50.getLabel();
				sampleCount = TestSize2.CONTINUOUS_TEST_1000_50.getSampleCount();
				sampleSize = TestSize2.CONTINUOUS_TEST_1000_50.getSampleSize();
				break;
			case MASSIVE_TEST2010:
				label = TestSize2.MASSIVE_TEST2010.getLabel();
				sampleCount = TestSize2.MASSIVE_TEST2010.getSampleCount();
				sampleSize = TestSize2.MASSIVE_TEST2010.getSampleSize();
				break;
			case MASSIVE_TEST3015:
				label = TestSize2.MASSIVE_TEST3015.getLabel();
				sampleCount = TestSize2.MASSIVE_TEST3015.getSampleCount();
				sampleSize = TestSize2.MASSIVE_TEST3015.getSampleSize();
				break;
			case MASSIVE_TEST5025:
				label = TestSize2.MASSIVE_TEST5025.getLabel();
				sampleCount = TestSize2.MASSIVE_TEST5025.getSampleCount();
				sampleSize = TestSize2.MASSIVE_TEST5025.getSampleSize();
				break;
			case MASSIVE_TEST205:
				label = TestSize2.MASSIVE_TEST205.getLabel();
				sampleCount = TestSize2.MASSIVE_TEST205.getSampleCount();
				sampleSize = TestSize2.MASSIVE_TEST205.getSampleSize();
				break;
			case MASSIVE_TEST305:
				label = TestSize2.MASSIVE_TEST305.getLabel();
				sampleCount = TestSize2.MASSIVE_TEST305.getSampleCount();
				sampleSize = TestSize2.MASSIVE_TEST305.getSampleSize();
				break;
			case MASSIVE_TEST3010:
				label = TestSize2.MASSIVE_TEST3010.getLabel();
				sampleCount = TestSize2.MASSIVE_TEST3010.getSampleCount();
				sampleSize = TestSize2.MASSIVE_TEST3010.getSampleSize();
				break;
			case MASSIVE_TEST5010:
				label = TestSize2.MASSIVE_TEST5010.getLabel();
				sampleCount = TestSize2.MASSIVE_TEST5010.getSampleCount();
				sampleSize = TestSize2.MASSIVE_TEST5010.getSampleSize();
				break;
			case MASSIVE_TEST505:
				label = TestSize2.MASSIVE_TEST505.getLabel();
				sampleCount = TestSize2.MASSIVE_TEST505.getSampleCount();
				sampleSize = TestSize2.MASSIVE_TEST505.getSampleSize();
				break;
			case TWO_TWO:
				label = TestSize2.TWO_TWO.getLabel();
				sampleCount = TestSize2.TWO_TWO.getSampleCount();
				sampleSize = TestSize2.TWO_TWO.getSampleSize();
				break;
			case FIVE_TWO:
				label = TestSize2.FIVE_TWO.getLabel();
				sampleCount = TestSize2.FIVE_TWO.getSampleCount();
				sampleSize = TestSize2.FIVE_TWO.getSampleSize();
				break;
			case FIVE_FIVE:
				label = TestSize2.FIVE_FIVE.getLabel();
				sampleCount = TestSize2.FIVE_FIVE.getSampleCount();
				sampleSize = TestSize2.FIVE_FIVE.getSampleSize();
				break;
			case TEN_TWO:
				label = TestSize2.TEN_TWO.getLabel();
				sampleCount = TestSize2.TEN_TWO.getSampleCount();
				sampleSize = TestSize2.TEN_TWO.getSampleSize();
				break;
			case TEN_TEN:
				label = TestSize2.TEN_TEN.getLabel();
				sampleCount = TestSize2.TEN_TEN.getSampleCount();
				sampleSize = TestSize2.TEN_TEN.getSampleSize();
				break;
		}
	}

	String getLabel() {
		return label;
	}

	/**
	 * Zero when the constructor matched no case.
	 */
	protected int getSampleCount() {
		return sampleCount;
	}

	/**
	 * Zero when the constructor matched no case.
	 */
	protected int getSampleSize() {
		return sampleSize;
	}
}
