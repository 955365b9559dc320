package com.jalvavex.arguido;

import static com.jalvavex.arguido.CityListTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NetHelperTest extends GuideTestBase {

	static NetHelper.AsyncTaskP<Void, Integer, Void> task() {
		return new NetHelper.AsyncTaskP<Void, Integer, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				return null;
			}
		};
	}

	static long count(String table, String where, String... args) {
		return DatabaseUtils.queryNumEntries(App.myDbHelper.getOpenedDb(), table, where, args);
	}

	@Test
	public void callsNoScreenMakes() throws Exception {
		assertEquals("[\"Kraków\",\"Gdańsk\"]", NetHelper.GetAllCities(task()).toString());
		importTrack("3");
		assertEquals("[\"Kraków\"]", NetHelper.GetAllCities(task()).toString());

		JSONArray p = NetHelper.GetNewsProviders("Kraków", task());
		assertEquals(1, p.length());
		assertEquals("Kawiarnia Pod Arkadami", p.getJSONObject(0).getString("name"));
		assertEquals(0, NetHelper.GetNewsProviders("Gdańsk", task()).length());
		// a city whose name has a space is asked for whole
		assertEquals(0, NetHelper.GetNewsProviders("Zielona Góra", task()).length());

		assertTrue(NetHelper.SyncCommPois("2000000000000", task()));
		assertEquals(0, count("POI", "sourceId = 107"));
		assertTrue(NetHelper.SyncCommPois("0", task()));
		assertEquals("Kawiarnia Pod Arkadami", DatabaseUtils.stringForQuery(App.myDbHelper.getOpenedDb(),
				"select name from POI where sourceId = 107", null));
		assertEquals(1, count("Coupon", "_id = 1"));
		assertEquals(1, count("PoiLocale", "locale = 'en' and name = 'Cafe Under the Arcades'"));
		assertEquals(2, count("POI_Params", "poiId = (select _id from POI where sourceId = 107)"));
		assertTrue(new java.io.File(App.context.getFilesDir(), "107/menu.html").exists());
	}

	/** Outside Polish a held guide is sent as held when its local _id has that locale. */
	@Test
	public void heldGuidesOutsidePolishByLocalId() throws Exception {
		importTrack("3");
		importTrack("1");
		assertEquals(1, count("Track", "sourceId = 1 and _id = 2"));
		assertEquals(0, NetHelper.GetTrackList("Gdansk", "AGM", task()).length());
		JSONObject cp = NetHelper.GetCitiesAndPartners(task());
		assertEquals(0, cp.getJSONArray("cities").length());
		assertEquals(1, cp.getJSONArray("partners").length());
	}

	/** A password with a space, a percent sign and a question mark reaches the server whole. */
	@Test
	public void loginWithSpecialCharacters() {
		assertEquals(0, NetHelper.Login("ewa", "100% tajne?"));
	}

	/** A point that comes without its categories fails the import and the sync that stop at it. */
	@Test
	public void pointWithoutCategoriesFailsImportAndSync() {
		assertFalse(NetHelper.ImportTrack("9", "AGM", task()));
		long tr = insert("Track", "name", "Auto", "description", "", "city", "Kraków", "owner", "AUTOMATOR", "time", 0);
		long p = insert("POI", "sourceId", 108, "name", "Stara");
		insert("POI_Track", "poiId", p, "trackId", tr, "description", "", "orderNumber", 0);
		assertFalse(NetHelper.SyncPois(String.valueOf(tr), task()));
	}
}
