package versionserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's server (not to be had here): answers GET /newAppVersions from a data file
 * of released versions and registered signature hashes. The answer is the newest version released
 * for the asked appType; hashMatching tells whether the asked hashKey is registered.
 * Run: java versionserver.VersionServer PORT DATA_FILE (port 0 picks a free one).
 */
public final class VersionServer {
    private final HttpServer server;

    public VersionServer(int port, final Path dataFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/newAppVersions", exchange -> answer(exchange, dataFile));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, Path dataFile) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        JsonObject newest = null;
        for (JsonElement element : data.getAsJsonArray("versions")) {
            JsonObject version = element.getAsJsonObject();
            if (version.get("appType").getAsString().equals(query.get("appType"))
                    && (newest == null || Arrays.compare(numbers(version), numbers(newest)) > 0)) {
                newest = version;
            }
        }
        int status = 404;
        String body = "";
        if (newest != null) {
            String hashKey = query.getOrDefault("hashKey", "");
            JsonArray hashKeys = data.getAsJsonArray("hashKeys");
            JsonObject answer = newest.deepCopy();
            answer.addProperty("hashKey", hashKey);
            answer.addProperty("hashKeyType", query.getOrDefault("hashKeyType", ""));
            answer.addProperty("hashMatching", String.valueOf(hashKeys.contains(new JsonPrimitive(hashKey))));
            status = 200;
            body = answer.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The version's dotted parts as numbers, so that 1.10.0 is newer than 1.9.0. */
    private static int[] numbers(JsonObject version) {
        return Arrays.stream(version.get("appVersion").getAsString().split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    public static void main(String[] args) throws IOException {
        VersionServer server = new VersionServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("version server on 127.0.0.1:" + server.port());
    }
}
