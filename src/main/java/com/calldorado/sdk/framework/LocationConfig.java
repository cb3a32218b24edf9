/*
 * Keeps location tuning values as persistent preferences through PreferenceStore2, using the
 * application context from FrameworkState. Each setter writes under a key and the matching getter
 * reads the same key, returning a default when nothing has been stored. Defaults are either
 * literals or values from QosDefaults. The foreground test deltas fall back to the general
 * location deltas, the retry and maximum delays are fixed constants, and the last known location
 * is kept as one JSON string under "loc_8".
 */
package com.calldorado.sdk.framework;

import org.json.JSONObject;

class LocationConfig {
	// Location distance and time
	static void setLocationUpdateDistance(int locationUpdateDistance) {
		PreferenceStore2.savePreferenceInt(FrameworkState.getAppContext(),
				"TNAT_SDK_LocationConfiguration.getLocationUpdateDistance()", locationUpdateDistance);
	}

	/**
	 * Returns 30 until a distance has been saved.
	 */
	static int getLocationUpdateDistance() {
		return PreferenceStore2.getPreferenceIntWithDefault(FrameworkState.getAppContext(),
				"TNAT_SDK_LocationConfiguration.getLocationUpdateDistance()", 30);
	}

	protected static void setLocationUpdateTime(int locationUpdateTime) {
		PreferenceStore2.savePreferenceInt(FrameworkState.getAppContext(),
				"TNAT_SDK_LocationConfiguration.getLocationUpdateTime()", locationUpdateTime);
	}


	/**
	 * Returns 20 until a value has been saved under the same key the setter writes.
	 */
	protected static int getLocationUpdateTime() {
		return PreferenceStore2.getPreferenceIntWithDefault(FrameworkState.getAppContext(),
				"TNAT_SDK_LocationConfiguration.getLocationUpdateTime()", 20);
	}

	protected static void setLocationPassiveUpdateTime(int time) {
		PreferenceStore2.savePreferenceInt(FrameworkState.getAppContext(),
				"TNAT_SDK_LocationConfiguration.getLocationPassiveUpdateTime", time);

	}

	/**
	 * This key has no trailing parentheses, unlike its neighbours; setter and getter must keep the
	 * same spelling or saved values will not be read back. The default is 10.
	 */
	protected static int getLocationPassiveUpdateTime() {
		return PreferenceStore2.getPreferenceIntWithDefault(FrameworkState.getAppContext(),
				"TNAT_SDK_LocationConfiguration.getLocationPassiveUpdateTime", 10);
	}

	protected static void setLocationTimeout(int locationTimeout) {
		PreferenceStore2.savePreferenceInt(FrameworkState.getAppContext(),
				"l3", locationTimeout);
	}


	/**
	 * Returns 900 when nothing is stored under "l3".
	 */
	protected static int getLocationTimeout() {
		return PreferenceStore2.getPreferenceIntWithDefault(FrameworkState.getAppContext(),
				"l3", 900);
	}

	static void setLocationType(int locationType) {
		PreferenceStore2.savePreferenceInt(FrameworkState.getAppContext(),
				"TNAT_SDK_LocationConfiguration.getLocationType()", locationType);
	}

	/**
	 * The stored int is converted back with LocationPriority.fromValue. When nothing is stored,
	 * the default is the int value of QosDefaults.locationPriority, so the default takes the same
	 * path through fromValue.
	 */
	static LocationPriority getLocationType() {
		return LocationPriority.fromValue(PreferenceStore2.getPreferenceIntWithDefault(FrameworkState.getAppContext(),
				"TNAT_SDK_LocationConfiguration.getLocationType()", QosDefaults.locationPriority.getValue()));
	}

	static void setLocationServerResponseTestDelta(int SRDelta) {
		PreferenceStore2.savePreferenceInt(FrameworkState.getAppContext(),
				"TNAT_SDK_LocationConfiguration.getLocationServerResponseTestDelta()", SRDelta);
	}

	/**
	 * Returns 1 when unset. It also serves as the fallback for
	 * getForegroundLocationServerResponseTestDelta.
	 */
	static int getLocationServerResponseTestDelta() {
		return PreferenceStore2.getPreferenceIntWithDefault(FrameworkState.getAppContext(),
				"TNAT_SDK_LocationConfiguration.getLocationServerResponseTestDelta()", 1);
	}

