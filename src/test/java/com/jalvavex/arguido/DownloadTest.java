/*
 * Tests downloading guides from the server. The first test goes from the city list's partner page
 * to ServerFlipperListActivity and then TrackDownloadListActivity, selects one track and downloads
 * it. It then counts what landed in each table and on disk. Other tests point App.SERVICE_URI at a
 * local port and expect the no-server toast. The last one holds the AsyncTask queue to check that
 * leaving the screen dismisses the loading dialog.
 */
package com.jalvavex.arguido;

import static com.jalvavex.arguido.CityListTest.name;
import static com.jalvavex.arguido.CityListTest.next;
import static com.jalvavex.arguido.CityListTest.row;
import static com.jalvavex.arguido.NetHelperTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends GuideTestBase {

	@Test
	public void partnerGuideDownloadsWithAllItHolds() {
		CityListActivity c = Robolectric.buildActivity(CityListActivity.class).setup().get();
		// ibNext shows the partner page, whose bottom bar starts the server list. next consumes
		// that intent to build the next screen.
		c.findViewById(R.id.ibNext).performClick();
		c.findViewById(R.id.llBottomBar).performClick();
		ServerFlipperListActivity s = Robolectric.buildActivity(ServerFlipperListActivity.class,
				next(c, ServerFlipperListActivity.class)).setup().get();
		ListView cities = s.findViewById(R.id.lvCities), partners = s.findViewById(R.id.lvPartners);
		assertEquals("Cracow", name(cities, 0));
		assertEquals("Gdansk", name(cities, 1));
		assertEquals(1, partners.getAdapter().getCount());
		row(partners, 0).findViewById(R.id.llContent).performClick();
		Intent i = next(s, TrackDownloadListActivity.class);
		// For a partner guide, the city extra carries the partner's name and user is PARTNER.
		assertEquals("Kawiarnia Pod Arkadami", i.getStringExtra("city"));
		assertEquals("PARTNER", i.getStringExtra("user"));

		TrackDownloadListActivity d = Robolectric.buildActivity(TrackDownloadListActivity.class, i).setup().get();
		ListView tracks = d.findViewById(R.id.lvTrackPois);
		assertEquals("Coffee round the square", name(tracks, 0));
		ImageView icon = row(tracks, 0).findViewById(R.id.icon);
		// The icon is replaced by a 24-pixel-wide bitmap only after it has loaded, so wait for
		// that before checking the row.
		await(() -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 24);
		row(tracks, 0).findViewById(R.id.chbSelected).performClick();
		d.findViewById(R.id.llNewPOI).performClick();
		// The download screen finishes once the download completes, so waiting on isFinishing
		// orders the checks below after it.
		await(d::isFinishing);
		assertEquals(d.getString(R.string.trasy_pobrane), ShadowToast.getTextOfLatestToast());

		assertEquals(1, count("Track", "sourceId = 4 and owner = 'PARTNER' and partnerId = 1"));
		assertEquals(1, count("TrackLocale", "locale = 'en' and name = 'Coffee round the square'"));
		// The downloaded track links two POIs.
		assertEquals(2, count("POI_Track", null));
		assertEquals(1, count("POI", "sourceId = 107 and couponId = 1 and fullTemplate = '107'"));
		assertEquals(1, count("Coupon", "_id = 1 and image = 'coupon1.jpg'"));
		assertEquals(3, count("Comment", "_id in (1001, 1002, 1003)"));
		assertEquals(1, count("Partner", "_id = 1 and name = 'Kawiarnia Pod Arkadami' and icon = 'partner1.jpg'"));
		assertTrue(new File(d.getFilesDir(), "101/zwiedzanie.html").exists());
		assertTrue(new File(d.getFilesDir(), "107/index.txt").exists());

		// Back on the server list the guide now held is no longer offered.
		shadowOf(s).receiveResult(i, Activity.RESULT_OK, null);
		await(() -> s.findViewById(R.id.tvPartnersEmpty).getVisibility() == View.VISIBLE);
	}

	@Test
	public void downloadWithTheServerGoneIsNoSuccess() {
		Intent i = new Intent().putExtra("city", "Cracow").putExtra("user", "AGM");
		TrackDownloadListActivity d = Robolectric.buildActivity(TrackDownloadListActivity.class, i).setup().get();
		row(d.findViewById(R.id.lvTrackPois), 0).findViewById(R.id.chbSelected).performClick();
		// The address is switched after the list has loaded, so only the download request fails.
		// The zero Track count shows that nothing was kept.
		App.SERVICE_URI = "http://127.0.0.1:9";
		d.findViewById(R.id.llNewPOI).performClick();
		await(d::isFinishing);
		assertEquals(d.getString(R.string.brak_polacznie_z_serwerem), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("Track", null));
	}

	@Test
	public void listsCloseWithoutTheServer() {
		App.SERVICE_URI = "http://127.0.0.1:9";
		String noServer = App.context.getString(R.string.brak_polacznie_z_serwerem);
		ServerFlipperListActivity s = Robolectric.buildActivity(ServerFlipperListActivity.class).setup().get();
		await(s::isFinishing);
		assertEquals(noServer, ShadowToast.getTextOfLatestToast());
		Intent i = new Intent().putExtra("city", "Cracow").putExtra("user", "AGM");
		TrackDownloadListActivity d = Robolectric.buildActivity(TrackDownloadListActivity.class, i).setup().get();
		await(d::isFinishing);
		// One toast comes from each of the two screens, and both close.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void leavingWhileTheListLoadsClosesItsDialog() {
		// the list's request waits behind this task on AsyncTask's serial executor
		CountDownLatch hold = holdTasks();
		ActivityController<ServerFlipperListActivity> c = Robolectric.buildActivity(ServerFlipperListActivity.class).setup();
		assertTrue(c.get().pDialog.isShowing());
		c.pause().stop().destroy();
		assertFalse(c.get().pDialog.isShowing());
		// Release the held task and drain the queue, so the queued request has run before the test
		// ends.
		hold.countDown();
		awaitQueuedTasks();
	}
}
