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
 * byte N, and requests that start at or past N get 503).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CatalogServer {
    public static final int QA_PORT = 8431;
    private static HttpsServer https;
    private static HttpServer http;
    /** What the catalog answered, oldest first: method, path and Range header. */
    public static final java.util.List<String> REQUESTS = new java.util.ArrayList<>();

    public static synchronized void start() throws Exception {
        if (https != null) return;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(Paths.get(System.getProperty("catalog.keys", "target/catalog/server.p12")).toFile())) {
            keys.load(input, "standin".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        try {
            https = HttpsServer.create(new InetSocketAddress(loopback, 443), 16);
        } catch (java.net.BindException running) {
            // Already serving from another Robolectric sandbox of this JVM; it reads the same settings.
            return;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", CatalogServer::handle);
        https.start();
        http = HttpServer.create(new InetSocketAddress(loopback, QA_PORT), 16);
        http.createContext("/", CatalogServer::handle);
        http.start();
    }

    public static Path data() {
        return Paths.get(System.getProperty("catalog.data", "target/catalog/data"));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (Boolean.getBoolean("catalog.down")) return;
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            synchronized (REQUESTS) {
                REQUESTS.add(exchange.getRequestMethod() + " " + path + (range == null ? "" : " " + range));
            }
            String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
            JSONObject core = new JSONObject(new String(Files.readAllBytes(data().resolve("core.json")), StandardCharsets.UTF_8));
            if (path.equals("/api/app_version.php") && "POST".equals(exchange.getRequestMethod())) {
                JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                if (request.optLong("news_id") != core.optLong("newsID")) {
                    send(exchange, 404, "application/json", "{\"error\":\"unknown news_id\"}");
                } else {
                    send(exchange, 200, "application/json", new JSONObject()
                            .put("appversion", core.getString("versionName"))
                            .put("versionCode", core.getLong("versionCode")).toString());
                }
            } else if (path.equals("/index.php")) {
                Matcher id = Pattern.compile("newsid=([0-9]+)").matcher(query);
                if (!id.find() || Long.parseLong(id.group(1)) != core.optLong("newsID")) {
                    send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
                } else {
                    send(exchange, 200, "text/html; charset=utf-8", "<html><head><title>Mobsik Core</title>"
                            + "<meta itemprop=\"softwareVersion\" content=\"" + core.getString("versionName") + "\">"
                            + "</head><body><h1>Mobsik Core</h1></body></html>");
                }
            } else if (path.equals("/api/related")) {
                Matcher id = Pattern.compile("news_id=([0-9]+)").matcher(query);
                String newsId = id.find() ? id.group(1) : "";
                Path list = data().resolve("related").resolve(newsId + ".json");
                JSONArray items = Files.isRegularFile(list)
                        ? new JSONArray(new String(Files.readAllBytes(list), StandardCharsets.UTF_8)) : new JSONArray();
                send(exchange, 200, "application/json", new JSONObject().put("ok", true)
                        .put("news_id", newsId).put("items", items).toString());
            } else if (path.startsWith("/files/") || path.startsWith("/icons/")) {
                serveFile(exchange, data().resolve(path.substring(1)));
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception failure) {
            send(exchange, 500, "text/plain", String.valueOf(failure));
        } finally {
            exchange.close();
        }
    }

    private static void serveFile(HttpExchange exchange, Path file) throws IOException {
        if (!file.normalize().startsWith(data().normalize()) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        long size = Files.size(file);
        long modified = Files.getLastModifiedTime(file).toMillis();
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("ETag", "\"" + Long.toHexString(size) + "-" + Long.toHexString(modified) + "\"");
        exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(modified)));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".png") ? "image/png" : "application/zip");
        long first = 0L;
        long last = size - 1L;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = Pattern.compile("bytes=([0-9]+)-([0-9]*)").matcher(range == null ? "" : range.trim());
        if (matcher.matches()) {
            first = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) last = Math.min(last, Long.parseLong(matcher.group(2)));
            if (first > last) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + size);
        }
        long cutAfter = Long.getLong("catalog.cutAfter", -1L);
        if (cutAfter >= 0L && first >= cutAfter && last >= cutAfter) {
            send(exchange, 503, "text/plain", "temporarily unavailable");
            return;
        }
        long length = last - first + 1L;
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : length);
        if (head) return;
        // A cut download ends after byte cutAfter, short of the length that the headers promised.
        long end = cutAfter >= 0L ? Math.min(last + 1L, cutAfter) : last + 1L;
        try (RandomAccessFile input = new RandomAccessFile(file.toFile(), "r");
                OutputStream output = exchange.getResponseBody()) {
            input.seek(first);
            byte[] buffer = new byte[64 * 1024];
            for (long at = first; at < end; ) {
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, end - at));
                if (read < 0) break;
                output.write(buffer, 0, read);
                at += read;
            }
        } catch (IOException dropped) {
            // The client went away, or the cut closed the stream short.
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) >= 0; ) output.write(buffer, 0, read);
        return output.toByteArray();
    }
}
