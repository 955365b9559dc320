/*
 * Drives TracksListActivity against the guide server and the app database. start opens the list
 * with a mode, city and id and waits for its progress dialog to close. click binds a row and
 * clicks one of its views. dialog fills and answers the activity's current dialog, and field reads
 * back one database value. Each test then checks favourites, opening a track, deleting it with its
 * POIs and partner, offers to update old tracks, and logging in to upload, sync or import tracks.
 * awaitToast waits for results, since network work ends asynchronously.
 */
package com.jalvavex.arguido;

import static com.jalvavex.arguido.CityListTest.insert;
import static com.jalvavex.arguido.CityListTest.name;
import static com.jalvavex.arguido.CityListTest.next;
import static com.jalvavex.arguido.CityListTest.row;
import static com.jalvavex.arguido.NetHelperTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@Config(qualifiers = "pl")
public class TracksListTest extends GuideTestBase {

	static TracksListActivity start(int mode, String city, String id) {
		Intent i = new Intent().putExtra("mode", mode).putExtra("city", city).putExtra("id", id);
		TracksListActivity t = Robolectric.buildActivity(TracksListActivity.class, i).setup().get();
		// Rows are only in the list once the loading dialog is gone, so callers can read the
		// adapter right away.
		await(() -> !t.pDialog.isShowing());
		return t;
	}

	static View click(TracksListActivity t, int row, int id) {
		// The row is bound fresh through CityListTest.row, and the view with the given id inside
		// it is clicked.
		View v = row((ListView) t.findViewById(R.id.lvOwnTracks), row).findViewById(id);
		v.performClick();
		return v;
	}

	/**
	 * One text is the id to import and goes to etId. Two texts go to etLogin and etPass, in that
	 * order. With no texts the button is just clicked.
	 */
	static void dialog(TracksListActivity t, int button, String... texts) {
		int[] ids = {R.id.etLogin, R.id.etPass};
		for (int i = 0; i < texts.length; i++)
			((EditText) t.dialog.findViewById(texts.length == 1 ? R.id.etId : ids[i])).setText(texts[i]);
		t.dialog.findViewById(button).performClick();
	}

	static void awaitToast(int res) {
		// The latest toast is compared, so a test waiting twice for the same text must reset
		// ShadowToast in between.
		await(() -> App.context.getString(res).equals(ShadowToast.getTextOfLatestToast()));
	}

	static String field(String sql) {
		// stringForQuery returns the first column of the first row.
		return DatabaseUtils.stringForQuery(App.myDbHelper.getOpenedDb(), sql, null);
	}

	@Test
	public void guideListFavouriteNewsOpenDelete() {
		importTrack("1");
		importTrack("3");
		insert("Partner", "_id", 9, "name", "P", "city", "Kraków", "desc", "", "icon", "");
		TracksListActivity t = start(0, "Kraków", null);
		ListView lv = t.findViewById(R.id.lvOwnTracks);
		// Two tracks are imported, but only one row shows for city Kraków.
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Królewski Kraków", name(lv, 0));
		t.findViewById(R.id.ibFacebook).performClick();
		// The button opens the news of partner 9, which was inserted for Kraków.
		assertEquals("9", next(t, NewsCategoriesListActivity.class).getStringExtra("partnerId"));

		View fav = click(t, 0, R.id.llFav);
		assertEquals(View.VISIBLE, fav.findViewById(R.id.tvFav).getVisibility());
		// Tapping the favourite area shows the mark and stores favorite = 1 in the track row.
		assertEquals("1", field("select favorite from Track where sourceId = 1"));
		click(t, 0, R.id.llContent);
		assertEquals(Long.valueOf(field("select _id from Track where sourceId = 1")),
				next(t, ViewTrackActivity.class).getExtras().get("trackId"));

		click(t, 0, R.id.ibDelete);
		dialog(t, R.id.btn_yes);
		// Deleting after yes removes the row from the list and the track's POIs 101 to 105. It
		// leaves no POI_Params or POI_Track rows that point at a deleted POI or track.
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(0, count("Track", "sourceId = 1"));
		assertEquals(0, count("POI", "sourceId between 101 and 105"));
		assertEquals(0, count("POI_Params", "poiId not in (select _id from POI)"));
		assertEquals(0, count("POI_Track", "trackId not in (select _id from Track)"));
		// The 5 links left point at tracks still in the table, since none points at a missing one.
		assertEquals(5, count("POI_Track", null));
	}

