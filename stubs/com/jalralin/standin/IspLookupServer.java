// Stand-in for the ISP lookup service behind the insight library's IspInfoHelper: an HTTP
// server on 127.0.0.1 that answers GET /lookup[?ip=A] with JSON {"ip", "isp"} for the asked
// address (or the asking one), naming the kind of network the address belongs to.
package com.jalralin.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class IspLookupServer implements AutoCloseable {
    private final HttpServer server;

    /** Port 0 picks a free port. */
    public IspLookupServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/lookup", this::lookup);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/lookup";
    }

    private void lookup(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        InetAddress address = query != null && query.startsWith("ip=")
                ? InetAddress.getByName(query.substring(3))
                : exchange.getRemoteAddress().getAddress();
        String json = "{\"ip\":\"" + address.getHostAddress() + "\",\"isp\":\"" + networkOf(address) + "\"}";
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String networkOf(InetAddress address) {
        if (address.isLoopbackAddress()) {
            return "Loopback";
        }
        if (address.isSiteLocalAddress() || address.isLinkLocalAddress()) {
            return "Private network";
        }
        return "Public network";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
