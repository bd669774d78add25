// Stands in for the dating site's server, which can't be had here: a small working replacement that
// answers the site's mobile API (SITE_URL = IMAGE_URL + "mobile/") and serves the
// member files under IMAGE_URL, on the loopback address only, with its data in memory from seed.json.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The site replacement. Tests start it with {@code start(0)} (a free port); on its own it runs with
 * {@code mvn -q compile exec:java -Dexec.mainClass=server.SiteServer -Dport=8080}.
 */
public class SiteServer {

	private final HttpServer http;
	private final ExecutorService workers;
	private final Site site;

	private SiteServer(HttpServer http, ExecutorService workers, Site site) {
		this.http = http;
		this.workers = workers;
		this.site = site;
	}

	/** Starts a site with a fresh copy of the seed on 127.0.0.1 at the port (0 = a free one). */
	public static SiteServer start(int port) throws IOException {
		Site site = Site.load();
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ExecutorService workers = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "site-server");
			t.setDaemon(true);
			return t;
		});
		SiteServer server = new SiteServer(http, workers, site);
		http.createContext("/", server::handle);
		http.setExecutor(workers);
		http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The push id that the member registered with Push_Reg, or null. */
	public String pushId(String profileId) {
		synchronized (site) {
			return site.pushId(profileId);
		}
	}

	public void stop() {
		http.stop(0);
		workers.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		SiteServer server = start(Integer.getInteger("port", 8080));
		System.out.println("Site replacement running. Use as MainActivity.IMAGE_URL: http://"
				+ InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort() + "/");
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			List<String> path = new ArrayList<>();
			for (String seg : ex.getRequestURI().getRawPath().split("/"))
				if (!seg.isEmpty())
					path.add(decode(seg));
			int api = path.indexOf("mobile"), files = path.indexOf("userfiles");
			if (api >= 0 && api + 1 < path.size()) {
				Map<String, String> params = new HashMap<>();
				Map<String, Site.Upload> uploads = new HashMap<>();
				form(ex.getRequestURI().getRawQuery(), params);
				byte[] body = ex.getRequestBody().readAllBytes();
				String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
				Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
				if (type.startsWith("multipart/form-data") && boundary.find())
					multipart(body, boundary.group(1), params, uploads);
				else if (body.length > 0)
					form(new String(body, StandardCharsets.UTF_8), params);
				Object answer;
				synchronized (site) {
					answer = site.call(path.get(api + 1), params, uploads);
				}
				if (answer instanceof Site.Refused r)
					send(ex, r.status(), "text/plain; charset=utf-8", r.text().getBytes(StandardCharsets.UTF_8));
				else if (answer == null)
					send(ex, 404, "text/plain", ("No endpoint " + path.get(api + 1)).getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
			} else if (path.isEmpty() || path.equals(List.of("mobile"))) {
				String home;
				synchronized (site) {
					home = site.home();
				}
				send(ex, 200, "text/html; charset=utf-8", ("<html><body>" + home + "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else {
				byte[] file = null;
				if (files >= 0)
					synchronized (site) {
						file = site.file(String.join("/", path.subList(files, path.size())));
					}
				if (file == null)
					send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, path.get(path.size() - 1).endsWith(".png") ? "image/png" : "image/jpeg", file);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", "Server error".getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** Adds the pairs of a query string or a urlencoded body. */
	private static void form(String text, Map<String, String> params) {
		if (text == null)
			return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			else if (!pair.isEmpty())
				params.put(decode(pair), "");
		}
	}

	/** Splits a multipart/form-data body into text parameters and file parts. */
	private static void multipart(byte[] body, String boundary, Map<String, String> params, Map<String, Site.Upload> uploads) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length + 2;
			int next = indexOf(body, delimiter, start);
			int head = indexOf(body, blank, start);
			if (next < 0 || head < 0 || head > next)
				return;
			String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, head + blank.length, Math.max(head + blank.length, next - 2));
			String name = attribute(headers, "name"), filename = attribute(headers, "filename");
			if (name != null && filename != null)
				uploads.put(name, new Site.Upload(filename, data));
			else if (name != null)
				params.put(name, new String(data, StandardCharsets.UTF_8));
			at = next;
		}
	}

	private static String attribute(String headers, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] in, byte[] what, int from) {
		outer: for (int i = Math.max(0, from); i <= in.length - what.length; i++) {
			for (int k = 0; k < what.length; k++)
				if (in[i + k] != what[k])
					continue outer;
			return i;
		}
		return -1;
	}
}
