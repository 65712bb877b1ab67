/*
 * Serializable record of one chat message, with public fields that callers set directly or through
 * the full constructor.
 */
package hk.gartano.android;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

final class ChatMessage implements Serializable {
	
	public long id;
	public String owner, sender, recipient, body;
	public Date timestamp;
	public boolean read;
	
	public ChatMessage() {}

	public ChatMessage(String owner, String sender, String recipient,
			String body, Date timestamp, boolean read) {
		this.owner = owner;
		this.sender = sender;
		this.recipient = recipient;
		this.body = body;
		this.timestamp = timestamp;
		this.read = read;
	}
	
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm aa");

	/**
	 * Calls equals on owner, so owner must be non-null; true marks a message that the owner sent.
	 */
	public final boolean isLoopback() {
		return this.owner.equals(this.sender);
	}

}
