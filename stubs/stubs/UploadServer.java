package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the upload and report servers of the QoS framework (com.calldorado.sdk.framework),
 * serving on 127.0.0.1 only. It takes any POST:
 * - multipart/form-data, as Uploader.uploadFile sends the log zip and the database export zip
 *   (file part "payload", text fields "deployment", "deviceid", "sdkReportingName", "hash");
 * - application/json, as DataSender and ConnDetailsReporter send their reports.
 * Each request is kept (path, query, Authorization header, text fields, file parts, JSON body) and,
 * when a folder is given, each file part is also written there under its file name. Every POST is
 * answered 200, which the senders read as success; other methods get 405.
 * Start: {@code java stubs/stubs/UploadServer.java [port] [folder]} (default 8096); tests use
 * new UploadServer(0, null) in-process. Point the framework at it through the "tut" configuration
 * keys tutExportLogServerUrl, tutLogDefaultLoggingUrl and tutConnectionChangeReportingUrl.
 */
public class UploadServer {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern DISPOSITION = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");

    /** One request as received. */
    public static class Received {
        public final String path;
        public final String query;
        public final String authorization;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public String json;

        Received(String path, String query, String authorization) {
            this.path = path;
            this.query = query;
            this.authorization = authorization;
        }
    }

    private final HttpServer http;
    private final File folder;
    private final List<Received> received = new ArrayList<>();

    public UploadServer(int port, File folder) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(405, -1);
            ex.close();
            return;
        }
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        Received r = new Received(ex.getRequestURI().getPath(), ex.getRequestURI().getQuery(),
                ex.getRequestHeaders().getFirst("Authorization"));
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher m = type == null ? null : BOUNDARY.matcher(type);
        if (type != null && type.startsWith("multipart/form-data") && m.find()) {
            readParts(body, m.group(1), r);
        } else {
            r.json = new String(body, StandardCharsets.UTF_8);
        }
        synchronized (received) {
            received.add(r);
            received.notifyAll();
        }
        byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Splits the body at "--boundary" lines; each part is its headers, a blank line, its content. */
    private void readParts(byte[] body, String boundary, Received r) throws IOException {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                return; // closing delimiter
            }
            partStart += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                return;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            int contentStart = headersEnd + 4;
            int contentEnd = next - 2; // CRLF before the next delimiter
            byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
            System.arraycopy(body, contentStart, content, 0, content.length);
            Matcher d = DISPOSITION.matcher(headers);
            if (d.find()) {
                if (d.group(2) != null) {
                    r.files.put(d.group(2), content);
                    if (folder != null) {
                        try (OutputStream out = new FileOutputStream(new File(folder, new File(d.group(2)).getName()))) {
                            out.write(content);
                        }
                    }
                } else {
                    r.fields.put(d.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** Everything received so far, oldest first. */
    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits up to timeoutMs until at least count requests have arrived; returns what has. */
    public List<Received> await(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (received.size() < count && System.currentTimeMillis() < end) {
                received.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(received);
        }
    }

    /** Base URL, e.g. "http://127.0.0.1:8096". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File folder = args.length > 1 ? new File(args[1]) : null;
        if (folder != null) {
            folder.mkdirs();
        }
        UploadServer s = new UploadServer(args.length > 0 ? Integer.parseInt(args[0]) : 8096, folder);
        System.out.println("Upload server: " + s.url() + (folder != null ? ", files into " + folder : ""));
    }
}
