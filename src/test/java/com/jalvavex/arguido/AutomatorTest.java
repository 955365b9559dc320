/*
 * Tests the route-building wizard against the test server and the local database. The online path
 * goes from the menu through limits, city and category choice to the editor of the generated
 * track. Local mode must list each city of AGM-owned tracks once. A city icon must stay on its
 * recycled row. Each online step must close with a toast when the server cannot be reached. The
 * loaded and find helpers wait for a list's adapter and locate a row by its text.
 */
package com.jalvavex.arguido;

import static com.jalvavex.arguido.EditTrackTest.db;
import static com.jalvavex.arguido.ViewTrackTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/** The automator, online and local, from the menu to the editor of the new track. */
public class AutomatorTest extends GuideTestBase {

	/**
	 * Waits until the adapter is set, which happens only after the list's data has loaded.
	 */
	static ListView loaded(Activity a, int id) {
		ListView lv = a.findViewById(id);
		await(() -> lv.getAdapter() != null);
		return lv;
	}

	/** Index of the row whose item (or item's "name") is the given text. */
	static int find(Adapter ad, String s) throws Exception {
		// JSON items are matched on their "name" and other items on equality with the text itself.
		// A row that is not found fails with its text in the message.
		for (int i = 0; i < ad.getCount(); i++) {
			Object o = ad.getItem(i);
			if (s.equals(o instanceof JSONObject ? ((JSONObject) o).getString("name") : o))
				return i;
		}
		throw new AssertionError(s + " not listed");
	}

	@Test
	public void onlineAutomatorBuildsGuideAndOpensEditor() throws Exception {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.llAutomator).performClick();
		AutomatorFirstActivity first = follow(menu, AutomatorFirstActivity.class);
		first.findViewById(R.id.rbOnline).performClick();
		first.findViewById(R.id.llNext).performClick();
		AutomatorActivity limits = follow(first, AutomatorActivity.class);
		((SeekBar) limits.findViewById(R.id.sbLength)).setProgress(5);
		// The test expects seek-bar progress 5 to read as 10km here and to travel on in the bundle
		// as length 10.
		assertEquals(limits.getString(R.string.max_dlugosc_trasy) + " 10km", text(limits, R.id.tvLength));
		limits.findViewById(R.id.rbDist1).performClick();
		limits.findViewById(R.id.chbPaid).performClick();
		limits.findViewById(R.id.llNext).performClick();
		AutomatorCityActivity city = follow(limits, AutomatorCityActivity.class);
		// These are the settings the limits screen passes on: the online choice yields mode 5,
		// rbDist1 gives poiDist 2, and the checkbox sets paid to true.
		Bundle s = last.getBundleExtra("settings");
		assertEquals("5 5 10 2 true", s.getInt("mode") + " " + s.getInt("poiNumber") + " " + s.getInt("length") + " "
				+ s.getInt("poiDist") + " " + s.getBoolean("paid"));

		ListView cities = loaded(city, R.id.lvOwnTracks);
		// Clicking a city's content view opens the category step for that city.
		row(cities, find(cities.getAdapter(), "Cracow"), R.id.llContent).performClick();
		PoiCategoryListActivity cats = follow(city, PoiCategoryListActivity.class);
		ListView cl = loaded(cats, R.id.lvTrackPois);
		row(cl, find(cl.getAdapter(), "Churches"), R.id.chbSelected).performClick();
		cats.findViewById(R.id.llNext).performClick();
		// The editor starts only after the category step's background work finishes, so the test
		// waits for the started activity to appear.
		await(() -> shadowOf(cats).peekNextStartedActivity() != null);
		EditTrackActivity e = follow(cats, EditTrackActivity.class);
		// The id of the newly built track is read from the intent that opened the editor.
		long id = last.getLongExtra("trackId", -1);
		assertEquals("Automatic route: Cracow", text(e, R.id.etTrackName));
		// The POIs linked to the new track, sorted by name and joined with "|", must be exactly
		// the two expected churches.
		assertEquals("Kościół Mariacki|Stara Synagoga", db("select p.name from POI_Track t join POI p on p._id = t.poiId "
				+ "where t.trackId = ? order by p.name", id));

