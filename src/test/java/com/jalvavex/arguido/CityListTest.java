/*
 * Tests the city list screen by writing Track, Partner and TrackLocale rows straight into the
 * database, building CityListActivity and checking which intent each row click starts, with its
 * extras. row lays a list out by hand, name reads a row's tvName, and next pops the next started
 * intent and checks its target class.
 */
package com.jalvavex.arguido;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class CityListTest extends GuideTestBase {

	/** Row i of a list, laid out even on a hidden flipper page. */
	static View row(ListView lv, int i) {
		await(() -> lv.getAdapter() != null);
		// A ListView makes child views only in a layout pass, which a hidden flipper page never
		// gets. A 480 by 3000 pixel pass fits every row used here, and with no scrolling, child i
		// is adapter position i.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 3000);
		return lv.getChildAt(i);
	}

	static String name(ListView lv, int i) {
		return ((TextView) row(lv, i).findViewById(R.id.tvName)).getText().toString();
	}

	/**
	 * kv alternates column name and value, so an odd length throws at kv[i + 1]. Returns the new
	 * row id, or -1 when the insert fails.
	 */
	static long insert(String table, Object... kv) {
		ContentValues cv = new ContentValues();
		// Values are stored as text, so 1 becomes "1" and a null value would become "null". To get
		// a NULL column, leave the pair out, as Zajazd does with desc.
		for (int i = 0; i < kv.length; i += 2)
			cv.put((String) kv[i], String.valueOf(kv[i + 1]));
		return App.myDbHelper.getOpenedDb().insert(table, null, cv);
	}

	static Intent next(Activity a, Class<?> c) {
		// The intent is removed from the queue, so each call checks one click. If nothing was
		// started, i is null and the test fails with a NullPointerException.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	@Config(qualifiers = "pl")
	public void citiesAndPartnersOpenTheirScreens() {
		// Only Kraków and Gdańsk have tracks, so Poznań's partner adds no city. Kraków's partner
		// has a description, Gdańsk's has an empty one and Poznań's has none.
		insert("Track", "name", "A", "city", "Kraków", "owner", "AGM");
		insert("Track", "name", "B", "city", "Kraków", "owner", "AGM");
		insert("Track", "name", "C", "city", "Gdańsk", "owner", "AGM");
		insert("Partner", "_id", 1, "name", "Kawiarnia", "city", "Kraków", "desc", "Kawa", "icon", "");
		insert("Partner", "_id", 2, "name", "Bar", "city", "Gdańsk", "desc", "", "icon", "");
		insert("Partner", "_id", 3, "name", "Zajazd", "city", "Poznań", "icon", "");
		CityListActivity a = Robolectric.buildActivity(CityListActivity.class).setup().get();
		ListView cities = a.findViewById(R.id.lvCities), partners = a.findViewById(R.id.lvPartners);
		assertEquals(2, cities.getAdapter().getCount());
		assertEquals("Gdańsk", name(cities, 0));

		// A city whose first partner has no description opens its track list, mode 0.
		row(cities, 0).findViewById(R.id.llContent).performClick();
		Intent i = next(a, TracksListActivity.class);
		assertEquals(0, i.getIntExtra("mode", -1));
		assertEquals("Gdańsk", i.getStringExtra("city"));
		// A city with a described partner opens the partner page.
		row(cities, 1).findViewById(R.id.llContent).performClick();
		i = next(a, ViewPartnerActivity.class);
		assertEquals("1", i.getStringExtra("partnerId"));

		// Page 1 holds the partners, listed here as Bar, Kawiarnia, Zajazd.
		a.findViewById(R.id.ibNext).performClick();
		ViewFlipper flipper = a.findViewById(R.id.viewFlipper);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals("Bar", name(partners, 0));
		row(partners, 1).findViewById(R.id.llContent).performClick();
		i = next(a, ViewPartnerActivity.class);
		assertEquals(4, i.getIntExtra("mode", -1));
		assertEquals("1", i.getStringExtra("partnerId"));
		row(partners, 0).findViewById(R.id.llContent).performClick();
		i = next(a, TracksListActivity.class);
		assertEquals(4, i.getIntExtra("mode", -1));
		assertEquals("2", i.getStringExtra("id"));
		// so does a partner whose description is NULL
		row(partners, 2).findViewById(R.id.llContent).performClick();
		assertEquals("3", next(a, TracksListActivity.class).getStringExtra("id"));
		// Back from the partner's track list the partners page stays.
		shadowOf(a).receiveResult(i, Activity.RESULT_CANCELED, null);
		assertEquals(1, flipper.getDisplayedChild());
	}

	@Test
	public void outsidePolishOnlyTranslatedCitiesUnderTheirNames() {
		long k = insert("Track", "name", "A", "city", "Kraków", "owner", "AGM");
		insert("Track", "name", "C", "city", "Gdańsk", "owner", "AGM");
		// Only Kraków's track has an en row, so Gdańsk drops out and Kraków is listed as Cracow.
		insert("TrackLocale", "trackId", k, "locale", "en", "name", "Royal", "desc", "", "city", "Cracow");
		CityListActivity a = Robolectric.buildActivity(CityListActivity.class).setup().get();
		ListView cities = a.findViewById(R.id.lvCities);
		assertEquals(1, cities.getAdapter().getCount());
		assertEquals("Cracow", name(cities, 0));
		row(cities, 0).findViewById(R.id.llContent).performClick();
		TracksListActivity t = Robolectric.buildActivity(TracksListActivity.class, next(a, TracksListActivity.class)).setup().get();
		ListView lv = t.findViewById(R.id.lvOwnTracks);
		assertEquals("Royal", name(lv, 0));
		assertEquals(1, lv.getAdapter().getCount());
		// a described partner of the city (stored under its own name) opens the partner page
		insert("Partner", "_id", 1, "name", "Kawiarnia", "city", "Kraków", "desc", "Kawa", "icon", "");
		row(cities, 0).findViewById(R.id.llContent).performClick();
		Intent i = next(a, ViewPartnerActivity.class);
		assertEquals("1", i.getStringExtra("partnerId"));
		assertEquals("Cracow", i.getStringExtra("city"));
	}
}
