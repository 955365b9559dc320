// Stand-in for the app's guide server: answers, over HTTP on 127.0.0.1, every call that
// com.jalvavex.arguido.NetHelper makes (App.SERVICE_URI + "/" + call path), from the data in
// guide-seed.json (see GuideStore). Tests start it in their JVM with GuideServer.start(0).
package guideserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GuideServer {

	static final List<String> CALLS = Arrays.asList("Login", "GetIcon", "GetGuideCitiesAndPartnersLocalized",
			"GetGuideCities", "GetGuideCitiesLocalized", "GetGuideListLocalized", "GetUpdatesList", "GetTrackNew",
			"GetPartner", "SaveTrack", "SyncPoisNew", "SyncCommPoisNew", "GetComments", "PostComment",
			"GetPoiCatListLocalized", "GenerateGuideLocalized", "GetNearbyPoisLocalized", "GetNewsProviders",
			"GetNewsCategories", "GetNewsList", "GetTrackJuveGM", "GetTrackJuvePL", "RegisterGCM");

	private final HttpServer server;
	private final ExecutorService executor;
	private final GuideStore store;

	private GuideServer(int port) throws Exception {
		store = new GuideStore(GuideServer.class.getResourceAsStream("/guide-seed.json"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "guide-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on 127.0.0.1 at the port (0 for any free one). */
	public static GuideServer start(int port) {
		try {
			return new GuideServer(port);
		} catch (Exception e) {
			throw new IllegalStateException("guide server did not start", e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) {
		GuideServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Guide server on http://127.0.0.1:" + s.port());
	}

	/** Decodes %XX escapes (UTF-8) of a path segment; '+' stays '+'. */
	static String decode(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length()) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				byte[] u = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				b.write(u, 0, u.length);
			}
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String body;
		try {
			List<String> seg = new ArrayList<String>();
			for (String s : ex.getRequestURI().getRawPath().split("/"))
				if (!s.isEmpty())
					seg.add(decode(s));
			// Anything before the call's name belongs to the service address.
			int i = 0;
			while (i < seg.size() && !CALLS.contains(seg.get(i)))
				i++;
			if (i == seg.size()) {
				send(ex, 404, "");
				return;
			}
			String call = seg.get(i);
			List<String> arg = seg.subList(i + 1, seg.size());
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				bos.write(buf, 0, n);
			String req = new String(bos.toByteArray(), StandardCharsets.UTF_8).trim();
			Object answer = answer(call, arg, req);
			if (answer == null) {
				code = 404;
				body = "";
			} else {
				body = answer.toString();
			}
		} catch (SecurityException e) {
			code = 403;
			body = e.getMessage();
		} catch (Exception e) {
			code = 400;
			body = String.valueOf(e);
		}
		send(ex, code, body);
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		// An exact length, never chunked: NetHelper.positiveResponse reads getContentLength().
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}

	/** The answer to a call (toString() is sent), or null for 404 (nothing of that id). */
	private Object answer(String call, List<String> a, String req) throws Exception {
		switch (call) {
		case "Login":
			return store.login(a.get(0), a.size() > 1 ? a.get(1) : "");
		case "GetIcon": {
			byte[] icon = store.icon(a.get(0));
			return icon == null ? null : GuideStore.b64(icon);
		}
		case "GetGuideCitiesAndPartnersLocalized":
			return store.citiesAndPartners(new JSONObject(req));
		case "GetGuideCities":
			return store.allCities(new JSONArray(req));
		case "GetGuideCitiesLocalized":
			return store.automatorCities(new JSONObject(req));
		case "GetGuideListLocalized":
			return store.trackList(new JSONObject(req));
		case "GetUpdatesList":
			return store.updates(new JSONArray(req));
		case "GetTrackNew":
			return store.track(Long.parseLong(a.get(0)));
		case "GetPartner":
			return store.partner(Long.parseLong(a.get(0)));
		case "SaveTrack": {
			JSONArray ids = store.saveTrack(new JSONObject(req));
			if (ids == null)
				throw new SecurityException("not a user's own track");
			return ids;
		}
		case "SyncPoisNew":
			return store.syncPois(new JSONArray(req));
		case "SyncCommPoisNew":
			return store.commPois(a.isEmpty() ? "" : a.get(0));
		case "GetComments":
			return store.comments(Long.parseLong(a.get(0)));
		case "PostComment":
			return store.postComment(new JSONObject(req));
		case "GetPoiCatListLocalized":
			return store.poiCategories(a.get(0), a.size() > 1 ? a.get(1) : "");
		case "GenerateGuideLocalized":
			return store.generate(new JSONObject(req));
		case "GetNearbyPoisLocalized":
			return store.nearby(Double.parseDouble(a.get(1)), Double.parseDouble(a.get(2)),
					Double.parseDouble(a.get(3)), a.size() > 4 && a.get(4).equals("1"));
		case "GetNewsProviders":
			return store.newsProviders(a.isEmpty() ? "" : a.get(0));
		case "GetNewsCategories":
			return store.newsCategories(Long.parseLong(a.get(0)));
		case "GetNewsList":
			return store.news(Long.parseLong(a.get(0)), Long.parseLong(a.get(1)));
		case "GetTrackJuveGM":
			return store.specialTrack("GM" + a.get(0));
		case "GetTrackJuvePL":
			return store.specialTrack("PL");
		case "RegisterGCM":
			return store.registerGcm(new JSONObject(req));
		default:
			return null;
		}
	}
}
