/*
 * Stand-in for the storage server, which can't be had here. It serves the endpoints that the
 * library calls, each at "/" + its EndpointConfig constant, keeps users (from stubs/users.json),
 * items, accesses and fragments in memory, and computes every reply from what it was sent.
 * Start it alone with: mvn -q test-compile exec:java -Dexec.mainClass=storage.StorageServer -Dexec.args=PORT
 */
package storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telnolix.sdk.api.EndpointConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class StorageServer {

    public static final Path USERS_FILE = Path.of("stubs", "users.json");

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final int STATE_DELETED = 2;

    /** One request: the user its token names (null if none), its JSON query and its raw body. */
    private record Call(JSONObject user, JSONObject query, byte[] body, String contentType) {
    }

    private interface Endpoint {
        Object serve(Call call);
    }

    /** A 4xx reply with {"error": message}. */
    private static final class Failure extends RuntimeException {
        private final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer server;
    private final JSONArray users;
    private final Map<String, Endpoint> routes = new HashMap<>();
    private final Map<Integer, JSONObject> items = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> fragments = new LinkedHashMap<>();
    private final Map<Integer, byte[]> contents = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    public StorageServer(int port, JSONArray users) throws IOException {
        this.users = users;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        routes.put(EndpointConfig.credentialsUrl, this::credentials);
        routes.put(EndpointConfig.itemListUrl, call -> records(call, call.query().has("item_ids")));
        routes.put(EndpointConfig.itemGetUrl, call -> records(call, true));
        routes.put(EndpointConfig.itemCreateUrl, this::create);
        routes.put(EndpointConfig.itemSubmitUrl, this::create);
        routes.put(EndpointConfig.itemUpdateUrl, this::update);
        routes.put(EndpointConfig.itemDeleteUrl, this::delete);
        routes.put(EndpointConfig.itemDescendantsUrl, this::descendants);
        routes.put(EndpointConfig.itemKeyTokenUrl, this::byKeyToken);
        routes.put(EndpointConfig.fragmentListUrl, this::fragmentList);
        routes.put(EndpointConfig.contentStoreUrl, this::storeFragment);
        routes.put(EndpointConfig.itemUpdateNoteUrl, this::storeFragment);
        routes.put(EndpointConfig.contentGetUrl, this::content);
        routes.put(EndpointConfig.groupUsersListUrl, this::groupUsers);
    }

    public static void main(String[] args) throws IOException {
        StorageServer server = new StorageServer(Integer.parseInt(args[0]), readUsers());
        System.out.println("Stand-in storage server on " + server.start());
    }

    public static JSONArray readUsers() throws IOException {
        return new JSONArray(Files.readString(USERS_FILE));
    }

    /** Starts serving and returns the port, which the system picks when 0 was given. */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Endpoint endpoint = routes.get(path);
            if (endpoint == null) {
                throw new Failure(404, "not_found");
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            JSONObject query = new JSONObject();
            if (exchange.getRequestURI().getRawQuery() != null) {
                for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
                }
            } else if (contentType.startsWith("application/json") && body.length > 0) {
                query = new JSONObject(new String(body, StandardCharsets.UTF_8));
            }
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            JSONObject user = userWhere("token", authorization.replaceFirst("^Bearer ", ""));
            if (user == null && !path.equals(EndpointConfig.credentialsUrl)) {
                throw new Failure(403, "unauthenticated");
            }
            synchronized (this) {
                reply = endpoint.serve(new Call(user, query, body, contentType));
            }
            exchange.getResponseHeaders().add("Set-Cookie", "XSRF-TOKEN="
                    + Base64.getEncoder().encodeToString(randomBytes(16)).replace("=", "%3D") + "; Path=/");
            exchange.getResponseHeaders().add("Set-Cookie", "telnolix_xcsa_=" + randomHex(16) + "; Path=/");
        } catch (Failure failure) {
            status = failure.status;
            reply = new JSONObject().put("error", failure.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            reply = new JSONObject().put("error", "bad_request");
        }
        byte[] bytes;
        if (reply instanceof byte[]) {
            bytes = (byte[]) reply;
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        } else {
            bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object credentials(Call call) {
        JSONObject user = userWhere("token", call.query().optString("access_token", null));
        if (user == null) {
            throw new Failure(400, "invalid_username_or_password");
        }
        return publicUser(user);
    }

    private Object records(Call call, boolean onlyNamed) {
        List<Integer> named = onlyNamed ? ids(call.query().getString("item_ids")) : null;
        JSONArray records = new JSONArray();
        for (JSONObject item : items.values()) {
            if (sees(item, call.user()) && (named == null || named.contains(item.getInt("id")))) {
                records.put(record(item, call.user()));
            }
        }
        return records;
    }

    private Object create(Call call) {
        JSONArray sent = call.query().getJSONArray("items");
        for (int i = 0; i < sent.length(); i++) {
            if (!sent.getJSONObject(i).isNull("parent_id")) {
                visibleItem(sent.getJSONObject(i).getInt("parent_id"), call.user());
            }
        }
        JSONArray records = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject in = sent.getJSONObject(i);
            JSONObject sentOwner = in.optJSONObject("owner");
            JSONObject owner = new JSONObject();
            owner.put("id", nextId++);
            owner.put("accessible_id", sentOwner != null && sentOwner.optJSONObject("user") != null
                    ? sentOwner.getJSONObject("user").getInt("id") : call.user().getInt("id"));
            owner.put("group_id", sentOwner == null || sentOwner.isNull("group_id") ? JSONObject.NULL : sentOwner.get("group_id"));
            owner.put("private", call.query().optBoolean("privateFile") || sentOwner != null && sentOwner.optBoolean("private"));
            owner.put("password", sentOwner != null ? sentOwner.getString("password") : in.getJSONObject("access").getString("password"));
            JSONArray accesses = new JSONArray();
            JSONArray sentAccesses = in.optJSONArray("accesses");
            for (int a = 0; sentAccesses != null && a < sentAccesses.length(); a++) {
                accesses.put(access(sentAccesses.getJSONObject(a)));
            }
            String now = LocalDateTime.now().format(DATE_FORMAT);
            JSONObject item = new JSONObject()
                    .put("id", nextId++)
                    .put("parent_id", in.isNull("parent_id") ? JSONObject.NULL : in.getInt("parent_id"))
                    .put("state", in.optInt("state"))
                    .put("meta_data", in.getString("meta_data"))
                    .put("created_at", now)
                    .put("updated_at", now)
                    .put("owner", owner)
                    .put("accesses", accesses)
                    .put("key_id", String.valueOf(nextId++))
                    .put("key_token", randomHex(20));
            items.put(item.getInt("id"), item);
            records.put(record(item, call.user()));
        }
        return records;
    }

    // An access as sent, with its own id, missing numbers as 0 and missing ids as null.
    private JSONObject access(JSONObject in) {
        boolean main = in.optBoolean("main");
        return new JSONObject()
                .put("id", nextId++)
                .put("accessible_id", in.getInt("accessible_id"))
                .put("accessible_identity", in.optInt("accessible_identity"))
                .put("group_id", idOrNull(in, "group_id"))
                .put("for_client_id", main ? JSONObject.NULL
                        : in.isNull("for_client_id") ? in.get("accessible_id") : in.get("for_client_id"))
                .put("password", in.getString("password"))
                .put("main", main)
                .put("type", in.optInt("type"))
                .put("shared_from_group_id", idOrNull(in, "shared_from_group_id"))
                .put("shared_from_identity", in.optInt("shared_from_identity"))
                .put("shared_from_user_id", idOrNull(in, "shared_from_user_id"));
    }

    private Object update(Call call) {
        JSONArray sent = call.query().getJSONArray("items");
        List<JSONObject> found = found(sent, call.user());
        JSONArray records = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject in = sent.getJSONObject(i);
            JSONObject item = found.get(i);
            for (String key : new String[] {"state", "meta_data", "parent_id"}) {
                if (in.has(key)) {
                    item.put(key, in.get(key));
                }
            }
            JSONObject access = in.optJSONObject("access");
            if (access != null && access.has("password")) {
                ownEntry(item, call.user()).put("password", access.getString("password"));
            }
            item.put("updated_at", LocalDateTime.now().format(DATE_FORMAT));
            records.put(record(item, call.user()));
        }
        return records;
    }

    private Object delete(Call call) {
        JSONArray sent = call.query().getJSONArray("items");
        List<JSONObject> found = found(sent, call.user());
        JSONArray states = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            found.get(i).put("state", sent.getJSONObject(i).getInt("state"));
            states.put(new JSONObject().put("id", found.get(i).getInt("id")).put("state", found.get(i).getInt("state")));
        }
        return states;
    }

    private Object descendants(Call call) {
        JSONArray records = new JSONArray();
        Deque<Integer> parents = new ArrayDeque<>(ids(call.query().getString("item_ids")));
        while (!parents.isEmpty()) {
            int parent = parents.pop();
            for (JSONObject item : items.values()) {
                if (!item.isNull("parent_id") && item.getInt("parent_id") == parent && sees(item, call.user())) {
                    records.put(record(item, call.user()));
                    parents.push(item.getInt("id"));
                }
            }
        }
        return records;
    }

    private Object byKeyToken(Call call) {
        for (JSONObject item : items.values()) {
            if (item.getInt("state") != STATE_DELETED
                    && item.getString("key_id").equals(call.query().optString("key_id"))
                    && item.getString("key_token").equals(call.query().optString("key_token"))) {
                return record(item, call.user());
            }
        }
        throw new Failure(404, "item_not_found");
    }

    private Object fragmentList(Call call) {
        int itemId = visibleItem(call.query().getInt("item_id"), call.user()).getInt("id");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject fragment : fragments.values()) {
            if (fragment.getInt("item_id") == itemId) {
                list.add(fragment);
            }
        }
        list.sort(Comparator.comparingInt(fragment -> fragment.getInt("position")));
        return new JSONArray(list);
    }

    private Object storeFragment(Call call) {
        Map<String, byte[]> parts = multipart(call.body(), call.contentType());
        if (!parts.containsKey("content") || !parts.containsKey("item_id") || !parts.containsKey("position")) {
            throw new Failure(400, "bad_request");
        }
        int itemId = visibleItem(Integer.parseInt(new String(parts.get("item_id"), StandardCharsets.US_ASCII)), call.user()).getInt("id");
        int position = Integer.parseInt(new String(parts.get("position"), StandardCharsets.US_ASCII));
        fragments.values().removeIf(fragment -> fragment.getInt("item_id") == itemId && fragment.getInt("position") == position);
        JSONObject fragment = new JSONObject().put("id", nextId++).put("item_id", itemId)
                .put("position", position).put("size", parts.get("content").length);
        fragments.put(fragment.getInt("id"), fragment);
        contents.put(fragment.getInt("id"), parts.get("content"));
        return fragment;
    }

    private Object content(Call call) {
        JSONObject fragment = fragments.get(call.query().getInt("fragment_id"));
        if (fragment == null || !sees(items.get(fragment.getInt("item_id")), call.user())) {
            throw new Failure(404, "fragment_not_found");
        }
        return contents.get(fragment.getInt("id"));
    }

    private Object groupUsers(Call call) {
        JSONArray group = new JSONArray();
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getInt("group_id") == call.query().getInt("group_id")) {
                group.put(publicUser(users.getJSONObject(i)));
            }
        }
        return group;
    }

    /** The item's record as the user sees it. */
    private JSONObject record(JSONObject item, JSONObject user) {
        int id = item.getInt("id");
        long size = 0;
        for (JSONObject fragment : fragments.values()) {
            size += fragment.getInt("item_id") == id ? fragment.getLong("size") : 0;
        }
        int children = 0;
        for (JSONObject child : items.values()) {
            children += !child.isNull("parent_id") && child.getInt("parent_id") == id && child.getInt("state") != STATE_DELETED ? 1 : 0;
        }
        JSONObject owner = item.getJSONObject("owner");
        JSONObject record = new JSONObject()
                .put("id", id)
                .put("parent_id", item.get("parent_id"))
                .put("state", item.getInt("state"))
                .put("meta_data", item.getString("meta_data"))
                .put("created_at", item.getString("created_at"))
                .put("updated_at", item.getString("updated_at"))
                .put("size", size)
                .put("children", children)
                .put("key_id", item.getString("key_id"))
                .put("key_token", item.getString("key_token"))
                .put("owner", new JSONObject()
                        .put("accessible_id", owner.getInt("accessible_id"))
                        .put("group_id", owner.get("group_id"))
                        .put("private", owner.getBoolean("private"))
                        .put("password", owner.getString("password"))
                        .put("user", publicUser(userWhere("id", owner.getInt("accessible_id")))));
        JSONObject own = ownEntry(item, user);
        if (own != null) {
            record.put("access", new JSONObject().put("id", own.getInt("id")).put("item_id", id)
                    .put("type", own.optInt("type")).put("private", own.optBoolean("private"))
                    .put("password", own.getString("password")));
        }
        boolean owns = owner.getInt("accessible_id") == user.getInt("id");
        JSONArray accesses = new JSONArray();
        JSONArray shared = new JSONArray();
        for (Object access : item.getJSONArray("accesses")) {
            JSONObject entry = new JSONObject((JSONObject) access, JSONObject.getNames((JSONObject) access));
            accesses.put(entry.put("user", publicUser(userWhere("id", entry.getInt("accessible_id")))));
            if (owns && !entry.getBoolean("main") && entry.getInt("accessible_id") != user.getInt("id")) {
                // The library reads each shared and received entry as the JSON text of an object.
                shared.put(new JSONObject(entry.toString()).put("item_id", id).put("accessible_type", "user")
                        .put("user_ident", String.valueOf(entry.getInt("accessible_id"))).toString());
            }
        }
        if (!owns && own != null) {
            record.put("received_accesses", new JSONArray().put(new JSONObject().put("id", own.getInt("id"))
                    .put("type", own.optInt("type")).put("shared_from_identity", own.optInt("shared_from_identity"))
                    .put("user_ident", String.valueOf(owner.getInt("accessible_id"))).toString()));
        }
        return record.put("accesses", accesses).put("shared_accesses", shared);
    }

    /** The owner entry when the user owns the item, else the user's access that is not main. */
    private JSONObject ownEntry(JSONObject item, JSONObject user) {
        JSONObject owner = item.getJSONObject("owner");
        if (owner.getInt("accessible_id") == user.getInt("id")) {
            return owner;
        }
        for (Object access : item.getJSONArray("accesses")) {
            JSONObject entry = (JSONObject) access;
            if (entry.getInt("accessible_id") == user.getInt("id") && !entry.getBoolean("main")) {
                return entry;
            }
        }
        return null;
    }

    private boolean sees(JSONObject item, JSONObject user) {
        if (item.getInt("state") == STATE_DELETED) {
            return false;
        }
        if (item.getJSONObject("owner").getInt("accessible_id") == user.getInt("id")) {
            return true;
        }
        for (Object access : item.getJSONArray("accesses")) {
            if (((JSONObject) access).getInt("accessible_id") == user.getInt("id")) {
                return true;
            }
        }
        return false;
    }

    private JSONObject visibleItem(int id, JSONObject user) {
        JSONObject item = items.get(id);
        if (item == null || !sees(item, user)) {
            throw new Failure(404, "item_not_found");
        }
        return item;
    }

    // The stored items that the sent {id} entries name, all checked before any is changed.
    private List<JSONObject> found(JSONArray sent, JSONObject user) {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < sent.length(); i++) {
            found.add(visibleItem(sent.getJSONObject(i).getInt("id"), user));
        }
        return found;
    }

    private JSONObject userWhere(String key, Object value) {
        for (int i = 0; i < users.length(); i++) {
            if (String.valueOf(users.getJSONObject(i).get(key)).equals(String.valueOf(value))) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject publicUser(JSONObject user) {
        JSONObject result = new JSONObject();
        for (String key : new String[] {"id", "group_id", "rsa_public", "rsa_public_main"}) {
            result.put(key, user.get(key));
        }
        return result;
    }

    private static Object idOrNull(JSONObject json, String key) {
        return json.isNull(key) ? JSONObject.NULL : json.get(key);
    }

    // The "[1,2]" text of an item_ids query.
    private static List<Integer> ids(String text) {
        List<Integer> ids = new ArrayList<>();
        for (Object id : new JSONArray(text)) {
            ids.add(((Number) id).intValue());
        }
        return ids;
    }

    /** The parts of a multipart/form-data body by name, each value as raw bytes. */
    private static Map<String, byte[]> multipart(byte[] body, String contentType) {
        byte[] delimiter = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.US_ASCII);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int next = indexOf(body, delimiter, start + delimiter.length);
            int headersEnd = indexOf(body, headerEnd, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.US_ASCII);
            int nameStart = headers.indexOf("name=\"") + 6;
            // The value ends before the CRLF that precedes the next delimiter.
            parts.put(headers.substring(nameStart, headers.indexOf('"', nameStart)),
                    Arrays.copyOfRange(body, headersEnd + headerEnd.length, next - 2));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private String randomHex(int length) {
        StringBuilder hex = new StringBuilder();
        for (byte b : randomBytes(length)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
