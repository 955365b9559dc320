/*
 * Checks two screens reached from other screens: the about screen, opened from the main menu's
 * tile, and the settings screen, opened from the coupon screen's top-right corner. Each test
 * clicks the entry point, builds the target activity from the exact intent that was started, and
 * compares the texts shown. The settings test runs under AppTest.LoggedIn so that a login is
 * already set at start.
 */
package com.jalvavex.arguido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class AppInfoSettingsTest extends GuideTestBase {

	@Test
	public void aboutShowsNameAndVersion() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.llAbout).performClick();
		// Building from the started intent passes on whatever extras the menu put in it.
		AppInfoActivity about = Robolectric.buildActivity(AppInfoActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		assertEquals("Arguido", text(about, R.id.tvAppName));
		// versionName of the manifest
		assertEquals("Wersja 1.0", text(about, R.id.tvVersion));
	}

	@Test
	@Config(application = AppTest.LoggedIn.class)
	public void settingsShowLoginAndLogOut() {
		PoiCouponActivity coupon = Robolectric.buildActivity(PoiCouponActivity.class, new Intent().putExtra("poiName", "t1")).setup().get();
		coupon.findViewById(R.id.ll_topRight).performClick();
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, shadowOf(coupon).getNextStartedActivity()).setup().get();
		assertEquals(s.getString(R.string.zalogowany_jako, "jan"), text(s, R.id.tvLogin));

		// Logging out must clear the field and the stored preference, switch the label, hide the
		// button and show the toast.
		s.findViewById(R.id.bttLogout).performClick();
		assertEquals("", App.Login);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(App.context).contains("login"));
		assertEquals(s.getString(R.string.nikt_nie_zalogowany), text(s, R.id.tvLogin));
		assertEquals(View.GONE, s.findViewById(R.id.bttLogout).getVisibility());
		assertEquals(s.getString(R.string.wylogowano), ShadowToast.getTextOfLatestToast());
	}
}