		// The top-right button saves the track, which must be owned by AUTOMATOR.
		e.findViewById(R.id.bttTopRight).performClick();
		assertEquals("AUTOMATOR", db("select owner from Track where _id = ?", id));
	}

	/**
	 * The inserted rows include a duplicate city, a track that is not AGM-owned and an empty city,
	 * and each of these must be left out of the list.
	 */
	@Test
	public void localModeListsLocalAgmCities() throws Exception {
		for (String[] t : new String[][] { { "Kraków", "AGM" }, { "Gdańsk", "AGM" }, { "Kraków", "AGM" },
				{ "Poznań", "OWNED" }, { "", "AGM" } })
			App.myDbHelper.getOpenedDb().execSQL("insert into Track(name, city, owner, ordered) values ('t', ?, ?, 'true')", t);
		AutomatorFirstActivity first = Robolectric.buildActivity(AutomatorFirstActivity.class).setup().get();
		first.findViewById(R.id.rbLocal).performClick();
		first.findViewById(R.id.llNext).performClick();
		AutomatorActivity limits = follow(first, AutomatorActivity.class);
		limits.findViewById(R.id.llNext).performClick();
		AutomatorCityActivity city = follow(limits, AutomatorCityActivity.class);
		ListView cities = city.findViewById(R.id.lvOwnTracks);
		Adapter ad = cities.getAdapter();
		// The expected list is alphabetical, with Kraków shown once.
		assertEquals("[Gdańsk, Kraków]", "[" + ad.getItem(0) + ", " + ad.getItem(1) + "]");
		assertEquals(2, ad.getCount());

		// Row 1 is Kraków, which must be passed on to the category step in the settings bundle.
		row(cities, 1, R.id.llContent).performClick();
		PoiCategoryListActivity cats = follow(city, PoiCategoryListActivity.class);
		assertEquals("Kraków", last.getBundleExtra("settings").getString("city"));
		ListView cl = loaded(cats, R.id.lvTrackPois);
		find(cl.getAdapter(), "Monuments");
	}

	/**
	 * A row's icon is identified by its bitmap's width. The value is -1 when the drawable is not a
	 * bitmap, for example before any icon has loaded.
	 */
	static int iconWidth(View row) {
		Drawable d = ((ImageView) row.findViewById(R.id.icon)).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	@Test
	public void localCityIconStaysOnItsRecycledRow() throws Exception {
		// Two icon files, 30 and 40 pixels wide, so the width of the row's icon shows which city's
		// file it displays.
		for (String[] t : new String[][] { { "Gdańsk", "g.png", "30" }, { "Kraków", "k.png", "40" } }) {
			try (FileOutputStream o = App.context.openFileOutput(t[1], 0)) {
				Bitmap.createBitmap(Integer.parseInt(t[2]), 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
			}
			App.myDbHelper.getOpenedDb().execSQL("insert into Track(name, city, owner, ordered, icon) values ('t', ?, 'AGM', 'true', ?)",
					new Object[] { t[0], t[1] });
		}
		Bundle s = new Bundle();
		// The test expects mode 4 to list the cities from the local Track rows it has just
		// inserted.
		s.putInt("mode", 4);
		// The activity is only created, and getView is called directly, so the test controls which
		// row is recycled and when.
		AutomatorCityActivity city = Robolectric.buildActivity(AutomatorCityActivity.class, new Intent().putExtra("settings", s)).create().get();
		ListView lv = city.findViewById(R.id.lvOwnTracks);
		View row = lv.getAdapter().getView(1, null, lv);
		await(() -> iconWidth(row) == 40);

		// Scrolled to Gdańsk and back to Kraków, cached, before Gdańsk's lookup ends.
		lv.getAdapter().getView(0, row, lv);
		lv.getAdapter().getView(1, row, lv);
		// Lets the pending Gdańsk lookup finish; it must not overwrite the row, which is now bound
		// to Kraków again.
		awaitQueuedTasks();
		assertEquals("Kraków", text(row, R.id.tvName));
		assertEquals(40, iconWidth(row));
	}

	/**
	 * The category screen is first loaded while the server is up. The service then points at an
	 * address that refuses connections, and the city and category screens must each finish with a
	 * toast. Finally the already loaded screen's Next must fail the same way, start nothing and
	 * save no Track row.
	 */
	@Test
	public void serverDownClosesEachOnlineStep() throws Exception {
		Bundle s = new Bundle();
		s.putInt("mode", 5);
		s.putString("city", "Cracow");
		Intent start = new Intent().putExtra("settings", s);
		PoiCategoryListActivity up = Robolectric.buildActivity(PoiCategoryListActivity.class, start).setup().get();
		loaded(up, R.id.lvTrackPois);

		// Loopback port 1 is used so that every later request fails to connect.
		App.SERVICE_URI = "http://127.0.0.1:1";
		for (Class<? extends Activity> c : new Class[] { AutomatorCityActivity.class, PoiCategoryListActivity.class }) {
			Activity a = Robolectric.buildActivity(c, start).setup().get();
			await(a::isFinishing);
			assertEquals(a.getString(R.string.brak_polacznie_z_serwerem), ShadowToast.getTextOfLatestToast());
			// Resetting the toasts lets the next pass check only its own toast.
			ShadowToast.reset();
		}
		// The category screen loaded its list before the address changed, so only the request sent
		// by Next fails here.
		up.findViewById(R.id.llNext).performClick();
		await(up::isFinishing);
		assertEquals(up.getString(R.string.brak_polacznie_z_serwerem), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(up).getNextStartedActivity());
		assertTrue(db("select * from Track").isEmpty());
	}
}
