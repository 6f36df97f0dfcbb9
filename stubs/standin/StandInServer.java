// Stand-in for the app's account and activation server: a small in-memory HTTP server
// (JDK com.sun.net.httpserver) for runs and tests on this machine.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class StandInServer {
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private record Device(String deviceId, String activeCode, String createdTime) {
    }

    private static class Account {
        String userId;
        String email;
        String password;
        String nickname;
        final List<Device> devices = new ArrayList<>();
    }

    private record Reply(int status, Object body) {
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<>(); // by e-mail
    private final Map<String, Account> tokens = new HashMap<>();         // access token -> account
    private final Map<String, Integer> queryCounts = new HashMap<>();    // code -> times queried
    private int nextUserId = 1;
    private int releaseCode = 109072;                                   // the release record
    private String releaseName = "1.9.72";
    private String releaseLog = "";

    private StandInServer(HttpServer server) {
        this.server = server;
    }

    public static StandInServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StandInServer s = new StandInServer(http);
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addDevice(String email, String deviceId, String activeCode, String createdTime) {
        Account a = accounts.get(email);
        if (a == null) {
            throw new IllegalArgumentException("no account for " + email);
        }
        LocalDateTime.parse(createdTime, DATE_TIME); // must be yyyy-MM-dd HH:mm:ss
        a.devices.add(new Device(deviceId, activeCode, createdTime));
    }

    public synchronized void setRelease(int versionCode, String versionName, String changelog) {
        releaseCode = versionCode;
        releaseName = versionName;
        releaseLog = changelog;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        StandInServer s = start(port);
        System.out.println("Stand-in server at " + s.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/download")) {
            download(ex, path);
            return;
        }
        Reply reply;
        try {
            JsonObject body = "POST".equals(ex.getRequestMethod()) ? readBody(ex) : new JsonObject();
            if (ex.getRequestURI().getPath().equals("/v1/chat/completions")) {
                chat(ex, body);
                return;
            }
            reply = route(ex.getRequestMethod(), ex.getRequestURI(), body,
                    ex.getRequestHeaders().getFirst("Authorization"));
        } catch (RuntimeException e) {
            reply = new Reply(500, msg(500, "server error: " + e));
        }
        byte[] bytes = GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Reply route(String method, URI uri, JsonObject body, String auth) {
        String route = method + " " + uri.getPath();
        Account user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        switch (route) {
            case "POST /api/v1/user/register":
                return ok(register(str(body, "email"), str(body, "password"), str(body, "nickname")));
            case "POST /api/v1/user/login":
                return ok(login(str(body, "email"), str(body, "password")));
            case "POST /api/v2/code/check":
            case "POST /api/v1/code/active":
                return ok(msg(403, "Activation code is not valid"));
            case "POST /api/v1/code/query":
                return ok(query(str(body, "code")));
            case "GET /api/v1/app/release": {
                JsonObject r = new JsonObject();
                r.addProperty("versionCode", releaseCode);
                r.addProperty("versionName", releaseName);
                r.addProperty("changelog", releaseLog);
                r.addProperty("downloadUrl", url() + "download/app-" + releaseName + ".apk");
                return ok(r);
            }
            case "GET /chaturl":
                return ok(query(param(uri, "request_key")));
            default:
                break;
        }
        boolean known = route.equals("GET /api/v1/user/info") || route.equals("GET /api/v1/user/devices")
                || route.equals("POST /api/v2/code/deactive") || route.equals("GET /api/v1/user/login_token");
        if (!known) {
            return new Reply(404, msg(404, "not found"));
        }
        if (user == null) {
            return new Reply(401, msg(401, "unauthorized"));
        }
        JsonObject r = new JsonObject();
        switch (route) {
            case "GET /api/v1/user/info": {
                JsonObject data = new JsonObject();
                data.addProperty("userId", user.userId);
                data.addProperty("email", user.email);
                data.addProperty("nickname", user.nickname);
                data.addProperty("avatar", "");
                r.addProperty("code", 200);
                r.add("data", data);
                return ok(r);
            }
            case "GET /api/v1/user/devices": {
                List<Map<String, String>> list = new ArrayList<>();
                for (Device d : user.devices) {
                    Map<String, String> m = new LinkedHashMap<>();
                    m.put("deviceId", d.deviceId);
                    m.put("activeCode", d.activeCode);
                    m.put("createdTime", d.createdTime);
                    m.put("deviceName", d.deviceId);
                    list.add(m);
                }
                r.addProperty("code", 200);
                r.add("devices", GSON.toJsonTree(list));
                return ok(r);
            }
            case "POST /api/v2/code/deactive": {
                String deviceId = str(body, "deviceId");
                String code = str(body, "activeCode");
                boolean removed = user.devices.removeIf(d -> d.deviceId.equals(deviceId)
                        && (code.isEmpty() || code.equals(d.activeCode)));
                return ok(removed ? msg(200, "ok") : msg(404, "device not found"));
            }
            default: { // GET /api/v1/user/login_token
                JsonObject data = new JsonObject();
                data.addProperty("token", randomToken());
                r.addProperty("code", 200);
                r.add("data", data);
                return ok(r);
            }
        }
    }

    /**
     * OpenAI-style chat completions: the reply repeats the last user message and names the message
     * count, the model and the system text; streamed as server-sent events when "stream" is true.
     */
    private void chat(HttpExchange ex, JsonObject body) throws IOException {
        JsonArray messages = body.has("messages") && body.get("messages").isJsonArray() ? body.getAsJsonArray("messages") : new JsonArray();
        String last = "";
        String system = "";
        for (JsonElement e : messages) {
            JsonObject m = e.getAsJsonObject();
            if (str(m, "role").equals("user")) {
                last = str(m, "content");
            } else if (str(m, "role").equals("system")) {
                system = str(m, "content");
            }
        }
        String model = str(body, "model").isEmpty() ? "gpt-3.5-turbo" : str(body, "model");
        String reply = "You said: " + last + " (" + messages.size() + " messages, " + model
                + (system.isEmpty() ? "" : ", system: " + system) + ")";
        boolean stream = str(body, "stream").equals("true");
        JsonObject r = new JsonObject();
        JsonObject choice = new JsonObject();
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        r.addProperty("model", model);
        r.add("choices", new JsonArray());
        r.getAsJsonArray("choices").add(choice);
        if (last.isEmpty()) {
            JsonObject error = new JsonObject();
            error.addProperty("type", "invalid_request_error");
            error.addProperty("message", "no user message");
            r = new JsonObject();
            r.add("error", error);
            stream = false;
        }
        ex.getResponseHeaders().set("Content-Type", stream ? "text/event-stream" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(last.isEmpty() ? 400 : 200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            if (!stream) {
                message.addProperty("content", reply);
                choice.add("message", message);
                out.write(GSON.toJson(r).getBytes(StandardCharsets.UTF_8));
                return;
            }
            choice.add("delta", message);
            for (String piece : reply.split("(?<= )")) {
                message.addProperty("content", piece);
                out.write(("data: " + GSON.toJson(r) + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The download page (a link to the current APK) and the APKs: 200 KB of bytes seeded by the file name. */
    private void download(HttpExchange ex, String path) throws IOException {
        String apk;
        synchronized (this) {
            apk = "download/app-" + releaseName + ".apk";
        }
        byte[] bytes = GSON.toJson(msg(404, "not found")).getBytes(StandardCharsets.UTF_8);
        int status = 404;
        if (path.equals("/download")) {
            bytes = ("<html><body><a href=\"/" + apk + "\">" + apk + "</a></body></html>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            status = 200;
        } else if (path.matches("/download/app-[^/]+\\.apk")) {
            bytes = new byte[200 * 1024];
            new Random(path.hashCode()).nextBytes(bytes);
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            status = 200;
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject register(String email, String password, String nickname) {
        if (email.isEmpty() || password.isEmpty() || nickname.isEmpty()) {
            return msg(102, "info missing");
        }
        if (accounts.containsKey(email)) {
            return msg(101, "email exists");
        }
        Account a = new Account();
        a.userId = "u" + nextUserId++;
        a.email = email;
        a.password = password;
        a.nickname = nickname;
        accounts.put(email, a);
        return msg(200, "ok");
    }

    private JsonObject login(String email, String password) {
        Account a = accounts.get(email);
        JsonObject r = new JsonObject();
        if (a == null || !a.password.equals(password)) {
            r.addProperty("error", "Wrong e-mail or password");
            return r;
        }
        String access = randomToken();
        tokens.put(access, a);
        r.addProperty("accessToken", access);
        r.addProperty("refreshToken", randomToken());
        r.addProperty("expires", LocalDateTime.now().plusDays(30).format(DATE_TIME));
        return r;
    }

    private JsonObject query(String code) {
        Device found = null;
        for (Account a : accounts.values()) {
            for (Device d : a.devices) {
                if (found == null && !code.isEmpty() && code.equals(d.activeCode)) {
                    found = d;
                }
            }
        }
        if (found == null) {
            return msg(404, "code not found");
        }
        int used = queryCounts.merge(code, 1, Integer::sum);
        String base = url();
        JsonObject data = new JsonObject();
        data.addProperty("code", code);
        data.addProperty("apiKey", "sk-" + sha256Hex(code).substring(0, 32));
        data.addProperty("apiHost", base.substring(0, base.length() - 1));
        data.addProperty("used", used);
        data.addProperty("total", 100000);
        LocalDate created = LocalDateTime.parse(found.createdTime, DATE_TIME).toLocalDate();
        data.addProperty("expire", created.plusDays(365).format(DATE));
        data.addProperty("url", base + "chat?code=" + code);
        JsonObject r = new JsonObject();
        r.addProperty("code", 200);
        r.add("data", data);
        return r;
    }

    private static JsonObject readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            JsonElement e = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) { // malformed JSON counts as an empty body
            return new JsonObject();
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString().trim() : "";
    }

    private static String param(URI uri, String name) {
        String q = uri.getRawQuery();
        if (q == null) {
            return "";
        }
        for (String pair : q.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            if (URLDecoder.decode(k, StandardCharsets.UTF_8).equals(name)) {
                return i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static JsonObject msg(int code, String text) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", text);
        return r;
    }

    private static Reply ok(Object body) {
        return new Reply(200, body);
    }

    private static String randomToken() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String sha256Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
