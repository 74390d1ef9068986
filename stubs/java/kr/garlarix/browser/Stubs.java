/*
 * Loads the PKCS12 key, registers a handler for each host name, and serves them all from one HTTPS
 * server on loopback port 443. Each request is routed by its Host header with any ":443" suffix
 * dropped: an unknown name gets a 404, a thrown exception becomes a 500 carrying its text, and the
 * exchange is closed in every case. The send, json, body, data and query helpers are shared by the
 * host handlers.
 */
package kr.garlarix.browser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the servers the app names (see shared/PROJECT.md and the README): one HTTPS server
 * on this machine's port 443 that answers for every name in stubs/hosts, with the certificate
 * that stubs/certs.sh made. It hands each request to the stand-in for its host; each stand-in
 * works from its own files in stubs/data.
 */
final class Stubs {
    interface Host { void handle(HttpExchange exchange) throws Exception; }

    static final File DATA = new File(System.getProperty("stubs.data", "stubs/data"));
    static final File DIR = new File(System.getProperty("stubs.dir", "target/stubs"));
    static final Map<String, Host> hosts = new LinkedHashMap<>();
    static HttpsServer server;

    /**
     * Starts the server once per JVM; later calls do nothing.
     */
    static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(new File(DIR, "server.p12"))) { keys.load(input, "stubs-server".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "stubs-server".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        CentralStub central = new CentralStub();
        SuiteStoreStub store = new SuiteStoreStub();
        NativePageStub pages = new NativePageStub();
        hosts.put("talk.example", new UpdateFeedStub()::handle);
        hosts.put("for.example", store::release);
        hosts.put("for.portal.example", exchange -> { if (exchange.getRequestURI().getPath().startsWith("/apps/")) store.install(exchange); else pages.handle(exchange); });
        hosts.put("suite.example", new IpfsIndexStub()::handle);
        hosts.put("mall.portal.example", exchange -> { if (exchange.getRequestURI().getPath().startsWith("/api/")) MallStub.handle(exchange); else pages.handle(exchange); });
        hosts.put("central.service.example", central::handle);
        // putIfAbsent keeps the routes set above, so only names not already registered fall back
        // to the page handler.
        for (String official : IpfsFrontend.HOSTS) hosts.putIfAbsent(official, pages::handle);
        HttpsServer next = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        next.setHttpsConfigurator(new HttpsConfigurator(tls));
        next.setExecutor(Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task, "stubs"); thread.setDaemon(true); return thread; }));
        next.createContext("/", exchange -> {
            try {
                String name = exchange.getRequestHeaders().getFirst("Host");
                Host host = hosts.get(name == null ? "" : name.replaceFirst(":443$", ""));
                if (host == null) send(exchange, 404, "text/plain", "unknown host");
                else host.handle(exchange);
            } catch (Exception error) {
                send(exchange, 500, "text/plain", String.valueOf(error));
            } finally {
                exchange.close();
            }
        });
        next.start();
        server = next;
    }

    static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        hosts.clear();
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString());
    }

    static JSONObject body(HttpExchange exchange) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = exchange.getRequestBody()) { input.transferTo(output); }
        return new JSONObject(output.toString("UTF-8"));
    }

    static JSONObject data(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8));
    }

    /**
     * The value of a query parameter, or null.
     */
    static String query(HttpExchange exchange, String key) throws Exception {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && parts[0].equals(key)) return java.net.URLDecoder.decode(parts[1], "UTF-8");
        }
        return null;
    }
}
