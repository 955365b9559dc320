/*
 * Checks the App fields filled at start-up, before any screen exists. Creating MainMenuActivity
 * must delete a track owned by "SPECJAL" with its point, link and params rows, yet keep the same
 * rows seeded for an "AGM" track. Each menu tile must start the expected activity with the
 * expected mode and flipTo extras. The test seeds the database before building the menu, so the
 * purge runs on rows that are already there.
 */
package com.jalvavex.arguido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainMenuActivityTest extends GuideTestBase {

	@Test
	public void startSetsUpAppPurgesSpecialTracksAndWiresEveryTile() {
		// Robolectric creates the application for each test, so these App fields are set before
		// any activity is built.
		assertNotNull(App.context);
		assertNotNull(App.locManager);
		assertNotNull(App.font_HNLight);
		assertNotNull(App.font_HNThin);
		assertTrue(App.myWtAGMDbHelper.getOpenedDb().isOpen());
		assertEquals("en", App.culture);
		assertEquals("", App.Login);

		SQLiteDatabase db = App.myDbHelper.getOpenedDb();
		// seed adds one row to each of four tables, so rows() gives 4 for a kept track and 0 for a
		// purged one.
		long[] special = seed(db, "SPECJAL");
		long[] other = seed(db, "AGM");
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		assertEquals(0, rows(db, special));
		assertEquals(4, rows(db, other));

		// startActivity fails for a screen the manifest does not declare
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Each entry is {clicked view id, expected activity class, expected mode extra}. Here -1
		// stands for no mode, matching getIntExtra's default.
		Object[][] tiles = {
				{R.id.llGuides, CityListActivity.class, -1},
				{R.id.llNear, NearbyCategoriesActivity.class, -1},
				{R.id.llAutomator, AutomatorFirstActivity.class, -1},
				{R.id.llCall, TracksListActivity.class, 1},
				{R.id.llMail, TracksListActivity.class, 2},
				{R.id.llMap, TracksListActivity.class, 3},
				{R.id.llNewTrack, EditTrackActivity.class, -1},
				{R.id.llNews, CityListActivity.class, -1},
				{R.id.llAbout, AppInfoActivity.class, -1}};
		for (Object[] t : tiles) {
			menu.findViewById((Integer) t[0]).performClick();
			// getNextStartedActivity takes the intent off the queue, so each pass reads only the
			// intent its own click started.
			Intent i = shadowOf(menu).getNextStartedActivity();
			assertEquals(((Class<?>) t[1]).getName(), i.getComponent().getClassName());
			// t[2] is a boxed Integer and the int is autoboxed, so the values compare equal when
			// the numbers match.
			assertEquals(t[2], i.getIntExtra("mode", -1));
			// outside the event window the news tile opens the partners page of the guides
			assertEquals((Integer) t[0] == R.id.llNews ? 1 : -1, i.getIntExtra("flipTo", -1));
		}
	}

	/** A track of the owner with one POI, its link row and its params row: {trackId, poiId}. */
	private static long[] seed(SQLiteDatabase db, String owner) {
		// One ContentValues is reused. The track gets name and owner, and the point gets the name
		// alone. The link gets poiId and trackId, and the params row gets poiId with paramId 7.
		ContentValues v = new ContentValues();
		v.put("name", owner);
		v.put("owner", owner);
		long track = db.insert("Track", null, v);
		v.remove("owner");
		long poi = db.insert("POI", null, v);
		v.clear();
		v.put("poiId", poi);
		v.put("trackId", track);
		db.insert("POI_Track", null, v);
		v.remove("trackId");
		v.put("paramId", 7);
		db.insert("POI_Params", null, v);
		return new long[] {track, poi};
	}

	/**
	 * Counts the rows seed made by its ids; the params row is found through its poiId.
	 */
	private static long rows(SQLiteDatabase db, long[] s) {
		String t = String.valueOf(s[0]), p = String.valueOf(s[1]);
		return DatabaseUtils.queryNumEntries(db, "Track", "_id = ?", new String[] {t})
				+ DatabaseUtils.queryNumEntries(db, "POI", "_id = ?", new String[] {p})
				+ DatabaseUtils.queryNumEntries(db, "POI_Track", "trackId = ?", new String[] {t})
				+ DatabaseUtils.queryNumEntries(db, "POI_Params", "poiId = ?", new String[] {p});
	}
}