	@Test
	public void partnerGoesWithItsLastTrack() {
		importTrack("4");
		insert("Track", "name", "Druga", "owner", "PARTNER", "partnerId", 1, "time", 0, "city", "", "description", "");
		// The partner has two tracks, the imported one and "Druga" with partnerId 1.
		TracksListActivity t = start(4, "Kawiarnia", "1");
		t.findViewById(R.id.ibFacebook).performClick();
		assertEquals("1", next(t, NewsCategoriesListActivity.class).getStringExtra("partnerId"));
		ListView lv = t.findViewById(R.id.lvOwnTracks);
		assertEquals(2, lv.getAdapter().getCount());
		click(t, 0, R.id.ibDelete);
		dialog(t, R.id.btn_yes);
		// After the first delete the partner still has "Druga", so its row stays.
		assertEquals(1, count("Partner", "_id = 1"));
		assertEquals("Druga", name(lv, 0));
		click(t, 0, R.id.ibDelete);
		dialog(t, R.id.btn_yes);
		// Deleting its last track also removes the partner.
		assertEquals(0, count("Partner", null));
	}

	@Test
	public void trackWithoutTimeDeletedFromItsRecycledRow() {
		long kept = insert("Track", "name", "Z czasem", "description", "", "city", "Kraków", "owner", "DOWNLOADED", "time", 30);
		insert("Track", "name", "Bez czasu", "description", "", "city", "Kraków", "owner", "DOWNLOADED");
		TracksListActivity t = start(2, null, null);
		ListView lv = t.findViewById(R.id.lvOwnTracks);
		// Row 1, which has no time, is bound into the view first bound to row 0. Delete must act
		// on the track bound last, not the one the recycled view first showed.
		View v = lv.getAdapter().getView(1, lv.getAdapter().getView(0, null, lv), lv);
		assertEquals("Bez czasu", text(v, R.id.tvName));
		v.findViewById(R.id.ibDelete).performClick();
		dialog(t, R.id.btn_yes);
		// group_concat lists the remaining ids, so only the track with a time may be left.
		assertEquals(String.valueOf(kept), field("select group_concat(_id) from Track"));
	}

	@Test
	public void updatesDeclinedGreenThenSyncedOrAllDownloaded() {
		importTrack("1");
		// A lastUpdate of '0' and a changed name make the track look out of date, so the list
		// offers an update when it opens.
		App.myDbHelper.getOpenedDb().execSQL("update Track set lastUpdate = '0', name = 'Stara'");
		TracksListActivity t = start(0, "Kraków", null);
		// Declining the offer leaves the single track to be updated from its row.
		dialog(t, R.id.btn_no);
		ImageView sync = (ImageView) click(t, 0, R.id.ibSync);
		// After declining, the row's sync icon is drawn from R.drawable.refreshgreen.
		assertEquals(R.drawable.refreshgreen, shadowOf(sync.getDrawable()).getCreatedFromResId());
		awaitToast(R.string.trasa_pobrana);
		assertEquals("Królewski Kraków", field("select name from Track"));

		App.myDbHelper.getOpenedDb().execSQL("update Track set lastUpdate = '0', name = 'Stara'");
		t = start(0, "Kraków", null);
		// Accepting the offer downloads every outdated track, shown by the plural toast and a new
		// lastUpdate.
		dialog(t, R.id.btn_yes);
		awaitToast(R.string.trasy_pobrane);
		assertEquals("Królewski Kraków", field("select name from Track"));
		assertNotEquals("0", field("select lastUpdate from Track"));
	}

	@Test
	public void updatesDownloadedWithTheServerGoneIsNoSuccess() {
		importTrack("1");
		App.myDbHelper.getOpenedDb().execSQL("update Track set lastUpdate = '0', name = 'Stara'");
		TracksListActivity t = start(0, "Kraków", null);
		// Set after the list has opened, so only the update request goes to this port, where the
		// test expects no server to answer.
		App.SERVICE_URI = "http://127.0.0.1:9";
		dialog(t, R.id.btn_yes);
		awaitToast(R.string.brak_polacznie_z_serwerem);
		// A failed download leaves the old data in place.
		assertEquals("Stara", field("select name from Track"));
	}

