package kr.co.sysavan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the patch server (Patcher): under /patch/ it serves the version file
 * ".../version.json" from stubs/patch/, the file list ".../list.json" ({"data": [{url, checksum}]}
 * with the MD5 of every file in stubs/patch/files/), and any file of stubs/patch/ by its path.
 */
final class PatchHandler implements HttpHandler {
    static final File FOLDER = new File("stubs/patch");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath().substring("/patch/".length());
        if (path.endsWith("/version.json")) {
            StubServer.send(exchange, 200, Files.readAllBytes(new File(FOLDER, "version.json").toPath()), "application/json");
        } else if (path.endsWith("/list.json")) {
            String host = exchange.getRequestHeaders().getFirst("X-Server-Host");
            String base = host != null ? "https://" + host : "http://" + exchange.getRequestHeaders().getFirst("Host");
            File[] files = new File(FOLDER, "files").listFiles();
            Arrays.sort(files);
            JSONArray data = new JSONArray();
            for (File f : files) {
                data.put(new JSONObject().put("url", base + "/patch/files/" + f.getName()).put("checksum", md5(Files.readAllBytes(f.toPath()))));
            }
            StubServer.send(exchange, 200, new JSONObject().put("data", data).toString());
        } else {
            File file = new File(FOLDER, path);
            if (!file.isFile() || path.contains("..")) {
                StubServer.send(exchange, 404, "{}");
            } else {
                StubServer.send(exchange, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
            }
        }
    }

    static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
