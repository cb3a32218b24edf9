/*
 * Holds the identity and radio parameters of one cell (MCC, MNC, cell ID, LAC and codes such as
 * PCI, PSC and BSIC), with each field starting at a sentinel value from QosDefaults. Most setters
 * check or convert their input before storing it, so the getters return either a usable value or a
 * sentinel. Cell ID and LAC limits depend on the network class, which is derived from the
 * technology given to the constructor. Because storing an out-of-range cell ID also resets the
 * LAC, calling setLac after setCid keeps a valid LAC that setCid would otherwise clear.
 */
package com.calldorado.sdk.framework;

import java.util.Set;

/**
 * Cell tower implementation.
 */
class CellTower {
	
	/**
	 * 65535 is 2^16 - 1. It is the LAC limit for every class except 5G, and the cell ID limit for
	 * 2G and CDMA.
	 */
	private static final int MAX_SHORT_LAC = 65535;
	private static final int MAX_LAC_5G = 16777215;
	/**
	 * 268435455 is 2^28 - 1 and 68719476735 is 2^36 - 1, the cell ID limits for the 3G/4G group
	 * and for 5G.
	 */
	private static final int MAX_CID_SHORT = 268435455;
	private static final long MAX_CID_5G = 68719476735L;
	private static final int MAX_PCI = 65535;
	
	/**
	 * Fields start at sentinel values that mean "not set". Invalid input is usually stored as the
	 * full minimum sentinel, so the half-minimum default shows a field was never written.
	 */
	private String mcc = QosDefaults.getMinSentinelText();
	private String mnc = QosDefaults.getMinSentinelText();
	private long cid = QosDefaults.getMinSentinel();
	private int lac = QosDefaults.getMinSentinel();
	private int pci = QosDefaults.getHalfMinSentinel();
	private int psc = QosDefaults.getHalfMinSentinel();
	private int cpid = QosDefaults.getHalfMinSentinel();
	private int rfcn = QosDefaults.getHalfMinSentinel();
	private int bsic = QosDefaults.getHalfMinSentinel();
	private int bandwidth = QosDefaults.getHalfMinSentinel();
	private String cellBands = QosDefaults.getEmptyArrayText();
	private String plmnList = QosDefaults.getEmptyArrayText();
	private NetworkTypes.NetworkClass cellType = NetworkTypes.NetworkClass.UNKNOWN;
	/**
	 * Has no default and is only assigned in the constructor. setCid and setLac derive their
	 * network class from it.
	 */
	private RadioNetworkType technology;
	private String mccExtra = QosDefaults.getHalfMinSentinelText();
	private String mncExtra = QosDefaults.getHalfMinSentinelText();
	private int connectionStatus = NetworkTypes.ConnectionStatus.NOT_PERFORMED.getCode();
	private int nrBearer = NetworkTypes.NrBearerStatus.NOT_PERFORMED.getCode();
	
	/**
	 * Create a new cell tower.
	 */
	CellTower(String mcc, String mnc, RadioNetworkType technology) {
		setMcc(mcc);
		setMnc(mnc);
		this.technology = technology;
	}

	/**
	 * Sanitise a LAC value against the maximum allowed.
	 */
	static int sanitizeLac(int lac, NetworkTypes.NetworkClass networkType) {
		// For example, a LAC of 70000 is kept for 5G (limit 16777215) but becomes the sentinel for
		// 4G, where the limit is 65535. Negative values are rejected for every class.
		int maxLac = MAX_SHORT_LAC;
		if (networkType == NetworkTypes.NetworkClass._5G) {
			maxLac = MAX_LAC_5G;
		}
		if (lac < 0 || lac > maxLac)	{
			return QosDefaults.getMinSentinel();
		}
		return lac;
	}
	
