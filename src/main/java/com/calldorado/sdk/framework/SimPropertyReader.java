/*
 * Reads Android system properties through reflection and turns them into per-slot values: SIM
 * states, operator MCC/MNC codes, operator names, network types and DNS servers. A device reports
 * both slots either in one comma-separated property (hasMultiProp or isDualSIM true) or in a base
 * property plus a second one whose name ends in "2". Callers pass that choice in, and
 * hasMultipleSimStates can supply it by looking for a comma in gsm.sim.state. getOperatorNumeric
 * and getOperatorAlpha take the int[] from getSimStates to decide which slot a single value
 * belongs to. Most failed reads are logged and a default is returned.
 */
package com.calldorado.sdk.framework;

import android.os.Build;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue"})
final class SimPropertyReader {
	//Logging
	private static final String TAG = "TUPhoneProperty";
	//Properties
	private static final String SIM_STATE_PROP = "gsm.sim.state";
	protected static final String DATA_SIM_ID_PROP = "persist.sys.dataprefer.simid";
	private static final String SIM_SLOT_COUNT_PROP = "ro.multisim.simslotcount";
	private static final String SIM_COUNT_PROP = "ro.telephony.sim.count";
	private static final String MULTISIM_CONFIG_PROP = "persist.radio.multisim.config";
	private static final String DUAL_SIM_PROP = "ro.hw.dualsim";
	private static final String PHONE_TYPE2_PROP = "gsm.current.phone-type2";
	private static final String GEMINI_SIM_NUM_PROP = "persist.gemini.sim_num";
	private static final String OPERATOR_NUMERIC_SIM_PROP = "gsm.sim.operator.numeric";
	private static final String OPERATOR_ALPHA_SIM_PROP = "gsm.sim.operator.alpha";
	private static final String OPERATOR_ALPHA_PROP = "gsm.operator.alpha";
	private static final String NETWORK_TYPE_PROP = "gsm.network.type";
	private static final String OPERATOR_NUMERIC_PROP = "gsm.operator.numeric";
	private static final String DNS_PROP = "net.dns";
	//Sim States
	private static final String SIM_STATE_UNKNOWN = "UNKNOWN";
	private static final String SIM_STATE_ABSENT = "ABSENT";
	private static final String SIM_STATE_PIN_REQUIRED = "PIN_REQUIRED";
	private static final String SIM_STATE_PUK_REQUIRED = "PUK_REQUIRED";
	private static final String SIM_STATE_NETWORK_LOCKED = "NETWORK_LOCKED";
	private static final String SIM_STATE_READY = "READY";
	private static final String SIM_STATE_LOADED = "LOADED";
	private static final String SIM_STATE_NOT_READY = "NOT_READY";
	//boolean Flags
	private static final int ONE_FLAG = 1;
	private static final int ZERO_FLAG = 0;
	//Value Flags
	private static final int ZERO_VALUE = 0;
	private static final int ONE_VALUE = 1;
	//Caches
	private static int multiSimStateCache = -1;
	private static int legacyMultiSimCache = -1;


	// PRE API 22 DUAL SIM DETECT
	protected static boolean isLegacyMultiSim() {
		switch (legacyMultiSimCache) {
			case ONE_FLAG: {
				return true;
			}
			case ZERO_FLAG: {
				return false;
			}
			default: {
				try {
					if (getSystemProperty(SIM_SLOT_COUNT_PROP).equals("2")
							|| getSystemProperty(SIM_COUNT_PROP).equals("2")
							|| !getSystemProperty(MULTISIM_CONFIG_PROP).equals("")
							|| getSystemProperty(GEMINI_SIM_NUM_PROP).equals("2")
							|| getSystemProperty(SIM_STATE_PROP).contains(",")
							|| getSystemProperty(DUAL_SIM_PROP).equals("true")
							|| !getSystemProperty(PHONE_TYPE2_PROP).equals("")) {
						legacyMultiSimCache = ONE_FLAG;
						return true;
					} else {

						legacyMultiSimCache = ZERO_FLAG;
						return false;
					}
				} catch (Exception ex) {
					LogManager.log(LogLevel.ERROR.code, TAG, "Error trying to define pre API22 multi SIM phone.", ex);
					return false;
				}
			}
		}
	}

