// Stand-in for the book's content server, which can't be had here: a small working server on this
// machine, at the address of the app's string setting serverUrl. It answers the modules the app
// asks for (postCategory, postContent, billing) from the data file stubs/content.json, and serves
// the files under stubs/files, a range of bytes when asked for one. Its billing check stands in
// for the store's check of a purchase and refuses every purchase.
package com.meltalix.ebook.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentServer implements HttpHandler {
	static final File DATA = new File("stubs/content.json");
	static final File FILES = new File("stubs/files");

	final HttpServer server;
	final JSONArray posts;
	final int pageSize;

	/** Starts the server on this machine at the port of the address serverUrl. */
	public ContentServer(String serverUrl) throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8));
		posts = data.getJSONArray("posts");
		pageSize = data.getInt("pageSize");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(serverUrl).getPort()), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				sendFile(exchange, new File(FILES, new File(path).getName()));
				return;
			}
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			if (exchange.getRequestMethod().equals("POST"))
				params.putAll(parse(new String(readAll(exchange), StandardCharsets.UTF_8)));
			String files = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
			String module = String.valueOf(params.get("module"));
			JSONObject reply;
			if (module.equals("postCategory")) {
				reply = category(Integer.parseInt(params.get("postId")), Integer.parseInt(params.get("index")), files);
			} else if (module.equals("postContent")) {
				reply = content(Integer.parseInt(params.get("postId")), files);
			} else if (module.equals("billing")) {
				reply = new JSONObject().put("status", "0");
			} else {
				reply = null;
			}
			if (reply == null)
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			else
				send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The category id and its rows from index on, a page at a time; null when id is no category. */
	JSONObject category(int id, int index, String files) throws JSONException {
		JSONObject category = post(id);
		if (category == null || category.optInt("type") != 1)
			return null;
		JSONObject reply = new JSONObject().put("id", id).put("title", category.getString("title")).put("sort", category.optInt("sort"))
				.put("img", address(category.optString("img"), files)).put("date", category.optString("date"));
		int parentId = category.optInt("categoryId");
		reply.put("parentId", parentId);
		JSONObject parent = categoryOf(parentId);
		if (parent != null)
			reply.put("parentParent", parent.optInt("categoryId")).put("parentTitle", parent.getString("title")).put("parentSort", parent.optInt("sort"));
		JSONArray list = new JSONArray();
		int found = 0;
		for (int i = 0; i < posts.length() && list.length() < pageSize; i++) {
			JSONObject row = posts.getJSONObject(i);
			if (row.optInt("categoryId") == category.optInt("subtype") && found++ >= index)
				list.put(new JSONObject().put("id", row.getInt("id")).put("title", row.getString("title")).put("img", address(row.optString("img"), files))
						.put("type", row.optInt("type")).put("subtype", row.optInt("subtype")));
		}
		return reply.put("postList", list);
	}

	/** The post id with its category and files; null when there is no such post. */
	JSONObject content(int id, String files) throws JSONException {
		JSONObject post = post(id);
		if (post == null)
			return null;
		JSONObject category = categoryOf(post.optInt("categoryId"));
		JSONObject reply = new JSONObject().put("content", post.optString("content").replace("{files}", files))
				.put("img", address(post.optString("img"), files)).put("date", post.optString("date")).put("categoryId", post.optInt("categoryId"))
				.put("categoryTitle", category == null ? "" : category.getString("title")).put("categoryPos", category == null ? 0 : category.optInt("sort"))
				.put("catTemplate", 1).put("ato", "1").put("cacheContent", "1");
		JSONArray list = new JSONArray();
		JSONArray postFiles = post.optJSONArray("files");
		for (int i = 0; postFiles != null && i < postFiles.length(); i++) {
			JSONObject file = postFiles.getJSONObject(i);
			list.put(new JSONObject().put("title", file.getString("title")).put("id", file.getInt("id")).put("size", new File(FILES, file.getString("file")).length())
					.put("type", file.optInt("type")).put("fileIndex", file.optInt("fileIndex")).put("address", files + file.getString("file")));
		}
		reply.put("files", list);
		if (post.has("bill"))
			reply.put("bill", post.getJSONObject("bill"));
		return reply;
	}

	JSONObject post(int id) throws JSONException {
		for (int i = 0; i < posts.length(); i++)
			if (posts.getJSONObject(i).getInt("id") == id)
				return posts.getJSONObject(i);
		return null;
	}

	/** The category whose rows have categoryId, or null. */
	JSONObject categoryOf(int categoryId) throws JSONException {
		for (int i = 0; categoryId != 0 && i < posts.length(); i++) {
			JSONObject post = posts.getJSONObject(i);
			if (post.optInt("type") == 1 && post.optInt("subtype") == categoryId)
				return post;
		}
		return null;
	}

	static String address(String file, String files) {
		return file.equals("") ? "" : files + file;
	}

	static Map<String, String> parse(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	static byte[] readAll(HttpExchange exchange) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = exchange.getRequestBody().read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** Sends the file, or its bytes from the start of a "Range: bytes=N-" header on. */
	static void sendFile(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String range = exchange.getRequestHeaders().getFirst("Range");
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
		RandomAccessFile in = new RandomAccessFile(file, "r");
		byte[] body = new byte[(int) (in.length() - from)];
		in.seek(from);
		in.readFully(body);
		in.close();
		if (range != null)
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length() - 1) + "/" + file.length());
		send(exchange, range == null ? 200 : 206, "application/octet-stream", body);
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
