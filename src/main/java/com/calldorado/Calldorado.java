package com.calldorado;

import android.content.Context;

/** The SDK's public entry point for the host app. */
public class Calldorado {

    /** Starts the SDK: the third-party libraries start or stop as the server flags and the accepted conditions say. */
    public static void start(Context context) {
        CalldoradoApplication.getInstance(context).getThirdPartyLibraries()
                .runThirdPartyLibraries(context.getApplicationContext(), "Calldorado.start");
    }

    /** Handed to the phone-number provider, which calls it when the phone number is ready. */
    public interface OnPhoneReadyCallback {
    }
}
