package com.calldorado.sdk.framework;

/**
 * The Wi-Fi manager could not be reached or its scan results read.
 */
/*package*/ class ScanException extends Exception {
    ScanException(String message) {
        super(message);
    }
}