	// Reports whether gsm.sim.state holds comma-separated states, e.g. "READY,ABSENT". Here
	// ZERO_FLAG caches true and ONE_FLAG caches false, the reverse of legacyMultiSimCache. A
	// failed read returns true and leaves the cache unset.
	protected static boolean hasMultipleSimStates() {
		switch (multiSimStateCache) {
			case ONE_FLAG:
				return false;
			case ZERO_FLAG:
				return true;
			default:
				try {
					if (getSystemProperty(SIM_STATE_PROP).contains(",")) {
						multiSimStateCache = ZERO_FLAG;
						return true;
					} else {
						multiSimStateCache = ONE_FLAG;
						return false;
					}
				} catch (Exception ex) {
					return true;
				}
		}
	}

	// Reads a hidden android.os.SystemProperties value through reflection
	protected static String getSystemProperty(String propName) throws Exception {
		// The class and method are looked up again on every call; a lookup failure surfaces as an
		// exception, which each caller in this class catches.
		Class<?> clazz = Class.forName("android.os.SystemProperties");
		Method method = clazz.getMethod("get", String.class);
		Object result;
		String str = "";

		if (method != null) {
			// get is static, so invoke ignores the class object passed as receiver. A null result
			// leaves the empty string, so callers can use equals and contains on the value
			// directly.
			result = method.invoke(clazz, propName);

			if (result != null) {
				str = result.toString();
			}
		}

		return str;
	}

	// Returns {slot1, slot2} as TelephonyManager SIM_STATE_* codes. rawOperatorNumeric holds the
	// SIM-state string. With hasMultiProp it is used only when it splits into exactly two parts;
	// otherwise both stay 0. Without hasMultiProp, slot 2 comes from gsm.sim.state2.
	protected static int[] getSimStates(boolean hasMultiProp) {
		int simState1 = ZERO_VALUE;
		int simState2 = ZERO_VALUE;

		try {
			String rawOperatorNumeric = getSystemProperty(SIM_STATE_PROP);

			if (hasMultiProp) {
				String[] multiSimState = rawOperatorNumeric.split(",");
				if (multiSimState.length == 2) {
					simState1 = parseSimState(multiSimState[0]);
					simState2 = parseSimState(multiSimState[1]);
				}
			} else {
				simState1 = parseSimState(rawOperatorNumeric);
				simState2 = parseSimState(getSystemProperty(SIM_STATE_PROP + String.valueOf(2)));
			}
		} catch (Exception ex) {
			LogManager.log(LogLevel.ERROR.code, TAG, "Error trying to getSimState.", ex);
		}

		return new int[]{simState1, simState2};
	}

	// Matches by case-insensitive substring. NOT_READY must be tested before READY because
	// "NOT_READY" contains "READY"; otherwise "not_ready" would map to SIM_STATE_READY. LOADED
	// also maps to READY, and anything unmatched, including "", maps to SIM_STATE_UNKNOWN.
	private static int parseSimState(String simState1) {
		if (simState1.toUpperCase().contains(SIM_STATE_ABSENT)) {
			return TelephonyManager.SIM_STATE_ABSENT;
		} else if (simState1.toUpperCase().contains(SIM_STATE_PIN_REQUIRED)) {
			return TelephonyManager.SIM_STATE_PIN_REQUIRED;
		} else if (simState1.toUpperCase().contains(SIM_STATE_PUK_REQUIRED)) {
			return TelephonyManager.SIM_STATE_PUK_REQUIRED;
		} else if (simState1.toUpperCase().contains(SIM_STATE_NETWORK_LOCKED)) {
			return TelephonyManager.SIM_STATE_NETWORK_LOCKED;
		} else if (simState1.toUpperCase().contains(SIM_STATE_NOT_READY)) {
			return TelephonyManager.SIM_STATE_NOT_READY;
		} else if (simState1.toUpperCase().contains(SIM_STATE_READY)) {
			return TelephonyManager.SIM_STATE_READY;
		} else if (simState1.toUpperCase().contains(SIM_STATE_LOADED)) {
			return TelephonyManager.SIM_STATE_READY;
		}
		return TelephonyManager.SIM_STATE_UNKNOWN;
	}

