/*
 * Turns a file into hex digest strings. crc32Hex reads the file into CRC32 text, which is either
 * hashed alone or placed between a deployment key and a device id. The UTF-8 bytes then go through
 * shuffleBits and finally sha256Hex. No state is shared beyond the log tag, and file lookup or
 * read failures fall back to the checksum text "0" instead of throwing.
 */
package com.calldorado.sdk.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.zip.CRC32;

class FileHasher {
    private static final String hashFileContent = "HashFactory";

    static String hashWithKeyAndDevId(File file, String DeploymentKey, String DevID) {
        String result = null;
        result = crc32Hex(file);
        String a = DeploymentKey + result + DevID;
        // The CRC text sits between key and id; for example key "K", CRC "00001a2b" and id "D"
        // give "K00001a2bD" before shuffling. Lowercasing happens only here, so hashFileChecksum
        // returns uppercase hex.
        result = sha256Hex(shuffleBits(a.getBytes(Charset.forName("UTF-8"))));
        if (result != null) {
            result = result.toLowerCase();
        }
        return result;
    }
    static String hashFileChecksum(File file) {
        String result = crc32Hex(file);
        return sha256Hex(shuffleBits(result.getBytes(Charset.forName("UTF-8"))));
    }

    static String sha256Hex(byte[] value2Hash) {
        String result = null;
        try {
            final MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
            final byte[] sha256Bytes = sha256Digest.digest(value2Hash);
            final StringBuilder stringBuilder = new StringBuilder(sha256Bytes.length * 2);
            for (final byte sha256Byte : sha256Bytes) {
                // Each byte yields two uppercase hex digits, so the 32-byte SHA-256 digest gives
                // 64 characters; any exception leaves the result null.
                stringBuilder.append(String.format("%02X", sha256Byte));
            }
            result = stringBuilder.toString();
        } catch (final Exception e) {
            // Don't care if some kind of ex. gets thrown, then we just return null
            LogManager.log(LogLevel.WARNING.code, hashFileContent, "Error in hashAString()", e);
        }
        return result;
    }

    private static String crc32Hex(File file) {
        String returnString = "0";
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            try {
                CRC32 crc = new CRC32();

                // The file is fed to CRC32 in 64 KiB chunks, counting only bytesRead bytes of
                // each. %08x pads to eight lowercase digits, e.g. 0x1a2b becomes "00001a2b", and
                // an empty file gives "00000000".
                byte[] buffer = new byte[65536];
                int bytesRead;
                while((bytesRead = inputStream.read(buffer)) != -1) {
                    crc.update(buffer, 0, bytesRead);
                }

                returnString = String.format("%08x", crc.getValue());
            } catch (Exception e) {
                // Read errors are only printed; the checksum stays "0"
                e.printStackTrace();
            }

        } catch (FileNotFoundException fne) {
            LogManager.log(LogLevel.WARNING.code, hashFileContent, "Error find file: " + file.getPath() , fne);
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, hashFileContent, "Exception while accessing file: " + file.getPath(), e);
        } finally {
            UtilityFunctions.closeQuietly(inputStream);
        }
        return returnString;
    }


    private static byte[] shuffleBits(byte[] bitsToShuffle) {
        if (bitsToShuffle.length == 0) {
            // Empty input yields one zero byte instead of an empty array.
            return new byte[1];
        }

        byte[] shuffledBytes = new byte[bitsToShuffle.length];
        for (int i = 0; i < bitsToShuffle.length; i++) {
            // Each byte is rotated by its own index and then bitwise inverted; from index 8 on the
            // shift wraps, so index 10 uses shift 2.
            shuffledBytes[i] = (byte)~rotateByte(bitsToShuffle[i], i);
        }
        return shuffledBytes;
    }

    static byte rotateByte(byte inputChar, int shift) {
        int byteSize = 8;

        if (shift >= byteSize || shift <= byteSize * -1) {
            // Only shifts of 8 or more, or -8 or less, are reduced modulo 8; smaller values pass
            // through unchanged.
            shift %= byteSize;
        }

        return (byte)(inputChar >> shift | (inputChar << (byteSize - shift)));
    }
}
