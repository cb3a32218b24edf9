/*
 * Holds one cell's identity and radio measurements. The constructor fixes the identity fields
 * (type, cid, lac, mcc, mnc, registration status) and passes cid, lac, mcc and mnc through
 * CellTower checks. Each measurement field starts at a QosDefaults half-min sentinel. Each setter
 * either stores its input as given, applies a range check from this class, SignalInfo or
 * ConnectionInformation, or maps it through UtilityFunctions; input a check rejects becomes the
 * min sentinel. Getters return stored values as they are, so callers see sentinels directly.
 */
package com.calldorado.sdk.framework;

import android.os.Build;

import java.util.Set;

/**
 * Container class for cell info
 */
final class CellInfo2 {

    /**
     * Kept both for getCellTypeCode and to pick the cid and lac rules in the constructor.
     */
    private final NetworkTypes.NetworkClass cellType;
    private final long cid;
    private final int lac;
    private final String mcc;
    private final String mnc;
    /**
     * Default for a measurement no setter has touched; setters that reject input write
     * getMinSentinel instead, which is a different getter.
     */
    private int rsrp = QosDefaults.getHalfMinSentinel();
    private int rsrq = QosDefaults.getHalfMinSentinel();
    private final int registrationStatus;
    private int bsic = QosDefaults.getHalfMinSentinel();
    private int psc = QosDefaults.getHalfMinSentinel();
    private int pci = QosDefaults.getHalfMinSentinel();
    private int cpid = QosDefaults.getHalfMinSentinel();
    /**
     * Unlike the other measurements, ta starts at the min sentinel.
     */
    private int ta = QosDefaults.getMinSentinel();
    private int asu = QosDefaults.getHalfMinSentinel();
    private int level = QosDefaults.getHalfMinSentinel();
    private int evdoSnr = QosDefaults.getHalfMinSentinel();
    private int bandwidth = QosDefaults.getHalfMinSentinel();
    private int bitErrorRate = QosDefaults.getHalfMinSentinel();
    private int rfcn = QosDefaults.getHalfMinSentinel();
    private int ecno = QosDefaults.getHalfMinSentinel();
    private int rscp = QosDefaults.getHalfMinSentinel();
    private int ecio = QosDefaults.getHalfMinSentinel();
    private int ssRsrq = QosDefaults.getHalfMinSentinel();
    private int rssi = QosDefaults.getHalfMinSentinel();
    private int csiRsrp = QosDefaults.getHalfMinSentinel();
    private int csiRsrq = QosDefaults.getHalfMinSentinel();
    private int csiSinr = QosDefaults.getHalfMinSentinel();
    private int ssRsrp = QosDefaults.getHalfMinSentinel();
    private int rssnr = QosDefaults.getHalfMinSentinel();
    private int ssSinr = QosDefaults.getHalfMinSentinel();
    /**
     * Stays at the empty-array text until setCellBands runs; plmnList follows the same rule with
     * setPlmnList.
     */
    private String cellBands = QosDefaults.getEmptyArrayText();
    private String plmnList = QosDefaults.getEmptyArrayText();
    private int cqi = QosDefaults.getHalfMinSentinel();
    private int csgIdentity = QosDefaults.getHalfMinSentinel();
    /**
     * CSG_NOT_PERFORMED can only remain from this default, because setCsgIndicator writes only
     * CSG_RESTRICTED or CSG_NOT_RESTRICTED.
     */
    private int csgIndicator = NetworkTypes.CsgState.CSG_NOT_PERFORMED.getCode();
    /**
     * The default is the half-min sentinel text, while setHomeNodebName writes the min sentinel
     * text for null or empty names.
     */
    private String homeNodebName = QosDefaults.getHalfMinSentinelText();
    private int cqiTableIndex = QosDefaults.getHalfMinSentinel();
    private int csiCqiTableIndex = QosDefaults.getHalfMinSentinel();
    private String csiCqiReport = QosDefaults.getEmptyArrayText();
    /**
     * Starts as NOT_PERFORMED; setCellConnectionStatus stores any int without checking it against
     * ConnectionStatus codes.
     */
    private int cellConnectionStatus = NetworkTypes.ConnectionStatus.NOT_PERFORMED.getCode();

