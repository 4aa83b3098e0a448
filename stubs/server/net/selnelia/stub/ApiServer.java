/*
 * Stand-in for the app's API server, which cannot be had here: a small HTTPS server answering the
 * paths that RestService builds. It keeps what it is sent in memory and computes every answer
 * from it.
 *
 *   PUT    /api/user                      the sent user back, with a new id
 *   POST   /api/user/{userId}/note/{id}   stores the note's JSON for that user
 *   GET    /api/user/{userId}/note        that user's notes as a JSON array
 *   DELETE /api/user/{userId}/note/{id}   removes the note; 404 when there is none
 *   PUT    /api/article?title&category&lang&country   keeps the suggested article
 *   GET    /api/article?title&category&lang&country   200 when that article is kept, else 404
 *
 * Start: java ... net.selnelia.stub.ApiServer [port] [keystore] [storepass]
 */
package net.selnelia.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer implements HttpHandler {

    private static final Pattern USER_NOTES = Pattern.compile("/api/user/([^/]+)/note");
    private static final Pattern USER_NOTE = Pattern.compile("/api/user/([^/]+)/note/([^/]+)");

    private final AtomicLong lastUserId = new AtomicLong();
    /** user id to (note id to the note's JSON) */
    private final Map<String, Map<String, JsonObject>> notes = new LinkedHashMap<>();
    private final List<Map<String, String>> articles = new ArrayList<>();
    private HttpsServer server;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String keystore = args.length > 1 ? args[1] : System.getProperty("stub.keystore", "target/api-stub.jks");
        String storepass = args.length > 2 ? args[2] : System.getProperty("stub.storepass", "changeit");
        new ApiServer().start(port, keystore, storepass);
        System.out.println("API server stand-in on https://localhost:" + port);
    }

    public void start(int port, String keystore, String storepass) throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, storepass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, storepass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ssl.createSSLEngine();
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Map<String, String>> getArticles() {
        return new ArrayList<>(articles);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Matcher userNote = USER_NOTE.matcher(path);
        Matcher userNotes = USER_NOTES.matcher(path);
        try {
            if (path.equals("/api/user") && method.equals("PUT")) {
                JsonObject user = JsonParser.parseString(body(exchange)).getAsJsonObject();
                user.addProperty("id", lastUserId.incrementAndGet());
                reply(exchange, 200, user.toString());
            } else if (userNote.matches() && method.equals("POST")) {
                JsonObject note = JsonParser.parseString(body(exchange)).getAsJsonObject();
                notes.computeIfAbsent(userNote.group(1), k -> new LinkedHashMap<>()).put(userNote.group(2), note);
                reply(exchange, 200, note.toString());
            } else if (userNote.matches() && method.equals("DELETE")) {
                Map<String, JsonObject> own = notes.get(userNote.group(1));
                JsonObject removed = own == null ? null : own.remove(userNote.group(2));
                reply(exchange, removed == null ? 404 : 200, removed == null ? "" : removed.toString());
            } else if (userNotes.matches() && method.equals("GET")) {
                JsonArray list = new JsonArray();
                notes.getOrDefault(userNotes.group(1), Map.of()).values().forEach(list::add);
                reply(exchange, 200, list.toString());
            } else if (path.equals("/api/article") && method.equals("PUT")) {
                Map<String, String> article = query(exchange.getRequestURI().getRawQuery());
                if (!article.keySet().containsAll(List.of("title", "category", "lang", "country"))) {
                    reply(exchange, 400, "");
                } else {
                    articles.add(article);
                    reply(exchange, 201, "");
                }
            } else if (path.equals("/api/article") && method.equals("GET")) {
                reply(exchange, articles.contains(query(exchange.getRequestURI().getRawQuery())) ? 200 : 404, "");
            } else {
                reply(exchange, 404, "");
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "");
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
