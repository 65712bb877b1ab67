/*
 * Checks the options menus of the registration form and the tab screen by building each menu
 * off-screen and selecting an item directly. About shows a dialog. Settings opens the preference
 * screen, whose four notification checkboxes start on. Rate toasts when nothing can handle its
 * intent. Logout asks for confirmation, then clears the account's device token on the server,
 * records MainActivity as the last activity and lets the next launch show the login form.
 */
package com.fennolor.chatitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends Harness {

	/** Inflates the activity's options menu and selects the item, as a tap on it does. */
	private static boolean select(Activity activity, int item) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return activity.onOptionsItemSelected(menu.findItem(item));
	}

	@Test
	public void aboutAndSettings() {
		RegistrationActivity form = Robolectric.setupActivity(RegistrationActivity.class);
		assertTrue(select(form, R.id.about));
		assertEquals("ChatItOut version 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(select(form, R.id.settings));
		assertEquals(Preferences.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

		Preferences settings = Robolectric.setupActivity(Preferences.class);
		// Each checkbox must be checked, and the same key must read true from the default
		// preferences even with false as fallback, so opening the screen has written its defaults.
		for (String key : new String[] {"notification", "notification_lights", "notification_vibrate", "notification_sound"}) {
			assertTrue(((CheckBoxPreference) settings.findPreference(key)).isChecked());
			assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, false));
		}
	}

	@Test
	public void rateWithoutAMarketToasts() {
		// With activity checking on, starting an intent that no installed activity resolves
		// throws, which is the case the rate item must turn into a toast.
		shadowOf(app).checkActivities(true);
		UserTabActivity tabs = Robolectric.setupActivity(UserTabActivity.class);
		assertTrue(select(tabs, R.id.rate));
		assertEquals(tabs.getString(R.string.no_android_market), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logoutStopsPushAndNextStartShowsTheLoginForm() throws Exception {
		String name = register("Lou", "secret1");
		// Gives the service this account's credentials, so the tab screen opens as that user
		// without the login form.
		service.setup(name, "secret1");
		// A second session stores a token in the account's vCard, so logout has something to
		// clear.
		XMPPConnection connection = connect(name, "secret1");
		VCard card = new VCard();
		card.load(connection);
		card.setField("DEVICE_TOKEN", "token-1");
		card.save(connection);
		connection.disconnect();
		assertEquals("token-1", vCard(name, "secret1").getField("DEVICE_TOKEN"));

		UserTabActivity tabs = Robolectric.setupActivity(UserTabActivity.class);
		assertTrue(select(tabs, R.id.logout));
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tabs.getString(R.string.logout), shadowOf(question).getMessage().toString());
		// The positive button confirms; a fresh vCard is read afterwards, and either an absent or
		// an empty token passes.
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(tabs::isFinishing);
		String token = vCard(name, "secret1").getField("DEVICE_TOKEN");
		assertTrue(token, token == null || token.isEmpty());
		assertEquals("MainActivity", app.getSharedPreferences("last_activity", 0).getString("last_activity", null));
		assertNotNull(launch().findViewById(R.id.login_button));
	}
}