	// Returns {mcc1, mnc1, mcc2, mnc2}, each defaulting to QosDefaults.getMinSentinelText().
	// simStates needs at least two entries, as getSimStates returns.
	protected static String[] getOperatorNumeric(boolean hasMultiProp, int[] simStates) {
		String mcc1 = QosDefaults.getMinSentinelText();
		String mnc1 = QosDefaults.getMinSentinelText();
		String mcc2 = QosDefaults.getMinSentinelText();
		String mnc2 = QosDefaults.getMinSentinelText();

		try {
			String rawOperatorNumeric = getSystemProperty(OPERATOR_NUMERIC_SIM_PROP);
			String op1 = null;
			String op2 = null;
			if (hasMultiProp) {
				if (rawOperatorNumeric.contains(",")) {
					String[] simOperatorNumeric = rawOperatorNumeric.split(",");
					if (simOperatorNumeric.length == 2) {
						op1 = simOperatorNumeric[0];
						op2 = simOperatorNumeric[1];
					}
				} else {
					// A multi-prop value without a comma goes to the one slot that is not ABSENT;
					// if both slots or neither are absent, no slot gets it.
					if (simStates[0] == TelephonyManager.SIM_STATE_ABSENT
							&& simStates[1] != TelephonyManager.SIM_STATE_ABSENT) {
						op2 = rawOperatorNumeric;
					} else if (simStates[0] != TelephonyManager.SIM_STATE_ABSENT
							&& simStates[1] == TelephonyManager.SIM_STATE_ABSENT) {
						op1 = rawOperatorNumeric;
					}
				}
			} else {
				op1 = rawOperatorNumeric;
				op2 = getSystemProperty(OPERATOR_NUMERIC_SIM_PROP + String.valueOf(2));
			}

			// Only values of 4 to 6 characters without a comma are split: the first three
			// characters become the MCC and the rest the MNC, e.g. "123456" gives "123" and "456".
			if (op1 != null && op1.length() > 3 && op1.length() < 7 && !op1.contains(",")) {
				mcc1 = op1.substring(0, 3);
				mnc1 = op1.substring(3);
			}

			if (op2 != null && op2.length() > 3 && op2.length() < 7 && !op2.contains(",")) {
				mcc2 = op2.substring(0, 3);
				mnc2 = op2.substring(3);
			}
		} catch (Exception ex) {
			LogManager.log(LogLevel.INFO.code, TAG, "Exception in get properties #1", ex);
		}

		return new String[]{mcc1, mnc1, mcc2, mnc2};
	}

	protected static String[] getOperatorAlpha(boolean hasMultiProp,int [] simStates) {
		String operatorAlpha1 = QosDefaults.getMinSentinelText();
		String operatorAlpha2 = QosDefaults.getMinSentinelText();

		try {
			String rawAlpha = getSystemProperty(OPERATOR_ALPHA_SIM_PROP);

			if (hasMultiProp) {
				if (rawAlpha.contains(",")) {
					String[] simOperatorAlpha = rawAlpha.split(",");
					if (simOperatorAlpha.length == 2) {
						operatorAlpha1 = simOperatorAlpha[0];
						operatorAlpha2 = simOperatorAlpha[1];
					} else if (simOperatorAlpha.length == 1) {
						operatorAlpha1 = rawAlpha.substring(0, rawAlpha.length() - 1);
					}
				} else {
					if (simStates[0] == TelephonyManager.SIM_STATE_ABSENT
							&& simStates[1] != TelephonyManager.SIM_STATE_ABSENT) {
						operatorAlpha2 = rawAlpha;
					} else if (simStates[0] != TelephonyManager.SIM_STATE_ABSENT
							&& simStates[1] == TelephonyManager.SIM_STATE_ABSENT) {
						operatorAlpha1 = rawAlpha;
					}
				}
			} else {
				operatorAlpha1 = rawAlpha;
				operatorAlpha2 = getSystemProperty(OPERATOR_ALPHA_SIM_PROP + String.valueOf(2));
			}

			// An empty name, including the empty half of a value such as ",Name", is replaced with
			// the sentinel.
			if (operatorAlpha1.equals("")) {
				operatorAlpha1 = QosDefaults.getMinSentinelText();
			}

			if (operatorAlpha2.equals("")) {
				operatorAlpha2 = QosDefaults.getMinSentinelText();
			}
		} catch (Exception ex) {
			LogManager.log(LogLevel.INFO.code, TAG, "Exception in get properties #2", ex);
		}

		return new String[]{operatorAlpha1, operatorAlpha2};
	}

