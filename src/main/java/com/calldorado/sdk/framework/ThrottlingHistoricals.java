/*
 * Keeps two histories per technology in SharedPreferences, each a JSON array stored under the
 * technology number: daily transceived byte totals and throughput samples (TrafficSample).
 * addTransceivedBytes adds deltas to a date's byte total. addQosThroughputRecord reads those
 * totals to count active days and sum bytes in the window before the current date, then appends a
 * sample to the throughput history. getRecentTpHistoricals returns the newest samples with rounded
 * values, and purgeOldHistoricals trims both histories by age, and the throughput one also by
 * count. Each update reads, changes and rewrites a technology's whole stored string, with
 * normalizeTech applied first so readers and writers agree on the key.
 */
package com.calldorado.sdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ThrottlingHistoricals {
	private static final String LOG_TAG = "TTQOSThrottlingDetectionSummary";
	private static final int LTE_CONNECTED_TECH = 199; // Merge of LTE and CONNECTED code as int

	private static final int TECH_NONE = 0;
	private static final int TECH_ONE = 1;
	private static final int TECH_TWO = 2;
	private static final int TECH_THREE = 3;

	private static final int STATUS_NONE = 0;
	private static final int STATUS_ONE = 1;

	/**
	 * JSON field names of the stored arrays; renaming any of them makes data already saved fail to
	 * parse, since the parsers require every field.
	 */
	private static final String KEY_DATE_IN_SECS = "dateInSecs";
	private static final String KEY_TRANS_BYTES = "transBytes";
	private static final String KEY_TIME_STAMP = "timeStamp";
	private static final String KEY_DLTP = "dltp";
	private static final String KEY_TRANS_BYTES_SUM = "transBytesSum";
	private static final String KEY_NUM_OF_ACTIVE_DAYS = "numOfActiveDays";
	private static final String KEY_DLTP_STATUS = "dltpStatus";

	/**
	 * Names of the two preference files; inside each, the key is String.valueOf of the normalized
	 * tech.
	 */
	private static final String BYTES_HISTORICALS_PREF = "TUBytesHistoricalsV2";
	private static final String TP_HISTORICALS_PREF = "TUTPHistoricalsV2";


	static String getBytesHistoricalsPrefName() {
		return BYTES_HISTORICALS_PREF;
	}

	static String getTpHistoricalsPrefName() {
		return TP_HISTORICALS_PREF;
	}

	/**
	 * Folds LTE with a CONNECTED secondary state into the separate key 199, so those records are
	 * stored apart from plain LTE; every other pair keeps tech unchanged.
	 */
	private static int normalizeTech(int tech, int secTech) {
		if (tech == RadioNetworkType.LTE.getRepNumber() && secTech == NetworkTypes.ConnectionState.CONNECTED.getCode()) {
			tech = LTE_CONNECTED_TECH;
		}
		return tech;
	}

	///////////////////////////
	// Transceived Bytes
	///////////////////////////

	static void addTransceivedBytes(int tech, int secTech, long currentDateUTCinMillis, long deltaTxBytes, long deltaRxBytes) {
		// Accumulates into the entry for this exact date key, so deltas only add up when callers
		// pass the same date value; a date at 1,000 bytes plus tx 200 and rx 300 becomes 1,500.
		tech = normalizeTech(tech, secTech);
		Map<Long, Long> tbDataMap = loadTransceivedBytesData(tech);
		// A null map means the stored text could not be read or parsed; returning here avoids
		// overwriting that history with only this delta.
		if (tbDataMap == null) {
			return;
		}
		long transceivedBytes = 0;
		if (tbDataMap.get(currentDateUTCinMillis) != null) {
			transceivedBytes = tbDataMap.get(currentDateUTCinMillis);
		}
		transceivedBytes += deltaTxBytes;
		transceivedBytes += deltaRxBytes;
		tbDataMap.put(currentDateUTCinMillis, transceivedBytes);
		// The whole map for this tech is rewritten on each call.
		saveBytesHistoricals(FrameworkState.getAppContext(), tech, tbDataMap);
	}

	/**
	 * Returns null when there is no context, the read fails or the JSON is malformed; an absent
	 * key parses QosDefaults.getEmptyArrayText() instead.
	 */
	static Map<Long, Long> loadTransceivedBytesData(int tech) {
		Map<Long, Long> transceivedBytesDataMap = null; //<Unix in Millis, bytes>
		String historicalsString;

		try {
			historicalsString = getBytesHistoricalsString(FrameworkState.getAppContext(), tech);
			if (historicalsString == null) {
				return transceivedBytesDataMap;
			}

			JSONArray jsonArray = new JSONArray(historicalsString);
			transceivedBytesDataMap = parseBytesHistoricals(jsonArray);

		} catch (JSONException je) {
			Logger.error(LOG_TAG, "Error in loadTransceivedBytesData: " + je.getMessage());

		} catch (Exception e) {
			Logger.error(LOG_TAG, "Error in loadTransceivedBytesData: " + e.getMessage());
		}
		return transceivedBytesDataMap;
	}

	static Map<Integer, Map<Long, Long>> loadAllTransceivedBytesData() {
		String historicalsString;

		// Reads every tech key in the bytes file; each key is parsed as an int, so a non-numeric
		// key throws.
		Map<String, ?> tbDataAll = FrameworkState.getAppContext().getSharedPreferences(getBytesHistoricalsPrefName(), Context.MODE_PRIVATE).getAll();
		Map<Integer, Map<Long, Long>> transceivedBytesDataMap = new HashMap<>(); //<Unix in Millis, bytes>
		// One try wraps the loop, so an error on one entry stops it and only the techs parsed
		// before that entry are returned.
		try {
			for (Map.Entry<String, ?> entry : tbDataAll.entrySet()) {
				int tech = Integer.parseInt(entry.getKey());
				historicalsString = QosDefaults.getEmptyArrayText();
				if (entry.getValue() != null) {
					historicalsString = (String) entry.getValue();
				}
				JSONArray jsonArray = new JSONArray(historicalsString);
				Map<Long, Long> techBytesDataMap = parseBytesHistoricals(jsonArray);

				transceivedBytesDataMap.put(tech, techBytesDataMap);
			}
		} catch (JSONException je) {
			Logger.error(LOG_TAG, "Error in loadTransceivedBytesData: " + je.getMessage());

		} catch (Exception e) {
			Logger.error(LOG_TAG, "Error in loadTransceivedBytesData: " + e.getMessage());
		}
		return transceivedBytesDataMap;
	}


	private static Map<Long, Long> parseBytesHistoricals(JSONArray bytesHistoricalDataArray) throws JSONException {
		Map<Long, Long> bytesHistoricalDataMap = new HashMap<>(); //<Unix in Millis, bytes>
		for (int i = 0; i < bytesHistoricalDataArray.length(); i++) {
			JSONObject transceivedBytesHistorical = (JSONObject) bytesHistoricalDataArray.get(i);

			// Stored dates are in seconds and are multiplied back to millis, so loaded map keys
			// are always whole-second multiples.
			long date = transceivedBytesHistorical.getLong(KEY_DATE_IN_SECS) * 1000;
			long bytes = transceivedBytesHistorical.getLong(KEY_TRANS_BYTES);
			bytesHistoricalDataMap.put(date, bytes);
		}
		return bytesHistoricalDataMap;
	}

	/**
	 * Overwrites the stored array for one tech with the given map; a null map is saved as an empty
	 * array.
	 */
	static void saveBytesHistoricals(Context context, Integer tech, Map<Long, Long> transceivedBytesDataMap) {
		if (context == null) {
			return;
		}

		try {
			JSONArray jsonArray = toJsonBytes(transceivedBytesDataMap);
			SharedPreferences pref = context.getSharedPreferences(getBytesHistoricalsPrefName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(String.valueOf(tech), jsonArray.toString());
			editor.commit();

		} catch (JSONException je) {
			Logger.error(LOG_TAG, "Error in setBytesHistoricalsStringPreference: " + je.getMessage());
		} catch (Exception e) {
			Logger.error(LOG_TAG, "Error in setBytesHistoricalsStringPreference: " + e.getMessage());
		}
	}

	/**
	 * All techs share one editor and one commit; if any conversion throws, nothing is committed.
	 */
	static void saveAllBytesHistoricals(Context context, Map<Integer, Map<Long, Long>> transceivedBytesDataMapByTech) {
		if (context == null) {
			return;
		}

		try {
			SharedPreferences pref = context.getSharedPreferences(getBytesHistoricalsPrefName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			for (Integer tech : transceivedBytesDataMapByTech.keySet()) {
				JSONArray jsonArray = toJsonBytes(transceivedBytesDataMapByTech.get(tech));
				editor.putString(String.valueOf(tech), jsonArray.toString());
			}
			editor.commit();

		} catch (JSONException je) {
			Logger.error(LOG_TAG, "Error in setBytesHistoricalsStringPreference: " + je.getMessage());
		} catch (Exception e) {
			Logger.error(LOG_TAG, "Error in setBytesHistoricalsStringPreference: " + e.getMessage());
		}
	}

	private static JSONArray toJsonBytes(Map<Long, Long> dateBytesHistoryMap) throws JSONException {
		JSONArray bytesHistoricalDataArray = new JSONArray();

		if (dateBytesHistoryMap == null) {
			return bytesHistoricalDataArray;
		}

		for (Map.Entry<Long, Long> entryDateBytes : dateBytesHistoryMap.entrySet()) {
			JSONObject obj = new JSONObject();
			// Integer division drops any millisecond remainder: a key of 1,700,000,000,999 is
			// stored as 1,700,000,000.
			obj.put(KEY_DATE_IN_SECS, entryDateBytes.getKey() / 1000);
			obj.put(KEY_TRANS_BYTES, entryDateBytes.getValue());
			bytesHistoricalDataArray.put(obj);
		}
		return bytesHistoricalDataArray;
	}

	/**
	 * Returns null for a null context or a read error, which loadTransceivedBytesData passes on as
	 * no history.
	 */
	static String getBytesHistoricalsString(Context context, int tech) {
		if (context == null) {
			return null;
		}

		try {
			SharedPreferences pref = context.getSharedPreferences(getBytesHistoricalsPrefName(), Context.MODE_PRIVATE);
			String data = pref.getString(String.valueOf(tech), QosDefaults.getEmptyArrayText());
			return data;

		} catch (Exception e) {
			Logger.error(LOG_TAG, "Error getting the " + tech + " preference.");
		}
		return null;
	}


	///////////////////////////
	// Throttling Historicals
	///////////////////////////

	static void addQosThroughputRecord(int tech, int secTech, long currentDateUTCinMillis, double downloadThroughput, double uploadThroughput, long qosTimeStamp) {
		// Normalized first so the byte history read here and the sample appended below use the
		// same key as addTransceivedBytes.
		tech = normalizeTech(tech, secTech);
		Map<Long, Long> tbDataMap;
		tbDataMap = loadTransceivedBytesData(tech); //<Date in Millis, bytes>

		int numberOfActiveDays = 0;
		long transceivedBytesSum = 0;
		// Without byte history the sample is still recorded, with zero active days and a zero byte
		// sum.
		if (tbDataMap != null) {
			long[] transceivedBytesAndSum = countAndSumBytesInWindow(currentDateUTCinMillis, tbDataMap);
			numberOfActiveDays = Integer.parseInt(String.valueOf(transceivedBytesAndSum[0]));
			transceivedBytesSum = transceivedBytesAndSum[1];
		}

		int dlToUlCompareStatus = compareDlToUl(downloadThroughput, uploadThroughput);

		addTpHistorical(tech, qosTimeStamp, downloadThroughput, transceivedBytesSum, numberOfActiveDays, dlToUlCompareStatus);
	}

	/**
	 * Appends after the existing samples, so the stored list stays in call order; purgeOldTp and
	 * getRecentTpHistoricals treat the last entries as the newest.
	 */
	private static void addTpHistorical(int tech, long qosTimeStamp, double downloadThroughput, long transceivedBytesSum, int numberOfActiveDays, int dlToUlCompareStatus) {
		Context context = FrameworkState.getAppContext();
		List<TrafficSample> historicalTPDataList; //to be persisted
		historicalTPDataList = loadTpHistoricals(context, tech);
		// A null list means the stored text could not be read or parsed; returning keeps that
		// history untouched instead of replacing it with one sample.
		if (historicalTPDataList == null) {
			return;
		}
		historicalTPDataList.add(
				new TrafficSample(
						qosTimeStamp,
						downloadThroughput,
						transceivedBytesSum,
						numberOfActiveDays,
						dlToUlCompareStatus
				));
		saveTpHistoricals(tech, historicalTPDataList);
	}

	/**
	 * Replaces the stored list for one tech; any error, a null list included, is only logged.
	 */
	static void saveTpHistoricals(int tech, List<TrafficSample> historicalTPDataList) {
		JSONArray jsonArray;
		try {
			jsonArray = toJsonTp(historicalTPDataList);
			SharedPreferences pref = FrameworkState.getAppContext().
					getSharedPreferences(getTpHistoricalsPrefName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(String.valueOf(tech), jsonArray.toString());
			editor.commit();
		} catch (Exception e) {
			Logger.error(LOG_TAG, "Error setting the " + tech + " Preference");
		}
	}

	/**
	 * Each tech is converted in its own try, so a tech whose list fails keeps its previously
	 * stored value while the rest are committed together.
	 */
	static void saveAllTpHistoricals(Map<Integer, List<TrafficSample>> tpHistoricalTechMap) {
		JSONArray jsonArray;
		SharedPreferences pref = FrameworkState.getAppContext().
				getSharedPreferences(getTpHistoricalsPrefName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		for (Integer tech : tpHistoricalTechMap.keySet()) {
			try {
				jsonArray = toJsonTp(tpHistoricalTechMap.get(tech));
				editor.putString(String.valueOf(tech), jsonArray.toString());
			} catch (JSONException je) {
				Logger.error(LOG_TAG, "Error in setTPHistoricalStringPreference: " + je.getMessage());
			} catch (Exception e) {
				Logger.error(LOG_TAG, "Error in setTPHistoricalStringPreference: " + e.getMessage());
			}
		}
		editor.commit();
	}

	private static JSONArray toJsonTp(List<TrafficSample> throttlingData) throws JSONException {
		JSONArray tpHistorical = new JSONArray();
		for (TrafficSample ub : throttlingData) {
			JSONObject obj = new JSONObject();
			obj.put(KEY_TIME_STAMP, ub.getTimestamp());
			obj.put(KEY_DLTP, ub.getDownloadThroughput());
			obj.put(KEY_TRANS_BYTES_SUM, ub.getTransceivedBytesSum());
			obj.put(KEY_NUM_OF_ACTIVE_DAYS, ub.getNumberOfActiveDays());
			obj.put(KEY_DLTP_STATUS, ub.getDlToUlCompareStatus());
			tpHistorical.put(obj);
		}
		return tpHistorical;
	}

	/**
	 * A read failure and a parse error both yield null, while an absent key gives the list parsed
	 * from the default text.
	 */
	static List<TrafficSample> loadTpHistoricals(Context context, int tech) {
		List<TrafficSample> throttlingData = null;
		String tpHistoricals = getTpHistoricalsString(context, tech);
		if (tpHistoricals == null) {
			return throttlingData;
		}
		try {
			throttlingData = parseTpHistoricals(tpHistoricals);

		} catch (JSONException je) {
			Logger.error(LOG_TAG, "Error in getHistoricalTPData: " + je.getMessage());
		} catch (Exception e) {
			Logger.error(LOG_TAG, "Error in getHistoricalTPData: " + e.getMessage());
		}

		return throttlingData;
	}

	/**
	 * Unlike loadTpHistoricals, a tech whose text fails to parse is kept with an empty list, and a
	 * non-numeric key throws out of the method because that parse is outside the try.
	 */
	static Map<Integer, List<TrafficSample>> loadAllTpHistoricals() {
		Map<Integer, List<TrafficSample>> throttlingHistoricalsMap = new HashMap<>();

		Context context = FrameworkState.getAppContext();
		SharedPreferences pref = context.
				getSharedPreferences(getTpHistoricalsPrefName(), Context.MODE_PRIVATE);
		Map<String, ?> tpDataAll = pref.getAll();
		List<TrafficSample> throttlingData;
		for (Map.Entry<String, ?> entry : tpDataAll.entrySet()) {
			throttlingData = new ArrayList<>();
			try {
				if (entry.getValue() != null) {
					throttlingData = parseTpHistoricals(String.valueOf(entry.getValue()));
				}
			} catch (JSONException je) {
				Logger.error(LOG_TAG, "Error in getHistoricalTPData: " + je.getMessage());
			} catch (Exception e) {
				Logger.error(LOG_TAG, "Error in getHistoricalTPData: " + e.getMessage());
			}

			throttlingHistoricalsMap.put(Integer.parseInt(entry.getKey()), throttlingData);
		}
		return throttlingHistoricalsMap;
	}

	/**
	 * Each element must carry all five fields; one missing field throws JSONException for the
	 * whole array.
	 */
	private static List<TrafficSample> parseTpHistoricals(String historicalTpData) throws JSONException {
		List<TrafficSample> throttlingData = new ArrayList<>();
		if (historicalTpData == null) {
			return throttlingData;
		}
		JSONArray tpHistoricals = new JSONArray(historicalTpData);
		for (int i = 0; i < tpHistoricals.length(); i++) {
			JSONObject throttlingObj = tpHistoricals.getJSONObject(i);
			throttlingData.add(new TrafficSample(
					throttlingObj.getLong(KEY_TIME_STAMP),
					throttlingObj.getDouble(KEY_DLTP),
					throttlingObj.getLong(KEY_TRANS_BYTES_SUM),
					throttlingObj.getInt(KEY_NUM_OF_ACTIVE_DAYS),
					throttlingObj.getInt(KEY_DLTP_STATUS)
			));
		}
		return throttlingData;
	}

	private static String getTpHistoricalsString(Context context, int tech) {
		if (context == null) {
			return null;
		}

		try {
			SharedPreferences pref = context.getSharedPreferences(getTpHistoricalsPrefName(), Context.MODE_PRIVATE);
			String data = pref.getString(String.valueOf(tech), QosDefaults.getEmptyArrayText());
			return data;

		} catch (Exception e) {
			Logger.error(LOG_TAG, "Error getting the " + tech + " preference. ");
		}
		return null;
	}


	/**
	 * Counts the stored date keys in [current minus (throttlingCycleDays + 1) days, current) and
	 * sums their bytes, leaving the current date out. With throttlingCycleDays 7 and one key per
	 * day, the keys from 8 days before up to the day before count, so at most 8 active days.
	 */
	private static long[] countAndSumBytesInWindow(long currentDateUTCinMillis, Map<Long, Long> transceivedBytesDataMap) {
		long previousCycleDate = currentDateUTCinMillis - UtilityFunctions.daysToMillis(FrameworkState.getConfig().throttlingCycleDays + 1);
		long numberOfActiveDays = 0;
		long transceivedBytesSum = 0;
		long key;
		for (Long keyDate : transceivedBytesDataMap.keySet()) {
			key = keyDate;
			if (key >= previousCycleDate &&
					key < currentDateUTCinMillis) {
				numberOfActiveDays++;
				if (transceivedBytesDataMap.get(key) != null) {
					transceivedBytesSum += transceivedBytesDataMap.get(key);
				}
			}
		}
		long[] result = new long[2];
		result[0] = numberOfActiveDays;
		result[1] = transceivedBytesSum;
		return result;
	}

	/**
	 * With upload -1 the result is 0, with download 3 and upload 5 it is 1, and with both at 3 it
	 * is 2.
	 */
	private static int compareDlToUl(double downloadThroughput, double uploadThroughput) {
		//0 if ul not set, 1 if ul > dl, 2 if ul <= dl
		if (uploadThroughput < 0) {
			return TECH_NONE;
		}
		if (uploadThroughput > downloadThroughput) {
			return STATUS_ONE;
		}
		return 2;
	}

	/**
	 * Get recent Throttling historicals leveraging the apps context
	 *
	 * @return the most recent throttling historicals, at most the configured maximum, with rounded values; null if none are stored
	 */
	static List<TrafficSample> getRecentTpHistoricals(int tech, int secTech) {

		// Stays null when nothing is stored, the stored list is empty or reading fails, so callers
		// must handle null as well as a list.
		ArrayList<TrafficSample> throttlingDetectionDataList = null;
		try {
			tech = normalizeTech(tech, secTech);
			List<TrafficSample> tpHistoricals;
			tpHistoricals = loadTpHistoricals(FrameworkState.getAppContext(), tech);
			if (tpHistoricals == null) {
				return throttlingDetectionDataList;
			}
			if (tpHistoricals.size() <= 0) {
				return throttlingDetectionDataList;
			}

			throttlingDetectionDataList = new ArrayList<>();
			int historicalMaxSize = FrameworkState.getConfig().maxTpHistoricals;
			// With 25 samples and maxTpHistoricals 20, startIndex is 5 and indexes 5 to 24 are
			// returned; the single-sample branch gives what the loop would.
			if (tpHistoricals.size() != 1) {
				int startIndex = 0;
				if (tpHistoricals.size() > historicalMaxSize) {
					startIndex = tpHistoricals.size() - historicalMaxSize;
				}
				for (int i = startIndex; i < tpHistoricals.size(); i++) {
					// normalizeTpData rounds the loaded objects in place; this method does not
					// save them back, so the stored values stay unrounded.
					ThrottlingHistoricals.normalizeTpData(tpHistoricals.get(i));
					throttlingDetectionDataList.add(tpHistoricals.get(i));
				}

			} else {
				ThrottlingHistoricals.normalizeTpData(tpHistoricals.get(0));
				throttlingDetectionDataList.add(tpHistoricals.get(0));
			}

		} catch (Exception e) {
			// An exception midway returns the samples added so far.
			Logger.error(LOG_TAG, "Error fetching TP historical records for Qos " + e.getMessage());
		}
		return throttlingDetectionDataList;
	}

	/**
	 * Rounds download throughput, byte sum and timestamp to their configured factors by changing
	 * the sample itself, which is also returned; a factor of 0 leaves that field as it is.
	 */
	static TrafficSample normalizeTpData(TrafficSample tpThrottlingData) {
		tpThrottlingData.setDownloadThroughput(roundToFactorDouble(tpThrottlingData.getDownloadThroughput(), FrameworkState.getConfig().dltpRoundingFactor));

		tpThrottlingData.setTransceivedBytesSum(roundToFactorLong(tpThrottlingData.getTransceivedBytesSum(), FrameworkState.getConfig().transBytesSumRoundingFactor));

		tpThrottlingData.setTimestamp(roundToFactorLong(tpThrottlingData.getTimestamp(), FrameworkState.getConfig().timeStampRoundingFactor));
		return tpThrottlingData;
	}

	static double roundToFactorDouble(Double dltp, long factor) {
		if (factor == 0) {
			return dltp;
		}
		// dltp / factor is a double division and Math.round returns a long, so 1550.0 with factor
		// 100 gives 15.5, rounds to 16 and returns 1600.0.
		return Math.round(dltp / factor) * factor;
	}

	static long roundToFactorLong(long data, long factor) {
		if (factor == 0) {
			return data;
		}
		// Converting to double keeps the division from truncating: 1234 with factor 100 gives
		// 12.34, rounds to 12 and returns 1200.
		return Math.round(Double.valueOf(data) / factor) * factor;
	}

	static void purgeOldHistoricals() {
		try {
			// The purge reaches 1.5 cycles back, truncated to whole days: 7 cycle days gives 10.5,
			// cast to 10.
			int daysBack = (int) ((double) FrameworkState.getConfig().throttlingCycleDays * 1.5);

			// The cutoff is the current UTC date minus daysBack days; records dated exactly at the
			// cutoff are kept by both purges.
			long currentDate = UtilityFunctions.getUtcDateMillis(System.currentTimeMillis());
			long purgeTillDate = currentDate - UtilityFunctions.daysToMillis(daysBack);

			// Both histories use the same cutoff; an exception while purging bytes also skips the
			// throughput purge.
			Map<Integer, Map<Long, Long>> transceivedBytesDataMap = loadAllTransceivedBytesData();
			purgeOldBytes(purgeTillDate, transceivedBytesDataMap);

			Map<Integer, List<TrafficSample>> historicalTPDataMap = loadAllTpHistoricals();
			purgeOldTp(purgeTillDate, historicalTPDataMap);

		} catch (Exception e) {
			Logger.error(LOG_TAG, "Error purging old historicals " + e.getMessage());
		}
	}

	private static void purgeOldBytes(long purgeTillDateInMillis, Map<Integer, Map<Long, Long>> transceivedBytesDataMap) {
		if (transceivedBytesDataMap != null) {
			Map<Long, Long> techDateBytes = null;
			for (Integer tech : transceivedBytesDataMap.keySet()) {
				if (transceivedBytesDataMap.get(tech) != null) {
					// Removals go to the copy while the original map's key set is iterated, which
					// avoids a ConcurrentModificationException.
					techDateBytes = new HashMap<>(transceivedBytesDataMap.get(tech)); // copy for iteration

					for (Long date : transceivedBytesDataMap.get(tech).keySet()) {
						if (date < purgeTillDateInMillis) {
							techDateBytes.remove(date);
						}
					}
				}
				// The pruned copy replaces the tech's map, and one save afterwards writes every
				// tech.
				transceivedBytesDataMap.put(tech, techDateBytes);
			}
			saveAllBytesHistoricals(FrameworkState.getAppContext(), transceivedBytesDataMap);
		}
	}

	private static void purgeOldTp(long purgeTillDateInMillis, Map<Integer, List<TrafficSample>> historicalTPDataMap) {
		if (historicalTPDataMap != null) {
			// Before the age check each tech's list is capped at three times maxTpHistoricals,
			// newest kept; with maxTpHistoricals 20, at most 60 remain.
			int entries = FrameworkState.getConfig().maxTpHistoricals * 3;
			List<TrafficSample> tDataList;
			for (Integer tech : historicalTPDataMap.keySet()) {
				if (historicalTPDataMap.get(tech) != null) {
					tDataList = historicalTPDataMap.get(tech);
					if (tDataList != null) {
						// Reversing puts the newest first, so subList(0, entries) keeps the newest
						// and the oldest sit at the end for the age loop.
						Collections.reverse(tDataList);

						if (tDataList.size() > entries) {
							// subList is a view of the loaded list, so the removals and the
							// reverse below act on that list through it.
							tDataList = tDataList.subList(0, entries);
						}

						// drop old records from the end until the first one inside the purge window
						for (int i = tDataList.size() - 1; i >= 0; i--) {
							// Timestamps are in seconds, so they are turned into millis and
							// reduced to their UTC date before comparing with the cutoff.
							long date = UtilityFunctions.getUtcDateMillis(tDataList.get(i).getTimestamp() * 1000);
							if (date >= purgeTillDateInMillis) {
								break;
							}
							tDataList.remove(i);
						}
						// Restores oldest-first order so later appends keep the newest at the end.
						Collections.reverse(tDataList);
						historicalTPDataMap.put(tech, tDataList);
					}
				}
			}
			saveAllTpHistoricals(historicalTPDataMap);
		}

	}

}