	/**
	 * Sanitise a CID value against the maximum allowed.
	 */
	static long sanitizeCid(long cid, NetworkTypes.NetworkClass networkType) {
		// A negative ID becomes the sentinel for every class. A class not listed in any branch
		// returns the ID unchanged.
		if (cid < 0) {
			return QosDefaults.getMinSentinel();
		}
		if (networkType == NetworkTypes.NetworkClass._2G || networkType == NetworkTypes.NetworkClass.CDMA) {
			if (cid > MAX_SHORT_LAC) {
				return QosDefaults.getMinSentinel();
			}
		}
		else if (networkType == NetworkTypes.NetworkClass._3G 
				|| networkType == NetworkTypes.NetworkClass._4G 
				|| networkType == NetworkTypes.NetworkClass.TD_SCDMA
				|| networkType == NetworkTypes.NetworkClass.UNKNOWN) { // unknown uses the 4G limit
			if (cid > MAX_CID_SHORT) {
				return QosDefaults.getMinSentinel();
			}
		}
		else if (networkType == NetworkTypes.NetworkClass._5G) {
			if (cid > MAX_CID_5G) {
				return QosDefaults.getMinSentinel();
			}
		}
		return cid;
	}
	
	/**
	 * Sanitise and safe-store a CID value.
	 */
	private void storeCid(NetworkTypes.NetworkClass networkType, long cid) {
		// Uses the same limits as sanitizeCid, but also resets lac when the ID is too large. For
		// example, 2G with ID 70000 leaves both cid and lac at the sentinel. A negative ID clears
		// only cid.
		if (cid < 0) {
			this.cid = QosDefaults.getMinSentinel();
		}
		else if (networkType == NetworkTypes.NetworkClass._2G 
				|| networkType == NetworkTypes.NetworkClass.CDMA) {
			if (cid > MAX_SHORT_LAC) {
				this.cid = QosDefaults.getMinSentinel();
				lac = QosDefaults.getMinSentinel();
			}
			else {
				this.cid = cid;
			}
		}
		else if (networkType == NetworkTypes.NetworkClass._3G 
				|| networkType == NetworkTypes.NetworkClass._4G 
				|| networkType == NetworkTypes.NetworkClass.TD_SCDMA
				|| networkType == NetworkTypes.NetworkClass.UNKNOWN) { // unknown uses the 4G limit
			if (cid > MAX_CID_SHORT) {
				this.cid = QosDefaults.getMinSentinel();
				lac = QosDefaults.getMinSentinel();
			}
			else {
				this.cid = cid;
			}
		}
		else if (networkType == NetworkTypes.NetworkClass._5G) {
			if (cid > MAX_CID_5G) {
				this.cid = QosDefaults.getMinSentinel();
				lac = QosDefaults.getMinSentinel();
			}
			else {
				this.cid = cid;
			}
		}
		else {
			// Classes with no listed limit store the ID without any range check.
			this.cid = cid;
		}
	}
	
	/**
	 * Create a new cell tower with the MCC, MNC and technology of an existing one.
	 */
	static CellTower copyOf(CellTower original) {
		// Only MCC, MNC and technology are carried over. Every other field of the copy starts at
		// its default.
		return new CellTower(original.getMcc(), original.getMnc(), original.getTechnology());
	}

	/**
	 * Static helper to check if a given string is a valid MCC.
	 */
	static boolean isValidMcc(String mcc) {
		// Rejects "0" and both sentinel texts. isValidMnc below does not reject "0", so an MNC of
		// "0" counts as valid.
		return (mcc != null 
				&& !mcc.equals("0") 
				&& !mcc.equals(QosDefaults.getMinSentinelText()) 
				&& !mcc.equals(QosDefaults.getHalfMinSentinelText()));
	}
	
	/**
	 * Static helper to check if a given string is a valid MNC.
	 */
	static boolean isValidMnc(String mnc) {
		return (mnc != null 
				&& !mnc.equals(QosDefaults.getMinSentinelText()) 
				&& !mnc.equals(QosDefaults.getHalfMinSentinelText()));
	}
	
