package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the game's own server and CDN, on 127.0.0.1. GET serves the files of a folder
 * (whole, or the byte range asked for); POST /auth signs a player in to the game from the openid
 * that the channel login gave.
 */
public class GameServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final Map<String, Long> userIds = new HashMap<>();

    public GameServer(int port, File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if ("POST".equals(ex.getRequestMethod()) && "/auth".equals(ex.getRequestURI().getPath())) {
                auth(ex);
            } else if ("GET".equals(ex.getRequestMethod())) {
                serveFile(ex);
            } else {
                ex.sendResponseHeaders(405, -1);
            }
        } finally {
            ex.close();
        }
    }

    private void auth(HttpExchange ex) throws IOException {
        JsonObject req = JsonParser.parseString(
                new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String openid = req.has("openid") ? req.get("openid").getAsString() : "";
        JsonObject res = new JsonObject();
        if (openid.isEmpty()) {
            res.addProperty("success", false);
            res.addProperty("message", "openid is empty");
        } else {
            long userId;
            synchronized (userIds) {
                userId = userIds.computeIfAbsent(openid, k -> 10001L + userIds.size());
            }
            JsonObject user = new JsonObject();
            user.addProperty("client_ip", ex.getRemoteAddress().getAddress().getHostAddress());
            JsonObject data = new JsonObject();
            data.addProperty("session_token", UUID.randomUUID().toString());
            data.addProperty("user_id", userId);
            data.addProperty("openid", openid);
            data.add("gm_user_info", user);
            res.addProperty("success", true);
            res.add("data", data);
        }
        byte[] body = res.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    private void serveFile(HttpExchange ex) throws IOException {
        File file = new File(folder, ex.getRequestURI().getPath()).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(folder.getPath() + File.separator)) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        long total = file.length();
        long from = 0;
        long to = total - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range);
        boolean partial = m.matches();
        if (partial) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("ETag", "\"" + Long.toHexString(file.lastModified() ^ total) + "\"");
        long length = to - from + 1;
        ex.sendResponseHeaders(partial ? 206 : 200, length == 0 ? -1 : length);
        if (length == 0) {
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            OutputStream out = ex.getResponseBody();
            in.seek(from);
            byte[] buf = new byte[8192];
            long left = length;
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }
}
