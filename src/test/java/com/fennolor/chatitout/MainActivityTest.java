/*
 * Drives the launcher screen through its login form and checks where each path leads. A good login
 * finishes the form, starts the tab screen and stores the credentials in the chatitout
 * preferences, where the raw value differs from the name but the obscuring wrapper reads it back.
 * A wrong password, an empty field or a missing network only shows a toast. A stored login plus a
 * remembered tab screen skips the form entirely. Tests that need a real account create one with a
 * fresh name first.
 */
package com.fennolor.chatitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Harness {

	@Test
	public void launcherShowsLoginForm() throws Exception {
		// launch resolves the activity from the manifest's launcher intent, so this also proves
		// the manifest points at MainActivity.
		Activity start = launch();
		assertTrue(start instanceof MainActivity);
		for (int id : new int[] {R.id.username, R.id.password, R.id.login_button, R.id.register_button})
			assertEquals(View.VISIBLE, start.findViewById(id).getVisibility());
	}

	/**
	 * Fills both fields and taps login without waiting; each caller then waits on the outcome it
	 * expects, a finishing activity or a toast.
	 */
	private Activity logIn(String username, String password) throws Exception {
		Activity main = launch();
		((EditText) main.findViewById(R.id.username)).setText(username);
		((EditText) main.findViewById(R.id.password)).setText(password);
		main.findViewById(R.id.login_button).performClick();
		return main;
	}

	@Test
	public void logInOpensTabsAndStoresTheLoginObscured() throws Exception {
		String name = register("Alice", "secret1");
		Activity main = logIn(name, "secret1");
		waitFor(main::isFinishing);
		assertEquals(UserTabActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences stored = app.getSharedPreferences("chatitout", 0);
		// The raw preference must not equal the name, so the value is stored transformed, while a
		// wrapper over the same file decodes both entries.
		assertNotEquals(name, stored.getString("username", null));
		assertEquals(name, new ObscuredSharedPreferences(app, stored).getString("username", null));
		assertEquals("secret1", new ObscuredSharedPreferences(app, stored).getString("password", null));
	}

	@Test
	public void wrongPasswordFailsWithAToast() throws Exception {
		String name = register("Bob", "secret1");
		Activity main = logIn(name, "wrong-one");
		// The failure comes back from the server asynchronously, so the test polls for any toast
		// before comparing its text.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(main.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(!main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void emptyFieldOrOfflineOnlyToasts() throws Exception {
		// An empty password is rejected at once, before any network use, so the toast can be
		// checked with no wait.
		Activity main = logIn("someone", "");
		assertEquals(main.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());
		// Clearing the active network makes the second attempt fail on connectivity, and the
		// service must not take the typed user ID.
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		main = logIn("someone", "secret1");
		assertEquals(main.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		assertNotEquals("someone", service.getUserID());
	}

	@Test
	public void startAfterTabsReopensThemWithTheStoredLogin() throws Exception {
		// Seeds the same obscured store a login writes, and marks the tab screen as last shown on
		// page 2, as an earlier session would leave it.
		new ObscuredSharedPreferences(app, app.getSharedPreferences("chatitout", 0)).edit()
				.putString("username", "carol").putString("password", "secret1").commit();
		app.getSharedPreferences("last_activity", 0).edit().putString("last_activity", "UserTabActivity").putInt("last_page", 2).commit();
		Activity main = launch();
		waitFor(main::isFinishing);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(UserTabActivity.class.getName(), next.getComponent().getClassName());
		// The remembered page reaches the tab screen as the lastPage extra, and the stored
		// credentials reach the service without the form.
		assertEquals(2, next.getIntExtra("lastPage", -1));
		assertEquals("carol", service.getUserID());
		assertEquals("secret1", service.getPassword());
	}
}
