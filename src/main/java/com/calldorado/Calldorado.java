package com.calldorado;

/** The SDK's public entry point for the host app. */
public class Calldorado {

    /** Handed to the phone-number provider, which calls it when the phone number is ready. */
    public interface OnPhoneReadyCallback {
    }
}
