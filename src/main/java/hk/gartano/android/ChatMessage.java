package hk.gartano.android;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

final class ChatMessage implements Serializable {
	
	public long id;
	public String sender, recipient, body, subject;
	public Date timestamp;
	public boolean read;
	
	public ChatMessage() {}

	public ChatMessage(String sender, String recipient, String body,
			String subject, Date timestamp, boolean read) {
		this.sender = sender;
		this.recipient = recipient;
		this.body = body;
		this.subject = subject;
		this.timestamp = timestamp;
		this.read = read;
	}
	
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm aa");

	public final boolean isLoopback() {
		return this.sender.equals(this.recipient);
	}

}
