package kr.co.sysavan.ssmovieplayer.server;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import kr.co.sysavan.android_npk2.NpkLoader;
import kr.co.sysavan.android_npk2.NpkReader;

/**
 * A small HTTP server on this device's loopback address that hands MediaPlayer the movie and the
 * downloader the still image: entries of NPK packages (/npk/ENTRY?file=PACKAGE[&open=a,b,c,d]) and
 * assets or files (/asset/PATH; a path not among the assets is a file under basePath). It answers
 * GET and HEAD, whole or as one byte range (Range: bytes=...), one request a connection.
 */
public final class MovieServer {
    public static final ServerPathBuilder Companion = new ServerPathBuilder();
    /**
     * Created once, when the class loads.
     */
    private static final MovieServer server = new MovieServer();
    /** The folder that relative file paths are read under. */
    public static String basePath = "/";

    /**
     * running is set before the socket exists, so isRunning can be true while isReady is still
     * false; both fields are volatile because server threads read them.
     */
    private volatile boolean running;
    private volatile ServerSocket socket;
    private Context context;
    /**
     * Starts as the static basePath of class-load time and is replaced by start's argument.
     */
    private String root = basePath;

    public interface ServerCallback {
        void onStarted();
    }

    /**
     * read fills up to length bytes from pos and returns how many it read; a result of 0 or less
     * ends serving.
     */
    private interface Source {
        long size();

        int read(long pos, byte[] buffer, int length) throws IOException;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isReady() {
        return running && socket != null;
    }

    public String getBaseUrl() {
        ServerSocket s = socket;
        // Before binding or after stop, the URL shows port 0.
        return "http://127.0.0.1:" + (s == null ? 0 : s.getLocalPort());
    }

    /**
     * Binds on a thread of its own, then calls back from another, so requests are served while
     * the callback waits for its caller's lock.
     */
    public synchronized void start(Context context, String basePath, ServerCallback callback) {
        // A second start while running does nothing, and its callback is never called.
        if (running) {
            return;
        }
        // Keeps the application context, not an activity.
        this.context = context.getApplicationContext();
        this.root = basePath;
        // Set before binding, so a stop that arrives during the bind is seen by the check below.
        running = true;
        new Thread(() -> {
            ServerSocket s;
            try {
                // Port 0 lets the system pick a free port; the backlog is 16, and only the
                // loopback address is bound.
                s = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
            } catch (IOException e) {
                Log.e("MovieServer", "", e);
                // Resetting running lets a later start try again; the callback is not called.
                running = false;
                return;
            }
            // Shares the lock with stop: if stop ran during the bind, the new socket is closed
            // instead of published.
            synchronized (this) {
                if (!running) {
                    close(s);
                    return;
                }
                socket = s;
            }
            if (callback != null) {
                new Thread(callback::onStarted, "MovieServer-started").start();
            }
            // accept throws once stop closes the socket, which ends this loop.
            while (true) {
                try {
                    Socket client = s.accept();
                    new Thread(() -> serve(client), "MovieServer-conn").start();
                } catch (IOException e) {
                    break;
                }
            }
        }, "MovieServer").start();
    }

