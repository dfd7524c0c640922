/*
 * Stand-in for the portal's API at https://portal.example, which no machine here can reach: a
 * plain JDK HTTPS server on 127.0.0.1:443 with the certificate made at build time (system property
 * portal.keystore), reached through the hosts file given to the JVM. It serves the app settings
 * from settings.json, checks passwords against accounts.properties, stands in for the site's
 * Google sign-in with one-time codes, takes chat replies and call reports from devices that send a
 * token and key, and serves the files under site/ (logo, avatars). Every request it receives is
 * kept, so a test can read it back. The folder comes from the system property portal.root.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class PortalServer {
    /** One request as the server received it. */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final String body;

        Received(String method, String path, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (Exception e) {
                return new JSONObject();
            }
        }
    }

    private static final Pattern CALL_EVENT = Pattern.compile("/api/v1/app/calls/([^/]+)/(ringing|decline)");
    private static PortalServer running;

    public final Path root;
    public final Properties accounts = new Properties();
    public volatile String settingsJson;
    private final List<Received> received = new ArrayList<>();
    private final Set<String> googleCodes = new HashSet<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;

    private PortalServer(Path root) throws IOException {
        this.root = root;
        try (InputStream in = Files.newInputStream(root.resolve("accounts.properties"))) {
            accounts.load(in);
        }
        settingsJson = new String(Files.readAllBytes(root.resolve("settings.json")), StandardCharsets.UTF_8);
    }

    /** Starts the server once for this JVM and returns it; later calls return the same one. */
    public static synchronized PortalServer start() throws Exception {
        if (running != null) return running;
        PortalServer portal = new PortalServer(Paths.get(System.getProperty("portal.root", "stubs/portal")));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("portal.keystore", "target/portal.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        portal.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        portal.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        portal.server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "portal");
            t.setDaemon(true);
            return t;
        }));
        portal.server.createContext("/", portal::handle);
        portal.server.start();
        running = portal;
        return portal;
    }

    /** Requests received for this exact path, oldest first. */
    public synchronized List<Received> received(String path) {
        List<Received> out = new ArrayList<>();
        for (Received r : received) if (r.path.equals(path)) out.add(r);
        return out;
    }

    public synchronized void clearReceived() {
        received.clear();
    }

    /** Runs the site's Google sign-in for the user: a new one-time code for the app to exchange. */
    private synchronized String issueGoogleCode() {
        String code = newSecret();
        googleCodes.add(code);
        return code;
    }

    private String newSecret() {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> headers = new HashMap<>();
        exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        Received request = new Received(method, path, headers, body.toString(StandardCharsets.UTF_8));
        synchronized (this) {
            received.add(request);
        }
        try {
            route(exchange, request);
        } catch (Exception e) {
            sendError(exchange, 500, "Kesalahan server.");
        }
    }

    private void route(HttpExchange exchange, Received request) throws Exception {
        String path = request.path;
        boolean post = request.method.equals("POST");
        if (path.equals("/api/v1/settings/app")) {
            send(exchange, 200, "application/json", settingsJson.getBytes(StandardCharsets.UTF_8));
        } else if (post && path.equals("/api/v1/auth/login")) {
            JSONObject in = request.json();
            String identifier = in.optString("identifier").trim();
            String password = in.optString("password");
            if (identifier.isEmpty() || password.isEmpty()) {
                sendError(exchange, 422, "Email/nomor HP dan password wajib diisi.");
            } else if (!password.equals(accounts.getProperty(identifier))) {
                sendError(exchange, 401, "Email/nomor HP atau password salah.");
            } else {
                sendToken(exchange, identifier);
            }
        } else if (path.equals("/aplikasi/google")) {
            exchange.getResponseHeaders().add("Location", "evviria://google-login?code=" + issueGoogleCode());
            send(exchange, 302, "text/plain", new byte[0]);
        } else if (post && path.equals("/api/v1/auth/google/exchange")) {
            String code = request.json().optString("code");
            boolean valid;
            synchronized (this) {
                valid = googleCodes.remove(code);
            }
            if (valid) {
                sendToken(exchange, "google:" + code);
            } else {
                sendError(exchange, 400, "Kode masuk Google tidak berlaku. Coba lagi.");
            }
        } else if (post && (path.equals("/api/v1/app/reply") || CALL_EVENT.matcher(path).matches())) {
            if (request.headers.getOrDefault("x-device-token", "").isEmpty()
                    || request.headers.getOrDefault("x-device-key", "").isEmpty()) {
                sendError(exchange, 401, "Perangkat tidak dikenal.");
            } else if (path.equals("/api/v1/app/reply") && request.json().optString("text").trim().isEmpty()) {
                sendError(exchange, 422, "Balasan kosong.");
            } else {
                send(exchange, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
            }
        } else {
            Path file = root.resolve("site").resolve(path.substring(1)).normalize();
            if (request.method.equals("GET") && file.startsWith(root.resolve("site")) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.probeContentType(file), Files.readAllBytes(file));
            } else {
                sendError(exchange, 404, "Tidak ditemukan.");
            }
        }
    }

    private void sendToken(HttpExchange exchange, String account) throws IOException {
        String token = newSecret();
        synchronized (this) {
            refreshTokens.put(token, account);
        }
        send(exchange, 200, "application/json",
                ("{\"refreshToken\":" + JSONObject.quote(token) + "}").getBytes(StandardCharsets.UTF_8));
    }

    /** The account a refresh token was issued to, or null. */
    public synchronized String accountOf(String refreshToken) {
        return refreshTokens.get(refreshToken);
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, "application/json",
                ("{\"error\":{\"message\":" + JSONObject.quote(message) + "}}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
