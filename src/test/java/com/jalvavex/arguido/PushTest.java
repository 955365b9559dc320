/*
 * Checks that a push reaches the user as a notification. push() sends a GCM RECEIVE broadcast,
 * idles the main looper so the app's receiver starts a service, checks that this service is
 * GcmIntentService and runs its onHandleIntent at once. The test first sends a deleted_messages
 * type, which must post nothing. It then sends a bare message, which must post a notice under
 * GcmIntentService.NOTIFICATION_ID.
 */
package com.jalvavex.arguido;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends GuideTestBase {

	@Test
	public void gcmMessagePostsTheNotice() {
		ShadowNotificationManager nm = shadowOf((NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE));
		// GCM's other message types post nothing
		push(new Intent().putExtra("message_type", "deleted_messages"));
		assertEquals(0, nm.size());

		// With no message_type extra, GoogleCloudMessaging.getMessageType reports
		// MESSAGE_TYPE_MESSAGE, so this one is handled as a message.
		Intent handed = push(new Intent().putExtra("message", "t1 push"));
		// The started intent carries the broadcast's extras, so the service sees the message text.
		assertEquals("t1 push", handed.getStringExtra("message"));
		Notification n = nm.getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("ARGUIDO", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(App.context.getString(R.string.notify_text), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/** Broadcasts a GCM message as Google's push service does and runs the service the receiver started. */
	private static Intent push(Intent extras) {
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(App.context.getPackageName());
		App.context.sendOrderedBroadcast(gcm.putExtras(extras), null);
		// The ordered broadcast is delivered on the main looper; until it idles, no service has
		// been started to take.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// Building the service does not handle the intent, so onHandleIntent is called here and
		// runs on the test thread before the asserts.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
		return started;
	}
}
