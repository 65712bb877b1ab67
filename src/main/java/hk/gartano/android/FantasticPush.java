/*
 * Holds the process-wide push state, the GCM sender id and device token, in a lazily created
 * singleton. registerDeviceToken either reuses a cached GCM registration id and reports it to the
 * push server through DeviceRegistrationTask, or starts GCM registration; in the second case the
 * token stays null until setDeviceToken is called. Static helpers read the alert text of a
 * received push and send a push to another device through SendPushTask.
 */
package hk.gartano.android;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.util.Map;

import org.json.JSONObject;

public final class FantasticPush {

    private static FantasticPush instance = null;

    private String deviceToken = null;

    private String senderId = null;

    private FantasticPush() {

    }

    /**
     * Synchronized so concurrent first calls still share a single instance.
     */
    public static synchronized FantasticPush getInstance() {
        if (instance == null)
            instance = new FantasticPush();
        return instance;
    }

    public final void registerDeviceToken(Context context, String senderId) {
        // A null or empty senderId does nothing.
        if (senderId != null && senderId.length() > 0) {
            this.senderId = senderId;
            String registrationId = GCMRegistrar.getRegistrationId(context);

            if (registrationId == null || registrationId.length() <= 0) {
                GCMRegistrar.register(context.getApplicationContext(), senderId);
            } else {
                // The token must be stored before sendRegistration runs, because
                // DeviceRegistrationTask reads it from the singleton when it is constructed.
                deviceToken = registrationId;
                sendRegistration(context);
            }
        }
    }

    public final String getDeviceToken() {
        return deviceToken;
    }

    final void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    final String getSenderId() {
        return senderId;
    }

    public static String extractGCMMessage(Intent intent) {
        // expected "payload" extra = {"data" : { "alert" : "message shown as push text" } }
        String message = null;
        String fg_data = intent.getStringExtra("payload");
        // Returns null when the payload is not valid JSON or lacks data.alert.
        try {
            JSONObject fg_json = new JSONObject(fg_data);
            JSONObject payload = fg_json.getJSONObject("data");
            message = payload.getString("alert");
        } catch (Exception ex) {
        }
        return message;
    }

    public static void sendGCMMessage(Context context, String deviceToken, String devicePlatform, String message, String environment, Map<String, String> payload, FTPushListener.FTSendPushListener listener) {
        SendPushTask task = new SendPushTask(deviceToken, devicePlatform, message, environment, payload, listener);
        task.execute();
    }

    final static void sendRegistration(Context context) {
        DeviceRegistrationTask task = new DeviceRegistrationTask(context);
        task.execute();
    }

    final static class SendPushTask extends ApiRequestTask {
        private FTPushListener.FTSendPushListener listener;

        public SendPushTask(String deviceToken, String devicePlatform, String message, String environment, Map<String, String> payload, FTPushListener.FTSendPushListener listener) {
            super(null);
            this.listener = listener;
            params.put("appCode", Fantastic.getAppCode());
            params.put("key", Fantastic.getApiKey());
            params.put("deviceToken", deviceToken);
            params.put("devicePlatform", devicePlatform);
            params.put("message", message);
            params.put("env", environment);
            // Payload entries are added after the fixed fields, so a payload key with the same
            // name replaces that field; for example, env "prod" with payload {env: "dev"} sends
            // "dev".
            if (payload != null) {
                params.putAll(payload);
            }
        }

        protected final String getUrl() {
            return "https://push.acmex.example:8080/sendPushNotification";
        }

        protected final void onPostExecute(Object obj) {
            String response = (String) obj;
            super.onPostExecute(response);

            // Only a response of exactly "OK" counts as sent; anything else, including null, calls
            // didFail.
            if (response != null && response.equals("OK")) {
                if (listener != null)
                    listener.didSuccess();
            } else {
                if (listener != null)
                    listener.didFail();
            }
        }
    }

    final static class DeviceRegistrationTask extends ApiRequestTask {

        public DeviceRegistrationTask(Context context) {
            super(null);
            // The token is read from the singleton at construction time, so it must already be
            // set.
            params.put("deviceToken", FantasticPush.getInstance().getDeviceToken());
            params.put("deviceId", BannerHelper.getAndroidId(context));
            params.put("devicePlatform", "Android");
            params.put("deviceType", Build.MODEL);
            params.put("deviceSystemVersion", Build.VERSION.RELEASE);
            params.put("deviceSystemLanguage",
                    BannerHelper.getLocaleTag(context));
            params.put("appCode", Fantastic.getAppCode());
            params.put("key", Fantastic.getApiKey());
        }

        protected final String getUrl() {
            return "https://push.acmex.example:8080/deviceRegistration";
        }

        protected final void onPostExecute(Object obj) {
            String response = (String) obj;
            super.onPostExecute(response);

            // Success is only logged; a failed registration is neither retried nor reported.
            if (response != null && response.equals("OK"))
                Log.d("AcmeX", "[AcmeSDK ] Push server registration success!");
        }
    }
}
