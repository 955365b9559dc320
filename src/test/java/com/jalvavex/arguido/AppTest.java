/*
 * Checks App's start-up and its static helpers. The tests cover reading culture and login at
 * start, sending the push registration to a local GuideServer, the GPS prompt dialogs and
 * checkFeatures. The LoggedIn subclass stores a login preference before App.onCreate runs and
 * catches the AsyncTasks it starts in held. This lets a test point SERVICE_URI at its own server
 * before those tasks run.
 */
package com.jalvavex.arguido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import guideserver.GuideServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Collections;

public class AppTest extends GuideTestBase {

	/**
	 * App as the manifest starts it, on a device where "jan" logged in earlier; the background
	 * work App starts is held until the test has pointed it at the server.
	 */
	public static class LoggedIn extends App {
		/**
		 * Static because Robolectric creates the application itself, so the test can reach this
		 * executor only through the class.
		 */
		static PausedExecutorService held;

		@Override
		public void onCreate() {
			// commit writes synchronously, so super.onCreate already reads the stored login.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("login", "jan").commit();
			held = new PausedExecutorService();
			// The executor is overridden only around super.onCreate and cleared afterwards, so
			// only the tasks App starts during its own creation end up in held.
			ShadowPausedAsyncTask.overrideExecutor(held);
			super.onCreate();
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
	}

	@Test
	@Config(qualifiers = "pl", application = LoggedIn.class)
	public void startReadsCultureAndLoginAndRegistersForPush() throws Exception {
		// The "pl" qualifier sets the device locale, which App reads into culture.
		assertEquals("pl", App.culture);
		assertEquals("jan", App.Login);

		// Port 0 lets the server take a free port, which port() reports back.
		GuideServer own = GuideServer.start(0);
		try {
			App.SERVICE_URI = "http://127.0.0.1:" + own.port();
			// Runs the held start-up tasks now that the service address points at the local
			// server.
			LoggedIn.held.runAll();
			// the stand-in keeps the ids it was sent in GuideStore.gcmIds, which it does not expose
			Field f = GuideServer.class.getDeclaredField("store");
			f.setAccessible(true);
			Object store = f.get(own);
			Field ids = store.getClass().getDeclaredField("gcmIds");
			ids.setAccessible(true);
			// The expected id comes from registering with the same sender id; the server must have
			// received exactly that one id.
			String id = GoogleCloudMessaging.getInstance(App.context).register(App.context.getString(R.string.gcm_sender_id));
			assertEquals(Collections.singleton(id), ids.get(store));
		} finally {
			own.stop();
		}
	}

	@Test
	public void gpsPromptsAnswers() {
		// the menu's news tile reaches displayPromptForEnablingGPS only in a mode onCreate never sets
		Activity a = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		// Each helper is called twice, once per button: positive opens the location settings in
		// both cases, while negative continues to next for the prompt but starts nothing for the
		// enforcing version.
		Intent next = new Intent(a, CategoryListActivity.class);
		App.displayPromptForEnablingGPS(a, next);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, answer(a, DialogInterface.BUTTON_POSITIVE).getAction());
		App.displayPromptForEnablingGPS(a, next);
		assertEquals(next.getComponent(), answer(a, DialogInterface.BUTTON_NEGATIVE).getComponent());
		App.enforceEnablingGPS(a);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, answer(a, DialogInterface.BUTTON_POSITIVE).getAction());
		App.enforceEnablingGPS(a);
		assertNull(answer(a, DialogInterface.BUTTON_NEGATIVE));
	}

	/** Checks the prompt, gives the answer, and returns what it started. */
	private static Intent answer(Activity a, int button) {
		// The dialog must be showing and carry the brak_gps message before a button is clicked.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(a.getString(R.string.brak_gps), shadowOf(d).getMessage().toString());
		d.getButton(button).performClick();
		// Idling the main looper runs the click handling and the dismissal that were posted,
		// before the dialog and the started activity are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void checkFeaturesNeedsAllFour() {
		String[] all = {PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_SENSOR_COMPASS,
				PackageManager.FEATURE_SENSOR_ACCELEROMETER, PackageManager.FEATURE_LOCATION_GPS};
		ShadowPackageManager pm = shadowOf(App.context.getPackageManager());
		// Each pass enables three of the four features and disables one, which must make
		// checkFeatures fail. After the last pass only GPS is off, so turning it back on leaves
		// all four present and the check must succeed.
		for (String missing : all) {
			for (String f : all) {
				pm.setSystemFeature(f, !f.equals(missing));
			}
			assertFalse(missing, App.checkFeatures());
		}
		pm.setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		assertTrue(App.checkFeatures());
	}
}
