/*
 * Each constant carries a representation number, which the static initializer indexes in a
 * SparseArray so fromRepNumber can look it up, returning null for unknown numbers. fromTech
 * translates an integer technology code into a constant, checking the API level for some codes and
 * falling back to UNKNOWN.
 */
package com.calldorado.sdk.framework;

import android.os.Build;
import android.util.SparseArray;

/**
 * Maps network technology names returned by Android APIs to integers used in the packet format
 *
 **/

enum RadioNetworkType {
	UNKNOWN(0),
	GPRS(1),
	EDGE(2),
	UMTS(3),
	CDMA(4),
	EVDO0(5),
	EVDOA(6),
	XRTT(7),  // One Cycle RTT (not EVDO)
	HSDPA(8),
	HSUPA(9),
	HSPA(10),  // HSPA = UMTS + HSDPA + HSUPA
	IDEN(11),
	EVDOB(12),
	LTE(13),
	EHRPD(14),
	HSPAP(15),  // HSPA plus
	GSM(16),
	TD_SCDMA(17),
	IWLAN(18),
	LTE_CA(19),
	NR_5G(20),
	FIVEG_LTE(21),
	FIVEG_UNKNOWN(22);

	/**
	 * Kept as compile-time constants so they can serve as case labels in fromTech.
	 */
	static final int lteCaNumber = 19;
	static final int nr5gNumber = 20;

	private final int repNumber;
	private static final SparseArray<RadioNetworkType> byRepNumber;

	static {
		RadioNetworkType[] networkTypes = values();
		byRepNumber = new SparseArray<RadioNetworkType>(networkTypes.length);

		for (RadioNetworkType networkType : networkTypes) {
			// A repeated number aborts class initialization with a RuntimeException naming both
			// constants.
			if (byRepNumber.get(networkType.repNumber) != null) {
				throw new RuntimeException("Duplicate representation number " + networkType.repNumber +
						" for " + networkType.name() +
						", already assigned to " + byRepNumber.get(networkType.repNumber).name());
			}
			byRepNumber.put(networkType.repNumber, networkType);
		}
	}

	RadioNetworkType(int repNumber) {
		this.repNumber = repNumber;
	}

	/**
	 * @return RadioNetworkType that correspond to this rep number, or null if not found
	 */
	protected static RadioNetworkType fromRepNumber(int repNumber) {
		return byRepNumber.get(repNumber);
	}

	static RadioNetworkType fromTech(int tech) {
		switch (tech) {
			case 0:
				return UNKNOWN;
			case 1:
				return GPRS;
			case 2:
				return EDGE;
			case 3:
				return UMTS;
			case 4:
				return CDMA;
			case 5:
				return EVDO0;
			case 6:
				return EVDOA;
			case 7:
				return XRTT;
			case 8:
				return HSDPA;
			case 9:
				return HSUPA;
			case 10:
				return HSPA;
			case 11:
				return IDEN;
			case 12:
				return EVDOB;
			case 13:
				return LTE;
			case 14:
				return EHRPD;
			case 15:
				return HSPAP;
			case 16:
				// Codes 16 to 18 map only on API 25 (N_MR1) and above; on older levels the break
				// leads to UNKNOWN, e.g. 16 on API 24 gives UNKNOWN.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
					return GSM;
				} else {
					break;
				}
			case 17:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
					return TD_SCDMA;
				} else {
					break;
				}
			case 18:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
					return IWLAN;
				} else {
					break;
				}
			case lteCaNumber:
				return LTE_CA;
			case nr5gNumber:
				// Code 20 maps to NR_5G only above O_MR1, that is on API 28 and later.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
					return NR_5G;
				} else {
					break;
				}
		}

		// Codes outside 0 to 20, including 21 and 22, also give UNKNOWN, so fromTech never returns
		// FIVEG_LTE or FIVEG_UNKNOWN.
		return UNKNOWN;
	}

	protected int getRepNumber() {
		return repNumber;
	}

}
