/*
 * Sends a single NTP request over UDP and keeps the server's receive time, converted to Unix
 * milliseconds, for getOffsetMillis to return. The same 48-byte buffer carries the request and the
 * reply, so the reply overwrites the request bytes before the timestamp is read.
 */
package com.jalralin.internal;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends one client-mode request to port 123 (or the configured port) and reads the server's receive timestamp as Unix
 * milliseconds.
 */
class NtpClient {
    private static final String LOG_TAG = "nt";

    private static final int RECEIVE_TIMESTAMP_OFFSET = 32;
    private static final int ORIGINATE_TIMESTAMP_OFFSET = 40;
    private static final int PACKET_LENGTH = 48;
    private static final int NTP_PORT = 123;
    private static final int VERSION_NUMBER = 3;
    private static final int MODE_CLIENT = 3;
    private static final long NTP_EPOCH_OFFSET_SECONDS = 2208988800L;

    /**
     * Despite its name, this holds the server's absolute time in Unix milliseconds; it is 0 until
     * the first success, and failed queries leave it unchanged.
     */
    private long offsetMillis;

    private final int port;

    /**
     * A port of 0 or below means the standard NTP port.
     */
    NtpClient(int port) {
        this.port = port > 0 ? port : NTP_PORT;
    }

    /**
     * Reads four bytes big-endian as an unsigned 32-bit value. A byte with its top bit set is
     * mapped to 128 plus its low seven bits to undo sign extension, so 0x80 00 00 01 gives
     * 2147483649.
     */
    private long readUnsignedInt(byte[] bytes, int i) {
        long b0 = bytes[i];
        long b1 = bytes[i+1];
        long b2 = bytes[i+2];
        long b3 = bytes[i+3];

        if ((bytes[i] & 128) == 128) {
            b0 = 128 + (bytes[i] & 127);
        }
        if ((bytes[i+1] & 128) == 128) {
            b1 = 128 + (bytes[i+1] & 127);
        }
        if ((bytes[i+2] & 128) == 128) {
            b2 = 128 + (bytes[i+2] & 127);
        }
        if ((bytes[i+3] & 128) == 128) {
            b3 = 128 + (bytes[i+3] & 127);
        }

        return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
    }

    /**
     * The seconds count from 1900, so subtracting the epoch offset turns them into Unix seconds;
     * the 32-bit fraction is scaled to milliseconds, so a fraction of 0x80000000 adds 500 ms.
     */
    private long readTimestampMillis(byte[] bytes, int index) {
        long seconds = readUnsignedInt(bytes, index);
        long fraction = readUnsignedInt(bytes, index + 4);
        return ((seconds - NTP_EPOCH_OFFSET_SECONDS) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    private void clearBytes(byte[] bytes, int offset) {
        for(int i=offset; i<offset+8; i++) bytes[i] = 0;
    }

    /**
     * Returns true only after a reply arrives and is parsed. Any failure, such as an unresolved
     * host or no reply within timeout milliseconds, is logged and returns false.
     */
    public boolean queryServer(String ntpServer, int timeout) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);

            InetAddress ipAddr = InetAddress.getByName(ntpServer);

            byte[] buffer = new byte[PACKET_LENGTH];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, ipAddr, port);

            // version number: 3 bits, mode: client: 3 bits
            buffer[0] = (VERSION_NUMBER << 3 | MODE_CLIENT);

            clearBytes(buffer, ORIGINATE_TIMESTAMP_OFFSET);

            socket.send(request);
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            socket.close();

            offsetMillis = readTimestampMillis(buffer, RECEIVE_TIMESTAMP_OFFSET);

            return true;

        } catch (Exception ex) {
            Log.d(LOG_TAG, "request time failed: " + ex);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return false;
    }

    public long getOffsetMillis() {
        return offsetMillis;
    }
}
