package com.calldorado.sdk.framework;

import android.os.Build;

import java.util.Set;

/**
 * Container class for cell info
 */
final class CellInfo2 {

    private final NetworkTypes.NetworkClass cellType;
    private final long cid;
    private final int lac;
    private final String mcc;
    private final String mnc;
    /**
     * Optional measurements start at the half-min sentinel, while setters store the min sentinel
     * for rejected input. Code reading these values should treat both as "no value".
     */
    private int rsrp = QosDefaults.getHalfMinSentinel();
    private int rsrq = QosDefaults.getHalfMinSentinel();
    private final int registrationStatus;
    private int bsic = QosDefaults.getHalfMinSentinel();
    private int psc = QosDefaults.getHalfMinSentinel();
    private int cellIdentity = QosDefaults.getHalfMinSentinel();
    private int cpid = QosDefaults.getHalfMinSentinel();
    /**
     * Unlike the other measurements, networkType starts at the min sentinel.
     */
    private int networkType = QosDefaults.getMinSentinel();
    private int signalQuality = QosDefaults.getHalfMinSentinel();
    private int hsRating = QosDefaults.getHalfMinSentinel();
    private int evdoSnr = QosDefaults.getHalfMinSentinel();
    private int evdoRssi = QosDefaults.getHalfMinSentinel();
    private int tac = QosDefaults.getHalfMinSentinel();
    private int uarfcn = QosDefaults.getHalfMinSentinel();
    private int ecNo = QosDefaults.getHalfMinSentinel();
    private int rxLev = QosDefaults.getHalfMinSentinel();
    private int arfcn = QosDefaults.getHalfMinSentinel();
    private int bitErrorRate = QosDefaults.getHalfMinSentinel();
    private int rssiDbm = QosDefaults.getHalfMinSentinel();
    private int cpichRscp = QosDefaults.getHalfMinSentinel();
    private int cpichEcNo = QosDefaults.getHalfMinSentinel();
    private int txPower = QosDefaults.getHalfMinSentinel();
    private int lteRssi = QosDefaults.getHalfMinSentinel();
    private int rssnr = QosDefaults.getHalfMinSentinel();
    private int pathLossDb = QosDefaults.getHalfMinSentinel();
    private String cellBands = QosDefaults.getEmptyArrayText();
    private String plmnList = QosDefaults.getEmptyArrayText();
    private int hsdpaCqi = QosDefaults.getHalfMinSentinel();
    private int csgIdentity = QosDefaults.getHalfMinSentinel();
    /**
     * CSG restriction and connection status start as "not performed" codes and keep them until
     * their setters run.
     */
    private int csgRestriction = NetworkTypes.CsgState.CSG_NOT_PERFORMED.getCode();
    private String csgHnbName = QosDefaults.getHalfMinSentinelText();
    private int cqiTableIndex = QosDefaults.getHalfMinSentinel();
    private int csiCqiTableIndex = QosDefaults.getHalfMinSentinel();
    private String csiCqiReport = QosDefaults.getEmptyArrayText();
    private int cellConnectionStatus = NetworkTypes.ConnectionStatus.NOT_PERFORMED.getCode();