    /**
     * The given cell type decides how cid and lac are sanitized. An mcc or mnc that fails
     * CellTower validation is replaced with the min sentinel text, while registrationStatus is
     * kept unchecked.
     */
    CellInfo2(NetworkTypes.NetworkClass cellType, long cid, int lac, String mcc, String mnc, int registrationStatus) {
        this.cellType = cellType;
        this.cid = CellTower.sanitizeCid(cid, cellType);
        this.lac = CellTower.sanitizeLac(lac, cellType);
        this.mcc = CellTower.isValidMcc(mcc) ? mcc : QosDefaults.getMinSentinelText();
        this.mnc = CellTower.isValidMnc(mnc) ? mnc : QosDefaults.getMinSentinelText();
        this.registrationStatus = registrationStatus;
    }

    /**
     * Checks a primary scrambling code.
     *
     * @param value Value to be validated
     * @return TRUE if value between 0 and 511, FALSE otherwise
     */
    static boolean isValidPsc(int value) {
        return (value >= 0) && (value <= 511);
    }

    /**
     * Checks a CPID.
     *
     * @param value Value to be validated
     * @return TRUE if value between 0 and 127, FALSE otherwise
     */
    static boolean isValidCpid(int value) {
        return (value >= 0) && (value <= 127);
    }

    /**
     * Accepts 0 to 63 inclusive, 64 values; for example 64 or -1 fails, and setBsic then stores
     * the min sentinel.
     */
    static boolean isValidBsic(int value) {
        return (value >= 0) && (value <= 63);
    }

    int getRegistrationStatus()
    {
        return this.registrationStatus;
    }

    int getCellTypeCode() {
        return cellType.getCode();
    }

    long getCid() {
        return cid;
    }

    int getLac() {
        return lac;
    }

    String getMcc() {
        return mcc;
    }

    String getMnc() {
        return mnc;
    }

    int getRsrp() {return rsrp;}

    int getRsrq() {
        return rsrq;
    }

    int getBsic() {
        return bsic;
    }

    int getPsc() {
        return psc;
    }

    int getPci() {
        return pci;
    }

    int getCpid() {
        return cpid;
    }

    int getTa() {
        return ta;
    }

    int getAsu() {
        return asu;
    }

    int getLevel() {
        return level;
    }

    int getEvdoSnr() {
        return evdoSnr;
    }

    int getBandwidth() {
        return bandwidth;
    }

    int getBitErrorRate() {
        return bitErrorRate;
    }

    int getRfcn() {
        return rfcn;
    }

    int getEcno() {
        return ecno;
    }

    int getRscp() {
        return rscp;
    }

    int getEcio() {
        return ecio;
    }

    int getSsRsrq() {
        return ssRsrq;
    }

    int getRssi() {
        return rssi;
    }

    int getCsiRsrp() {
        return csiRsrp;
    }

    int getCsiRsrq() {
        return csiRsrq;
    }

    int getCsiSinr() {
        return csiSinr;
    }

    int getSsRsrp() {
        return ssRsrp;
    }

    int getRssnr() {return rssnr;}

    int getSsSinr() {return ssSinr;}

    int getCsiCqiTableIndex(){return csiCqiTableIndex;}

    String getCsiCqiReport(){return csiCqiReport;}

    void setRsrp(int rsrp) {
        // Integer.MAX_VALUE is the platform's "unavailable" value and becomes the min sentinel.
        // Any other value is kept without a range check. The same rule applies to rsrq,
        // pci and bandwidth.
        this.rsrp = ((rsrp == Integer.MAX_VALUE) ? QosDefaults.getMinSentinel() : rsrp);
    }

    void setRsrq(int rsrq) {
        this.rsrq = ((rsrq == Integer.MAX_VALUE) ? QosDefaults.getMinSentinel() : rsrq);
    }

