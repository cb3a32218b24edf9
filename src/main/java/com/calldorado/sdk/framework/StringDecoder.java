package com.calldorado.sdk.framework;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * decode() is applied to the hidden constants of the code; it hands its argument back as given.
 * The protocol values (key-check salt and signature, config expiry timestamp) are base64 and are
 * decoded for real.
 */
/*package*/ final class StringDecoder {

    private StringDecoder() {
    }

    static String decode(String value) {
        return value;
    }

    static String decodeTimestamp(String encoded) {
        return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8).trim();
    }

    static byte[] decodeSalt(String encoded) {
        return Base64.decode(encoded, Base64.DEFAULT);
    }

    static byte[] decodeSignature(String encoded) {
        return Base64.decode(encoded, Base64.DEFAULT);
    }
}
