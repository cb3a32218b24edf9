package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the QoS framework's key servers (com.calldorado.sdk.framework), on 127.0.0.1 only:
 * registration (POST /register.php, form body registrationKey=... or apiKey=...&packageName=...),
 * the deployment-key check (GET /tokenCheck.php?deploymentKey=...) and the configuration lookup
 * (GET /configurations/lookup?token=...). It holds no key and cannot sign, so it ALWAYS refuses:
 * 400 when the request lacks the key parameter or the Authorization header, else 403. It keeps
 * the path of each request it received. Point the framework's registration and key-check URLs
 * at registrationUrl() / deploymentCheckUrl() (keys "tutRegistrationUrl" / "tutDeploymentCheckUrl"
 * of the stored "tut" configuration). Run alone with `java stubs/stubs/KeyServer.java [port]`.
 */
public class KeyServer {
    private final HttpServer server;
    private final List<String> received = new CopyOnWriteArrayList<>();

    public KeyServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/register.php", exchange -> refuse(exchange, "POST", "registrationKey", "apiKey"));
        server.createContext("/tokenCheck.php", exchange -> refuse(exchange, "GET", "deploymentKey"));
        server.createContext("/configurations/lookup", exchange -> refuse(exchange, "GET", "token"));
        server.start();
    }

    private void refuse(HttpExchange exchange, String method, String... keyNames) throws IOException {
        received.add(exchange.getRequestURI().getPath());
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        try (InputStream in = exchange.getRequestBody()) {
            params.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        boolean hasKey = false;
        for (String name : keyNames) {
            hasKey |= params.get(name) != null && !params.get(name).isEmpty();
        }
        int code;
        if (!method.equals(exchange.getRequestMethod())) {
            code = 405;
        } else if (!hasKey || exchange.getRequestHeaders().getFirst("Authorization") == null) {
            code = 400;
        } else {
            code = 403;
        }
        byte[] answer = (code == 403 ? "refused" : code == 405 ? "method not allowed" : "bad request").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) return params;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String registrationUrl() {
        return base() + "/register.php";
    }

    public String deploymentCheckUrl() {
        return base() + "/tokenCheck.php";
    }

    public String configLookupUrl() {
        return base() + "/configurations/lookup";
    }

    /** The paths requested so far, oldest first. */
    public List<String> received() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        KeyServer server = new KeyServer(args.length > 0 ? Integer.parseInt(args[0]) : 8096);
        System.out.println("Key server stand-in (always refuses) at " + server.base());
    }
}