    /**
     * cid and lac are sanitized according to the cell type. An invalid mcc or mnc is replaced by
     * the min sentinel text. registrationStatus is stored as given.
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
     * Accepts a BSIC between 0 and 63 inclusive.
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

    int getCellIdentity() {
        return cellIdentity;
    }

    int getCpid() {
        return cpid;
    }

    int getNetworkType() {
        return networkType;
    }

    int getSignalQuality() {
        return signalQuality;
    }

    int getHsRating() {
        return hsRating;
    }

    int getEvdoSnr() {
        return evdoSnr;
    }

    int getEvdoRssi() {
        return evdoRssi;
    }

    int getTac() {
        return tac;
    }

    int getUarfcn() {
        return uarfcn;
    }

    int getEcNo() {
        return ecNo;
    }

    int getRxLev() {
        return rxLev;
    }

    int getArfcn() {
        return arfcn;
    }

    int getBitErrorRate() {
        return bitErrorRate;
    }

    int getRssiDbm() {
        return rssiDbm;
    }

    int getCpichRscp() {
        return cpichRscp;
    }

    int getCpichEcNo() {
        return cpichEcNo;
    }

    int getTxPower() {
        return txPower;
    }

    int getLteRssi() {
        return lteRssi;
    }

    int getRssnr() {return rssnr;}

    int getPathLossDb() {return pathLossDb;}

    int getCsiCqiTableIndex(){return csiCqiTableIndex;}

    String getCsiCqiReport(){return csiCqiReport;}

    void setRsrp(int rsrp) {
        // Integer.MAX_VALUE is the platform's "unavailable" value and becomes the min sentinel.
        // Any other value is kept without a range check. The same rule applies to rsrq,
        // cellIdentity and evdoRssi.
        this.rsrp = ((rsrp == Integer.MAX_VALUE) ? QosDefaults.getMinSentinel() : rsrp);
    }

    void setRsrq(int rsrq) {
        this.rsrq = ((rsrq == Integer.MAX_VALUE) ? QosDefaults.getMinSentinel() : rsrq);
    }

    void setBsic(int bsic) {
        this.bsic = (isValidBsic(bsic) ? bsic : QosDefaults.getMinSentinel());
    }

    void setPsc(int psc) {
        this.psc = (isValidPsc(psc) ? psc : QosDefaults.getMinSentinel());
    }

    void setCellIdentity(int cellIdentity) {

        this.cellIdentity = ((cellIdentity == Integer.MAX_VALUE) ? QosDefaults.getMinSentinel() : cellIdentity);
    }

    void setCpid(int cpid) {

        this.cpid = (isValidCpid(cpid) ? cpid : QosDefaults.getMinSentinel());
        //Return CPID in range 0-127
    }

    void setNetworkType(int networkType) {
        this.networkType = (SignalInfo.isValidNetworkType(networkType) ? networkType : QosDefaults.getMinSentinel());
    }

    void setSignalQuality(int signalQuality) {
        this.signalQuality = (SignalInfo.isValidSignalQuality(signalQuality) ? signalQuality : QosDefaults.getMinSentinel());
    }

    void setHsRating(int hsRating) {
        // Only ratings from 0 to 4 inclusive are kept.
        this.hsRating = ((hsRating >= 0 && hsRating <= 4) ? hsRating : QosDefaults.getMinSentinel());
    }

    void setEvdoSnr(int evdoSnr) {
        // Stored as given, with no sentinel substitution, not even for Integer.MAX_VALUE.
        this.evdoSnr = evdoSnr;
    }

    void setEvdoRssi(int evdoRssi) {
        this.evdoRssi = ((evdoRssi == Integer.MAX_VALUE) ? QosDefaults.getMinSentinel() : evdoRssi);
    }

    void setTac(int tac) {
        this.tac = (ConnectionInformation.isValidGsmBer((tac)) ? tac : QosDefaults.getMinSentinel());
    }

    void setUarfcn(int uarfcn) {
        this.uarfcn = (SignalInfo.isValidUarfcn(uarfcn) ? uarfcn : QosDefaults.getMinSentinel());
    }

    void setEcNo(int ecNo) {
        this.ecNo = (SignalInfo.isValidEcNo(ecNo) ? ecNo : QosDefaults.getMinSentinel());
    }

    void setRxLev(int rxLev) {
        this.rxLev = (SignalInfo.isValidRxLev(rxLev) ? rxLev : QosDefaults.getMinSentinel());
    }

    void setArfcn(int arfcn) {
        this.arfcn = (SignalInfo.isValidSignalLevel(arfcn) ? arfcn : QosDefaults.getMinSentinel());
    }

    void setBitErrorRate(int bitErrorRate) {
        this.bitErrorRate = (SignalInfo.isValidQualityLevel(bitErrorRate) ? bitErrorRate : QosDefaults.getMinSentinel());
    }

    void setRssiDbm(int rssiDbm) {
        // On hardware whose name contains "exynos", case-insensitively, the input is ignored and
        // the min sentinel is always stored.
        if (!Build.HARDWARE.toLowerCase().contains("exynos")) {
            this.rssiDbm = (SignalInfo.isValidRssiDbm(rssiDbm) ? rssiDbm : QosDefaults.getMinSentinel());
        }else{
            this.rssiDbm  = QosDefaults.getMinSentinel();
        }
    }

    void setCpichRscp(int cpichRscp) {
        this.cpichRscp = (SignalInfo.isValidSignalLevel(cpichRscp) ? cpichRscp : QosDefaults.getMinSentinel());
    }

    void setCpichEcNo(int cpichEcNo) {
        this.cpichEcNo = (SignalInfo.isValidQualityLevel(cpichEcNo) ? cpichEcNo : QosDefaults.getMinSentinel());
    }

    void setTxPower(int txPower) {
        this.txPower = (SignalInfo.isValidTxPower(txPower) ? txPower : QosDefaults.getMinSentinel());
    }

    void setLteRssi(int lteRssi) {
        this.lteRssi = (SignalInfo.isValidSignalLevel(lteRssi) ? lteRssi : QosDefaults.getMinSentinel());
    }

    void setRssnr(int rssnr) {
        this.rssnr = (SignalInfo.isValidRssnr(rssnr) ? rssnr : QosDefaults.getMinSentinel());
    }

    void setPathLossDb(int pathLossDb) {
        this.pathLossDb = (SignalInfo.isValidPathLoss(pathLossDb) ? pathLossDb : QosDefaults.getMinSentinel());
    }

    String getCellBands() {
        return cellBands;
    }

    void setCellBands(int[] cellBands) {
        this.cellBands = UtilityFunctions.intArrayToString(cellBands);
    }

    String getPlmnList() {
        return plmnList;
    }

    void setPlmnList(Set<String> plmnList) {
        this.plmnList = UtilityFunctions.setToString(plmnList);
    }

    int getHsdpaCqi() {
        return hsdpaCqi;
    }

    void setHsdpaCqi(int hsdpaCqi) {
        this.hsdpaCqi = (SignalInfo.isValidHsdpaCqi(hsdpaCqi) ? hsdpaCqi : QosDefaults.getMinSentinel());
    }

    int getCsgIdentity() {
        return csgIdentity;
    }

    void setCsgIdentity(int csgIdentity) {
        // Accepts 0 to 134217727, which is 2^27 - 1, so only 27-bit identities are kept.
        if (csgIdentity >= 0 && csgIdentity <= 134217727) {
            this.csgIdentity = csgIdentity;
        } else {
            this.csgIdentity = QosDefaults.getMinSentinel();
        }
    }

    int getCsgRestriction() {
        return csgRestriction;
    }

    /**
     * After any call the value is either restricted or not restricted. "Not performed" remains
     * only if this is never called.
     */
    void setCsgRestriction(boolean csgRestricted) {
        int csgRestriction;
        if (csgRestricted)
        {
            csgRestriction = NetworkTypes.CsgState.CSG_RESTRICTED.getCode();
        }
        else
        {
            csgRestriction = NetworkTypes.CsgState.CSG_NOT_RESTRICTED.getCode();
        }
        this.csgRestriction = csgRestriction;
    }

