// Stands in for the app's server, whose API is not in the app's code: the carousel list, the sticker
// catalog and their images (data files beside this file, read from the repository root), email
// registration and login (users kept in memory while it runs) and sticker usage counts.
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StandInServer implements HttpHandler {
    static final File DIR = new File("stubs/server");

    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Integer> usages = new HashMap<>();

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** Port from the first argument, 8765 by default. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Stand-in server on http://localhost:" + port + "/");
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                if (path.equals("/carousels.json") || path.equals("/stickers.json")) {
                    // Image URLs point back at this server, on whatever host and port it was reached.
                    String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
                    send(ex, 200, "application/json", read(path).replace("{base}", base).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                File image = new File(DIR, path.substring(1));
                if (path.matches("/images/\\w+\\.png") && image.exists()) {
                    send(ex, 200, "image/png", Files.readAllBytes(image.toPath()));
                    return;
                }
            } else if ("POST".equals(ex.getRequestMethod())) {
                JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                if (path.equals("/users.json")) {
                    register(ex, body.getAsJsonObject("user"));
                    return;
                } else if (path.equals("/users/sign_in.json")) {
                    login(ex, body.getAsJsonObject("user"));
                    return;
                } else if (path.equals("/sticker_usages.json")) {
                    JsonObject use = body.getAsJsonObject("sticker_usage");
                    String key = use.get("sticker_id") + ":" + use.get("row") + ":" + use.get("column");
                    use.addProperty("count", usages.merge(key, 1, Integer::sum));
                    JsonObject answer = new JsonObject();
                    answer.add("sticker_usage", use);
                    sendJson(ex, 200, answer);
                    return;
                }
            }
            error(ex, 404, "Not found");
        } catch (RuntimeException e) {
            error(ex, 400, "Bad request");
        } finally {
            ex.close();
        }
    }

    private void register(HttpExchange ex, JsonObject user) throws IOException {
        String email = user.get("email").getAsString();
        if (passwords.containsKey(email)) {
            error(ex, 400, "Email has already been taken");
        } else if (user.get("password").getAsString().length() < 6) {
            error(ex, 400, "Password is too short (minimum is 6 characters)");
        } else {
            passwords.put(email, user.get("password").getAsString());
            tokens.put(email, UUID.randomUUID().toString());
            sendUser(ex, email);
        }
    }

    private void login(HttpExchange ex, JsonObject user) throws IOException {
        String email = user.get("email").getAsString();
        if (user.get("password").getAsString().equals(passwords.get(email))) {
            sendUser(ex, email);
        } else {
            error(ex, 401, "Invalid email or password");
        }
    }

    private void sendUser(HttpExchange ex, String email) throws IOException {
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        user.addProperty("auth_token", tokens.get(email));
        JsonObject answer = new JsonObject();
        answer.add("user", user);
        sendJson(ex, 200, answer);
    }

    private void error(HttpExchange ex, int status, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("errors", message);
        sendJson(ex, status, answer);
    }

    private void sendJson(HttpExchange ex, int status, JsonObject json) throws IOException {
        send(ex, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(DIR, path.substring(1)).toPath()), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