	@Test
	public void ownTrackUploadsAfterLoginAndAutomatorPoisSync() throws Exception {
		// The nanoTime suffix keeps this run's upload apart from tracks uploaded by earlier runs
		// on the same server.
		String name = "Trasa t2 " + System.nanoTime();
		long tr = insert("Track", "name", name, "description", "", "city", "Kraków", "owner", "OWNED",
				"ordered", "true", "length", 1, "time", 30);
		long p = insert("POI", "name", "Nowy", "description", "", "latitude", 50.06, "longitude", 19.94, "altitude", 0, "price", 0);
		insert("POI_Params", "poiId", p, "paramId", 6);
		insert("POI_Track", "poiId", p, "trackId", tr, "description", "", "orderNumber", 0);
		long au = insert("Track", "name", "Auto", "description", "", "city", "Kraków", "owner", "AUTOMATOR", "time", 0);
		// An AUTOMATOR track whose POI has server id 101 and an old name, to be refreshed by the
		// second sync.
		long q = insert("POI", "sourceId", 101, "name", "Stara");
		insert("POI_Track", "poiId", q, "trackId", au, "description", "", "orderNumber", 0);
		TracksListActivity t = start(1, null, null);

		click(t, 0, R.id.ibSync);
		dialog(t, R.id.btn_yes, "jan", "zle");
		// A wrong password gives R.string.blad_logowania and leaves App.Login empty, so the next
		// sync asks again.
		awaitToast(R.string.blad_logowania);
		assertEquals("", App.Login);
		click(t, 0, R.id.ibSync);
		dialog(t, R.id.btn_yes, "jan", "jan123");
		awaitToast(R.string.synchronizacja_wykonana);
		assertEquals("jan", PreferenceManager.getDefaultSharedPreferences(App.context).getString("login", ""));
		// Uploading gives the track a server id and clears lastUpdate. The server then returns the
		// name, the owner and, as the POI's id, the server id now stored for the local POI.
		String sid = field("select sourceId from Track where _id = " + tr);
		assertEquals("", field("select lastUpdate from Track where _id = " + tr));
		JSONObject s = new JSONObject(NetHelper.ResponseToString(NetHelper.SendGetRequest("GetTrackNew/" + sid + "/x")));
		assertEquals(name, s.getString("name"));
		assertEquals("jan", s.getString("owner"));
		assertEquals(field("select sourceId from POI where _id = " + p), s.getJSONArray("pois").getJSONObject(0).getString("id"));

		// The next toast has the same text as the last one, so it is cleared to let awaitToast
		// wait for the new one.
		ShadowToast.reset();
		// Already logged in, so the AUTOMATOR row syncs without a dialog. It brings the POI's
		// server name, comment 1003 and a locale row.
		click(t, 1, R.id.ibSync);
		awaitToast(R.string.synchronizacja_wykonana);
		assertEquals("Sukiennice", field("select name from POI where _id = " + q));
		assertEquals(1, count("Comment", "_id = 1003"));
		assertEquals(1, count("PoiLocale", "poiId = " + q));
	}

	@Test
	public void ownTracksFromTheServerAfterLogin() {
		TracksListActivity t = start(1, null, null);
		t.findViewById(R.id.llBottomBar).performClick();
		dialog(t, R.id.btn_yes, "jan", "jan123");
		awaitToast(R.string.zalogowano);
		TrackDownloadListActivity d = Robolectric.buildActivity(TrackDownloadListActivity.class,
				next(t, TrackDownloadListActivity.class)).setup().get();
		ListView lv = d.findViewById(R.id.lvTrackPois);
		int i = 0;
		// Rows are scanned until the server's "Moja trasa" is found.
		while (!name(lv, i).equals("Moja trasa"))
			i++;
		row(lv, i).findViewById(R.id.chbSelected).performClick();
		// The selected track is downloaded and the screen closes itself. The copy is stored as
		// OWNED with sourceId 5.
		d.findViewById(R.id.llNewPOI).performClick();
		await(d::isFinishing);
		assertEquals(1, count("Track", "sourceId = 5 and owner = 'OWNED'"));
	}

	@Test
	public void friendTrackImportedByIdAndSyncedAfterLogin() {
		TracksListActivity t = start(2, null, null);
		t.findViewById(R.id.llBottomBar).performClick();
		dialog(t, R.id.btn_yes, "ola", "ola456");
		awaitToast(R.string.zalogowano);
		t.findViewById(R.id.llBottomBar).performClick();
		// After login, the bottom bar asks for a track id. Id 999 gets
		// R.string.trasa_nie_istnieje, and id 5 is imported as DOWNLOADED.
		dialog(t, R.id.btn_yes, "999");
		awaitToast(R.string.trasa_nie_istnieje);
		t.findViewById(R.id.llBottomBar).performClick();
		dialog(t, R.id.btn_yes, "5");
		awaitToast(R.string.trasa_pobrana);
		assertEquals("Moja trasa", name((ListView) t.findViewById(R.id.lvOwnTracks), 0));
		assertEquals(1, count("Track", "sourceId = 5 and owner = 'DOWNLOADED'"));

		// Clearing the login makes the row's sync ask for the login dialog again before it
		// downloads.
		App.Login = "";
		App.myDbHelper.getOpenedDb().execSQL("update Track set name = 'Stara'");
		ShadowToast.reset();
		click(t, 0, R.id.ibSync);
		dialog(t, R.id.btn_yes, "ola", "ola456");
		awaitToast(R.string.trasa_pobrana);
		assertEquals("Moja trasa", field("select name from Track"));
	}
}
