// Stand-in for the TV back end the app talks to (config, channel lists, streams, AUX/EPG files,
// images, users, trials, favourites/likes, statistics, usage pings, terms pages, ad tag), a plain
// JDK HTTP server on 127.0.0.1 (default port 8077). Content comes from stubs/server/data/tvdata.txt,
// the served remote config from src/main/assets/config.json (paths relative to the project dir);
// users, trials, marks and pings live in memory. Run: java ... ch.sydelin.tvplus.stubserver.TvServer [port]
package ch.sydelin.tvplus.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TvServer {

	public static final int DEFAULT_PORT = 8077;
	private static final String CONFIG_PRIVATE_KEY = "YOUR_CONFIG_PRIVATE_KEY";
	private static final int SEGMENT_SECONDS = 10;

	private static class User {
		String uid, email, password, username, birthday, zip, sex, canton, expDate, channelOrder;
		boolean ads = true, trial;
		String[] lists = { "all" };
		long trialStart;
		int trialMinutes;
	}

	private static class Reply {
		final int code;
		final String type;
		final byte[] body;
		String lastModified;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		Reply(int code, String type, String body) {
			this(code, type, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	private final TvData data;
	private final String base;
	private final String config;
	private final int trialMinutes;
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final SecureRandom random = new SecureRandom();

	// state (guarded by this)
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> mailbox = new HashMap<String, String>();
	/** uid|type|teleId -> time marked (type 0 favourite, 1 like) */
	private final Map<String, Long> marks = new LinkedHashMap<String, Long>();
	private final Map<String, Integer> watched = new LinkedHashMap<String, Integer>();
	private final List<String> pings = new ArrayList<String>();
	private int nextUid = 1;

	/** Loads the data from projectDir (stubs/server/data/tvdata.txt, src/main/assets/config.json), then moreData's records. */
	public TvServer(int port, Path projectDir, Path... moreData) throws IOException {
		data = new TvData(projectDir.resolve("stubs/server/data/tvdata.txt"), moreData);
		base = "http://127.0.0.1:" + port + "/";
		config = new String(Files.readAllBytes(projectDir.resolve("src/main/assets/config.json")),
				StandardCharsets.UTF_8).replace("http://127.0.0.1:" + DEFAULT_PORT + "/", base);
		Matcher m = Pattern.compile("\"Net.TrialPeriodMinutes\"\\s*:\\s*\"(\\d+)\"").matcher(config);
		trialMinutes = m.find() ? Integer.parseInt(m.group(1)) : 30;
		for (String[] f : data.users) {
			User u = new User();
			u.uid = f[1];
			u.email = f[2];
			u.password = f[3];
			u.username = f[4];
			u.birthday = f[5];
			u.zip = f[6];
			u.sex = f[7];
			u.canton = f[8];
			u.expDate = f[9];
			u.ads = Boolean.parseBoolean(f[10]);
			u.lists = f[11].split(",");
			u.channelOrder = f[12];
			users.put(u.uid, u);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
	}

	public TvServer(int port) throws IOException {
		this(port, Paths.get(""));
	}

	public TvServer start() {
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public String getBaseUrl() {
		return base;
	}

	// ---------------------------------------------------------------- state for tests

	/** The password last "mailed" to email (registration or recovery), or null. */
	public synchronized String lastMailedPassword(String email) {
		return mailbox.get(email);
	}

	/** The uid of the user with that e-mail, or null. */
	public synchronized String uidOf(String email) {
		User u = byEmail(email);
		return u == null ? null : u.uid;
	}

	/** The uids of the trial users. */
	public synchronized Set<String> trialUids() {
		Set<String> set = new LinkedHashSet<String>();
		for (User u : users.values()) {
			if (u.trial) {
				set.add(u.uid);
			}
		}
		return set;
	}

	/** The tele ids a user marked: type 0 favourites, 1 likes. */
	public synchronized Set<Integer> marks(String uid, int type) {
		Set<Integer> set = new LinkedHashSet<Integer>();
		String prefix = uid + "|" + type + "|";
		for (String key : marks.keySet()) {
			if (key.startsWith(prefix)) {
				set.add(Integer.valueOf(key.substring(prefix.length())));
			}
		}
		return set;
	}

	/** Every usage ping received, as "path?query". */
	public synchronized List<String> pings() {
		return new ArrayList<String>(pings);
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			String method = ex.getRequestMethod();
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			if ("POST".equals(method)) {
				q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			String path = ex.getRequestURI().getPath();
			synchronized (this) {
				r = route(method, path, path.substring(1).split("/"), q, ex.getRequestURI().getRawQuery());
			}
		} catch (Exception e) {
			r = new Reply(500, "text/plain", String.valueOf(e));
		}
		if (r == null) {
			r = new Reply(404, "text/plain", "not found");
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		if (r.lastModified != null) {
			ex.getResponseHeaders().set("Last-Modified", r.lastModified);
		}
		ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(r.body);
		}
	}

	private Reply route(String method, String path, String[] p, Map<String, String> q, String rawQuery)
			throws Exception {
		switch (p[0]) {
		case "config":
			return configReply();
		case "channels":
			String xml = data.channelListXml(p[1].replace(".xml", ""), base);
			return xml == null ? null : new Reply(200, "text/xml; charset=utf-8", xml);
		case "live":
			return streamReply(p, q);
		case "ads":
			return p[1].equals("tag") ? playlist("ads/spot/", 0, 3, true)
					: new Reply(200, "video/mp2t", tsSegment());
		case "aux.bin":
			return new Reply(200, "application/octet-stream", data.auxFile());
		case "epg":
			return epgReply(p);
		case "img":
			return p.length == 2 ? imageReply("noepg", "0") : imageReply(p[1], p[2].replace(".png", ""));
		case "stats":
			return statsReply(p[1]);
		case "favorites":
			return favouritesReply(method, q);
		case "log":
			pings.add(path + "?" + rawQuery);
			if ("1".equals(p[1]) && q.containsKey("channel")) {
				watched.merge(q.get("channel"), 1, Integer::sum);
			}
			return new Reply(200, "text/plain", "ok");
		case "ping":
			return new Reply(200, "image/gif", TvData.image("gif", 0, 1, 1, ""));
		case "akamai":
			return new Reply(200, "text/xml", "<?xml version=\"1.0\"?><configuration/>");
		case "pages":
			String html = data.pages.get(p[1].replace(".html", ""));
			return html == null ? null : new Reply(200, "text/html; charset=utf-8", html);
		case "user":
			return userReply(p[1], q);
		case "trial":
			return trialReply(q.get("uid"));
		default:
			return null;
		}
	}

	/** {"hash": hex SHA-512(data + key), "data": base64 of the config JSON} as ConfigAsyncTask checks. */
	private Reply configReply() throws Exception {
		String b64 = Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.UTF_8));
		byte[] hash = MessageDigest.getInstance("SHA-512")
				.digest((b64 + CONFIG_PRIVATE_KEY).getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : hash) {
			hex.append(String.format("%02x", b));
		}
		return new Reply(200, "application/json", "{\"hash\":\"" + hex + "\",\"data\":\"" + b64 + "\"}");
	}

	/** /live/ID.m3u8[?start=S&end=E] (seconds: a time-shift window) and /live/ID/N.ts segments. */
	private Reply streamReply(String[] p, Map<String, String> q) {
		String id = p[1].replace(".m3u8", "");
		if (!data.channels.containsKey(id)) {
			return null;
		}
		if (p.length > 2) {
			return new Reply(200, "video/mp2t", tsSegment());
		}
		long now = System.currentTimeMillis() / 1000;
		if (q.containsKey("start") && q.containsKey("end")) {
			long start = Long.parseLong(q.get("start")), end = Math.min(Long.parseLong(q.get("end")), now);
			return playlist("live/" + id + "/", start / SEGMENT_SECONDS, Math.max(1, (end - start) / SEGMENT_SECONDS), true);
		}
		return playlist("live/" + id + "/", now / SEGMENT_SECONDS - 3, 3, false);
	}

	private Reply playlist(String segmentPath, long first, long count, boolean ended) {
		StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
				.append(SEGMENT_SECONDS).append("\n#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
		for (long n = first; n < first + count; n++) {
			sb.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(base).append(segmentPath)
					.append(n).append(".ts\n");
		}
		if (ended) {
			sb.append("#EXT-X-ENDLIST\n");
		}
		return new Reply(200, "application/vnd.apple.mpegurl", sb.toString());
	}

	/** Four MPEG-TS null packets. */
	private static byte[] tsSegment() {
		byte[] b = new byte[4 * 188];
		for (int i = 0; i < b.length; i += 188) {
			b[i] = 0x47;
			b[i + 1] = 0x1f;
			b[i + 2] = (byte) 0xff;
			b[i + 3] = 0x10;
		}
		return b;
	}

	/** /epg/Y/M/D/URI.bin (binary EPG file) and /epg/details/SHOWID (description as text). */
	private Reply epgReply(String[] p) throws IOException {
		if (p[1].equals("details")) {
			TvData.Show s = data.showOf(Integer.parseInt(p[2]));
			return s == null ? null : new Reply(200, "text/plain; charset=utf-8", s.description);
		}
		LocalDate day;
		try {
			day = LocalDate.of(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
		} catch (Exception e) {
			day = null;
		}
		byte[] file = data.epgFile(day, p[4].replace(".bin", ""));
		return file == null ? null : new Reply(200, "application/octet-stream", file);
	}

	/** /img/KIND/ID.png: logo per channel id, show/show-hd/detail/detail-hd per show image id; /img/noepg.png. */
	private Reply imageReply(String kind, String id) throws IOException {
		int n = Integer.parseInt(id);
		boolean channel = kind.equals("logo");
		if (!kind.equals("noepg") && (channel ? !data.channels.containsKey(id) : data.channelOf(n) == null)) {
			return null;
		}
		int w = kind.equals("logo") ? 160 : kind.endsWith("-hd") ? 640 : kind.equals("detail") ? 480 : 320;
		Reply r = new Reply(200, "image/png", TvData.image("png", n, w, kind.equals("logo") ? 120 : w * 9 / 16, id));
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		r.lastModified = sdf.format(new Date(data.version * 1000));
		return r;
	}

	/**
	 * mostwatched: "channel=count,..." from the pings of /log/1; mostliked: "teleId|channel|count,..."
	 * of the likes before today's 05:30; mostliked-delta: the same of the likes since then.
	 */
	private Reply statsReply(String what) {
		StringBuilder sb = new StringBuilder();
		if (what.equals("mostwatched")) {
			watched.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue())
					.forEach(e -> sb.append(sb.length() > 0 ? "," : "").append(e.getKey()).append('=').append(e.getValue()));
			return new Reply(200, "text/plain", sb.toString());
		}
		LocalDateTime cut = LocalDateTime.now(data.zone).minusHours(5).minusMinutes(30).toLocalDate().atTime(5, 30);
		long cutoff = cut.atZone(data.zone).toEpochSecond() * 1000;
		boolean delta = what.equals("mostliked-delta");
		Map<Integer, Integer> counts = new LinkedHashMap<Integer, Integer>();
		for (Map.Entry<String, Long> e : marks.entrySet()) {
			String[] k = e.getKey().split("\\|");
			if (k[1].equals("1") && (e.getValue() >= cutoff) == delta) {
				counts.merge(Integer.valueOf(k[2]), 1, Integer::sum);
			}
		}
		for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
			TvData.Channel c = data.channelOf(e.getKey());
			sb.append(sb.length() > 0 ? "," : "").append(e.getKey()).append('|').append(c == null ? 0 : c.id)
					.append('|').append(e.getValue());
		}
		return new Reply(200, "text/plain", sb.toString());
	}

	/** GET ?user_id&type: "teleId,..."; POST form user_id, tele_id, type adds; DELETE with the same query removes. */
	private Reply favouritesReply(String method, Map<String, String> q) {
		String uid = q.get("user_id"), type = q.get("type");
		if (!users.containsKey(uid) || !("0".equals(type) || "1".equals(type))) {
			return new Reply(400, "text/plain", "bad request");
		}
		if (method.equals("GET")) {
			StringBuilder sb = new StringBuilder();
			for (Integer id : marks(uid, Integer.parseInt(type))) {
				sb.append(sb.length() > 0 ? "," : "").append(id);
			}
			return new Reply(200, "text/plain", sb.toString());
		}
		String key = uid + "|" + type + "|" + Integer.parseInt(q.get("tele_id"));
		if (method.equals("DELETE")) {
			marks.remove(key);
		} else {
			marks.putIfAbsent(key, System.currentTimeMillis());
		}
		return new Reply(200, "text/plain", "ok");
	}

	private Reply userReply(String what, Map<String, String> q) {
		switch (what) {
		case "login": // ?email&password: XML with <user_id>, none for unknown credentials
			User u = byEmail(q.get("email"));
			boolean ok = u != null && u.password.equals(q.get("password"));
			return new Reply(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><login>"
					+ (ok ? "<user_id>" + u.uid + "</user_id>" : "<error>invalid credentials</error>") + "</login>");
		case "profile": // ?uid: {"profile":{...}}, 404 for an unknown uid
			u = users.get(q.get("uid"));
			return u == null ? null : new Reply(200, "application/json", profileJson(u));
		case "check": // ?email or ?username: "ok" or "taken"
			boolean taken = false;
			for (User x : users.values()) {
				taken |= q.containsKey("email") ? q.get("email").equalsIgnoreCase(x.email)
						: q.get("username").equalsIgnoreCase(x.username);
			}
			return new Reply(200, "text/plain", taken ? "taken" : "ok");
		case "register": // form email, name, zip, birthday, sex, lang: 201 {"user_id"} or 422 {"errors"}
			return register(q);
		case "password": // ?email: mails the password again, "ok" or "not_found"
			u = byEmail(q.get("email"));
			if (u == null) {
				return new Reply(200, "text/plain", "not_found");
			}
			mailbox.put(u.email, u.password);
			return new Reply(200, "text/plain", "ok");
		default:
			return null;
		}
	}

	private Reply register(Map<String, String> q) {
		List<String> errors = new ArrayList<String>();
		String email = q.getOrDefault("email", "").trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || byEmail(email) != null) {
			errors.add("email");
		}
		String name = q.getOrDefault("name", "").trim();
		if (name.isEmpty()) {
			errors.add("name");
		}
		String zip = q.getOrDefault("zip", "");
		if (!zip.matches("\\d{4}")) {
			errors.add("zip");
		}
		String birthday = q.getOrDefault("birthday", "");
		try {
			if (!LocalDate.parse(birthday).isBefore(LocalDate.now())) {
				errors.add("birthday");
			}
		} catch (Exception e) {
			errors.add("birthday");
		}
		if (!errors.isEmpty()) {
			return new Reply(422, "application/json", "{\"errors\":[\"" + String.join("\",\"", errors) + "\"]}");
		}
		User u = newUser("u");
		u.email = email;
		u.username = name;
		u.zip = zip;
		u.birthday = birthday + "T00:00:00";
		u.sex = q.get("sex");
		StringBuilder pw = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			pw.append("abcdefghkmnpqrstuvwxyz23456789".charAt(random.nextInt(30)));
		}
		u.password = pw.toString();
		mailbox.put(email, u.password);
		return new Reply(201, "application/json", "{\"user_id\":\"" + u.uid + "\"}");
	}

	/** ?format=json[&uid=last trial uid]: continues that trial or starts one; {"user_id","minutes"}. */
	private Reply trialReply(String lastUid) {
		User u = users.get(lastUid);
		if (u == null || !u.trial) {
			u = newUser("t");
			u.trial = true;
			u.username = "trial";
			u.trialStart = System.currentTimeMillis();
			u.trialMinutes = trialMinutes;
		}
		return new Reply(200, "application/json",
				"{\"user_id\":\"" + u.uid + "\",\"minutes\":\"" + u.trialMinutes + "\"}");
	}

	private User newUser(String prefix) {
		User u = new User();
		while (users.containsKey(prefix + nextUid)) {
			nextUid++;
		}
		u.uid = prefix + nextUid;
		users.put(u.uid, u);
		return u;
	}

	private User byEmail(String email) {
		for (User u : users.values()) {
			if (u.email != null && u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	/** {"profile":{...}}: the user's fields that are set, channelUrlLists and channelOrder. */
	private String profileJson(User u) {
		StringBuilder sb = new StringBuilder("{\"profile\":{\"ads\":").append(u.ads);
		String[][] fields = { { "user_id", u.uid }, { "username", u.username }, { "email", u.email },
				{ "birthday", u.birthday }, { "zip", u.zip }, { "sex", u.sex }, { "canton", u.canton },
				{ "expDate", u.expDate }, { "channelOrder", u.channelOrder } };
		for (String[] f : fields) {
			if (f[1] != null && !f[1].isEmpty()) {
				sb.append(",\"").append(f[0]).append("\":").append(json(f[1]));
			}
		}
		sb.append(",\"channelUrlLists\":[");
		for (int i = 0; i < u.lists.length; i++) {
			sb.append(i > 0 ? "," : "").append(json(base + "channels/" + u.lists[i] + ".xml"));
		}
		return sb.append("]}}").toString();
	}

	private static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> params(String query) {
		Map<String, String> map = new HashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return map;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		new TvServer(port).start();
		System.out.println("TV back-end stand-in on http://127.0.0.1:" + port + "/");
	}
}
