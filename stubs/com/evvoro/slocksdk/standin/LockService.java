// Stand-in for the lock-service HTTP API, a server that commands the locks and can't be had here.
// It answers the form posts that ApiRequest makes from a JSON data file (apps, and users with the
// device keys that the service hands out), issues app tokens, and keeps and prints every request.
// Start it by hand with: java ... com.evvoro.slocksdk.standin.LockService PORT DATA_FILE
package com.evvoro.slocksdk.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LockService {
    private final HttpServer server;
    private final JsonObject data;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Every request, its form fields and its path under "path", in the order they came. */
    public final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
    /** While set, every request is answered with an error. */
    public volatile boolean failing;

    public LockService(int port, Path dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests made to one path. */
    public List<Map<String, String>> receivedAt(String path) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> form : received) {
            if (path.equals(form.get("path"))) found.add(form);
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = readForm(exchange);
        form.put("path", path);
        received.add(form);
        System.out.println("lock service: " + path + " " + form);
        JsonObject answer = failing ? result(500, "service unavailable") : answer(path, form);
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String path, Map<String, String> form) {
        switch (path) {
            case "/api/user/devices_and_keys":
                return devices(form.get("access_token"));
            case "/api/v2/user/devices_and_keys":
                return tokens.contains(form.get("access_token")) ? devices(form.get("user_id")) : result(401, "invalid token");
            case "/api/v2/app/get_token":
                return token(form.get("appid"), form.get("appsecret"));
            case "/push_record":
            case "/api/v2/record/add":
            case "/history/push/record":
            case "/api/v2/history/push/record":
            case "/update_device_battery":
                return result(0, "ok");
            default:
                return result(404, "no such path");
        }
    }

    private JsonObject devices(String userId) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("id").getAsString().equals(userId)) {
                JsonObject answer = result(0, "ok");
                answer.add("devices", user.getAsJsonObject().getAsJsonArray("devices"));
                return answer;
            }
        }
        return result(404, "unknown user");
    }

    private JsonObject token(String appId, String appSecret) {
        for (JsonElement element : data.getAsJsonArray("apps")) {
            JsonObject app = element.getAsJsonObject();
            if (app.get("appid").getAsString().equals(appId) && app.get("appsecret").getAsString().equals(appSecret)) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                JsonObject answer = result(0, "ok");
                answer.addProperty("token", token);
                return answer;
            }
        }
        return result(403, "unknown app");
    }

    private static JsonObject result(int err, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("err", err);
        answer.addProperty("msg", msg);
        return answer;
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        LockService service = new LockService(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("lock service at " + service.url());
    }
}
