/*
 * Static helpers that decode bytes as UTF-8 text and read at most a given number of bytes from a
 * stream into an array.
 */
package com.calldorado.sdk.framework;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class ByteProcessing {
    private static final String TAG = "TUStandardByteProcessing";
    private static final int bufferSize = BufferConstants.BUFFER_SIZE;

    private ByteProcessing() {
    }

    protected static String bytesToString(byte[] bytes) {
        // Null or empty input yields an empty string. A decoding failure is logged as a warning
        // and returns the sentinel text from QosDefaults instead of throwing.
        if (bytes == null || bytes.length == 0) {
            return "";
        } else {
            try {
                return new String(bytes, "UTF-8");
            } catch (Exception e) {
                LogManager.log(LogLevel.WARNING.code, TAG, e.getMessage(), e);
                return QosDefaults.getMinSentinelText();
            }
        }
    }

    // A maxBytesToRead of -1 reads until the end of the stream.
    protected static byte[] readBytes(InputStream inputStream, int maxBytesToRead) throws IOException {
        if (maxBytesToRead == 0) {
            return new byte[0];
        } else {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(bufferSize);
            int byteCounter = 0;

            int data;
            while ((data = inputStream.read()) != -1) {
                // The counter is checked before each write. With a limit of 3, the bytes at counts
                // 0, 1 and 2 are kept and the loop stops at count 3. Any negative limit other than
                // -1 stops at count 0 and yields an empty array.
                if (maxBytesToRead != -1 && byteCounter++ >= maxBytesToRead) {
                    break;
                }
                byteBuffer.write((byte) data);
            }

            return byteBuffer.toByteArray();
        }
    }
}
