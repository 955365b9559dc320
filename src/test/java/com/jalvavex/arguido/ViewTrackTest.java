/*
 * Checks ViewTrackActivity and the screens it opens, on tracks written straight into the database
 * by track(). One test follows a list row to the details, the map, the POI list and a POI, and
 * starts the guide. Another checks which owner and server id turn the share button into a share
 * dialog instead of the map. The last one turns off device features, GPS or network and checks
 * that the guide and the map refuse with a toast or a dialog. features() and the GPS provider of
 * App.locManager are set before each click they affect.
 */
package com.jalvavex.arguido;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/** A track's details, its share or map button, the guide, the POI list and a POI. */
public class ViewTrackTest extends GuideTestBase {


	/**
	 * A track in the database with a POI (category 0) per name, written as NewPOIActivity writes
	 * own points; sourceId null: never uploaded.
	 */
	static long track(String name, String owner, Object sourceId, String... pois) {
		SQLiteDatabase db = App.myDbHelper.getOpenedDb();
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("description", name + " opis");
		cv.put("city", "Kraków");
		cv.put("length", 2.5);
		cv.put("time", 60);
		cv.put("ordered", "false");
		cv.put("owner", owner);
		cv.put("icon", "");
		// The id is stored as a string; cases such as "-1" go into the column as given.
		if (sourceId != null)
			cv.put("sourceId", sourceId.toString());
		long t = db.insert("Track", null, cv);
		for (int i = 0; i < pois.length; i++) {
			cv = new ContentValues();
			cv.put("name", pois[i]);
			cv.put("description", pois[i] + " opis");
			// Each POI lies 0.01 degrees of latitude north of the one before: 50.06, 50.07 and so
			// on.
			cv.put("latitude", 50.06 + i / 100.0);
			cv.put("longitude", 19.93);
			cv.put("altitude", 200);
			cv.put("price", 0);
			long p = db.insert("POI", null, cv);
			db.execSQL("insert into POI_Params(poiId, paramId) values (?, 0)", new Object[] { p });
			// The orderNumber is the POI's index, so the list shows the POIs in the order given.
			db.execSQL("insert into POI_Track(poiId, trackId, description, orderNumber) values (?, ?, '', ?)",
					new Object[] { p, t, i });
		}
		return t;
	}

	/** The view of the given id in a list row, as the list's adapter binds it. */
	static View row(ListView lv, int pos, int id) {
		// With no recycled view, the adapter binds a fresh row for this position.
		return lv.getAdapter().getView(pos, null, lv).findViewById(id);
	}

	/**
	 * Camera, compass, accelerometer and GPS are switched on or off together.
	 */
	static void features(boolean on) {
		for (String f : new String[] { PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_SENSOR_COMPASS,
				PackageManager.FEATURE_SENSOR_ACCELEROMETER, PackageManager.FEATURE_LOCATION_GPS })
			shadowOf(App.context.getPackageManager()).setSystemFeature(f, on);
	}

