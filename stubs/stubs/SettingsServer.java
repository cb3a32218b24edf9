package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the settings server that app.ads.SettingsSender posts the user's settings to. It
 * serves on 127.0.0.1 only, at /settings, keeps each JSON body it receives and answers 200.
 */
public class SettingsServer {
    private final HttpServer server;
    private final List<String> received = new CopyOnWriteArrayList<>();

    public SettingsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/settings", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                if ("POST".equals(exchange.getRequestMethod())) {
                    received.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            byte[] answer = "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 200 : 405, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** The URL to configure as the settings server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/settings";
    }

    /** The bodies received so far, oldest first. */
    public List<String> received() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }
}
