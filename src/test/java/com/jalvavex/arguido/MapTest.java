/*
 * Tests JuveActivity as a map. It is reached from a track's screen, and also built straight from a
 * mode SPECJAL intent whose type and exists extras choose the event and whether it is already
 * stored. The helpers read marker titles from the map of the R.id.mapView view and open event
 * maps. imported waits for markers because the import runs in the background. One test follows a
 * track's marker into its description. The other checks that each event type is stored once under
 * its own owner and shown again from the database.
 */
package com.jalvavex.arguido;

import static com.jalvavex.arguido.NearbyTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The map of a track (mode 0) and of the special event (mode 4). */
public class MapTest extends GuideTestBase {

	/**
	 * Titles are listed in the order the map returns its markers, which the assertions compare as
	 * lists.
	 */
	static List<String> titles(JuveActivity a) {
		List<String> l = new ArrayList<String>();
		for (Marker m : map(a).getMarkers())
			l.add(m.getTitle());
		return l;
	}

	static GoogleMap map(JuveActivity a) {
		return ((MapView) a.findViewById(R.id.mapView)).getMap();
	}

	static JuveActivity special(boolean exists) {
		return event("SPECJAL", exists);
	}

	static JuveActivity event(String type, boolean exists) {
		Intent i = new Intent().putExtra("mode", MainMenuActivity.SPECJAL).putExtra("type", type).putExtra("exists", exists);
		return Robolectric.buildActivity(JuveActivity.class, i).setup().get();
	}

	static List<String> imported() {
		JuveActivity m = special(false);
		// Markers appear only once the background import ends, so the main looper is idled until
		// at least one exists.
		await(() -> titles(m).size() > 0);
		return titles(m);
	}

	@Test
	public void trackMapMarksItsPointsAndOpensOne() {
		importTrack("1");
		at(50.0617, 19.9373);
		ViewTrackActivity vt = Robolectric.buildActivity(ViewTrackActivity.class, new Intent().putExtra("trackId", trackId("1"))).setup().get();
		// This control (ibFacebook) opens the track's map.
		vt.findViewById(R.id.ibFacebook).performClick();
		JuveActivity map = follow(vt, JuveActivity.class);
		assertEquals(Arrays.asList("Barbican", "Cloth Hall", "St. Mary's Basilica", "Collegium Maius", "Wawel Castle"), titles(map));
		assertEquals(50.0655, map(map).getCameraTarget().latitude, 1e-6);
		// clickInfoWindow reports whether a marker with that title was found and clicked.
		assertTrue(map(map).clickInfoWindow("Wawel Castle"));
		PoiDescActivityNav d = follow(map, PoiDescActivityNav.class);
		assertEquals("Wawel Castle", text(d.getWindow().getDecorView(), R.id.tvName));
		// no pages: the plain description, and no comments for an AGM track
		assertEquals("Seat of the Polish kings.", text(d.getWindow().getDecorView(), R.id.tvDesc).trim());
		// The drawer holds a single entry.
		assertEquals(1, ((ListView) d.findViewById(R.id.left_drawer)).getAdapter().getCount());
	}

	@Test
	public void specialEventIsImportedOnceThenMapped() {
		// stored: the track is missing, so the map stays empty and says so
		JuveActivity map = special(true);
		assertEquals(map.getString(R.string.trasa_nie_istnieje), ShadowToast.getTextOfLatestToast());
		assertEquals(0, titles(map).size());

		assertEquals(Arrays.asList("Zamek Królewski", "Stadion Narodowy"), imported());
		// A single "SPECJAL" track is stored after the first import.
		assertEquals(1, DatabaseUtils.queryNumEntries(App.myDbHelper.getOpenedDb(), "Track", "owner = ?", new String[] { "SPECJAL" }));

		// imported again over the stored one, and then shown from the database
		imported();
		assertEquals(1, DatabaseUtils.queryNumEntries(App.myDbHelper.getOpenedDb(), "Track", "owner = ?", new String[] { "SPECJAL" }));
		assertEquals(Arrays.asList("Zamek Królewski", "Stadion Narodowy"), titles(special(true)));

		// an event pass: its own track, stored under its type
		JuveActivity gm = event("JUVE2015GM1", false);
		await(() -> titles(gm).size() > 0);
		assertEquals(1, DatabaseUtils.queryNumEntries(App.myDbHelper.getOpenedDb(), "Track", "owner = ?", new String[] { "JUVE2015GM1" }));
		// Built with exists true, the event map lists the same markers as after its import, read
		// from the database.
		assertEquals(titles(gm), titles(event("JUVE2015GM1", true)));
	}
}
