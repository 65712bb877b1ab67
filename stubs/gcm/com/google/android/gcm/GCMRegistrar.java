// Stand-in for Google's GCM client library (not served): keeps the registration id and asks
// Google's GCM service for one with the REGISTER intent; a run or test plays that service.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, 0).getString("regId", "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		context.getSharedPreferences(PREFERENCES, 0).edit().putString("regId", registrationId).commit();
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", String.join(",", senderIds));
		context.startService(intent);
	}
}
