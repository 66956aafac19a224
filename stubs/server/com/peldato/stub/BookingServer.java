/*
 * Stand-in for the booking server (test build only). A small HTTP server on a loopback port that
 * answers the REST calls of network/DataManager from the seed data in seed.json beside this file:
 * sign-in with the MatrixAuthToken cookie, config, locations, availability and time slots computed
 * from the stored bookings, booking check/create/update/delete/check-in, people, beacons, devices.
 */
package com.peldato.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BookingServer {

    private static final String API = "/api/v1";
    private static final String JSON = "application/json; charset=utf-8";
    private static final long MIN = 60_000L;
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private static final Pattern TIME = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,3}))?)?.*");
    private static final Map<Integer, String> REASONS = Map.of(200, "OK", 302, "Found", 400, "Bad Request",
            401, "Unauthorized", 403, "Forbidden", 404, "Not Found", 500, "Internal Server Error");
    private static final String[] REPEAT_KINDS = {"", "DAILY", "WORK_DAILY", "WEEKLY", "FORTNIGHTLY", "MONTHLY"};

    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "booking-server");
        t.setDaemon(true);
        return t;
    });
    private final JSONObject seed;
    private final JSONObject organisation;
    private final Map<Long, JSONObject> locations = new LinkedHashMap<>();
    private final Map<Long, List<Long>> children = new HashMap<>();
    private final Map<Long, JSONObject> persons = new LinkedHashMap<>();
    private final Map<Long, JSONObject> bookings = new LinkedHashMap<>();
    private final Map<Long, JSONObject> groups = new LinkedHashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, Long> oneTimeTokens = new HashMap<>();
    private final List<JSONObject> devices = new ArrayList<>();
    private final List<String> resetRequests = new ArrayList<>();
    private long nextId = 5000;

    /** An HTTP error with the message that goes out as the JSON body's "message". */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: its Cookie header in, extra header lines out. */
    private static final class Exchange {
        String cookie;
        final List<String> headers = new ArrayList<>();
    }

    /** A non-JSON reply (HTML page, redirect, image). */
    private static final class Raw {
        final int code;
        final String type;
        final String text;

        Raw(int code, String type, String text) {
            this.code = code;
            this.type = type;
            this.text = text;
        }
    }

    private BookingServer(JSONObject seed) throws Exception {
        this.seed = seed;
        organisation = seed.getJSONObject("organisation");
        JSONArray roots = seed.getJSONArray("locations");
        int[] counter = {1};
        for (int i = 0; i < roots.length(); i++)
            addLocation(roots.getJSONObject(i), 0, counter);
        JSONArray people = seed.getJSONArray("persons");
        for (int i = 0; i < people.length(); i++)
            persons.put(people.getJSONObject(i).getLong("id"), people.getJSONObject(i));
        JSONArray seeded = seed.getJSONArray("bookings");
        for (int i = 0; i < seeded.length(); i++)
            seedBooking(seeded.getJSONObject(i));
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Starts a server with a fresh copy of the seed on a free loopback port. */
    public static BookingServer start() {
        try {
            BookingServer server = new BookingServer(new JSONObject(readSeed()));
            server.pool.execute(server::serve);
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("Booking server stand-in failed to start", e);
        }
    }

    /** For the start command: runs the server until the process ends. */
    public static void main(String[] args) throws InterruptedException {
        System.out.println(start().baseUrl());
        Thread.currentThread().join();
    }

    public String baseUrl() {
        return origin() + API;
    }

    public void stop() {
        try {
            socket.close();
        } catch (Exception ignored) {
            // already closed
        }
        pool.shutdownNow();
    }

    // ---- inspection for tests ----

    /** Every stored booking (cancelled ones too), as its owner would get it. */
    public synchronized List<JSONObject> bookings() {
        List<JSONObject> list = new ArrayList<>();
        try {
            for (JSONObject b : bookings.values())
                list.add(renderBooking(b, b.getLong("ownerId")));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /** Users and visitors, with any changes made through the API. */
    public synchronized List<JSONObject> persons() {
        return new ArrayList<>(persons.values());
    }

    /** Registered devices: deviceToken, channelType, deviceModel, deviceId, userId. */
    public synchronized List<JSONObject> devices() {
        return new ArrayList<>(devices);
    }

    /** The usernames of the password reset requests received. */
    public synchronized List<String> resetRequests() {
        return new ArrayList<>(resetRequests);
    }

    // ---- seed ----

    private static String readSeed() throws Exception {
        try (InputStream in = BookingServer.class.getResourceAsStream("seed.json")) {
            if (in != null)
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String rel = "stubs/server/com/peldato/stub/seed.json";
        List<File> candidates = new ArrayList<>();
        candidates.add(new File(System.getProperty("basedir", "."), rel));
        candidates.add(new File(rel));
        File code = new File(BookingServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (File dir = code; dir != null; dir = dir.getParentFile())
            candidates.add(new File(dir, rel));
        for (File f : candidates)
            if (f.isFile())
                return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        throw new IllegalStateException("seed.json not found");
    }

    /** Flattens the nested seed tree and numbers it as a nested set (left/right). */
    private void addLocation(JSONObject loc, long parentId, int[] counter) throws JSONException {
        long id = loc.getLong("id");
        loc.put("parentId", parentId);
        loc.put("left", counter[0]++);
        locations.put(id, loc);
        children.computeIfAbsent(parentId, k -> new ArrayList<>()).add(id);
        JSONArray kids = loc.optJSONArray("locations");
        for (int i = 0; kids != null && i < kids.length(); i++)
            addLocation(kids.getJSONObject(i), id, counter);
        loc.remove("locations");
        loc.put("right", counter[0]++);
    }

    private void seedBooking(JSONObject s) throws Exception {
        long from;
        long to;
        if (s.has("start")) {
            long now = System.currentTimeMillis() / MIN * MIN;
            from = now + s.getLong("start") * MIN;
            to = from + s.getLong("minutes") * MIN;
        } else {
            LocalDate day = LocalDate.now().plusDays(s.getInt("day"));
            from = millis(day.atTime(LocalTime.parse(s.getString("from"))));
            to = millis(day.atTime(LocalTime.parse(s.getString("to"))));
        }
        JSONObject body = new JSONObject().put("locationId", s.getLong("locationId"))
                .put("label", s.optString("label")).put("notes", s.optString("notes"))
                .put("layoutId", s.optLong("layoutId")).put("attendeeCount", s.optInt("attendeeCount", 1))
                .put("ownerIsAttendee", s.optBoolean("ownerIsAttendee"));
        JSONArray attendees = new JSONArray();
        JSONArray ids = s.optJSONArray("attendees");
        for (int i = 0; ids != null && i < ids.length(); i++)
            attendees.put(new JSONObject().put("personId", ids.getLong(i)));
        body.put("attendees", attendees);
        JSONArray extras = new JSONArray();
        JSONArray ex = s.optJSONArray("extras");
        for (int i = 0; ex != null && i < ex.length(); i++)
            extras.put(new JSONObject().put("extra", new JSONObject().put("id", ex.getJSONObject(i).getLong("extraId")))
                    .put("quantity", ex.getJSONObject(i).optInt("quantity", 1)));
        body.put("extraRequests", extras);
        if (s.has("conferenceProviderId"))
            body.put("onlineMeeting", new JSONObject().put("conferenceProvider",
                    new JSONObject().put("id", s.getLong("conferenceProviderId"))));
        List<long[]> times = Collections.singletonList(new long[]{from, to});
        long groupId = 0;
        JSONObject repeat = s.optJSONObject("repeat");
        if (repeat != null) {
            LocalDate end = LocalDate.now().plusDays(s.getInt("day") + repeat.getInt("count") - 1);
            times = occurrences(from, to, repeat.getString("kind"), end);
            groupId = newGroup(repeat.getString("kind"), end, s.getLong("ownerId"));
        }
        long id = s.getLong("id");
        for (long[] t : times)
            store(id++, body, s.getLong("ownerId"), t[0], t[1], groupId);
    }

    // ---- HTTP ----

    private String origin() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /*
     * A plain HTTP/1.1 loop rather than com.sun.net.httpserver: that one rewrites header names to
     * "Set-cookie", and the app matches "Set-Cookie" exactly, as real servers send it.
     */
    private void serve() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                pool.execute(() -> exchange(client));
            } catch (Exception e) {
                return;
            }
        }
    }

    private static String line(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0)
                return buf.size() == 0 ? null : buf.toString("ISO-8859-1");
            if (c != '\r')
                buf.write(c);
        }
        return buf.toString("ISO-8859-1");
    }

    private void exchange(Socket client) {
        int code = 200;
        String type = JSON;
        String text;
        Exchange ex = new Exchange();
        try (Socket s = client) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String request = line(in);
            if (request == null)
                return;
            String[] parts = request.split(" ");
            int length = 0;
            for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
                String name = h.substring(0, Math.max(0, h.indexOf(':'))).trim();
                String value = h.substring(h.indexOf(':') + 1).trim();
                if (name.equalsIgnoreCase("Content-Length"))
                    length = Integer.parseInt(value);
                else if (name.equalsIgnoreCase("Cookie"))
                    ex.cookie = value;
            }
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8).trim();
            String target = parts.length > 1 ? parts[1] : "/";
            int mark = target.indexOf('?');
            try {
                Object out;
                synchronized (this) {
                    expireNoShows();
                    out = route(ex, parts[0], mark < 0 ? target : target.substring(0, mark),
                            query(mark < 0 ? null : target.substring(mark + 1)),
                            body.isEmpty() ? new JSONObject() : new JSONObject(body));
                }
                if (out instanceof Raw) {
                    code = ((Raw) out).code;
                    type = ((Raw) out).type;
                    text = ((Raw) out).text;
                } else
                    text = String.valueOf(out);
            } catch (Fail f) {
                code = f.code;
                text = message(f.getMessage());
            } catch (JSONException e) {
                code = 400;
                text = message("Malformed JSON: " + e.getMessage());
            } catch (Exception e) {
                code = 500;
                text = message(String.valueOf(e));
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " " + REASONS.getOrDefault(code, "Error") + "\r\n");
            head.append("Content-Type: ").append(type).append("\r\nContent-Length: ").append(bytes.length)
                    .append("\r\nConnection: close\r\n");
            for (String h : ex.headers)
                head.append(h).append("\r\n");
            OutputStream os = s.getOutputStream();
            os.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            os.write(bytes);
            os.flush();
        } catch (Exception ignored) {
            // the client went away
        }
    }

    private static String message(String message) {
        try {
            return new JSONObject().put("message", message).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private static Map<String, List<String>> query(String raw) throws Exception {
        Map<String, List<String>> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                if (pair.isEmpty())
                    continue;
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                q.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        return q;
    }

    private static String param(Map<String, List<String>> q, String key) {
        List<String> v = q.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static long number(Map<String, List<String>> q, String key) {
        String v = param(q, key);
        try {
            return v == null || v.isEmpty() ? 0 : Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw new Fail(400, "Bad number for " + key + ": " + v);
        }
    }

    private static List<Long> numbers(Map<String, List<String>> q, String key) {
        List<Long> list = new ArrayList<>();
        for (String v : q.getOrDefault(key, Collections.emptyList()))
            list.add(Long.parseLong(v));
        return list;
    }

    private long session(Exchange ex) {
        String cookies = ex.cookie;
        if (cookies != null)
            for (String c : cookies.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("MatrixAuthToken") && sessions.containsKey(kv[1]))
                    return sessions.get(kv[1]);
            }
        throw new Fail(401, "Your session has expired. Please log in again.");
    }

    private Object route(Exchange ex, String method, String path, Map<String, List<String>> q, JSONObject body)
            throws Exception {
        if (path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        if (path.startsWith("/media/"))
            return media(path.substring(7));
        if (!path.startsWith(API + "/"))
            throw new Fail(404, "No such page: " + path);
        String p = path.substring(API.length());
        String[] seg = p.substring(1).split("/");
        String call = method + " " + p.replaceAll("/\\d+", "/#");
        long id = seg.length > 1 && seg[1].matches("\\d+") ? Long.parseLong(seg[1]) : 0;
        switch (call) {
            case "POST /user/login":
                return login(ex, body);
            case "POST /user/login/domainCheck":
                return domainCheck(body.optString("username"));
            case "POST /reset":
                resetRequests.add(body.optString("username"));
                return new JSONObject().put("message", "If the account exists, a reset link has been sent.");
            case "GET /authenticationMethod/#/redirect":
                return ssoRedirect(ex, id, param(q, "username"), param(q, "RelayState"));
            default:
                break;
        }
        long uid = session(ex);
        switch (call) {
            case "GET /user/current":
                return user(uid);
            case "PUT /user/#":
                return updateUser(uid, id, body);
            case "POST /user/#/device":
                return registerDevice(uid, id, body);
            case "GET /config":
                return config(uid);
            case "GET /me/bookings":
                return myBookings(uid);
            case "GET /location":
                return locationTree(q.containsKey("bc") ? (int) number(q, "bc") : -1);
            case "GET /location/#":
                if (!locations.containsKey(id))
                    throw new Fail(404, "No location " + id);
                return location(id, false);
            case "GET /availability":
                return availability(uid, q);
            case "GET /person":
                return searchPersons(param(q, "kind"), param(q, "partial"));
            case "POST /person":
                return createVisitor(body);
            case "POST /booking/check":
                return check(uid, body);
            case "POST /booking":
                return saveBooking(uid, 0, body);
            case "PUT /booking/#":
                return saveBooking(uid, id, body);
            case "DELETE /booking/#":
                return deleteBooking(uid, id);
            case "DELETE /bookingGroup/#":
                return deleteGroup(uid, id);
            case "POST /booking/#/checkIn":
                return checkIn(uid, id);
            case "GET /beacon":
                return beacon(q);
            default:
                throw new Fail(404, "No such call: " + method + " " + p);
        }
    }

    private Raw media(String name) {
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"1000\" height=\"600\" viewBox=\"0 0 1000 600\">"
                + "<rect x=\"10\" y=\"10\" width=\"980\" height=\"580\" fill=\"#E8EEF4\" stroke=\"#34495E\" stroke-width=\"8\"/>"
                + "<text x=\"500\" y=\"300\" font-size=\"48\" text-anchor=\"middle\" fill=\"#34495E\">"
                + name.replaceAll("[^A-Za-z0-9.-]", "") + "</text></svg>";
        return new Raw(200, "image/svg+xml", svg);
    }

    // ---- sign-in ----

    private JSONObject personByEmail(String email) {
        for (JSONObject p : persons.values())
            if (p.optString("email").equalsIgnoreCase(email == null ? "" : email.trim()))
                return p;
        return null;
    }

    private JSONObject domainOf(String email) throws JSONException {
        String domain = email == null || !email.contains("@") ? "" : email.substring(email.indexOf('@') + 1).trim();
        JSONArray domains = seed.getJSONArray("domains");
        for (int i = 0; i < domains.length(); i++)
            if (domains.getJSONObject(i).getString("domain").equalsIgnoreCase(domain))
                return domains.getJSONObject(i);
        return null;
    }

    private boolean hasMethod(JSONObject domain, String... types) throws JSONException {
        JSONArray auths = domain.getJSONArray("authentications");
        for (int i = 0; i < auths.length(); i++)
            if (Arrays.asList(types).contains(auths.getJSONObject(i).getString("type")))
                return true;
        return false;
    }

    private JSONObject domainCheck(String username) throws JSONException {
        if (username == null || !username.contains("@"))
            throw new Fail(400, "Enter a valid email address");
        JSONObject d = domainOf(username);
        if (d == null)
            throw new Fail(404, "No organisation uses this email domain");
        JSONObject out = new JSONObject(d.toString());
        out.remove("domain");
        return out;
    }

    private Object login(Exchange ex, JSONObject body) throws Exception {
        JSONObject person;
        if (body.has("token")) {
            Long uid = oneTimeTokens.remove(body.optString("token"));
            if (uid == null)
                throw new Fail(401, "The sign-in link has expired");
            person = persons.get(uid);
        } else {
            person = personByEmail(body.optString("username"));
            JSONObject domain = domainOf(body.optString("username"));
            if (person == null || !person.optBoolean("isUser") || !person.has("password")
                    || !person.getString("password").equals(body.optString("password"))) {
                if (domain != null && !hasMethod(domain, "MATRIX", "LDAP"))
                    throw new Fail(401, "This account signs in with single sign-on");
                throw new Fail(401, "Invalid username or password");
            }
        }
        if (!person.optBoolean("isEnabled", true))
            throw new Fail(401, "This account is disabled");
        openSession(ex, person.getLong("id"));
        return user(person.getLong("id"));
    }

    private void openSession(Exchange ex, long uid) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, uid);
        ex.headers.add("Set-Cookie: MatrixAuthToken=" + token + "; Path=/; HttpOnly");
        ex.headers.add("Set-Cookie: MatrixSession=" + Long.toHexString(nextId++) + "; Path=/");
    }

    private Raw ssoRedirect(Exchange ex, long methodId, String username, String relayState) throws Exception {
        JSONObject domain = domainOf(username);
        JSONObject person = personByEmail(username);
        boolean known = false;
        JSONArray auths = domain == null ? new JSONArray() : domain.getJSONArray("authentications");
        for (int i = 0; i < auths.length(); i++)
            known |= auths.getJSONObject(i).getLong("id") == methodId
                    && Arrays.asList("OAUTH2", "SAML").contains(auths.getJSONObject(i).getString("type"));
        if (!known || person == null || !person.optBoolean("isEnabled", true))
            return new Raw(401, "text/html; charset=utf-8", "<html><body><h1>Sign-in failed</h1></body></html>");
        openSession(ex, person.getLong("id"));
        if (relayState == null || relayState.isEmpty())
            return new Raw(200, "text/html; charset=utf-8", "<html><body><h1>Signed in</h1></body></html>");
        String token = UUID.randomUUID().toString();
        oneTimeTokens.put(token, person.getLong("id"));
        ex.headers.add("Location: " + relayState + (relayState.contains("?") ? "&" : "?") + "auth_token=" + token);
        return new Raw(302, "text/html; charset=utf-8", "");
    }

    // ---- users, people, devices ----

    private static String fullName(JSONObject p) {
        return (p.optString("firstName") + " " + p.optString("lastName")).trim();
    }

    private JSONObject person(JSONObject p) throws JSONException {
        return new JSONObject().put("id", p.getLong("id")).put("organisationId", organisation.getLong("id"))
                .put("firstName", p.optString("firstName")).put("lastName", p.optString("lastName"))
                .put("name", fullName(p)).put("kind", p.optString("kind", "EXTERNAL"))
                .put("contactNumber", p.optString("contactNumber")).put("company", p.optString("company"))
                .put("email", p.optString("email")).put("isUser", p.optBoolean("isUser"))
                .put("isEnabled", p.optBoolean("isEnabled", true));
    }

    private JSONObject user(long uid) throws JSONException {
        JSONObject p = persons.get(uid);
        JSONObject u = person(p).put("nickName", p.optString("nickName"))
                .put("roles", p.has("roles") ? p.getJSONArray("roles") : new JSONArray());
        u.remove("kind");
        u.remove("company");
        if (p.has("defaults"))
            u.put("defaults", p.getJSONObject("defaults"));
        return u;
    }

    private JSONObject updateUser(long uid, long id, JSONObject body) throws JSONException {
        if (id != uid)
            throw new Fail(403, "You can only change your own details");
        JSONObject p = persons.get(uid);
        for (String key : new String[]{"firstName", "lastName", "nickName", "contactNumber"})
            if (body.has(key))
                p.put(key, body.optString(key));
        if (body.optJSONObject("defaults") != null) {
            JSONObject d = body.getJSONObject("defaults");
            JSONObject defaults = new JSONObject().put("costCode", d.optString("costCode"))
                    .put("searchLocations", d.has("searchLocations") ? d.getJSONArray("searchLocations") : new JSONArray());
            p.put("defaults", defaults);
        }
        return user(uid);
    }

    private JSONObject registerDevice(long uid, long id, JSONObject body) throws JSONException {
        if (id != uid)
            throw new Fail(403, "You can only register your own devices");
        if (body.optString("deviceToken").isEmpty())
            throw new Fail(400, "A device token is required");
        devices.removeIf(d -> d.optString("deviceId").equals(body.optString("deviceId")));
        JSONObject device = new JSONObject(body.toString()).put("userId", uid);
        devices.add(device);
        return device;
    }

    private JSONArray searchPersons(String kind, String partial) throws JSONException {
        JSONArray out = new JSONArray();
        String[] words = partial == null ? new String[0] : partial.toLowerCase().trim().split("\\s+");
        for (JSONObject p : persons.values()) {
            if (kind != null && !kind.equals(p.optString("kind")) || !p.optBoolean("isEnabled", true))
                continue;
            String text = (fullName(p) + " " + p.optString("email")).toLowerCase();
            boolean all = true;
            for (String w : words)
                all &= text.contains(w);
            if (all)
                out.put(person(p));
        }
        return out;
    }

    private JSONObject createVisitor(JSONObject body) throws JSONException {
        if (body.optString("firstName").trim().isEmpty() || body.optString("lastName").trim().isEmpty())
            throw new Fail(400, "A first and last name are required");
        String email = body.optString("email").trim();
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new Fail(400, "Enter a valid email address");
        if (!email.isEmpty() && personByEmail(email) != null)
            throw new Fail(400, "A person with this email address already exists");
        long id = nextId++;
        JSONObject p = new JSONObject().put("id", id).put("kind", "EXTERNAL").put("isUser", false).put("isEnabled", true);
        for (String key : new String[]{"firstName", "lastName", "email", "company", "contactNumber"})
            p.put(key, body.optString(key).trim());
        persons.put(id, p);
        return person(p);
    }

    // ---- locations ----

    private JSONObject category(int id) throws JSONException {
        JSONArray cats = organisation.getJSONArray("categories");
        for (int i = 0; i < cats.length(); i++)
            if (cats.getJSONObject(i).getInt("id") == id)
                return cats.getJSONObject(i);
        return null;
    }

    private static JSONArray pick(JSONArray all, JSONArray ids) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++)
            for (int j = 0; j < all.length(); j++)
                if (all.getJSONObject(j).getLong("id") == ids.getLong(i))
                    out.put(all.getJSONObject(j));
        return out;
    }

    private static boolean contains(JSONArray ids, long id) throws JSONException {
        for (int i = 0; ids != null && i < ids.length(); i++)
            if (ids.getLong(i) == id)
                return true;
        return false;
    }

    /** The category's booking settings with the location's own overrides, in both shapes the app reads. */
    private JSONObject bookingSettings(long locId) throws JSONException {
        JSONObject loc = locations.get(locId);
        JSONObject bs = new JSONObject(category(loc.getInt("cat")).getJSONObject("bookingSettings").toString());
        JSONObject own = loc.optJSONObject("bookingSettings");
        for (Iterator<String> it = own == null ? Collections.emptyIterator() : own.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject part = own.getJSONObject(key);
            for (Iterator<String> sub = part.keys(); sub.hasNext(); ) {
                String name = sub.next();
                bs.getJSONObject(key).put(name, part.get(name));
            }
        }
        bs.put("labelRequired", bs.getJSONObject("label").optBoolean("isRequired"));
        bs.put("category", new JSONObject().put("id", loc.getInt("cat")));
        return bs;
    }

    private List<Long> ancestors(long id) {
        List<Long> list = new ArrayList<>();
        for (long p = locations.get(id).optLong("parentId"); p != 0; p = locations.get(p).optLong("parentId"))
            list.add(p);
        return list;
    }

    private boolean within(long id, long ancestor) {
        return id == ancestor || ancestors(id).contains(ancestor);
    }

    private boolean holds(long container, int cat) {
        for (JSONObject l : locations.values())
            if (l.optInt("cat") > 0 && (cat < 0 || l.optInt("cat") == cat) && within(l.optLong("id"), container))
                return true;
        return false;
    }

    private JSONObject location(long id, boolean nested) throws JSONException {
        JSONObject s = locations.get(id);
        StringBuilder where = new StringBuilder();
        for (long a : ancestors(id))
            where.append(where.length() > 0 ? ", " : "").append(locations.get(a).getString("name"));
        JSONObject o = new JSONObject().put("id", id).put("parentId", s.getLong("parentId"))
                .put("kind", s.getString("kind")).put("name", s.getString("name"))
                .put("alert", s.optString("alert")).put("description", s.optString("description"))
                .put("shortQualifier", s.optString("shortQualifier")).put("longQualifier", where.toString())
                .put("left", s.getInt("left")).put("right", s.getInt("right")).put("capacity", s.optInt("capacity"));
        int cat = s.optInt("cat");
        o.put("isBookable", cat > 0 && s.optBoolean("isBookable", true));
        if (cat > 0) {
            o.put("bookingCategoryId", cat);
            o.put("facilities", pick(organisation.getJSONArray("facilities"), s.optJSONArray("facilityIds")));
            o.put("layouts", pick(seed.getJSONArray("layouts"), s.optJSONArray("layoutIds")));
            o.put("extras", pick(seed.getJSONArray("extras"), s.optJSONArray("extraIds")));
            JSONArray images = new JSONArray();
            JSONArray urls = s.optJSONArray("images");
            for (int i = 0; urls != null && i < urls.length(); i++)
                images.put(new JSONObject().put("url", origin() + "/" + urls.getString(i)));
            o.put("images", images);
            o.put("bookingSettings", bookingSettings(id));
        }
        if (s.has("floorPlan"))
            o.put("floorPlan", floorPlan(id));
        if (nested) {
            JSONArray kids = new JSONArray();
            for (long k : children.getOrDefault(id, Collections.emptyList()))
                if (locations.get(k).optInt("cat") == 0)
                    kids.put(location(k, true));
            o.put("locations", kids);
        }
        return o;
    }

    /** Only the keys the app's Jackson-bound Floorplan and FloorplanElement know. */
    private JSONObject floorPlan(long floorId) throws JSONException {
        JSONObject floor = locations.get(floorId);
        JSONObject fp = floor.getJSONObject("floorPlan");
        long parentId = floor.getLong("parentId");
        JSONArray elements = new JSONArray();
        for (JSONObject l : locations.values())
            if (l.has("pos") && within(l.getLong("id"), floorId))
                elements.put(new JSONObject().put("id", l.getLong("id")).put("locationId", l.getLong("id"))
                        .put("parentId", floorId).put("parentName", floor.getString("name"))
                        .put("name", l.getString("name")).put("posX", l.getJSONArray("pos").getInt(0))
                        .put("posY", l.getJSONArray("pos").getInt(1)).put("shape", fp.getJSONObject("shape")));
        return new JSONObject().put("id", fp.getLong("id")).put("locationId", floorId).put("parentId", parentId)
                .put("parentName", parentId == 0 ? "" : locations.get(parentId).getString("name"))
                .put("name", floor.getString("name")).put("referenceWidth", fp.getInt("width"))
                .put("referenceHeight", fp.getInt("height"))
                .put("media", new JSONObject().put("url", origin() + "/" + fp.getString("media")))
                .put("elements", elements);
    }

    /** The buildings and car parks with their floors and areas; with a category, only those holding it. */
    private JSONArray locationTree(int cat) throws JSONException {
        JSONArray out = new JSONArray();
        for (long root : children.getOrDefault(0L, Collections.emptyList()))
            if (holds(root, cat))
                out.put(location(root, true));
        return out;
    }

    private JSONObject beacon(Map<String, List<String>> q) throws JSONException {
        JSONArray beacons = seed.getJSONArray("beacons");
        String kind = param(q, "kind");
        for (int i = 0; i < beacons.length(); i++) {
            JSONObject b = beacons.getJSONObject(i);
            boolean match = "EDDYSTONE".equals(kind) ? b.optString("uid").equalsIgnoreCase(param(q, "uid"))
                    : "IBEACON".equals(kind) && b.has("major")
                    && b.getLong("major") == number(q, "major") && b.getLong("minor") == number(q, "minor");
            if (match && b.getString("kind").equals(kind))
                return new JSONObject(b.toString()).put("location", location(b.getLong("locationId"), false));
        }
        throw new Fail(404, "Unknown beacon");
    }

    private JSONObject config(long uid) throws JSONException {
        JSONObject u = user(uid).put("conferenceProviders", seed.getJSONArray("conferenceProviders"));
        JSONObject org = new JSONObject(organisation.toString());
        org.remove("costCodes");
        JSONArray cats = org.getJSONArray("categories");
        for (int i = 0; i < cats.length(); i++) {
            JSONObject c = cats.getJSONObject(i);
            c.put("facilities", pick(organisation.getJSONArray("facilities"), c.getJSONArray("facilityIds")));
            c.remove("facilityIds");
            c.getJSONObject("bookingSettings").put("labelRequired",
                    c.getJSONObject("bookingSettings").getJSONObject("label").optBoolean("isRequired"));
        }
        org.put("locations", locationTree(-1));
        return new JSONObject().put("user", u).put("organisation", org);
    }

    // ---- time ----

    private static long millis(LocalDateTime t) {
        return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static LocalDateTime local(long ms) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault());
    }

    private static String format(long ms) {
        return FORMAT.format(local(ms));
    }

    /** Reads yyyy-MM-ddTHH:mm[:ss[.SSS]] in local time; hour 24 is midnight of the same day, as 'kk' parses it. */
    private static long parseTime(String s) {
        Matcher m = TIME.matcher(s == null ? "" : s.trim());
        if (!m.matches())
            return -1;
        String ms = m.group(7) == null ? "0" : (m.group(7) + "00").substring(0, 3);
        return millis(LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)) % 24, Integer.parseInt(m.group(5)),
                m.group(6) == null ? 0 : Integer.parseInt(m.group(6)), Integer.parseInt(ms) * 1_000_000));
    }

    private static String clock(long ms) {
        return DateTimeFormatter.ofPattern("HH:mm").format(local(ms));
    }

    // ---- bookings ----

    private boolean active(JSONObject b) {
        return !b.optString("status").equals("CANCELLED");
    }

    private boolean mine(JSONObject b, long uid) {
        return b.optLong("ownerId") == uid || b.optLong("bookedById") == uid;
    }

    private boolean attends(JSONObject b, long uid) throws JSONException {
        JSONArray a = b.getJSONArray("attendees");
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).getLong("personId") == uid)
                return true;
        return false;
    }

    private long newGroup(String kind, LocalDate end, long ownerId) throws JSONException {
        long id = nextId++;
        String[] words = {"", "Daily", "Every weekday", "Weekly", "Fortnightly", "Monthly"};
        String text = words[Arrays.asList(REPEAT_KINDS).indexOf(kind)] + " until "
                + DateTimeFormatter.ofPattern("d MMM yyyy").format(end);
        groups.put(id, new JSONObject().put("id", id).put("repeatKind", kind).put("repeatText", text).put("ownerId", ownerId));
        return id;
    }

    private static List<long[]> occurrences(long from, long to, String kind, LocalDate end) {
        List<long[]> list = new ArrayList<>();
        LocalDateTime start = local(from);
        long length = to - from;
        for (int n = 0; list.size() < 100 && n < 400; n++) {
            LocalDateTime s;
            switch (kind) {
                case "WEEKLY": s = start.plusWeeks(n); break;
                case "FORTNIGHTLY": s = start.plusWeeks(2L * n); break;
                case "MONTHLY": s = start.plusMonths(n); break;
                default: s = start.plusDays(n); break;
            }
            if (s.toLocalDate().isAfter(end))
                break;
            DayOfWeek day = s.getDayOfWeek();
            if (kind.equals("WORK_DAILY") && (day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY))
                continue;
            list.add(new long[]{millis(s), millis(s) + length});
        }
        return list;
    }

    /** The repeat a new booking asks for, or null: {kind, end date}. */
    private static String[] repeatOf(JSONObject body) {
        JSONObject g = body.optJSONObject("bookingGroup");
        if (g == null)
            return null;
        String kind = g.optString("repeatKind");
        int kindId = g.optInt("repeatKindId");
        if (kind.isEmpty() || kind.equals("null"))
            kind = kindId > 0 && kindId < REPEAT_KINDS.length ? REPEAT_KINDS[kindId] : "";
        if (kind.isEmpty())
            return null;
        String end = g.optString("repeatEndDate");
        return new String[]{kind, end.length() >= 10 ? end.substring(0, 10) : ""};
    }

    private long attendeePersonId(JSONObject a) throws JSONException {
        long id = a.optLong("personId");
        if (id == 0 && a.optJSONObject("person") != null)
            id = a.getJSONObject("person").optLong("id");
        if (id == 0 && personByEmail(a.optString("email")) != null)
            id = personByEmail(a.optString("email")).getLong("id");
        return id;
    }

    private static long extraIdOf(JSONObject e) {
        return e.optJSONObject("extra") != null ? e.optJSONObject("extra").optLong("id") : e.optLong("extraId");
    }

    private static long providerOf(JSONObject body) {
        JSONObject m = body.optJSONObject("onlineMeeting");
        if (m != null && m.optJSONObject("conferenceProvider") != null)
            return m.optJSONObject("conferenceProvider").optLong("id");
        return body.optLong("conferenceProviderId");
    }

    /** Writes a booking from a request body (the shape BookingSession.toJson() writes). */
    private JSONObject store(long id, JSONObject body, long ownerId, long from, long to, long groupId) throws JSONException {
        JSONObject old = bookings.get(id);
        JSONObject b = new JSONObject().put("id", id).put("locationId", body.optLong("locationId"))
                .put("ownerId", ownerId).put("bookedById", old != null ? old.getLong("bookedById") : ownerId)
                .put("from", from).put("to", to).put("label", body.optString("label").trim())
                .put("notes", body.optString("notes")).put("costCode", body.optString("costCode"))
                .put("layoutId", body.optLong("layoutId")).put("ownerIsAttendee", body.optBoolean("ownerIsAttendee"))
                .put("groupId", old != null ? old.optLong("groupId") : groupId)
                .put("checkedIn", old != null && old.optBoolean("checkedIn"))
                .put("conferenceProviderId", providerOf(body))
                .put("status", bookingSettings(body.optLong("locationId")).getJSONObject("approval")
                        .optBoolean("isRequired") ? "TENTATIVE" : "CONFIRMED");
        JSONArray attendees = new JSONArray();
        JSONArray in = body.optJSONArray("attendees");
        for (int i = 0; in != null && i < in.length(); i++) {
            long pid = attendeePersonId(in.getJSONObject(i));
            if (persons.containsKey(pid) && pid != ownerId)
                attendees.put(new JSONObject().put("id", keptId(old, "attendees", in.getJSONObject(i).optLong("id")))
                        .put("personId", pid));
        }
        b.put("attendees", attendees);
        b.put("attendeeCount", Math.max(body.optInt("attendeeCount"),
                attendees.length() + (body.optBoolean("ownerIsAttendee") ? 1 : 0)));
        JSONArray extras = new JSONArray();
        in = body.optJSONArray("extraRequests");
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject e = in.getJSONObject(i);
            long ef = parseTime(e.optString("timeFrom"));
            long et = parseTime(e.optString("timeTo"));
            extras.put(new JSONObject().put("id", keptId(old, "extras", e.optLong("id")))
                    .put("extraId", extraIdOf(e)).put("quantity", Math.max(1, e.optInt("quantity", 1)))
                    .put("from", ef < 0 ? from : ef).put("to", et < 0 ? to : et).put("note", e.optString("note")));
        }
        b.put("extras", extras);
        bookings.put(id, b);
        return b;
    }

    /** The row id sent back when the booking already has that row, else a new one (not the app's local uids). */
    private long keptId(JSONObject old, String rows, long id) throws JSONException {
        JSONArray list = old == null ? new JSONArray() : old.getJSONArray(rows);
        for (int i = 0; id != 0 && i < list.length(); i++)
            if (list.getJSONObject(i).getLong("id") == id)
                return id;
        return nextId++;
    }

    private List<JSONObject> clashes(long locId, long from, long to, long exceptId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject b : bookings.values())
            if (active(b) && b.optLong("locationId") == locId && b.optLong("id") != exceptId
                    && b.optLong("from") < to && b.optLong("to") > from)
                list.add(b);
        list.sort((a, c) -> Long.compare(a.optLong("from"), c.optLong("from")));
        return list;
    }

    /** The rule breaks of a booking request: each {"ERROR"|"WARNING", message}. */
    private List<String[]> problems(long uid, long selfId, JSONObject body, boolean saving) throws JSONException {
        List<String[]> out = new ArrayList<>();
        long locId = body.optLong("locationId");
        JSONObject loc = locations.get(locId);
        if (loc == null || loc.optInt("cat") == 0) {
            out.add(new String[]{"ERROR", "Choose a space to book"});
            return out;
        }
        if (!loc.optBoolean("isBookable", true))
            out.add(new String[]{"ERROR", loc.getString("name") + " cannot be booked"});
        long from = parseTime(body.optString("timeFrom"));
        long to = parseTime(body.optString("timeTo"));
        if (from < 0 || to < 0) {
            out.add(new String[]{"ERROR", "A start and end time are required"});
            return out;
        }
        if (to <= from)
            out.add(new String[]{"ERROR", "The end time must be after the start time"});
        JSONObject old = bookings.get(selfId);
        long now = System.currentTimeMillis();
        if (from < now - 15 * MIN && (old == null || old.getLong("from") != from))
            out.add(new String[]{"ERROR", "A booking cannot start in the past"});
        List<long[]> times = Collections.singletonList(new long[]{from, to});
        String[] repeat = selfId == 0 ? repeatOf(body) : null;
        if (repeat != null) {
            if (!Arrays.asList(REPEAT_KINDS).contains(repeat[0]))
                out.add(new String[]{"ERROR", "Unknown repeat " + repeat[0]});
            else if (repeat[1].isEmpty())
                out.add(new String[]{"ERROR", "A repeat end date is required"});
            else
                times = occurrences(from, to, repeat[0], LocalDate.parse(repeat[1]));
        }
        for (long[] t : times)
            for (JSONObject c : clashes(locId, t[0], t[1], selfId))
                out.add(new String[]{"ERROR", String.format("%s is already booked from %s to %s on %s",
                        loc.getString("name"), clock(c.getLong("from")), clock(c.getLong("to")),
                        DateTimeFormatter.ofPattern("d MMM").format(local(c.getLong("from"))))});
        long layoutId = body.optLong("layoutId");
        if (layoutId != 0 && !contains(loc.optJSONArray("layoutIds"), layoutId))
            out.add(new String[]{"ERROR", "This layout is not offered in " + loc.getString("name")});
        boolean costCodeNeeded = bookingSettings(locId).getJSONObject("costCode").optBoolean("isRequired");
        JSONArray extras = body.optJSONArray("extraRequests");
        for (int i = 0; extras != null && i < extras.length(); i++) {
            long extraId = extraIdOf(extras.getJSONObject(i));
            JSONArray extra = pick(seed.getJSONArray("extras"), new JSONArray().put(extraId));
            if (!contains(loc.optJSONArray("extraIds"), extraId) || extra.length() == 0)
                out.add(new String[]{"ERROR", "Extra " + extraId + " is not offered in " + loc.getString("name")});
            else
                costCodeNeeded |= extra.getJSONObject(0).optBoolean("costCodeRequired");
        }
        JSONArray attendees = body.optJSONArray("attendees");
        int people = body.optBoolean("ownerIsAttendee") ? 1 : 0;
        for (int i = 0; attendees != null && i < attendees.length(); i++, people++)
            if (!persons.containsKey(attendeePersonId(attendees.getJSONObject(i))))
                out.add(new String[]{"ERROR", "Unknown attendee " + attendees.getJSONObject(i).optString("name")});
        people = Math.max(people, body.optInt("attendeeCount"));
        if (loc.optInt("capacity") > 0 && people > loc.optInt("capacity"))
            out.add(new String[]{"WARNING", String.format("%d people exceed the capacity of %s (%d)",
                    people, loc.getString("name"), loc.optInt("capacity"))});
        for (JSONObject b : bookings.values())
            if (active(b) && b.optLong("id") != selfId && mine(b, uid) && b.optLong("locationId") != locId
                    && locations.get(b.optLong("locationId")).optInt("cat") == loc.optInt("cat")
                    && b.optLong("from") < to && b.optLong("to") > from)
                out.add(new String[]{"WARNING", "You already have " + locations.get(b.optLong("locationId"))
                        .getString("name") + " booked at this time"});
        if (bookingSettings(locId).getJSONObject("approval").optBoolean("isRequired"))
            out.add(new String[]{"WARNING", loc.getString("name") + " needs approval: the booking stays tentative until approved"});
        if (saving) {
            String costCode = body.optString("costCode").trim();
            if (bookingSettings(locId).getJSONObject("label").optBoolean("isRequired")
                    && body.optString("label").trim().isEmpty())
                out.add(new String[]{"ERROR", "A title is required for this booking"});
            if (costCodeNeeded && costCode.isEmpty())
                out.add(new String[]{"ERROR", "A cost code is required for this booking"});
            else if (!costCode.isEmpty() && bookingSettings(locId).getJSONObject("costCode").optBoolean("validate")
                    && !containsText(organisation.getJSONArray("costCodes"), costCode))
                out.add(new String[]{"ERROR", "Unknown cost code " + costCode});
        }
        return out;
    }

    private static boolean containsText(JSONArray strings, String s) throws JSONException {
        for (int i = 0; i < strings.length(); i++)
            if (strings.getString(i).equalsIgnoreCase(s))
                return true;
        return false;
    }

    private static String messages(List<String[]> problems, String level) {
        StringBuilder sb = new StringBuilder();
        for (String[] p : problems)
            if (p[0].equals(level))
                sb.append(sb.length() > 0 ? "\n" : "").append(p[1]);
        return sb.toString();
    }

    private JSONObject editable(long uid, long id) {
        JSONObject b = bookings.get(id);
        if (b == null || !active(b))
            throw new Fail(404, "No booking " + id);
        if (!mine(b, uid))
            throw new Fail(403, "You are not allowed to change this booking");
        return b;
    }

    private JSONObject check(long uid, JSONObject body) throws JSONException {
        long id = body.optLong("id");
        if (id != 0)
            editable(uid, id);
        List<String[]> problems = problems(uid, id, body, false);
        String errors = messages(problems, "ERROR");
        String warnings = messages(problems, "WARNING");
        return new JSONObject().put("status", !errors.isEmpty() ? "ERROR" : !warnings.isEmpty() ? "WARNING" : "SUCCESS")
                .put("msg", !errors.isEmpty() ? errors : warnings);
    }

    private JSONObject saveBooking(long uid, long id, JSONObject body) throws JSONException {
        JSONObject old = id == 0 ? null : editable(uid, id);
        if (old != null && System.currentTimeMillis() >= old.getLong("to"))
            throw new Fail(400, "This booking has already ended");
        String errors = messages(problems(uid, id, body, true), "ERROR");
        if (!errors.isEmpty())
            throw new Fail(400, errors);
        long from = parseTime(body.optString("timeFrom"));
        long to = parseTime(body.optString("timeTo"));
        if (old != null)
            return renderBooking(store(id, body, old.getLong("ownerId"), from, to, 0), uid);
        String[] repeat = repeatOf(body);
        if (repeat == null)
            return renderBooking(store(nextId++, body, uid, from, to, 0), uid);
        LocalDate end = LocalDate.parse(repeat[1]);
        long groupId = newGroup(repeat[0], end, uid);
        JSONObject first = null;
        for (long[] t : occurrences(from, to, repeat[0], end)) {
            JSONObject b = store(nextId++, body, uid, t[0], t[1], groupId);
            first = first == null ? b : first;
        }
        return renderBooking(first, uid);
    }

    /** Not yet started: cancelled. Running: ended now. */
    private void endOrCancel(JSONObject b) throws JSONException {
        long now = System.currentTimeMillis();
        if (now < b.getLong("from"))
            b.put("status", "CANCELLED");
        else if (now < b.getLong("to"))
            b.put("to", now);
    }

    private JSONObject deleteBooking(long uid, long id) throws JSONException {
        JSONObject b = editable(uid, id);
        if (System.currentTimeMillis() >= b.getLong("to"))
            throw new Fail(400, "This booking has already ended");
        endOrCancel(b);
        return new JSONObject();
    }

    private JSONObject deleteGroup(long uid, long groupId) throws JSONException {
        JSONObject g = groups.get(groupId);
        if (g == null)
            throw new Fail(404, "No booking group " + groupId);
        if (g.getLong("ownerId") != uid)
            throw new Fail(403, "You are not allowed to change these bookings");
        for (JSONObject b : bookings.values())
            if (b.optLong("groupId") == groupId && active(b))
                endOrCancel(b);
        return new JSONObject();
    }

    private JSONObject checkIn(long uid, long id) throws JSONException {
        JSONObject b = bookings.get(id);
        if (b == null || !active(b))
            throw new Fail(404, "No booking " + id);
        JSONObject rules = bookingSettings(b.getLong("locationId")).getJSONObject("checkIn");
        if (!mine(b, uid) && !(rules.optString("permissionKind").equals("ATTENDEE") && attends(b, uid)))
            throw new Fail(403, "You are not allowed to check in to this booking");
        if (!checkInStatus(b).equals("ALLOWED"))
            throw new Fail(400, "Check-in is not open for this booking");
        b.put("checkedIn", true);
        return renderBooking(b, uid);
    }

    /** [opens, closes] of the check-in window. */
    private long[] checkInWindow(JSONObject b) throws JSONException {
        JSONObject rules = bookingSettings(b.getLong("locationId")).getJSONObject("checkIn");
        long from = b.getLong("from");
        long closes = rules.optBoolean("autoCancel") ? from + rules.optInt("minutesAutoCancel") * MIN : b.getLong("to");
        return new long[]{from - rules.optInt("minutesAllowedEarly") * MIN, Math.min(closes, b.getLong("to"))};
    }

    private String checkInStatus(JSONObject b) throws JSONException {
        if (b.optBoolean("checkedIn"))
            return "CHECKED_IN";
        if (!bookingSettings(b.getLong("locationId")).getJSONObject("checkIn").optBoolean("isRequired"))
            return "NOT_REQUIRED";
        long now = System.currentTimeMillis();
        long[] window = checkInWindow(b);
        return now < window[0] ? "NOT_YET" : now < window[1] ? "ALLOWED" : "CLOSED";
    }

    /** Bookings with auto-cancel whose check-in window closed unused are released. */
    private void expireNoShows() throws JSONException {
        long now = System.currentTimeMillis();
        for (JSONObject b : bookings.values())
            if (active(b) && !b.optBoolean("checkedIn") && bookingSettings(b.getLong("locationId"))
                    .getJSONObject("checkIn").optBoolean("autoCancel") && checkInStatus(b).equals("CLOSED")
                    && now < b.getLong("to")) {
                b.put("status", "CANCELLED");
            }
    }

    private JSONObject bookingUser(long id) throws JSONException {
        JSONObject p = persons.get(id);
        return new JSONObject().put("id", id).put("name", fullName(p)).put("email", p.optString("email"));
    }

    private JSONObject renderBooking(JSONObject b, long viewer) throws JSONException {
        long now = System.currentTimeMillis();
        long from = b.getLong("from");
        long to = b.getLong("to");
        boolean mine = mine(b, viewer) && active(b);
        boolean started = now >= from;
        boolean ended = now >= to;
        JSONObject o = new JSONObject().put("id", b.getLong("id")).put("locationId", b.getLong("locationId"))
                .put("status", b.getString("status")).put("label", b.optString("label"))
                .put("notes", b.optString("notes")).put("costCode", b.optString("costCode"))
                .put("layoutId", b.optLong("layoutId")).put("timeFrom", format(from)).put("timeTo", format(to))
                .put("hasStarted", started).put("hasEnded", ended).put("attendeeCount", b.optInt("attendeeCount"))
                .put("ownerIsAttendee", b.optBoolean("ownerIsAttendee"))
                .put("owner", bookingUser(b.getLong("ownerId"))).put("bookedBy", bookingUser(b.getLong("bookedById")))
                .put("checkInStatus", checkInStatus(b))
                .put("possibleActions", new JSONObject().put("edit", mine && !ended).put("cancel", mine && !started)
                        .put("endEarly", mine && started && !ended).put("approve", false)
                        .put("changeOwner", mine && !started));
        JSONArray attendees = new JSONArray();
        JSONArray stored = b.getJSONArray("attendees");
        for (int i = 0; i < stored.length(); i++) {
            JSONObject p = persons.get(stored.getJSONObject(i).getLong("personId"));
            JSONObject person = person(p);
            person.remove("id");
            attendees.put(new JSONObject().put("id", stored.getJSONObject(i).getLong("id"))
                    .put("personId", p.getLong("id")).put("name", fullName(p)).put("email", p.optString("email"))
                    .put("isVisitor", !p.optString("kind").equals("INTERNAL")).put("person", person));
        }
        o.put("attendees", attendees);
        JSONArray extras = new JSONArray();
        stored = b.getJSONArray("extras");
        for (int i = 0; i < stored.length(); i++) {
            JSONObject e = stored.getJSONObject(i);
            JSONObject extra = new JSONObject(pick(seed.getJSONArray("extras"),
                    new JSONArray().put(e.getLong("extraId"))).getJSONObject(0).toString());
            extra.remove("provider");
            extra.remove("kind");
            extras.put(new JSONObject().put("id", e.getLong("id")).put("extra", extra)
                    .put("timeFrom", format(e.getLong("from"))).put("timeTo", format(e.getLong("to")))
                    .put("quantity", e.getInt("quantity")).put("note", e.optString("note")));
        }
        o.put("extraRequests", extras);
        long provider = b.optLong("conferenceProviderId");
        JSONArray providers = pick(seed.getJSONArray("conferenceProviders"), new JSONArray().put(provider));
        if (providers.length() > 0)
            o.put("onlineMeeting", new JSONObject().put("joinUrl", origin() + "/meet/" + b.getLong("id"))
                    .put("conferenceProvider", providers.getJSONObject(0)));
        long groupId = b.optLong("groupId");
        if (groupId != 0) {
            JSONObject g = groups.get(groupId);
            o.put("bookingGroup", new JSONObject().put("id", groupId).put("repeatKind", g.getString("repeatKind"))
                    .put("repeatText", g.getString("repeatText")));
            JSONArray repeats = new JSONArray();
            for (JSONObject r : bookings.values())
                if (r.optLong("groupId") == groupId && active(r))
                    repeats.put(new JSONObject().put("bookingId", r.getLong("id"))
                            .put("locationId", r.getLong("locationId")).put("timeFrom", format(r.getLong("from")))
                            .put("timeTo", format(r.getLong("to"))));
            o.put("repeatBookings", repeats);
        }
        return o;
    }

    private JSONObject myBookings(long uid) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (JSONObject b : bookings.values())
            if (active(b) && b.getLong("to") > now && (mine(b, uid) || attends(b, uid)))
                list.add(b);
        list.sort((a, c) -> Long.compare(a.optLong("from"), c.optLong("from")));
        JSONArray out = new JSONArray();
        Set<Long> locs = new LinkedHashSet<>();
        Set<Long> above = new LinkedHashSet<>();
        for (JSONObject b : list) {
            out.put(renderBooking(b, uid));
            locs.add(b.getLong("locationId"));
            above.addAll(ancestors(b.getLong("locationId")));
        }
        JSONArray locArray = new JSONArray();
        for (long id : locs)
            locArray.put(location(id, false));
        JSONArray aboveArray = new JSONArray();
        for (long id : above)
            aboveArray.put(location(id, false));
        return new JSONObject().put("bookings", out).put("locations", locArray).put("ancestorLocations", aboveArray);
    }

    // ---- availability ----

    /** Free stretches of a location within [from, to) at least minLength long. */
    private List<long[]> gaps(long locId, long from, long to, long minLength) {
        List<long[]> list = new ArrayList<>();
        long cursor = from;
        for (JSONObject b : clashes(locId, from, to, 0)) {
            if (b.optLong("from") - cursor >= minLength)
                list.add(new long[]{cursor, b.optLong("from")});
            cursor = Math.max(cursor, b.optLong("to"));
        }
        if (to - cursor >= minLength)
            list.add(new long[]{cursor, to});
        return list;
    }

    private static JSONObject availability(long locId, String status, String icon, long from, long to,
                                           long defaultTo) throws JSONException {
        return new JSONObject().put("locationId", locId).put("status", status).put("iconType", icon)
                .put("timeFrom", format(from)).put("timeTo", format(to))
                .put("defaultBookingFrom", format(from)).put("defaultBookingTo", format(defaultTo));
    }

    private JSONObject availability(long uid, Map<String, List<String>> q) throws JSONException {
        int cat = (int) number(q, "bc");
        long f = parseTime(param(q, "f"));
        if (category(cat) == null || f < 0)
            throw new Fail(400, "A category (bc) and a start (f) are required");
        boolean timed = param(q, "t") == null;
        long end = timed ? f : parseTime(param(q, "t"));
        if (end < 0)
            throw new Fail(400, "Bad end time (t)");
        if (timed || clock(end).equals("23:59"))
            end = millis(local(end).toLocalDate().plusDays(1).atStartOfDay());
        long now = System.currentTimeMillis() / (15 * MIN) * (15 * MIN);
        long start = Math.max(f, now);
        long d = number(q, "d");
        long minLength = (d > 0 ? d : 15) * MIN;
        long length = (d > 0 ? d : 60) * MIN;
        long people = number(q, "c");
        List<Long> within = numbers(q, "l");
        List<Long> facilities = numbers(q, "fe");
        List<String> statuses = q.getOrDefault("status", Arrays.asList("available", "unavailable", "booked"));
        Set<String> include = new LinkedHashSet<>(q.getOrDefault("include", Collections.emptyList()));

        JSONArray locs = new JSONArray();
        JSONArray discrete = new JSONArray();
        JSONArray booked = new JSONArray();
        Set<Long> above = new LinkedHashSet<>();
        TreeMap<Long, JSONArray> slots = new TreeMap<>();
        for (JSONObject l : locations.values()) {
            long id = l.getLong("id");
            if (l.optInt("cat") != cat || people > 0 && l.optInt("capacity") < people)
                continue;
            boolean all = true;
            for (long fe : facilities)
                all &= contains(l.optJSONArray("facilityIds"), fe);
            boolean inside = within.isEmpty();
            for (long w : within)
                inside |= within(id, w);
            if (!all || !inside)
                continue;
            locs.put(location(id, false));
            above.addAll(ancestors(id));
            for (JSONObject b : clashes(id, f, end, 0))
                booked.put(renderBooking(b, uid));
            JSONObject a;
            List<long[]> free = l.optBoolean("isBookable", true) && start < end
                    ? gaps(id, start, end, minLength) : new ArrayList<>();
            JSONObject own = null;
            for (JSONObject b : clashes(id, f, timed ? f + length : end, 0))
                own = own == null && mine(b, uid) ? b : own;
            if (!l.optBoolean("isBookable", true))
                a = availability(id, "UNAVAILABLE", "UNAVAILABLE", f, end, end);
            else if (own != null)
                a = availability(id, "BOOKED", "BOOKED_BY_YOU", own.getLong("from"), own.getLong("to"), own.getLong("to"));
            else if (!free.isEmpty() && (!timed || free.get(0)[0] == start))
                a = availability(id, "AVAILABLE", "AVAILABLE_FOR_BOOKING", free.get(0)[0], free.get(0)[1],
                        Math.min(free.get(0)[0] + length, free.get(0)[1]));
            else
                a = availability(id, "BOOKED", "BOOKED_OR_OCCUPIED", f, end, end);
            if (statuses.contains(a.getString("status").toLowerCase()))
                discrete.put(a);
            for (long[] g : free)
                slots.computeIfAbsent(g[0], k -> new JSONArray()).put(availability(id, "AVAILABLE",
                        "AVAILABLE_FOR_BOOKING", g[0], g[1], Math.min(g[0] + length, g[1])));
        }
        JSONObject out = new JSONObject().put("locations", locs);
        if (include.contains("discrete")) {
            JSONArray aboveArray = new JSONArray();
            for (long id : above)
                aboveArray.put(location(id, true));
            out.put("ancestorLocations", aboveArray).put("bookings", booked).put("discreteAvailability", discrete);
        }
        if (include.contains("timeslots") && statuses.contains("available")) {
            JSONArray timeslots = new JSONArray();
            for (Map.Entry<Long, JSONArray> e : slots.entrySet())
                timeslots.put(new JSONObject().put("text", clock(e.getKey())).put("time", format(e.getKey()))
                        .put("availability", e.getValue()));
            out.put("timeslots", timeslots);
        }
        return out;
    }
}
