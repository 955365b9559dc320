// Stand-in for the app's guide server: its data (loaded from guide-seed.json) and the work behind
// each call that NetHelper makes. GuideServer puts it on HTTP.
package guideserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GuideStore {

	static final String BASE = "pl";

	final JSONObject seed;
	final Map<Long, JSONObject> tracks = new TreeMap<Long, JSONObject>();
	final Map<Long, JSONObject> pois = new TreeMap<Long, JSONObject>();
	final Map<Long, JSONObject> partners = new TreeMap<Long, JSONObject>();
	final Map<Long, JSONObject> coupons = new HashMap<Long, JSONObject>();
	final List<JSONObject> comments = new ArrayList<JSONObject>();
	final Map<String, String> users = new HashMap<String, String>();
	final Map<String, byte[]> icons = new HashMap<String, byte[]>();
	final Set<String> gcmIds = new LinkedHashSet<String>();
	long nextTrack, nextPoi, nextComment;

	GuideStore(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1)
			bos.write(buf, 0, n);
		in.close();
		seed = new JSONObject(new String(bos.toByteArray(), StandardCharsets.UTF_8));
		long updated = seed.getLong("updated");

		JSONObject ic = seed.getJSONObject("icons");
		for (Iterator<String> it = ic.keys(); it.hasNext();) {
			String name = it.next();
			icons.put(name, Png.square(24, Integer.parseInt(ic.getString(name), 16)));
		}
		JSONArray a = seed.getJSONArray("users");
		for (int i = 0; i < a.length(); i++)
			users.put(a.getJSONObject(i).getString("login"), a.getJSONObject(i).getString("pass"));
		a = seed.getJSONArray("partners");
		for (int i = 0; i < a.length(); i++)
			partners.put(a.getJSONObject(i).getLong("id"), a.getJSONObject(i));
		a = seed.getJSONArray("coupons");
		for (int i = 0; i < a.length(); i++)
			coupons.put(a.getJSONObject(i).getLong("id"), a.getJSONObject(i));
		a = seed.getJSONArray("pois");
		for (int i = 0; i < a.length(); i++) {
			JSONObject p = a.getJSONObject(i);
			if (!p.has("updated"))
				p.put("updated", updated);
			pois.put(p.getLong("id"), p);
			nextPoi = Math.max(nextPoi, p.getLong("id") + 1);
		}
		a = seed.getJSONArray("tracks");
		for (int i = 0; i < a.length(); i++) {
			JSONObject t = a.getJSONObject(i);
			if (!t.has("updated"))
				t.put("updated", updated);
			tracks.put(t.getLong("id"), t);
			nextTrack = Math.max(nextTrack, t.getLong("id") + 1);
			// A point belongs to the owner, city and partner of the first track that holds it.
			JSONArray tp = t.getJSONArray("pois");
			for (int j = 0; j < tp.length(); j++) {
				JSONObject p = pois.get(tp.getLong(j));
				if (!p.has("owner")) {
					p.put("owner", t.getString("owner"));
					p.put("city", t.getString("city"));
					p.put("partnerId", t.optString("partnerId", ""));
				}
			}
		}
		a = seed.getJSONArray("comments");
		for (int i = 0; i < a.length(); i++) {
			comments.add(a.getJSONObject(i));
			nextComment = Math.max(nextComment, a.getJSONObject(i).getLong("id") + 1);
		}
	}

	// ---- helpers ----

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String b64(byte[] b) {
		return b == null ? "" : Base64.getEncoder().encodeToString(b);
	}

	static boolean published(JSONObject o) {
		String owner = o.optString("owner");
		return owner.equals("AGM") || owner.equals("PARTNER");
	}

	static Set<Long> ids(JSONArray a) {
		Set<Long> s = new HashSet<Long>();
		if (a != null)
			for (int i = 0; i < a.length(); i++)
				s.add(a.optLong(i));
		return s;
	}

	/** A localized text of o: its locales entry for the locale, or the Polish base. */
	static String loc(JSONObject o, String locale, String key, String baseKey) {
		JSONObject l = o.optJSONObject("locales");
		if (!BASE.equals(locale) && l != null && l.optJSONObject(locale) != null && l.optJSONObject(locale).has(key))
			return l.optJSONObject(locale).optString(key);
		return o.optString(baseKey);
	}

	/** Guides (AGM and partner ones) exist in Polish and in the locales they carry; other tracks in any locale. */
	static boolean inLocale(JSONObject t, String locale) {
		if (BASE.equals(locale) || !published(t))
			return true;
		JSONObject l = t.optJSONObject("locales");
		return l != null && l.has(locale);
	}

	JSONObject city(String name) {
		JSONArray a = seed.optJSONArray("cities");
		for (int i = 0; i < a.length(); i++) {
			JSONObject c = a.optJSONObject(i);
			if (c.optString("name").equalsIgnoreCase(name))
				return c;
			JSONObject l = c.optJSONObject("locales");
			for (Iterator<String> it = l.keys(); it.hasNext();)
				if (l.optString(it.next()).equalsIgnoreCase(name))
					return c;
		}
		return null;
	}

	/** The Polish name of a city given in any locale. */
	String cityBase(String name) {
		JSONObject c = city(name);
		return c == null ? name : c.optString("name");
	}

	String cityIn(String base, String locale) {
		JSONObject c = city(base);
		if (c == null || BASE.equals(locale))
			return base;
		return c.optJSONObject("locales").optString(locale, base);
	}

	String catName(int id, String locale) throws JSONException {
		JSONArray a = seed.getJSONArray("categories");
		for (int i = 0; i < a.length(); i++) {
			JSONObject c = a.optJSONObject(i);
			if (c.optInt("id") == id)
				return BASE.equals(locale) ? c.optString("name") : c.optJSONObject("locales").optString(locale, c.optString("name"));
		}
		return String.valueOf(id);
	}

	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	static double distance(JSONObject p, JSONObject q) {
		return distance(p.optDouble("lat"), p.optDouble("lng"), q.optDouble("lat"), q.optDouble("lng"));
	}

	static boolean hasParam(JSONObject p, Set<Long> cats) {
		JSONArray a = p.optJSONArray("params");
		for (int i = 0; i < a.length(); i++)
			if (cats.contains(a.optLong(i)))
				return true;
		return false;
	}

	/** The zip of a point's HTML pages plus index.txt ("page.html<TAB>Title" lines), or null. */
	static byte[] template(JSONObject p) throws Exception {
		JSONArray pages = p.optJSONArray("pages");
		if (pages == null || pages.length() == 0)
			return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		StringBuilder index = new StringBuilder();
		for (int i = 0; i < pages.length(); i++) {
			JSONArray pg = pages.getJSONArray(i);
			index.append(pg.getString(0)).append('\t').append(pg.getString(1)).append('\n');
			zos.putNextEntry(new ZipEntry(pg.getString(0)));
			zos.write(("<html><head><meta charset=\"utf-8\"><title>" + pg.getString(1) + "</title></head><body>"
					+ pg.getString(2) + "</body></html>").getBytes(StandardCharsets.UTF_8));
			zos.closeEntry();
		}
		zos.putNextEntry(new ZipEntry("index.txt"));
		zos.write(index.toString().getBytes(StandardCharsets.UTF_8));
		zos.closeEntry();
		zos.close();
		return bos.toByteArray();
	}

	// ---- answers' shapes ----

	JSONArray commentsOf(long poiId) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject c : comments)
			if (c.getLong("poi") == poiId) {
				JSONObject o = new JSONObject();
				o.put("id", c.getLong("id"));
				o.put("username", c.getString("username"));
				o.put("date", c.getString("date"));
				o.put("text", c.getString("text"));
				a.put(o);
			}
		return a;
	}

	JSONObject poiOut(JSONObject p) throws Exception {
		JSONObject o = new JSONObject();
		long id = p.getLong("id");
		o.put("id", id);
		o.put("name", p.getString("name"));
		o.put("desc", p.optString("desc"));
		o.put("latitude", p.getDouble("lat"));
		o.put("longitude", p.getDouble("lng"));
		o.put("altitude", p.optDouble("alt", 0));
		o.put("price", p.optDouble("price", 0));
		String icon = p.optString("icon");
		o.put("icon", icons.containsKey(icon) ? icon : "");
		o.put("iconData", b64(icons.get(icon)));
		JSONObject coupon = coupons.get(p.optLong("coupon", -1));
		o.put("couponId", coupon == null ? "-1" : coupon.getString("id"));
		if (coupon != null) {
			JSONObject cd = new JSONObject();
			cd.put("image", b64(icons.get(coupon.optString("image"))));
			cd.put("text", coupon.getString("text"));
			o.put("couponData", cd);
		}
		o.put("template", b64(template(p)));
		o.put("mainTemplate", p.optString("main"));
		o.put("expirationDate", p.optString("expires"));
		o.put("video", p.optString("video"));
		o.put("comments", commentsOf(id));
		JSONArray locales = new JSONArray();
		JSONObject l = p.optJSONObject("locales");
		if (l != null)
			for (Iterator<String> it = l.keys(); it.hasNext();) {
				String locale = it.next();
				JSONObject pl = l.getJSONObject(locale);
				JSONObject lo = new JSONObject();
				lo.put("Locale", locale);
				lo.put("Name", pl.optString("name", p.getString("name")));
				lo.put("Desc", pl.optString("main", p.optString("main")));
				lo.put("Shortdesc", pl.optString("desc", p.optString("desc")));
				lo.put("City", cityIn(p.optString("city"), locale));
				locales.put(lo);
			}
		o.put("locales", locales);
		o.put("params", p.optJSONArray("params"));
		return o;
	}

	JSONObject trackOut(JSONObject t) throws Exception {
		JSONObject o = new JSONObject();
		o.put("id", t.getLong("id"));
		o.put("name", t.getString("name"));
		o.put("desc", t.optString("desc"));
		o.put("city", t.optString("city"));
		o.put("length", t.optDouble("length", 0));
		o.put("time", t.optInt("time"));
		o.put("ordered", String.valueOf(t.optBoolean("ordered")));
		o.put("owner", t.getString("owner"));
		String icon = t.optString("icon");
		o.put("icon", icons.containsKey(icon) ? icon : "");
		o.put("iconData", b64(icons.get(icon)));
		o.put("partnerId", t.optString("partnerId", ""));
		o.put("lastUpdate", t.getLong("updated"));
		JSONArray locales = new JSONArray();
		JSONObject l = t.optJSONObject("locales");
		if (l != null)
			for (Iterator<String> it = l.keys(); it.hasNext();) {
				String locale = it.next();
				JSONObject lo = new JSONObject();
				lo.put("locale", locale);
				lo.put("name", loc(t, locale, "name", "name"));
				lo.put("desc", loc(t, locale, "desc", "desc"));
				lo.put("city", cityIn(t.optString("city"), locale));
				locales.put(lo);
			}
		o.put("locales", locales);
		JSONArray ps = new JSONArray();
		JSONArray tp = t.getJSONArray("pois");
		for (int i = 0; i < tp.length(); i++)
			if (pois.containsKey(tp.getLong(i)))
				ps.put(poiOut(pois.get(tp.getLong(i))));
		o.put("pois", ps);
		return o;
	}

	// ---- calls ----

	synchronized boolean login(String login, String pass) {
		return users.containsKey(login) && users.get(login).equals(pass);
	}

	synchronized byte[] icon(String name) {
		return icons.get(name);
	}

	/** Cities with AGM guides in the locale that the client does not hold yet, each once. */
	Set<String> cities(String locale, Set<Long> held) {
		Set<String> s = new LinkedHashSet<String>();
		for (JSONObject t : tracks.values())
			if (t.optString("owner").equals("AGM") && !held.contains(t.optLong("id")) && inLocale(t, locale))
				s.add(cityIn(t.optString("city"), locale));
		return s;
	}

	synchronized JSONObject citiesAndPartners(JSONObject req) throws JSONException {
		String locale = req.optString("locale", BASE);
		Set<Long> held = ids(req.optJSONArray("l"));
		Set<String> ps = new LinkedHashSet<String>();
		for (JSONObject t : tracks.values())
			if (t.optString("owner").equals("PARTNER") && !held.contains(t.optLong("id")) && inLocale(t, locale)
					&& partners.containsKey(t.optLong("partnerId")))
				ps.add(partners.get(t.optLong("partnerId")).getString("name"));
		JSONObject o = new JSONObject();
		o.put("cities", new JSONArray(cities(locale, held)));
		o.put("partners", new JSONArray(ps));
		return o;
	}

	synchronized JSONArray allCities(JSONArray held) {
		return new JSONArray(cities(BASE, ids(held)));
	}

	synchronized JSONArray automatorCities(JSONObject req) {
		return new JSONArray(cities(req.optString("locale", BASE), ids(req.optJSONArray("l"))));
	}

	/** Tracks of the owner (AGM, PARTNER or a user's login) in the city (a partner's name for PARTNER), not held yet. */
	synchronized JSONArray trackList(JSONObject req) throws JSONException {
		String locale = req.optString("locale", BASE);
		JSONObject gl = req.getJSONObject("gl");
		String owner = gl.optString("owner");
		String city = gl.optString("city");
		Set<Long> held = ids(gl.optJSONArray("owned"));
		JSONArray a = new JSONArray();
		for (JSONObject t : tracks.values()) {
			if (!t.optString("owner").equals(owner) || held.contains(t.optLong("id")) || !inLocale(t, locale))
				continue;
			JSONObject partner = partners.get(t.optLong("partnerId", -1));
			if (!city.isEmpty() && !cityBase(city).equals(t.optString("city"))
					&& !(partner != null && partner.getString("name").equals(city)))
				continue;
			JSONObject o = new JSONObject();
			o.put("id", t.getLong("id"));
			o.put("name", loc(t, locale, "name", "name"));
			o.put("desc", loc(t, locale, "desc", "desc"));
			o.put("city", cityIn(t.optString("city"), locale));
			o.put("icon", icons.containsKey(t.optString("icon")) ? t.optString("icon") : "");
			o.put("lastUpdate", t.getLong("updated"));
			a.put(o);
		}
		return a;
	}

	/** Ids of the held tracks changed on the server after the client's lastUpdate (millis). */
	synchronized JSONArray updates(JSONArray held) throws JSONException {
		JSONArray a = new JSONArray();
		for (int i = 0; i < held.length(); i++) {
			JSONObject kv = held.getJSONObject(i);
			JSONObject t = tracks.get(kv.optLong("key"));
			long since;
			try {
				since = Long.parseLong(kv.optString("value").trim());
			} catch (NumberFormatException e) {
				since = 0;
			}
			if (t != null && t.getLong("updated") > since)
				a.put(t.getLong("id"));
		}
		return a;
	}

	synchronized JSONObject track(long id) throws Exception {
		JSONObject t = tracks.get(id);
		return t == null ? null : trackOut(t);
	}

	synchronized JSONObject specialTrack(String special) throws Exception {
		for (JSONObject t : tracks.values())
			if (special.equals(t.optString("special")))
				return trackOut(t);
		return null;
	}

	synchronized JSONObject partner(long id) throws JSONException {
		JSONObject p = partners.get(id);
		if (p == null)
			return null;
		JSONObject o = new JSONObject();
		o.put("icon", b64(icons.get(p.optString("icon"))));
		o.put("name", p.getString("name"));
		o.put("city", p.getString("city"));
		o.put("desc", p.optString("desc"));
		return o;
	}

	/**
	 * Stores an uploaded track of a known user: new ones (id < 0) and new points (id < 0) get
	 * server ids. Answers [{key: local id, value: server id}], the track's first when it was new.
	 * Null when refused (no such user, or someone else's track).
	 */
	synchronized JSONArray saveTrack(JSONObject tr) throws Exception {
		String owner = tr.optString("owner");
		if (!users.containsKey(owner))
			return null;
		long id = tr.getLong("id");
		JSONObject t = tracks.get(id);
		if (id >= 0 && (t == null || !t.optString("owner").equals(owner)))
			return null;
		JSONArray answer = new JSONArray();
		if (t == null) {
			t = new JSONObject();
			t.put("id", nextTrack++);
			t.put("owner", owner);
			answer.put(new JSONObject().put("key", -id).put("value", t.getLong("id")));
			tracks.put(t.getLong("id"), t);
		}
		t.put("name", tr.optString("name"));
		t.put("desc", tr.optString("desc"));
		t.put("city", tr.optString("city"));
		t.put("length", tr.optDouble("length", 0));
		t.put("time", tr.optInt("time"));
		t.put("ordered", tr.optBoolean("ordered"));
		t.put("icon", storeIcon("t" + t.getLong("id") + ".jpg", tr.optString("icon")));
		t.put("updated", System.currentTimeMillis());

		Map<Long, Long> newIds = new HashMap<Long, Long>();
		JSONArray ps = tr.optJSONArray("pois");
		for (int i = 0; ps != null && i < ps.length(); i++) {
			JSONObject q = ps.getJSONObject(i);
			long pid = q.getLong("id");
			JSONObject p = pois.get(pid);
			if (pid < 0) {
				p = new JSONObject();
				p.put("id", nextPoi++);
				p.put("owner", owner);
				pois.put(p.getLong("id"), p);
				newIds.put(pid, p.getLong("id"));
				answer.put(new JSONObject().put("key", -pid).put("value", p.getLong("id")));
			} else if (p == null || !p.optString("owner").equals(owner)) {
				continue;
			}
			p.put("name", q.optString("name"));
			p.put("desc", q.optString("desc"));
			p.put("lat", q.optDouble("latitude"));
			p.put("lng", q.optDouble("longitude"));
			p.put("alt", q.optDouble("altitude", 0));
			p.put("price", q.optDouble("price", 0));
			p.put("main", q.optString("mainTemplate"));
			p.put("expires", q.optString("expirationDate"));
			p.put("params", q.optJSONArray("params") == null ? new JSONArray() : q.optJSONArray("params"));
			p.put("city", t.optString("city"));
			p.put("icon", storeIcon("p" + p.getLong("id") + ".jpg", q.optString("icon")));
			p.put("updated", System.currentTimeMillis());
		}
		// The points in the order of poiTrack, with new points under their server ids.
		TreeMap<Integer, Long> order = new TreeMap<Integer, Long>();
		JSONArray pt = tr.optJSONArray("poiTrack");
		for (int i = 0; pt != null && i < pt.length(); i++) {
			long pid = pt.getJSONObject(i).getLong("poiId");
			if (newIds.containsKey(pid))
				pid = newIds.get(pid);
			if (pois.containsKey(pid))
				order.put(pt.getJSONObject(i).optInt("orderNr", i) * 10000 + i, pid);
		}
		t.put("pois", new JSONArray(order.values()));
		return answer;
	}

	String storeIcon(String name, String base64) {
		if (base64 == null || base64.trim().isEmpty())
			return "";
		try {
			icons.put(name, Base64.getMimeDecoder().decode(base64));
			return name;
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	synchronized JSONArray syncPois(JSONArray ids) throws Exception {
		JSONArray a = new JSONArray();
		for (int i = 0; i < ids.length(); i++)
			if (pois.containsKey(ids.optLong(i)))
				a.put(poiOut(pois.get(ids.optLong(i))));
		return a;
	}

	/** Partners' points changed after upd (millis). */
	synchronized JSONArray commPois(String upd) throws Exception {
		long since;
		try {
			since = Long.parseLong(upd.trim());
		} catch (NumberFormatException e) {
			since = 0;
		}
		JSONArray a = new JSONArray();
		for (JSONObject p : pois.values())
			if (p.optString("owner").equals("PARTNER") && p.getLong("updated") > since)
				a.put(poiOut(p));
		return a;
	}

	synchronized JSONArray comments(long poiId) throws JSONException {
		return commentsOf(poiId);
	}

	/** Stores a comment of a known user on a known point; -1 when refused. */
	synchronized long postComment(JSONObject req) throws JSONException {
		JSONObject c = req.optJSONObject("c");
		if (c == null)
			return -1;
		String text = c.optString("text").trim();
		String user = c.optString("username");
		if (!pois.containsKey(c.optLong("id", -1)) || text.isEmpty() || !users.containsKey(user))
			return -1;
		JSONObject o = new JSONObject();
		o.put("id", nextComment++);
		o.put("poi", c.getLong("id"));
		o.put("username", user);
		o.put("date", now());
		o.put("text", text);
		comments.add(o);
		return o.getLong("id");
	}

	/** The categories of the city's published points, localized. */
	synchronized JSONArray poiCategories(String locale, String city) throws JSONException {
		String base = cityBase(city);
		Set<Integer> cats = new java.util.TreeSet<Integer>();
		for (JSONObject p : pois.values())
			if (published(p) && base.equals(p.optString("city")))
				for (int i = 0; i < p.getJSONArray("params").length(); i++)
					cats.add(p.getJSONArray("params").getInt(i));
		JSONArray a = new JSONArray();
		for (int id : cats)
			a.put(new JSONObject().put("id", id).put("name", catName(id, locale)));
		return a;
	}

	/**
	 * Builds a walk (owner "TMP", id -1: it is not kept) from the city's published points of the
	 * chosen categories (all when none is chosen), free ones only unless paid is 1: from each
	 * start it goes on to the nearest point no farther than poiDist km, while the whole stays
	 * within length km and poiNumber points; the start giving the most points (then the shortest
	 * walk) wins.
	 */
	synchronized JSONObject generate(JSONObject req) throws Exception {
		String locale = req.optString("locale", BASE);
		JSONObject a = req.getJSONObject("a");
		String city = a.optString("city");
		String base = cityBase(city);
		Set<Long> cats = ids(a.optJSONArray("categories"));
		boolean paid = a.optInt("paid") == 1;
		int max = a.optInt("poiNumber") > 0 ? a.optInt("poiNumber") : Integer.MAX_VALUE;
		double maxStep = a.optInt("poiDist") > 0 ? a.optInt("poiDist") * 1000.0 : Double.MAX_VALUE;
		double maxLen = a.optInt("length") > 0 ? a.optInt("length") * 1000.0 : Double.MAX_VALUE;

		List<JSONObject> cand = new ArrayList<JSONObject>();
		for (JSONObject p : pois.values())
			if (published(p) && base.equals(p.optString("city")) && (cats.isEmpty() || hasParam(p, cats))
					&& (paid || p.optDouble("price", 0) <= 0))
				cand.add(p);

		List<JSONObject> best = new ArrayList<JSONObject>();
		double bestLen = 0;
		for (JSONObject start : cand) {
			List<JSONObject> route = new ArrayList<JSONObject>();
			route.add(start);
			double len = 0;
			while (route.size() < max) {
				JSONObject cur = route.get(route.size() - 1), next = null;
				double nd = 0;
				for (JSONObject p : cand) {
					double d = distance(cur, p);
					if (!route.contains(p) && d <= maxStep && len + d <= maxLen && (next == null || d < nd)) {
						next = p;
						nd = d;
					}
				}
				if (next == null)
					break;
				route.add(next);
				len += nd;
			}
			if (route.size() > best.size() || (route.size() == best.size() && len < bestLen)) {
				best = route;
				bestLen = len;
			}
		}

		StringBuilder catNames = new StringBuilder();
		for (long c : new java.util.TreeSet<Long>(cats))
			catNames.append(catNames.length() > 0 ? ", " : "").append(catName((int) c, locale));
		boolean pl = BASE.equals(locale);
		JSONObject o = new JSONObject();
		o.put("id", -1);
		o.put("name", (pl ? "Trasa z automatu: " : "Automatic route: ") + cityIn(base, locale));
		o.put("desc", catNames.length() == 0 ? (pl ? "Wszystkie kategorie" : "All categories") : catNames.toString());
		o.put("city", cityIn(base, locale));
		o.put("length", Math.round(bestLen / 10.0) / 100.0);
		o.put("time", Math.round(bestLen / 4000.0 * 60) + 15 * best.size());
		o.put("ordered", "true");
		o.put("owner", "TMP");
		o.put("icon", "");
		o.put("iconData", "");
		o.put("partnerId", "");
		o.put("locales", new JSONArray());
		JSONArray ps = new JSONArray();
		for (JSONObject p : best)
			ps.put(poiOut(p));
		o.put("pois", ps);
		return o;
	}

	/** Tourist points (and partners' points when partners) within metres of the position, nearest first. */
	synchronized JSONArray nearby(double lat, double lng, double metres, boolean withPartners) throws Exception {
		TreeMap<Double, JSONObject> found = new TreeMap<Double, JSONObject>();
		for (JSONObject p : pois.values()) {
			String owner = p.optString("owner");
			if (!(owner.equals("AGM") || (withPartners && owner.equals("PARTNER"))))
				continue;
			double d = distance(lat, lng, p.getDouble("lat"), p.getDouble("lng"));
			if (d <= metres)
				found.put(d + p.getLong("id") * 1e-9, p);
		}
		JSONArray a = new JSONArray();
		for (JSONObject p : found.values())
			a.put(poiOut(p));
		return a;
	}

	/** Partners of the city (given in any locale). */
	synchronized JSONArray newsProviders(String city) throws JSONException {
		String base = cityBase(city);
		JSONArray a = new JSONArray();
		for (JSONObject p : partners.values())
			if (p.getString("city").equals(base))
				a.put(new JSONObject().put("id", p.getLong("id")).put("name", p.getString("name"))
						.put("city", p.getString("city")).put("desc", p.optString("desc"))
						.put("icon", b64(icons.get(p.optString("icon")))));
		return a;
	}

	synchronized JSONArray newsCategories(long partnerId) throws JSONException {
		JSONArray a = new JSONArray();
		JSONArray cs = seed.getJSONArray("newsCategories");
		for (int i = 0; i < cs.length(); i++) {
			JSONObject c = cs.getJSONObject(i);
			if (c.getLong("partnerId") == partnerId)
				a.put(new JSONObject().put("id", c.getLong("id")).put("name", c.getString("name"))
						.put("icon", b64(icons.get(c.optString("icon")))).put("color", c.optString("color")));
		}
		return a;
	}

	/** News of the partner's category, newest first, separators placed by their dates. */
	synchronized JSONArray news(long partnerId, long catId) throws JSONException {
		Set<Long> cats = new HashSet<Long>();
		JSONArray cs = seed.getJSONArray("newsCategories");
		for (int i = 0; i < cs.length(); i++)
			if (cs.getJSONObject(i).getLong("partnerId") == partnerId)
				cats.add(cs.getJSONObject(i).getLong("id"));
		TreeMap<String, JSONObject> sorted = new TreeMap<String, JSONObject>(java.util.Collections.reverseOrder());
		JSONArray ns = seed.getJSONArray("news");
		for (int i = 0; i < ns.length(); i++) {
			JSONObject n = ns.getJSONObject(i);
			if (n.getLong("catId") != catId || !cats.contains(catId))
				continue;
			JSONObject o = new JSONObject();
			o.put("id", n.getLong("id"));
			o.put("name", n.getString("name"));
			o.put("desc", n.optString("desc"));
			o.put("icon", b64(icons.get(n.optString("icon"))));
			o.put("content", n.optString("content"));
			o.put("date", n.optString("date"));
			o.put("separator", n.optInt("separator"));
			o.put("color", n.optString("color"));
			sorted.put(n.optString("date") + "#" + n.getLong("id"), o);
		}
		return new JSONArray(sorted.values());
	}

	synchronized boolean registerGcm(JSONObject req) {
		String rid = req.optString("rid").trim();
		if (rid.isEmpty())
			return false;
		gcmIds.add(rid);
		return true;
	}
}
