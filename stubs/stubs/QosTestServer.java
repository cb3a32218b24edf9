package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the QoS test servers of the measurement framework (com.calldorado.sdk.framework),
 * serving on 127.0.0.1 only:
 * - UDP echo on port 10050 for the server-response (latency) test: every datagram goes back to its
 *   sender unchanged, so byte 0 (the packet number) matches;
 * - HTTP GET of a file of the requested size for the download test: the size is the number at the
 *   end of the path, with an optional KB/MB unit ("/download/testfile3MB" sends 3145728 bytes), or
 *   the "size" query parameter;
 * - HTTP PUT/POST for the upload test: reads the whole body and answers 200 with its byte count.
 * Start: {@code java stubs/stubs/QosTestServer.java [httpPort]} (default 8095); tests use new
 * QosTestServer(0) in-process.
 */
public class QosTestServer {
    public static final int UDP_PORT = 10050;
    private static final Pattern SIZE = Pattern.compile("(\\d+)(KB|MB)?$");

    private final HttpServer http;
    private final DatagramSocket udp;
    private volatile long lastUploadBytes = -1;

    public QosTestServer(int httpPort) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(new InetSocketAddress(lo, UDP_PORT));
        Thread echo = new Thread(this::echo, "qos-udp-echo");
        echo.setDaemon(true);
        echo.start();
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    private void echo() {
        byte[] buf = new byte[2048];
        while (!udp.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
                udp.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        if ("PUT".equals(method) || "POST".equals(method)) {
            long n = 0;
            byte[] buf = new byte[64 * 1024];
            try (InputStream in = ex.getRequestBody()) {
                for (int r; (r = in.read(buf)) > 0; ) n += r;
            }
            lastUploadBytes = n;
            byte[] answer = Long.toString(n).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
            return;
        }
        long size = requestedSize(ex.getRequestURI().getPath(), ex.getRequestURI().getQuery());
        if (!"GET".equals(method) || size < 0) {
            ex.sendResponseHeaders(!"GET".equals(method) ? 405 : 404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().add("X-Cache", "MISS");
        ex.sendResponseHeaders(200, size == 0 ? -1 : size);
        byte[] buf = new byte[64 * 1024];
        new Random().nextBytes(buf);
        try (OutputStream out = ex.getResponseBody()) {
            for (long left = size; left > 0; left -= buf.length) {
                out.write(buf, 0, (int) Math.min(buf.length, left));
            }
        }
    }

    static long requestedSize(String path, String query) {
        if (query != null) {
            for (String kv : query.split("&")) {
                if (kv.startsWith("size=")) return Long.parseLong(kv.substring(5));
            }
        }
        Matcher m = SIZE.matcher(path);
        if (!m.find()) return -1;
        long n = Long.parseLong(m.group(1));
        return "MB".equals(m.group(2)) ? n << 20 : "KB".equals(m.group(2)) ? n << 10 : n;
    }

    /** Base URL of the HTTP side, e.g. "http://127.0.0.1:8095". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Bytes of the last upload body read, or -1 before any upload. */
    public long lastUploadBytes() {
        return lastUploadBytes;
    }

    public void stop() {
        http.stop(0);
        udp.close();
    }

    public static void main(String[] args) throws IOException {
        QosTestServer s = new QosTestServer(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        System.out.println("QoS test server: UDP echo 127.0.0.1:" + UDP_PORT + ", HTTP " + s.url());
    }
}
