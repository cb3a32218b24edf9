/*
 * Holds one secondary cell's identity and status as cleaned values. Setters run raw input through
 * CellTower and UtilityFunctions helpers, and getters read it back as stored. The object starts
 * with one of two sets of placeholder values: one from the field initializers, the other from
 * createDefault.
 */
package com.calldorado.sdk.framework;

import java.util.Set;

public class SecondaryCellData {

    /**
     * Builds an instance that uses the min-sentinel values, ERROR and UNKNOWN instead of the
     * initializers' half-min-sentinel values and NOT_PERFORMED. This lets a reader tell a cell
     * reported with defaults from one built with new and never set, at least by its status and
     * type.
     */
    static SecondaryCellData createDefault() {
        SecondaryCellData secondaryCellData = new SecondaryCellData();
        secondaryCellData.secondaryCellCid = QosDefaults.getMinSentinel();
        secondaryCellData.secondaryCellLac = QosDefaults.getMinSentinel();
        secondaryCellData.secondaryCellPci = QosDefaults.getMinSentinel();
        secondaryCellData.secondaryCellRfcn = QosDefaults.getMinSentinel();
        secondaryCellData.secondaryCellBands = QosDefaults.getEmptyArrayText();
        secondaryCellData.secondaryCellAdditionalPlmns = QosDefaults.getEmptyArrayText();
        secondaryCellData.secondaryCellConnectionStatus = NetworkTypes.ConnectionStatus.ERROR;
        secondaryCellData.secondaryCellType = NetworkTypes.NetworkClass.UNKNOWN;
        secondaryCellData.secondaryCellMcc = QosDefaults.getMinSentinelText();
        secondaryCellData.secondaryCellMnc = QosDefaults.getMinSentinelText();
        return secondaryCellData;
    }


    /**
     * Values a plain new instance keeps until a setter replaces them; createDefault overwrites
     * every one of them.
     */
    private long secondaryCellCid = QosDefaults.getHalfMinSentinel();
    private int secondaryCellLac = QosDefaults.getHalfMinSentinel();
    private int secondaryCellPci = QosDefaults.getHalfMinSentinel(); // Physical cell id
    private int secondaryCellRfcn = QosDefaults.getHalfMinSentinel();
    private String secondaryCellBands = QosDefaults.getEmptyArrayText();
    private String secondaryCellAdditionalPlmns = QosDefaults.getEmptyArrayText();
    private NetworkTypes.ConnectionStatus secondaryCellConnectionStatus = NetworkTypes.ConnectionStatus.NOT_PERFORMED;
    private NetworkTypes.NetworkClass secondaryCellType = NetworkTypes.NetworkClass.NOT_PERFORMED;
    private String secondaryCellMcc = QosDefaults.getHalfMinSentinelText();
    private String secondaryCellMnc = QosDefaults.getHalfMinSentinelText();


    // Getters
    long getSecondaryCellCid() {
        return secondaryCellCid;
    }

    int getSecondaryCellLac() {
        return secondaryCellLac;
    }

    int getSecondaryCellPci() {
        return secondaryCellPci;
    }

    int getSecondaryCellRfcn() {
        return secondaryCellRfcn;
    }

    String getSecondaryCellBands() {
        return secondaryCellBands;
    }

    String getSecondaryCellAdditionalPlmns() {
        return secondaryCellAdditionalPlmns;
    }

    NetworkTypes.ConnectionStatus getSecondaryCellConnectionStatus() {
        return secondaryCellConnectionStatus;
    }

    NetworkTypes.NetworkClass getSecondaryCellType() {
        return secondaryCellType;
    }

    String getSecondaryCellMcc() {
        return secondaryCellMcc;
    }

    String getSecondaryCellMnc() {
        return secondaryCellMnc;
    }

    // Setters

    void setSecondaryCellCid(long secondaryCellCID, NetworkTypes.NetworkClass networkClass) {
        // The CID and LAC are cleaned against the network class passed with them, so the same raw
        // number can be kept or replaced depending on that class.
        this.secondaryCellCid = CellTower.sanitizeCid(secondaryCellCID, networkClass);
    }

    void setSecondaryCellLac(int secondaryCellLAC, NetworkTypes.NetworkClass networkClass) {
        this.secondaryCellLac = CellTower.sanitizeLac(secondaryCellLAC, networkClass);
    }

    /**
     * PCI and RFCN go through the same integer cleaning, with no network class involved.
     */
    void setSecondaryCellPci(int secondaryCellPCI) {
        this.secondaryCellPci = UtilityFunctions.sanitizeInt(secondaryCellPCI);
    }

    void setSecondaryCellRfcn(int rfcn) {
        this.secondaryCellRfcn = UtilityFunctions.sanitizeInt(rfcn);
    }

    /**
     * Bands and additional PLMNs are kept as text, not as the array or set passed in, so the
     * getters hand back that text form.
     */
    void setSecondaryCellBands(int[] secondaryCellBands) {
        this.secondaryCellBands = UtilityFunctions.intArrayToString(secondaryCellBands);
    }

    void setSecondaryCellAdditionalPlmns(Set<String> secondaryCellAdditionalPLMNs) {
        this.secondaryCellAdditionalPlmns = UtilityFunctions.setToString(secondaryCellAdditionalPLMNs);
    }

    void setSecondaryCellConnectionStatus(NetworkTypes.ConnectionStatus secondaryCellConnectionStatus) {
        this.secondaryCellConnectionStatus = secondaryCellConnectionStatus;
    }

    void setSecondaryCellType(NetworkTypes.NetworkClass secondaryCellType) {
        this.secondaryCellType = secondaryCellType;
    }

    /**
     * Any MCC or MNC that CellTower rejects is stored as the min-sentinel text, so the getters
     * return either a value that passed the check or that sentinel.
     */
    void setSecondaryCellMcc(String mcc) {
        if (!CellTower.isValidMcc(mcc)) {
            mcc = QosDefaults.getMinSentinelText();
        }
        this.secondaryCellMcc = mcc;
    }

    void setSecondaryCellMnc(String mnc) {
        if (!CellTower.isValidMnc(mnc)) {
            mnc = QosDefaults.getMinSentinelText();
        }
        this.secondaryCellMnc = mnc;
    }
}
