/**
 * A small working replacement for the app's REST server, which can't be had (see README). It keeps
 * users, mosques, follows, posts, likes, comments, messages, notifications and uploaded files in
 * memory, seeded with mosques from /apiserver/seed.json, and computes every answer from them.
 * Pushes that the real server would send through GCM are kept by push key for takePushes.
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every request runs through the synchronized handle, so calls touch the shared maps and lists one
 * at a time. route serves stored images to GET without an API key, parses the query and the
 * url-encoded or multipart body into a Call, lets login issue a new token, and answers 401 when
 * X-API-Key names no token. Later paths are tried in order by match, which replaces the Call's
 * matcher each time, so arg and num read the last pattern tried. Any RuntimeException becomes a
 * 500. Likes, comments, posts and messages can add a notification, and notify also queues a push
 * when the receiver has a GCM key.
 */
public class ApiServer {

    private static final double NEARBY_RADIUS_KM = 10;
    private static final Pattern TAG = Pattern.compile("(?<!&)#(\\w+)", Pattern.UNICODE_CHARACTER_CLASS);

    private static class User { String id, username, email, nickname = "", avatar, created, gcmKey; }
    private static class Comment { String user, text, created; }
    private static class Post {
        int id; String user, mosque, text, type, attachment = "", created;
        Set<String> likes = new LinkedHashSet<>();
        List<Comment> comments = new ArrayList<>();
    }
    private static class Message { String from, to, text, created; }

    private final HttpServer http;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, JsonObject> mosques = new LinkedHashMap<>();
    private final Map<String, Set<String>> follows = new HashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, List<JsonObject>> notifications = new HashMap<>();
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String[]> reports = new ArrayList<>();
    private int nextMosqueId = 1, nextPostId = 1, nextFileId = 1;

