/*
 * Tests the sign-up form. Each invalid input shows its own toast. A valid form creates the
 * account, toasts success and stores only the first login ever registered. A taken name fails with
 * a combined message, and tapping before the IM service is bound reports no connection.
 */
package com.fennolor.chatitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest extends Harness {

	/**
	 * waitFor(() -> true) idles the main looper once, so the pending service binding is delivered
	 * before the form is filled.
	 */
	private RegistrationActivity submit(String login, String nickname, String password, String confirm) {
		RegistrationActivity form = Robolectric.setupActivity(RegistrationActivity.class);
		waitFor(() -> true);
		return fill(form, login, nickname, password, confirm);
	}

	private static RegistrationActivity fill(RegistrationActivity form, String login, String nickname, String password, String confirm) {
		((EditText) form.findViewById(R.id.login)).setText(login);
		((EditText) form.findViewById(R.id.nickname)).setText(nickname);
		((EditText) form.findViewById(R.id.password)).setText(password);
		((EditText) form.findViewById(R.id.confirm_password)).setText(confirm);
		form.findViewById(R.id.reg).performClick();
		return form;
	}

	private String storedLogin() {
		return new ObscuredSharedPreferences(app, app.getSharedPreferences("chatitout", 0)).getString("username", null);
	}

	@Test
	public void eachCheckShowsItsToast() {
		// Twenty-six letters, long enough to trip the length checks for login and nickname.
		String long26 = "abcdefghijklmnopqrstuvwxyz";
		// Each row breaks a single field of an otherwise valid form, so only that field's check
		// can fire; both password entries match except in the mismatch row.
		Object[][] cases = {
				{"", "Nick", "secret1", "secret1", R.string.username_empty},
				{long26, "Nick", "secret1", "secret1", R.string.username_too_long},
				{"a b", "Nick", "secret1", "secret1", R.string.username_invalid},
				{"abc", "", "secret1", "secret1", R.string.nickname_empty},
				{"abc", long26, "secret1", "secret1", R.string.nickname_too_long},
				{"abc", "Nick", "12345", "12345", R.string.password_too_short},
				{"abc", "Nick", "secret1", "secret2", R.string.password_not_match}};
		for (Object[] c : cases) {
			RegistrationActivity form = submit((String) c[0], (String) c[1], (String) c[2], (String) c[3]);
			assertEquals(form.getString((Integer) c[4]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void validFormCreatesTheAccountAndKeepsTheFirstLogin() {
		String first = "r" + Long.toString(System.nanoTime(), 36);
		RegistrationActivity form = submit(first, "Rita", "secret1", "secret1");
		waitFor(form::isFinishing);
		assertEquals(form.getString(R.string.reg_success), ShadowToast.getTextOfLatestToast());
		// A second successful registration must leave the stored login unchanged.
		assertEquals(first, storedLogin());

		form = submit("s" + Long.toString(System.nanoTime(), 36), "Sam", "secret1", "secret1");
		waitFor(form::isFinishing);
		assertEquals(first, storedLogin());
	}

	@Test
	public void takenNameIsReportedAsDuplicated() {
		String name = register("Tom", "secret1");
		RegistrationActivity form = submit(name, "Tom", "secret1", "secret1");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The failure toast joins the generic failure text and the duplicate-name reason with a
		// colon and a space.
		assertEquals(form.getString(R.string.reg_failed) + ": " + form.getString(R.string.username_duplicated), ShadowToast.getTextOfLatestToast());
		assertTrue(!form.isFinishing());
	}

	@Test
	public void tapBeforeTheServiceIsBoundShowsNoConnection() {
		// Only create() runs and the looper is never idled, so no service connection has been
		// delivered when the button is tapped.
		RegistrationActivity form = fill(Robolectric.buildActivity(RegistrationActivity.class).create().get(), "abc", "Nick", "secret1", "secret1");
		assertEquals(form.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
	}
}