	// Reads network operator names from gsm.operator.alpha, not the SIM property. A negative slot
	// returns the sentinel at once; slot 0 selects the first name and any other slot the second.
	protected static String getOperatorAlphaForSlot(int selectedSlot, boolean hasMultiProp) {
		String operatorAlpha1 = QosDefaults.getMinSentinelText();
		String operatorAlpha2 = QosDefaults.getMinSentinelText();

		if (selectedSlot < 0) {
			return operatorAlpha1;
		}

		try {
			String rawAlpha = getSystemProperty(OPERATOR_ALPHA_PROP);

			if (hasMultiProp) {
				if (rawAlpha.contains(",")) {
					String[] simOperatorAlpha = rawAlpha.split(",");
					if (simOperatorAlpha.length == 2) {
						operatorAlpha1 = simOperatorAlpha[0];
						operatorAlpha2 = simOperatorAlpha[1];
					}
				} else {
					operatorAlpha1 = rawAlpha;
					// This fallback reads gsm.operator.alpha.2 (with a dot), while the non-multi
					// branch reads gsm.operator.alpha2.
					operatorAlpha2 = getSystemProperty(OPERATOR_ALPHA_PROP + ".2");
				}
			} else {
				operatorAlpha1 = rawAlpha;
				operatorAlpha2 = getSystemProperty(OPERATOR_ALPHA_PROP + String.valueOf(2));
			}

			if (operatorAlpha1.equals("")) {
				operatorAlpha1 = QosDefaults.getMinSentinelText();
			}

			if (operatorAlpha2.equals("")) {
				operatorAlpha2 = QosDefaults.getMinSentinelText();
			}
		} catch (Exception ex) {
			LogManager.log(LogLevel.INFO.code, TAG, "Exception in get properties #3", ex);
		}

		return selectedSlot == 0 ? operatorAlpha1 : operatorAlpha2;
	}

	// Returns a TelephonyManager NETWORK_TYPE_* code. It returns 0 for a negative slot, a failed
	// read, or a multi-prop value without exactly two comma parts.
	protected static int getNetworkTypeForSlot(int selectedSlot, boolean hasMultiProp) {
		int networkType = 0;

		if (selectedSlot < 0) {
			return networkType;
		}

		try {
			String rawNetworkType = getSystemProperty(NETWORK_TYPE_PROP);

			if (hasMultiProp) {
				if (rawNetworkType.contains(",")) {
					String[] simNetworkType = rawNetworkType.split(",");
					if (simNetworkType.length == 2) {
						// Only the text before a colon is parsed, e.g. "LTE:x" uses "LTE". A slot
						// above 1 indexes past the two parts; the catch below turns that into 0.
						if (simNetworkType[selectedSlot].contains(":")) {
							networkType = parseNetworkType(simNetworkType[selectedSlot].split(":")[0]);
						} else {
							networkType = parseNetworkType(simNetworkType[selectedSlot]);
						}
					}
				}
			} else {
				rawNetworkType = selectedSlot == 0 ? rawNetworkType : getSystemProperty(NETWORK_TYPE_PROP + String.valueOf(2));

				if (rawNetworkType.contains(":")) {
					networkType = parseNetworkType(rawNetworkType.split(":")[0]);
				} else {
					networkType = parseNetworkType(rawNetworkType);
				}
			}
		} catch (Exception ex) {
			LogManager.log(LogLevel.INFO.code, TAG, "Exception in get properties #4", ex);
		}

		return networkType;
	}

