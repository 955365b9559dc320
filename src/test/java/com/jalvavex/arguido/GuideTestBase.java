package com.jalvavex.arguido;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import guideserver.GuideServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

	@Before
	public void pointAtServer() {
		App.SERVICE_URI = "http://127.0.0.1:" + PORT;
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
