/*
 * Robolectric tests drive ChatActivity end to end using helpers inherited from Harness. Before
 * each test, logIn registers Ann and Bob and sets the service up as Ann. open() then starts the
 * chat with Bob and waits for view 5010 to be enabled. Every wait goes through await, which moves
 * the paused main looper on 20 ms per poll. The tests cover XMPP send and receive, logging in
 * again after the service drops, history paging, blank input, emoticon editing, and the menu with
 * banner download and click tracking.
 */
package hk.gartano.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fennolor.chatitout.Harness;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest extends Harness {

	/**
	 * Set in logIn before every test; controller is set by open() so a test can pause and resume
	 * the same activity.
	 */
	String me, bob;
	ActivityController<ChatActivity> controller;

	@Before
	public void logIn() {
		// The hints blink for ever: frames then follow the clock, which await moves on.
		ShadowChoreographer.setPaused(true);
		me = register("Ann", "pw");
		bob = register("Bob", "pw");
		// This must run before open(), because open() blocks until the activity has finished
		// logging in through the service.
		service.setup(me, "pw");
	}

	/**
	 * Each poll first idles the main looper 20 ms, so posted callbacks and frames due by then run
	 * before the condition is checked.
	 */
	void await(BooleanSupplier condition) {
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return condition.getAsBoolean();
		});
	}

	/** Opens the chat with bob as the user lists do, and waits for the login. */
	ChatActivity open(int language) {
		Intent intent = new Intent(app, ChatActivity.class).putExtra("userID", bob).putExtra("userName", "B").putExtra("language", language);
		controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
		ChatActivity chat = controller.get();
		await(() -> chat.findViewById(5010).isEnabled());
		return chat;
	}

	/**
	 * A fresh row is built with no recycled view, and the raw CharSequence is returned, so spans
	 * such as emoticon images stay visible to the caller.
	 */
	CharSequence row(ChatActivity chat, int position) {
		return ((TextView) chat.adapter.getView(position, null, chat.listView).findViewById(5001)).getText();
	}

	void send(ChatActivity chat, String text) {
		chat.messageInput.setText(text);
		chat.findViewById(5010).performClick();
	}

	void store(String owner, String from, String to, String text) {
		service.saveMessage(new ChatMessage(owner, from, to, text, new Date(), true));
	}

	static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	@Test
	public void chatSendsAndReceivesOverXmpp() throws Exception {
		XMPPConnection partner = connect(bob, "pw");
		VCard card = new VCard();
		card.setNickName("Bobby");
		card.setAvatar(read("stubs/banner.png"));
		card.save(partner);
		List<Message> received = new CopyOnWriteArrayList<Message>();
		partner.addPacketListener(p -> received.add((Message) p), new MessageTypeFilter(Message.Type.chat));

		ChatActivity chat = open(0);
		// The vCard nickname replaces the "B" passed in the intent, and the avatar must decode to
		// 320 px wide, which is the width of stubs/banner.png.
		await(() -> "Bobby".equals(chat.titleView.getText().toString()) && chat.adapter.avatarBitmap.getWidth() == 320);
		// The sent body arrives as "hi", so trailing spaces and newlines are stripped before
		// sending.
		send(chat, "hi \n");
		await(() -> received.size() == 1);
		assertEquals("hi", received.get(0).getBody());
		assertEquals("hi", row(chat, 0).toString());
		// Own messages use view type 0 and received ones type 1.
		assertEquals(0, chat.adapter.getItemViewType(0));

		// A body-less chat message must add no row; the count below reaches exactly 2, not 3.
		partner.sendPacket(new Message(BannerHelper.toJid(me), Message.Type.chat)); // no body, as a typing notice
		Message reply = new Message(BannerHelper.toJid(me), Message.Type.chat);
		reply.setBody("yo");
		partner.sendPacket(reply);
		// The adapter and the stored history are both awaited, since saving need not finish with
		// the UI update.
		await(() -> chat.adapter.getCount() == 2 && service.getMessages(me, bob, -1).size() == 2);
		assertEquals("yo", row(chat, 1).toString());
		assertEquals(1, chat.adapter.getItemViewType(1));
		assertEquals("hi", service.getMessages(me, bob, -1).get(0).body);
		assertEquals("yo", service.getMessages(me, bob, -1).get(1).body);
		partner.disconnect();
		chat.findViewById(5019).performClick();
		assertTrue(chat.isFinishing());
	}

	@Test
	public void pauseAfterTheServiceDisconnectsThenResumeLogsInAgain() {
		ChatActivity chat = open(0);
		// Every bound connection is told the service dropped; pause followed by resume must then
		// bind and log in again, re-enabling view 5010.
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
			connection.onServiceDisconnected(new ComponentName(app, FantasticIMService.class));
		controller.pause().resume();
		await(() -> chat.findViewById(5010).isEnabled());
	}

	@Test
	public void historyPagesByTwentyBlanksAreNotSentLongPressCopies() throws Exception {
		// Odd i runs from Bob to Ann and even i from Ann to Bob; the next two rows have another
		// peer or another owner and must not appear.
		for (int i = 1; i <= 25; i++)
			store(me, i % 2 == 0 ? me : bob, i % 2 == 0 ? bob : me, "m" + i);
		store(me, me, "carl", "not bob's");
		store(bob, bob, me, "not my copy");
		ChatActivity chat = open(1);
		// 25 messages give a first page of the 20 newest (m6 to m25) plus a header row of type 2
		// at position 0, so 21 rows; clicking the header loads m1 to m5, giving 25.
		assertEquals(21, chat.adapter.getCount());
		assertEquals(2, chat.adapter.getItemViewType(0));
		assertEquals("m6", row(chat, 1).toString());
		assertEquals("m25", row(chat, 20).toString());
		chat.listView.performItemClick(null, 0, 0);
		assertEquals(25, chat.adapter.getCount());
		assertEquals("m1", row(chat, 0).toString());

		// Empty and whitespace-only input is not sent: the row count stays at 25.
		send(chat, "");
		send(chat, " \n ");
		assertEquals(25, chat.adapter.getCount());
		assertEquals(20, service.getMessages(me, bob, -1).size());

		// With the full history loaded, position 1 holds m2. The toast text is the one chosen for
		// language 1.
		assertTrue(chat.onItemLongClick(chat.listView, null, 1, 1));
		assertEquals("m2", app.getSystemService(ClipboardManager.class).getText().toString());
		assertEquals("已複製訊息", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emoticonsInsertDeleteWholeAndShowAsImages() throws Exception {
		// The stored "(sad)" token is rendered as a single ImageSpan.
		store(me, bob, me, "a (sad) b");
		ChatActivity chat = open(0);
		Spanned shown = (Spanned) row(chat, 0);
		assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);

		chat.emoticonButton.performClick();
		await(() -> chat.emoticonPopup.isShowing());
		AdapterView<?> grid = (AdapterView<?>) chat.emoticonPopup.getContentView();
		// The grid offers 8 emoticons; picking the first inserts "(smile)" at the cursor, which
		// sits at index 1.
		assertEquals(8, grid.getAdapter().getCount());
		chat.messageInput.setText("ab");
		chat.messageInput.setSelection(1);
		grid.performItemClick(null, 0, 0);
		assertEquals("a(smile)b", chat.messageInput.getText().toString());
		// In "a(smile)b" the range 7 to 8 is the closing ")"; deleting it removes the whole token
		// and puts the cursor back at 1.
		chat.messageInput.getText().delete(7, 8);
		assertEquals("ab", chat.messageInput.getText().toString());
		assertEquals(1, chat.messageInput.getSelectionStart());
		// Neither "(x)" nor "(no)" is an emoticon, so deleting the last ")" removes only that
		// character.
		chat.messageInput.setText("(x)(no)");
		chat.messageInput.getText().delete(6, 7);
		assertEquals("(x)(no", chat.messageInput.getText().toString());
	}

	@Test
	public void pulledMenuShowsLabelsAndTheBanner() throws Exception {
		// Language 2 gives the Simplified Chinese menu labels checked below.
		ChatActivity chat = open(2);
		chat.findViewById(5022).performClick();
		assertEquals(View.VISIBLE, chat.menuPanel.getVisibility());
		ViewGroup items = chat.findViewById(5017);
		String[] labels = new String[4];
		for (int i = 0; i < 4; i++)
			labels[i] = ((TextView) items.getChildAt(i)).getText().toString();
		assertArrayEquals(new String[] {"关于我们", "FX 商店", "联系我们", "在此刊登广告"}, labels);

		// The banner view is the last child of the menu panel and loads its image asynchronously.
		ChatBannerAdView banner = (ChatBannerAdView) chat.menuPanel.getChildAt(chat.menuPanel.getChildCount() - 1);
		await(() -> banner.getDrawable() != null);
		File cache = BannerHelper.getCacheFile(chat, "https://banners.messaging.example:8080/banner.png");
		assertArrayEquals(read("stubs/banner.png"), read(cache.getPath()));
		assertEquals(320, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
		// The download task returns null both for a path the server lacks and for another port.
		assertNull(new FileDownloadTask("https://banners.messaging.example:8080/none.png", cache).doInBackground());
		assertNull(new FileDownloadTask("https://banners.messaging.example:9/banner.png", cache).doInBackground());

		// The log's length is taken before the click, so only records written after it are
		// searched.
		String log = System.getenv().getOrDefault("STUB_DIR", "/tmp/chatitout-stubs") + "/records.log";
		long before = new File(log).length();
		banner.performClick();
		Intent opened = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://banners.messaging.example:8080/banner-1", opened.getDataString());
		await(() -> {
			try {
				// Reading fails while the log is missing, and that case counts as not yet logged.
				String added = new String(read(log)).substring((int) before);
				return added.contains("/api_banner_track") && added.contains("\"bannerId\": \"1\"") && added.contains("\"clickContent\": \"https://banners.messaging.example:8080/banner-1\"");
			} catch (Exception e) {
				return false;
			}
		});
	}
}
