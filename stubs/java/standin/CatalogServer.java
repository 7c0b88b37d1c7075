/*
 * Stand-in for the catalog at catalog.example: one HTTPS server on port 443 of the loopback (a
 * hosts file setting points the name here), plus plain HTTP on the loopback for local QA links.
 * Every answer is computed from the files of its data folder (made by stubs/make-data.sh):
 *   POST /api/app_version.php      the Core version from core.json, for the Core's news id
 *   GET  /index.php?newsid=N       the Core page with its softwareVersion
 *   GET/HEAD /files/NAME           downloads with ETag, Last-Modified and Range (206)
 *   GET  /api/related?news_id=N    related/N.json as the related games answer
 *   GET  /icons/NAME               icons
 * Settings, read on every request (system properties): catalog.data (the folder), catalog.down
 * (true: every connection is dropped without an answer), catalog.cutAfter (N: downloads stop after
 * byte N, and requests that start at or past N get 503), catalog.stallMillis (every answer waits).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CatalogServer {
    public static final int QA_PORT = 8431;
    /** What the catalog answered, oldest first: method, path and Range header. */
    public static final List<String> REQUESTS = new ArrayList<>();
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "catalog-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) return;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("catalog.keys", "target/catalog/server.p12"))) {
            keys.load(input, "standin".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        ServerSocket https;
        try {
            https = tls.getServerSocketFactory().createServerSocket(443, 50, loopback);
        } catch (java.net.BindException running) {
            // Already serving from another Robolectric sandbox of this JVM; it reads the same settings.
            started = true;
            return;
        }
        accept(https);
        accept(new ServerSocket(QA_PORT, 50, loopback));
        started = true;
    }

    private static void accept(ServerSocket server) {
        WORKERS.execute(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    WORKERS.execute(() -> handle(socket));
                } catch (IOException stopped) {
                    return;
                }
            }
        });
    }

    public static Path data() {
        return Paths.get(System.getProperty("catalog.data", "target/catalog/data"));
    }

    /** One request a connection: read it, answer it and close the connection. */
    private static void handle(Socket socket) {
        try (Socket connection = socket) {
            if (Boolean.getBoolean("catalog.down")) return;
            InputStream input = connection.getInputStream();
            String[] request = readLine(input).split(" ");
            Map<String, String> headers = new LinkedHashMap<>();
            for (String line; !(line = readLine(input)).isEmpty(); ) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            byte[] body = input.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String method = request[0];
            String path = request[1].contains("?") ? request[1].substring(0, request[1].indexOf('?')) : request[1];
            String query = request[1].contains("?") ? request[1].substring(request[1].indexOf('?') + 1) : "";
            String range = headers.get("range");
            synchronized (REQUESTS) {
                REQUESTS.add(method + " " + path + (range == null ? "" : " " + range));
            }
            Thread.sleep(Long.getLong("catalog.stallMillis", 0L));
            OutputStream output = connection.getOutputStream();
            try {
                answer(output, method, path, query, range, body);
            } catch (Exception failure) {
                send(output, 500, "text/plain", String.valueOf(failure));
            }
            output.flush();
        } catch (IOException | InterruptedException dropped) {
            // The client went away.
        }
    }

    private static void answer(OutputStream output, String method, String path, String query, String range, byte[] body)
            throws Exception {
        JSONObject core = new JSONObject(new String(Files.readAllBytes(data().resolve("core.json")), StandardCharsets.UTF_8));
        if (path.equals("/api/app_version.php") && "POST".equals(method)) {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (request.optLong("news_id") != core.optLong("newsID")) {
                send(output, 404, "application/json", "{\"error\":\"unknown news_id\"}");
            } else {
                send(output, 200, "application/json", new JSONObject()
                        .put("appversion", core.getString("versionName"))
                        .put("versionCode", core.getLong("versionCode")).toString());
            }
        } else if (path.equals("/index.php")) {
            Matcher id = Pattern.compile("newsid=([0-9]+)").matcher(query);
            if (!id.find() || Long.parseLong(id.group(1)) != core.optLong("newsID")) {
                send(output, 404, "text/html", "<html><body>Not found</body></html>");
            } else {
                send(output, 200, "text/html; charset=utf-8", "<html><head><title>Mobsik Core</title>"
                        + "<meta itemprop=\"softwareVersion\" content=\"" + core.getString("versionName") + "\">"
                        + "</head><body><h1>Mobsik Core</h1></body></html>");
            }
        } else if (path.equals("/api/related")) {
            Matcher id = Pattern.compile("news_id=([0-9]+)").matcher(query);
            String newsId = id.find() ? id.group(1) : "";
            Path list = data().resolve("related").resolve(newsId + ".json");
            JSONArray items = Files.isRegularFile(list)
                    ? new JSONArray(new String(Files.readAllBytes(list), StandardCharsets.UTF_8)) : new JSONArray();
            send(output, 200, "application/json", new JSONObject().put("ok", true)
                    .put("news_id", newsId).put("items", items).toString());
        } else if (path.startsWith("/files/") || path.startsWith("/icons/")) {
            serveFile(output, method, range, data().resolve(path.substring(1)));
        } else {
            send(output, 404, "text/plain", "not found");
        }
    }

    private static void serveFile(OutputStream output, String method, String range, Path file) throws IOException {
        if (!file.normalize().startsWith(data().normalize()) || !Files.isRegularFile(file)) {
            send(output, 404, "text/plain", "not found");
            return;
        }
        long size = Files.size(file);
        long modified = Files.getLastModifiedTime(file).toMillis();
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        String headers = "ETag: \"" + Long.toHexString(size) + "-" + Long.toHexString(modified) + "\"\r\n"
                + "Last-Modified: " + http.format(new Date(modified)) + "\r\nAccept-Ranges: bytes\r\n";
        String type = file.toString().endsWith(".png") ? "image/png" : "application/zip";
        long first = 0L;
        long last = size - 1L;
        int status = 200;
        Matcher matcher = Pattern.compile("bytes=([0-9]+)-([0-9]*)").matcher(range == null ? "" : range.trim());
        if (matcher.matches()) {
            first = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) last = Math.min(last, Long.parseLong(matcher.group(2)));
            if (first > last) {
                head(output, 416, type, 0L, headers + "Content-Range: bytes */" + size + "\r\n");
                return;
            }
            status = 206;
            headers += "Content-Range: bytes " + first + "-" + last + "/" + size + "\r\n";
        }
        long cutAfter = Long.getLong("catalog.cutAfter", -1L);
        if (cutAfter >= 0L && first >= cutAfter && last >= cutAfter) {
            send(output, 503, "text/plain", "temporarily unavailable");
            return;
        }
        head(output, status, type, last - first + 1L, headers);
        if ("HEAD".equals(method)) return;
        // A cut download ends after byte cutAfter, short of the length that the headers promised,
        // and the connection closes.
        long end = cutAfter >= 0L ? Math.min(last + 1L, cutAfter) : last + 1L;
        try (RandomAccessFile input = new RandomAccessFile(file.toFile(), "r")) {
            input.seek(first);
            byte[] buffer = new byte[64 * 1024];
            for (long at = first; at < end; ) {
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, end - at));
                if (read < 0) break;
                output.write(buffer, 0, read);
                at += read;
            }
        }
    }

    private static void head(OutputStream output, int status, String type, long length, String headers) throws IOException {
        output.write(("HTTP/1.1 " + status + " " + (status < 300 ? "OK" : "Status") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + length + "\r\nConnection: close\r\n" + headers + "\r\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream output, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        head(output, status, type, bytes.length, "");
        output.write(bytes);
    }

    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int next; (next = input.read()) >= 0 && next != '\n'; ) if (next != '\r') line.write(next);
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
