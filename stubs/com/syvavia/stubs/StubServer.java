/*
 * Stand-in for the servers the app calls, on 127.0.0.1:80 and, over HTTPS with
 * the key that the build makes (target/stub.p12, javax.net.ssl.keyStore), on
 * 127.0.0.1:443 (stubs/hosts points their names here): the microblog API
 * (account/verify_credentials.json and statuses/upload.json, with HTTP Basic
 * auth against stubs/accounts.txt, taken over HTTPS only), the
 * collector that Communication.sentId reports to (/sentId), and the location
 * service (loc/json), answering from stubs/cell_towers.csv. Tests start it and
 * read what it kept.
 */
package com.syvavia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Serves one handler on plain HTTP at port 80 and on HTTPS at port 443 using the JVM's default SSL
 * context, and start() returns early once the port-80 server is set, so a second call changes
 * nothing. /loc/json and /sentId answer on either port, but Basic auth is checked only for HTTPS
 * exchanges, so any other path sent over plain HTTP gets 403. Each upload gets the next id,
 * starting at 1001, and is kept in statuses with every file part replaced by its byte count. A
 * location request is matched only on its first tower's four integer codes and gives "{}" when no
 * row matches. Any exception inside a handler becomes a 400 reply.
 */
public class StubServer {

	/** Posted statuses by id: their form fields, and "pic", the picture's size in bytes. */
	public static final Map<String, Map<String, String>> statuses = new ConcurrentHashMap<String, Map<String, String>>();
	/** Ids sent to the collector. */
	public static final List<String> sentIds = new CopyOnWriteArrayList<String>();

	private static final AtomicLong nextId = new AtomicLong(1000);
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static HttpServer server;
	private static Map<String, String[]> accounts;
	private static List<String[]> towers;

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		accounts = new HashMap<String, String[]>();
		for (String[] account : rows("stubs/accounts.txt", " ")) {
			accounts.put(account[0], account);
		}
		towers = rows("stubs/cell_towers.csv", ",");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", StubServer::dispatch);
		server.start();
		HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		tls.createContext("/", StubServer::dispatch);
		tls.start();
	}

	private static List<String[]> rows(String file, String separator) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(file))) {
			if (!line.startsWith("#") && !line.trim().isEmpty()) {
				rows.add(line.trim().split(separator));
			}
		}
		return rows;
	}

	private static void dispatch(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String path = ex.getRequestURI().getPath();
		String[] account = ex instanceof HttpsExchange ? account(ex) : null;
		try {
			if (path.equals("/loc/json")) {
				answer(ex, 200, locate(new JSONObject(new String(body, StandardCharsets.UTF_8))));
			} else if (path.equals("/sentId")) {
				sentIds.add(new String(body, StandardCharsets.UTF_8).replaceFirst("^id=", ""));
				answer(ex, 200, "{}");
			} else if (account == null) {
				answer(ex, 403, "{\"error_code\":40302,\"error\":\"40302:Error: auth faild!\",\"request\":"
						+ JSONObject.quote(path) + "}");
			} else if (path.equals("/account/verify_credentials.json")) {
				answer(ex, 200, "{\"name\":" + JSONObject.quote(account[0]) + ",\"screen_name\":"
						+ JSONObject.quote(account[2]) + "}");
			} else if (path.equals("/statuses/upload.json")) {
				Map<String, String> status = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
				String id = Long.toString(nextId.incrementAndGet());
				statuses.put(id, status);
				Map<String, String> answer = new LinkedHashMap<String, String>(status);
				answer.put("id", id);
				answer(ex, 200, new JSONObject(answer).toString());
			} else {
				answer(ex, 404, "{}");
			}
		} catch (Exception e) {
			answer(ex, 400, "{\"error\":" + JSONObject.quote(e.toString()) + "}");
		}
	}

	/** The account that the request's Basic auth names, or null. */
	private static String[] account(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ")) {
			return null;
		}
		String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		String[] account = accounts.get(pair[0]);
		return account != null && pair.length == 2 && account[1].equals(pair[1]) ? account : null;
	}

	private static Map<String, String> multipart(String contentType, byte[] body) {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			Matcher name = NAME.matcher(part);
			if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
				continue;
			}
			byte[] content = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			boolean file = part.substring(0, headerEnd).contains("filename=");
			fields.put(name.group(1), file ? Integer.toString(content.length) : new String(content, StandardCharsets.UTF_8));
		}
		return fields;
	}

	/** The location of the request's first cell tower, or no location for a tower it does not hold. */
	private static String locate(JSONObject request) throws Exception {
		JSONObject tower = request.getJSONArray("cell_towers").getJSONObject(0);
		String[] key = { "mobile_country_code", "mobile_network_code", "location_area_code", "cell_id" };
		for (String[] row : towers) {
			boolean same = true;
			for (int i = 0; i < key.length; i++) {
				same &= Integer.parseInt(row[i]) == tower.getInt(key[i]);
			}
			if (same) {
				return "{\"location\":{\"latitude\":" + row[4] + ",\"longitude\":" + row[5] + ",\"accuracy\":" + row[6] + "}}";
			}
		}
		return "{}";
	}

	private static void answer(HttpExchange ex, int code, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
