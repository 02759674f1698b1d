package kr.co.sysavan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers the app talks to (membership, product, patch, game, web-log and content
 * servers, none of which is in this repo): one HTTP server on this machine. Each server's routes
 * live in a handler class of their own, registered in start(). start() sets the setting
 * "sysavan.server" that the app's HTTP clients read, so their requests come here.
 */
public final class StubServer {
    private static HttpServer server;
    private static String baseUrl;
    private static volatile boolean down;

    private StubServer() {
    }

    public static synchronized String start() {
        if (baseUrl == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // routes: one line a server
            MembershipRoutes.register();
            ProductRoutes.register();
            route("/patch/", new PatchHandler());
            route("/game/", new GameHandler());
            route("/content/", new ContentHandler());
            WebLogRoutes.register();
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        System.setProperty("sysavan.server", baseUrl);
        return baseUrl;
    }

    /** While down, every route answers 503. */
    public static void setDown(boolean isDown) {
        down = isDown;
    }

    static void route(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            try {
                if (down) {
                    send(exchange, 503, "down");
                } else {
                    handler.handle(exchange);
                }
            } catch (RuntimeException e) {
                send(exchange, 500, String.valueOf(e));
            }
        });
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Query or form parameters, decoded. */
    static Map<String, String> params(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static void send(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, text.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    static void send(HttpExchange exchange, int code, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
