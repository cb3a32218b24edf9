/*
 * Persists three long values for each unique ID: quota start time, last test time and current
 * quota. All three live in one private SharedPreferences file, each under a fixed prefix joined to
 * the caller's ID. The public getters and setters only build that key and hand off to putPrefLong
 * or getPrefLong, which share the null-context and exception handling. clearQosTestPreferences
 * wipes the whole file, while removeTestKeys drops the three keys of a single ID.
 */
package com.calldorado.sdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

class QosTestQuota {
	private static final String QOS_PREFS_NAME = "TUQoSTestsV2";

	/**
	 * The prefixes keep each ID's values apart in the shared file; an ID of "A1" gives keys such
	 * as "TestSizeQuotaStartTime:A1".
	 */
	private static final String KEY_CURRENT_QUOTA_PREFIX = "TestSizeCurrentQuota:";
	private static final String KEY_QUOTA_START_PREFIX = "TestSizeQuotaStartTime:";
	private static final String KEY_LAST_TEST_PREFIX = "TestSizeLastTestTime:";

	private static final String QOS_PREFS_ERROR_TAG = "TNAT_SDK_QoSTEST_Preference";

	static String getQosPrefsName() {
		return QOS_PREFS_NAME;
	}

	static boolean setQuotaStartTime(Context context, String uniqueID, long sizeQuotaStartTime) {
		return putPrefLong(context, KEY_QUOTA_START_PREFIX + uniqueID, sizeQuotaStartTime);
	}

	static long getQuotaStartTime(Context context, String uniqueID, long defaultValue) {
		return getPrefLong(context, KEY_QUOTA_START_PREFIX + uniqueID, defaultValue);
	}

	static boolean setLastTestTime(Context context, String uniqueID, long testTime) {
		return putPrefLong(context, KEY_LAST_TEST_PREFIX + uniqueID, testTime);
	}

	static long getLastTestTime(Context context, String uniqueID, long defaultValue) {
		return getPrefLong(context, KEY_LAST_TEST_PREFIX + uniqueID, defaultValue);
	}

	static boolean setCurrentQuota(Context context, String uniqueID, long quotaUsed) {
		return putPrefLong(context, KEY_CURRENT_QUOTA_PREFIX + uniqueID, quotaUsed);
	}

	static long getCurrentQuota(Context context, String uniqueID, long defaultValue) {
		return getPrefLong(context, KEY_CURRENT_QUOTA_PREFIX + uniqueID, defaultValue);
	}

	/**
	 * Returns false without touching storage when context is null, and false after logging when
	 * any step throws; true means commit was reached.
	 */
	private static boolean putPrefLong(Context context, String key, long value) {
		if (context == null) {
			return false;
		}

		try {
			SharedPreferences myPrefs = context.getSharedPreferences(getQosPrefsName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putLong(key, value);
			// commit writes synchronously, so a following getPrefLong on the same file sees the
			// new value.
			editor.commit();
			return true;
		} catch (Exception e) {
			String msg = "Error setting the " + key + " Preference with: " + value;
			// Raises the logger's error flag before logging, as every catch block in this class
			// does.
			Logger.setErrorFlag(true);
			Logger.log(LogLevel.ERROR.code,
					QOS_PREFS_ERROR_TAG,
					msg,
					e);
		}
		return false;
	}

	/**
	 * A missing key, a null context and a thrown exception all yield the caller's defaultValue, so
	 * callers cannot tell an unset value from a failed read.
	 */
	private static long getPrefLong(Context context, String key, long defaultValue) {
		if (context == null) {
			return defaultValue;
		}

		try {
			SharedPreferences myPrefs = context.getSharedPreferences(getQosPrefsName(), Context.MODE_PRIVATE);
			return myPrefs.getLong(key, defaultValue);
		} catch (Exception e) {
			String msg = "Error getting the " + key + " preference";
			Logger.setErrorFlag(true);
			Logger.error(QOS_PREFS_ERROR_TAG, msg, e);
		}
		return defaultValue;
	}

	/**
	 * Clears every key in the file, for all IDs, not only one; returns false on a null context or
	 * on error.
	 */
	static boolean clearQosTestPreferences(Context context) {
		if (context == null) {
			return false;
		}

		try {
			SharedPreferences myPrefs = context.getSharedPreferences(QosTestQuota.getQosPrefsName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.clear();
			editor.commit();
			return true;
		} catch (Exception e) {
			Logger.setErrorFlag(true);
			Logger.error(QOS_PREFS_ERROR_TAG, "Error clearing the QOS Test Preferences", e);
		}
		return false;
	}

	/**
	 * There is no early null-context return here, so a null context throws inside the try and is
	 * logged. Each present key is removed with its own commit, so an error midway leaves the
	 * earlier removals in place.
	 */
	static void removeTestKeys(Context context, String uniqueId) {
		String quotaStartKey = QosTestQuota.KEY_QUOTA_START_PREFIX + uniqueId;
		String lastTestKey = QosTestQuota.KEY_LAST_TEST_PREFIX + uniqueId;
		String currentQuotaKey = QosTestQuota.KEY_CURRENT_QUOTA_PREFIX + uniqueId;

		try {
			SharedPreferences myPrefs = context.getSharedPreferences(QosTestQuota.getQosPrefsName(), Context.MODE_PRIVATE);
			if (myPrefs.contains(quotaStartKey)) {
				SharedPreferences.Editor editor = myPrefs.edit();
				editor.remove(quotaStartKey);
				editor.commit();
			}
			if (myPrefs.contains(lastTestKey)) {
				SharedPreferences.Editor editor = myPrefs.edit();
				editor.remove(lastTestKey);
				editor.commit();
			}
			if (myPrefs.contains(currentQuotaKey)) {
				SharedPreferences.Editor editor = myPrefs.edit();
				editor.remove(currentQuotaKey);
				editor.commit();
			}
		} catch (Exception e) {
			Logger.setErrorFlag(true);
			Logger.error(QosTestQuota.QOS_PREFS_ERROR_TAG,
					"Error removing preferences",
					e);
		}
	}


}
