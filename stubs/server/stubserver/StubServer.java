/*
 * Stand-in for the app's outside servers, for tests and the launcher (not part of the app). One JDK
 * HTTP server on 127.0.0.1 that does their work from the data files under stubs/data:
 * - the catalog API (search, product lookup, similar products, user info, login, logout, register
 *   page, device settings), the social sign-in consent page and a share page that records posts;
 * - the catalog data host: /catalogdata/1/<file> from catalogdata/ (or another dir a test gives),
 *   Last-Modified and 304;
 * - the image host: decodes the app's image URL format, returns the named image as PNG at that size;
 * - the store availability service: stores near a zip or a point that carry the named product.
 * As the HTTP and HTTPS proxy (useAsProxy) it answers each request by its host:
 * img.catalog-host.example is the image host, api.retailigence.example the availability service; any
 * other host, and direct requests to 127.0.0.1, are the catalog API and data host, told apart by path.
 * Sessions: flsid from the query or form, else from the flsid cookie. The social test user of
 * users.json signs in with its token (login.js step=verify) or on the consent page (/user/login).
 * Share page (the social service's feed dialog, which the app opens on
 * social.catalog-service.example; any host but the image and availability hosts reaches it):
 * GET /dialog/feed?<fields> shows them with a Share button, whose POST records the fields (see
 * sharePosts) and redirects to redirect_uri if given.
 * Availability range is in miles. The grow factor (g) of image URLs is not applied: the small
 * placeholder images stand for full-size originals.
 */
package stubserver;

