/*
 * Stand-in for Facebook's service: the Graph API (batch requests, news feed and wall, a post with its
 * comments, posting to the wall, comments and likes), the REST logout, the OAuth login dialog and
 * profile/link pictures. An HTTP server on 127.0.0.1 keeping users, tokens, posts, comments and likes in
 * memory. It starts empty (the dialog signs in ME at once, creating the user the first time): what a run
 * posts (or the tests add through addUser, add, comment) is what later reads return. Errors come in
 * Graph's shape (code 190 for a token it does not know). Pictures are plain one-colour PNGs. The app
 * builds its profile picture URLs on http://graph.facebook.com itself; HostStandIns routes those here
 * through the network's proxy setting.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookServer {

	/** The signed-in user; every token the dialog hands out is theirs. */
	public static final String ME = "100";

	private static FacebookServer running;

	private final HttpServer server;
	private final Map<String, String> users = new HashMap<>();
	private final Set<String> tokens = new LinkedHashSet<>();
	private final List<Post> posts = new ArrayList<>();
	private int sequence;

	public static final class Comment {
		String id, fromId, message;
		long created;
		final Set<String> likes = new LinkedHashSet<>();
	}

	public static final class Post {
		String id, fromId, toId;
		public String type = "status", message = "", link, picture, name, caption, description;
		long created, updated;
		public final Set<String> likes = new LinkedHashSet<>();
		final List<Comment> comments = new ArrayList<>();
	}

	private static final class Reply {
		final int status;
		final String body;

		Reply(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	private FacebookServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "FacebookServer");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server once, and empties its store. */
	public static synchronized FacebookServer start() {
		try {
			if (running == null)
				running = new FacebookServer();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		running.reset();
		return running;
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public synchronized void reset() {
		users.clear();
		tokens.clear();
		posts.clear();
		sequence = 0;
	}

	public synchronized void addUser(String id, String name) {
		users.put(id, name);
	}

	public synchronized Post add(String fromId, String toId, String message, long time) {
		Post p = new Post();
		p.id = fromId + "_" + (++sequence);
		p.fromId = fromId;
		p.toId = toId;
		p.message = message;
		p.created = p.updated = time;
		posts.add(0, p);
		return p;
	}

	public synchronized Comment comment(Post post, String fromId, String message, long time) {
		Comment c = new Comment();
		c.id = post.id + "_" + (++sequence);
		c.fromId = fromId;
		c.message = message;
		c.created = time;
		post.comments.add(c);
		post.updated = Math.max(post.updated, time);
		return c;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = new HashMap<>();
			decode(exchange.getRequestURI().getRawQuery(), params);
			decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
			if (path.endsWith(".png") || path.endsWith("/picture")) {
				exchange.getResponseHeaders().set("Content-Type", "image/png");
				send(exchange, 200, png(0xFF000000 | path.hashCode() & 0x7F7F7F | 0x404040));
				return;
			}
			Reply reply;
			synchronized (this) {
				if (path.startsWith("/dialog/")) {
					String redirect = params.get("redirect_uri");
					if (!path.equals("/dialog/oauth") || redirect == null || params.get("client_id") == null) {
						reply = new Reply(400, "The dialog needs client_id and redirect_uri");
					} else {
						String token = "token-" + (++sequence) + "-" + Long.toHexString(System.nanoTime());
						tokens.add(token);
						users.putIfAbsent(ME, "Robin Lane");
						exchange.getResponseHeaders().set("Location", redirect + "#access_token=" + token + "&expires_in=5184000");
						reply = new Reply(302, "");
					}
				} else if (path.equals("/restserver.php")) {
					reply = rest(params);
				} else {
					String method = params.containsKey("method") ? params.get("method") : exchange.getRequestMethod();
					reply = tokens.contains(params.get("access_token")) ? graph(method, path.substring(1), params)
							: error(400, "OAuthException", 190, "Error validating access token: the session is invalid or has expired.");
				}
			}
			exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
			send(exchange, reply.status, reply.body.getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException | JSONException e) {
			send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private Reply rest(Map<String, String> params) {
		if (!tokens.contains(params.get("access_token")))
			return new Reply(200, "{\"error_code\":190,\"error_msg\":\"Invalid OAuth 2.0 Access Token\"}");
		if (!"auth.expireSession".equals(params.get("method")))
			return new Reply(200, "{\"error_code\":3,\"error_msg\":\"Unknown method\"}");
		tokens.remove(params.get("access_token"));
		return new Reply(200, "true");
	}

	private Reply graph(String method, String path, Map<String, String> params) throws JSONException {
		if (path.isEmpty() && params.containsKey("batch"))
			return batch(new JSONArray(params.get("batch")), params.get("access_token"));
		String[] parts = path.split("/");
		if (path.equals("method/fql.query"))
			return fql(params.get("query"));
		if (path.equals("me/home") && method.equals("GET"))
			return new Reply(200, list(posts, params).toString());
		if (path.equals("me/feed") && method.equals("GET")) {
			List<Post> wall = new ArrayList<>();
			for (Post p : posts)
				if (ME.equals(p.fromId) || ME.equals(p.toId))
					wall.add(p);
			return new Reply(200, list(wall, params).toString());
		}
		if (path.equals("me/feed") && method.equals("POST")) {
			if (params.get("message") == null || params.get("message").isEmpty())
				return error(400, "OAuthException", 100, "(#100) Missing message or attachment");
			return new Reply(200, new JSONObject().put("id", add(ME, null, params.get("message"), System.currentTimeMillis()).id).toString());
		}
		Post post = post(parts[0]);
		Comment comment = post == null ? comment(parts[0]) : null;
		if (parts.length == 1 && post != null && method.equals("GET"))
			return new Reply(200, json(post, true).toString());
		if (parts.length == 2 && parts[1].equals("comments") && post != null && method.equals("POST")) {
			if (params.get("message") == null || params.get("message").isEmpty())
				return error(400, "OAuthException", 100, "(#100) Missing message");
			Comment c = comment(post, ME, params.get("message"), System.currentTimeMillis());
			return new Reply(200, new JSONObject().put("id", c.id).toString());
		}
		if (parts.length == 2 && parts[1].equals("likes") && (post != null || comment != null)
				&& (method.equals("POST") || method.equals("DELETE"))) {
			Set<String> likes = post != null ? post.likes : comment.likes;
			if (method.equals("POST"))
				likes.add(ME);
			else
				likes.remove(ME);
			return new Reply(200, "true");
		}
		return error(400, "GraphMethodException", 100, "Unsupported " + method.toLowerCase(Locale.US) + " request.");
	}

	/** Each item: {"method", "relative_url"} run with the batch's token; the reply is an array of {code, body}. */
	private Reply batch(JSONArray items, String token) throws JSONException {
		JSONArray replies = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			String url = item.getString("relative_url");
			int q = url.indexOf('?');
			Map<String, String> params = new HashMap<>();
			decode(q < 0 ? null : url.substring(q + 1), params);
			params.put("access_token", token);
			Reply reply = graph(item.optString("method", "GET"), q < 0 ? url : url.substring(0, q), params);
			replies.put(new JSONObject().put("code", reply.status).put("body", reply.body));
		}
		return new Reply(200, replies.toString());
	}

	private static final Pattern COUNTS = Pattern.compile(
			"SELECT post_id, likes\\.count, comments\\.count FROM stream WHERE updated_time > (\\d+) .*LIMIT (\\d+)");

	/** The one FQL query the app sends: like and comment counts of news feed posts updated after a time. */
	private Reply fql(String query) throws JSONException {
		Matcher m = COUNTS.matcher(query == null ? "" : query);
		if (!m.matches())
			return error(400, "OAuthException", 601, "Parser error: unexpected query.");
		long since = Long.parseLong(m.group(1));
		int limit = Integer.parseInt(m.group(2));
		JSONArray rows = new JSONArray();
		for (Post p : sorted(posts))
			if (p.updated / 1000L > since && rows.length() < limit)
				rows.put(new JSONObject().put("post_id", p.id)
						.put("likes", new JSONObject().put("count", p.likes.size()))
						.put("comments", new JSONObject().put("count", p.comments.size())));
		return new Reply(200, rows.toString());
	}

	private JSONObject list(List<Post> from, Map<String, String> params) throws JSONException {
		long since = params.containsKey("since") ? Long.parseLong(params.get("since")) : -1;
		int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 25;
		JSONArray data = new JSONArray();
		for (Post p : sorted(from))
			if (p.updated / 1000L > since && data.length() < limit)
				data.put(json(p, false));
		return new JSONObject().put("data", data);
	}

	private static List<Post> sorted(List<Post> list) {
		List<Post> copy = new ArrayList<>(list);
		copy.sort((a, b) -> Long.compare(b.updated, a.updated));
		return copy;
	}

	private JSONObject json(Post p, boolean withComments) throws JSONException {
		JSONObject o = new JSONObject().put("id", p.id).put("from", user(p.fromId)).put("type", p.type)
				.put("message", p.message).put("icon", url("/icons/" + p.type + ".png"))
				.put("created_time", time(p.created)).put("updated_time", time(p.updated))
				.put("actions", new JSONArray().put(new JSONObject().put("name", "Comment")).put(new JSONObject().put("name", "Like")));
		if (p.toId != null)
			o.put("to", new JSONObject().put("data", new JSONArray().put(user(p.toId))));
		if (p.link != null)
			o.put("link", p.link).put("picture", url(p.picture)).put("name", p.name).put("caption", p.caption).put("description", p.description);
		if (!p.likes.isEmpty())
			o.put("likes", new JSONObject().put("count", p.likes.size()));
		JSONObject comments = new JSONObject().put("count", p.comments.size());
		if (withComments) {
			JSONArray data = new JSONArray();
			for (Comment c : p.comments)
				data.put(new JSONObject().put("id", c.id).put("from", user(c.fromId)).put("message", c.message)
						.put("created_time", time(c.created)).put("likes", c.likes.size()).put("user_likes", c.likes.contains(ME)));
			comments.put("data", data);
		}
		return o.put("comments", comments);
	}

	private JSONObject user(String id) throws JSONException {
		return new JSONObject().put("id", id).put("name", users.get(id));
	}

	private Post post(String id) {
		for (Post p : posts)
			if (p.id.equals(id))
				return p;
		return null;
	}

	private Comment comment(String id) {
		for (Post p : posts)
			for (Comment c : p.comments)
				if (c.id.equals(id))
					return c;
		return null;
	}

	private static String time(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(ms));
	}

	private static Reply error(int status, String type, int code, String message) {
		try {
			return new Reply(status, new JSONObject().put("error",
					new JSONObject().put("message", message).put("type", type).put("code", code)).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Form or query text; a value that is not valid percent-encoding (the app's raw FQL) is kept as it is. */
	private static void decode(String text, Map<String, String> into) {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0)
				continue;
			String value = pair.substring(eq + 1);
			try {
				value = URLDecoder.decode(value, "UTF-8");
			} catch (Exception e) {
				// kept raw
			}
			into.put(pair.substring(0, eq), value);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A 48x48 PNG of one colour. */
	private static byte[] png(int argb) throws IOException {
		int size = 48;
		byte[] raw = new byte[size * (1 + size * 3)];
		for (int y = 0, i = 0; y < size; y++) {
			raw[i++] = 0;
			for (int x = 0; x < size; x++) {
				raw[i++] = (byte) (argb >> 16);
				raw[i++] = (byte) (argb >> 8);
				raw[i++] = (byte) argb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished())
			idat.write(buffer, 0, deflater.deflate(buffer));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", new byte[] { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		out.write(new byte[] { (byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length });
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		out.write(name);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		long c = crc.getValue();
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}
}
