/*
 * Stand-in for the app's HTTP API (../shared/api.md), whose real server can't be had here. It
 * keeps users, tokens, lines, comments, likes, favorites, reports and log entries in memory,
 * seeded at its start from seed.json beside it, and computes every answer from that state and
 * the request. It speaks plain HTTP/1.1 over the JDK's sockets, because the JDK's HttpServer
 * sends only the standard reason phrases, and the app shows the phrase of a refusal to the user.
 */
package apistandin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiStandIn {

    /** The key that DBLogger sends with a log entry. */
    static final String LOG_KEY = "YOUR_API_KEY";
    private static final int PAGE = 20;
    private static final long DAY = 24L * 60 * 60 * 1000;

    static class User {
        int id;
        String nickname, firstname, lastname, email, password, dob, biography;
    }

    static class Category {
        int id;
        String name, color;
    }

    static class Line {
        int id, baseLikes, baseFavorites;
        User poster;
        Category category;
        String text;
        long submitted;
        final Set<Integer> likedBy = new LinkedHashSet<>();
        final Set<Integer> favoritedBy = new LinkedHashSet<>();
    }

    static class Comment {
        int id;
        Line line;
        User poster;
        String text;
        long submitted;
    }

    /** A refusal: the status code and the reason phrase that says what went wrong. */
    static class Refusal extends Exception {
        final int code;

        Refusal(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final List<Category> categories = new ArrayList<>();
    private final List<Line> lines = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private final List<JSONObject> logs = new ArrayList<>();
    private int nextUserId = 1, nextLineId = 1, nextCommentId = 1;

    private ServerSocket serverSocket;
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "api-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    public ApiStandIn() {
        reset();
    }

    /** Puts the state back to the seed. */
    public synchronized void reset() {
        users.clear();
        tokens.clear();
        categories.clear();
        lines.clear();
        comments.clear();
        reports.clear();
        logs.clear();
        nextUserId = nextLineId = nextCommentId = 1;
        try (InputStream in = ApiStandIn.class.getResourceAsStream("seed.json")) {
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            long now = System.currentTimeMillis();
            JSONArray seedUsers = seed.getJSONArray("users");
            for (int i = 0; i < seedUsers.length(); i++) {
                addUser(seedUsers.getJSONObject(i));
            }
            JSONArray seedCategories = seed.getJSONArray("categories");
            for (int i = 0; i < seedCategories.length(); i++) {
                Category category = new Category();
                category.id = i + 1;
                category.name = seedCategories.getJSONObject(i).getString("name");
                category.color = seedCategories.getJSONObject(i).getString("color");
                categories.add(category);
            }
            JSONArray seedLines = seed.getJSONArray("lines");
            for (int i = 0; i < seedLines.length(); i++) {
                JSONObject s = seedLines.getJSONObject(i);
                Line line = addLine(users.get(s.getInt("user")), categories.get(s.getInt("category") - 1),
                        s.getString("text"), now - s.getInt("days_ago") * DAY - i * 60000L);
                line.baseLikes = s.getInt("likes");
                line.baseFavorites = s.getInt("favorites");
            }
            JSONArray seedComments = seed.getJSONArray("comments");
            for (int i = 0; i < seedComments.length(); i++) {
                JSONObject s = seedComments.getJSONObject(i);
                addComment(findLine(s.getInt("line")), users.get(s.getInt("user")), s.getString("text"),
                        now - s.getInt("days_ago") * DAY - (seedComments.length() - i) * 60000L);
            }
        } catch (IOException | JSONException | Refusal e) {
            throw new IllegalStateException("seed.json can't be read", e);
        }
    }

    /** Starts serving on a free loopback port; the API's base URL is then url(). */
    public void start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    workers.execute(() -> serve(socket));
                } catch (IOException e) {
                    // A failed accept: wait for the next connection.
                }
            }
        }, "api-stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String url() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/";
    }

    /** The log entries that log/save stored, oldest first. */
    public synchronized List<JSONObject> logs() {
        return new ArrayList<>(logs);
    }

    /** The reports that report and report/comment recorded, oldest first. */
    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    // ---- HTTP ----

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
                int colon = header.indexOf(':');
                if (colon > 0) {
                    headers.put(header.substring(0, colon).trim().toLowerCase(Locale.US), header.substring(colon + 1).trim());
                }
            }
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            String target = parts[1];
            int question = target.indexOf('?');
            String path = (question < 0 ? target : target.substring(0, question)).replaceFirst("^/", "");
            Map<String, String> query = new HashMap<>();
            if (question >= 0) {
                for (String pair : target.substring(question + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            int code = 200;
            String reason = "OK";
            String answer;
            try {
                answer = handle(parts[0], path, query, headers.get("x-authorization"), body,
                        "http://" + headers.getOrDefault("host", "127.0.0.1") + "/").toString();
            } catch (Refusal refusal) {
                code = refusal.code;
                reason = refusal.getMessage();
                answer = new JSONObject().put("status", code).put("message", reason).toString();
            } catch (JSONException | NumberFormatException | NullPointerException e) {
                code = 400;
                reason = "Malformed request";
                answer = new JSONObject().put("status", code).put("message", reason).toString();
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: application/json; charset=utf-8\r\n"
                    + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (IOException | JSONException e) {
            // The client went away.
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    // ---- The API ----

    synchronized JSONObject handle(String method, String path, Map<String, String> query, String authorization,
                                   String body, String base) throws Refusal, JSONException {
        JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        switch (method + " " + path) {
            case "POST register":
                return ok(register(in));
            case "POST login":
                return ok(login(authorization));
            case "POST authenticate":
                return new JSONObject().put("status", tokens.containsKey(authorization) ? 200 : 401);
            case "GET categories": {
                JSONArray list = new JSONArray();
                for (Category category : categories) {
                    list.put(new JSONObject().put("id", "" + category.id).put("name", category.name).put("color", category.color));
                }
                return ok(list);
            }
            case "GET lines/random/hot":
                return page(select(null, null, null), HOT, offset, base);
            case "GET lines/random/new":
                return page(select(null, null, null), NEWEST, offset, base);
            case "GET lines/category/hot":
                return page(select(category(query.get("category")), null, null), HOT, offset, base);
            case "GET lines/category/new":
                return page(select(category(query.get("category")), null, null), NEWEST, offset, base);
            case "GET lines/search":
                return page(search(query.get("keywords")), HOT, offset, base);
            case "GET lines/favorited": {
                User user = user(authorization);
                Category category = query.containsKey("category") ? category(query.get("category")) : null;
                return page(select(category, null, user), NEWEST, offset, base);
            }
            case "GET lines/user":
                return page(select(null, user(authorization), null), NEWEST, offset, base);
            case "GET lines/top20/week":
                return top20(7, base);
            case "GET lines/top20/month":
                return top20(30, base);
            case "GET lines/top20/overall":
                return top20(-1, base);
            case "POST lines/submit": {
                User user = user(authorization);
                String text = in.optString("text").trim();
                return ok(new JSONObject().put("id", addLine(user, category(in.optString("category")), text,
                        System.currentTimeMillis()).id));
            }
            case "POST lines/delete": {
                User user = user(authorization);
                Line line = findLine(in.getInt("pid"));
                if (line.poster != user) {
                    throw new Refusal(403, "You can only delete your own pickup lines");
                }
                lines.remove(line);
                comments.removeIf(comment -> comment.line == line);
                return ok();
            }
            case "POST comment": {
                User user = user(authorization);
                String text = in.optString("comment").trim();
                return ok(new JSONObject().put("id", addComment(findLine(Integer.parseInt(query.get("pid"))), user, text,
                        System.currentTimeMillis()).id));
            }
            case "DELETE comment": {
                User user = user(authorization);
                Comment comment = findComment(Integer.parseInt(query.get("cid")));
                if (comment.poster != user) {
                    throw new Refusal(403, "You can only delete your own comments");
                }
                comments.remove(comment);
                return ok();
            }
            case "GET comments":
                return comments(findLine(Integer.parseInt(query.get("pid"))), tokens.get(authorization), offset);
            case "POST report":
                return report("line", findLine(in.getInt("pid")).id);
            case "POST report/comment":
                return report("comment", findComment(in.getInt("cid")).id);
            case "GET user/liked/and/favorited": {
                User user = user(authorization);
                Line line = findLine(Integer.parseInt(query.get("pid")));
                return ok(new JSONObject().put("liked", line.likedBy.contains(user.id))
                        .put("favorited", line.favoritedBy.contains(user.id)).put("user_id", user.id));
            }
            case "POST user/like/or/favorite": {
                User user = user(authorization);
                Line line = findLine(in.getInt("pid"));
                Set<Integer> set;
                switch (in.optString("type")) {
                    case "like":
                        set = line.likedBy;
                        break;
                    case "favorite":
                        set = line.favoritedBy;
                        break;
                    default:
                        throw new Refusal(400, "The type must be like or favorite");
                }
                if (!set.remove(user.id)) {
                    set.add(user.id);
                }
                return ok(new JSONObject().put("liked", line.likedBy.contains(user.id))
                        .put("favorited", line.favoritedBy.contains(user.id))
                        .put("likes", likes(line)).put("favorites", favorites(line)));
            }
            case "GET user/details": {
                User user = user(authorization);
                int count = 0;
                for (Line line : lines) {
                    if (line.poster == user) {
                        count++;
                    }
                }
                return ok(new JSONObject().put("id", user.id).put("nickname", user.nickname)
                        .put("firstname", user.firstname).put("lastname", user.lastname).put("email", user.email)
                        .put("dob", user.dob).put("biography", user.biography).put("lines", count));
            }
            case "POST user/update/biography": {
                User user = user(authorization);
                user.biography = in.getString("biography");
                return ok();
            }
            case "POST log/save": {
                if (!LOG_KEY.equals(authorization)) {
                    throw new Refusal(401, "Unknown API key");
                }
                for (String field : new String[]{"type", "trigger", "message"}) {
                    if (in.optString(field).isEmpty()) {
                        throw new Refusal(400, "The log entry has no " + field);
                    }
                }
                logs.add(in);
                return ok();
            }
            default:
                throw new Refusal(404, "No such resource: " + method + " " + path);
        }
    }

    private JSONObject register(JSONObject in) throws Refusal, JSONException {
        for (String field : new String[]{"firstname", "lastname", "dob", "email", "password", "nickname"}) {
            if (in.optString(field).isEmpty()) {
                throw new Refusal(400, "The " + field + " is missing");
            }
        }
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(in.getString("email"))) {
                throw new Refusal(409, "This email address is already registered");
            }
            if (user.nickname.equalsIgnoreCase(in.getString("nickname"))) {
                throw new Refusal(409, "This nickname is already taken");
            }
        }
        return new JSONObject().put("id", addUser(in).id);
    }

    private String login(String authorization) throws Refusal {
        int colon = authorization == null ? -1 : authorization.indexOf(':');
        if (colon > 0) {
            String email = authorization.substring(0, colon);
            String password = authorization.substring(colon + 1);
            for (User user : users.values()) {
                if (user.email.equalsIgnoreCase(email) && user.password.equals(password)) {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, user);
                    return token;
                }
            }
        }
        throw new Refusal(401, "Email and password combination does not match");
    }

    private User user(String authorization) throws Refusal {
        User user = tokens.get(authorization);
        if (user == null) {
            throw new Refusal(401, "You are not signed in or your session has expired");
        }
        return user;
    }

    private Category category(String id) throws Refusal {
        for (Category category : categories) {
            if (("" + category.id).equals(id)) {
                return category;
            }
        }
        throw new Refusal(404, "No such category");
    }

    private Line findLine(int id) throws Refusal {
        for (Line line : lines) {
            if (line.id == id) {
                return line;
            }
        }
        throw new Refusal(404, "This pickup line does not exist anymore");
    }

    private Comment findComment(int id) throws Refusal {
        for (Comment comment : comments) {
            if (comment.id == id) {
                return comment;
            }
        }
        throw new Refusal(404, "This comment does not exist anymore");
    }

    private User addUser(JSONObject in) throws JSONException {
        User user = new User();
        user.id = nextUserId++;
        user.nickname = in.getString("nickname");
        user.firstname = in.getString("firstname");
        user.lastname = in.getString("lastname");
        user.email = in.getString("email");
        user.password = in.getString("password");
        user.dob = in.getString("dob");
        user.biography = in.optString("biography");
        users.put(user.id, user);
        return user;
    }

    private Line addLine(User poster, Category category, String text, long submitted) {
        Line line = new Line();
        line.id = nextLineId++;
        line.poster = poster;
        line.category = category;
        line.text = text;
        line.submitted = submitted;
        lines.add(line);
        return line;
    }

    private Comment addComment(Line line, User poster, String text, long submitted) {
        Comment comment = new Comment();
        comment.id = nextCommentId++;
        comment.line = line;
        comment.poster = poster;
        comment.text = text;
        comment.submitted = submitted;
        comments.add(comment);
        return comment;
    }

    private static int likes(Line line) {
        return line.baseLikes + line.likedBy.size();
    }

    private static int favorites(Line line) {
        return line.baseFavorites + line.favoritedBy.size();
    }

    private static final Comparator<Line> NEWEST = (a, b) -> Long.compare(b.submitted, a.submitted);
    private static final Comparator<Line> HOT = Comparator.comparingInt(ApiStandIn::likes).reversed().thenComparing(NEWEST);

    /** The lines of a category, of a poster and favorited by a user; null leaves that out. */
    private List<Line> select(Category category, User poster, User favoritedBy) {
        List<Line> selected = new ArrayList<>();
        for (Line line : lines) {
            if ((category == null || line.category == category) && (poster == null || line.poster == poster)
                    && (favoritedBy == null || line.favoritedBy.contains(favoritedBy.id))) {
                selected.add(line);
            }
        }
        return selected;
    }

    /** The lines that hold every keyword in their text or their poster's nickname, in any case. */
    private List<Line> search(String keywords) throws Refusal {
        if (keywords == null || keywords.trim().isEmpty()) {
            throw new Refusal(400, "Please type in some keywords");
        }
        List<Line> found = new ArrayList<>();
        for (Line line : lines) {
            String haystack = (line.text + " " + line.poster.nickname).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String keyword : keywords.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
                all &= haystack.contains(keyword);
            }
            if (all) {
                found.add(line);
            }
        }
        return found;
    }

    private JSONObject page(List<Line> selected, Comparator<Line> order, int offset, String base) throws JSONException {
        selected.sort(order);
        JSONArray list = new JSONArray();
        for (int i = Math.max(offset, 0); i < selected.size() && i < offset + PAGE; i++) {
            list.put(toJson(selected.get(i), base));
        }
        return ok(list);
    }

    private JSONObject top20(int days, String base) throws JSONException {
        long since = days < 0 ? Long.MIN_VALUE : System.currentTimeMillis() - days * DAY;
        List<Line> selected = new ArrayList<>();
        for (Line line : lines) {
            if (line.submitted >= since) {
                selected.add(line);
            }
        }
        return page(selected, HOT, 0, base);
    }

    private JSONObject comments(Line line, User reader, int offset) throws JSONException {
        List<Comment> ofLine = new ArrayList<>();
        for (Comment comment : comments) {
            if (comment.line == line) {
                ofLine.add(comment);
            }
        }
        ofLine.sort(Comparator.comparingLong(comment -> comment.submitted));
        JSONArray list = new JSONArray();
        for (int i = Math.max(offset, 0); i < ofLine.size() && i < offset + PAGE; i++) {
            Comment comment = ofLine.get(i);
            list.put(new JSONObject().put("id", comment.id).put("comment", comment.text)
                    .put("poster_nickname", comment.poster.nickname).put("poster_id", comment.poster.id)
                    .put("submit_date", date(comment.submitted)).put("own", comment.poster == reader));
        }
        return ok(list);
    }

    private JSONObject report(String type, int id) throws JSONException {
        reports.add(new JSONObject().put("type", type).put("id", id));
        return ok();
    }

    private JSONObject toJson(Line line, String base) throws JSONException {
        int commentCount = 0;
        for (Comment comment : comments) {
            if (comment.line == line) {
                commentCount++;
            }
        }
        return new JSONObject().put("id", line.id).put("text", line.text).put("likes", likes(line))
                .put("favorites", favorites(line)).put("comments", commentCount)
                .put("poster_nickname", line.poster.nickname).put("poster_id", line.poster.id)
                .put("poster_biography", line.poster.biography).put("submit_date", date(line.submitted))
                .put("share_img", base + "share/" + line.id + ".png").put("category_id", "" + line.category.id)
                .put("category_name", line.category.name).put("category_color", line.category.color);
    }

    private static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", 200);
    }

    private static JSONObject ok(Object content) throws JSONException {
        return ok().put("content", content);
    }
}
