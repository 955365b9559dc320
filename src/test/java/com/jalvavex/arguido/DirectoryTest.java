package com.jalvavex.arguido;

import static com.jalvavex.arguido.NearbyTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 13: the city directory of the second database and an advertisement's details. */
public class DirectoryTest extends GuideTestBase {

	static long adv(long cat, String title, String postal, String phone, String email) {
		ContentValues cv = new ContentValues();
		cv.put("Title", title);
		cv.put("Subtitle", title + " sp. z o.o.");
		cv.put("Address", "Rynek Główny 1");
		cv.put("Postal_code", postal);
		cv.put("City", "Kraków");
		cv.put("Lat", 50.0620);
		cv.put("Long", 19.9373);
		cv.put("Phone", phone);
		cv.put("WWW", "");
		cv.put("Email", email);
		cv.put("Category_Id", cat);
		return App.myWtAGMDbHelper.getOpenedDb().insert("Advertisement", null, cv);
	}

	static long cat(String name) {
		ContentValues cv = new ContentValues();
		cv.put("Main_name", name);
		return App.myWtAGMDbHelper.getOpenedDb().insert("Category", null, cv);
	}

	@Test
	public void directoryListsCategoriesAndOpensAnAdvertisement() {
		long hotels = cat("Hotele"), food = cat("Bary");
		adv(hotels, "Hotel Pod Różą", "31-010", "123456789", "recepcja@example.pl");
		adv(food, "Bar Mleczny", "", "", "");
		adv(food, "Bar Aperitif", "", "", "");
		// GPS on with a fix, as the menu's tile asks; nobody has set App.loc yet
		at(50.0617, 19.9373);
		// the menu's news tile opens it only in the city mode, which the menu never picks now
		CategoryListActivity list = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
		ListView lv = list.findViewById(R.id.lvCategories);
		assertEquals(Arrays.asList("Bary", "Bar Aperitif", "Bar Mleczny", "Hotele", "Hotel Pod Różą"), names(lv));
		row(lv, 4).findViewById(R.id.llContent).performClick();
		DescActivity d = follow(list, DescActivity.class);
		View s = d.getWindow().getDecorView();
		assertEquals("Hotele", text(s, R.id.tvCatName));
		assertEquals("Hotel Pod Różą", text(s, R.id.tvName));
		assertEquals("31-010 Kraków", text(s, R.id.tvPostalCity));

		d.findViewById(R.id.llCall).performClick();
		assertEquals("tel:123456789", shadowOf(d).getNextStartedActivity().getDataString());
		d.findViewById(R.id.llMail).performClick();
		Intent mail = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("recepcja@example.pl", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("[33m]", text(s, R.id.tvDistance));
		d.findViewById(R.id.llMap).performClick();
		String route = shadowOf(d).getNextStartedActivity().getDataString();
		assertEquals("http://maps.google.com/maps?daddr=50.062,19.9373(Hotel%20Pod%20R%C3%B3%C5%BC%C4%85)&mode=w", route);
	}

	@Test
	public void missingDetailsAndPositionAreShown() {
		long adv = adv(cat("Bary"), "Bar Mleczny", "", "", "");
		App.loc = null;
		DescActivity d = Robolectric.buildActivity(DescActivity.class, new Intent().putExtra("advId", adv)).setup().get();
		View s = d.getWindow().getDecorView();
		assertEquals("Kraków", text(s, R.id.tvPostalCity));
		assertEquals(d.getString(R.string.odleglosc_nieznana), text(s, R.id.tvDistance));
		assertEquals(d.getString(R.string.brak), text(s, R.id.tvPhone));
		assertFalse(d.findViewById(R.id.llCall).isEnabled());
		assertFalse(d.findViewById(R.id.llMail).isEnabled());
		d.findViewById(R.id.llMap).performClick();
		assertEquals(d.getString(R.string.brak_gps), ShadowToast.getTextOfLatestToast());
	}
}