	static void setLocationThroughputTestDelta(int ThroughputDelta) {
		PreferenceStore2.savePreferenceInt(FrameworkState.getAppContext(),
				"TNAT_SDK_LocationConfiguration.getLocationThroughputTestDelta()", ThroughputDelta);
	}

	/**
	 * Returns 1 when unset. It also serves as the fallback for
	 * getForegroundLocationThroughputTestDelta.
	 */
	static int getLocationThroughputTestDelta() {
		return PreferenceStore2.getPreferenceIntWithDefault(FrameworkState.getAppContext(),
				"TNAT_SDK_LocationConfiguration.getLocationThroughputTestDelta()", 1);
	}

	/**
	 * Fixed at 5 and not stored; no setter exists for it.
	 */
	static long getLocationRetryDelay() {
		return 5L;
	}

	/**
	 * Fixed at 10 and not stored; no setter exists for it.
	 */
	static long getLocationMaxDelay() {
		return 10L;
	}

	static void setMinimumLocationAge(int minimumLocationAge) {
		PreferenceStore2.savePreferenceInt(FrameworkState.getAppContext(),
				"loc_0", minimumLocationAge);
	}

	/**
	 * The fallback comes from QosDefaults, read each time the getter is called.
	 */
	static int getMinimumLocationAge() {
		return PreferenceStore2.getPreferenceIntWithDefault(FrameworkState.getAppContext(),
				"loc_0", QosDefaults.minimumLocationAge);
	}

	static void setMinimumLocationAccuracy(int minimumLocationAccuracy) {
		PreferenceStore2.savePreferenceInt(FrameworkState.getAppContext(),
				"loc_1", minimumLocationAccuracy);
	}

	static int getMinimumLocationAccuracy() {
		return PreferenceStore2.getPreferenceIntWithDefault(FrameworkState.getAppContext(),
				"loc_1", QosDefaults.minimumLocationAccuracy);
	}

	static void setMinimumHailLocationAge(int minimumHAILLocationAge) {
		PreferenceStore2.savePreferenceInt(FrameworkState.getAppContext(),
				"loc_2", minimumHAILLocationAge);
	}

	static int getMinimumHailLocationAge() {
		return PreferenceStore2.getPreferenceIntWithDefault(FrameworkState.getAppContext(),
				"loc_2", QosDefaults.minimumHAILLocationAge);
	}

	static void setMinimumHailLocationAccuracy(int minimumHAILLocationAccuracy) {
		PreferenceStore2.savePreferenceInt(FrameworkState.getAppContext(),
				"loc_3", minimumHAILLocationAccuracy);
	}

	static int getMinimumHailLocationAccuracy() {
		return PreferenceStore2.getPreferenceIntWithDefault(FrameworkState.getAppContext(),
				"loc_3", QosDefaults.minimumHAILLocationAccuracy);
	}

	static void setLocationAvailabilityFlag(boolean useLocationAvailabilityFlag) {
		PreferenceStore2.savePreferenceBoolean(FrameworkState.getAppContext(),
				"loc_4", useLocationAvailabilityFlag);
	}

	/**
	 * Boolean counterpart to the int settings, falling back to
	 * QosDefaults.useLocationAvailabilityFlag when unset.
	 */
	static boolean getLocationAvailabilityFlag() {
		return PreferenceStore2.getPreferenceBooleanWithDefault(FrameworkState.getAppContext(),
				"loc_4", QosDefaults.useLocationAvailabilityFlag);
	}

	static void setLocationAvailabilityFlagHail(boolean useLocationAvailabilityFlagHAIL) {
		PreferenceStore2.savePreferenceBoolean(FrameworkState.getAppContext(),
				"loc_5", useLocationAvailabilityFlagHAIL);
	}

	static boolean getLocationAvailabilityFlagHail() {
		return PreferenceStore2.getPreferenceBooleanWithDefault(FrameworkState.getAppContext(),
				"loc_5", QosDefaults.useLocationAvailabilityFlagHAIL);
	}

	static void setRunTestsOnPassiveLocationUpdate(boolean runTestsOnPassiveLocationUpdate) {
		PreferenceStore2.savePreferenceBoolean(FrameworkState.getAppContext(),
				"loc_6", runTestsOnPassiveLocationUpdate);
	}

	/**
	 * Falls back to QosDefaults.runTestsOnPassiveLocationUpdate when "loc_6" has never been
	 * written.
	 */
	static boolean getRunTestsOnPassiveLocationUpdate() {
		return PreferenceStore2.getPreferenceBooleanWithDefault(FrameworkState.getAppContext(),
				"loc_6", QosDefaults.runTestsOnPassiveLocationUpdate);
	}

