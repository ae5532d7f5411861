/*
 * Stands in for the app's dating web service (the /v1/... API that DrarorenManager calls, see
 * shared/reference/server-api.md): a small replacement written from the client code, keeping
 * accounts, pictures, answers, matches, chat, notifications, blocks, reports, terms of service
 * and ads in memory. It also answers the few Twitter OAuth 1.0a and statuses/update calls that
 * twitter4j makes, for the tests. Only the JDK is used, so it also runs on its own (main).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.ParseException;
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
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class ReplacementServer {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final List<String> PICTURES = Arrays.asList("face", "bust", "body");
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final byte[] NONE = new byte[0];

	/** A refusal: the HTTP status and message a request gets, thrown by the shared logic. */
	@SuppressWarnings("serial")
	static class Refused extends RuntimeException {
		final int code;

		Refused(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** Text that is already JSON. */
	static class Raw {
		final String json;

		Raw(String json) {
			this.json = json;
		}
	}

	/** What one HTTP answer carries. */
	static class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	static class User {
		String id, deviceId, name, birthdate, city, idTos, locale, deviceToken;
		char iam, lookingfor;
		Double lat, lon;
		final Map<String, Long> version = new HashMap<String, Long>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		final Map<String, Integer> reports = new HashMap<String, Integer>();
		final List<String> justifications = new ArrayList<String>();
	}

	static class Chat {
		String from, to, text;
		Date when;
	}

	/** A notification for one recipient: a match (other = the new contact) or a chat message. */
	static class Note {
		long id;
		String to, other;
		Chat chat;
	}

	static class Tos {
		String id, createdAt, changes, html;
	}

	static class Ad {
		String id;
		Date start, end;
		int frequency;
		byte[] zip;
	}

	static class RequestToken {
		String secret, callback, verifier;
		boolean authorized;
	}

	private final HttpServer http;
	private final ExecutorService pool;
	private final String base;
	private final SecureRandom random = new SecureRandom();
	private volatile long holdMillis = 20000;
	private volatile int failing;

	// All state below is guarded by this object's monitor; listening calls wait on it.
	private boolean stopped;
	private long nextUser = 1, nextPicture = 1, nextNote = 1;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> answers = new HashMap<String, String>(); // "from|to" -> Y, N or text
	private final Set<String> matches = new HashSet<String>(); // pair(a, b)
	private final Set<String> blocks = new HashSet<String>(); // "owner|profile"
	private final List<Chat> chats = new ArrayList<Chat>();
	private final List<Note> notes = new ArrayList<Note>();
	private final Set<String> delivered = new HashSet<String>(); // "recipient|contact" already sent
	private final Map<String, Tos> tosByLang = new HashMap<String, Tos>(), tosById = new HashMap<String, Tos>();
	private final Map<String, RequestToken> requestTokens = new HashMap<String, RequestToken>();
	private final Set<String> accessTokens = new HashSet<String>();
	private final List<String> statuses = new ArrayList<String>();
	private final Map<String, Ad> ads = new LinkedHashMap<String, Ad>();

	private ReplacementServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		addTos("en", "1", "First version.",
			"<h1>Terms of service</h1><p>Be kind. Show only your own pictures. Reported pictures are hidden.</p>");
		addTos("pt", "2", "Primeira versão.",
			"<h1>Termos de uso</h1><p>Seja gentil. Mostre só as suas fotos. Fotos denunciadas são ocultadas.</p>");
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "replacement-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
	}

	/** Starts a server on 127.0.0.1 at the given port, or at a free one for 0. */
	public static ReplacementServer start(int port) {
		try {
			ReplacementServer server = new ReplacementServer(port);
			server.http.start();
			return server;
		} catch (IOException e) {
			throw new IllegalStateException("Cannot start the server on port " + port, e);
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** How long a listening call waits for a notification before it answers 204. */
	public void setHoldMillis(long holdMillis) {
		this.holdMillis = holdMillis;
	}

	/** While non-zero, every /v1 call fails: answered with this HTTP status, or for -1 dropped unanswered. */
	public void setFailing(int status) {
		failing = status;
	}

	public void stop() {
		synchronized (this) {
			stopped = true;
			notifyAll();
		}
		http.stop(1);
		pool.shutdownNow();
	}

	/** Runs on its own, with a few seed users, until killed. */
	public static void main(String[] args) {
		ReplacementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.seed();
		System.out.println("Replacement server at " + server.base + " (Ctrl-C to stop)");
	}

	/** Adds four users of both sexes and interests, each with a plain coloured picture, and an ad for a year. */
	public void seed() {
		createUser("Ana", "1990-04-12", 'F', 'M', jpeg(new Color(0xC0392B)));
		createUser("Bia", "1992-09-30", 'F', 'B', jpeg(new Color(0x8E44AD)));
		createUser("Caio", "1988-01-05", 'M', 'F', jpeg(new Color(0x2471A3)));
		createUser("Davi", "1994-11-21", 'M', 'B', jpeg(new Color(0x1E8449)));
		addAd("1", new Date(), new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000), 1,
			"<h1>Ad 1</h1><p>Your ad here.</p>");
	}

	// ---- For tests: state read-outs, and actions as another user, through the handlers' code ----

	/** Adds a user with the same picture three times; returns its wsid. */
	public synchronized String createUser(String name, String birthdate, char iam, char lookingfor, byte[] jpeg) {
		Map<String, String> f = new HashMap<String, String>();
		f.put("name", name);
		f.put("birthdate", birthdate);
		f.put("iam", String.valueOf(iam));
		f.put("lookingfor", String.valueOf(lookingfor));
		for (String type : PICTURES)
			f.put(type, Base64.getEncoder().encodeToString(jpeg));
		return createAccount("test-device", f).id;
	}

	/** Adds an ad, or replaces the one with its id, running from start to end; its zip holds a page with the body. */
	public synchronized void addAd(String id, Date start, Date end, int frequency, String body) {
		Ad ad = new Ad();
		ad.id = id;
		ad.start = start;
		ad.end = end;
		ad.frequency = frequency;
		ad.zip = zip("index.html", page("Ad", body));
		ads.put(id, ad);
	}

	public synchronized boolean hasUser(String wsid) {
		return users.containsKey(wsid);
	}

	public synchronized String name(String wsid) {
		return user(wsid).name;
	}

	public synchronized String idTos(String wsid) {
		return user(wsid).idTos;
	}

	public synchronized String deviceToken(String wsid) {
		return user(wsid).deviceToken;
	}

	public synchronized int reports(String wsid, String image) {
		return reports(user(wsid), image);
	}

	/** The answer from gave to, or null. */
	public synchronized String answer(String from, String to) {
		return answers.get(from + "|" + to);
	}

	public synchronized boolean isMatch(String a, String b) {
		return matches.contains(pair(a, b));
	}

	public synchronized boolean isBlocked(String owner, String profile) {
		return blocks.contains(owner + "|" + profile);
	}

	/** Texts sent from one user to another, oldest first. */
	public synchronized List<String> messages(String from, String to) {
		List<String> texts = new ArrayList<String>();
		for (Chat chat : chats)
			if (chat.from.equals(from) && chat.to.equals(to))
				texts.add(chat.text);
		return texts;
	}

	/** Answers (Y, N or a text) as the user from would; false when refused. */
	public synchronized boolean answer(String from, String to, String value) {
		return accepted(() -> galleryAnswer(from, to, value));
	}

	/** Sends a chat message as the user from would; false when refused. */
	public synchronized boolean send(String from, String to, String text) {
		return accepted(() -> sendChat(from, to, text));
	}

	/** Blocks (on) or unblocks a profile as its owner would; false when refused. */
	public synchronized boolean block(String owner, String profile, boolean on) {
		return accepted(() -> setBlock(owner, profile, on));
	}

	/** Queues the contact's profile for the user once more, as after a change to it; false when refused. */
	public synchronized boolean sendContactAgain(String to, String contact) {
		return accepted(() -> {
			if (!matches.contains(pair(to, contact)))
				throw new Refused(403, "No match");
			delivered.remove(to + "|" + contact);
			addNote(to, contact, null);
		});
	}

	/** The verifier of a request token once its authorize page was fetched, else null. */
	public synchronized String verifier(String requestToken) {
		RequestToken token = requestTokens.get(requestToken);
		return token != null && token.authorized ? token.verifier : null;
	}

	/** Statuses posted to Twitter, oldest first. */
	public synchronized List<String> statuses() {
		return new ArrayList<String>(statuses);
	}

	private static boolean accepted(Runnable action) {
		try {
			action.run();
			return true;
		} catch (Refused r) {
			return false;
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		if (failing < 0 && ex.getRequestURI().getPath().startsWith("/v1/")) {
			ex.close();
			return;
		}
		try {
			String method = ex.getRequestMethod();
			String[] p = ex.getRequestURI().getRawPath().replaceFirst("^/+", "").split("/");
			Map<String, String> form = new HashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), form);
			if (method.equals("POST") || method.equals("PUT"))
				parseForm(new String(readAll(ex.getRequestBody()), UTF8), form);
			if (failing > 0 && p[0].equals("v1"))
				throw new Refused(failing, "Failing on purpose");
			reply = p[0].equals("twitter") ? twitter(method, p, form, ex.getRequestHeaders().getFirst("Authorization"))
				: route(method, p, form);
		} catch (Refused r) {
			reply = status(r.code, r.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = status(500, String.valueOf(e));
		}
		if (reply.type != null)
			ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	private Reply route(String method, String[] p, Map<String, String> f) {
		if (p[0].equals("pics") && p.length == 3)
			return new Reply(200, "image/jpeg", picture(p[1], p[2]));
		if (p[0].equals("tos") && p.length == 2)
			return html(tosPage(p[1].replaceFirst("\\.html$", "")));
		if (p[0].equals("ads") && p.length == 2)
			return new Reply(200, "application/zip", adZip(p[1].replaceFirst("\\.zip$", "")));
		if (!p[0].equals("v1") || p.length < 4)
			throw new Refused(404, "Unknown path");
		String path = p[1] + "/" + p[2], id = p[3];
		synchronized (this) {
			switch (path) {
				case "user/account":
					if (method.equals("POST")) {
						User user = createAccount(id, f);
						return json(201, obj("statuscode", 201, "name", user.name, "wsid", user.id));
					}
					if (method.equals("PUT")) {
						updateAccount(id, f);
						return status(200, null);
					}
					if (method.equals("DELETE")) {
						deleteAccount(id);
						return status(410, null);
					}
					return json(200, "{\"statuscode\":200," + contact(user(id), id).substring(1));
				case "user/position":
					setPosition(user(id), f.get("latitude"), f.get("longitude"));
					return status(200, null);
				case "gallery/next":
					User me = user(id);
					if (p.length > 5)
						setPosition(me, p[4], p[5]);
					User next = nextCandidate(me);
					return next == null ? new Reply(204, null, NONE) : json(200, galleryItem(me, next));
				case "gallery/answer":
					galleryAnswer(id, f.get("profileid"), f.get("answer"));
					return status(201, null);
				case "gallery/report":
					report(id, f.get("profileid"), f.get("image"), f.get("justification"));
					return status(201, null);
				case "user/matchlist":
					user(id);
					List<Raw> contacts = new ArrayList<Raw>();
					for (User other : users.values())
						if (matches.contains(pair(id, other.id)))
							contacts.add(new Raw(contact(other, id)));
					return contacts.isEmpty() ? new Reply(204, null, NONE)
						: json(200, obj("statuscode", 200, "contacts", contacts));
				case "chat/send":
					sendChat(f.get("wsid"), f.get("profileid"), new String(decode(f.get("message")), UTF8));
					return status(201, null);
				case "listening/3pics":
					return listen(id, p.length > 4 ? p[4] : null);
				case "user/block":
					setBlock(id, f.get("profileid"), "1".equals(f.get("block")));
					return status(200, null);
				case "tos/latest":
					Tos tos = tosByLang.containsKey(id) ? tosByLang.get(id) : tosByLang.get("en");
					return json(200, obj("statuscode", 200, "id_tos", tos.id, "created_at", tos.createdAt, "changes",
						tos.changes, "url", base + "/tos/" + tos.id + ".html"));
				case "user/devicetoken":
					user(id).deviceToken = required(f, "device_token");
					user(id).locale = f.get("locale");
					return status(201, null);
				case "ads/next":
					user(id).locale = f.get("locale");
					Date now = new Date();
					for (Ad ad : ads.values())
						if (!ad.start.after(now) && !ad.end.before(now))
							return json(200, obj("statuscode", 200, "id_ad", ad.id, "start_date", time(ad.start), "end_date",
								time(ad.end), "frequency", ad.frequency, "zip-url-dowload", base + "/ads/" + ad.id + ".zip"));
					return new Reply(204, null, NONE);
				default:
					throw new Refused(404, "Unknown path");
			}
		}
	}

	// ---- Accounts and pictures ----

	private User createAccount(String deviceId, Map<String, String> f) {
		User user = new User();
		user.deviceId = deviceId;
		user.name = required(f, "name");
		user.birthdate = date(required(f, "birthdate"));
		user.iam = sex(required(f, "iam"), "MF");
		user.lookingfor = sex(required(f, "lookingfor"), "MFB");
		user.idTos = f.get("id_tos") == null || f.get("id_tos").isEmpty() ? null : f.get("id_tos");
		Map<String, byte[]> pictures = new HashMap<String, byte[]>();
		for (String type : PICTURES)
			pictures.put(type, picture(required(f, type)));
		user.id = "u" + nextUser++;
		storePictures(user, pictures);
		users.put(user.id, user);
		return user;
	}

	/** Applies only the fields sent; everything is checked before anything changes. */
	private void updateAccount(String wsid, Map<String, String> f) {
		User user = user(wsid);
		String name = f.containsKey("name") ? required(f, "name") : user.name;
		String birthdate = f.containsKey("birthdate") ? date(f.get("birthdate")) : user.birthdate;
		char lookingfor = f.containsKey("lookingfor") ? sex(f.get("lookingfor"), "MFB") : user.lookingfor;
		Map<String, byte[]> pictures = new HashMap<String, byte[]>();
		for (String type : PICTURES)
			if (f.containsKey(type))
				pictures.put(type, picture(f.get(type)));
		user.name = name;
		user.birthdate = birthdate;
		user.lookingfor = lookingfor;
		storePictures(user, pictures);
		if (f.get("id_tos") != null && f.get("id_tos").length() > 0)
			user.idTos = f.get("id_tos");
	}

	/** Removes the user and all that refers to it; its id is never given again. */
	private void deleteAccount(String wsid) {
		user(wsid);
		users.remove(wsid);
		for (Set<String> keys : Arrays.asList(answers.keySet(), matches, blocks, delivered))
			keys.removeIf(key -> key.startsWith(wsid + "|") || key.endsWith("|" + wsid));
		chats.removeIf(chat -> chat.from.equals(wsid) || chat.to.equals(wsid));
		notes.removeIf(note -> note.to.equals(wsid) || wsid.equals(note.other)
			|| note.chat != null && note.chat.from.equals(wsid));
	}

	private static byte[] picture(String base64) {
		byte[] bytes = decode(base64);
		if (bytes.length == 0)
			throw new Refused(400, "Empty picture");
		return bytes;
	}

	/** Each new picture gets a new URL, so caches keyed on the URL see the change; old URLs stay served. */
	private void storePictures(User user, Map<String, byte[]> pictures) {
		for (Map.Entry<String, byte[]> e : pictures.entrySet()) {
			long version = nextPicture++;
			user.version.put(e.getKey(), version);
			user.files.put(e.getKey() + "_" + version + ".jpg", e.getValue());
		}
	}

	private synchronized byte[] picture(String wsid, String file) {
		byte[] bytes = user(wsid).files.get(file);
		if (bytes == null)
			throw new Refused(404, "No such picture");
		return bytes;
	}

	private String pictureUrl(User user, String type) {
		return base + "/pics/" + user.id + "/" + type + "_" + user.version.get(type) + ".jpg";
	}

	private static void setPosition(User user, String lat, String lon) {
		try {
			user.lat = Double.valueOf(lat);
			user.lon = Double.valueOf(lon);
		} catch (RuntimeException e) {
			throw new Refused(400, "Bad position");
		}
	}

	// ---- Gallery, answers, matches, blocks, reports ----

	/** Not yet answered by me, no block either way, each one's interest fits the other; nearest first. */
	private User nextCandidate(User me) {
		User best = null;
		double bestDistance = Double.MAX_VALUE;
		for (User other : users.values()) {
			if (other == me || answers.containsKey(me.id + "|" + other.id) || blockedEitherWay(me.id, other.id)
				|| !wants(me, other) || !wants(other, me))
				continue;
			double distance = me.lat == null || other.lat == null ? Double.MAX_VALUE / 2 : Math.pow(me.lat - other.lat, 2)
				+ Math.pow((me.lon - other.lon) * Math.cos(Math.toRadians(me.lat)), 2);
			if (best == null || distance < bestDistance) {
				best = other;
				bestDistance = distance;
			}
		}
		return best;
	}

	private static boolean wants(User a, User b) {
		return a.lookingfor == 'B' || a.lookingfor == b.iam;
	}

	private String galleryItem(User me, User other) {
		String theirs = answers.get(other.id + "|" + me.id);
		List<Object> kv = new ArrayList<Object>(Arrays.asList("statuscode", 200, "profileid", other.id, "name",
			other.name, "birthdate", other.birthdate, "city", other.city, "match", isYes(theirs)));
		if (isYes(theirs) && !theirs.equals("Y"))
			kv.addAll(Arrays.asList("message", theirs));
		for (String type : PICTURES)
			kv.addAll(Arrays.asList(type, pictureUrl(other, type), "r_" + type, reports(other, type), "no_" + type, 0));
		return obj(kv.toArray());
	}

	private static boolean isYes(String answer) {
		return answer != null && !answer.equals("N");
	}

	/** Y, N or a text (a yes with an opening message). Two yeses make a match, told to both. */
	private void galleryAnswer(String from, String to, String value) {
		User me = user(from), other = user(to);
		if (me == other || value == null || value.trim().length() == 0)
			throw new Refused(400, "Bad answer");
		answers.put(from + "|" + to, value);
		String back = answers.get(to + "|" + from);
		if (isYes(value) && isYes(back) && matches.add(pair(from, to))) {
			// The match notes come first, so each side knows the contact before any opening message.
			addNote(from, to, null);
			addNote(to, from, null);
			if (!back.equals("Y"))
				storeChat(to, from, back);
			if (!value.equals("Y"))
				storeChat(from, to, value);
		}
	}

	private void setBlock(String owner, String profile, boolean on) {
		user(owner);
		user(profile);
		if (on)
			blocks.add(owner + "|" + profile);
		else
			blocks.remove(owner + "|" + profile);
	}

	private boolean blockedEitherWay(String a, String b) {
		return blocks.contains(a + "|" + b) || blocks.contains(b + "|" + a);
	}

	private void report(String wsid, String profile, String image, String justification) {
		user(wsid);
		User other = user(profile);
		if (!PICTURES.contains(image))
			throw new Refused(400, "Bad image " + image);
		other.reports.put(image, reports(other, image) + 1);
		other.justifications.add(image + ": " + justification);
	}

	private static int reports(User user, String image) {
		Integer count = user.reports.get(image);
		return count == null ? 0 : count;
	}

	// ---- Chat and notifications ----

	private void sendChat(String from, String to, String text) {
		user(from);
		user(to);
		if (!matches.contains(pair(from, to)) || blockedEitherWay(from, to))
			throw new Refused(403, "No match, or blocked");
		if (text.length() == 0)
			throw new Refused(400, "Empty message");
		storeChat(from, to, text);
	}

	private void storeChat(String from, String to, String text) {
		Chat chat = new Chat();
		chat.from = from;
		chat.to = to;
		chat.text = text;
		// The client takes two messages of one pair within one second for the same one.
		long when = System.currentTimeMillis() / 1000 * 1000;
		for (Chat old : chats)
			if (old.from.equals(from) && old.to.equals(to) && old.when.getTime() >= when)
				when = old.when.getTime() + 1000;
		chat.when = new Date(when);
		chats.add(chat);
		addNote(to, null, chat);
	}

	private void addNote(String to, String other, Chat chat) {
		Note note = new Note();
		note.id = nextNote++;
		note.to = to;
		note.other = other;
		note.chat = chat;
		notes.add(note);
		notifyAll();
	}

	/**
	 * Long poll. A cursor acknowledges the notes up to it; without one every unacknowledged note is
	 * due. Holds until a note is due or the hold time has passed (204).
	 */
	private Reply listen(String wsid, String last) {
		long cursor = last != null && last.matches("\\d{1,18}") ? Long.parseLong(last) : 0;
		long end = System.currentTimeMillis() + holdMillis;
		notes.removeIf(note -> note.to.equals(wsid) && note.id <= cursor);
		while (!stopped) {
			List<Note> due = new ArrayList<Note>();
			for (Note note : notes)
				if (note.to.equals(wsid))
					due.add(note);
			if (!due.isEmpty())
				return json(200, pushes(wsid, due));
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				break;
			try {
				wait(left);
			} catch (InterruptedException e) {
				break;
			}
		}
		user(wsid);
		return new Reply(204, null, NONE);
	}

	/** Matches, then messages; a contact already sent or a message now blocked is left out but acknowledged. */
	private String pushes(String wsid, List<Note> due) {
		List<Raw> contacts = new ArrayList<Raw>(), messages = new ArrayList<Raw>();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		long last = 0;
		for (Note note : due) {
			last = Math.max(last, note.id);
			if (note.other != null && delivered.add(wsid + "|" + note.other))
				contacts.add(new Raw(contact(users.get(note.other), wsid)));
			else if (note.chat != null && !blockedEitherWay(note.chat.from, note.chat.to))
				messages.add(new Raw(obj("senderid", note.chat.from, "addresseeid", note.chat.to, "message",
					Base64.getEncoder().encodeToString(note.chat.text.getBytes(UTF8)), "datetime",
					format.format(note.chat.when))));
		}
		return obj("statuscode", 200, "last_notification", String.valueOf(last), "matches", contacts, "messages",
			messages);
	}

	/** A contact object as the viewer sees it. */
	private String contact(User user, String viewer) {
		return obj("profileid", user.id, "name", user.name, "city", user.city, "birthdate", user.birthdate, "face",
			pictureUrl(user, "face"), "bust", pictureUrl(user, "bust"), "body", pictureUrl(user, "body"), "blocked",
			blocks.contains(viewer + "|" + user.id) ? "Y" : "N");
	}

	// ---- Terms of service and ads ----

	private void addTos(String lang, String id, String changes, String body) {
		Tos tos = new Tos();
		tos.id = id;
		tos.createdAt = today();
		tos.changes = changes;
		tos.html = page("Terms of service", body);
		tosByLang.put(lang, tos);
		tosById.put(id, tos);
	}

	private synchronized String tosPage(String id) {
		if (!tosById.containsKey(id))
			throw new Refused(404, "No such terms");
		return tosById.get(id).html;
	}

	private synchronized byte[] adZip(String id) {
		if (!ads.containsKey(id))
			throw new Refused(404, "No such ad");
		return ads.get(id).zip;
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body
			+ "</body></html>";
	}

	/** A zip holding one file at its root. */
	private static byte[] zip(String name, String content) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			zip.putNextEntry(new ZipEntry(name));
			zip.write(content.getBytes(UTF8));
			zip.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- Twitter: OAuth 1.0a and statuses/update, as twitter4j 3.0.5 calls them ----

	private Reply twitter(String method, String[] p, Map<String, String> f, String authorization) {
		// twitter4j puts oauth_token in the header, oauth_callback and oauth_verifier in the body.
		Matcher m = OAUTH_PARAM.matcher(authorization == null ? "" : authorization);
		// Only the parameter values are read: oauth_signature, timestamp and nonce are never
		// checked, while Twitter refuses a request whose signature does not verify with the
		// consumer and token secrets.
		while (m.find())
			f.put(m.group(1), urlDecode(m.group(2)));
		String path = String.join("/", p), key = f.get("oauth_token");
		synchronized (this) {
			RequestToken token = requestTokens.get(key);
			if (path.equals("twitter/oauth/request_token") && method.equals("POST")) {
				token = new RequestToken();
				key = "rt" + randomHex();
				token.secret = randomHex();
				token.verifier = randomHex();
				token.callback = f.get("oauth_callback");
				requestTokens.put(key, token);
				return text(200, "oauth_token=" + key + "&oauth_token_secret=" + token.secret
					+ "&oauth_callback_confirmed=true");
			}
			// Fetching this page authorizes the token at once, by any method, with no sign-in or
			// approval, whereas Twitter asks the user to log in and allow the app first.
			if (path.matches("twitter/oauth/(authorize|authenticate)") && token != null) {
				// A person's browser would follow the link; tests read the verifier instead.
				token.authorized = true;
				String link = token.callback == null || token.callback.equals("oob") ? "PIN " + token.verifier
					: "<a href=\"" + token.callback + (token.callback.contains("?") ? "&amp;" : "?") + "oauth_token="
						+ key + "&amp;oauth_verifier=" + token.verifier + "\">Back to the app</a>";
				return html(page("Twitter", "<p>The app may now post as @tester.</p><p>" + link + "</p>"));
			}
			if (path.equals("twitter/oauth/access_token") && method.equals("POST")) {
				if (token == null || !token.authorized || !token.verifier.equals(f.get("oauth_verifier")))
					return text(401, "Invalid request token or verifier.");
				requestTokens.remove(key);
				// Every access token stands for the same user, id 1, screen name tester, whoever
				// authorized it; its secret is random and is never checked later.
				String access = "1-" + randomHex();
				accessTokens.add(access);
				return text(200, "oauth_token=" + access + "&oauth_token_secret=" + randomHex()
					+ "&user_id=1&screen_name=tester");
			}
			if (path.equals("twitter/1.1/statuses/update.json") && method.equals("POST")) {
				String status = f.get("status");
				if (!accessTokens.contains(key))
					return twitterError(401, 89, "Invalid or expired token.");
				// No length limit is enforced here, while Twitter refuses a status over its length
				// limit.
				if (status == null || status.length() == 0)
					return twitterError(403, 170, "Missing required parameter: status.");
				if (statuses.contains(status))
					return twitterError(403, 187, "Status is a duplicate.");
				statuses.add(status);
				return json(200, tweet(statuses.size(), status));
			}
		}
		return twitterError(404, 34, "Sorry, that page does not exist.");
	}

	/**
	 * The tweet carries only a few of Twitter's fields, and its id counts up from 1 with each post
	 * instead of being one of Twitter's large ids.
	 */
	private String tweet(long id, String status) {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String now = format.format(new Date());
		Raw user = new Raw(obj("id", 1, "id_str", "1", "name", "tester", "screen_name", "tester", "created_at", now,
			"protected", false, "followers_count", 0, "friends_count", 0, "statuses_count", statuses.size()));
		return obj("created_at", now, "id", id, "id_str", String.valueOf(id), "text", status, "source", "web",
			"truncated", false, "favorited", false, "retweeted", false, "retweet_count", 0, "user", user);
	}

	private static Reply twitterError(int status, int code, String message) {
		return json(status, "{\"errors\":[" + obj("code", code, "message", message) + "]}");
	}

	private String randomHex() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	// ---- Small helpers ----

	private User user(String wsid) {
		User user = wsid == null ? null : users.get(wsid);
		if (user == null)
			throw new Refused(404, "Unknown user " + wsid);
		return user;
	}

	private static String pair(String a, String b) {
		return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
	}

	private static String required(Map<String, String> f, String key) {
		String value = f.get(key);
		if (value == null || value.trim().length() == 0)
			throw new Refused(400, "Missing " + key);
		return value;
	}

	private static String time(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}

	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	private static String date(String value) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		format.setLenient(false);
		try {
			return format.format(format.parse(value));
		} catch (ParseException e) {
			throw new Refused(400, "Bad date " + value);
		}
	}

	private static char sex(String value, String allowed) {
		if (value.length() != 1 || allowed.indexOf(value.charAt(0)) < 0)
			throw new Refused(400, "Bad value " + value);
		return value.charAt(0);
	}

	private static byte[] decode(String base64) {
		try {
			return Base64.getMimeDecoder().decode(base64 == null ? "" : base64);
		} catch (IllegalArgumentException e) {
			throw new Refused(400, "Bad Base64");
		}
	}

	private static void parseForm(String text, Map<String, String> form) {
		for (String field : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
			int eq = field.indexOf('=');
			if (eq > 0)
				form.put(urlDecode(field.substring(0, eq)), urlDecode(field.substring(eq + 1)));
		}
	}

	private static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static byte[] jpeg(Color color) {
		try {
			BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(color);
			g.fillRect(0, 0, 240, 320);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A JSON object from key/value pairs: strings are quoted, numbers, booleans and Raw put as they are. */
	private static String obj(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2)
			sb.append(i == 0 ? "" : ",").append(quote((String) kv[i])).append(':').append(value(kv[i + 1]));
		return sb.append('}').toString();
	}

	private static String value(Object v) {
		if (v instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object item : (List<?>) v)
				sb.append(sb.length() == 1 ? "" : ",").append(value(item));
			return sb.append(']').toString();
		}
		return v == null ? "null" : v instanceof Raw ? ((Raw) v).json
			: v instanceof Number || v instanceof Boolean ? v.toString() : quote(v.toString());
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20 || c == '\u2028' || c == '\u2029')
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	private static Reply json(int status, String json) {
		return new Reply(status, "application/json; charset=utf-8", json.getBytes(UTF8));
	}

	private static Reply status(int status, String message) {
		return json(status, message == null ? obj("statuscode", status)
			: obj("statuscode", status, "statusmessage", message));
	}

	private static Reply html(String html) {
		return new Reply(200, "text/html; charset=utf-8", html.getBytes(UTF8));
	}

	private static Reply text(int status, String text) {
		return new Reply(status, "text/plain; charset=utf-8", text.getBytes(UTF8));
	}
}