    private ApiServer(int port) throws IOException {
        InputStream seed = ApiServer.class.getResourceAsStream("/apiserver/seed.json");
        for (JsonElement m : JsonParser.parseReader(new InputStreamReader(seed, StandardCharsets.UTF_8)).getAsJsonArray()) {
            JsonObject mosque = m.getAsJsonObject();
            mosques.put(mosque.get("id").getAsString(), mosque);
            nextMosqueId = Math.max(nextMosqueId, mosque.get("id").getAsInt() + 1);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized List<Map<String, String>> takePushes(String gcmKey) {
        List<Map<String, String>> taken = pushes.remove(gcmKey);
        return taken == null ? new ArrayList<Map<String, String>>() : taken;
    }

    // <editor-fold desc="HTTP">

    /** A request's parsed parts: path groups, query and body fields, uploaded files and the caller. */
    private static class Call {
        String method, path; Matcher m; User me;
        Map<String, String> form = new HashMap<>();
        Map<String, byte[]> uploads = new HashMap<>();
        String arg(int group) { return m.group(group); }
        int num(int group) { return Integer.parseInt(m.group(group)); }
    }

    private static class Answer {
        final int status; final byte[] body; final String type;
        Answer(int status, byte[] body, String type) { this.status = status; this.body = body; this.type = type; }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            answer = route(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = error(500, "server error");
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private Answer route(HttpExchange exchange) throws IOException {
        Call c = new Call();
        c.method = exchange.getRequestMethod();
        c.path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) parseForm(query, c.form);
        if (c.method.equals("GET") && c.path.matches("/(assets/img/masjid|assets/img/post|upload)/[^/]+")) {
            byte[] file = files.get(c.path);
            return file == null ? error(404, "not found") : new Answer(200, file, "image/jpeg");
        }
        parseBody(exchange, c);
        if (match(c, "POST", "/api2/json/login")) return login(c);
        String key = exchange.getRequestHeaders().getFirst("X-API-Key");
        c.me = key == null ? null : tokens.get(key);
        if (c.me == null) return error(401, "invalid API key");

        if (match(c, "POST", "/api2/json/profile/edit")) return json(editProfile(c));
        if (match(c, "GET", "/masjid/featured/(\\d+)/(\\d+)")) return json(popular(c, ""));
        if (match(c, "POST", "/api2/json/popular/masjid/(\\d+)/(\\d+)")) return json(popular(c, c.form.get("search")));
        if (match(c, "POST", "/api2/json/masjid/nearby")) return json(byDistance(c, NEARBY_RADIUS_KM, -1, 0));
        if (match(c, "POST", "/masjid/all/(\\d+)/(\\d+)")) return json(byDistance(c, Double.MAX_VALUE, c.num(1), c.num(2)));
        if (match(c, "POST", "/api2/json/masjid/following")) return json(following(c));
        if (match(c, "POST", "/api2/json/masjid/add")) return json(saveMosque(c, null));
        if (!match(c, "POST", "/api2/json/masjid/(get|follow|unfollow|report|edit)/(\\d+)")
                && !match(c, "POST", "/api2/json/timeline/masjid/(\\d+)(?:/(\\d+)/(\\d+))?")) return postRoutes(c);
        JsonObject mosque = mosques.get(c.arg(c.m.groupCount() == 2 ? 2 : 1));
        if (mosque == null) return error(404, "no such masjid");
        String id = mosque.get("id").getAsString();
        if (c.m.groupCount() == 3) return json(timeline(c, p -> p.mosque.equals(id), 2));
        switch (c.arg(1)) {
            case "get": return json(mosqueJson(mosque, c.me, null));
            case "follow": followSet(c.me).add(id); return success();
            case "unfollow": followSet(c.me).remove(id); return success();
            case "report": reports.add(new String[]{"masjid", id, c.me.id, c.form.get("alasan")}); return success();
            default: return json(saveMosque(c, mosque));
        }
    }

    private Answer postRoutes(Call c) {
        if (match(c, "POST", "/api2/json/timeline/follows/(\\d+)/(\\d+)/(\\d+)")) {
            Set<String> followed = followSet(user(c.arg(1)));
            return json(timeline(c, p -> followed.contains(p.mosque), 2));
        }
        if (match(c, "POST", "/api2/json/timeline/user/(\\d+)/(\\d+)/(\\d+)")) return json(timeline(c, p -> p.user.equals(c.arg(1)), 2));
        if (match(c, "POST", "/api2/json/timeline/tag/([^/]+)(?:/(\\d+)/(\\d+))?")) {
            String tag = decode(c.arg(1)).toLowerCase();
            return json(timeline(c, p -> tagsOf(p).contains(tag), 2));
        }
        if (match(c, "POST", "/api2/json/popular/tag")) return json(popularTags());
        if (match(c, "POST", "/api2/json/post")) return newPost(c);
        if (match(c, "POST", "/api2/json/message/send/(\\d+)")) return sendMessage(c);
        if (match(c, "POST", "/api2/json/message/get/(\\d+)/(\\d+)/(\\d+)")) return json(conversation(c));
        if (match(c, "POST", "/api2/json/message/get/?")) return json(inbox(c));
        if (match(c, "POST", "/api2/json/notification")) {
            JsonArray list = new JsonArray();
            for (JsonObject n : notifications.getOrDefault(c.me.id, Collections.<JsonObject>emptyList())) list.add(n);
            return json(list);
        }
        if (!match(c, "POST", "/api2/json/(post)/(\\d+)") && !match(c, "GET", "/api2/json/post/(\\d+)/(del)")
                && !match(c, "POST", "/api2/json/post/(\\d+)/(report)/") && !match(c, "GET", "/api2/json/(like|unlike|getcomment)/(\\d+)")
                && !match(c, "POST", "/api2/json/(comment)/(\\d+)")) return error(404, "no such endpoint");
        boolean idFirst = c.arg(1).matches("\\d+");
        Post post = post(c.arg(idFirst ? 1 : 2));
        if (post == null) return error(404, "no such post");
        switch (c.arg(idFirst ? 2 : 1)) {
            case "post": return editPost(c, post);
            case "del":
                if (!post.user.equals(c.me.id)) return error(403, "not your post");
                posts.remove(post);
                return success();
            case "report": reports.add(new String[]{"post", "" + post.id, c.me.id, c.form.get("alasan")}); return success();
            case "like":
                if (post.likes.add(c.me.id)) notifyAbout(post, 1, c.me, "liked your post");
                return success();
            case "unlike": post.likes.remove(c.me.id); return success();
            case "getcomment":
                JsonArray list = new JsonArray();
                for (Comment comment : post.comments) {
                    JsonObject o = new JsonObject();
                    o.addProperty("text", comment.text);
                    o.addProperty("created", comment.created);
                    o.add("user", userJson(user(comment.user), true));
                    list.add(o);
                }
                return json(list);
            default:
                Comment comment = new Comment();
                comment.user = c.me.id;
                comment.text = c.form.getOrDefault("text", "");
                comment.created = now();
                post.comments.add(comment);
                notifyAbout(post, 2, c.me, "commented on your post");
                return success();
        }
    }

    private boolean match(Call c, String method, String pattern) {
        c.m = Pattern.compile(pattern).matcher(c.path);
        return c.method.equals(method) && c.m.matches();
    }

    private void parseBody(HttpExchange exchange, Call c) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        byte[] body = bytes.toByteArray();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) return;
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!type.startsWith("multipart/form-data") || !boundary.find()) {
            parseForm(new String(body, StandardCharsets.ISO_8859_1), c.form);
            return;
        }
        // Each part: "--boundary\r\n", headers, "\r\n\r\n", content, "\r\n".
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (headers.contains("filename=")) c.uploads.put(name.group(1), content);
                else c.form.put(name.group(1), text(content));
            }
            start = next;
        }
    }

    /** httpmime's plain StringBody writes ISO-8859-1; other clients send UTF-8. */
    private static String text(byte[] content) {
        String utf8 = new String(content, StandardCharsets.UTF_8);
        return utf8.indexOf('\uFFFD') >= 0 ? new String(content, StandardCharsets.ISO_8859_1) : utf8;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void parseForm(String encoded, Map<String, String> into) {
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Answer json(JsonElement element) {
        return new Answer(200, gson.toJson(element).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private Answer success() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return json(o);
    }

    private Answer error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new Answer(status, gson.toJson(o).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    // </editor-fold>

    // <editor-fold desc="Users">

    private Answer login(Call c) {
        String email = c.form.get("user");
        if (email == null || email.isEmpty()) return error(400, "user missing");
        User user = null;
        for (User u : users) if (u.username.equalsIgnoreCase(email)) user = u;
        if (user == null) {
            user = new User();
            user.id = "" + (users.size() + 1);
            user.username = user.email = email;
            user.created = now();
            users.add(user);
        }
        String nickname = c.form.get("nickname");
        if (user.nickname.isEmpty() && nickname != null) user.nickname = nickname;
        user.gcmKey = c.form.get("gcm_key");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        JsonObject o = userJson(user, false);
        o.addProperty("token", token);
        return json(o);
    }

    private JsonElement editProfile(Call c) {
        User me = c.me;
        if (c.form.containsKey("nickname")) me.nickname = c.form.get("nickname");
        String email = c.form.get("email");
        if (email != null && !email.isEmpty()) me.email = email;
        byte[] avatar = c.uploads.get("avatar");
        if (avatar != null) me.avatar = store("/upload/", me.id + "_" + nextFileId++ + ".jpg", avatar);
        return userJson(me, false);
    }

    private User user(String id) {
        for (User u : users) if (u.id.equals(id)) return u;
        return null;
    }

    private JsonObject userJson(User u, boolean inPost) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        if (inPost) o.addProperty("user_id", u.id);
        o.addProperty("username", u.username);
        o.addProperty("nickname", u.nickname);
        o.addProperty("email", u.email);
        o.addProperty("created", u.created);
        o.addProperty("avatar", u.avatar);
        return o;
    }

    // </editor-fold>

    // <editor-fold desc="Mosques">

    private Set<String> followSet(User u) {
        return u == null ? new LinkedHashSet<String>() : follows.computeIfAbsent(u.id, k -> new LinkedHashSet<>());
    }

    private int followers(String mosqueId) {
        int n = 0;
        for (Set<String> set : follows.values()) if (set.contains(mosqueId)) n++;
        return n;
    }

    private List<JsonObject> activeMosques() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : mosques.values()) if ("1".equals(m.get("is_active").getAsString())) list.add(m);
        return list;
    }

    private JsonObject mosqueJson(JsonObject mosque, User caller, Double distance) {
        JsonObject o = mosque.deepCopy();
        String id = mosque.get("id").getAsString();
        o.addProperty("follower_count", "" + followers(id));
        o.addProperty("is_following", followSet(caller).contains(id) ? 1 : 0);
        if (distance != null) o.addProperty("distance", distance);
        return o;
    }

    private JsonArray popular(Call c, String search) {
        String q = search == null ? "" : search.toLowerCase();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : activeMosques()) if (m.get("name").getAsString().toLowerCase().contains(q)) list.add(m);
        list.sort(Comparator.comparingInt((JsonObject m) -> -followers(m.get("id").getAsString())));
        JsonArray out = new JsonArray();
        for (JsonObject m : page(list, c.num(1), c.num(2))) out.add(mosqueJson(m, c.me, null));
        return out;
    }

    private JsonArray byDistance(Call c, double radius, int limit, int offset) {
        double lat = Double.parseDouble(c.form.get("lat")), lng = Double.parseDouble(c.form.get("lng"));
        Map<JsonObject, Double> distances = new HashMap<>();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : activeMosques()) {
            double d = distanceKm(lat, lng, m.get("lat").getAsDouble(), m.get("lng").getAsDouble());
            distances.put(m, d);
            if (d <= radius) list.add(m);
        }
        list.sort(Comparator.comparingDouble(distances::get));
        JsonArray out = new JsonArray();
        for (JsonObject m : limit < 0 ? list : page(list, limit, offset)) out.add(mosqueJson(m, c.me, distances.get(m)));
        return out;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JsonArray following(Call c) {
        JsonArray out = new JsonArray();
        for (String id : followSet(c.me)) out.add(mosqueJson(mosques.get(id), c.me, null));
        return out;
    }

    /** Adds a mosque (waiting for approval) when mosque is null, else applies the sent fields to it. */
    private JsonObject saveMosque(Call c, JsonObject mosque) {
        if (mosque == null) {
            mosque = new JsonObject();
            mosque.addProperty("id", "" + nextMosqueId++);
            for (String field : new String[]{"name", "lat", "lng", "image", "tentang", "info", "layanan", "event", "program", "address", "level_0", "level_1", "level_2"}) {
                mosque.addProperty(field, "");
            }
            mosque.addProperty("is_active", "0");
            mosque.addProperty("created", now());
            mosques.put(mosque.get("id").getAsString(), mosque);
        }
        for (String field : new String[]{"name", "lat", "lng", "tentang", "layanan", "info", "event", "program"}) {
            if (c.form.containsKey(field)) mosque.addProperty(field, c.form.get(field));
        }
        byte[] image = c.uploads.get("image");
        if (image != null) mosque.addProperty("image", store("/assets/img/masjid/", mosque.get("id").getAsString() + "_" + nextFileId++ + ".jpg", image));
        return mosqueJson(mosque, c.me, null);
    }

    // </editor-fold>

    // <editor-fold desc="Posts">

    private Post post(String id) {
        for (Post p : posts) if (("" + p.id).equals(id)) return p;
        return null;
    }

    private JsonObject postJson(Post p, User caller, User shownUser) {
        JsonObject o = new JsonObject();
        o.addProperty("id", "" + p.id);
        o.addProperty("attachment", p.attachment);
        o.addProperty("type", p.type);
        o.addProperty("text", p.text);
        o.addProperty("created", p.created);
        o.add("user", userJson(shownUser, true));
        JsonObject mosque = mosqueJson(mosques.get(p.mosque), caller, null);
        mosque.addProperty("masjid_id", p.mosque);
        o.add("masjid", mosque);
        o.addProperty("rating", p.likes.size());
        o.addProperty("comment_count", p.comments.size());
        o.addProperty("is_liked", p.likes.contains(caller.id) ? 1 : 0);
        return o;
    }

    /** Newest first; paths without limit and offset get every match. */
    private JsonArray timeline(Call c, java.util.function.Predicate<Post> filter, int limitGroup) {
        List<Post> list = new ArrayList<>();
        for (int i = posts.size() - 1; i >= 0; i--) if (filter.test(posts.get(i))) list.add(posts.get(i));
        if (c.arg(limitGroup) != null) list = page(list, c.num(limitGroup), c.num(limitGroup + 1));
        JsonArray out = new JsonArray();
        for (Post p : list) out.add(postJson(p, c.me, user(p.user)));
        return out;
    }

    private static List<String> tagsOf(Post p) {
        List<String> tags = new ArrayList<>();
        Matcher m = TAG.matcher(p.text);
        while (m.find()) if (!tags.contains(m.group(1).toLowerCase())) tags.add(m.group(1).toLowerCase());
        return tags;
    }

    private JsonArray popularTags() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Post p : posts) for (String tag : tagsOf(p)) counts.merge(tag, 1, Integer::sum);
        List<String> tags = new ArrayList<>(counts.keySet());
        tags.sort(Comparator.comparingInt((String t) -> -counts.get(t)));
        JsonArray out = new JsonArray();
        for (String tag : tags) {
            JsonObject o = new JsonObject();
            o.addProperty("id", tag);
            o.addProperty("text", "#" + tag);
            o.addProperty("rating", counts.get(tag));
            out.add(o);
        }
        return out;
    }

    private Answer newPost(Call c) {
        String mosqueId = c.form.get("masjid");
        JsonObject result = new JsonObject();
        if (mosqueId == null || !followSet(c.me).contains(mosqueId)) {
            result.addProperty("success", false);
            return json(result);
        }
        Post p = new Post();
        p.id = nextPostId++;
        p.user = c.me.id;
        p.mosque = mosqueId;
        p.created = now();
        posts.add(p);
        editPost(c, p);
        for (Map.Entry<String, Set<String>> entry : follows.entrySet()) {
            if (entry.getValue().contains(mosqueId) && !entry.getKey().equals(c.me.id)) {
                notify(user(entry.getKey()), 3, p, c.me, null, mosques.get(mosqueId).get("name").getAsString() + " has a new post");
            }
        }
        result.addProperty("success", true);
        result.addProperty("id", "" + p.id);
        return json(result);
    }

    private Answer editPost(Call c, Post p) {
        if (!p.user.equals(c.me.id)) return error(403, "not your post");
        p.text = c.form.getOrDefault("text", p.text == null ? "" : p.text);
        p.type = c.form.getOrDefault("type", p.type == null ? "0" : p.type);
        byte[] picture = c.uploads.get("attachment");
        if (picture != null) {
            p.attachment = store("/assets/img/post/", p.id + ".jpg", picture);
        } else if ("".equals(c.form.get("attachment"))) {
            files.remove("/assets/img/post/" + p.attachment);
            p.attachment = "";
        }
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.addProperty("id", "" + p.id);
        return json(result);
    }

    private void notifyAbout(Post p, int type, User actor, String text) {
        if (!p.user.equals(actor.id)) notify(user(p.user), type, p, actor, null, pushName(actor) + " " + text);
    }

    /** How a push names the user who caused it: the nickname, else the e-mail's part before "@". */
    private static String pushName(User u) {
        return u.nickname.isEmpty() ? u.email.split("@")[0] : u.nickname;
    }

    // </editor-fold>

    // <editor-fold desc="Messages and notifications">

    private JsonObject messageJson(Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("user_from", m.from);
        o.addProperty("user_to", m.to);
        o.addProperty("text", m.text);
        o.addProperty("created", m.created);
        o.add("user", userJson(user(m.from), false));
        return o;
    }

    private Answer sendMessage(Call c) {
        User to = user(c.arg(1));
        if (to == null) return error(404, "no such user");
        Message m = new Message();
        m.from = c.me.id;
        m.to = to.id;
        m.text = c.form.getOrDefault("text", "");
        m.created = now();
        messages.add(m);
        notify(to, 4, null, c.me, m, pushName(c.me) + ": " + m.text);
        return success();
    }

    private JsonArray conversation(Call c) {
        String other = c.arg(1);
        List<Message> list = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if ((m.from.equals(c.me.id) && m.to.equals(other)) || (m.to.equals(c.me.id) && m.from.equals(other))) list.add(m);
        }
        JsonArray out = new JsonArray();
        for (Message m : page(list, c.num(2), c.num(3))) out.add(messageJson(m));
        return out;
    }

    private JsonArray inbox(Call c) {
        Set<String> partners = new LinkedHashSet<>();
        JsonArray out = new JsonArray();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            String partner = m.from.equals(c.me.id) ? m.to : m.to.equals(c.me.id) ? m.from : null;
            if (partner == null || !partners.add(partner)) continue;
            JsonObject o = messageJson(m);
            o.remove("user");
            User u = user(partner);
            o.addProperty("username", u.username);
            o.addProperty("nickname", u.nickname);
            o.addProperty("avatar", u.avatar);
            out.add(o);
        }
        return out;
    }

    /** Keeps a NotificationItem for the receiver and the push the real server would send for it. */
    private void notify(User receiver, int type, Post post, User actor, Message message, String text) {
        JsonObject item = new JsonObject();
        item.addProperty("type", type);
        if (post != null) item.add("post", postJson(post, receiver, actor));
        item.add("receiver", userJson(receiver, false));
        item.addProperty("serverMessage", text);
        if (message != null) item.add("message", messageJson(message));
        notifications.computeIfAbsent(receiver.id, k -> new ArrayList<>()).add(item);
        if (receiver.gcmKey == null || receiver.gcmKey.isEmpty()) return;
        Map<String, String> push = new HashMap<>();
        push.put("data", gson.toJson(item));
        push.put("message", text);
        pushes.computeIfAbsent(receiver.gcmKey, k -> new ArrayList<>()).add(push);
    }

    // </editor-fold>

    /** offset is the index of the last item the client already holds; 0 means it holds none. */
    private static <T> List<T> page(List<T> list, int limit, int offset) {
        int start = Math.min(offset == 0 ? 0 : offset + 1, list.size());
        return list.subList(start, Math.min(start + limit, list.size()));
    }

    private String store(String dir, String name, byte[] content) {
        files.put(dir + name, content);
        return name;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
