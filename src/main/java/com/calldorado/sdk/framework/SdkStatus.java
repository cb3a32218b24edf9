/*
 * Holds process-wide status flags in static fields that are not persisted, so all of them start
 * from their initial values in each new process. Background location mode starts at MODE_NONE (0)
 * and becomes MODE_ON (1) or MODE_OFF (2) only through setBackgroundLocationAccess.
 */
package com.calldorado.sdk.framework;

class SdkStatus {

	private static boolean initialized = false; // Whether library is initialized
	private static boolean running = false; // Whether library is running
	private static boolean androidOStopped = false; // Whether it's stopped on Android O

	/**
	 * 0 (MODE_NONE) means access has never been reported.
	 */
	private static int backgroundLocationMode = 0;
	static int MODE_NONE = 0;
	static int MODE_ON = 1;
	static int MODE_OFF = 2;

	/**
	 * Read and written directly, with no accessor in this class.
	 */
	static boolean paused = false;

	static void setInitialized(boolean isInitialized) {
		initialized = isInitialized;
	}


	protected static boolean isInitialized() {
		return initialized;
	}

	protected static boolean isRunning() {
		return running;
	}

	protected static void setRunning(boolean isRunning) {
		running = isRunning;
	}

	protected static boolean isAndroidOStopped() {
		return androidOStopped;
	}

	protected static void setAndroidOStopped(boolean androidOStop) {
		androidOStopped = androidOStop;
	}

	protected static int getBackgroundLocationMode() {
		return backgroundLocationMode;
	}

	protected static void setBackgroundLocationAccess(boolean backgroundLocationAccess) {
		// True maps to MODE_ON and false to MODE_OFF. MODE_NONE cannot be set again once either
		// has been recorded.
		backgroundLocationMode = (backgroundLocationAccess) ? MODE_ON : MODE_OFF;
	}
}
