/*
 * Drives the tab screen that opens after login, with accounts created through the harness and
 * second sessions opened on the XMPP server to set avatars or send offline messages. Helpers find
 * a user's row by id in any list adapter and tick a user in a manage dialog. logIn gives the
 * service an account and builds the tab activity, whose tabs are child activities fetched by tag
 * or as the current tab. The tests cover search and chat start, favourites and their preference
 * file, restoring the last tab, nickname and avatar edits, the rate prompt, the invite mail and
 * unread counts.
 */
package com.fennolor.chatitout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import hk.gartano.android.ChatActivity;
import hk.gartano.android.Fantastic;

import java.io.ByteArrayOutputStream;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabsTest extends Harness {

	private static final String PW = "secret1";

	private static ListView list(Activity tab) {
		return (ListView) tab.findViewById(R.id.list);
	}

	/**
	 * Scans the adapter linearly and compares ChatUser ids; it returns -1 when the id is absent,
	 * which row turns into null.
	 */
	private static int index(ListView list, String id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((ChatUser) list.getAdapter().getItem(i)).getId().equals(id))
				return i;
		return -1;
	}

	private static ChatUser row(ListView list, String id) {
		int i = index(list, id);
		return i < 0 ? null : (ChatUser) list.getAdapter().getItem(i);
	}

	/** Checks the user's row in the manage dialog that the button opens, then taps Done. */
	private static void manage(Activity tab, int button, String id) {
		tab.findViewById(button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView users = (ListView) dialog.findViewById(R.id.user_list);
		users.getAdapter().getView(index(users, id), null, users).findViewById(R.id.user_selected).performClick();
		dialog.findViewById(R.id.done).performClick();
	}

	private ActivityController<UserTabActivity> logIn(String name) {
		// Gives the service the credentials before the activity is created, so the tab screen
		// starts as that user with no login form.
		service.setup(name, PW);
		return Robolectric.buildActivity(UserTabActivity.class).setup();
	}

	@Test
	public void allUsersFavouritesAndTheStoredList() throws Exception {
		String me = register("Me", PW), olive = register("Olive", PW);
		XMPPConnection connection = connect(olive, PW);
		VCard card = new VCard();
		card.load(connection);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Encodes a blank 8x8 PNG as the other account's avatar, so the list can be checked for a
		// loaded photo.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		card.setAvatar(png.toByteArray());
		card.save(connection);
		connection.disconnect();

		ActivityController<UserTabActivity> controller = logIn(me);
		UserTabActivity tabs = controller.get();
		// The tab host's child activities are fetched by tag from its LocalActivityManager; this
		// tag is the all-users tab.
		UserListActivity all = (UserListActivity) tabs.getLocalActivityManager().getActivity("All Users");
		// Waits for the other account's row with its photo and for the current user; the logged-in
		// account itself must not appear in the list.
		waitFor(() -> row(list(all), olive) != null && row(list(all), olive).getPhoto() != null && tabs.getCurrentUser() != null);
		assertNull(row(list(all), me));
		assertEquals("Me", tabs.getCurrentUser().getDisplayName());

		((EditText) all.findViewById(R.id.search_text)).setText(olive.toUpperCase());
		// The upper-cased name still leaves a single row, so the search ignores case; clicking
		// that row starts a chat carrying the id, the nickname and language 0.
		assertEquals(1, list(all).getAdapter().getCount());
		list(all).performItemClick(null, 0, 0);
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(olive, chat.getStringExtra("userID"));
		assertEquals("Olive", chat.getStringExtra("userName"));
		assertEquals(0, chat.getIntExtra("language", -1));

		// Adding from the all-users tab stores the user in favourite_user_list, keyed by id with
		// the nickname as value, and leaves the favourites tab current.
		manage(all, R.id.add_button, olive);
		assertEquals("Olive", app.getSharedPreferences("favourite_user_list", 0).getString(olive, null));
		FavouriteUserListActivity favourites = (FavouriteUserListActivity) tabs.getCurrentActivity();
		list(favourites).performItemClick(null, index(list(favourites), olive), 0);
		assertEquals(olive, shadowOf(app).getNextStartedActivity().getStringExtra("userID"));
		// Removing through the favourites tab's own dialog deletes both the key and the row.
		manage(favourites, R.id.remove_button, olive);
		assertFalse(app.getSharedPreferences("favourite_user_list", 0).contains(olive));
		assertNull(row(list(favourites), olive));

		// The first screen is paused before a second one is built with lastPage 1, which must
		// select tab 1; the list and the current user are checked without waiting, as the test
		// name says the stored list supplies them.
		controller.pause();
		Intent reopen = new Intent(app, UserTabActivity.class).putExtra("lastPage", 1);
		UserTabActivity again = Robolectric.buildActivity(UserTabActivity.class, reopen).setup().get();
		assertEquals(1, again.getTabHost().getCurrentTab());
		UserListActivity restored = (UserListActivity) again.getLocalActivityManager().getActivity("All Users");
		assertNotNull(row(list(restored), olive));
		assertEquals("Me", again.getCurrentUser().getDisplayName());
	}

	@Test
	public void accountChangesNicknameAndAvatar() throws Exception {
		String me = register("Max", PW);
		UserTabActivity tabs = logIn(me).get();
		waitFor(() -> tabs.getCurrentUser() != null);
		// Tab 2 holds the profile activity.
		tabs.getTabHost().setCurrentTab(2);
		UserProfileActivity account = (UserProfileActivity) tabs.getCurrentActivity();
		// Idles the looper once so the profile screen fills in the nickname.
		waitFor(() -> true);
		EditText nickname = (EditText) account.findViewById(R.id.nickname);
		assertEquals("Max", nickname.getText().toString());
		// Both invalid nicknames must be rejected with a toast; the valid one is then saved and
		// read back from the vCard, which still has no avatar.
		Object[][] cases = {{"", R.string.nickname_empty}, {"abcdefghijklmnopqrstuvwxyz", R.string.nickname_too_long}};
		for (Object[] c : cases) {
			nickname.setText((String) c[0]);
			account.findViewById(R.id.nickname_update).performClick();
			assertEquals(account.getString((Integer) c[1]), ShadowToast.getTextOfLatestToast());
		}
		nickname.setText("Mia");
		account.findViewById(R.id.nickname_update).performClick();
		waitFor(() -> account.getString(R.string.update_succeed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Mia", vCard(me, PW).getNickName());
		assertNull(vCard(me, PW).getAvatar());

		// Clears the earlier success toast so the next wait ends only on the avatar update's own
		// toast.
		ShadowToast.reset();
		account.findViewById(R.id.avatar).performClick();
		Dialog avatars = ShadowDialog.getLatestDialog();
		avatars.findViewById(3).performClick();
		avatars.findViewById(R.id.avatar_update).performClick();
		waitFor(() -> account.getString(R.string.update_succeed).equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(vCard(me, PW).getAvatar());
	}

	@Test
	public void rateDialogOnTheThirdLaunch() {
		// Each call counts one launch, and no dialog may exist before any of the three calls;
		// after the third call the rate dialog must show.
		for (int launch = 1; launch <= 3; launch++) {
			assertNull(ShadowDialog.getLatestDialog());
			UserTabActivity.checkShowRateDialog(app);
		}
		assertEquals("Rate ChatItOut", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void inviteByEmail() throws Exception {
		String me = register("Ivy", PW);
		UserTabActivity tabs = logIn(me).get();
		UserListActivity all = (UserListActivity) tabs.getLocalActivityManager().getActivity("All Users");
		waitFor(() -> all.getCurrentUser() != null);
		// The started intent is then built into a real invite activity, so that screen receives
		// the extras the list sent.
		all.findViewById(R.id.invite_button).performClick();
		Intent invite = shadowOf(app).getNextStartedActivity();
		InviteUserActivity mail = Robolectric.buildActivity(InviteUserActivity.class, invite).setup().get();
		assertEquals("Ivy invites you to ChatItOut", ((EditText) mail.findViewById(R.id.subject)).getText().toString());
		assertTrue(((EditText) mail.findViewById(R.id.content)).getText().toString().contains("Ivy wants to chat"));
		ViewGroup form = (ViewGroup) mail.findViewById(R.id.to).getParent();
		// The child at index 3 of the To field's parent is clicked to send; with To empty it must
		// only toast and start nothing.
		form.getChildAt(3).performClick();
		assertEquals(mail.getString(R.string.no_email_address), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		((EditText) mail.findViewById(R.id.to)).setText("friend@example.org");
		form.getChildAt(3).performClick();
		// With an address, the screen starts a chooser that wraps a SENDTO intent whose mailto URI
		// holds the address and the URL-encoded subject, with spaces as %20.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, send.getAction());
		assertTrue(send.getDataString(), send.getDataString().startsWith("mailto:friend@example.org?subject=Ivy%20invites%20you"));
	}

	@Test
	public void unreadCountsFromOfflineMessages() throws Exception {
		String me = register("Mo", PW), fay = register("Fay", PW);
		XMPPConnection connection = connect(fay, PW);
		for (String body : new String[] { "while you were away", "call me" }) {
			// Both messages are sent while the recipient has no session, so they reach it only as
			// offline messages at login.
			Message message = new Message(Fantastic.getAppId() + "." + me + "@im.messaging.example", Message.Type.chat);
			message.setBody(body);
			connection.sendPacket(message);
		}
		connection.disconnect();
		// Seeds the sender as a favourite and sets the notification flag, which the tab screen
		// must clear once it reads the unread counts.
		app.getSharedPreferences("favourite_user_list", 0).edit().putString(fay, "Fay").commit();
		app.getSharedPreferences("has_notification", 0).edit().putBoolean("has_notification", true).commit();

		UserTabActivity tabs = logIn(me).get();
		UserListActivity all = (UserListActivity) tabs.getLocalActivityManager().getActivity("All Users");
		tabs.getTabHost().setCurrentTab(1);
		FavouriteUserListActivity favourites = (FavouriteUserListActivity) tabs.getCurrentActivity();
		// Waits until the unread counts exist and the sender sorts to the top of the all-users
		// list; two messages give a count of 2 and mark the row in both tabs.
		waitFor(() -> all.getUnreadCountList() != null && index(list(all), fay) == 0);
		assertEquals(Integer.valueOf(2), tabs.getUnreadCountList().get(fay));
		assertTrue(row(list(all), fay).getHasMessage());
		assertTrue(row(list(favourites), fay).getHasMessage());
		assertFalse(app.getSharedPreferences("has_notification", 0).getBoolean("has_notification", true));

		// Opening the chat from the row clears its unread mark in both lists.
		list(all).performItemClick(null, 0, 0);
		assertFalse(row(list(all), fay).getHasMessage());
		assertFalse(row(list(favourites), fay).getHasMessage());
	}
}
