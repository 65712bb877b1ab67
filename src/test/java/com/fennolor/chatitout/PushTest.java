/*
 * Exercises push messaging end to end. The login form sends a REGISTER request to the GCM client
 * package; the test answers with a registration id as that package would, then counts the app's
 * reports of the id in a request log under the stub directory. Incoming payloads go straight to
 * the app's receiver service, whose notifications follow the notification preferences, while the
 * has_notification flag is set either way. Sending is expected to succeed for a registered token
 * and fail for an unknown one.
 */
package com.fennolor.chatitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.widget.EditText;

import hk.gartano.android.FTPushListener;
import hk.gartano.android.FantasticPush;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends Harness {

	/** Hands the intent to the app's GCM service as Google would, and waits till it is handled. */
	private void gcm(String action, String key, String value) {
		// Builds the receiver with a c2dm intent carrying one extra and runs onStartCommand, then
		// waits until the service stops itself, which marks the intent as handled.
		Service s = Robolectric.buildService(FantasticPushReceiver.class, new Intent("com.google.android.c2dm.intent." + action).putExtra(key, value)).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(s).isStoppedBySelf());
	}

	private static long registrations(String token) {
		try {
			// Counts lines of records.log that hit the device registration path with the token in
			// quotes. A missing or unreadable log counts as 0, so waitFor keeps polling until
			// entries appear; two logins reporting the same token give 2.
			return Files.readAllLines(Paths.get(System.getenv().getOrDefault("STUB_DIR", "/tmp/chatitout-stubs"), "records.log")).stream()
					.filter(l -> l.contains("/deviceRegistration") && l.contains("\"" + token + "\"")).count();
		} catch (java.io.IOException e) {
			return 0;
		}
	}

	/** Logs in with the form and returns the REGISTER request GCM got, or null. */
	private Intent logIn(String name) throws Exception {
		Activity main = launch();
		((EditText) main.findViewById(R.id.username)).setText(name);
		((EditText) main.findViewById(R.id.password)).setText("pw1");
		main.findViewById(R.id.login_button).performClick();
		waitFor(main::isFinishing);
		// Drains the queue of started services and keeps the last REGISTER intent; null means this
		// login made no GCM request.
		Intent i, register = null;
		while ((i = shadowOf(app).getNextStartedService()) != null)
			if ("com.google.android.c2dm.intent.REGISTER".equals(i.getAction()))
				register = i;
		return register;
	}

	@Test
	public void logInRegistersWithGcmThenSendsTheStoredIdAndKeepsItInTheVCard() throws Exception {
		String name = register("Pia", "pw1"), token = "gcm-" + name;
		// The first login must ask the GCM package for an id, naming the app's sender.
		Intent register = logIn(name);
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals(MainActivity.SENDER_ID, register.getStringExtra("sender"));
		// Answering with a registration id must make the app report it exactly once and keep it as
		// the device token.
		gcm("REGISTRATION", "registration_id", token);
		waitFor(() -> registrations(token) == 1);
		assertEquals(token, FantasticPush.getInstance().getDeviceToken());

		// A second login makes no new GCM request because an id is already held, yet it reports
		// the stored id again, and the account's vCard keeps it.
		assertNull(logIn(name));
		waitFor(() -> registrations(token) == 2);
		assertEquals(token, vCard(name, "pw1").getField("DEVICE_TOKEN"));
	}

	@Test
	public void pushNotifiesAsThePreferencesSayAndAlwaysSetsTheFlag() {
		Preferences prefs = Robolectric.setupActivity(Preferences.class);
		((CheckBoxPreference) prefs.findPreference("notification_vibrate")).setChecked(false);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		gcm("RECEIVE", "payload", "{\"data\":{\"alert\":\"Hi Pia\"}}");
		assertTrue(app.getSharedPreferences("has_notification", 0).getBoolean("has_notification", false));
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("Hi Pia", shadowOf(n).getContentText());
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND, n.defaults);
		// Tapping the notification opens the launcher activity.
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		nm.cancelAll();
		// Cancels notifications and clears the flag so the second push is judged on its own.
		app.getSharedPreferences("has_notification", 0).edit().clear().commit();
		((CheckBoxPreference) prefs.findPreference("notification")).setChecked(false);
		gcm("RECEIVE", "payload", "{\"data\":{\"alert\":\"Hi again\"}}");
		assertTrue(app.getSharedPreferences("has_notification", 0).getBoolean("has_notification", false));
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void sendingSucceedsForARegisteredTokenOnly() {
		// A token unique to this run, registered directly through the receiver with no login.
		String token = "gcm-" + System.nanoTime();
		gcm("REGISTRATION", "registration_id", token);
		AtomicReference<String> result = new AtomicReference<String>();
		FTPushListener.FTSendPushListener listener = new FTPushListener.FTSendPushListener() {
			public void didSuccess() {
				result.set("OK");
			}

			public void didFail() {
				result.set("fail");
			}
		};
		for (String to : new String[] {token, "unknown-" + token}) {
			result.set(null);
			FantasticPush.sendGCMMessage(app, to, "Android", "Hello", "sandbox", null, listener);
			waitFor(() -> result.get() != null);
			// Identity comparison works here: on the first pass to is the very token string, and
			// on the second it is a newly concatenated one.
			assertEquals(to == token ? "OK" : "fail", result.get());
		}
	}
}
