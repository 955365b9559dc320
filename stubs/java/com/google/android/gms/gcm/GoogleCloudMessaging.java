// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging of Google Play services
// (play-services-gcm, not served here; Google's push service can't be reached). getMessageType
// reads the intent's "message_type" extra as the real class does; register makes up a
// registration id from the package and the sender ids, without any network.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}

	public String register(String... senderIds) throws IOException {
		return "stub-" + context.getPackageName() + "-" + TextUtils.join(",", senderIds);
	}
}
