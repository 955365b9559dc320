package com.jalvavex.arguido;

import static com.jalvavex.arguido.NearbyTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The city directory of the second database and an advertisement's details. */
public class DirectoryTest extends GuideTestBase {

	@Test
	public void directoryListsCategoriesAndOpensAnAdvertisement() {
		// GPS on with a fix, as the menu's tile asks; nobody has set App.loc yet
		at(50.0617, 19.9373);
		// the menu's news tile opens it only in the city mode, which the menu never picks now
		CategoryListActivity list = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
		ListView lv = list.findViewById(R.id.lvCategories);
		// the rows that ship with the app
		assertEquals(Arrays.asList("Hotele", "Hotel Stare Miasto", "Pensjonat Kazimierz", "Muzea", "Muzeum Miasta", "Restauracje",
				"Bar Mleczny", "Restauracja Pod Wieżą"), names(lv));
		row(lv, 1).findViewById(R.id.llContent).performClick();
		DescActivity d = follow(list, DescActivity.class);
		View s = d.getWindow().getDecorView();
		assertEquals("Hotele", text(s, R.id.tvCatName));
		assertEquals("Hotel Stare Miasto", text(s, R.id.tvName));
		assertEquals("31-019 Kraków", text(s, R.id.tvPostalCity));

		d.findViewById(R.id.llCall).performClick();
		assertEquals("tel:123456789", shadowOf(d).getNextStartedActivity().getDataString());
		d.findViewById(R.id.llMail).performClick();
		Intent mail = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("recepcja@example.pl", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("[247m]", text(s, R.id.tvDistance));
		d.findViewById(R.id.llMap).performClick();
		String route = shadowOf(d).getNextStartedActivity().getDataString();
		assertEquals("http://maps.google.com/maps?daddr=50.0633,19.9397(Hotel%20Stare%20Miasto)&mode=w", route);
	}

	@Test
	public void missingDetailsAndPositionAreShown() {
		App.loc = null;
		// Muzeum Miasta: no postal code, phone or e-mail
		DescActivity d = Robolectric.buildActivity(DescActivity.class, new Intent().putExtra("advId", 5L)).setup().get();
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
