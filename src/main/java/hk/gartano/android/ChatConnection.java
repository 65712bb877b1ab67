package hk.gartano.android;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * The XMPP connection to the IM server.
 */
final class ChatConnection extends XMPPConnection {

	ChatConnection() {
		super(new ConnectionConfiguration("im.messaging.example", 5222));
		config.setSendPresence(false); // callers send a presence where they want messages
	}

	final void sendMessage(String jid, String body) {
		Message message = new Message(jid, Message.Type.chat);
		message.setBody(body);
		sendPacket(message);
	}
}