	RadioNetworkType getTechnology() {
		return technology;
	}
	
	String getMcc() {
		return mcc;
	}

	void setMcc(String mcc) {
		this.mcc = mcc;
	}

	String getMnc() {
		return mnc;
	}

	void setMnc(String mnc) {
		this.mnc = mnc;
	}

	long getCid() {
		return cid;
	}

	void setCid(long cid) {
		// The network class is derived from technology on every call, so the limit always matches
		// the constructor argument.
		storeCid(NetworkTypes.NetworkClass.fromTechnology(technology), cid);
	}

	int getLac() {
		return lac;
	}

	void setLac(int lac) {
		// An out-of-range LAC is stored as the sentinel. This setter never changes cid.
		this.lac = sanitizeLac(lac, NetworkTypes.NetworkClass.fromTechnology(technology));
	}

	int getPci() {
		return pci;
	}
	
	void setPci(int pci) {
		this.pci = UtilityFunctions.sanitizeInt(pci);
	}
	
	int getPsc() {
		return psc;
	}
	
	String getMccExtra() {
		return mccExtra;
	}
	
	void setMccExtra(String mccExtra) {
		// An invalid or null value is stored as the minimum sentinel, which is different from the
		// half-minimum default.
		if (!isValidMcc(mccExtra)) {
			mccExtra = QosDefaults.getMinSentinelText();
		}
		this.mccExtra = mccExtra;
	}
	
	String getMncExtra() {
		return mncExtra;
	}
	
	void setMncExtra(String mncExtra) {
		if (!isValidMnc(mncExtra)) {
			mncExtra = QosDefaults.getMinSentinelText();
		}
		this.mncExtra = mncExtra;
	}
	
	int getCpid() {
		return cpid;
	}
	
	void setCpid(int cpid) {
		// The range rule is decided by CellInfo2. A rejected value becomes the minimum sentinel.
		if (!CellInfo2.isValidCpid(cpid)) {
			cpid = QosDefaults.getMinSentinel();
		}
		this.cpid = cpid;
	}

	void setPsc(int psc) {
		if (!CellInfo2.isValidPsc(psc)) {
			psc = QosDefaults.getMinSentinel();
		}
		this.psc = psc;
	}

	int getRfcn() {
		return rfcn;
	}
	
	void setRfcn(int rfcn) {
		this.rfcn = UtilityFunctions.sanitizeInt(rfcn);
	}

	int getBsic() {
		return bsic;
	}
	
	void setBsic(int bsic) {
		if (!CellInfo2.isValidBsic(bsic)) {
			bsic = QosDefaults.getMinSentinel();
		}		
		this.bsic = bsic;
	}
	
	protected int getBandwidth() {
		return bandwidth;
	}
	
	protected void setBandwidth(int bandwidth) {
		this.bandwidth = UtilityFunctions.sanitizeInt(bandwidth);
	}
	
	NetworkTypes.NetworkClass getCellType() {
		return cellType;
	}

	void setCellType(NetworkTypes.NetworkClass cellType) {
		this.cellType = cellType;
	}

	String getCellBands() {
		return cellBands;
	}

	void setCellBands(int[] cellBands) {
		// Bands are stored as text built from the array, not as the array itself.
		this.cellBands = UtilityFunctions.intArrayToString(cellBands);
	}

	String getPlmnList() {
		return plmnList;
	}

	void setPlmnList(Set<String> plmnList) {
		this.plmnList = UtilityFunctions.setToString(plmnList);
	}
	
	/**
	 * Stored without any check, unlike the ID fields.
	 */
	void setConnectionStatus(int connectionStatus) {
		this.connectionStatus = connectionStatus;
	}
	
	int getConnectionStatus() {
		return connectionStatus;
	}

	void setNrBearer(int nrBearer) {
		this.nrBearer = nrBearer;
	}

	int getNrBearer() {
		return nrBearer;
	}
}
