package com.jalvavex.arguido;

import static com.jalvavex.arguido.NearbyTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 11: a partner's page, its tracks, and its news by category. */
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

	@Test
	public void newsWithoutTheServerSaySoAndClose() {
		App.SERVICE_URI = "http://127.0.0.1:1";
		NewsCategoriesListActivity cats = Robolectric.buildActivity(NewsCategoriesListActivity.class, new Intent().putExtra("partnerId", "1")).setup().get();
		await(cats::isFinishing);
		assertEquals(cats.getString(R.string.brak_polacznie_z_serwerem), ShadowToast.getTextOfLatestToast());
	}
}
