/*
 * Holds the callback for sending a push message, which reports only success or failure.
 */
package hk.gartano.android;

public final class FTPushListener {

	public interface FTSendPushListener {
		void didSuccess();
		void didFail();
	}
}
