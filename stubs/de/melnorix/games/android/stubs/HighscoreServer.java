/*
 * Plain stand-in for the game's online highscore server, which is no part of this app. HTTPS with
 * a required client certificate (key and trust store: stubs/highscore_server.p12), answering the
 * paths of util.HighscoreBackend: POST /push keeps an entry once per uuid, GET /pull?lastsync=T
 * returns the kept entries whose time is after T, GET /shadow returns the shadow entries read from
 * the JSON file named at the start (none without one). Scores are kept in memory.
 * Start: mvn -B -q compile exec:java [-Dexec.args=SHADOW_JSON], listening on 127.0.0.1:8443.
 */
package de.melnorix.games.android.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class HighscoreServer {

    public static final int PORT = 8443;
    private static final char[] PASSWORD = "KEYSTORE_PASSWORD".toCharArray();
    private static final Gson GSON = new Gson();

    private final List<JsonObject> entries = new ArrayList<>();
    private final HttpsServer server;

    private HighscoreServer(String keyStore, JsonArray shadow) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                params.setNeedClientAuth(true);
            }
        });
        server.createContext("/push", this::push);
        server.createContext("/pull", this::pull);
        server.createContext("/shadow", exchange -> answer(exchange, 200, shadow));
    }

    /** keeps an entry unless one with its uuid is kept already */
    private synchronized void keep(JsonObject entry) {
        for (JsonObject kept : entries) {
            if (kept.get("uuid").equals(entry.get("uuid"))) {
                return;
            }
        }
        entries.add(entry);
    }

    private synchronized List<JsonObject> entries() {
        return new ArrayList<>(entries);
    }

    private void push(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, null);
            return;
        }
        JsonObject entry;
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            entry = GSON.fromJson(reader, JsonObject.class);
        } catch (RuntimeException e) {
            entry = null;
        }
        if (entry == null || !entry.has("uuid")) {
            answer(exchange, 400, null);
            return;
        }
        keep(entry);
        answer(exchange, 200, null);
    }

    private void pull(HttpExchange exchange) throws IOException {
        long lastsync;
        try {
            String query = exchange.getRequestURI().getQuery();
            lastsync = Long.parseLong(query.substring(query.indexOf("lastsync=") + "lastsync=".length()).split("&")[0]);
        } catch (RuntimeException e) {
            answer(exchange, 400, null);
            return;
        }
        JsonArray newer = new JsonArray();
        for (JsonObject entry : entries()) {
            if (entry.has("time") && entry.get("time").getAsLong() > lastsync) {
                newer.add(entry);
            }
        }
        answer(exchange, 200, newer);
    }

    private static void answer(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** args: the shadow entries' JSON file, if any; -Dhighscore.keystore names the key store */
    public static void main(String[] args) throws Exception {
        JsonArray shadow = new JsonArray();
        if (args.length > 0) {
            try (Reader reader = Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)) {
                shadow = GSON.fromJson(reader, JsonArray.class);
            }
        }
        new HighscoreServer(System.getProperty("highscore.keystore", "stubs/highscore_server.p12"), shadow).server.start();
        System.out.println("highscore server stand-in listening on https://127.0.0.1:" + PORT + "/");
    }
}
