/*
 * Stand-in for the sync-file server (http://syncfiles.example/...) that the app uploads its
 * attachments to and browses them from; the real one can't be had here. It keeps each member's
 * uploads in memory, makes a smaller JPEG thumbnail of each, serves both, and answers a member's
 * upload history when the request's checksum matches.
 *
 * Run: java stubs/SyncFileServer.java [port]   (port 80 by default, bound to 127.0.0.1)
 */
package syncfiles;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class SyncFileServer {
    static final int THUMBNAIL_SIZE = 120;

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, List<String[]>> history = new ConcurrentHashMap<>();

    public SyncFileServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload.php", this::upload);
        server.createContext("/ajax_get_upload_history.php", this::history);
        server.createContext("/files/", this::file);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        new SyncFileServer(port);
        System.out.println("sync-file stand-in listening on 127.0.0.1:" + port);
    }

    private void upload(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String mid = form.getOrDefault("mid", "");
        String filename = form.getOrDefault("attachment_filename", "");
        if (!mid.matches("[\\w-]+")) {
            answer(exchange, 200, "{\"result\":0,\"error_msg\":\"No member id: please log in first.\"}");
            return;
        }
        byte[] data;
        BufferedImage image;
        try {
            data = Base64.getMimeDecoder().decode(form.getOrDefault("attachment_data", ""));
            image = ImageIO.read(new ByteArrayInputStream(data));
        } catch (IllegalArgumentException e) {
            image = null;
            data = null;
        }
        if (image == null || !filename.matches("[\\w.-]+")) {
            answer(exchange, 200, "{\"result\":0,\"error_msg\":\"The upload is not an image.\"}");
            return;
        }
        List<String[]> uploads = history.computeIfAbsent(mid, k -> new ArrayList<>());
        String[] item;
        synchronized (uploads) {
            String path = "/files/" + mid + "/" + uploads.size() + "_" + filename;
            files.put(path, data);
            files.put(path + ".thumb.jpg", thumbnail(image));
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            item = new String[] { filename, base + path + ".thumb.jpg", base + path };
            uploads.add(item);
        }
        answer(exchange, 200, "{\"result\":1,\"url\":\"" + item[2] + "\",\"thumbnail\":\"" + item[1] + "\"}");
    }

    private void history(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String mid = form.getOrDefault("mid", "");
        if (!md5(mid + form.getOrDefault("t", "") + "syncfile").equals(form.get("cs"))) {
            answer(exchange, 403, "{\"result\":0,\"error_msg\":\"Checksum mismatch.\"}");
            return;
        }
        StringBuilder json = new StringBuilder("[");
        List<String[]> uploads = history.getOrDefault(mid, new ArrayList<>());
        synchronized (uploads) {
            for (String[] item : uploads) {
                json.append(json.length() > 1 ? "," : "").append("[\"").append(String.join("\",\"", item)).append("\"]");
            }
        }
        answer(exchange, 200, json.append("]").toString());
    }

    private void file(HttpExchange exchange) throws IOException {
        byte[] data = files.get(exchange.getRequestURI().getPath());
        if (data == null) {
            answer(exchange, 404, "not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    static byte[] thumbnail(BufferedImage image) throws IOException {
        double scale = Math.min(1.0, (double) THUMBNAIL_SIZE / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) (image.getWidth() * scale));
        int height = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return out.toByteArray();
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> form = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
