// Stand-in for the Elbevik web API, which can't be had here, for the tests and the app's start: a
// small HTTP server on the JDK's own server, listening at the api_base_url setting. Members,
// sessions, releases and media live in memory, made by earlier calls; answers take the shapes
// that the app's callers parse, and errors are non-200 JSON {"error": "...", "code": "4001"}.
package com.elbevik.android.stub;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    private static final int PAGE = 100;
    private static final String[] PROFILE = { "firstname", "lastname", "email", "city", "address", "zipcode" };
    private static final Pattern PART_NAME = Pattern.compile("; name=\"([^\"]*)\"");

    private static HttpServer server;
    private static String base;
    private static long nextId = 1;
    private static final Map<String, Member> members = new HashMap<>();
    private static final Map<String, Member> sessions = new HashMap<>();
    private static final TreeMap<Long, JSONObject> media = new TreeMap<>();
    private static final Map<Long, byte[]> files = new HashMap<>();
    private static final Map<String, Integer> reminders = new HashMap<>();

    private static final class Member {
        final long id;
        final String login;
        final String password;
        final JSONObject profile = new JSONObject();
        final TreeMap<Long, JSONObject> releases = new TreeMap<>();
        final TreeSet<Long> media = new TreeSet<>();

        Member(long id, String login, String password) {
            this.id = id;
            this.login = login;
            this.password = password;
        }
    }

    private static final class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    // Starts listening once; later calls do nothing.
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        base = ElbevikApp.getInstance().getString(R.string.api_base_url);
        URI uri = URI.create(base);
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort()), 0);
        } catch (IOException e) {
            throw new IllegalStateException("The API stand-in cannot listen at " + base, e);
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    // Forgets every member, session, release and media.
    public static synchronized void reset() {
        members.clear();
        sessions.clear();
        media.clear();
        files.clear();
        reminders.clear();
        nextId = 1;
    }

    // Moderation, which the stand-in does not do itself: 4 accepts a media, 5 refuses it.
    public static synchronized void setMediaState(long mediaId, int state) throws JSONException {
        media.get(mediaId).put("state", state);
    }

    public static synchronized int remindersSent(String email) {
        Integer count = reminders.get(email);
        return count == null ? 0 : count;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, List<String>> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] file = null;
        if (type != null && type.startsWith("multipart/form-data")) {
            file = parseMultipart(body, type.replaceAll(".*boundary=([^;]*).*", "$1"), params);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        int status = 200;
        String contentType = "application/json";
        byte[] reply;
        try {
            Object result = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params, file,
                    exchange.getRequestHeaders().getFirst("Authorization"));
            if (result instanceof byte[]) {
                contentType = "image/jpeg";
                reply = (byte[]) result;
            } else {
                if (result instanceof String) {
                    contentType = "text/plain";
                }
                reply = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure | JSONException | RuntimeException e) {
            Failure failure = e instanceof Failure ? (Failure) e : new Failure(500, "5000", e.getMessage());
            status = failure.status;
            reply = ("{\"error\": " + JSONObject.quote(failure.getMessage()) + ", \"code\": \"" + failure.code + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private static synchronized Object route(String method, String path, Map<String, List<String>> p, byte[] file,
            String auth) throws Failure, JSONException {
        String call = method + " " + path.replaceAll("/\\d+", "/#");
        long id = path.matches(".*/\\d+.*") ? Long.parseLong(path.replaceAll("^\\D*(\\d+).*$", "$1")) : 0;
        // The thumbnail addresses of the media objects, loaded as plain images.
        if (call.equals("GET /media/#/image")) {
            return found(media.containsKey(id) ? files.get(id) : null);
        }
        if (empty(one(p, "api_key"))) {
            throw new Failure(403, "4007", "API key is missing");
        }
        switch (call) {
            case "POST /member/signup":
                return signUp(p);
            case "POST /member/signin":
                return signIn(one(p, "login"), one(p, "password"));
            case "POST /member/password":
                return remind(one(p, "email"));
            case "GET /media/#":
                return found(media.get(id));
            case "POST /search":
                return search(p);
            default:
                break;
        }
        Member m = member(one(p, "session_id"), auth);
        switch (call) {
            case "POST /member/signout":
                sessions.remove(one(p, "session_id"));
                return new JSONObject();
            case "GET /member":
                return memberJson(m);
            case "POST /member/profile":
                for (String name : PROFILE) {
                    if (p.containsKey(name)) {
                        m.profile.put(name, one(p, name));
                    }
                }
                for (String name : new String[] { "country_id", "country_state_id" }) {
                    if (p.containsKey(name)) {
                        m.profile.put(name, number(one(p, name)));
                    }
                }
                return memberJson(m);
            case "GET /member/stats":
                int accepted = 0;
                for (long mediaId : m.media) {
                    accepted += media.get(mediaId).optInt("state") == 4 ? 1 : 0;
                }
                return new JSONObject().put("nb_media_accepted", accepted).put("nb_media_uploaded", m.media.size());
            case "GET /member/releases":
                return new JSONArray(m.releases.values());
            case "POST /member/releases":
                long releaseId = store(file);
                m.releases.put(releaseId, new JSONObject().put("release_id", releaseId)
                        .put("release_name", one(p, "release_name")).put("release_creation", now()));
                return new JSONObject().put("release_id", releaseId);
            case "GET /member/releases/#/image":
                return found(m.releases.containsKey(id) ? files.get(id) : null);
            case "GET /member/media":
                long before = number(one(p, "before"));
                long count = number(one(p, "count")) > 0 ? number(one(p, "count")) : PAGE;
                JSONArray page = new JSONArray();
                for (long mediaId : m.media.descendingSet()) {
                    if ((before <= 0 || mediaId < before) && page.length() < count) {
                        page.put(media.get(mediaId));
                    }
                }
                return page;
            case "POST /media":
                return String.valueOf(upload(m, file));
            case "POST /media/info":
                return index(m, p);
            default:
                throw new Failure(404, "4040", "Unknown call " + call);
        }
    }

    private static Object signUp(Map<String, List<String>> p) throws Failure, JSONException {
        String login = one(p, "login");
        if (empty(login) || empty(one(p, "password")) || empty(one(p, "email"))) {
            throw new Failure(400, "4000", "Login, password and email are required");
        }
        if (members.containsKey(login)) {
            throw new Failure(409, "4004", "This login is already taken");
        }
        Member m = new Member(nextId++, login, one(p, "password"));
        m.profile.put("email", one(p, "email")).put("language_id", number(one(p, "language_id")))
                .put("country_id", number(one(p, "country_id")))
                .put("country_state_id", number(one(p, "country_state_id"))).put("nb_credits", 0.0);
        members.put(login, m);
        return new JSONObject().put("member_id", m.id);
    }

    private static Object signIn(String login, String password) throws Failure, JSONException {
        Member m = members.get(login);
        if (m == null) {
            throw new Failure(404, "4002", "Unknown login");
        }
        if (!m.password.equals(password)) {
            throw new Failure(401, "4001", "Wrong password");
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, m);
        return new JSONObject().put("session_id", session).put("session_timestamp", System.currentTimeMillis());
    }

    private static Object remind(String email) throws Failure {
        for (Member m : members.values()) {
            if (m.profile.optString("email").equals(email)) {
                reminders.put(email, remindersSent(email) + 1);
                return new JSONObject();
            }
        }
        throw new Failure(404, "4005", "Unknown email address");
    }

    // The session first; without one, basic auth with the member's login and password.
    private static Member member(String session, String auth) throws Failure {
        Member m = sessions.get(session);
        if (m == null && auth != null && auth.startsWith("Basic ")) {
            String[] login = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            m = members.get(login[0]);
            if (m != null && !m.password.equals(login.length > 1 ? login[1] : "")) {
                m = null;
            }
        }
        if (m == null) {
            throw new Failure(401, "4003", "Session is invalid");
        }
        return m;
    }

    // state is 1 once name, address, city, zipcode and country are set.
    private static JSONObject memberJson(Member m) throws JSONException {
        JSONObject json = new JSONObject(m.profile.toString());
        String name = (m.profile.optString("firstname") + " " + m.profile.optString("lastname")).trim();
        boolean complete = m.profile.optInt("country_id") > 0;
        for (String field : new String[] { "firstname", "lastname", "address", "city", "zipcode" }) {
            complete &= !empty(m.profile.optString(field));
        }
        return json.put("id", m.id).put("display_name", name.isEmpty() ? m.login : name).put("state", complete ? 1 : 0);
    }

    private static long upload(Member m, byte[] file) throws Failure, JSONException {
        long mediaId = store(file);
        String image = base + "media/" + mediaId + "/image";
        media.put(mediaId, new JSONObject().put("id", mediaId).put("title", "").put("creation_date", now())
                .put("state", 0).put("thumbnail_url", image).put("thumbnail_400_url", image + "?size=400")
                .put("cat1", new JSONObject().put("id", 0)).put("keywords", new JSONArray())
                .put("creator_id", m.id).put("creator_name", memberJson(m).getString("display_name"))
                .put("nb_downloads", 0).put("nb_views", 0));
        m.media.add(mediaId);
        return mediaId;
    }

    // The indexation data of one of the member's media; it then waits for moderation (state 2).
    private static Object index(Member m, Map<String, List<String>> p) throws Failure, JSONException {
        long mediaId = number(one(p, "content_id"));
        if (!m.media.contains(mediaId)) {
            throw new Failure(404, "4040", "Unknown media " + mediaId);
        }
        for (String release : list(p, "indexation_data[release_ids][]")) {
            if (!m.releases.containsKey(number(release))) {
                throw new Failure(404, "4041", "Unknown release " + release);
            }
        }
        JSONArray keywords = new JSONArray();
        for (String keyword : list(p, "indexation_data[keyword_originals][]")) {
            keywords.put(new JSONObject().put("name", keyword));
        }
        return media.get(mediaId).put("title", one(p, "indexation_data[given_name]")).put("keywords", keywords)
                .put("cat1", new JSONObject().put("id", number(one(p, "indexation_data[representative_category_id]"))))
                .put("state", 2);
    }

    /**
     * Media whose title and keywords hold all the words, in upload order, or newest first for the
     * order "date"; a page of them from the offset, keyed "0", "1", ...
     */
    private static Object search(Map<String, List<String>> p) throws JSONException {
        String words = one(p, "search_parameters[words]");
        List<String> wanted = empty(words) ? new ArrayList<String>()
                : Arrays.asList(words.trim().toLowerCase(Locale.ROOT).split("\\W+"));
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject item : media.values()) {
            Set<String> text = new HashSet<>(Arrays.asList(item.optString("title").toLowerCase(Locale.ROOT).split("\\W+")));
            JSONArray keywords = item.getJSONArray("keywords");
            for (int k = 0; k < keywords.length(); k++) {
                text.addAll(Arrays.asList(keywords.getJSONObject(k).getString("name").toLowerCase(Locale.ROOT).split("\\W+")));
            }
            if (text.containsAll(wanted)) {
                matches.add("date".equals(one(p, "search_parameters[order]")) ? 0 : matches.size(), item);
            }
        }
        JSONObject results = new JSONObject();
        long offset = number(one(p, "search_parameters[offset]"));
        for (int i = (int) offset; i < matches.size() && i < offset + PAGE; i++) {
            results.put(String.valueOf(i - offset), matches.get(i));
        }
        return results;
    }

    private static long store(byte[] file) throws Failure {
        if (file == null || file.length == 0) {
            throw new Failure(400, "4006", "The file is missing");
        }
        files.put(nextId, file);
        return nextId++;
    }

    private static Object found(Object item) throws Failure {
        if (item == null) {
            throw new Failure(404, "4040", "Not found");
        }
        return item;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.ROOT).format(new Date());
    }

    private static boolean empty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String one(Map<String, List<String>> p, String name) {
        return p.containsKey(name) ? p.get(name).get(0) : null;
    }

    private static List<String> list(Map<String, List<String>> p, String name) {
        return p.containsKey(name) ? p.get(name) : new ArrayList<String>();
    }

    private static void add(Map<String, List<String>> p, String name, String value) {
        if (!p.containsKey(name)) {
            p.put(name, new ArrayList<String>());
        }
        p.get(name).add(value);
    }

    private static void parseForm(String text, Map<String, List<String>> p) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            add(p, URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    // Text parts join the params; the "file" part's bytes are returned.
    private static byte[] parseMultipart(byte[] body, String boundary, Map<String, List<String>> p) {
        byte[] file = null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(split < 0 ? "" : part.substring(0, split));
            if (name.find()) {
                // The part ends with the line break before the next boundary.
                byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                if (name.group(1).equals("file")) {
                    file = content;
                } else {
                    add(p, name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
        }
        return file;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) > 0;) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