    void setBsic(int bsic) {
        this.bsic = (isValidBsic(bsic) ? bsic : QosDefaults.getMinSentinel());
    }

    void setPsc(int psc) {
        // Values 0 to 511 pass; 512 or any negative code is stored as the min sentinel.
        this.psc = (isValidPsc(psc) ? psc : QosDefaults.getMinSentinel());
    }

    void setPci(int pci) {

        this.pci = ((pci == Integer.MAX_VALUE) ? QosDefaults.getMinSentinel() : pci);
    }

    void setCpid(int cpid) {

        this.cpid = (isValidCpid(cpid) ? cpid : QosDefaults.getMinSentinel());
        //Return CPID in range 0-127
    }

    void setTa(int ta) {
        // The range rule lives in SignalInfo.isValidTa. A rejected ta writes the same min sentinel
        // the field started with, so unset and rejected look alike here, unlike the other
        // measurements.
        this.ta = (SignalInfo.isValidTa(ta) ? ta : QosDefaults.getMinSentinel());
    }

    void setAsu(int asu) {
        this.asu = (SignalInfo.isValidAsu(asu) ? asu : QosDefaults.getMinSentinel());
    }

    void setLevel(int level) {
        // Accepts the five levels 0 to 4; for example 5 or -1 becomes the min sentinel.
        this.level = ((level >= 0 && level <= 4) ? level : QosDefaults.getMinSentinel());
    }

    void setEvdoSnr(int evdoSnr) {
        // Stored without any check or Integer.MAX_VALUE mapping; setEcio and
        // setCellConnectionStatus behave the same way.
        this.evdoSnr = evdoSnr;
    }

    void setBandwidth(int bandwidth) {
        this.bandwidth = ((bandwidth == Integer.MAX_VALUE) ? QosDefaults.getMinSentinel() : bandwidth);
    }

    void setBitErrorRate(int bitErrorRate) {
        // Bit error rate uses the GSM validator from ConnectionInformation, not one from
        // SignalInfo.
        this.bitErrorRate = (ConnectionInformation.isValidGsmBer(bitErrorRate) ? bitErrorRate : QosDefaults.getMinSentinel());
    }

    void setRfcn(int rfcn) {
        // Sanitizing is left wholly to UtilityFunctions.sanitizeInt, not to the min sentinel rule
        // the other setters use.
        this.rfcn = UtilityFunctions.sanitizeInt(rfcn);
    }

    void setEcno(int ecno) {
        this.ecno = (SignalInfo.isValidEcno(ecno) ? ecno : QosDefaults.getMinSentinel());
    }

    void setRscp(int rscp) {
        this.rscp = (SignalInfo.isValidRscp(rscp) ? rscp : QosDefaults.getMinSentinel());
    }

    void setEcio(int ecio) {
        this.ecio = ecio;
    }

    void setSsRsrq(int ssRsrq) {
        this.ssRsrq = (SignalInfo.isValidSsRsrq(ssRsrq) ? ssRsrq : QosDefaults.getMinSentinel());
    }

    void setRssi(int rssi) {
        // The hardware name is lowercased before the check, so "exynos" matches in any casing; on
        // such devices rssi is always stored as the min sentinel and the input is ignored.
        if (!Build.HARDWARE.toLowerCase().contains("exynos")) {
            this.rssi = (SignalInfo.isValidRssi(rssi) ? rssi : QosDefaults.getMinSentinel());
        }else{
            this.rssi  = QosDefaults.getMinSentinel();
        }
    }

    void setCsiRsrp(int csiRsrp) {
        // CSI and SS RSRP share SignalInfo.isValidRsrp, while setRsrp above only maps
        // Integer.MAX_VALUE; setCsiRsrq likewise uses isValidRsrq.
        this.csiRsrp = (SignalInfo.isValidRsrp(csiRsrp) ? csiRsrp : QosDefaults.getMinSentinel());
    }

    void setCsiRsrq(int csiRsrq) {
        this.csiRsrq = (SignalInfo.isValidRsrq(csiRsrq) ? csiRsrq : QosDefaults.getMinSentinel());
    }

