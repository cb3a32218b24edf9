/*
 * Holds one set of signal measurements, each starting at the half-min sentinel from QosDefaults,
 * or its text or empty-array form, until set. Static isValid methods give inclusive ranges per
 * metric. The setters for nrRsrp, nrRsrq, csiSinr, csiRsrp, ssRsrq, ssSinr, ecno and rscp replace
 * out-of-range input with the min sentinel rather than the half-min default; the remaining setters
 * store input as given and leave any range check to the caller. Table indexes pass through
 * UtilityFunctions.replaceMaxIntWithError, and the CSI CQI report is kept as the string from
 * listToString.
 */
package com.calldorado.sdk.framework;

import java.util.List;

public class SignalInfo {

	private int rssi = QosDefaults.getHalfMinSentinel();
	private int rxLinkSpeed = QosDefaults.getHalfMinSentinel();
	private int txLinkSpeed = QosDefaults.getHalfMinSentinel();
	private int rsrp = QosDefaults.getHalfMinSentinel();
	private int rsrq = QosDefaults.getHalfMinSentinel();
	private int rssnr = QosDefaults.getHalfMinSentinel();
	private int cqi = QosDefaults.getHalfMinSentinel();
	private int ta = QosDefaults.getHalfMinSentinel();
	private int ecio = QosDefaults.getHalfMinSentinel();
	private int evdoSnr = QosDefaults.getHalfMinSentinel();
	private int gsmBer = QosDefaults.getHalfMinSentinel();
	private int asu = QosDefaults.getHalfMinSentinel();
	private int level = QosDefaults.getHalfMinSentinel();
	private int nrRsrp = QosDefaults.getHalfMinSentinel();
	private int nrRsrq = QosDefaults.getHalfMinSentinel();
	private int csiSinr = QosDefaults.getHalfMinSentinel();
	private int csiRsrp = QosDefaults.getHalfMinSentinel();
	private int ssRsrq = QosDefaults.getHalfMinSentinel();
	private int ssSinr = QosDefaults.getHalfMinSentinel();
	private int ecno = QosDefaults.getHalfMinSentinel();
	private String signalRaw = QosDefaults.getHalfMinSentinelText();
	private int rscp = QosDefaults.getHalfMinSentinel();
	private int cqiTableIndex = QosDefaults.getHalfMinSentinel();
	private int csiCqiTableIndex = QosDefaults.getHalfMinSentinel();
	private String csiCqiReport = QosDefaults.getEmptyArrayText();

	/**
	 * Bounds are inclusive: 99 passes, while 100 and -1 fail.
	 */
	static boolean isValidAsu(int asu) {
		return (asu >= 0 && asu <= 99);
	}

	static boolean isValidCqi(int cqi) {
		return (cqi >= 0 && cqi <= 15);
	}

	static boolean isValidTa(int ta) {
		// 1282 is accepted, 1283 is not.
		return (ta >= 0 && ta <= 1282);
	}

	/**
	 * Accepts -160 to -1, so 0 and any positive value are rejected.
	 */
	static boolean isValidRssi(int dbm) {
		return (dbm >= -160 && dbm <= -1);
	}

	static boolean isValidRsrp(int rsrp) {
		return (rsrp >= -140 && rsrp <= -44);
	}

	static boolean isValidRsrq(int rsrq) {
		return (rsrq >= -20 && rsrq <= -3);
	}

	static boolean isValidRssnr(int rssnr) {
		// Wide bounds: -200 and 300 both pass.
		return (rssnr >= -200 && rssnr <= 300);
	}

	static boolean isValidEvdoSnr(int evdoSnr) {
		return (evdoSnr >= 0 && evdoSnr <= 8);
	}

	static boolean isValidCsiSinr(int csiSinr) {
		return (csiSinr >= -23 && csiSinr <= 23);
	}

	static boolean isValidSsRsrq(int ssRsrq) {
		return (ssRsrq >= -43 && ssRsrq <= 20);
	}

	static boolean isValidSsSinr(int ssSinr) {
		return (ssSinr >= -23 && ssSinr <= 40);
	}

	static boolean isValidRscp(int rscp) {
		return (rscp >= -120 && rscp <= -24);
	}

	static boolean isValidEcno(int ecno) {
		return (ecno >= -24 && ecno <= 1);
	}

	int getRssi() {
		return rssi;
	}

	void setRssi(int rssi) {
		this.rssi = rssi;
	}

	int getRxLinkSpeed() {
		return rxLinkSpeed;
	}

	void setRxLinkSpeed(int rxLinkSpeed) {
		this.rxLinkSpeed = rxLinkSpeed;
	}

	int getTxLinkSpeed() {
		return txLinkSpeed;
	}

	void setTxLinkSpeed(int txLinkSpeed) {
		this.txLinkSpeed = txLinkSpeed;
	}

