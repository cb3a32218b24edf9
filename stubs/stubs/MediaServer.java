package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the outside hosts of the video test (com.calldorado.sdk.framework): the video page
 * host, the link-resolver service and the media servers. HTTPS only, on 127.0.0.1 only, with a
 * self-signed certificate for 127.0.0.1 that keytool makes at start; {@link #trustForRun()} makes
 * this JVM's HttpsURLConnection trust it (ExoPlayer's HTTP source uses it too).
 * - GET of a page registered with {@link #page}: its HTML;
 * - POST /v1/{testNo}/{id}: reads the multipart form, looks up the page of its "videoTestLink"
 *   field and answers {"url": the media that page stands for}, or 404 for an unknown page;
 * - GET of any other path: the file under the media folder, honouring "Range: bytes=a-b" (206).
 * {@link #makeMedia} makes the placeholder media with ffmpeg: v.mp4, dash/m.mpd with its
 * segments and hls/i.m3u8 (a multivariant playlist naming its one variant's resolution) with its
 * media playlist and segments, two seconds of one colour each.
 */
public class MediaServer {
    private static final String PASS = "changeit";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Pattern FIELD = Pattern.compile(
            "name=\"([^\"]+)\"[^\\r\\n]*\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n([^\\r\\n]*)\\r\\n");

    private final HttpsServer server;
    private final SSLContext sslContext;
    private final File mediaDir;
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private final Map<String, String> pageMedia = new ConcurrentHashMap<>();
    private volatile Map<String, String> lastForm = new ConcurrentHashMap<>();

    public MediaServer(File mediaDir) throws Exception {
        this.mediaDir = mediaDir;
        File store = File.createTempFile("media-server", ".p12");
        store.delete();
        run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "media", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASS, "-keypass", PASS);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASS.toCharArray());
        }
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS.toCharArray());
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        Certificate certificate = keys.getCertificate("media");
        trust.setCertificateEntry("media", certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Makes this JVM's HttpsURLConnection trust (only) this server's certificate. */
    public void trustForRun() {
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    /** https://127.0.0.1:PORT/ (with the trailing slash the resolver URL needs). */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Serves html at path; the resolver service answers mediaUrl for this page. */
    public void page(String path, String html, String mediaUrl) {
        pages.put(path, html);
        pageMedia.put(url() + path.substring(1), mediaUrl);
    }

    /** The form fields of the last resolver POST. */
    public Map<String, String> lastForm() {
        return lastForm;
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes the placeholder media in dir with ffmpeg, unless v.mp4 is there already. */
    public static void makeMedia(File dir) throws Exception {
        if (new File(dir, "v.mp4").isFile()) {
            return;
        }
        new File(dir, "dash").mkdirs();
        new File(dir, "hls").mkdirs();
        String[] video = {"-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "10"};
        ffmpeg(dir, "blue", video, "-movflags", "+faststart", "v.mp4");
        ffmpeg(dir, "green", video, "-f", "dash", "-seg_duration", "1", "-use_timeline", "0",
                "-media_seg_name", "chunk-$RepresentationID$-$Number$.m4s", "dash/m.mpd");
        ffmpeg(dir, "red", video, "-b:v", "50k", "-f", "hls", "-hls_time", "1", "-hls_playlist_type", "vod",
                "-master_pl_name", "i.m3u8", "-var_stream_map", "v:0", "-hls_segment_filename", "hls/v%v_%d.ts", "hls/v%v.m3u8");
    }

    private static void ffmpeg(File dir, String colour, String[] video, String... output) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
                "-i", "color=c=" + colour + ":s=160x120:d=2:r=10", "-an"));
        command.addAll(Arrays.asList(video));
        command.addAll(Arrays.asList(output));
        if (new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor() != 0) {
            throw new IOException("ffmpeg failed for " + output[output.length - 1]);
        }
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] out = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException(new String(out, StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/v1/")) {
                resolve(exchange);
            } else if (pages.containsKey(path)) {
                send(exchange, 200, "text/html", pages.get(path).getBytes(StandardCharsets.UTF_8));
            } else {
                file(exchange, new File(mediaDir, path));
            }
        } finally {
            exchange.close();
        }
    }

    private void resolve(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        Map<String, String> form = new ConcurrentHashMap<>();
        Matcher m = FIELD.matcher(body.toString(StandardCharsets.ISO_8859_1.name()));
        while (m.find()) {
            form.put(m.group(1), m.group(2));
        }
        lastForm = form;
        String media = pageMedia.get(form.getOrDefault("videoTestLink", ""));
        if (media == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "application/json",
                    ("{\"url\":\"" + media + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void file(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(mediaDir.getCanonicalPath())) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.matches()) {
            if (m.group(1).isEmpty()) {
                start = Math.max(0, length - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) {
                    end = Math.min(end, Long.parseLong(m.group(2)));
                }
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(code, end - start + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[16384];
            long left = end - start + 1;
            int read;
            while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".mpd")) return "application/dash+xml";
        if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (name.endsWith(".ts")) return "video/mp2t";
        return "video/mp4";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    /** Serves the media folder given (default target/media, made with ffmpeg) until stopped. */
    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "target/media");
        dir.mkdirs();
        makeMedia(dir);
        MediaServer server = new MediaServer(dir);
        System.out.println("Media stand-in on " + server.url());
    }
}
