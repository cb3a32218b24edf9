// Stand-in for the NTP server the insight library's TimeServer asks (0.de.pool.ntp.org:123):
// an SNTP responder on 127.0.0.1 that answers each client request with this machine's clock.
package com.jalralin.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicInteger;

public class SntpResponder implements AutoCloseable {
    private static final long NTP_EPOCH_OFFSET_SECONDS = 2208988800L;

    private final DatagramSocket socket;
    private final AtomicInteger requests = new AtomicInteger();

    /** Port 0 picks a free port. */
    public SntpResponder(int port) throws SocketException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "sntp-responder");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Requests answered so far. */
    public int getRequestCount() {
        return requests.get();
    }

    /**
     * Server mode (4), the client's version, stratum 1, reference "LOCL"; the client's transmit
     * time goes back as the originate time, and receive and transmit are the time now.
     */
    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                long received = System.currentTimeMillis();
                if (request.getLength() < 48 || (buffer[0] & 7) != 3) {
                    continue;
                }
                byte[] reply = new byte[48];
                reply[0] = (byte) ((buffer[0] & 0x38) | 4);
                reply[1] = 1;
                reply[2] = buffer[2];
                reply[3] = (byte) -20;
                System.arraycopy("LOCL".getBytes("US-ASCII"), 0, reply, 12, 4);
                writeTimestamp(reply, 16, received);
                System.arraycopy(buffer, 40, reply, 24, 8);
                writeTimestamp(reply, 32, received);
                writeTimestamp(reply, 40, System.currentTimeMillis());
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                requests.incrementAndGet();
            } catch (IOException e) {
                // closed, or one bad packet: go on until closed
            }
        }
    }

    /** Seconds since 1900 and the fraction in 1/2^32 s, both big-endian. */
    static void writeTimestamp(byte[] packet, int offset, long unixMillis) {
        long seconds = unixMillis / 1000 + NTP_EPOCH_OFFSET_SECONDS;
        long fraction = (unixMillis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            packet[offset + i] = (byte) (seconds >>> (24 - 8 * i));
            packet[offset + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
