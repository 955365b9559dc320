package com.jalvavex.arguido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import guideserver.GuideServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the guide-server stand-in, which listens where the app's
 * service_uri setting points (127.0.0.1:8080) before the app starts; -Dguide.port=N moves it, for
 * runs side by side.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GuideTestBase {

	static final int PORT = Integer.getInteger("guide.port", 8080);
	static GuideServer server;

	static {
		try {
			server = GuideServer.start(PORT);
		} catch (Exception alreadyRunning) {
			// another sandbox of this JVM started it
		}
	}

	/** The intent of the activity that follow started last. */
	static Intent last;

	@Before
	public void pointAtServer() {
		App.SERVICE_URI = "http://127.0.0.1:" + PORT;
		// App's start-up work (the push registration) shares App.httpClient with the NetHelper calls
		// a test makes itself: a task queued behind it on AsyncTask's serial executor waits for it.
		awaitQueuedTasks();
	}

	/** Waits until the tasks queued so far on AsyncTask's serial executor have ended. */
	static void awaitQueuedTasks() {
		AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				return null;
			}
		}.execute();
		await(() -> after.getStatus() == AsyncTask.Status.FINISHED);
	}

	/** Holds AsyncTask's serial executor: tasks queued after this wait until the latch counts down. */
	static CountDownLatch holdTasks() {
		CountDownLatch hold = new CountDownLatch(1);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				try {
					hold.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
		return hold;
	}

	/** Stores the server's track of that id as the download list does. */
	static void importTrack(String id) {
		assertTrue(NetHelper.ImportTrack(id, "AGM", NetHelperTest.task()));
	}

	/** Starts the activity that from started last, checking its class. */
	static <T extends Activity> T follow(Activity from, Class<T> c) {
		last = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), last.getComponent().getClassName());
		return Robolectric.buildActivity(c, last).setup().get();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Idles the main looper until the condition holds, letting background tasks finish. */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("condition not reached in time", condition.getAsBoolean());
	}
}