    public synchronized void stop() {
        running = false;
        close(socket);
        socket = null;
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            // ISO-8859-1 maps each byte to one char, so the header bytes survive as they are.
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            // A connection closed before any line gives the text "null", a one-element array, and
            // so a 404 below.
            String[] request = String.valueOf(in.readLine()).split(" ");
            String range = null;
            // Headers end at the blank line, and only the last Range header is kept.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase(Locale.US).startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            OutputStream out = c.getOutputStream();
            Uri uri = request.length > 1 ? Uri.parse(request[1]) : null;
            Source source = uri == null ? null : open(uri);
            if (source == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            long size = source.size();
            long start = 0;
            long end = size - 1;
            String status = "200 OK";
            String extra = "";
            if (range != null && range.startsWith("bytes=")) {
                // Only the first range of a list is served. The -1 limit keeps the empty side:
                // "500-" splits to 500 and an empty string, "-500" to an empty string and 500.
                String[] ends = range.substring(6).split(",")[0].trim().split("-", -1);
                if (ends[0].isEmpty()) {
                    // A suffix range covers the last N bytes: size 1000 with bytes=-300 gives 700
                    // to 999, and an N above the size starts at 0.
                    start = Math.max(0, size - Long.parseLong(ends[1]));
                } else {
                    start = Long.parseLong(ends[0]);
                    // The end is clipped to the last byte, so bytes=900-5000 on size 1000 serves
                    // 900 to 999.
                    if (!ends[1].isEmpty()) end = Math.min(end, Long.parseLong(ends[1]));
                }
                // This also refuses any range on an empty source, where end is -1, and bytes=-0,
                // where start equals size.
                if (start >= size || start > end) {
                    out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + size
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                status = "206 Partial Content";
                extra = "Content-Range: bytes " + start + "-" + end + "/" + size + "\r\n";
            }
            // The type comes from the extension of the last path segment when the platform's table
            // knows it.
            String type = URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
                    + "\r\nAccept-Ranges: bytes\r\n" + extra + "Content-Length: " + (end - start + 1)
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // HEAD gets the same headers and no body.
            if ("HEAD".equals(request[0])) {
                return;
            }
            byte[] buffer = new byte[64 * 1024];
            // Reads in pieces of at most 64 KB, the last one clipped to end; the range 0-99999
            // reads 65536 bytes, then 34464.
            for (long pos = start; pos <= end; ) {
                int n = source.read(pos, buffer, (int) Math.min(buffer.length, end - pos + 1));
                // A source that runs short ends the body early.
                if (n <= 0) break;
                out.write(buffer, 0, n);
                pos += n;
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            // Client hang-ups and malformed Range or open numbers end up here, and the socket
            // still closes through the try block.
            Log.w("MovieServer", String.valueOf(e));
        }
    }

    /** The entry, asset or file the path names, or null when there is none. */
    private Source open(Uri uri) throws IOException {
        String path = uri.getPath();
        String name = uri.getLastPathSegment();
        // Paths such as "/" have no last segment and get a 404.
        if (path == null || name == null) {
            return null;
        }
        if (path.startsWith("/npk/")) {
            String file = uri.getQueryParameter("file");
            String open = uri.getQueryParameter("open");
            NpkLoader.Entity entity;
            if (open == null) {
                // Without open, the reader opens the entry as it is; with open, the four numbers
                // go along.
                entity = NpkReader.openEntity(file, name);
            } else {
                String[] p = open.split(",");
                // open must hold four integers; fewer throw out to serve's catch.
                entity = NpkLoader.Companion.openEntity(file, name, Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                        Integer.parseInt(p[2]), Integer.parseInt(p[3]));
            }
            // A missing entry or a negative size is answered as not found.
            if (entity == null || entity.getEntitySize() < 0) {
                return null;
            }
            return new Source() {
                public long size() {
                    return entity.getEntitySize();
                }

                public int read(long pos, byte[] buffer, int length) {
                    return entity.readEntity(buffer, (int) pos, length);
                }
            };
        }
        if (!path.startsWith("/asset/")) {
            return null;
        }
        try {
            // buildAssetPath encodes slashes, so a whole asset path such as a/b.mp4 arrives as one
            // decoded last segment.
            InputStream probe = context.getAssets().open(name);
            // An asset stream's available() is what is left of the asset.
            long size = probe.available();
            probe.close();
            return new Source() {
                public long size() {
                    return size;
                }

                public int read(long pos, byte[] buffer, int length) throws IOException {
                    // Each read reopens the asset and skips to pos, so no stream state is kept
                    // between reads.
                    try (InputStream in = context.getAssets().open(name)) {
                        in.skip(pos);
                        return in.read(buffer, 0, length);
                    }
                }
            };
        } catch (IOException notAnAsset) {
            // A name that does not open as an asset is looked up as a file under root.
            File file = new File(root, name);
            if (!file.isFile()) {
                return null;
            }
            return new Source() {
                public long size() {
                    return file.length();
                }

                public int read(long pos, byte[] buffer, int length) throws IOException {
                    // Each read opens the file, seeks and closes it again.
                    try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
                        f.seek(pos);
                        return f.read(buffer, 0, length);
                    }
                }
            };
        }
    }

    /** Builds the server-relative paths that getBaseUrl() is put in front of. */
    public static final class ServerPathBuilder {
        /**
         * Being private, this constructor makes Companion the only builder.
         */
        private ServerPathBuilder() {
        }

        public MovieServer getServer() {
            return server;
        }

        public String buildNpkPath(String npkPath, String entry) {
            // Entry and package are each URL-encoded: package "a b.npk" with entry "m.mp4" gives
            // /npk/m.mp4?file=a%20b.npk.
            return "/npk/" + Uri.encode(entry) + "?file=" + Uri.encode(npkPath);
        }

        /** The four numbers are handed to the package open. */
        public String buildNpkPath(String npkPath, String entry, int videoWidth, int videoHeight, int viewWidth, int viewHeight) {
            // open splits these numbers back into four ints, in this order.
            return buildNpkPath(npkPath, entry) + "&open=" + videoWidth + "," + videoHeight + "," + viewWidth + "," + viewHeight;
        }

        public String buildAssetPath(String assetPath) {
            // Uri.encode also encodes "/", so the whole asset path stays one path segment.
            return "/asset/" + Uri.encode(assetPath);
        }
    }
}
