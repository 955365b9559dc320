package com.jalvavex.arguido;

import static com.jalvavex.arguido.NearbyTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A partner's page, its tracks, and its news by category. */
public class PartnerNewsTest extends GuideTestBase {

	static ListView loaded(android.app.Activity a) {
		ListView lv = a.findViewById(R.id.lvList);
		await(() -> lv.getAdapter() != null);
		return lv;
	}

	@Test
	public void partnerPageLeadsToItsTracksAndNews() {
		importTrack("4");
		Intent i = new Intent().putExtra("mode", 4).putExtra("city", "Kawiarnia Pod Arkadami").putExtra("partnerId", "1");
		ViewPartnerActivity p = Robolectric.buildActivity(ViewPartnerActivity.class, i).setup().get();
		View screen = p.getWindow().getDecorView();
		assertEquals("Kawiarnia Pod Arkadami", text(screen, R.id.tvName));
		assertTrue(text(screen, R.id.tvDesc).startsWith("Kawiarnia przy Rynku Głównym"));

		p.findViewById(R.id.llShowPois).performClick();
		TracksListActivity tracks = follow(p, TracksListActivity.class);
		assertEquals(Arrays.asList("Coffee round the square"), names((ListView) tracks.findViewById(R.id.lvOwnTracks)));

		p.findViewById(R.id.ibFacebook).performClick();
		NewsCategoriesListActivity cats = follow(p, NewsCategoriesListActivity.class);
		ListView lv = loaded(cats);
		assertEquals(Arrays.asList("Promocje", "Wydarzenia"), names(lv));
		row(lv, 0).findViewById(R.id.llContent).performClick();
		NewsListActivity news = follow(cats, NewsListActivity.class);
		lv = loaded(news);
		// newest first, with the separator between
		assertEquals(Arrays.asList("Kawa dnia", "Wcześniejsze promocje", "Ciasto do kawy"), names(lv));
		row(lv, 2).findViewById(R.id.ll_content).performClick();
		NewsDetailsActivity details = follow(news, NewsDetailsActivity.class);
		screen = details.getWindow().getDecorView();
		assertEquals("Ciasto do kawy", text(screen, R.id.tvTitle));
		assertEquals("Do każdej dużej kawy szarlotka gratis.", text(screen, R.id.tvContent));
		assertEquals("2015-04-20 08:00:00", text(screen, R.id.tvDate));
	}

	/**
	 * Opens the list of category 1 of partner 1 with its icon tasks held, binds item from into a
	 * new row view, which starts the icon task of its own, and rebinds the view to item to, as a
	 * scroll does; then lets the tasks end and gives the icon the view shows.
	 */
	static int iconAfterScrolling(Class<? extends Activity> c, int from, int to) {
		ActivityController<? extends Activity> a = Robolectric.buildActivity(c, new Intent().putExtra("partnerId", "1").putExtra("catId", "1")).create();
		// queued behind the list's own request on AsyncTask's serial executor, ahead of any icon
		CountDownLatch hold = holdTasks();
		ListView lv = loaded(a.start().resume().visible().get());
		Adapter ad = lv.getAdapter();
		View v = ad.getView(to, ad.getView(from, null, lv), lv);
		hold.countDown();
		awaitQueuedTasks();
		return shadowOf(((ImageView) v.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void lateIconsStayWithTheirItems() {
		// Promocje has an icon, Wydarzenia none
		assertEquals(R.drawable.news, iconAfterScrolling(NewsCategoriesListActivity.class, 0, 1));
		// Kawa dnia has one, Ciasto do kawy none
		assertEquals(R.drawable.news2, iconAfterScrolling(NewsListActivity.class, 0, 2));
	}

	@Test
	public void newsWithoutTheServerSaySoAndClose() {
		App.SERVICE_URI = "http://127.0.0.1:1";
		NewsCategoriesListActivity cats = Robolectric.buildActivity(NewsCategoriesListActivity.class, new Intent().putExtra("partnerId", "1")).setup().get();
		await(cats::isFinishing);
		assertEquals(cats.getString(R.string.brak_polacznie_z_serwerem), ShadowToast.getTextOfLatestToast());
	}
}
