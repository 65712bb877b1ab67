package hk.gartano.android;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * The SDK's GCM service: the app's push receiver extends it and handles the messages, while the
 * registration id that GCM hands in becomes the device token sent to the push server.
 */
public abstract class GCMReceiver extends GCMBaseIntentService {

	@Override
	protected void onRegistered(Context context, String registrationId) {
		FantasticPush.getInstance().setDeviceToken(registrationId);
		FantasticPush.sendRegistration(context);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e("AcmeX", "[AcmeSDK ] GCM registration failed: " + errorId);
	}
}
