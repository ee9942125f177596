/*
 * Plain stand-in for the GoodVPN master service, which provisions VPN servers and so is not
 * rebuilt. An HTTPS server on 127.0.0.1:443 (api.example, discord.com and www.youtube.com point
 * here through the JVM's hosts file) serves the POST calls that MasterApi makes from
 * stubs/host/master.json: access codes with their role and profile, locations with their server,
 * the default server. It tracks enrollments and aktivist leases, and answers the two addresses
 * that the bypass checks. Tests may queue one reply, close a location or stop serving the checks.
 */
package su.privevex.goodvpn.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MasterServer {
    /** A lease that is not renewed for this long is free again. */
    private static final long LEASE_MILLIS = 30_000;
    private static JSONObject data;
    private static final Map<String, String> addresses = new HashMap<>();
    /** Server id → the lease that holds its aktivist slot, and when it was last renewed. */
    private static final Map<String, String> leases = new HashMap<>();
    private static final Map<String, Long> renewed = new HashMap<>();
    private static final Set<String> closed = ConcurrentHashMap.newKeySet();
    private static final Set<String> unserved = ConcurrentHashMap.newKeySet();
    private static volatile int nextStatus;
    private static volatile String nextBody;

    private MasterServer() {}

    static synchronized void start() throws Exception {
        if (data != null) return;
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/host/master.json")),
                StandardCharsets.UTF_8));
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 50);
        } catch (BindException running) {
            // Another class loader of this JVM has started it already.
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "master");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", MasterServer::handle);
        server.start();
    }

    /** The next call to the master gets this status and body, whatever it asks. */
    public static void reply(int status, String body) {
        nextBody = body;
        nextStatus = status;
    }

    /** Takes a location out of every catalog, or puts it back. */
    public static void close(String location, boolean value) {
        if (value) closed.add(location); else closed.remove(location);
    }

    /** Whether one of the two addresses that the bypass checks is served. */
    public static void serve(String path, boolean value) {
        if (value) unserved.remove(path); else unserved.add(path);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status;
        String body = "";
        try {
            if (path.equals("/api/v10/gateway") || path.equals("/generate_204")) {
                status = unserved.contains(path) ? 404 : path.equals("/generate_204") ? 204 : 200;
                if (status == 200) body = "{\"url\":\"wss://gateway.discord.gg\"}";
            } else if (nextStatus != 0) {
                status = nextStatus;
                body = nextBody;
                nextStatus = 0;
            } else {
                JSONObject answer = new JSONObject();
                status = answer(exchange, path, answer);
                body = answer.toString();
            }
        } catch (JSONException | RuntimeException error) {
            status = 400;
            body = "{\"error\":\"bad_request\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            if (status != 204) output.write(bytes);
        }
    }

    private static synchronized int answer(HttpExchange exchange, String path, JSONObject answer)
            throws IOException, JSONException {
        if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith("/desktop/v1/")) return 404;
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String code = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        JSONObject account = data.getJSONObject("codes").optJSONObject(code);
        if (account == null) return 401;
        String role = account.getString("role");
        String action = path.substring("/desktop/v1/".length());
        JSONObject locations = data.getJSONObject("locations");
        if (action.equals("login") || action.equals("locations")) {
            JSONObject listed = new JSONObject();
            for (Iterator<String> ids = locations.keys(); ids.hasNext(); ) {
                String id = ids.next();
                if (closed.contains(id)) continue;
                JSONObject location = locations.getJSONObject(id);
                listed.put(id, new JSONObject().put("name", location.getString("name"))
                        .put("city", location.getString("city")).put("country", location.getString("country")));
            }
            answer.put("role", role).put("profile", account.getString("profile"))
                    .put("default_server", data.getString("default_server")).put("locations", listed);
            return 200;
        }
        byte[] raw = exchange.getRequestBody().readAllBytes();
        JSONObject request = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        String server = request.getString("server");
        String publicKey = request.getString("public_key");
        String lease = request.optString("lease", null);
        switch (action) {
            case "personal/register":
                if (!role.equals("personal")) return 403;
                break;
            case "aktivist/acquire":
                if (!role.equals("aktivist") || lease == null) return 403;
                if (leases.containsKey(server) && !leases.get(server).equals(lease)
                        && System.currentTimeMillis() - renewed.get(server) < LEASE_MILLIS) return 409;
                leases.put(server, lease);
                renewed.put(server, System.currentTimeMillis());
                break;
            case "aktivist/renew":
                if (lease == null || !lease.equals(leases.get(server))) return 409;
                renewed.put(server, System.currentTimeMillis());
                return 200;
            case "aktivist/release":
                if (lease != null && lease.equals(leases.get(server))) {
                    leases.remove(server);
                    renewed.remove(server);
                }
                return 200;
            default:
                return 404;
        }
        if (!locations.has(server) || closed.contains(server)) return 404;
        JSONObject location = locations.getJSONObject(server);
        String address = addresses.computeIfAbsent(publicKey, key -> "10.8.0." + (addresses.size() + 2) + "/32");
        answer.put("address", address).put("connection", new JSONObject().put("location", server)
                .put("peer", new JSONObject().put("type", "wireguard")
                        .put("server", location.getString("endpoint"))
                        .put("port", location.getInt("port"))
                        .put("public-key", location.getString("public_key"))
                        .put("amnezia-wg-option", new JSONObject().put("version", 2).put("jc", 4)
                                .put("jmin", 40).put("jmax", 70).put("s1", 0).put("s2", 0)
                                .put("h1", 1).put("h2", 2).put("h3", 3).put("h4", 4))
                        .put("dns", new JSONArray().put("10.8.0.1"))
                        .put("allowed-ips", new JSONArray().put("0.0.0.0/0"))));
        return 200;
    }
}
