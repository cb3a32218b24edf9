package com.calldorado.sdk.framework;

/**
 * Thrown to the host app when the SDK cannot be started, stopped or registered as asked.
 */
public class TUException extends Exception {
    public TUException(String message) {
        super(message);
    }
}
