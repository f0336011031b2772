// Stands in for the services the app talks to, none of which can be reached here: the app's backend
// at WebService.SERVER_URL (/api/<action>), the recipe search API (/recipes) and the UPC lookup API
// (/upc), and any picture under /img/. State lives in memory; recipes, UPC codes and the one
// placeholder picture come from stubs/data/. The mail and push services behind sendEmail and
// sendNotification are recorded, not sent.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
    private static BackendServer instance;

    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> products = new ArrayList<>();
    private final List<JSONObject> shopping = new ArrayList<>();
    private final List<JSONObject> syncs = new ArrayList<>();
    private final List<JSONObject> favourites = new ArrayList<>();
    private final Map<String, JSONObject> profiles = new LinkedHashMap<>();
    private final List<JSONObject> mails = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final Set<String> failing = new HashSet<>();
    private int nextUserId = 1, nextProductId = 1, nextShoppingId = 1, nextSyncId = 1;

    private interface Route { JSONObject answer(String path, Map<String, String> p) throws Exception; }

    private BackendServer(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serve(http, "/api/", (path, p) -> api(path.substring("/api/".length()), p));
        serve(http, "/recipes", (path, p) -> recipes(p));
        serve(http, "/upc", (path, p) -> upc(p));
        // every picture is the one placeholder
        http.createContext("/img/", ex -> send(ex, 200, "image/png", Files.readAllBytes(Path.of("stubs/data/placeholder.png"))));
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public static synchronized BackendServer start(int port) {
        if (instance == null) {
            try {
                instance = new BackendServer(port);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    public synchronized void reset() {
        users.clear(); products.clear(); shopping.clear(); syncs.clear(); favourites.clear();
        profiles.clear(); mails.clear(); notifications.clear(); failing.clear();
        nextUserId = nextProductId = nextShoppingId = nextSyncId = 1;
    }

    // ---- seeding and inspection for tests (no HTTP) ----

    /** Until the next reset, requests for this /api/ action fail with status 500, as when the backend is down. */
    public synchronized void failAction(String action) { failing.add(action); }

    public synchronized int addUser(String name, String email, String password) {
        int id = nextUserId++;
        users.add(obj("id", id, "name", name, "email", email, "password", password));
        return id;
    }

    public synchronized int addProduct(String email, String name, long dateMillis, String productType) {
        int id = nextProductId++;
        products.add(obj("_id", id, "product_name", name, "date", dateMillis, "productType", productType, "email", email));
        return id;
    }

    public synchronized int addShoppingItem(String email, String name, int checked) {
        int id = nextShoppingId++;
        shopping.add(obj("_id", id, "product_name", name, "checked", checked, "email", email));
        return id;
    }

    public synchronized int addSyncPair(String userEmail, String syncEmail, boolean enabled) {
        int id = nextSyncId++;
        syncs.add(obj("_id", id, "userEmail", userEmail, "syncEmail", syncEmail, "enabled", enabled ? "Y" : "N"));
        return id;
    }

    public synchronized List<JSONObject> products(String email) { return copies(ofEmail(products, email)); }

    public synchronized List<JSONObject> shoppingItems(String email) { return copies(ofEmail(shopping, email)); }

    public synchronized List<JSONObject> favourites(String email) { return copies(ofEmail(favourites, email)); }

    public synchronized JSONObject user(String email) { return copy(find(users, "email", email)); }

    public synchronized JSONObject profile(String userId) { return copy(profiles.get(userId)); }

    public synchronized List<JSONObject> sentEmails() { return copies(mails); }

    public synchronized List<String> sentNotifications() { return new ArrayList<>(notifications); }

    public synchronized List<JSONObject> syncPairs() { return copies(syncs); }

    // ---- /api/<action> ----

    private synchronized JSONObject api(String action, Map<String, String> p) throws JSONException {
        if (failing.contains(action)) throw new IllegalStateException(action + " is down");
        String email = arg(p, "email");
        switch (action) {
            case "login": {
                JSONObject u = find(users, "email", arg(p, "userId"));
                if (u == null) return error("User not found");
                if (!u.getString("password").equals(arg(p, "password"))) return error("Wrong password");
                return ok("id", u.getInt("id"), "userEmail", u.getString("email"));
            }
            case "register": {
                String name = arg(p, "name"), password = arg(p, "password");
                if (name.isEmpty() || email.isEmpty() || password.isEmpty() || arg(p, "confirmPassword").isEmpty())
                    return error("All fields are required");
                if (!password.equals(arg(p, "confirmPassword"))) return error("Passwords do not match");
                if (find(users, "email", email) != null) return error("Email already registered");
                return ok("id", addUser(name, email, password), "userEmail", email);
            }
            case "getUserName": {
                JSONObject u = find(users, "email", arg(p, "userEmail"));
                return u == null ? error("User not found") : ok("user", obj("name", u.getString("name")));
            }
            case "profile": {
                if (arg(p, "userId").isEmpty()) return error("userId is required");
                profiles.put(arg(p, "userId"), obj("Id", arg(p, "Id"), "userName", arg(p, "userName"), "avatar",
                        arg(p, "avatar"), "email", email, "gender", arg(p, "gender"), "location", arg(p, "location")));
                return ok();
            }
            case "getProfile":
            case "getProfileWithEmail": {
                JSONObject pr = action.equals("getProfile") ? profiles.get(arg(p, "userId"))
                        : email.isEmpty() ? null : find(new ArrayList<>(profiles.values()), "email", email);
                return pr == null ? error("Profile not found") : ok("profile", pr);
            }
            case "product": {
                Long id = num(arg(p, "id")), date = num(arg(p, "date"));
                if (id == null) return error("Invalid id");
                if (arg(p, "product_name").isEmpty()) return error("Product name is required");
                if (date == null) return error("Invalid date");
                if (id == -1) return ok("id", addProduct(email, arg(p, "product_name"), date, arg(p, "productType")));
                JSONObject pr = byId(products, id);
                if (pr == null) return error("Product not found");
                pr.put("product_name", arg(p, "product_name")).put("date", (long) date).put("productType", arg(p, "productType"));
                return ok("id", pr.getInt("_id"));
            }
            case "getProduct":
                return ok("product", array(ofEmail(products, email)));
            case "removeProduct":
                return remove(products, arg(p, "id"), "Product not found");
            case "searchProduct":
                return ok("product", search(products, email, arg(p, "product_name")));
            case "shoppingProduct": {
                Long id = num(arg(p, "id")), checked = num(arg(p, "checked"));
                int check = checked == null ? 0 : checked.intValue();
                if (id == null) return error("Invalid id");
                if (id == -1) return ok("id", addShoppingItem(email, arg(p, "product_name"), check));
                JSONObject item = byId(shopping, id);
                if (item == null) return error("Product not found");
                item.put("product_name", arg(p, "product_name")).put("checked", check);
                return ok("id", item.getInt("_id"));
            }
            case "getShoppingProduct":
                return ok("product", array(ofEmail(shopping, email)));
            case "removeShoppingProduct":
                return remove(shopping, arg(p, "id"), "Product not found");
            case "searchShoppingProduct":
                return ok("product", search(shopping, email, arg(p, "product_name")));
            case "saveSyncEmail":
                if (arg(p, "syncEmail").isEmpty()) return error("Sync email is required");
                return ok("id", addSyncPair(arg(p, "userEmail"), arg(p, "syncEmail"), false));
            case "getSyncEmail":
                return ok("syncEmail", array(syncs));
            case "Enable": {
                Long id = num(arg(p, "id"));
                JSONObject pair = id == null ? null : byId(syncs, id);
                if (pair == null) return error("Sync not found");
                pair.put("enabled", "Y");
                return ok();
            }
            case "removeSync":
                return remove(syncs, arg(p, "id"), "Sync not found");
            case "saveFavourite": {
                String recipe = arg(p, "recipeName");
                favourites.removeIf(f -> f.optString("email").equalsIgnoreCase(email) && f.optString("recipeName").equals(recipe));
                JSONObject fav = new JSONObject();
                for (String k : new String[] {"userId", "email", "recipeName", "recipeImage", "recipeYield",
                        "recipeDiet", "recipeUrl", "ingredients"})
                    fav.put(k, arg(p, k));
                favourites.add(fav);
                return ok();
            }
            case "getFavourite":
                return ok("favorite", array(ofEmail(favourites, email)));
            case "removeFavourite": {
                String recipe = arg(p, "recipeName");
                return favourites.removeIf(f -> f.optString("recipeName").equals(recipe)) ? ok() : error("Favourite not found");
            }
            case "sendEmail":
                mails.add(obj("email", email, "name", arg(p, "name")));
                return ok();
            case "sendNotification":
                notifications.add(arg(p, "notiText"));
                return ok();
            default:
                return null;
        }
    }

    /** The first item of that email whose non-empty name the text contains, ignoring case; else JSON null. */
    private static Object search(List<JSONObject> list, String email, String text) {
        String t = text.toLowerCase(Locale.ROOT);
        for (JSONObject o : ofEmail(list, email)) {
            String name = o.optString("product_name").trim().toLowerCase(Locale.ROOT);
            if (!name.isEmpty() && t.contains(name)) return o;
        }
        return JSONObject.NULL;
    }

    private static JSONObject remove(List<JSONObject> list, String id, String notFound) {
        Long n = num(id);
        JSONObject o = n == null ? null : byId(list, n);
        if (o == null) return error(notFound);
        list.remove(o);
        return ok();
    }

    // ---- recipe search and UPC lookup, from the data files ----

    private static JSONObject recipes(Map<String, String> p) throws Exception {
        String q = arg(p, "q").trim().toLowerCase(Locale.ROOT);
        JSONArray all = new JSONArray(read("stubs/data/recipes.json"));
        List<JSONObject> hits = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            boolean match = r.getString("label").toLowerCase(Locale.ROOT).contains(q);
            JSONArray lines = r.getJSONArray("ingredientLines");
            for (int j = 0; j < lines.length() && !match; j++)
                match = lines.getString(j).toLowerCase(Locale.ROOT).contains(q);
            if (match) hits.add(obj("recipe", r));
        }
        Long from = num(arg(p, "from")), to = num(arg(p, "to"));
        int start = (int) Math.max(0, Math.min(from == null ? 0 : from, hits.size()));
        int end = (int) Math.max(start, Math.min(to == null ? hits.size() : to, hits.size()));
        return obj("hits", array(hits.subList(start, end)));
    }

    private static JSONObject upc(Map<String, String> p) throws Exception {
        JSONObject codes = new JSONObject(read("stubs/data/upc.json"));
        String code = arg(p, "upc").trim();
        JSONArray items = new JSONArray();
        if (codes.has(code))
            items.put(obj("offers", new JSONArray().put(obj("title", codes.getString(code)))));
        return obj("items", items);
    }

    private static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Path.of(file)), UTF_8);
    }

    // ---- HTTP plumbing ----

    private static void serve(HttpServer http, String prefix, Route route) {
        http.createContext(prefix, ex -> {
            int status = 200;
            JSONObject out;
            try {
                out = route.answer(ex.getRequestURI().getPath(), params(ex));
                if (out == null) {
                    status = 404;
                    out = error("Unknown request " + ex.getRequestURI().getPath());
                }
            } catch (Exception e) {
                status = 500;
                out = error(String.valueOf(e));
            }
            send(ex, status, "application/json; charset=utf-8", out.toString().getBytes(UTF_8));
        });
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Query string and url-encoded form body together; a body value wins over a query value. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        for (String s : new String[] {ex.getRequestURI().getRawQuery(), new String(ex.getRequestBody().readAllBytes(), UTF_8)}) {
            if (s == null || s.isEmpty()) continue;
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return p;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) { // a stray '%': keep the raw text
            return s;
        }
    }

    // ---- small helpers ----

    private static String arg(Map<String, String> p, String key) { return p.getOrDefault(key, ""); }

    /** The number in s, or null if it holds none. */
    private static Long num(String s) {
        try {
            return Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject o : list) if (o.optString(key).equalsIgnoreCase(value)) return o;
        return null;
    }

    private static JSONObject byId(List<JSONObject> list, long id) {
        for (JSONObject o : list) if (o.optInt("_id", -1) == id) return o;
        return null;
    }

    private static List<JSONObject> ofEmail(List<JSONObject> list, String email) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list) if (o.optString("email").equalsIgnoreCase(email)) out.add(o);
        return out;
    }

    private static JSONArray array(List<JSONObject> list) {
        JSONArray a = new JSONArray();
        for (JSONObject o : list) a.put(o);
        return a;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return o == null ? null : new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<JSONObject> copies(List<JSONObject> list) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list) out.add(copy(o));
        return out;
    }

    /** A JSONObject from key, value pairs (JSONObject.NULL keeps a key with a JSON null). */
    private static JSONObject obj(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(Object... kv) {
        Object[] all = new Object[kv.length + 2];
        all[0] = "result";
        all[1] = "OK";
        System.arraycopy(kv, 0, all, 2, kv.length);
        return obj(all);
    }

    private static JSONObject error(String message) { return obj("result", "ERROR", "message", message); }
}
