package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's servers, which can't be had: the photo service API (user, Feed, photo,
 * sticker, frame, venue, geocoder and public-IP paths), its media hosts (uploaded photos and
 * avatars, frame, mask, sticker, emoji, filter, icon-panel and font files) and the ad network
 * (/proadtive/...). The app reaches it through the system property picstory.server, which replaces
 * the scheme and host of every URL, so everything is routed on the URL path alone. Requests are read
 * from the query string and from a JSON, form or multipart body; state lives in {@link Store}.
 */
public final class StubServer {
	private static final String TOC = "<html><body><h1>PicStory terms and conditions</h1>"
			+ "<p>Post only photos you took, be kind in comments, and flag what breaks these rules.</p></body></html>";

	/** Leaves out null members, as a server that omits unset fields would. */
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final Store store = new Store();
	private final AdNetwork ads = new AdNetwork();
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
	private HttpServer server, adServer;

	private StubServer() {}

	/** Listens on 127.0.0.1:port (0 picks a free port). */
	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer();
		s.server = s.listen(port);
		return s;
	}

	/**
	 * Also listens on 127.0.0.1:80, where the ad library's hosts point (stubs/hosts). Returns false
	 * and leaves the rest running when that port can't be had.
	 */
	public boolean startAdNetwork() {
		if (adServer != null) return true;
		try {
			adServer = listen(80);
			return true;
		} catch (IOException | RuntimeException e) {
			System.err.println("StubServer: ad network not on port 80 (" + e + ")");
			return false;
		}
	}

	/** Fills the empty state with demo users, photos, catalogues and venues (see {@link Store#seed}). */
	public StubServer seed() {
		store.seed();
		return this;
	}

	public String getUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

	public void stop() {
		server.stop(0);
		if (adServer != null) adServer.stop(0);
		pool.shutdownNow();
	}

	/** Pushes waiting for a device push id, as push extras (type, userID, photoID, uniqueID, message). */
	public List<Map<String, String>> pushesFor(String pushAddress) { return store.pushesFor(pushAddress); }

	/** Usage: StubServer [port] — serves the seeded state on 127.0.0.1:port (default 8089) and port 80. */
	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089).seed();
		boolean ad = s.startAdNetwork();
		System.out.println("StubServer on " + s.getUrl() + (ad ? ", ad network on http://127.0.0.1:80" : ""));
	}

	private HttpServer listen(int port) throws IOException {
		HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		h.createContext("/", this::handle);
		h.setExecutor(pool);
		h.start();
		return h;
	}

	// ---------------------------------------------------------------- requests

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
			JsonObject p = new JsonObject();
			Map<String, byte[]> files = new HashMap<>();
			readQuery(ex.getRequestURI().getRawQuery(), p);
			readBody(ex, p, files);
			String ip = ex.getRemoteAddress().getAddress().getHostAddress();
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
			if (path.startsWith("/proadtive/")) {
				Object[] r = ads.handle(path, p, base);
				if (r == null) send(ex, 404, "Not found".getBytes(StandardCharsets.UTF_8), "text/plain");
				else send(ex, 200, (byte[]) r[0], (String) r[1]);
				return;
			}
			if (path.equals("/ip")) {
				send(ex, 200, ip.getBytes(StandardCharsets.UTF_8), "text/plain");
				return;
			}
			JsonObject o = store.api(path, p, files, ip);
			if (o != null) {
				send(ex, 200, GSON.toJson(o).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
				return;
			}
			Object[] m = media(path.substring(1));
			if (m == null) send(ex, 404, "Not found".getBytes(StandardCharsets.UTF_8), "text/plain");
			else send(ex, 200, (byte[]) m[0], (String) m[1]);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
		}
	}

	private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
		ex.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
		ex.close();
	}

	private static void readQuery(String raw, JsonObject p) {
		if (raw == null) return;
		for (String kv : raw.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			try {
				String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
				p.addProperty(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				// a malformed pair is left out
			}
		}
	}

	/** JSON object bodies (the app's CustomGsonRequest), url-encoded forms and multipart uploads. */
	private static void readBody(HttpExchange ex, JsonObject p, Map<String, byte[]> files) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		if (body.length == 0) return;
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.toLowerCase().startsWith("image/")) {
			files.put("file", body);
			return;
		}
		if (type.toLowerCase().startsWith("multipart/")) {
			int b = type.indexOf("boundary=");
			if (b >= 0) readMultipart(body, type.substring(b + 9).replace("\"", "").split(";")[0].trim(), p, files);
			return;
		}
		String text = new String(body, StandardCharsets.UTF_8).trim();
		if (text.startsWith("{")) {
			JsonElement e = JsonParser.parseString(text);
			for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) p.add(m.getKey(), m.getValue());
		} else {
			readQuery(text, p);
		}
	}

	private static void readMultipart(byte[] body, String boundary, JsonObject p, Map<String, byte[]> files) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			start += 2; // CRLF after the boundary
			int next = indexOf(body, delim, start);
			if (next < 0) break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0 || headEnd > next) break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			String name = attr(head, "name"), file = attr(head, "filename");
			if (name != null) {
				if (file != null) files.put(name, content);
				else p.addProperty(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}
	private static String attr(String head, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}
	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- media

	/** Media by path (no leading slash): body and content type, or null when there is none. */
	private Object[] media(String path) {
		String[] part = path.split("/");
		String last = part[part.length - 1];
		if (path.equals("toc.html")) return new Object[] { TOC.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8" };
		if (part.length == 1 && !last.isEmpty()) return photo(store.media(last, false));
		if (part.length != 2 && !(part.length == 3 && (part[0].equals("filters") || part[0].equals("assets")))
				&& !(part.length == 4 && part[0].equals("assets"))) return null;
		String name = last.replaceAll("\\.(png|jpe?g|gif)$", "");
		switch (part[0]) {
		case "thumb": case "avatar": return photo(store.media(last, true));
		case "frame": {
			boolean thumb = name.startsWith("thumb_");
			Store.Frame f = store.frame(thumb ? name.substring(6) : name);
			return f == null ? null : png(Art.frame(f, thumb ? 120 : Store.TARGET));
		}
		case "framecat":
			return store.frameCats.stream().anyMatch(c -> c.id.equals(name)) ? png(Art.shape("round" + name, 120, 120, "png")) : null;
		case "sticker": {
			boolean thumb = name.startsWith("thumb_");
			String id = thumb ? name.substring(6) : name;
			boolean known = store.stickerCats.stream().anyMatch(c -> c.stickers.stream().anyMatch(s -> s.id.equals(id)));
			return known ? png(Art.shape(id, thumb ? 96 : 256, thumb ? 96 : 256, "png")) : null;
		}
		case "stickercat":
			return store.stickerCats.stream().anyMatch(c -> c.id.equals(name)) ? png(Art.shape("round" + name, 96, 96, "png")) : null;
		case "shape": {
			Store.ShapeRec s = store.frameCats.stream().flatMap(c -> c.frames.stream()).filter(f -> f.shapes != null)
					.flatMap(f -> f.shapes.stream()).filter(x -> x.id.equals(name)).findFirst().orElse(null);
			return s == null ? null : png(Art.shape("round" + name, s.width, s.height, "png"));
		}
		case "mask": { byte[] m = Art.mask(name); return m == null ? null : png(m); }
		case "emoji": return png(Art.shape("emoji" + name, 64, 64, "png"));
		case "filters": {
			String f = Art.format(last);
			return new Object[] { Art.shape("round" + name, 150, 150, f), Art.mime(f) };
		}
		case "assets": {
			if (part[1].equals("fonts")) {
				byte[] font = Art.font(last);
				return font == null ? null : new Object[] { font, "font/ttf" };
			}
			if (!part[1].equals("drawable")) return null;
			String f = Art.format(last);
			int w = name.contains("cover") ? 720 : name.contains("logo") ? 480 : 144, h = name.contains("cover") ? 360 : 144;
			return new Object[] { Art.shape(name.contains("logo") || name.contains("cover") ? "round" + name : name, w, h, f), Art.mime(f) };
		}
		default: return null;
		}
	}
	private static Object[] png(byte[] b) { return new Object[] { b, "image/png" }; }
	private static Object[] photo(byte[][] m) { return m == null ? null : new Object[] { m[0], new String(m[1], StandardCharsets.US_ASCII) }; }
}