import com.galtalix.imageurl.ImageUrl;
import com.garnelix.endlesscatalog.model.ImageData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {

	public static final String IMAGE_HOST = "img.catalog-host.example";
	public static final String AVAILABILITY_HOST = "api.retailigence.example";
	private static final String BROWSE_IMAGES = "http://images.example/browseimages/";
	private static final String DATA_PATH = "/catalogdata/1/";

	private final File dataDir;
	private final List<JSONObject> products = new ArrayList<JSONObject>();
	private final List<JSONObject> users = new ArrayList<JSONObject>();
	private final JSONObject stores;
	private final long shippedDate;
	private volatile File catalogDir;
	private volatile long dataDate;
	/** Session id to the signed-in user, or null for a session nobody is signed in on. */
	private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
	private final List<Map<String, String>> sharePosts = new ArrayList<Map<String, String>>();
	private final Map<String, String> settings = new LinkedHashMap<String, String>();
	private final AtomicInteger imagesServed = new AtomicInteger();
	private int nextId = 1;
	private HttpServer server;
	private ExecutorService executor;

	private StubServer(File dataDir) throws Exception {
		this.dataDir = dataDir;
		serveProducts(null);
		JSONArray list = readJson(new File(dataDir, "users.json")).getJSONArray("users");
		for (int i = 0; i < list.length(); i++) {
			users.add(list.getJSONObject(i));
		}
		stores = readJson(new File(dataDir, "stores.json"));
		Properties props = new Properties();
		try (Reader in = new FileReader(new File(dataDir, "catalogdata.properties"), StandardCharsets.UTF_8)) {
			props.load(in);
		}
		shippedDate = ZonedDateTime.parse(props.getProperty("lastModified").trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
		serveCatalogData(null, null);
	}

	/**
	 * For tests of data updates: the data host serves dir, published at date (RFC 1123), instead;
	 * (null, null) goes back to catalogdata/ and its catalogdata.properties date.
	 */
	public void serveCatalogData(File dir, String date) {
		catalogDir = dir != null ? dir : new File(dataDir, "catalogdata");
		dataDate = date != null ? ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() : shippedDate;
	}

	/**
	 * For tests of catalogs the API knows no products of: the API serves the products listed in file
	 * (laid out as products.json) instead; null goes back to products.json.
	 */
	public synchronized void serveProducts(File file) throws Exception {
		JSONArray list = readJson(file != null ? file : new File(dataDir, "products.json")).getJSONArray("products");
		products.clear();
		for (int i = 0; i < list.length(); i++) {
			products.add(list.getJSONObject(i));
		}
	}

	/** Starts a server on a free loopback port, serving the data under dataDir (stubs/data). */
	public static StubServer start(File dataDir) throws Exception {
		System.setProperty("java.awt.headless", "true");
		StubServer stub = new StubServer(dataDir);
		stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		stub.executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		stub.server.setExecutor(stub.executor);
		stub.server.createContext("/", stub::handle);
		stub.server.start();
		return stub;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/**
	 * Routes every http and https request of this JVM through this server (http.proxyHost/Port,
	 * https.proxyHost/Port). Under Robolectric the app's https scheme is android-all's
	 * SSLSocketFactory, which httpclient 4.5 does not take as layered: an https request comes as a
	 * plain absolute-form request (no CONNECT, no TLS) and is answered by its host like the others.
	 */
	public void useAsProxy() {
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(port()));
		}
	}

	public void stop() {
		for (String scheme : new String[] { "http", "https" }) {
			if (String.valueOf(port()).equals(System.getProperty(scheme + ".proxyPort"))) {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			}
		}
		server.stop(0);
		executor.shutdownNow();
	}

	/** Fields of each message posted to the share page, in order (plus "user" when signed in). */
	public synchronized List<Map<String, String>> sharePosts() {
		return new ArrayList<Map<String, String>>(sharePosts);
	}

	/** Values stored through /user/settings.js by key, e.g. "catalog.android.device-id". */
	public synchronized Map<String, String> settings() {
		return new LinkedHashMap<String, String>(settings);
	}

	/** How many images the image host has sent. */
	public int imagesServed() {
		return imagesServed.get();
	}

	/** Email of the user signed in on the session, or null. */
	public synchronized String userOf(String flsid) {
		JSONObject user = sessions.get(flsid);
		return user != null ? user.optString("email") : null;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			if (host == null) {
				host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			}
			String path = uri.getPath() != null ? uri.getPath() : "";
			Map<String, String> params = parseForm(uri.getRawQuery());
			if ("POST".equals(ex.getRequestMethod())) {
				params.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			if (IMAGE_HOST.equals(host)) {
				image(ex, uri, path);
			} else if (AVAILABILITY_HOST.equals(host)) {
				availability(ex, path, params);
			} else if (path.startsWith(DATA_PATH)) {
				dataFile(ex, path.substring(DATA_PATH.length()));
			} else {
				synchronized (this) {
					api(ex, path, params);
				}
			}
		} catch (Throwable t) {
			send(ex, 500, "text/plain", String.valueOf(t));
		} finally {
			ex.close();
		}
	}

	// ---- catalog API

	private void api(HttpExchange ex, String path, Map<String, String> p) throws Exception {
		switch (path) {
		case "/search/new.js":
			json(ex, search(p, session(ex, p, false)));
			break;
		case "/product/lookup.js":
			json(ex, lookup(p, session(ex, p, false)));
			break;
		case "/search/visual.js":
			json(ex, similar(p, session(ex, p, false)));
			break;
		case "/user/info.js":
			json(ex, userInfo(session(ex, p, false)));
			break;
		case "/user/login.js":
			json(ex, login(p, session(ex, p, true)));
			break;
		case "/user/logout.js": {
			String sid = session(ex, p, false);
			sessions.put(sid, null);
			json(ex, reply(sid, new JSONObject().put("success", 1)));
			break;
		}
		case "/user/settings.js":
			for (Map.Entry<String, String> e : p.entrySet()) {
				if (e.getKey().startsWith("set[") && e.getKey().endsWith("]")) {
					settings.put(e.getKey().substring(4, e.getKey().length() - 1), e.getValue());
				}
			}
			json(ex, reply(session(ex, p, false), new JSONObject().put("success", 1)));
			break;
		case "/user/register.popup":
			register(ex, p);
			break;
		case "/user/login":
			consent(ex, p);
			break;
		case "/dialog/feed":
			share(ex, p);
			break;
		default:
			send(ex, 404, "text/plain", "Not found: " + path);
		}
	}

	/**
	 * The session the request names (flsid parameter, else flsid cookie) when known, else a new
	 * one. With adopt an unknown id chosen by the client becomes a session as it is.
	 */
	private String session(HttpExchange ex, Map<String, String> p, boolean adopt) {
		String sid = p.get("flsid");
		if (sid == null || sid.isEmpty()) {
			sid = cookie(ex, "flsid");
		}
		if (sid != null && !sid.isEmpty() && (adopt || sessions.containsKey(sid))) {
			if (!sessions.containsKey(sid)) {
				sessions.put(sid, null);
			}
			return sid;
		}
		sid = "S" + nextId++;
		sessions.put(sid, null);
		return sid;
	}

	private static String cookie(HttpExchange ex, String name) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String part : header.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) {
					return kv[1];
				}
			}
		}
		return null;
	}

	private static JSONObject reply(String sid, JSONObject data) throws Exception {
		return new JSONObject().put("flsid", sid).put("data", data);
	}

	private JSONObject search(Map<String, String> p, String sid) throws Exception {
		Set<String> query = words(p.get("query"));
		List<JSONObject> hits = new ArrayList<JSONObject>();
		Map<JSONObject, Integer> scores = new HashMap<JSONObject, Integer>();
		String[] price = String.valueOf(p.get("price")).split("-");
		for (JSONObject product : products) {
			int score = 0;
			for (String q : query) {
				score += matches(words(product.getString("title")), q) ? 2 : matches(textWords(product), q) ? 1 : 0;
			}
			double amount = product.getDouble("price");
			if (score > 0 && (price.length != 2 || (amount >= toDouble(price[0], 0) && amount <= toDouble(price[1], Double.MAX_VALUE)))) {
				hits.add(product);
				scores.put(product, score);
			}
		}
		if ("price_asc".equals(p.get("sortby"))) {
			hits.sort(Comparator.comparingDouble(product -> product.optDouble("price")));
		} else {
			hits.sort(Comparator.comparing(product -> -scores.get(product)));
		}
		int pageSize = toInt(p.get("pagesize"), 10);
		int from = Math.min((toInt(p.get("page"), 1) - 1) * pageSize, hits.size());
		JSONArray items = new JSONArray();
		for (JSONObject product : hits.subList(from, Math.min(from + pageSize, hits.size()))) {
			items.put(productJson(product));
		}
		return reply(sid, new JSONObject().put("searchobj", new JSONObject()
				.put("total", new JSONObject().put("0", hits.size()))
				.put("items", new JSONObject().put("normal", items))));
	}

	private JSONObject lookup(Map<String, String> p, String sid) throws Exception {
		Set<String> ids = new LinkedHashSet<String>();
		for (String id : String.valueOf(p.get("itemid")).split(",")) {
			if (!id.trim().isEmpty()) {
				ids.add(id.trim());
			}
		}
		JSONObject item = new JSONObject();
		for (String id : ids) {
			JSONObject product = product(id);
			if (product != null && ids.size() == 1) {
				item = productJson(product);
			} else if (product != null) {
				item.put(String.valueOf(product.getLong("ddkey")), productJson(product));
			}
		}
		return reply(sid, new JSONObject().put("success", true).put("item", item));
	}

	/** Other products sharing a title word (3+ letters) or the category, most shared words first. */
	private JSONObject similar(Map<String, String> p, String sid) throws Exception {
		JSONObject self = product(p.get("ddkey"));
		Set<String> title = words(self != null ? self.getString("title") : p.get("query"));
		title.removeIf(w -> w.length() < 3 || w.equals("and") || w.equals("the") || w.equals("with") || w.equals("for"));
		String category = self != null ? self.getString("category") : null;
		List<JSONObject> hits = new ArrayList<JSONObject>();
		Map<JSONObject, Integer> scores = new HashMap<JSONObject, Integer>();
		for (JSONObject product : products) {
			int score = product.getString("category").equals(category) ? 1 : 0;
			for (String w : title) {
				score += matches(words(product.getString("title")), w) ? 2 : 0;
			}
			if (product != self && score > 0) {
				hits.add(product);
				scores.put(product, score);
			}
		}
		hits.sort(Comparator.comparing(product -> -scores.get(product)));
		JSONArray items = new JSONArray();
		for (JSONObject product : hits.subList(0, Math.min(toInt(p.get("pagesize"), 8), hits.size()))) {
			items.put(productJson(product));
		}
		return reply(sid, new JSONObject()
				.put("searchobj", new JSONObject().put("items", new JSONObject().put("bestmatches", items)))
				.put("itemslist", new JSONObject().put("bestmatches", new JSONObject().put("total", new JSONObject().put("0", hits.size())))));
	}

	private JSONObject userInfo(String sid) throws Exception {
		JSONObject user = sessions.get(sid);
		JSONObject out = new JSONObject().put("nickname", "");
		if (user != null) {
			out.put("fluid", user.getString("fluid")).put("email", user.getString("email"))
					.put("nickname", user.getString("nickname")).put("userid", user.getString("userid"))
					.put("authedWith", new JSONObject().put("facebook", user.has("social") ? "true" : "false"));
		}
		return reply(sid, new JSONObject().put("user", out));
	}

	/** Password login, or with step=verify the social user's token. */
	private JSONObject login(Map<String, String> p, String sid) throws Exception {
		JSONObject found = null;
		for (JSONObject user : users) {
			if ("verify".equals(p.get("step")) ? user.has("social") && user.optString("token").equals(p.get("token"))
					: user.getString("email").equalsIgnoreCase(String.valueOf(p.get("email"))) && user.optString("password").equals(p.get("password")) && !user.has("social")) {
				found = user;
			}
		}
		if (found == null) {
			return reply(sid, new JSONObject().put("success", 0).put("error", "verify".equals(p.get("step")) ? "Unknown token" : "Wrong email or password"));
		}
		sessions.put(sid, found);
		return reply(sid, new JSONObject().put("success", 1).put("fluid", found.getString("fluid")).put("nickname", found.getString("nickname")));
	}

	/** GET shows the form; its POST creates a user signed in on the given flsid. */
	private void register(HttpExchange ex, Map<String, String> p) throws Exception {
		if ("cancel".equals(p.get("step"))) {
			html(ex, "<p>Registration cancelled.</p>");
			return;
		}
		String email = p.getOrDefault("email", "").trim();
		String error = null;
		if ("POST".equals(ex.getRequestMethod())) {
			error = email.isEmpty() || p.getOrDefault("password", "").isEmpty() ? "Email and password are required." : null;
			for (JSONObject user : users) {
				if (error == null && user.getString("email").equalsIgnoreCase(email)) {
					error = "This email is already registered.";
				}
			}
			if (error == null) {
				String id = String.valueOf(1000 + nextId++);
				String nickname = p.getOrDefault("nickname", "").trim();
				JSONObject user = new JSONObject().put("fluid", "U" + id).put("userid", id).put("email", email)
						.put("password", p.get("password")).put("nickname", nickname.isEmpty() ? email.replaceFirst("@.*", "") : nickname);
				users.add(user);
				String sid = session(ex, p, true);
				sessions.put(sid, user);
				html(ex, "<p>Welcome, " + esc(user.getString("nickname")) + ".</p><script>location.hash = \"success&flsid=\" + "
						+ JSONObject.quote(sid) + ";</script>");
				return;
			}
		}
		html(ex, "<h1>Create an account</h1>" + (error != null ? "<p>" + esc(error) + "</p>" : "")
				+ "<form method=\"post\" action=\"/user/register.popup\">"
				+ "<input type=\"hidden\" name=\"flsid\" value=\"" + esc(p.getOrDefault("flsid", "")) + "\">"
				+ "<p>Email <input name=\"email\" value=\"" + esc(email) + "\"></p>"
				+ "<p>Password <input type=\"password\" name=\"password\"></p>"
				+ "<p>Nickname <input name=\"nickname\" value=\"" + esc(p.getOrDefault("nickname", "")) + "\"></p>"
				+ "<p><input type=\"submit\" value=\"Register\"></p></form>"
				+ "<p><a href=\"/user/register.popup?step=cancel\">Cancel</a></p>");
	}

	/**
	 * The social provider's consent page: shows who signs in; step=confirm signs the social test user
	 * in on the given session (flsid parameter or cookie) or a new one and sets the flsid and fl-uid
	 * cookies.
	 */
	private void consent(HttpExchange ex, Map<String, String> p) throws Exception {
		JSONObject social = null;
		for (JSONObject user : users) {
			if (social == null && user.has("social")) {
				social = user;
			}
		}
		if (!"confirm".equals(p.get("step"))) {
			html(ex, "<p>Sign in to the catalog as <b>" + esc(social.getString("nickname")) + "</b> ("
					+ esc(social.getString("email")) + ")?</p>"
					+ "<form method=\"post\" action=\"/user/login\"><input type=\"hidden\" name=\"step\" value=\"confirm\">"
					+ "<input type=\"hidden\" name=\"flsid\" value=\"" + esc(p.getOrDefault("flsid", "")) + "\">"
					+ "<input type=\"submit\" value=\"Allow\"></form><p><a href=\"fbconnect:cancel\">Cancel</a></p>");
			return;
		}
		String sid = session(ex, p, true);
		sessions.put(sid, social);
		ex.getResponseHeaders().add("Set-Cookie", "flsid=" + sid + "; Path=/");
		ex.getResponseHeaders().add("Set-Cookie", "fl-uid=" + social.getString("fluid") + "; Path=/");
		html(ex, "<p>Signed in as " + esc(social.getString("nickname")) + ".</p>");
	}

	/**
	 * GET shows the given fields with a Share button and a cancel link; POST records the fields and
	 * goes on to redirect_uri (with post_id) when one is given.
	 */
	private void share(HttpExchange ex, Map<String, String> p) throws Exception {
		if (!"POST".equals(ex.getRequestMethod())) {
			StringBuilder form = new StringBuilder("<form method=\"post\" action=\"/dialog/feed\">");
			for (Map.Entry<String, String> e : p.entrySet()) {
				form.append("<p>").append(esc(e.getKey())).append(": ").append(esc(e.getValue()))
						.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"").append(esc(e.getValue())).append("\"></p>");
			}
			html(ex, form.append("<input type=\"submit\" value=\"Share\"></form><p><a href=\"fbconnect:cancel\">Cancel</a></p>").toString());
			return;
		}
		Map<String, String> post = new LinkedHashMap<String, String>(p);
		String sid = p.containsKey("flsid") ? p.get("flsid") : cookie(ex, "flsid");
		if (sid != null && sessions.get(sid) != null) {
			post.put("user", sessions.get(sid).getString("email"));
		}
		sharePosts.add(post);
		String next = p.get("redirect_uri");
		if (next != null && !next.isEmpty()) {
			ex.getResponseHeaders().add("Location", next + (next.contains("?") ? "&" : "?") + "post_id=" + sharePosts.size());
			send(ex, 302, "text/plain", "");
			return;
		}
		html(ex, "<p>Shared (post " + sharePosts.size() + ").</p>");
	}

	private JSONObject productJson(JSONObject product) throws Exception {
		JSONObject merchant = product.getJSONObject("merchant");
		ImageData image = new ImageData();
		image.setFileUrl(BROWSE_IMAGES + product.getString("image"));
		image.setWidth(400);
		image.setHeight(400);
		image.setSiteId(merchant.getLong("siteid"));
		image.setCat(product.getString("category"));
		image.setGrow(2f);
		double price = product.getDouble("price");
		return new JSONObject().put("product_ddkey", product.getLong("ddkey"))
				.put("product_title", product.getString("title"))
				.put("product_description", product.getString("description"))
				.put("product_image", ImageUrl.encode(image))
				.put("product_price", price)
				.put("product_displayprice", String.format(Locale.US, "$%.2f", price))
				.put("merchant_siteid", String.valueOf(merchant.getLong("siteid")))
				.put("merchant_name", merchant.getString("name"))
				.put("merchant_buyurl", product.getString("buyurl"))
				.put("product_issale", product.optBoolean("onsale") ? "1" : "0")
				.put("product_freeshipping", product.optInt("freeshipping"))
				.put("product_shipping", product.optDouble("shipping", 0))
				.put("product_isvisual", product.optBoolean("isvisual") ? "true" : "false");
	}

	private JSONObject product(String ddkey) throws Exception {
		for (JSONObject product : products) {
			if (String.valueOf(product.getLong("ddkey")).equals(ddkey)) {
				return product;
			}
		}
		return null;
	}

	private static Set<String> textWords(JSONObject product) throws Exception {
		return words(product.getString("title") + " " + product.getString("description") + " "
				+ product.getString("category") + " " + product.getJSONObject("merchant").getString("name"));
	}

	private static Set<String> words(String text) {
		Set<String> words = new LinkedHashSet<String>();
		for (String w : String.valueOf(text).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
			if (!w.isEmpty() && !w.equals("null")) {
				words.add(w);
			}
		}
		return words;
	}

	/** A word matches the same word, or one that starts with it or it starts with (3+ letters). */
	private static boolean matches(Set<String> words, String q) {
		for (String w : words) {
			if (w.equals(q) || (Math.min(w.length(), q.length()) >= 3 && (w.startsWith(q) || q.startsWith(w)))) {
				return true;
			}
		}
		return false;
	}

	// ---- data host

	private void dataFile(HttpExchange ex, String name) throws Exception {
		File file = new File(catalogDir, name);
		if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !file.isFile()) {
			send(ex, 404, "text/plain", "Not found: " + name);
			return;
		}
		ex.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
				ZonedDateTime.ofInstant(Instant.ofEpochSecond(dataDate), ZoneOffset.UTC)));
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null) {
			try {
				if (dataDate <= ZonedDateTime.parse(since.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond()) {
					ex.sendResponseHeaders(304, -1);
					return;
				}
			} catch (RuntimeException e) {
				// not a date: answered in full
			}
		}
		send(ex, 200, "application/xml", Files.readAllBytes(file.toPath()));
	}

	// ---- image host

	/** The image the URL names, scaled to fit its width x height; m=1 pads it to exactly that. */
	private void image(HttpExchange ex, URI uri, String path) throws Exception {
		ImageUrl url = null;
		try {
			url = path.startsWith("/images/") ? ImageUrl.from(uri.toString()) : null;
		} catch (Exception e) {
			// bad payload or checksum
		}
		String name = url != null && url.fileUrl.startsWith(BROWSE_IMAGES) ? url.fileUrl.substring(BROWSE_IMAGES.length()) : "";
		File file = new File(new File(dataDir, "images"), name);
		if (name.isEmpty() || name.contains("/") || !file.isFile()) {
			send(ex, 404, "text/plain", "No such image");
			return;
		}
		BufferedImage src = ImageIO.read(file);
		int w = url.width > 0 ? url.width : src.getWidth();
		int h = url.height > 0 ? url.height : src.getHeight();
		double scale = Math.min((double) w / src.getWidth(), (double) h / src.getHeight());
		int sw = Math.max(1, (int) Math.round(src.getWidth() * scale));
		int sh = Math.max(1, (int) Math.round(src.getHeight() * scale));
		BufferedImage out = new BufferedImage(url.isMatting ? w : sw, url.isMatting ? h : sh, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, out.getWidth(), out.getHeight());
		g.drawImage(src.getScaledInstance(sw, sh, Image.SCALE_SMOOTH), (out.getWidth() - sw) / 2, (out.getHeight() - sh) / 2, null);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "png", bytes);
		imagesServed.incrementAndGet();
		send(ex, 200, "image/png", bytes.toByteArray());
	}

	// ---- availability service

	/**
	 * Stores within range (miles, default 100) of the point or zip that stock, not "OUT", a product
	 * whose title and description hold every keyword; nearest first.
	 */
	private void availability(HttpExchange ex, String path, Map<String, String> p) throws Exception {
		if (!"/v2/search".equals(path)) {
			send(ex, 404, "text/plain", "Not found: " + path);
			return;
		}
		double lat = toDouble(p.get("latitude"), Double.NaN);
		double lon = toDouble(p.get("longitude"), Double.NaN);
		JSONObject zip = stores.getJSONObject("zips").optJSONObject(String.valueOf(p.get("zip")).trim());
		if ((Double.isNaN(lat) || Double.isNaN(lon)) && zip != null) {
			lat = zip.getDouble("lat");
			lon = zip.getDouble("lon");
		}
		JSONObject result = new JSONObject();
		JSONArray results = new JSONArray();
		if (Double.isNaN(lat) || Double.isNaN(lon)) {
			result.put("returnCode", 2).put("message", "Unknown location");
		} else {
			Set<String> keywords = words(p.get("keywords"));
			List<String> ddkeys = new ArrayList<String>();
			for (JSONObject product : products) {
				Set<String> text = words(product.getString("title") + " " + product.getString("description"));
				boolean all = !keywords.isEmpty();
				for (String q : keywords) {
					all &= matches(text, q);
				}
				if (all) {
					ddkeys.add(String.valueOf(product.getLong("ddkey")));
				}
			}
			List<Object[]> found = new ArrayList<Object[]>();
			JSONArray list = stores.getJSONArray("stores");
			for (int i = 0; i < list.length(); i++) {
				JSONObject store = list.getJSONObject(i);
				double miles = miles(lat, lon, store.getDouble("lat"), store.getDouble("lon"));
				for (String ddkey : ddkeys) {
					String stock = store.getJSONObject("stock").optString(ddkey, "OUT");
					if (miles <= toDouble(p.get("range"), 100) && !"OUT".equals(stock)) {
						found.add(new Object[] { miles, new JSONObject().put("SearchResult", new JSONObject()
								.put("quantityText", stock)
								.put("location", new JSONObject().put("name", store.getString("name"))
										.put("phone", store.getString("phone"))
										.put("address", store.getJSONObject("address"))
										.put("location", new JSONObject().put("latitude", store.getDouble("lat")).put("longitude", store.getDouble("lon"))))) });
					}
				}
			}
			found.sort(Comparator.comparingDouble(entry -> (Double) entry[0]));
			for (Object[] entry : found) {
				results.put(entry[1]);
			}
			result.put("returnCode", 0);
		}
		send(ex, 200, "application/json; charset=UTF-8",
				new JSONObject().put("RetailigenceSearchResult", result.put("results", results)).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static double miles(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ---- helpers

	private static JSONObject readJson(File file) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	private static Map<String, String> parseForm(String raw) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				if (!pair.isEmpty()) {
					String[] kv = pair.split("=", 2);
					map.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
				}
			}
		}
		return map;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static int toInt(String s, int fallback) {
		try {
			int value = Integer.parseInt(String.valueOf(s).trim());
			return value > 0 ? value : fallback;
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static double toDouble(String s, double fallback) {
		try {
			return Double.parseDouble(String.valueOf(s).trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void json(HttpExchange ex, JSONObject body) throws IOException {
		send(ex, 200, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void html(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body
				+ "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}
}
