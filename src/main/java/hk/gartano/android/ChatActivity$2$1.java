package hk.gartano.android;

import org.jivesoftware.smack.packet.Message;

/**
 * Adds an incoming message on the UI thread, using the same rule for scrolling to the bottom as
 * the packet listener.
 */
final class ChatActivity$2$1 implements Runnable {
	private final Message message;
	private ChatActivity$2 outer;
	ChatActivity$2$1(ChatActivity$2 listener, Message message) {
		outer = listener;
		this.message = message;
	}
	
	@Override
	public final void run() {

		outer.activity.appendMessage(outer.activity.otherUserId, outer.activity.myUserId, message.getBody(), false);
		
		if (outer.activity.listView.getLastVisiblePosition() == outer.activity.adapter.getCount() - 2) {
			// only auto scroll if this is the first unread
			outer.activity.listView.setSelection(outer.activity.adapter.getCount() - 1);
		}
	}
}
