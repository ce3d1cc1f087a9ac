/*
 * Stand-in for the EMM server, which is not part of this project. It answers each route that the
 * plug-in calls with JSON computed from the request, answers the start report with the JSON file
 * that the person trying it gives (by default: status ok, widget open, no new version), serves the
 * files of a folder (with byte ranges), and prints each request.
 *
 * By hand: java stubs/org/sytavik/emm/standin/EMMServerStandIn.java [port] [file folder] [start report file]
 */
package org.sytavik.emm.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMMServerStandIn {
	private static final String DEFAULT_START_REPORT =
			"{\"status\":\"ok\",\"widgetStatus\":\"001\",\"eraseData\":\"false\",\"pushMes\":\"0\"}";
	/** The routes that answer in the older flat shape. */
	private static final List<String> FLAT = List.of("ssoLogin", "bindUserRelation", "releaseUserRelation");
	/** The fields each form route needs. */
	private static final Map<String, String[]> REQUIRED = new HashMap<String, String[]>();
	static {
		REQUIRED.put("regist", new String[] { "loginName", "password" });
		REQUIRED.put("login", new String[] { "loginName", "password" });
		REQUIRED.put("ssoLogin", new String[] { "loginName" });
		REQUIRED.put("bindUserRelation", new String[] { "loginName" });
		REQUIRED.put("releaseUserRelation", new String[] { "loginName" });
		REQUIRED.put("changePassword", new String[] { "oldPassword", "newPassword" });
		REQUIRED.put("validateCode", new String[] { "mobile" });
		REQUIRED.put("validateBindCode", new String[] { "mobile", "code" });
		REQUIRED.put("boundOtherInfo", new String[0]);
		REQUIRED.put("logout", new String[] { "accessToken" });
	}

	/** Each request, as "METHOD path body". */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;
	private final File folder;
	private final File startReportFile;

	public EMMServerStandIn(int port, File folder, File startReportFile) throws IOException {
		this.folder = folder;
		this.startReportFile = startReportFile;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/emm/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
		File folder = new File(args.length > 1 ? args[1] : ".");
		new EMMServerStandIn(port, folder, args.length > 2 ? new File(args[2]) : null).start();
		System.out.println("EMM stand-in on http://127.0.0.1:" + port + "/emm/ serving " + folder);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = exchange.getRequestURI().getPath().substring("/emm/".length());
		String request = exchange.getRequestMethod() + " " + path + " " + body;
		System.out.println("EMM stand-in: " + request);
		requests.add(request);
		String[] parts = path.split("/", 2);
		String route = parts[0];
		String rest = parts.length > 1 ? parts[1] : "";
		if (route.equals("files")) {
			sendFile(exchange, new File(folder, rest));
		} else if (route.equals("verificationImage")) {
			sendFile(exchange, new File(folder, "verificationImage.jpg"));
		} else if (route.equals("queryCert")) {
			sendFile(exchange, new File(folder, rest + ".p12"));
		} else if (route.equals("startReport")) {
			sendJson(exchange, startReportFile != null && startReportFile.exists()
					? new String(Files.readAllBytes(startReportFile.toPath()), StandardCharsets.UTF_8)
					: DEFAULT_START_REPORT);
		} else if (route.equals("loginProperty")) {
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			info.put("appId", rest);
			info.put("loginType", "password");
			sendJson(exchange, answer("ok", info));
		} else if (REQUIRED.containsKey(route)) {
			sendJson(exchange, answerForm(route, parseForm(body)));
		} else {
			sendJson(exchange, answer("ok", ""));
		}
	}

	private static String answerForm(String route, Map<String, Object> form) {
		for (String name : REQUIRED.get(route)) {
			if (form.get(name) == null || form.get(name).toString().isEmpty()) {
				return answer("fail", name + " is required");
			}
		}
		if (route.equals("login") || route.equals("ssoLogin") || route.equals("bindUserRelation")) {
			form.put("accessToken", md5("accessToken:" + form.get("loginName")));
			form.remove("password");
		}
		if (!FLAT.contains(route)) {
			return answer("ok", form);
		}
		// the older flat answer: status beside the fields
		Map<String, Object> flat = new LinkedHashMap<String, Object>();
		flat.put("status", "ok");
		flat.putAll(form);
		return toJson(flat);
	}

	private static String answer(String status, Object info) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("status", status);
		json.put("info", info);
		return toJson(json);
	}

	private static Map<String, Object> parseForm(String body) {
		Map<String, Object> form = new LinkedHashMap<String, Object>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	@SuppressWarnings("unchecked")
	private static String toJson(Object value) {
		if (value instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append(toJson(entry.getKey())).append(':')
						.append(toJson(entry.getValue()));
			}
			return sb.append('}').toString();
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char c : value.toString().toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	private static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void sendJson(HttpExchange exchange, String json) throws IOException {
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	/** The file, or the byte range "bytes=N-" of it when one is asked for. */
	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		long length = file.length();
		long from = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			from = Long.parseLong(range.substring("bytes=".length(), range.indexOf('-')));
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
			exchange.sendResponseHeaders(206, length - from);
		} else {
			exchange.sendResponseHeaders(200, length);
		}
		try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = exchange.getResponseBody()) {
			in.skip(from);
			in.transferTo(out);
		}
	}
}
