package com.calldorado.sdk.framework;

import android.content.Context;

/**
 * Stand-in for the vendor (org.codeaurora) NR extension that NrStateTracker reads on Android 9
 * devices which have it. No such vendor service exists off the device, so getInstance finds none
 * and gives null, as on a device without it; the getters report "not performed".
 */
final class TelephonyHelper {

    /** QosDefaults' half-min sentinel: a value not read. */
    private static final int NOT_READ = -16384;

    private TelephonyHelper() {
    }

    static TelephonyHelper getInstance(Context context) {
        return null;
    }

    NetworkTypes.ConnectionState getNrStateFromListener() {
        return NetworkTypes.ConnectionState.NOT_PERFORMED;
    }

    int[] getCellBandwidthsInfo() {
        return new int[]{NOT_READ, NOT_READ};
    }

    NetworkTypes.EndcStatus getEndcStatusInfo() {
        return NetworkTypes.EndcStatus.NOT_PERFORMED;
    }
}
