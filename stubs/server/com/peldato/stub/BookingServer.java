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
import java.util.HashSet;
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
	private static final String HTML = "text/html; charset=utf-8";
	private static final long MIN = 60_000L;
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
	private static final Pattern TIME = Pattern.compile(
			"(\\d{4})-(\\d\\d)-(\\d\\d)[T ](\\d\\d?):(\\d\\d)(?::(\\d\\d)(?:\\.(\\d{1,3}))?)?.*");
	private static final List<String> REPEATS = Arrays.asList("", "DAILY", "WORK_DAILY", "WEEKLY", "FORTNIGHTLY", "MONTHLY");
	private static final String[] REPEAT_WORDS = {"", "Daily", "Every weekday", "Weekly", "Fortnightly", "Monthly"};

	private final ServerSocket socket;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "booking-server");
		t.setDaemon(true);
		return t;
	});
	private final JSONObject seed;
	private final JSONObject org;
	private final Map<Long, JSONObject> locations = new LinkedHashMap<>();
	private final Map<Long, List<Long>> children = new HashMap<>();
	private final Set<String> media = new HashSet<>();
	private final Map<Long, JSONObject> persons = new LinkedHashMap<>();
	private final Map<Long, JSONObject> bookings = new LinkedHashMap<>();
	private final Map<Long, JSONObject> groups = new HashMap<>();
	private final Map<String, Long> sessions = new HashMap<>();
	private final Map<String, Long> oneTimeTokens = new HashMap<>();
	private final List<JSONObject> devices = new ArrayList<>();
	private final List<String> resetRequests = new ArrayList<>();
	private long nextId = 5000;

	/** An HTTP error; its message goes out as the JSON body's "message". */
	private static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** One request: its Cookie header in; the reply's status, type and extra header lines out. */
	private static final class Exchange {
		String cookie;
		int code = 200;
		String type = JSON;
		final List<String> headers = new ArrayList<>();
	}

	private BookingServer(JSONObject seed) throws Exception {
		this.seed = seed;
		org = seed.getJSONObject("organisation");
		int[] counter = {1};
		for (JSONObject l : objects(seed.getJSONArray("locations")))
			addLocation(l, 0, counter);
		for (JSONObject p : objects(seed.getJSONArray("persons")))
			persons.put(p.getLong("id"), p);
		for (JSONObject b : objects(seed.getJSONArray("bookings")))
			seedBooking(b);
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

	/** E.g. http://127.0.0.1:PORT/api/v1, for DataManager.setBaseUrl. */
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

	/** Every stored booking, cancelled ones too (status CANCELLED), as its owner gets it. */
	public synchronized List<JSONObject> bookings() {
		List<JSONObject> list = new ArrayList<>();
		try {
			for (JSONObject b : bookings.values())
				list.add(renderBooking(b, b.getLong("ownerId")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return list;
	}

	/** Users and visitors as stored (users with their password), with the changes made through the API. */
	public synchronized List<JSONObject> persons() {
		return new ArrayList<>(persons.values());
	}

	/** Registered devices: deviceToken, channelType, deviceModel, deviceId and userId. */
	public synchronized List<JSONObject> devices() {
		return new ArrayList<>(devices);
	}

	/** The usernames of the password reset requests. */
	public synchronized List<String> resetRequests() {
		return new ArrayList<>(resetRequests);
	}

	/** Sets one of the organisation's config settings, as its administrator would. */
	public synchronized void setConfigSetting(String key, String value) {
		try {
			for (JSONObject setting : objects(org.getJSONArray("configSettings")))
				if (setting.getString("key").equals(key))
					setting.put("value", value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- JSON and time helpers ----

	private static JSONObject obj(Object... keysAndValues) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2)
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	private static List<JSONObject> objects(JSONArray a) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++)
			list.add(a.getJSONObject(i));
		return list;
	}

	private static boolean has(JSONArray a, Object value) throws JSONException {
		for (int i = 0; a != null && i < a.length(); i++)
			if (String.valueOf(a.get(i)).equalsIgnoreCase(String.valueOf(value)))
				return true;
		return false;
	}

	/** The items of a seed list whose ids are listed. */
	private static JSONArray pick(JSONArray all, JSONArray ids) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject item : objects(all))
			if (has(ids, item.getLong("id")))
				out.put(item);
		return out;
	}

	/** Wall-clock time read through java.time, which Robolectric leaves alone (as the app's new Date()). */
	private static long now() {
		return Instant.now().toEpochMilli();
	}

	private static long millis(LocalDateTime t) {
		return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private static LocalDateTime local(long ms) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault());
	}

	private static String format(long ms) {
		return FORMAT.format(local(ms));
	}

	private static String format(long ms, String pattern) {
		return DateTimeFormatter.ofPattern(pattern).format(local(ms));
	}

	/** Reads yyyy-MM-ddTHH:mm[:ss[.SSS]] in local time; hour 24 is midnight of the same day, as 'kk' reads it. */
	private static long parseTime(String s) {
		Matcher m = TIME.matcher(s == null ? "" : s.trim());
		if (!m.matches())
			return -1;
		int[] f = new int[7];
		for (int i = 0; i < 7; i++)
			f[i] = m.group(i + 1) == null ? 0 : Integer.parseInt(i == 6 ? (m.group(7) + "00").substring(0, 3) : m.group(i + 1));
		return millis(LocalDateTime.of(f[0], f[1], f[2], f[3] % 24, f[4], f[5], f[6] * 1_000_000));
	}

	// ---- seed ----

	private static String readSeed() throws Exception {
		try (InputStream in = BookingServer.class.getResourceAsStream("seed.json")) {
			if (in != null)
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		String rel = "stubs/server/com/peldato/stub/seed.json";
		List<File> candidates = new ArrayList<>(Arrays.asList(new File(System.getProperty("basedir", "."), rel), new File(rel)));
		try {
			File code = new File(BookingServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			for (File dir = code; dir != null; dir = dir.getParentFile())
				candidates.add(new File(dir, rel));
		} catch (Exception ignored) {
			// no code source: the paths above must do
		}
		for (File f : candidates)
			if (f.isFile())
				return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		throw new IllegalStateException("seed.json not found");
	}

	/** Flattens the nested seed tree and numbers it as a nested set (left/right). */
	private void addLocation(JSONObject l, long parentId, int[] counter) throws JSONException {
		long id = l.getLong("id");
		l.put("parentId", parentId).put("left", counter[0]++);
		locations.put(id, l);
		children.computeIfAbsent(parentId, k -> new ArrayList<>()).add(id);
		if (l.has("floorPlan"))
			media.add(l.getJSONObject("floorPlan").getString("media"));
		for (int i = 0; l.has("images") && i < l.getJSONArray("images").length(); i++)
			media.add(l.getJSONArray("images").getString(i));
		for (JSONObject child : objects(l.optJSONArray("locations")))
			addLocation(child, id, counter);
		l.remove("locations");
		l.put("right", counter[0]++);
	}

	/** A seed booking: "start" minutes from now for "minutes", or "day" (from today) "from"-"to"; maybe a "repeat". */
	private void seedBooking(JSONObject s) throws Exception {
		long from;
		long to;
		LocalDate day = LocalDate.now().plusDays(s.optInt("day"));
		if (s.has("start")) {
			from = now() / MIN * MIN + s.getLong("start") * MIN;
			to = from + s.getLong("minutes") * MIN;
		} else {
			from = millis(day.atTime(LocalTime.parse(s.getString("from"))));
			to = millis(day.atTime(LocalTime.parse(s.getString("to"))));
		}
		JSONArray attendees = new JSONArray();
		for (int i = 0; s.has("attendees") && i < s.getJSONArray("attendees").length(); i++)
			attendees.put(obj("personId", s.getJSONArray("attendees").getLong(i)));
		JSONArray extras = new JSONArray();
		for (JSONObject e : objects(s.optJSONArray("extras")))
			extras.put(obj("extra", obj("id", e.getLong("extraId")), "quantity", e.optInt("quantity", 1)));
		JSONObject body = obj("locationId", s.getLong("locationId"), "label", s.optString("label"),
				"notes", s.optString("notes"), "layoutId", s.optLong("layoutId"),
				"attendeeCount", s.optInt("attendeeCount", 1), "ownerIsAttendee", s.optBoolean("ownerIsAttendee"),
				"attendees", attendees, "extraRequests", extras,
				"onlineMeeting", obj("conferenceProvider", obj("id", s.optLong("conferenceProviderId"))));
		List<long[]> times = Collections.singletonList(new long[]{from, to});
		long groupId = 0;
		JSONObject repeat = s.optJSONObject("repeat");
		if (repeat != null) {
			LocalDate end = day.plusDays(repeat.getInt("count") - 1);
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
				// a failed accept ends the loop only once the socket is closed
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
		Exchange ex = new Exchange();
		String text;
		try (Socket s = client) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String request = line(in);
			if (request == null)
				return;
			int length = 0;
			for (String h = line(in); h != null && h.contains(":"); h = line(in)) {
				String name = h.substring(0, h.indexOf(':')).trim();
				String value = h.substring(h.indexOf(':') + 1).trim();
				if (name.equalsIgnoreCase("Content-Length"))
					length = Integer.parseInt(value);
				else if (name.equalsIgnoreCase("Cookie"))
					ex.cookie = value;
			}
			String body = new String(in.readNBytes(length), StandardCharsets.UTF_8).trim();
			String[] parts = request.split(" ");
			String[] target = (parts.length > 1 ? parts[1] : "/").split("\\?", 2);
			try {
				synchronized (this) {
					expireNoShows();
					text = String.valueOf(route(ex, parts[0], target[0], query(target.length > 1 ? target[1] : ""),
							body.isEmpty() ? new JSONObject() : new JSONObject(body)));
				}
			} catch (Fail f) {
				ex.code = f.code;
				text = message(f.getMessage());
			} catch (JSONException e) {
				ex.code = 400;
				text = message("Malformed JSON: " + e.getMessage());
			} catch (Exception e) {
				ex.code = 500;
				text = message(String.valueOf(e));
			}
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			StringBuilder head = new StringBuilder("HTTP/1.1 " + ex.code + (ex.code < 300 ? " OK" : ex.code < 400 ? " Found" : " Error"));
			ex.headers.add(0, "Content-Type: " + ex.type);
			ex.headers.add("Content-Length: " + bytes.length);
			ex.headers.add("Connection: close");
			for (String h : ex.headers)
				head.append("\r\n").append(h);
			OutputStream os = s.getOutputStream();
			os.write(head.append("\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			os.write(bytes);
			os.flush();
			s.shutdownOutput();
		} catch (Exception ignored) {
			// the client went away
		}
	}

	private static String message(String message) {
		try {
			return obj("message", message).toString();
		} catch (JSONException e) {
			return "{}";
		}
	}

	private static Map<String, List<String>> query(String raw) throws Exception {
		Map<String, List<String>> q = new HashMap<>();
		for (String pair : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			if (!pair.isEmpty())
				q.computeIfAbsent(URLDecoder.decode(kv[0], "UTF-8"), k -> new ArrayList<>())
						.add(kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return q;
	}

	private static String param(Map<String, List<String>> q, String key) {
		return q.containsKey(key) ? q.get(key).get(0) : null;
	}

	private static List<Long> numbers(Map<String, List<String>> q, String key) {
		List<Long> list = new ArrayList<>();
		try {
			for (String v : q.getOrDefault(key, Collections.emptyList()))
				list.add(v.isEmpty() ? 0 : Long.parseLong(v));
		} catch (NumberFormatException e) {
			throw new Fail(400, "Bad number for " + key);
		}
		return list;
	}

	private static long number(Map<String, List<String>> q, String key) {
		List<Long> list = numbers(q, key);
		return list.isEmpty() ? 0 : list.get(0);
	}

	private long session(Exchange ex) {
		for (String c : (ex.cookie == null ? "" : ex.cookie).split(";")) {
			String[] kv = c.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals("MatrixAuthToken") && sessions.containsKey(kv[1]))
				return sessions.get(kv[1]);
		}
		throw new Fail(401, "Your session has expired. Please log in again.");
	}

	private Object route(Exchange ex, String method, String path, Map<String, List<String>> q, JSONObject body)
			throws Exception {
		path = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		if (path.startsWith("/media/"))
			return media(ex, path.substring(7));
		if (!path.startsWith(API + "/"))
			throw new Fail(404, "No such page: " + path);
		String p = path.substring(API.length());
		String[] seg = p.split("/");
		long id = seg.length > 2 && seg[2].matches("\\d+") ? Long.parseLong(seg[2]) : 0;
		String call = method + " " + p.replaceAll("/\\d+", "/#");
		switch (call) {
			case "POST /user/login":
				return login(ex, body);
			case "POST /user/login/domainCheck":
				return domainCheck(body.optString("username"));
			case "POST /reset":
				resetRequests.add(body.optString("username"));
				return obj("message", "If the account exists, a reset link has been sent.");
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
				return location(id, null);
			case "GET /availability":
				return availability(uid, q);
			case "GET /person":
				return searchPersons(param(q, "kind"), param(q, "partial"));
			case "POST /person":
				return createVisitor(body);
			case "POST /booking/check":
				return check(uid, body);
			case "POST /booking":
			case "PUT /booking/#":
				return saveBooking(uid, id, body);
			case "DELETE /booking/#":
				endOrCancel(editable(uid, id));
				return new JSONObject();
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

	/** Placeholder art for the seed's floor plans and room images: an SVG frame with the file's name. */
	private String media(Exchange ex, String name) {
		if (!media.contains("media/" + name))
			throw new Fail(404, "No such media: " + name);
		ex.type = "image/svg+xml";
		return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"1000\" height=\"600\" viewBox=\"0 0 1000 600\">"
				+ "<rect x=\"10\" y=\"10\" width=\"980\" height=\"580\" fill=\"#E8EEF4\" stroke=\"#34495E\" stroke-width=\"8\"/>"
				+ "<text x=\"500\" y=\"300\" font-size=\"48\" text-anchor=\"middle\" fill=\"#34495E\">"
				+ name.replaceAll("[^A-Za-z0-9.-]", "") + "</text></svg>";
	}

	// ---- sign-in ----

	private JSONObject personByEmail(String email) {
		for (JSONObject p : persons.values())
			if (email != null && p.optString("email").equalsIgnoreCase(email.trim()))
				return p;
		return null;
	}

	private JSONObject domainOf(String email) throws JSONException {
		String domain = email == null ? "" : email.substring(email.indexOf('@') + 1).trim();
		for (JSONObject d : objects(seed.getJSONArray("domains")))
			if (email != null && email.contains("@") && d.getString("domain").equalsIgnoreCase(domain))
				return d;
		return null;
	}

	private static boolean anyOf(JSONObject domain, long id, String... types) throws JSONException {
		for (JSONObject a : objects(domain == null ? null : domain.getJSONArray("authentications")))
			if ((id == 0 || a.getLong("id") == id) && Arrays.asList(types).contains(a.getString("type")))
				return true;
		return false;
	}

	private JSONObject domainCheck(String username) throws JSONException {
		JSONObject d = domainOf(username);
		if (d == null)
			throw new Fail(404, "No organisation uses this email domain");
		JSONObject out = new JSONObject(d.toString());
		out.remove("domain");
		return out;
	}

	private JSONObject login(Exchange ex, JSONObject body) throws Exception {
		JSONObject person;
		if (body.has("token")) {
			Long uid = oneTimeTokens.remove(body.optString("token"));
			if (uid == null)
				throw new Fail(401, "The sign-in link has expired");
			person = persons.get(uid);
		} else {
			person = personByEmail(body.optString("username"));
			if (person == null || !person.optBoolean("isUser") || !person.has("password")
					|| !person.getString("password").equals(body.optString("password"))) {
				JSONObject domain = domainOf(body.optString("username"));
				throw new Fail(401, domain != null && !anyOf(domain, 0, "MATRIX", "LDAP")
						? "This account signs in with single sign-on" : "Invalid username or password");
			}
		}
		if (!person.optBoolean("isEnabled", true))
			throw new Fail(401, "This account is disabled");
		openSession(ex, person.getLong("id"));
		return user(person.getLong("id"));
	}

	/** Two cookies, as the web view's sign-in only takes a cookie string with a ';' in it. */
	private void openSession(Exchange ex, long uid) {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, uid);
		ex.headers.add("Set-Cookie: MatrixAuthToken=" + token + "; Path=/; HttpOnly");
		ex.headers.add("Set-Cookie: MatrixSession=" + Long.toHexString(nextId++) + "; Path=/");
	}

	/** The identity provider's round trip in one step: signs in the named user of an SSO domain. */
	private String ssoRedirect(Exchange ex, long methodId, String username, String relayState) throws Exception {
		JSONObject person = personByEmail(username);
		ex.type = HTML;
		if (!anyOf(domainOf(username), methodId, "OAUTH2", "SAML") || person == null || !person.optBoolean("isUser")
				|| !person.optBoolean("isEnabled", true)) {
			ex.code = 401;
			return "<html><body><h1>Sign-in failed</h1></body></html>";
		}
		openSession(ex, person.getLong("id"));
		if (relayState == null || relayState.isEmpty())
			return "<html><body><h1>Signed in</h1></body></html>";
		String token = UUID.randomUUID().toString();
		oneTimeTokens.put(token, person.getLong("id"));
		ex.code = 302;
		ex.headers.add("Location: " + relayState + (relayState.contains("?") ? "&" : "?") + "auth_token=" + token);
		return "";
	}

	// ---- users, people, devices ----

	private static String fullName(JSONObject p) {
		return (p.optString("firstName") + " " + p.optString("lastName")).trim();
	}

	private JSONObject person(JSONObject p) throws JSONException {
		return obj("id", p.getLong("id"), "organisationId", org.getLong("id"), "firstName", p.optString("firstName"),
				"lastName", p.optString("lastName"), "name", fullName(p), "kind", p.optString("kind", "EXTERNAL"),
				"contactNumber", p.optString("contactNumber"), "company", p.optString("company"),
				"email", p.optString("email"), "isUser", p.optBoolean("isUser"), "isEnabled", p.optBoolean("isEnabled", true));
	}

	private JSONObject user(long uid) throws JSONException {
		JSONObject p = persons.get(uid);
		JSONObject u = person(p).put("nickName", p.optString("nickName")).put("roles", p.optJSONArray("roles"))
				.put("defaults", p.optJSONObject("defaults"));
		u.remove("kind");
		u.remove("company");
		return u;
	}

	private JSONObject updateUser(long uid, long id, JSONObject body) throws JSONException {
		if (id != uid)
			throw new Fail(403, "You can only change your own details");
		JSONObject p = persons.get(uid);
		for (String key : new String[]{"firstName", "lastName", "nickName", "contactNumber"})
			if (body.has(key))
				p.put(key, body.optString(key));
		JSONObject d = body.optJSONObject("defaults");
		if (d != null)
			p.put("defaults", obj("costCode", d.optString("costCode"),
					"searchLocations", d.has("searchLocations") ? d.getJSONArray("searchLocations") : new JSONArray()));
		return user(uid);
	}

	private JSONObject registerDevice(long uid, long id, JSONObject body) throws JSONException {
		if (id != uid)
			throw new Fail(403, "You can only register your own devices");
		if (body.optString("deviceToken").isEmpty())
			throw new Fail(400, "A device token is required");
		devices.removeIf(d -> d.optString("deviceId").equals(body.optString("deviceId")));
		devices.add(new JSONObject(body.toString()).put("userId", uid));
		return devices.get(devices.size() - 1);
	}

	private JSONArray searchPersons(String kind, String partial) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject p : persons.values()) {
			String text = (fullName(p) + " " + p.optString("email")).toLowerCase();
			boolean match = (kind == null || kind.equals(p.optString("kind"))) && p.optBoolean("isEnabled", true);
			for (String word : partial == null ? new String[0] : partial.toLowerCase().trim().split("\\s+"))
				match &= text.contains(word);
			if (match)
				out.put(person(p));
		}
		return out;
	}

	private JSONObject createVisitor(JSONObject body) throws JSONException {
		String email = body.optString("email").trim();
		if (body.optString("firstName").trim().isEmpty() || body.optString("lastName").trim().isEmpty())
			throw new Fail(400, "A first and last name are required");
		if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			throw new Fail(400, "Enter a valid email address");
		if (!email.isEmpty() && personByEmail(email) != null)
			throw new Fail(400, "A person with this email address already exists");
		JSONObject p = obj("id", nextId++, "kind", "EXTERNAL", "isUser", false, "isEnabled", true);
		for (String key : new String[]{"firstName", "lastName", "email", "company", "contactNumber"})
			p.put(key, body.optString(key).trim());
		persons.put(p.getLong("id"), p);
		return person(p);
	}

	// ---- locations ----

	private JSONObject category(int id) throws JSONException {
		for (JSONObject c : objects(org.getJSONArray("categories")))
			if (c.getInt("id") == id)
				return c;
		return null;
	}

	/** The category's booking settings with the location's own overrides, in both shapes the app reads. */
	private JSONObject bookingSettings(long locId) throws JSONException {
		JSONObject l = locations.get(locId);
		JSONObject bs = new JSONObject(category(l.getInt("cat")).getJSONObject("bookingSettings").toString());
		JSONObject own = l.optJSONObject("bookingSettings");
		for (Iterator<String> it = own == null ? Collections.emptyIterator() : own.keys(); it.hasNext(); ) {
			String key = it.next();
			for (Iterator<String> sub = own.getJSONObject(key).keys(); sub.hasNext(); ) {
				String name = sub.next();
				bs.getJSONObject(key).put(name, own.getJSONObject(key).get(name));
			}
		}
		return bs.put("labelRequired", bs.getJSONObject("label").optBoolean("isRequired"))
				.put("category", obj("id", l.getInt("cat")));
	}

	private boolean setting(long locId, String part, String name) throws JSONException {
		return bookingSettings(locId).getJSONObject(part).optBoolean(name);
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

	/** Whether a container holds a bookable location of the category (any, for -1). */
	private boolean holds(long container, int cat) {
		for (JSONObject l : locations.values())
			if (l.optInt("cat") > 0 && (cat < 0 || l.optInt("cat") == cat) && within(l.optLong("id"), container))
				return true;
		return false;
	}

	/** A location; with a category (-1: any), also its floors and areas holding that category, nested. */
	private JSONObject location(long id, Integer nestFor) throws JSONException {
		JSONObject s = locations.get(id);
		StringBuilder where = new StringBuilder();
		for (long a : ancestors(id))
			where.append(where.length() > 0 ? ", " : "").append(locations.get(a).getString("name"));
		int cat = s.optInt("cat");
		JSONObject o = obj("id", id, "parentId", s.getLong("parentId"), "kind", s.getString("kind"),
				"name", s.getString("name"), "alert", s.optString("alert"), "description", s.optString("description"),
				"shortQualifier", s.optString("shortQualifier"), "longQualifier", where.toString(),
				"left", s.getInt("left"), "right", s.getInt("right"), "capacity", s.optInt("capacity"),
				"isBookable", cat > 0 && s.optBoolean("isBookable", true));
		if (cat > 0) {
			JSONArray images = new JSONArray();
			for (int i = 0; s.has("images") && i < s.getJSONArray("images").length(); i++)
				images.put(obj("url", origin() + "/" + s.getJSONArray("images").getString(i)));
			o.put("bookingCategoryId", cat).put("images", images).put("bookingSettings", bookingSettings(id))
					.put("facilities", pick(org.getJSONArray("facilities"), s.optJSONArray("facilityIds")))
					.put("layouts", pick(seed.getJSONArray("layouts"), s.optJSONArray("layoutIds")))
					.put("extras", pick(seed.getJSONArray("extras"), s.optJSONArray("extraIds")));
		}
		if (s.has("floorPlan"))
			o.put("floorPlan", floorPlan(id));
		if (nestFor != null) {
			JSONArray kids = new JSONArray();
			for (long k : children.getOrDefault(id, Collections.emptyList()))
				if (locations.get(k).optInt("cat") == 0 && holds(k, nestFor))
					kids.put(location(k, nestFor));
			o.put("locations", kids);
		}
		return o;
	}

	/** Only the keys that the app's Jackson-bound Floorplan and FloorplanElement know. */
	private JSONObject floorPlan(long floorId) throws JSONException {
		JSONObject floor = locations.get(floorId);
		JSONObject fp = floor.getJSONObject("floorPlan");
		long parentId = floor.getLong("parentId");
		JSONArray elements = new JSONArray();
		for (JSONObject l : locations.values())
			if (l.has("pos") && within(l.getLong("id"), floorId))
				elements.put(obj("id", l.getLong("id"), "locationId", l.getLong("id"), "parentId", floorId,
						"parentName", floor.getString("name"), "name", l.getString("name"),
						"posX", l.getJSONArray("pos").getInt(0), "posY", l.getJSONArray("pos").getInt(1),
						"shape", fp.getJSONObject("shape")));
		return obj("id", fp.getLong("id"), "locationId", floorId, "parentId", parentId,
				"parentName", parentId == 0 ? "" : locations.get(parentId).getString("name"),
				"name", floor.getString("name"), "referenceWidth", fp.getInt("width"), "referenceHeight", fp.getInt("height"),
				"media", obj("url", origin() + "/" + fp.getString("media")), "elements", elements);
	}

	/** The buildings and car parks with their floors and areas; with a category, only those holding it. */
	private JSONArray locationTree(int cat) throws JSONException {
		JSONArray out = new JSONArray();
		for (long root : children.getOrDefault(0L, Collections.emptyList()))
			if (holds(root, cat))
				out.put(location(root, cat));
		return out;
	}

	private JSONObject beacon(Map<String, List<String>> q) throws JSONException {
		String kind = String.valueOf(param(q, "kind"));
		for (JSONObject b : objects(seed.getJSONArray("beacons")))
			if (b.getString("kind").equals(kind) && (kind.equals("EDDYSTONE")
					? b.getString("uid").equalsIgnoreCase(param(q, "uid"))
					: b.optLong("major") == number(q, "major") && b.optLong("minor") == number(q, "minor")))
				return new JSONObject(b.toString()).put("location", location(b.getLong("locationId"), null));
		throw new Fail(404, "Unknown beacon");
	}

	private JSONObject config(long uid) throws JSONException {
		JSONObject o = new JSONObject(org.toString()).put("locations", locationTree(-1));
		o.remove("costCodes");
		for (JSONObject c : objects(o.getJSONArray("categories"))) {
			c.put("facilities", pick(org.getJSONArray("facilities"), c.getJSONArray("facilityIds")));
			c.remove("facilityIds");
			c.getJSONObject("bookingSettings").put("labelRequired",
					c.getJSONObject("bookingSettings").getJSONObject("label").optBoolean("isRequired"));
		}
		return obj("user", user(uid).put("conferenceProviders", seed.getJSONArray("conferenceProviders")), "organisation", o);
	}

	// ---- bookings ----

	private static boolean active(JSONObject b) {
		return !b.optString("status").equals("CANCELLED");
	}

	private static boolean mine(JSONObject b, long uid) {
		return b.optLong("ownerId") == uid || b.optLong("bookedById") == uid;
	}

	private static boolean attends(JSONObject b, long uid) throws JSONException {
		for (JSONObject a : objects(b.getJSONArray("attendees")))
			if (a.getLong("personId") == uid)
				return true;
		return false;
	}

	private long newGroup(String kind, LocalDate end, long ownerId) throws JSONException {
		long id = nextId++;
		groups.put(id, obj("id", id, "repeatKind", kind, "ownerId", ownerId, "repeatText",
				REPEAT_WORDS[REPEATS.indexOf(kind)] + " until " + DateTimeFormatter.ofPattern("d MMM yyyy").format(end)));
		return id;
	}

	private static List<long[]> occurrences(long from, long to, String kind, LocalDate end) {
		List<long[]> list = new ArrayList<>();
		LocalDateTime start = local(from);
		for (int n = 0; list.size() < 100 && n < 400; n++) {
			LocalDateTime s = kind.equals("WEEKLY") ? start.plusWeeks(n) : kind.equals("FORTNIGHTLY")
					? start.plusWeeks(2L * n) : kind.equals("MONTHLY") ? start.plusMonths(n) : start.plusDays(n);
			if (s.toLocalDate().isAfter(end))
				break;
			if (!kind.equals("WORK_DAILY") || s.getDayOfWeek().compareTo(DayOfWeek.SATURDAY) < 0)
				list.add(new long[]{millis(s), millis(s) + to - from});
		}
		return list;
	}

	/** The repeat a new booking asks for, or null: {kind, end date}. */
	private static String[] repeatOf(JSONObject body) {
		JSONObject g = body.optJSONObject("bookingGroup");
		String kind = g == null ? "" : g.optString("repeatKind").replace("null", "");
		if (g != null && kind.isEmpty() && g.optInt("repeatKindId") > 0 && g.optInt("repeatKindId") < REPEATS.size())
			kind = REPEATS.get(g.optInt("repeatKindId"));
		String end = g == null ? "" : g.optString("repeatEndDate");
		return kind.isEmpty() ? null : new String[]{kind, end.length() >= 10 ? end.substring(0, 10) : ""};
	}

	private long personIdOf(JSONObject a) throws JSONException {
		long id = a.optLong("personId");
		if (id == 0 && a.optJSONObject("person") != null)
			id = a.getJSONObject("person").optLong("id");
		JSONObject byEmail = personByEmail(a.optString("email"));
		return id == 0 && byEmail != null ? byEmail.getLong("id") : id;
	}

	private static long extraIdOf(JSONObject e) {
		return e.optJSONObject("extra") != null ? e.optJSONObject("extra").optLong("id") : e.optLong("extraId");
	}

	/** The row id sent back when the booking already has that row, else a new one (not the app's local uids). */
	private long keptId(JSONObject old, String rows, long id) throws JSONException {
		for (JSONObject row : objects(old == null ? null : old.getJSONArray(rows)))
			if (id != 0 && row.getLong("id") == id)
				return id;
		return nextId++;
	}

	/** Stores a booking from a request body (the shape BookingSession.toJson() writes), read leniently. */
	private JSONObject store(long id, JSONObject body, long ownerId, long from, long to, long groupId) throws JSONException {
		JSONObject old = bookings.get(id);
		long locId = body.optLong("locationId");
		JSONObject meeting = body.optJSONObject("onlineMeeting");
		JSONObject provider = meeting == null ? null : meeting.optJSONObject("conferenceProvider");
		JSONArray attendees = new JSONArray();
		for (JSONObject a : objects(body.optJSONArray("attendees"))) {
			long pid = personIdOf(a);
			if (persons.containsKey(pid) && pid != ownerId)
				attendees.put(obj("id", keptId(old, "attendees", a.optLong("id")), "personId", pid));
		}
		JSONArray extras = new JSONArray();
		for (JSONObject e : objects(body.optJSONArray("extraRequests"))) {
			long ef = parseTime(e.optString("timeFrom"));
			long et = parseTime(e.optString("timeTo"));
			extras.put(obj("id", keptId(old, "extras", e.optLong("id")), "extraId", extraIdOf(e),
					"quantity", Math.max(1, e.optInt("quantity", 1)), "from", ef < 0 ? from : ef, "to", et < 0 ? to : et,
					"note", e.optString("note")));
		}
		JSONObject b = obj("id", id, "locationId", locId, "ownerId", ownerId,
				"bookedById", old != null ? old.getLong("bookedById") : ownerId, "from", from, "to", to,
				"label", body.optString("label").trim(), "notes", body.optString("notes"),
				"costCode", body.optString("costCode"), "layoutId", body.optLong("layoutId"),
				"ownerIsAttendee", body.optBoolean("ownerIsAttendee"), "attendees", attendees, "extras", extras,
				"attendeeCount", Math.max(body.optInt("attendeeCount"), attendees.length() + (body.optBoolean("ownerIsAttendee") ? 1 : 0)),
				"groupId", old != null ? old.optLong("groupId") : groupId, "checkedIn", old != null && old.optBoolean("checkedIn"),
				"conferenceProviderId", provider != null ? provider.optLong("id") : body.optLong("conferenceProviderId"),
				"status", setting(locId, "approval", "isRequired") ? "TENTATIVE" : "CONFIRMED");
		bookings.put(id, b);
		return b;
	}

	/** The active bookings of a location overlapping [from, to), by start. */
	private List<JSONObject> clashes(long locId, long from, long to, long exceptId) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject b : bookings.values())
			if (active(b) && b.optLong("locationId") == locId && b.optLong("id") != exceptId
					&& b.optLong("from") < to && b.optLong("to") > from)
				list.add(b);
		list.sort((a, c) -> Long.compare(a.optLong("from"), c.optLong("from")));
		return list;
	}

	/** The rule breaks of a booking request: {"ERROR" or "WARNING", message}. Title and cost code count when saving. */
	private List<String[]> problems(long uid, long selfId, JSONObject body, boolean saving) throws JSONException {
		List<String[]> out = new ArrayList<>();
		long locId = body.optLong("locationId");
		JSONObject loc = locations.get(locId);
		long from = parseTime(body.optString("timeFrom"));
		long to = parseTime(body.optString("timeTo"));
		if (loc == null || loc.optInt("cat") == 0 || from < 0 || to < 0) {
			out.add(new String[]{"ERROR", loc == null || loc.optInt("cat") == 0 ? "Choose a space to book" : "A start and end time are required"});
			return out;
		}
		String name = loc.getString("name");
		if (!loc.optBoolean("isBookable", true))
			out.add(new String[]{"ERROR", name + " cannot be booked"});
		if (to <= from)
			out.add(new String[]{"ERROR", "The end time must be after the start time"});
		JSONObject old = bookings.get(selfId);
		if (from < now() - 15 * MIN && (old == null || old.getLong("from") != from))
			out.add(new String[]{"ERROR", "A booking cannot start in the past"});
		List<long[]> times = Collections.singletonList(new long[]{from, to});
		String[] repeat = selfId == 0 ? repeatOf(body) : null;
		if (repeat != null && (!REPEATS.contains(repeat[0]) || repeat[1].isEmpty()))
			out.add(new String[]{"ERROR", "A repeat needs a known kind and an end date"});
		else if (repeat != null)
			times = occurrences(from, to, repeat[0], LocalDate.parse(repeat[1]));
		for (long[] t : times)
			for (JSONObject c : clashes(locId, t[0], t[1], selfId))
				out.add(new String[]{"ERROR", name + " is already booked from " + format(c.getLong("from"), "HH:mm")
						+ " to " + format(c.getLong("to"), "HH:mm") + " on " + format(c.getLong("from"), "d MMM")});
		if (body.optLong("layoutId") != 0 && !has(loc.optJSONArray("layoutIds"), body.optLong("layoutId")))
			out.add(new String[]{"ERROR", "This layout is not offered in " + name});
		boolean costCodeNeeded = setting(locId, "costCode", "isRequired");
		for (JSONObject e : objects(body.optJSONArray("extraRequests"))) {
			JSONArray extra = pick(seed.getJSONArray("extras"), new JSONArray().put(extraIdOf(e)));
			if (!has(loc.optJSONArray("extraIds"), extraIdOf(e)) || extra.length() == 0)
				out.add(new String[]{"ERROR", "Extra " + extraIdOf(e) + " is not offered in " + name});
			else
				costCodeNeeded |= extra.getJSONObject(0).optBoolean("costCodeRequired");
		}
		int people = body.optBoolean("ownerIsAttendee") ? 1 : 0;
		for (JSONObject a : objects(body.optJSONArray("attendees")))
			if (people++ >= 0 && !persons.containsKey(personIdOf(a)))
				out.add(new String[]{"ERROR", "Unknown attendee " + a.optString("name")});
		people = Math.max(people, body.optInt("attendeeCount"));
		if (loc.optInt("capacity") > 0 && people > loc.optInt("capacity"))
			out.add(new String[]{"WARNING", people + " people exceed the capacity of " + name + " (" + loc.optInt("capacity") + ")"});
		for (JSONObject b : bookings.values())
			if (active(b) && b.optLong("id") != selfId && mine(b, uid) && b.optLong("locationId") != locId
					&& locations.get(b.optLong("locationId")).optInt("cat") == loc.optInt("cat")
					&& b.optLong("from") < to && b.optLong("to") > from)
				out.add(new String[]{"WARNING", "You already have " + locations.get(b.optLong("locationId")).getString("name")
						+ " booked at this time"});
		if (setting(locId, "approval", "isRequired"))
			out.add(new String[]{"WARNING", name + " needs approval: the booking stays tentative until approved"});
		String costCode = body.optString("costCode").trim();
		if (saving && setting(locId, "label", "isRequired") && body.optString("label").trim().isEmpty())
			out.add(new String[]{"ERROR", "A title is required for this booking"});
		if (saving && costCodeNeeded && costCode.isEmpty())
			out.add(new String[]{"ERROR", "A cost code is required for this booking"});
		if (saving && !costCode.isEmpty() && setting(locId, "costCode", "validate") && !has(org.getJSONArray("costCodes"), costCode))
			out.add(new String[]{"ERROR", "Unknown cost code " + costCode});
		return out;
	}

	private static String messages(List<String[]> problems, String level) {
		StringBuilder sb = new StringBuilder();
		for (String[] p : problems)
			if (p[0].equals(level))
				sb.append(sb.length() > 0 ? "\n" : "").append(p[1]);
		return sb.toString();
	}

	/** A booking the user may change: active, theirs and not over. */
	private JSONObject editable(long uid, long id) {
		JSONObject b = bookings.get(id);
		if (b == null || !active(b))
			throw new Fail(404, "No booking " + id);
		if (!mine(b, uid))
			throw new Fail(403, "You are not allowed to change this booking");
		if (now() >= b.optLong("to"))
			throw new Fail(400, "This booking has already ended");
		return b;
	}

	private JSONObject check(long uid, JSONObject body) throws JSONException {
		long id = body.optLong("id");
		try {
			if (id != 0)
				editable(uid, id);
		} catch (Fail f) {
			return obj("status", "ERROR", "msg", f.getMessage());
		}
		List<String[]> problems = problems(uid, id, body, false);
		String errors = messages(problems, "ERROR");
		String warnings = messages(problems, "WARNING");
		return obj("status", !errors.isEmpty() ? "ERROR" : !warnings.isEmpty() ? "WARNING" : "SUCCESS",
				"msg", errors.isEmpty() ? warnings : errors);
	}

	/** POST /booking (id 0; a repeat makes a group) and PUT /booking/{id}; answers the (first) booking. */
	private JSONObject saveBooking(long uid, long id, JSONObject body) throws JSONException {
		JSONObject old = id == 0 ? null : editable(uid, id);
		String errors = messages(problems(uid, id, body, true), "ERROR");
		if (!errors.isEmpty())
			throw new Fail(400, errors);
		long from = parseTime(body.optString("timeFrom"));
		long to = parseTime(body.optString("timeTo"));
		String[] repeat = repeatOf(body);
		if (old != null || repeat == null)
			return renderBooking(store(old != null ? id : nextId++, body, old != null ? old.getLong("ownerId") : uid, from, to, 0), uid);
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
	private static void endOrCancel(JSONObject b) throws JSONException {
		if (now() < b.getLong("from"))
			b.put("status", "CANCELLED");
		else if (now() < b.getLong("to"))
			b.put("to", now());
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

	/** CHECKED_IN, NOT_REQUIRED, or by the window (minutesAllowedEarly to start + minutesAutoCancel or end): NOT_YET, ALLOWED, CLOSED. */
	private String checkInStatus(JSONObject b) throws JSONException {
		JSONObject rules = bookingSettings(b.getLong("locationId")).getJSONObject("checkIn");
		long from = b.getLong("from");
		long closes = Math.min(b.getLong("to"), rules.optBoolean("autoCancel") ? from + rules.optInt("minutesAutoCancel") * MIN : Long.MAX_VALUE);
		if (b.optBoolean("checkedIn") || !rules.optBoolean("isRequired"))
			return b.optBoolean("checkedIn") ? "CHECKED_IN" : "NOT_REQUIRED";
		return now() < from - rules.optInt("minutesAllowedEarly") * MIN ? "NOT_YET" : now() < closes ? "ALLOWED" : "CLOSED";
	}

	/** Bookings with auto-cancel whose check-in window closed unused are released. */
	private void expireNoShows() throws JSONException {
		for (JSONObject b : bookings.values())
			if (active(b) && setting(b.getLong("locationId"), "checkIn", "autoCancel") && checkInStatus(b).equals("CLOSED"))
				b.put("status", "CANCELLED");
	}

	private JSONObject bookingUser(long id) throws JSONException {
		JSONObject p = persons.get(id);
		return obj("id", id, "name", fullName(p), "email", p.optString("email"));
	}

	private JSONObject renderBooking(JSONObject b, long viewer) throws JSONException {
		long from = b.getLong("from");
		long to = b.getLong("to");
		boolean mine = mine(b, viewer) && active(b);
		boolean started = now() >= from;
		boolean ended = now() >= to;
		JSONArray attendees = new JSONArray();
		for (JSONObject a : objects(b.getJSONArray("attendees"))) {
			JSONObject p = persons.get(a.getLong("personId"));
			JSONObject person = person(p);
			person.remove("id");
			attendees.put(obj("id", a.getLong("id"), "personId", p.getLong("id"), "name", fullName(p),
					"email", p.optString("email"), "isVisitor", !p.optString("kind").equals("INTERNAL"), "person", person));
		}
		JSONArray extras = new JSONArray();
		for (JSONObject e : objects(b.getJSONArray("extras"))) {
			JSONObject extra = new JSONObject(pick(seed.getJSONArray("extras"), new JSONArray().put(e.getLong("extraId")))
					.getJSONObject(0).toString());
			extra.remove("provider");
			extra.remove("kind");
			extras.put(obj("id", e.getLong("id"), "extra", extra, "timeFrom", format(e.getLong("from")),
					"timeTo", format(e.getLong("to")), "quantity", e.getInt("quantity"), "note", e.optString("note")));
		}
		JSONObject o = obj("id", b.getLong("id"), "locationId", b.getLong("locationId"), "status", b.getString("status"),
				"label", b.optString("label"), "notes", b.optString("notes"), "costCode", b.optString("costCode"),
				"layoutId", b.optLong("layoutId"), "timeFrom", format(from), "timeTo", format(to),
				"hasStarted", started, "hasEnded", ended, "attendeeCount", b.optInt("attendeeCount"),
				"ownerIsAttendee", b.optBoolean("ownerIsAttendee"), "owner", bookingUser(b.getLong("ownerId")),
				"bookedBy", bookingUser(b.getLong("bookedById")), "checkInStatus", checkInStatus(b),
				"attendees", attendees, "extraRequests", extras,
				"possibleActions", obj("edit", mine && !ended, "cancel", mine && !started,
						"endEarly", mine && started && !ended, "changeOwner", mine && !started));
		JSONArray providers = pick(seed.getJSONArray("conferenceProviders"), new JSONArray().put(b.optLong("conferenceProviderId")));
		if (providers.length() > 0)
			o.put("onlineMeeting", obj("joinUrl", origin() + "/meet/" + b.getLong("id"), "conferenceProvider", providers.get(0)));
		JSONObject g = groups.get(b.optLong("groupId"));
		if (g != null) {
			JSONArray repeats = new JSONArray();
			for (JSONObject r : bookings.values())
				if (r.optLong("groupId") == g.getLong("id") && active(r))
					repeats.put(obj("bookingId", r.getLong("id"), "locationId", r.getLong("locationId"),
							"timeFrom", format(r.getLong("from")), "timeTo", format(r.getLong("to"))));
			o.put("bookingGroup", obj("id", g.getLong("id"), "repeatKind", g.getString("repeatKind"),
					"repeatText", g.getString("repeatText"))).put("repeatBookings", repeats);
		} else
			o.put("bookingGroup", JSONObject.NULL);
		return o;
	}

	/** The user's own and attended bookings that have not ended, with their locations and those above. */
	private JSONObject myBookings(long uid) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject b : bookings.values())
			if (active(b) && b.getLong("to") > now() && (mine(b, uid) || attends(b, uid)))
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
		return obj("bookings", out, "locations", locations(locs, null), "ancestorLocations", locations(above, null));
	}

	private JSONArray locations(Set<Long> ids, Integer nestFor) throws JSONException {
		JSONArray out = new JSONArray();
		for (long id : ids)
			out.put(location(id, nestFor));
		return out;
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

	private static JSONObject availability(long locId, String status, String icon, long from, long to, long defaultTo)
			throws JSONException {
		return obj("locationId", locId, "status", status, "iconType", icon, "timeFrom", format(from), "timeTo", format(to),
				"defaultBookingFrom", format(from), "defaultBookingTo", format(defaultTo));
	}

	/**
	 * GET /availability for category bc from f to t (without t: from the chosen time f to the end of that day),
	 * spaces of capacity c with every facility fe inside any location l, free for d minutes. include=discrete
	 * gives one availability per space (by status), include=timeslots the free stretches grouped by start.
	 */
	private JSONObject availability(long uid, Map<String, List<String>> q) throws JSONException {
		int cat = (int) number(q, "bc");
		long f = parseTime(param(q, "f"));
		boolean timed = param(q, "t") == null;
		long end = timed ? f : parseTime(param(q, "t"));
		if (category(cat) == null || f < 0 || end < 0)
			throw new Fail(400, "A category (bc) and times (f, t) are required");
		if (timed || format(end, "HH:mm").equals("23:59"))
			end = millis(local(end).toLocalDate().plusDays(1).atStartOfDay());
		long start = Math.max(f, now() / (15 * MIN) * (15 * MIN));
		long d = number(q, "d");
		long length = (d > 0 ? d : 60) * MIN;
		List<String> statuses = q.getOrDefault("status", Arrays.asList("available", "unavailable", "booked"));
		List<String> include = q.getOrDefault("include", Collections.emptyList());
		JSONArray discrete = new JSONArray();
		JSONArray booked = new JSONArray();
		Set<Long> found = new LinkedHashSet<>();
		Set<Long> above = new LinkedHashSet<>();
		TreeMap<Long, JSONArray> slots = new TreeMap<>();
		for (JSONObject l : locations.values()) {
			long id = l.getLong("id");
			boolean match = l.optInt("cat") == cat && l.optInt("capacity") >= number(q, "c");
			for (long fe : numbers(q, "fe"))
				match &= has(l.optJSONArray("facilityIds"), fe);
			boolean inside = !q.containsKey("l");
			for (long w : numbers(q, "l"))
				inside |= within(id, w);
			if (!match || !inside)
				continue;
			found.add(id);
			above.addAll(ancestors(id));
			for (JSONObject b : clashes(id, f, end, 0))
				booked.put(renderBooking(b, uid));
			boolean bookable = l.optBoolean("isBookable", true);
			List<long[]> free = bookable && start < end ? gaps(id, start, end, (d > 0 ? d : 15) * MIN) : new ArrayList<>();
			JSONObject own = null;
			for (JSONObject b : clashes(id, f, timed ? f + length : end, 0))
				own = own == null && mine(b, uid) ? b : own;
			JSONObject a;
			if (!bookable)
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
		JSONObject out = obj("locations", locations(found, null));
		if (include.contains("discrete"))
			out.put("ancestorLocations", locations(above, cat)).put("bookings", booked).put("discreteAvailability", discrete);
		if (include.contains("timeslots") && statuses.contains("available")) {
			JSONArray timeslots = new JSONArray();
			for (Map.Entry<Long, JSONArray> e : slots.entrySet())
				timeslots.put(obj("text", format(e.getKey(), "HH:mm"), "time", format(e.getKey()), "availability", e.getValue()));
			out.put("timeslots", timeslots);
		}
		return out;
	}
}
