/*
 * Hashes a referrer, app package and salt with SHA-256 into uppercase hex, returning a sentinel
 * text on any failure, and formats random numbers as hex.
 */
package com.calldorado.sdk.framework;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

class Hashing {
    private static final String TAG = "TUEncryption";

    static String sha256Hash(String referrer, String salt, String appPackage) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The input is concatenated as referrer, package, salt, which is not the parameter
            // order.
            byte[] byteHash = digest.digest((referrer + appPackage + salt).getBytes(Charset.forName("UTF-8")));

            StringBuilder hashedString = new StringBuilder(2 * byteHash.length);
            for (byte h : byteHash) {
                // Negative bytes format unsigned, so -1 gives "FF" and the 32-byte digest yields
                // 64 characters.
                hashedString.append(String.format("%02X", h));
            }

            String hexString = hashedString.toString();
            LogManager.log(LogLevel.DEBUG.code, TAG, "hash (" + hexString.length() + "): " + hexString, null);

            return hexString;

        } catch (Exception ex) {
            LogManager.log(LogLevel.ERROR.code, TAG, "Error creating device ID:" + ex.getMessage(), ex);
            return QosDefaults.getMinSentinelText();
        }
    }

    protected static String randomHex(int bitsLength, SecureRandom generator) {
        // The value is pad to at least 16 hex digits, so 64 random bits always give exactly 16 and
        // larger lengths give more.
        return String.format("%016X", new BigInteger(bitsLength, generator));
    }
}
