/*
 * Tests the nearby screens. NearbyCategoriesActivity picks categories, a distance step and online
 * or offline mode, and NearbyActivity lists the points found from those extras. The static helpers
 * double as shared tools: GuideTest, MapTest and PartnerNewsTest import them to look up tracks,
 * set a GPS fix and read list rows. at() and App.loc decide which position the screens use, so
 * every test calls at() before opening a screen. The offline cases seed extra tracks straight into
 * the database to cover each owner kind.
 */
package com.jalvavex.arguido;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Nearby points, online from the server and offline by the category rules. */
public class NearbyTest extends GuideTestBase {

	/**
	 * longForQuery returns the first column of the first row and throws SQLiteDoneException when
	 * the track was never imported.
	 */
	static long trackId(String sourceId) {
		return DatabaseUtils.longForQuery(App.myDbHelper.getOpenedDb(), "SELECT _id FROM Track WHERE sourceId = ?", new String[] { sourceId });
	}

	static Location loc(double lat, double lng) {
		Location l = new Location(GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// The time is set to now; a bare Location carries time 0.
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** GPS on with its last fix at lat, lng (App.loc cleared), and the features checkFeatures asks for. */
	static Location at(double lat, double lng) {
		// The same fix is both returned and stored as the GPS provider's last-known location.
		Location l = loc(lat, lng);
		shadowOf(App.locManager).setProviderEnabled(GPS_PROVIDER, true);
		shadowOf(App.locManager).setLastKnownLocation(GPS_PROVIDER, l);
		// Each feature is declared present in the shadow PackageManager, so screens checking for
		// camera, compass, accelerometer and GPS go on.
		for (String f : new String[] { PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_SENSOR_COMPASS,
				PackageManager.FEATURE_SENSOR_ACCELEROMETER, PackageManager.FEATURE_LOCATION_GPS })
			shadowOf(App.context.getPackageManager()).setSystemFeature(f, true);
		// A stale App.loc would win over the fix; the last NearbyTest test sets App.loc after at()
		// to use a different position.
		App.loc = null;
		return l;
	}

	static View row(ListView lv, int i) {
		// A null convertView makes the adapter inflate a new row, so its text reflects the current
		// data, not a view already on screen.
		return lv.getAdapter().getView(i, null, lv);
	}

	static List<String> names(ListView lv) {
		return names(lv, R.id.tvName);
	}

	static List<String> names(ListView lv, int id) {
		List<String> l = new ArrayList<String>();
		// A null adapter yields an empty list, so callers can poll while the list is still
		// loading.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			l.add(text(row(lv, i), id));
		return l;
	}

	/**
	 * Categories go as strings, distance as a step index and online as a flag. The method returns
	 * only once the adapter is set.
	 */
	static NearbyActivity nearby(boolean online, int distance, String... cats) {
		Intent i = new Intent().putStringArrayListExtra("categories", new ArrayList<String>(Arrays.asList(cats)))
				.putExtra("distance", distance).putExtra("online", online);
		NearbyActivity a = Robolectric.buildActivity(NearbyActivity.class, i).setup().get();
		ListView lv = a.findViewById(R.id.lvTrackPois);
		await(() -> lv.getAdapter() != null);
		return a;
	}

	static List<String> names(NearbyActivity a) {
		return names((ListView) a.findViewById(R.id.lvTrackPois));
	}

	/**
	 * Adds a track with the given owner and partnerId, one point with couponId "-1", and the link
	 * between them, but no params rows. It returns the point's _id.
	 */
	static long track(String owner, String partnerId, String poi, double lat, double lng) {
		SQLiteDatabase db = App.myDbHelper.getOpenedDb();
		ContentValues cv = new ContentValues();
		cv.put("name", poi);
		cv.put("owner", owner);
		cv.put("partnerId", partnerId);
		long t = db.insert("Track", null, cv);
		cv = new ContentValues();
		cv.put("name", poi);
		cv.put("latitude", lat);
		cv.put("longitude", lng);
		cv.put("couponId", "-1");
		long p = db.insert("POI", null, cv);
		cv = new ContentValues();
		cv.put("poiId", p);
		cv.put("trackId", t);
		db.insert("POI_Track", null, cv);
		return p;
	}

	@Test
	public void nearbyPointsFromTheServerOpenTheirDescription() {
		at(50.0617, 19.9373);
		NearbyCategoriesActivity cats = Robolectric.buildActivity(NearbyCategoriesActivity.class).setup().get();
		cats.findViewById(R.id.llNewPOI).performClick();
		NearbyActivity near = follow(cats, NearbyActivity.class);
		ListView lv = near.findViewById(R.id.lvTrackPois);
		await(() -> lv.getAdapter() != null);
		// tourist points within the first step, 200 m: Collegium Maius (245 m) is out
		assertEquals(Arrays.asList("Cloth Hall", "St. Mary's Basilica"), names(lv));
		// Cloth Hall lies at the fix itself, hence 0 m.
		assertEquals("[0m]", text(row(lv, 0), R.id.tvDesc));
		assertEquals("[143m]", text(row(lv, 1), R.id.tvDesc));
		row(lv, 1).findViewById(R.id.ll_content).performClick();
		PoiDescActivityNav d = follow(near, PoiDescActivityNav.class);
		assertEquals("St. Mary's Basilica", text(d.getWindow().getDecorView(), R.id.tvName));
		assertEquals("<p>Veit Stoss altarpiece and the hourly bugle call.</p>", PoiDescActivityNav.poi.optString("mainTemplate"));
	}

	@Test
	public void eachTickCountsForItsOwnCategory() {
		at(50.0617, 19.9373);
		NearbyCategoriesActivity cats = Robolectric.buildActivity(NearbyCategoriesActivity.class).setup().get();
		ListView lv = cats.findViewById(R.id.lvTrackPois);
		// scrolling hands the view of the partners' points row to the tourist points row
		CheckBox tourist = lv.getAdapter().getView(0, row(lv, 1), lv).findViewById(R.id.chbSelected);
		cats.findViewById(R.id.llNewPOI).performClick();
		// Before any tick only "0" is sent, so the tourist row starts ticked.
		assertEquals(Arrays.asList("0"), shadowOf(cats).getNextStartedActivity().getStringArrayListExtra("categories"));
		tourist.performClick();
		((CheckBox) row(lv, 1).findViewById(R.id.chbSelected)).performClick();
		cats.findViewById(R.id.llNewPOI).performClick();
		// Unticking tourist and ticking row 1 leaves only "-1", the partners' category.
		assertEquals(Arrays.asList("-1"), shadowOf(cats).getNextStartedActivity().getStringArrayListExtra("categories"));
	}

	@Test
	public void offlinePointsFollowTheCategoryRulesNearestFirst() {
		importTrack("1");
		importTrack("4");
		// Three tracks cover the other owner kinds, placed about 89 m, 22 m and a few metres from
		// the fix.
		track("OWNED", null, "Ławka", 50.0625, 19.9373);
		track("AUTOMATOR", null, "Studnia", 50.0619, 19.9373);
		track("PARTNER", "2", "Obcy", 50.0617, 19.9374);
		at(50.0617, 19.9373);
		NearbyCategoriesActivity cats = Robolectric.buildActivity(NearbyCategoriesActivity.class).setup().get();
		// The switch turns online off, which changes the category list.
		cats.findViewById(R.id.swOnline).performClick();
		ListView lv = cats.findViewById(R.id.lvTrackPois);
		// offline the stored partners are offered under a header
		assertEquals(4, lv.getAdapter().getCount());
		View partner = row(lv, 3);
		assertEquals("Kawiarnia Pod Arkadami", text(partner, R.id.tvName));
		((CheckBox) partner.findViewById(R.id.chbSelected)).performClick();
		((SeekBar) cats.findViewById(R.id.sbLength)).setProgress(1);
		cats.findViewById(R.id.llNewPOI).performClick();
		NearbyActivity near = follow(cats, NearbyActivity.class);
		// "0" is the tourist category and "1" the ticked partner's id.
		assertEquals(Arrays.asList("0", "1"), near.getIntent().getStringArrayListExtra("categories"));
		assertFalse(near.getIntent().getBooleanExtra("online", true));
		// AGM points within 400 m and partner 1's points, each once, nearest first
		assertEquals(Arrays.asList("Cloth Hall", "Cafe Under the Arcades", "St. Mary's Basilica", "Collegium Maius"), names(near));

		// Offline "-1" gives the owned and automator points, nearest first: Studnia at about 22 m,
		// then Ławka at about 89 m.
		assertEquals(Arrays.asList("Studnia", "Ławka"), names(nearby(false, 1, "-1")));
		// A partner id gives only that partner's points.
		assertEquals(Arrays.asList("Obcy"), names(nearby(false, 1, "2")));

		// online "-1" asks for the partners' points as well
		assertTrue(names(nearby(true, 1, "0", "-1")).contains("Cafe Under the Arcades"));

		// nothing in range says so; the position is App.loc before the last fix
		App.loc = loc(54.35, 18.65);
		near = nearby(false, 25, "0", "-1", "1");
		assertEquals(0, names(near).size());
		View empty = near.findViewById(R.id.tvEmpty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(near.getString(R.string.brak_punktow_w_poblizu), ((TextView) empty).getText().toString());
	}

	@Test
	public void withoutAPositionNothingIsListed() {
		at(50.0617, 19.9373);
		// GPS is on but has no fix, and at() cleared App.loc, so there is no position at all.
		shadowOf(App.locManager).setLastKnownLocation(GPS_PROVIDER, null);
		importTrack("1");
		NearbyActivity near = nearby(false, 25, "0");
		assertEquals(near.getString(R.string.brak_pozycji), ShadowToast.getTextOfLatestToast());
		assertEquals(0, names(near).size());
	}
}
