package com.calldorado.sdk.framework;

import android.util.SparseArray;

/**
 * Network types, each with a representation number.
 */
enum NetworkType {

    /**
     * Representation numbers must stay unique; the static block rejects duplicates.
     */
    WIFI(0),
    WIFI_ROAMING(1),
    MOBILE(2),
    MOBILE_ROAMING(3),
    NONE(4),
    UNKNOWN(5),
    CALL_SERVICE_ONLY(6),
    CALL_SERVICE_ONLY_ROAMING(7),
    NO_SERVICE(8),
    ETHERNET(9);

    // Field specifying the representation number
    private final int repNumber;

    // Map used to store the ID of all the states based on the Representation Number.
    private static final SparseArray<NetworkType> BY_REP_NUMBER;

    static {
        // Get the array of all values of the enumeration.
        NetworkType[] values = values();

        // Create a sparse array sized for all values.
        BY_REP_NUMBER = new SparseArray<>(values.length);

        // A duplicate throws during class initialisation, so the first use of NetworkType fails
        // with an ExceptionInInitializerError.
        for (NetworkType value : values) {
            if(BY_REP_NUMBER.get(value.repNumber) != null){
                throw new RuntimeException(
                        "Duplicate representation number "
                                + value.repNumber
                                + " for "
                                + value.name()
                                + ", already assigned to "
                                + BY_REP_NUMBER.get(value.repNumber).name());
            }
            BY_REP_NUMBER.put(value.repNumber, value);
        }
    }

    NetworkType(int repNumber) {
        this.repNumber = repNumber;
    }

    /**
     * Returns null for a number no constant uses, such as 10.
     */
    protected static NetworkType fromRepNumber(int repNumber) {
        return BY_REP_NUMBER.get(repNumber);
    }

    protected int getRepNumber() {
        return repNumber;
    }
}
