package hk.gartano.android;

/**
 * The app's values on the servers. The app id names the XMPP accounts (toJid) and the app code
 * logs in with them, so the two are the same name.
 */
public final class Fantastic {

	private static final String APP_ID = "chatitout";
	private static final String API_KEY = "chatitout-api-key";

	public static String getAppId() {
		return APP_ID;
	}

	public static String getAppCode() {
		return APP_ID;
	}

	public static String getApiKey() {
		return API_KEY;
	}
}
