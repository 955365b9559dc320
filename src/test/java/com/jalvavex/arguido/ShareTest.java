/*
 * Checks FacebookShareDialog for shared tracks. The first test goes from ViewTrackActivity's share
 * button to the dialog and checks the text, which is R.string.tresc_udostepnienia filled with the
 * track name and its server id. When the package manager resolves a plain-text ACTION_SEND for the
 * Facebook package, yes sends straight to it. The second test registers no such app, so yes starts
 * a chooser and no starts nothing. Every path ends with the dialog finishing.
 */
package com.jalvavex.arguido;

import static com.jalvavex.arguido.ViewTrackTest.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The share dialog of an uploaded own track. */
public class ShareTest extends GuideTestBase {

	@Test
	public void sharesNameAndServerIdToFacebook() {
		// An OWNED track with server id 4711; in ViewTrackTest such a track's button opens the
		// share dialog.
		ViewTrackActivity v = ViewTrackTest.view(track("Wieczorny spacer", "OWNED", 4711));
		v.findViewById(R.id.ibFacebook).performClick();
		FacebookShareDialog d = follow(v, FacebookShareDialog.class);
		// The id goes in as the string "4711", as the dialog gets it in its trackId extra.
		String message = d.getString(R.string.tresc_udostepnienia, "Wieczorny spacer", "4711");
		assertEquals(message, text(d, R.id.tvMessage));

		// Resolve info for ACTION_SEND pinned to the Facebook package makes the app look
		// installed, so the dialog targets it instead of a chooser.
		ResolveInfo fb = new ResolveInfo();
		fb.activityInfo = new ActivityInfo();
		fb.activityInfo.packageName = "com.facebook.katana";
		fb.activityInfo.name = "com.facebook.katana.Share";
		shadowOf(d.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.facebook.katana"), fb);
		d.findViewById(R.id.btn_yes).performClick();
		Intent sent = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.facebook.katana", sent.getPackage());
		assertEquals(message, sent.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(d.isFinishing());
	}

	@Test
	public void withoutFacebookAChooserAndNoSendsNothing() {
		// No resolve info is registered here, so the Facebook app looks absent.
		track("Nad Wisłą", "AUTOMATOR", 12);
		// Starts the dialog directly, with the extras ViewTrackActivity passes: trackId as a
		// string and mode "share".
		Intent start = new Intent().putExtra("trackId", "12").putExtra("poiName", "").putExtra("mode", "share");
		FacebookShareDialog d = Robolectric.buildActivity(FacebookShareDialog.class, start).setup().get();
		d.findViewById(R.id.btn_yes).performClick();
		Intent chooser = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// No package is set, so any app in the chooser may take the text.
		assertNull(send.getPackage());
		assertEquals(d.getString(R.string.tresc_udostepnienia, "Nad Wisłą", "12"), send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(d.isFinishing());

		// A fresh dialog is needed because the first one is already finishing.
		d = Robolectric.buildActivity(FacebookShareDialog.class, start).setup().get();
		d.findViewById(R.id.btn_no).performClick();
		// No sends nothing but still closes the dialog.
		assertNull(shadowOf(d).getNextStartedActivity());
		assertTrue(d.isFinishing());
	}
}