    String getCsgHnbName() {
        return csgHnbName;
    }

    void setCsgHnbName(String csgHnbName) {
        // Null or empty names store the min sentinel text, which differs from the half-min
        // sentinel text that an unset name holds.
        if(csgHnbName == null || csgHnbName.length() == 0)
        {
            this.csgHnbName = QosDefaults.getMinSentinelText();
        }
        else
        {
            this.csgHnbName = csgHnbName;
        }
    }

    int getCqiTableIndex() {
        return cqiTableIndex;
    }

    void setCqiTableIndex(int cqiTableIndex) {
        this.cqiTableIndex = UtilityFunctions.replaceMaxIntWithError(cqiTableIndex);
    }

    void setCsiCqiTableIndex(int csiCqiTableIndex){
        this.csiCqiTableIndex = UtilityFunctions.replaceMaxIntWithError(csiCqiTableIndex);
    }

    void setCsiCqiReport(String csiCqiReport){
        // Stored as given, including null, unlike csgHnbName.
        this.csiCqiReport = csiCqiReport;
    }

    int getCellConnectionStatus() {
        return cellConnectionStatus;
    }

    void setCellConnectionStatus(int cellConnectionStatus) {
        // Stored without validation.
        this.cellConnectionStatus = cellConnectionStatus;
    }
}
