/*
 * Tests the track editor and the screens it opens, PoiListEditActivity, GathererActivity and
 * NewPOIActivity, by clicking through them. Robolectric only records started intents, so each
 * child's result is handed back to its opener with receiveResult. The request intent, read from
 * last right after follow, is kept for that purpose. GPS fixes come from the shadow
 * LocationManager via fix. Stored state is read with db, which flattens a query to one string so a
 * whole result is checked in one assertEquals.
 */
package com.jalvavex.arguido;

import static android.location.LocationManager.GPS_PROVIDER;
import static com.jalvavex.arguido.ViewTrackTest.row;
import static com.jalvavex.arguido.ViewTrackTest.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/** A new track from the menu, its POIs added, moved, edited and deleted, its photo. */
public class EditTrackTest extends GuideTestBase {

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Rows of the query joined by "|", columns by ",". */
	static String db(String sql, Object... args) {
		// rawQuery binds only strings, so each argument goes through String.valueOf; a long id 7
		// is bound as "7".
		String[] a = new String[args.length];
		for (int i = 0; i < a.length; i++)
			a[i] = String.valueOf(args[i]);
		StringBuilder b = new StringBuilder();
		try (Cursor c = App.myDbHelper.getOpenedDb().rawQuery(sql, a)) {
			while (c.moveToNext())
				for (int i = 0; i < c.getColumnCount(); i++)
					b.append(i == 0 ? (b.length() == 0 ? "" : "|") : ",").append(c.getString(i));
		}
		return b.toString();
	}

	static String trackPois(long id) {
		// POI names in route order, joined by "|".
		return db("select p.name from POI_Track t join POI p on p._id = t.poiId where t.trackId = ? order by t.orderNumber", id);
	}

	/**
	 * A GPS fix at the given point, stamped with the current time and an accuracy of 4 m.
	 */
	static Location fix(double lat, double lng) {
		Location l = new Location(GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(4);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void newTrackFromMenuThenNewPoiAtGpsFix() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.llNewTrack).performClick();
		EditTrackActivity e = follow(menu, EditTrackActivity.class);
		// The POI button is not clickable until the new track has been saved.
		assertFalse(e.findViewById(R.id.ib_pois).isClickable());
		type(e, R.id.etTrackName, "Po Kazimierzu");
		type(e, R.id.etCity, "Kraków");
		type(e, R.id.etLength, "3");
		type(e, R.id.etTime, "90");
		e.findViewById(R.id.bttTopRight).performClick();
		assertEquals(e.getString(R.string.trasa_zapisana), ShadowToast.getTextOfLatestToast());
		assertEquals("Po Kazimierzu,Kraków,OWNED,true", db("select name, city, owner, ordered from Track"));
		// There is only one Track row, so the flattened result is just its id.
		long id = Long.parseLong(db("select _id from Track"));

		e.findViewById(R.id.ib_pois).performClick();
		PoiListEditActivity list = follow(e, PoiListEditActivity.class);
		shadowOf(App.locManager).setProviderEnabled(GPS_PROVIDER, true);
		list.findViewById(R.id.llNewPOI).performClick();
		GathererActivity g = follow(list, GathererActivity.class);
		// Kept so that the gatherer's own result can be delivered to the list at the end.
		Intent toGatherer = last;
		g.findViewById(R.id.llAccept).performClick();
		// Without any fix, accepting only shows a toast and starts nothing.
		assertEquals(g.getString(R.string.brak_pozycji), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(g).getNextStartedActivity());

		shadowOf(App.locManager).simulateLocation(fix(50.0514, 19.9486));
		await(() -> true);
		assertEquals(g.getString(R.string.szerokosc_geo, 50.0514), text(g, R.id.tvLatitude));
		g.findViewById(R.id.llAccept).performClick();
		NewPOIActivity n = follow(g, NewPOIActivity.class);
		assertEquals(n.getString(R.string.nowy_punkt), text(n, R.id.ib_contextMenu));
		Intent toNew = last;
		n.findViewById(R.id.ib_corr).performClick();
		GathererActivity corr = follow(n, GathererActivity.class);
		shadowOf(App.locManager).simulateLocation(fix(50.0515, 19.9487));
		await(() -> true);
		corr.findViewById(R.id.llAccept).performClick();
		// last is now the request from NewPOIActivity to the correcting gatherer. Its result code
		// and intent carry the corrected fix back to n.
		shadowOf(n).receiveResult(last, shadowOf(corr).getResultCode(), shadowOf(corr).getResultIntent());
		type(n, R.id.etName, "Synagoga");
		type(n, R.id.etDesc, "Stara");
		((Spinner) n.findViewById(R.id.spinner1)).setSelection(14);
		n.findViewById(R.id.bttTopRight).performClick();
		assertTrue(n.isFinishing());
		// The saved point holds the corrected fix 50.0515, 19.9487, not the first one. Spinner
		// position 14 is stored as paramId 17 in POI_Params.
		assertEquals("Synagoga,Stara,50.0515,19.9487,17", db("select p.name, p.description, p.latitude, p.longitude, "
				+ "r.paramId from POI p join POI_Track t on t.poiId = p._id join POI_Params r on r.poiId = p._id where t.trackId = ?", id));

		// When NewPOIActivity returns OK, the first gatherer closes, and its result code is then
		// passed on to the list.
		shadowOf(g).receiveResult(toNew, Activity.RESULT_OK, null);
		assertTrue(g.isFinishing());
		shadowOf(list).receiveResult(toGatherer, shadowOf(g).getResultCode(), null);
		// List rows are numbered from 0.
		assertEquals("0. Synagoga", rowText(list, 0, R.id.tvName));
	}