	// Returns {mcc, mnc} from gsm.operator.numeric for targetSIM's slot only when both match
	// targetSIM's own MCC and MNC. A mismatch, a value shorter than 4 or the literal "null" yields
	// the sentinels. E.g. "123456" with MCC "123" and MNC "456" returns them; with MNC "45" it
	// returns the sentinels.
	static String[] getOperatorNumericForSim(SimConfig targetSIM, boolean isDualSIM) {
		String[] mccMnc = new String[2];
		mccMnc[0] = QosDefaults.getMinSentinelText();
		mccMnc[1] = QosDefaults.getMinSentinelText();
		if (targetSIM.getSlotId() < 0) {
			return mccMnc;
		}

		try {
			String rawOperatorNumeric = getSystemProperty(OPERATOR_NUMERIC_PROP);
			String selectedSIM = rawOperatorNumeric;
			if (isDualSIM) {
				if (rawOperatorNumeric.contains(",")) {
					String[] dataSimNetworkOperator = rawOperatorNumeric.split(",");
					// A dual-SIM value with too few comma parts for the slot gives no value; a
					// value without a comma is used whole for any slot.
					if (dataSimNetworkOperator.length < targetSIM.getSlotId() + 1) {
						return mccMnc;
					}
					selectedSIM = dataSimNetworkOperator[targetSIM.getSlotId()];
				}
			} else {
				if (targetSIM.getSlotId() != 0) {
					selectedSIM = getSystemProperty(OPERATOR_NUMERIC_PROP + String.valueOf(2));
				}
			}
			if (selectedSIM == null) return mccMnc;
			if (selectedSIM.length() < 4) return mccMnc;
			if (selectedSIM.equals("null")) return mccMnc;

			String targetSimMcc = selectedSIM.substring(0, 3);
			String targetSimMnc = selectedSIM.substring(3);

			if (!targetSimMcc.equals(targetSIM.getMcc())) return mccMnc;
			if (!targetSimMnc.equals(targetSIM.getMnc())) return mccMnc;

			mccMnc[0] = targetSimMcc;
			mccMnc[1] = targetSimMnc;
		} catch (Exception ex) {
			LogManager.log(LogLevel.INFO.code, TAG, "Exception in get properties #5", ex);
		}

		return mccMnc;
	}


	// Reads net.dns plus the index, e.g. 1 reads net.dns1; returns null only when the read throws.
	static String getDnsServer(int index) {
		try {
			return getSystemProperty(DNS_PROP + index);
		} catch (Exception ex) {
			LogManager.log(LogLevel.INFO.code, TAG, "Exception in get properties #6", ex);
		}
		return null;
	}

	// The input is upper-cased, so "lte" matches "LTE". From API 25 the first switch maps newer
	// names, and any other name falls through to the second switch. Below API 25 names such as
	// "NR" end as NETWORK_TYPE_UNKNOWN.
	private static int parseNetworkType(String networkType) {
		networkType = networkType.toUpperCase();

		if (Build.VERSION.SDK_INT >= 25) {
			switch (networkType) {
				case "GSM":
					return TelephonyManager.NETWORK_TYPE_GSM;
				case "LTE_CA":
					// value of the hidden TelephonyManager.NETWORK_TYPE_LTE_CA
					return 19;
				case "IWLAN":
					return TelephonyManager.NETWORK_TYPE_IWLAN;
				case "NR":
				case "NR_SA":
					return TelephonyManager.NETWORK_TYPE_NR;
				case "TD_SCDMA":
					return TelephonyManager.NETWORK_TYPE_TD_SCDMA;
			}
		}

		switch (networkType) {
			case "1XRTT":
				return TelephonyManager.NETWORK_TYPE_1xRTT;
			case "UMTS":
				return TelephonyManager.NETWORK_TYPE_UMTS;
			case "CDMA-IS95A":
			case "CDMA-IS95B":
			case "CDMA":
				return TelephonyManager.NETWORK_TYPE_CDMA;
			case "EVDO_0":
			case "EVDO-REV.0":
				return TelephonyManager.NETWORK_TYPE_EVDO_0;
			case "EVDO_A":
			case "EVDO-REV.A":
				return TelephonyManager.NETWORK_TYPE_EVDO_A;
			case "HSPA":
				return TelephonyManager.NETWORK_TYPE_HSPA;
			case "HSUPA":
				return TelephonyManager.NETWORK_TYPE_HSUPA;
			case "HSDPA":
				return TelephonyManager.NETWORK_TYPE_HSDPA;
			case "EDGE":
				return TelephonyManager.NETWORK_TYPE_EDGE;
			case "LTE":
				return TelephonyManager.NETWORK_TYPE_LTE;
			case "EHRPD":
				return TelephonyManager.NETWORK_TYPE_EHRPD;
			case "HSPAP":
				return TelephonyManager.NETWORK_TYPE_HSPAP;
			case "GPRS":
				return TelephonyManager.NETWORK_TYPE_GPRS;
			case "XRTT":
				return TelephonyManager.NETWORK_TYPE_1xRTT;
			case "IDEN":
				return TelephonyManager.NETWORK_TYPE_IDEN;
			case "EVDO_B":
			case "EVDO-REV.B":
				return TelephonyManager.NETWORK_TYPE_EVDO_B;
			default:
				return TelephonyManager.NETWORK_TYPE_UNKNOWN;
		}

	}
}
