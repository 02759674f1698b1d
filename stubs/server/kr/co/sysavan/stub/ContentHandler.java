package kr.co.sysavan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Stand-in for the content file server (SSGameContentProxy downloads): /content/<name> serves
 * stubs/content/<name>; /content/stream/<n> sends n bytes slowly (8 KB every 50 ms), as a large
 * file on a slow network arrives.
 */
final class ContentHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/content/".length());
        if (name.startsWith("stream/")) {
            long size = Long.parseLong(name.substring("stream/".length()).replaceAll("\\D.*", ""));
            exchange.sendResponseHeaders(200, size);
            byte[] chunk = new byte[8192];
            try (OutputStream out = exchange.getResponseBody()) {
                for (long sent = 0; sent < size; sent += chunk.length) {
                    out.write(chunk, 0, (int) Math.min(chunk.length, size - sent));
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
            return;
        }
        File file = new File("stubs/content", name);
        if (!file.isFile() || name.contains("..")) {
            StubServer.send(exchange, 404, "{}");
        } else {
            StubServer.send(exchange, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
        }
    }
}