	/**
	 * Text of view id in row pos of the POI list.
	 */
	static String rowText(Activity a, int pos, int id) {
		ListView lv = a.findViewById(R.id.lvTrackPois);
		return ((android.widget.TextView) row(lv, pos, id)).getText().toString();
	}

	static EditTrackActivity edit(long id) {
		return Robolectric.buildActivity(EditTrackActivity.class, new Intent().putExtra("trackId", id)).setup().get();
	}

	@Test
	public void nameRequiredAndListEditsKeptUntilSaved() {
		EditTrackActivity blank = Robolectric.buildActivity(EditTrackActivity.class).setup().get();
		blank.findViewById(R.id.bttTopRight).performClick();
		assertEquals(blank.getString(R.string.brak_nazwy), ShadowToast.getTextOfLatestToast());
		assertEquals("", db("select * from Track"));

		// A track with POIs A, B and C in that order.
		long id = track("Trzy", "OWNED", null, "A", "B", "C");
		ActivityController<EditTrackActivity> c = Robolectric.buildActivity(EditTrackActivity.class,
				new Intent().putExtra("trackId", id)).setup();
		EditTrackActivity e = c.get();
		assertEquals(e.getString(R.string.edycja_trasy), text(e, R.id.ib_contextMenu));
		e.findViewById(R.id.ib_pois).performClick();
		PoiListEditActivity list = follow(e, PoiListEditActivity.class);
		ListView lv = list.findViewById(R.id.lvTrackPois);
		// Clicking row 0 and then row 2 swaps them: A,B,C becomes C,B,A. Deleting row 1 then
		// removes B, leaving C,A.
		row(lv, 0, R.id.ll_content).performClick();
		row(lv, 2, R.id.ll_content).performClick();
		assertEquals("0. C", rowText(list, 0, R.id.tvName));
		row(lv, 1, R.id.ibDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertEquals(2, lv.getAdapter().getCount());

		// The list edits survive the editor's pause and resume and reach the database on save, as
		// "C|A" shows.
		c.pause().resume();
		e.findViewById(R.id.bttTopRight).performClick();
		assertEquals("C|A", trackPois(id));
		assertEquals("true", db("select ordered from Track"));
		Intent back = shadowOf(e).getNextStartedActivity();
		assertEquals(TracksListActivity.class.getName(), back.getComponent().getClassName());
		// After saving, the editor opens the track list in mode 1.
		assertEquals(1, back.getIntExtra("mode", 0));
	}

	@Test
	public void poiEditedMovedByGpsAndDeleted() {
		long id = track("Dwa", "OWNED", null, "A", "B");
		EditTrackActivity e = edit(id);
		e.findViewById(R.id.ib_pois).performClick();
		PoiListEditActivity list = follow(e, PoiListEditActivity.class);
		row((ListView) list.findViewById(R.id.lvTrackPois), 0, R.id.ibFav).performClick();
		NewPOIActivity n = follow(list, NewPOIActivity.class);
		assertEquals(n.getString(R.string.edycja_punktu), text(n, R.id.ib_contextMenu));
		assertEquals("A", text(n, R.id.etName));

		shadowOf(App.locManager).setProviderEnabled(GPS_PROVIDER, true);
		n.findViewById(R.id.ib_corr).performClick();
		GathererActivity g = follow(n, GathererActivity.class);
		Intent toGatherer = last;
		// Before any fix, the correcting gatherer shows the POI's stored latitude.
		assertEquals(g.getString(R.string.szerokosc_geo, 50.06), text(g, R.id.tvLatitude));
		shadowOf(App.locManager).simulateLocation(fix(50.07, 19.95));
		await(() -> true);
		g.findViewById(R.id.llAccept).performClick();
		assertTrue(g.isFinishing());
		// In correction mode, accepting returns a result instead of opening a new point screen.
		assertNull(shadowOf(g).getNextStartedActivity());
		shadowOf(n).receiveResult(toGatherer, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());

		type(n, R.id.etName, "A2");
		n.findViewById(R.id.bttTopRight).performClick();
		// Only A moved. B keeps the coordinates the track was created with.
		assertEquals("A2,50.07,19.95|B,50.07,19.93", db("select p.name, p.latitude, p.longitude from POI_Track t "
				+ "join POI p on p._id = t.poiId where t.trackId = ? order by t.orderNumber", id));

		// The list is still open; after the save, its row 1 is B.
		row((ListView) list.findViewById(R.id.lvTrackPois), 1, R.id.ibFav).performClick();
		n = follow(list, NewPOIActivity.class);
		n.findViewById(R.id.ib_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertTrue(n.isFinishing());
		e.findViewById(R.id.bttTopRight).performClick();
		// Deleting B in the point screen takes effect in the database once the track is saved.
		assertEquals("A2", trackPois(id));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoSavedFittedThenTrackDeleted() throws Exception {
		long id = track("Foto", "OWNED", null, "A");
		EditTrackActivity e = edit(id);
		e.findViewById(R.id.ib_photo).performClick();
		// No in the photo dialog picks an existing image, yes takes a camera shot; both arrive as
		// a chooser.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
		Intent pick = shadowOf(e).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/photo/1");
		shadowOf(e.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		e.findViewById(R.id.bttTopRight).performClick();
		byte[] jpg = Files.readAllBytes(new File(e.getFilesDir(), db("select icon from Track")).toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
		// The photo is fitted to 200 pixels wide at its own aspect: 800x400 becomes 200x100.
		assertEquals(200, saved.getWidth());
		assertEquals(100, saved.getHeight());

		e = edit(id);
		e.findViewById(R.id.ib_deleteTrack).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertTrue(e.isFinishing());
		// Deleting the track removes its Track, POI and POI_Track rows and empties App.tr.
		assertEquals("", db("select _id from Track") + db("select _id from POI") + db("select _id from POI_Track"));
		assertEquals(0, App.tr.length());
	}

	/**
	 * Opens the point screen for the POI at position pos of the track's list.
	 */
	static NewPOIActivity editPoi(long id, int pos) {
		EditTrackActivity e = edit(id);
		e.findViewById(R.id.ib_pois).performClick();
		PoiListEditActivity list = follow(e, PoiListEditActivity.class);
		row((ListView) list.findViewById(R.id.lvTrackPois), pos, R.id.ibFav).performClick();
		return follow(list, NewPOIActivity.class);
	}

	@Test
	public void poiWithWrongPriceStaysOpenUnchangedUntilCorrected() throws Exception {
		long id = track("Dwa", "OWNED", null, "A", "B");
		NewPOIActivity n = editPoi(id, 0);
		type(n, R.id.etName, "A2");
		// A comma decimal is refused. The screen stays open, and neither App.tr nor the database
		// changes.
		type(n, R.id.etPrice, "12,50");
		n.findViewById(R.id.bttTopRight).performClick();
		assertFalse(n.isFinishing());
		assertEquals(n.getString(R.string.blad_zapisu_punktu), ShadowToast.getTextOfLatestToast());
		assertEquals("A", App.tr.getJSONArray("pois").getJSONObject(0).getString("name"));
		assertEquals("A|B", db("select name from POI order by _id"));

		type(n, R.id.etPrice, "12.50");
		n.findViewById(R.id.bttTopRight).performClick();
		assertTrue(n.isFinishing());
		// The corrected price is stored as 12.5, and B, never priced, shows 0.
		assertEquals("A2,12.5|B,0", db("select p.name, p.price from POI_Track t join POI p on p._id = t.poiId "
				+ "where t.trackId = ? order by t.orderNumber", id));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cameraPhotoBecomesPoiIcon() throws Exception {
		long id = track("Foto", "OWNED", null, "A");
		NewPOIActivity n = editPoi(id, 0);
		n.findViewById(R.id.ib_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		Intent shot = shadowOf(n).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, shot.getAction());
		// a camera without an output file answers with a thumbnail and no URI
		shadowOf(n).receiveResult(shot, Activity.RESULT_OK, new Intent().putExtra("data",
				Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
		n.findViewById(R.id.bttTopRight).performClick();
		String icon = db("select icon from POI");
		assertTrue(icon, icon.endsWith(".jpg"));
		byte[] jpg = Files.readAllBytes(new File(n.getFilesDir(), icon).toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
		assertEquals(200, saved.getWidth());
		assertEquals(150, saved.getHeight());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cameraPhotoSavedAfterCropWithoutBitmap() throws Exception {
		long id = track("Foto", "OWNED", null, "A");
		EditTrackActivity e = edit(id);
		ResolveInfo crop = new ResolveInfo();
		crop.activityInfo = new ActivityInfo();
		crop.activityInfo.packageName = "com.android.gallery";
		crop.activityInfo.name = "com.android.gallery.CropImage";
		// A crop activity is registered, so the picked gallery file is sent through the crop
		// screen.
		shadowOf(e.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.camera.action.CROP").setType("image/*"), crop);
		e.findViewById(R.id.ib_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
		Intent pick = shadowOf(e).getNextStartedActivityForResult().intent;
		shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/1.jpg")));
		Intent cropped = shadowOf(e).getNextStartedActivityForResult().intent;
		assertEquals(crop.activityInfo.name, cropped.getComponent().getClassName());
		// The crop result has only a rect and no bitmap. The later camera shot is what ends up
		// saved as the track's icon.
		shadowOf(e).receiveResult(cropped, Activity.RESULT_OK, new Intent().putExtra("rect", "0 0 200 200"));

		e.findViewById(R.id.ib_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		Intent camera = shadowOf(e).getNextStartedActivityForResult().intent;
		shadowOf(e).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data",
				Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
		e.findViewById(R.id.bttTopRight).performClick();
		byte[] jpg = Files.readAllBytes(new File(e.getFilesDir(), db("select icon from Track where _id = ?", id)).toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
		assertEquals(200, saved.getWidth());
		assertEquals(150, saved.getHeight());
	}
}
