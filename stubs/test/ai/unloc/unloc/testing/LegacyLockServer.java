// Stand-in for the legacy lock SDK's server (a server that can't be had here): a plain local HTTP server on
// 127.0.0.1 that answers the SDK's requests from what the test gives it, users (access token -> user id) and grants
// (user -> lock ids) and the locks' keys, and from what the SDK sent before:
//   POST Auth/Auth/UserInfo              the bearer token's user ({"id"}), 401 for an unknown token.
//   PUT Users/{u}/Mobiles                registers a mobile ({"id": "m<n>"}) and queues a RenewKey notification for
//                                        each lock granted to the user.
//   DELETE Users/{u}/Mobiles/{m}         deregisters it.
//   GET Mobiles/{m}/Notifications        the mobile's queue; DELETE Mobiles/{m}/Notifications/{n} takes one off.
//   POST Mobiles/{m}/Keys/$/Request      a key ({"id","lockId","grantId","validBefore","key"}) for a lock granted
//                                        to the mobile's user whose key it holds, 403 otherwise.
//   GET Users/{u}/UserGrants/{g}         the grant ({"id","boundLockId"}).
// Anything else, or a request from another user's token, is 404/401. `requests` logs "METHOD path" in order.
package ai.unloc.unloc.testing;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.model.SymmetricKey;

public class LegacyLockServer implements AutoCloseable {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, String> mobiles = Collections.synchronizedMap(new HashMap<>()); // mobile id -> user id

    private final Gson gson = new Gson();
    private final Map<String, String> users = new HashMap<>(); // token -> user id
    private final Map<String, List<String>> grants = new HashMap<>(); // user id -> lock ids
    private final Map<String, SymmetricKey> keys = new HashMap<>(); // lock id -> the lock's key
    private final Map<String, Map<String, Map<String, Object>>> notifications = new HashMap<>(); // mobile -> id -> notification
    private final HttpServer server;
    private int next;

    /** Listens on 127.0.0.1 at the port (0: any free one). */
    public LegacyLockServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                synchronized (this) {
                    handle(exchange);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public String baseUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public LegacyLockServer user(String token, String userId, String... lockIds) {
        users.put(token, userId);
        grants.put(userId, List.of(lockIds));
        return this;
    }

    public LegacyLockServer lockKey(String lockId, SymmetricKey key) {
        keys.put(lockId, key);
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceFirst("^/api/v1/", "").split("/");
        requests.add(method + " " + exchange.getRequestURI().getPath());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String user = auth == null ? null : users.get(auth.replaceFirst("^Bearer ", ""));
        if (user == null) {
            answer(exchange, 401, null);
            return;
        }
        String route = method + " " + String.join("/", path).replaceAll("(Users|Mobiles|Notifications|UserGrants)/[^/$]+", "$1/*");
        String mobile = path.length > 1 && path[0].equals("Mobiles") ? path[1] : path.length > 3 ? path[3] : null;
        if (path[0].equals("Mobiles") && !user.equals(mobiles.get(mobile))
                || path[0].equals("Users") && !path[1].equals(user)) {
            answer(exchange, 401, null);
            return;
        }
        switch (route) {
            case "POST Auth/Auth/UserInfo":
                answer(exchange, 200, Map.of("id", user));
                return;
            case "PUT Users/*/Mobiles": {
                String id = "m" + ++next;
                mobiles.put(id, user);
                Map<String, Map<String, Object>> queue = new LinkedHashMap<>();
                for (String lockId : grants.get(user)) {
                    String n = "n" + ++next;
                    queue.put(n, Map.of("id", n, "notificationType", "RenewKey", "lockId", lockId));
                }
                notifications.put(id, queue);
                answer(exchange, 200, Map.of("id", id));
                return;
            }
            case "DELETE Users/*/Mobiles/*":
                mobiles.remove(mobile);
                notifications.remove(mobile);
                answer(exchange, 204, null);
                return;
            case "GET Mobiles/*/Notifications":
                answer(exchange, 200, new ArrayList<>(notifications.get(mobile).values()));
                return;
            case "DELETE Mobiles/*/Notifications/*":
                answer(exchange, notifications.get(mobile).remove(path[3]) != null ? 204 : 404, null);
                return;
            case "POST Mobiles/*/Keys/$/Request": {
                Map<?, ?> request = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class);
                String lockId = (String) request.get("lockId");
                SymmetricKey key = keys.get(lockId);
                if (!grants.get(user).contains(lockId) || key == null) {
                    answer(exchange, 403, null);
                    return;
                }
                answer(exchange, 200, Map.of("id", "k" + ++next, "lockId", lockId, "grantId", grantId(user, lockId),
                        "validBefore", "2099-01-01T00:00:00Z", "key", Map.of("cipherAlgorithm", key.getCipherAlgorithm(),
                                "hashAlgorithm", key.getHashAlgorithm(), "key", key.getKey(), "keyRef", key.getKeyRef())));
                return;
            }
            case "GET Users/*/UserGrants/*":
                for (String lockId : grants.get(user)) {
                    if (grantId(user, lockId).equals(path[3])) {
                        answer(exchange, 200, Map.of("id", path[3], "boundLockId", lockId));
                        return;
                    }
                }
            default:
                answer(exchange, 404, null);
        }
    }

    private static String grantId(String user, String lockId) {
        return "g-" + user + "-" + lockId.replaceAll("[^A-Za-z0-9]", "");
    }

    private void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] out = body == null ? new byte[0] : gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length > 0 ? out.length : -1);
        if (out.length > 0) exchange.getResponseBody().write(out);
    }
}
