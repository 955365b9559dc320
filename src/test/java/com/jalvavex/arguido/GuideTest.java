/*
 * Tests the guide screens against GuideTestBase's local server. NearbyTest's helpers set up each
 * test. The first test imports a track and a GPS fix, then walks from ViewTrackActivity to
 * ObserverActivity's list of points with distances. From a row it opens PoiDescActivityNav, whose
 * drawer holds template pages, comments and a coupon, and posts a comment that must reach the
 * server. The other tests open the point screen straight from a stored track, and drive location
 * and orientation sensor events to check distance text and arrow rotation. They share static state
 * such as App.Login, App.loc, App.tr and PoiDescActivityNav.poi.
 */
package com.jalvavex.arguido;

import static com.jalvavex.arguido.NearbyTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** The guide along a track and a POI's pages, comments and coupon. */
public class GuideTest extends GuideTestBase {

	/**
	 * The row view is built fresh by the adapter and the position doubles as the item id. Idling
	 * the main looper afterwards runs the work the click posts, so the caller's assertions see the
	 * switched page.
	 */
	static void pick(ListView drawer, int pos) {
		drawer.performItemClick(row(drawer, pos), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void guideOpensAPointWithItsPagesCommentsAndCoupon() throws Exception {
		// Stores track "4" through NetHelper.ImportTrack; trackId later finds its local _id by
		// that source id.
		importTrack("4");
		// at() clears App.loc, so the observer takes its distances from this last-known fix.
		at(50.0617, 19.9373);
		// The comment added below is checked against this value in the nick column of its row.
		App.Login = "ola";
		ViewTrackActivity vt = Robolectric.buildActivity(ViewTrackActivity.class, new Intent().putExtra("trackId", trackId("4"))).setup().get();
		vt.findViewById(R.id.llStartGuide).performClick();
		// follow builds ObserverActivity from the very intent ViewTrackActivity started, so its
		// extras come from the tapped track screen.
		ObserverActivity obs = follow(vt, ObserverActivity.class);
		ListView lv = obs.findViewById(R.id.lvTrackPois);
		assertEquals(Arrays.asList("Cafe Under the Arcades", "Cloth Hall"), names(lv));
		// The distance is shown as whole metres in brackets.
		assertEquals("[60m]", text(row(lv, 0), R.id.tvDistance));
		// The click goes to the row's ll_content view, not to the list item, which is what opens
		// the point screen.
		row(lv, 0).findViewById(R.id.ll_content).performClick();
		PoiDescActivityNav d = follow(obs, PoiDescActivityNav.class);
		// the bare file name that the screens open
		assertEquals("kawiarnia.png", PoiDescActivityNav.poi.getString("icon"));
		View screen = d.getWindow().getDecorView();
		ListView drawer = d.findViewById(R.id.left_drawer);
		// the template's page titled by its index, then comments and the coupon
		assertEquals(3, drawer.getAdapter().getCount());
		assertEquals("Menu", text(row(drawer, 0), R.id.text));
		// The shadow WebView records the last URL loaded, here the page shown on opening.
		String url = shadowOf((WebView) d.findViewById(R.id.webView)).getLastLoadedUrl();
		// The page is a file in a folder named by the point's server id, like the 107/menu.html
		// that NetHelperTest finds in the files dir after a sync.
		assertTrue(url, url.endsWith("/107/menu.html"));

		pick(drawer, 2);
		assertEquals("Rabat 20% na kawę po okazaniu kuponu", text(screen, R.id.tvDesc));

		pick(drawer, 1);
		ListView comments = d.findViewById(R.id.lvComments);
		// Comments arrive from the server in the background, so the main looper is idled until at
		// least the two expected ones are listed.
		await(() -> comments.getAdapter() != null && comments.getAdapter().getCount() >= 2);
		assertTrue(names(comments, R.id.tvText).contains("Najlepszy sernik w mieście."));
		// The nanoTime suffix makes the text unique, since the server is started once per JVM and
		// can keep comments from earlier tests.
		String mine = "Przewodnik " + System.nanoTime();
		d.findViewById(R.id.bttAddComment).performClick();
		// The dialog opened by the add-comment click is the latest one shown.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etComment)).setText(mine);
		dialog.findViewById(R.id.btn_yes).performClick();
		await(() -> names(comments, R.id.tvText).contains(mine));
		// indexOf finds the new comment's row, whichever position the list gives it.
		assertEquals("ola", text(row(comments, names(comments, R.id.tvText).indexOf(mine)), R.id.tvNick));
		// Reading the server's comment list directly shows the comment was stored there. The "\\A"
		// delimiter makes next() return the whole response.
		try (Scanner s = new Scanner(new URL(App.SERVICE_URI + "/GetComments/107").openStream(), "UTF-8")) {
			assertTrue(s.useDelimiter("\\A").next().contains(mine));
		}
	}

	@Test
	public void eachPageOfTheTemplateOpensUnderItsTitle() {
		importTrack("4");
		// The point screen is opened here without the guide screens before it, with App.tr filled
		// from the server first.
		App.tr = NetHelper.GetTrack(trackId("4"), "");
		PoiDescActivityNav d = Robolectric.buildActivity(PoiDescActivityNav.class, new Intent().putExtra("nr", 1).putExtra("trackId", trackId("4"))).setup().get();
		ListView drawer = d.findViewById(R.id.left_drawer);
		List<String> titles = names(drawer, R.id.text);
		// two pages and comments, no coupon
		assertEquals(3, titles.size());
		// Each title maps to its lowercased name plus .html in folder 101, e.g. "Historia" to
		// "/101/historia.html". indexOf keeps the check independent of drawer order.
		for (String page : new String[] { "Historia", "Zwiedzanie" }) {
			pick(drawer, titles.indexOf(page));
			String url = shadowOf((WebView) d.findViewById(R.id.webView)).getLastLoadedUrl();
			assertTrue(url, url.endsWith("/101/" + page.toLowerCase() + ".html"));
		}
	}

	@Test
	public void distanceAndDirectionFollowTheFixAndTheHeading() {
		importTrack("4");
		at(50.0617, 19.9373);
		// Clears the fix that at() set while keeping GPS and the features enabled, so the list
		// starts with no position.
		shadowOf(App.locManager).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, null);
		SensorManager sm = (SensorManager) App.context.getSystemService(Context.SENSOR_SERVICE);
		// An orientation sensor registered with the shadow SensorManager lets the activity
		// subscribe and receive the events sent below.
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sm).addSensor(compass);
		ActivityController<ObserverActivity> c = Robolectric.buildActivity(ObserverActivity.class, new Intent().putExtra("trackId", trackId("4")));
		ObserverActivity obs = c.setup().get();
		ListView lv = obs.findViewById(R.id.lvTrackPois);
		// no fix yet
		assertEquals(obs.getString(R.string.odleglosc_nieznana), text(row(lv, 0), R.id.tvDistance));
		assertEquals(View.INVISIBLE, row(lv, 0).findViewById(R.id.tvArrow).getVisibility());
		// 71 m due west of the cafe: it lies east
		shadowOf(App.locManager).simulateLocation(loc(50.0620, 19.9370));
		shadowOf(Looper.getMainLooper()).idle();
		// row() rebuilds the view from the adapter, so it reflects the new fix.
		View cafe = row(lv, 0);
		assertEquals("[71m]", text(cafe, R.id.tvDistance));
		// With no heading event yet, the arrow's rotation equals the bearing to the cafe, 90
		// degrees, within 1 degree.
		assertEquals(90, cafe.findViewById(R.id.tvArrow).getRotation(), 1);
		// facing east, the cafe is straight ahead
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass).setValues(new float[] { 90, 0, 0 }).build());
		assertEquals(0, row(lv, 0).findViewById(R.id.tvArrow).getRotation(), 1);
	}
}
