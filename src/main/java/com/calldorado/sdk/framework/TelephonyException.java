package com.calldorado.sdk.framework;

/**
 * The telephony service could not be reached or read.
 */
/*package*/ class TelephonyException extends Exception {
    TelephonyException(String message) {
        super(message);
    }
}