	static ViewTrackActivity view(long id) {
		return Robolectric.buildActivity(ViewTrackActivity.class, new Intent().putExtra("trackId", id)).setup().get();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void ownTrackFromListShowsDetailsMapPoisPoiAndGuide() throws Exception {
		long id = track("Spacer", "OWNED", null, "Brama", "Rynek");
		// A 40x20 PNG in the app's files, which the track and POI icons point to so their
		// backgrounds load as bitmaps.
		try (FileOutputStream o = App.context.openFileOutput("s.png", 0)) {
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		App.myDbHelper.getOpenedDb().execSQL("update Track set icon = 's.png'");
		App.myDbHelper.getOpenedDb().execSQL("update POI set icon = 's.png'");
		TracksListActivity list = Robolectric.buildActivity(TracksListActivity.class, new Intent().putExtra("mode", 1)).setup().get();
		row((ListView) list.findViewById(R.id.lvOwnTracks), 0, R.id.llContent).performClick();
		ViewTrackActivity v = follow(list, ViewTrackActivity.class);
		assertEquals("Spacer", text(v, R.id.tvName));
		assertEquals("Spacer opis", text(v, R.id.tvDesc));
		assertEquals("KRAKÓW", text(v, R.id.tvPostalCity));
		assertTrue(v.findViewById(R.id.llBackground).getBackground() instanceof BitmapDrawable);

		// never uploaded (NULL sourceId): the button is the map
		shadowOf(App.locManager).setProviderEnabled(GPS_PROVIDER, true);
		v.findViewById(R.id.ibFacebook).performClick();
		Intent map = shadowOf(v).getNextStartedActivity();
		assertEquals(JuveActivity.class.getName(), map.getComponent().getClassName());
		// The map opens in mode 0 with the track's id as a long.
		assertEquals(0, map.getIntExtra("mode", -1));
		assertEquals(id, map.getLongExtra("trackId", -1));

		v.findViewById(R.id.llShowPois).performClick();
		PoiListActivity pois = follow(v, PoiListActivity.class);
		ListView lv = pois.findViewById(R.id.lvTrackPois);
		assertEquals(2, lv.getAdapter().getCount());
		// Row 1 is "Rynek", the POI with orderNumber 1.
		row(lv, 1, R.id.ll_content).performClick();
		ViewPoiActivity poi = follow(pois, ViewPoiActivity.class);
		assertEquals("Rynek", text(poi, R.id.tvName));
		assertTrue(poi.findViewById(R.id.llBackground).getBackground() instanceof BitmapDrawable);

		// The guide starts only when all four features are present.
		features(true);
		v.findViewById(R.id.llStartGuide).performClick();
		Intent guide = shadowOf(v).getNextStartedActivity();
		assertEquals(ObserverActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals(id, guide.getLongExtra("trackId", -1));
	}

	@Test
	public void shareOnlyForOwnTracksWithServerId() {
		shadowOf(App.locManager).setProviderEnabled(GPS_PROVIDER, true);
		// Each case gives an owner, a server id and the expected activity. Only OWNED and
		// AUTOMATOR tracks with a real id share. An id of -1, an AGM owner or no id opens the map.
		String[][] cases = { { "OWNED", "77", "FacebookShareDialog" }, { "AUTOMATOR", "78", "FacebookShareDialog" },
				{ "AUTOMATOR", "-1", "JuveActivity" }, { "AGM", "5", "JuveActivity" }, { "OWNED", null, "JuveActivity" } };
		for (String[] c : cases) {
			ViewTrackActivity v = view(track("T", c[0], c[1]));
			v.findViewById(R.id.ibFacebook).performClick();
			Intent i = shadowOf(v).getNextStartedActivity();
			// The message names the owner and id, so a failure shows which case broke.
			assertEquals(c[0] + " " + c[1], "com.jalvavex.arguido." + c[2], i.getComponent().getClassName());
			if (c[2].startsWith("F")) {
				// The share dialog gets the server id as a string and mode "share".
				assertEquals(c[1], i.getStringExtra("trackId"));
				assertEquals("share", i.getStringExtra("mode"));
			}
		}
	}

	@Test
	public void guideAndMapRefuseWithoutFeaturesGpsOrInternet() {
		ViewTrackActivity v = view(track("T", "OWNED", null, "A"));
		features(false);
		shadowOf(App.locManager).setProviderEnabled(GPS_PROVIDER, true);
		v.findViewById(R.id.llStartGuide).performClick();
		assertEquals(v.getString(R.string.ar_not_supported), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(v).getNextStartedActivity());

		features(true);
		shadowOf(App.locManager).setProviderEnabled(GPS_PROVIDER, false);
		v.findViewById(R.id.llStartGuide).performClick();
		v.findViewById(R.id.ibFacebook).performClick();
		// With GPS off, each button shows its own dialog, two in all, and starts nothing.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertNull(shadowOf(v).getNextStartedActivity());

		// Without an active network the map button shows R.string.wymagany_internet instead of a
		// third dialog.
		shadowOf((ConnectivityManager) v.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		v.findViewById(R.id.ibFacebook).performClick();
		assertEquals(v.getString(R.string.wymagany_internet), ShadowToast.getTextOfLatestToast());
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertNull(shadowOf(v).getNextStartedActivity());
	}
}