	int getRsrp() {
		return rsrp;
	}

	void setRsrp(int rsrp) {
		this.rsrp = rsrp;
	}

	int getRsrq() {
		return rsrq;
	}

	void setRsrq(int rsrq) {
		this.rsrq = rsrq;
	}

	int getRssnr() {
		return rssnr;
	}

	void setRssnr(int rssnr) {
		this.rssnr = rssnr;
	}

	int getCqi() {
		return cqi;
	}

	void setCqi(int cqi) {
		this.cqi = cqi;
	}

	int getTa() {
		return ta;
	}

	void setTa(int ta) {
		this.ta = ta;
	}

	int getEcio() {
		return ecio;
	}

	void setEcio(int ecio) {
		this.ecio = ecio;
	}

	int getEvdoSnr() {
		return evdoSnr;
	}

	void setEvdoSnr(int evdoSnr) {
		this.evdoSnr = evdoSnr;
	}

	int getGsmBer() {
		return gsmBer;
	}

	void setGsmBer(int gsmBer) {
		this.gsmBer = gsmBer;
	}

	int getAsu() {
		return asu;
	}

	void setAsu(int asu) {
		this.asu = asu;
	}

	int getLevel() {
		return level;
	}

	void setLevel(int level) {
		this.level = level;
	}

	int getNrRsrp() {
		return nrRsrp;
	}

	void setNrRsrp(int nrRsrp) {
		// NR RSRP reuses the -140 to -44 range of isValidRsrp: -100 is stored, while -30 becomes
		// the min sentinel.
		if (!isValidRsrp(nrRsrp)) nrRsrp = QosDefaults.getMinSentinel();
		this.nrRsrp = nrRsrp;
	}

	int getNrRsrq() {
		return nrRsrq;
	}

	void setNrRsrq(int nrRsrq) {
		if (!isValidRsrq(nrRsrq)) nrRsrq = QosDefaults.getMinSentinel();
		this.nrRsrq = nrRsrq;
	}

	int getCsiSinr() {
		return csiSinr;
	}

	void setCsiSinr(int csiSinr) {
		// E.g. 23 is kept, while 24 becomes the min sentinel.
		if (!isValidCsiSinr(csiSinr)) csiSinr = QosDefaults.getMinSentinel();
		this.csiSinr = csiSinr;
	}

	int getCsiRsrp() {
		return csiRsrp;
	}

	void setCsiRsrp(int csiRsrp) {
		// CSI RSRP is checked against the same RSRP range as nrRsrp.
		if (!isValidRsrp(csiRsrp)) csiRsrp = QosDefaults.getMinSentinel();
		this.csiRsrp = csiRsrp;
	}

	int getSsRsrq() {
		return ssRsrq;
	}

	void setSsRsrq(int ssRsrq) {
		// SS RSRQ uses its own wider range, -43 to 20, not the -20 to -3 of isValidRsrq.
		if (!isValidSsRsrq(ssRsrq)) ssRsrq = QosDefaults.getMinSentinel();
		this.ssRsrq = ssRsrq;
	}

	int getSsSinr() {
		return ssSinr;
	}

	void setSsSinr(int ssSinr) {
		if (!isValidSsSinr(ssSinr)) ssSinr = QosDefaults.getMinSentinel();
		this.ssSinr = ssSinr;
	}

	int getEcno() {
		return ecno;
	}

	void setEcno(int ecno) {
		if (!isValidEcno(ecno)) ecno = QosDefaults.getMinSentinel();
		this.ecno = ecno;
	}

	String getSignalRaw() {
		return signalRaw;
	}

	void setSignalRaw(String signalRaw) {
		this.signalRaw = signalRaw;
	}

	int getRscp() {
		return rscp;
	}

	void setRscp(int rscp) {
		if (!isValidRscp(rscp)) rscp = QosDefaults.getMinSentinel();
		this.rscp = rscp;
	}

	int getCqiTableIndex() {
		return cqiTableIndex;
	}

	void setCqiTableIndex(int cqiTableIndex) {
		// No range check here; the value is stored after UtilityFunctions.replaceMaxIntWithError.
		this.cqiTableIndex = UtilityFunctions.replaceMaxIntWithError(cqiTableIndex);
	}

	int getCsiCqiTableIndex() {
		return csiCqiTableIndex;
	}

	void setCsiCqiTableIndex(int csiCqiTableIndex) {
		this.csiCqiTableIndex = UtilityFunctions.replaceMaxIntWithError(csiCqiTableIndex);
	}

	String getCsiCqiReport() {
		return csiCqiReport;
	}

	void setCsiCqiReport(List<Integer> csiCqiReportList) {
		// Only the string form is kept, so the getter returns text and the list itself is not
		// retained.
		this.csiCqiReport = UtilityFunctions.listToString(csiCqiReportList);
	}
}