    void setCsiSinr(int csiSinr) {
        this.csiSinr = (SignalInfo.isValidCsiSinr(csiSinr) ? csiSinr : QosDefaults.getMinSentinel());
    }

    void setSsRsrp(int ssRsrp) {
        this.ssRsrp = (SignalInfo.isValidRsrp(ssRsrp) ? ssRsrp : QosDefaults.getMinSentinel());
    }

    void setRssnr(int rssnr) {
        this.rssnr = (SignalInfo.isValidRssnr(rssnr) ? rssnr : QosDefaults.getMinSentinel());
    }

    void setSsSinr(int ssSinr) {
        this.ssSinr = (SignalInfo.isValidSsSinr(ssSinr) ? ssSinr : QosDefaults.getMinSentinel());
    }

    String getCellBands() {
        return cellBands;
    }

    void setCellBands(int[] cellBands) {
        // The array is turned into text when set, so the field keeps a String and later changes to
        // the array do not reach it.
        this.cellBands = UtilityFunctions.intArrayToString(cellBands);
    }

    String getPlmnList() {
        return plmnList;
    }

    void setPlmnList(Set<String> plmnList) {
        this.plmnList = UtilityFunctions.setToString(plmnList);
    }

    int getCqi() {
        return cqi;
    }

    void setCqi(int cqi) {
        this.cqi = (SignalInfo.isValidCqi(cqi) ? cqi : QosDefaults.getMinSentinel());
    }

    int getCsgIdentity() {
        return csgIdentity;
    }

    void setCsgIdentity(int csgIdentity) {
        // The upper bound 134217727 is 2^27 - 1, the largest 27-bit value; 134217728 or any
        // negative id becomes the min sentinel.
        if (csgIdentity >= 0 && csgIdentity <= 134217727) {
            this.csgIdentity = csgIdentity;
        } else {
            this.csgIdentity = QosDefaults.getMinSentinel();
        }
    }

    int getCsgIndicator() {
        return csgIndicator;
    }

    void setCsgIndicator(boolean csgRestricted) {
        // Maps the boolean to one of two CsgState codes; passing false does not restore
        // CSG_NOT_PERFORMED.
        int csgIndicator;
        if (csgRestricted)
        {
            csgIndicator = NetworkTypes.CsgState.CSG_RESTRICTED.getCode();
        }
        else
        {
            csgIndicator = NetworkTypes.CsgState.CSG_NOT_RESTRICTED.getCode();
        }
        this.csgIndicator = csgIndicator;
    }

    String getHomeNodebName() {
        return homeNodebName;
    }

    void setHomeNodebName(String homeNodebName) {
        // Null and empty names both become the min sentinel text, so this setter never stores
        // null.
        if(homeNodebName == null || homeNodebName.length() == 0)
        {
            this.homeNodebName = QosDefaults.getMinSentinelText();
        }
        else
        {
            this.homeNodebName = homeNodebName;
        }
    }

    int getCqiTableIndex() {
        return cqiTableIndex;
    }

    void setCqiTableIndex(int cqiTableIndex) {
        // Integer.MAX_VALUE handling is delegated to UtilityFunctions.replaceMaxIntWithError;
        // csiCqiTableIndex uses the same helper.
        this.cqiTableIndex = UtilityFunctions.replaceMaxIntWithError(cqiTableIndex);
    }

    void setCsiCqiTableIndex(int csiCqiTableIndex){
        this.csiCqiTableIndex = UtilityFunctions.replaceMaxIntWithError(csiCqiTableIndex);
    }

    void setCsiCqiReport(String csiCqiReport){
        // Stored as given, including null, unlike homeNodebName.
        this.csiCqiReport = csiCqiReport;
    }

    int getCellConnectionStatus() {
        return cellConnectionStatus;
    }

    void setCellConnectionStatus(int cellConnectionStatus) {
        this.cellConnectionStatus = cellConnectionStatus;
    }
}
