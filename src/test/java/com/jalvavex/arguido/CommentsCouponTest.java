/*
 * Tests the comments screen against the server at App.SERVICE_URI and the coupon screen against
 * imported data. serverComments reads the raw GetComments reply for POI 107, so the checks see
 * what the server really stored, not just what the list shows. post opens the add-comment dialog,
 * types the text and confirms it.
 */
package com.jalvavex.arguido;

import static com.jalvavex.arguido.NearbyTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The comments and coupon screens started with their extras. */
public class CommentsCouponTest extends GuideTestBase {

	static String serverComments() throws Exception {
		// With the delimiter \A, the whole stream is one token. An empty reply makes next() throw
		// NoSuchElementException.
		try (Scanner s = new Scanner(new URL(App.SERVICE_URI + "/GetComments/107").openStream(), "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	static void post(PoiCommentsActivity a, String text) {
		a.findViewById(R.id.bttAddComment).performClick();
		// This relies on the click showing the dialog at once, so the latest dialog is this one.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.etComment)).setText(text);
		d.findViewById(R.id.btn_yes).performClick();
	}

	@Test
	public void commentsAreReadAndPostedBySignedInUsers() throws Exception {
		App.Login = "jan";
		Intent i = new Intent().putExtra("poiId", 107).putExtra("poiName", "Kawiarnia Pod Arkadami");
		PoiCommentsActivity a = Robolectric.buildActivity(PoiCommentsActivity.class, i).setup().get();
		ListView lv = a.findViewById(R.id.lvComments);
		await(() -> lv.getAdapter() != null);
		assertEquals("Kawiarnia Pod Arkadami", text(a.getWindow().getDecorView(), R.id.tvName));
		assertTrue(names(lv, R.id.tvText).contains("Miła obsługa, kupon działa."));

		// The nanoTime suffix makes the text unique, so a comment left by an earlier run on the
		// same server cannot satisfy these checks.
		String mine = "Komentarz " + System.nanoTime();
		post(a, mine);
		await(() -> names(lv, R.id.tvText).contains(mine));
		// The new row's nick is the login in effect when post was called.
		assertEquals("jan", text(row(lv, names(lv, R.id.tvText).indexOf(mine)), R.id.tvNick));
		assertTrue(serverComments().contains(mine));

		// nobody signed in: the server refuses and nothing is listed
		App.Login = "";
		String refused = "Anonim " + System.nanoTime();
		post(a, refused);
		await(() -> a.getString(R.string.brak_polacznie_z_serwerem).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(names(lv, R.id.tvText).contains(refused));
		assertFalse(serverComments().contains(refused));

		a.findViewById(R.id.ll_topRight).performClick();
		follow(a, SettingsActivity.class);
	}

	@Test
	public void couponShowsItsImageAndText() {
		// The coupon screen reads coupon 1 from the database, so the track that carries it is
		// imported first.
		importTrack("4");
		Intent i = new Intent().putExtra("couponId", 1).putExtra("poiName", "Kawiarnia Pod Arkadami");
		PoiCouponActivity a = Robolectric.buildActivity(PoiCouponActivity.class, i).setup().get();
		assertEquals("Kawiarnia Pod Arkadami", text(a.getWindow().getDecorView(), R.id.tvName));
		assertEquals("Rabat 20% na kawę po okazaniu kuponu", text(a.getWindow().getDecorView(), R.id.tvDesc));
		BitmapDrawable img = (BitmapDrawable) ((ImageView) a.findViewById(R.id.ivCoupon)).getDrawable();
		assertNotNull(img.getBitmap());
		a.findViewById(R.id.ll_topRight).performClick();
		follow(a, SettingsActivity.class);
	}
}