	static void setLocationTestTimeDelta(int locationTestTimeDelta) {
		PreferenceStore2.savePreferenceInt(FrameworkState.getAppContext(),
				"loc_7", locationTestTimeDelta);
	}

	static int getLocationTestTimeDelta() {
		// Returns the QosDefaults value when unset. It is also the fallback for
		// getForegroundLocationTestTimeDelta.
		return PreferenceStore2.getPreferenceIntWithDefault(FrameworkState.getAppContext(),
				"loc_7", QosDefaults.locationTestTimeDelta);
	}

	static void setForegroundLocationServerResponseTestDelta(int foregroundLocationServerResponseTestDelta) {
		PreferenceStore2.savePreferenceInt(FrameworkState.getAppContext(),
				"f_test3", foregroundLocationServerResponseTestDelta);
	}

	static void setForegroundLocationThroughputTestDelta(int foregroundLocationThroughputTestDelta) {
		PreferenceStore2.savePreferenceInt(FrameworkState.getAppContext(),
				"f_test4", foregroundLocationThroughputTestDelta);
	}

	static void setForegroundLocationTestTimeDelta(int foregroundLocationTestTimeDelta) {
		PreferenceStore2.savePreferenceInt(FrameworkState.getAppContext(),
				"f_test5", foregroundLocationTestTimeDelta);
	}

	/**
	 * Fallback is chained: if "f_test3" was never written, the general server-response delta is
	 * used, which itself falls back to 1. For example, with the general delta set to 4 and no
	 * foreground value, this returns 4.
	 */
	static int getForegroundLocationServerResponseTestDelta() {
		return PreferenceStore2.getPreferenceIntWithDefault(FrameworkState.getAppContext(),
				"f_test3", getLocationServerResponseTestDelta());
	}

	/**
	 * Same chained fallback as above, through the general throughput delta to 1.
	 */
	static int getForegroundLocationThroughputTestDelta() {
		return PreferenceStore2.getPreferenceIntWithDefault(FrameworkState.getAppContext(),
				"f_test4", getLocationThroughputTestDelta());
	}

	/**
	 * Same chained fallback, through getLocationTestTimeDelta to the QosDefaults value.
	 */
	static int getForegroundLocationTestTimeDelta() {
		return PreferenceStore2.getPreferenceIntWithDefault(FrameworkState.getAppContext(),
				"f_test5", getLocationTestTimeDelta());
	}

	// Returns a String representation of a JSON object
	static String getStoredLocation() {
		// Returns null when storeLastKnownLocation has never saved a record successfully.
		return PreferenceStore2.getPreferenceString(FrameworkState.getAppContext(), "loc_8", null);
	}

	// Fills in a JSON Object with the last known location values and saves it as the last location record
	public static void storeLastKnownLocation(
			double lastKnownLat,
			double lastKnownLng,
			double lastKnownAltitude,
			double lastKnownSpeed,
			double lastKnownBearing,
			double lastKnownHorizontalAccuracy,
			double lastKnownVerticalAccuracy,
			long lastLocationChange,
			long lastLocationChangeInDeviceTime) {
		try {
			// Holds the nine arguments under keys named after them, ready for the caller of
			// getStoredLocation to parse.
			JSONObject lastLocation = new JSONObject();

			lastLocation.put("lastKnownLat", lastKnownLat);
			lastLocation.put("lastKnownLng", lastKnownLng);
			lastLocation.put("lastKnownAltitude", lastKnownAltitude);
			lastLocation.put("lastKnownSpeed", lastKnownSpeed);
			lastLocation.put("lastKnownBearing", lastKnownBearing);
			lastLocation.put("lastKnownHorizontalAccuracy", lastKnownHorizontalAccuracy);
			lastLocation.put("lastKnownVerticalAccuracy", lastKnownVerticalAccuracy);
			lastLocation.put("lastLocationChange", lastLocationChange);
			lastLocation.put("lastLocationChangeInDeviceTime", lastLocationChangeInDeviceTime);

			// Each save replaces the whole previous record.
			PreferenceStore2.savePreferenceString(FrameworkState.getAppContext(), "loc_8", lastLocation.toString());
		} catch (Exception t) {
			Logger.error(LocationConfig.class.getName(), "Error while storing location " + t.getMessage());
		}
	}
}
