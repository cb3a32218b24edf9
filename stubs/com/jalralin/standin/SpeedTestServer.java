// Stand-in for the speed-test servers the insight library's SpeedTestEngine measures against:
// serves on 127.0.0.1 both the TCP protocol (first line PING: echo lines; DOWNLOAD: send until
// the client closes; UPLOAD: read until the client closes) and HTTP (GET /download?size=N sends
// N bytes; POST /upload reads the body and answers with its length) on one port.
package com.jalralin.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public class SpeedTestServer implements AutoCloseable {
    private final ServerSocket server;
    private final byte[] payload = new byte[64 * 1024];
    private final AtomicLong bytesSent = new AtomicLong();
    private final AtomicLong bytesReceived = new AtomicLong();

    /** Port 0 picks a free port. */
    public SpeedTestServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Random().nextBytes(payload);
        Thread thread = new Thread(this::accept, "speedtest-server");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public long getBytesSent() {
        return bytesSent.get();
    }

    public long getBytesReceived() {
        return bytesReceived.get();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread thread = new Thread(() -> serve(socket), "speedtest-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String line = readLine(in);
            if (line == null) {
                return;
            }
            if (line.equals("PING")) {
                for (String ping; (ping = readLine(in)) != null; ) {
                    out.write((ping + "\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            } else if (line.equals("DOWNLOAD")) {
                while (true) {
                    out.write(payload);
                    bytesSent.addAndGet(payload.length);
                }
            } else if (line.equals("UPLOAD")) {
                sink(in, Long.MAX_VALUE);
            } else if (line.startsWith("GET /download?size=")) {
                long size = Long.parseLong(line.substring(19, line.indexOf(' ', 19)));
                skipHeaders(in);
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + size
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                for (long left = size; left > 0; left -= payload.length) {
                    int n = (int) Math.min(payload.length, left);
                    out.write(payload, 0, n);
                    bytesSent.addAndGet(n);
                }
            } else if (line.startsWith("POST /upload ")) {
                long length = skipHeaders(in);
                long got = sink(in, length);
                byte[] body = ("received " + got + "\n").getBytes(StandardCharsets.US_ASCII);
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
            } else {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private long sink(InputStream in, long limit) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long got = 0;
        for (int n; got < limit && (n = in.read(buffer, 0, (int) Math.min(buffer.length, limit - got))) > 0; ) {
            got += n;
            bytesReceived.addAndGet(n);
        }
        return got;
    }

    /** Reads the header lines up to the blank one; gives the Content-Length, or 0. */
    private static long skipHeaders(InputStream in) throws IOException {
        long length = 0;
        for (String header; (header = readLine(in)) != null && !header.isEmpty(); ) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Long.parseLong(header.substring(15).trim());
            }
        }
        return length;
    }

    /** One line without its CR LF or LF; null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                return line.size() == 0 ? null : line.toString("US-ASCII");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("US-ASCII");
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
