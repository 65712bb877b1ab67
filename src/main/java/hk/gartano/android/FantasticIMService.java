/*
 * Android service that holds one chat connection and a local message store, and runs account,
 * profile, avatar, push-token and unread-count operations as background tasks. Each operation
 * wraps its work in a ResultProducer run by ServiceTask, which reconnects, logs in with the
 * credentials stored by setup, runs the work and then disconnects. The task's onPostExecute then
 * reports to the caller's listener on the main thread. Incoming chat messages are caught by
 * messageListener, stored through MessageDbHelper, and flag unreadPending so getUnreadMessageCount
 * can wait until delivery goes quiet. Profile data lives in the user's vCard, and two nested
 * request classes carry the HTTP user-list and registration calls.
 */
package hk.gartano.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.DelayInformationProvider;
import org.jivesoftware.smackx.provider.VCardProvider;

public final class FantasticIMService extends Service {
    /**
     * Supplies the work a ServiceTask runs off the main thread after login; a null result is
     * treated as failure by the listeners below.
     */
    interface ResultProducer<T> {
        T produce();
    }

    /**
     * Runs one ResultProducer in the background inside a fresh authenticated session and hands its
     * result to onPostExecute, where subclasses notify listeners.
     */
    class ServiceTask<T> extends AsyncTask<Void, Void, T> {
        private ResultProducer<T> task = null;

        public ServiceTask(ResultProducer<T> task) {
            this.task = task;
        }

        /**
         * Any exception from connecting, logging in or the producer is swallowed and yields null.
         * The finally block closes the connection whether or not the work succeeded, so no session
         * outlives one task.
         */
        private T runTask() {
            T result = null;
            if (task == null) return result;
            try {
                // reconnect and log in with the stored credentials before running the task
                disconnect();
                connect();
                // Uses the static credentials from setup, so setup must be called before any task
                // runs.
                login(userId, password);
                result = task.produce();
            } catch (Exception ex) {
            } finally {
                disconnect();
            }

            return result;
        }

        protected T doInBackground(Void... arg0) {
            return runTask();
        }
    }

    /**
     * Maps a Boolean result to the account listener: only TRUE calls didSuccess, while FALSE or
     * null (an exception in runTask) calls didFail with no reason text.
     */
    final class AccountTask extends ServiceTask<Boolean> {
        private FTIMListener.FTIMAccountListener listener = null;

        public AccountTask(ResultProducer<Boolean> task, FTIMListener.FTIMAccountListener listener) {
            super(task);
            this.listener = listener;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (listener != null)
                if (result != null && result)
                    listener.didSuccess();
                else
                    listener.didFail(null);
        }
    }

    /**
     * Returned from onBind so bound clients can reach this service instance directly.
     */
    public class FantasticIMServiceIBinder extends Binder {
        public FantasticIMService getService() {
            return FantasticIMService.this;
        }
    }


    /**
     * Static, so the credentials given to setup are shared by every instance of the service within
     * the process.
     */
    private static String userId = null;

    private static String password = null;

    /**
     * Set by messageListener whenever a message body arrives and cleared by the unread poll; the
     * synchronized accessors guard it because the two may run on different threads.
     */
    private boolean unreadPending;

    ChatConnection connection = null;

    private final FantasticIMServiceIBinder binder = new FantasticIMServiceIBinder();

    private MessageDbHelper messageStore = null;

    /**
     * Username of the conversation currently open, or null; messages from this sender are stored
     * as already read.
     */
    private String chatPartner = null;

    private PacketListener messageListener = new PacketListener() {
        public final void processPacket(Packet packet) {
            Message message = (Message) packet;
            String userId = BannerHelper.toUsername(StringUtils.parseBareAddress(message.getFrom()));
            String partnerId = BannerHelper.toUsername(StringUtils.parseBareAddress(message.getTo()));

            // Packets without a body are skipped, so they are neither stored nor counted as
            // activity by the unread poll.
            if (message.getBody() != null) {
                setUnreadPending(true);

                // Example: with chatPartner "amy", a message from amy is saved with read=true and
                // one from bob with read=false; with no partner open, every message is saved
                // unread.
                boolean read = true;
                if (chatPartner == null || !chatPartner.equals(userId)) {
                    read = false;
                }

                // Messages delivered from offline storage carry a jabber:x:delay stamp with their
                // original send time; live messages have none and get the current time.
                DelayInformation delayInfo = null;
                try {
                    delayInfo = (DelayInformation) packet.getExtension("x", "jabber:x:delay");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                Date delay = null;
                if (delayInfo != null) {
                    delay = delayInfo.getStamp();
                } else {
                    delay = new Date();
                }

                // The owner field is the logged-in user's bare name, so stored conversations are
                // kept apart per account.
                ChatMessage chatMessage = new ChatMessage(
                        BannerHelper.toUsername(StringUtils.parseBareAddress(connection.getUser())),
                        userId, partnerId, message.getBody(), delay, read);
                saveMessage(chatMessage);
            }
        }
    };

    public FantasticIMService() {
    }

    public final void onCreate() {
        super.onCreate();

        // Add smack packet providers
        ProviderManager pm = ProviderManager.getInstance();
        // Registers the delay parser before any connection exists, so the extension read in
        // messageListener arrives as a DelayInformation.
        pm.addExtensionProvider("x", "jabber:x:delay",
                new DelayInformationProvider());

        connection = new ChatConnection();
        messageStore = new MessageDbHelper(this);
    }

    public final void onDestroy() {
        // Closes the connection before the message store, so no incoming message is saved after
        // the store is closed.
        disconnect();
        messageStore.close();
        super.onDestroy();
    }

    final void connect() throws XMPPException {
        // connect runs at the start of every ServiceTask, and the chat listener is attached only
        // when the connection actually came up.
        connection.connect();
        if (connection.isConnected())
            connection.addPacketListener(messageListener, new MessageTypeFilter(Message.Type.chat));
    }

    final void disconnect() {
        // Errors while closing are ignored, so the leading and finally calls in runTask never
        // abort a task.
        try {
            connection.disconnect();
        } catch (Exception ex) {
        }
    }

    final void login(String username, String password) throws XMPPException {
        // The chat account name is the app code, a dot, then the username, which matches the name
        // RegistrationRequest registers; for example, app code "demo" and user "amy" log in as
        // "demo.amy".
        connection.login(Fantastic.getAppCode() + "." + username, password);
    }

    final void sendMessage(String uid, String msg) {
        connection.sendMessage(BannerHelper.toJid(uid), msg);
    }

    final boolean isConnected() {
        return connection.isConnected();
    }

    final boolean isAuthenticated() {
        return connection.isAuthenticated();
    }

    final String getUserName() {
        return BannerHelper.toUsername(connection.getUser());
    }

    final void addListener(PacketListener listener, PacketFilter filter) {
        connection.addPacketListener(listener, filter);
    }

    public final void createAccount(String username, String password, String nickname, FTIMListener.FTIMAccountListener listener) {
        // Registration goes over HTTP through AccountRegistrationTask rather than the chat
        // connection, so it does not need setup first.
        AccountRegistrationTask task = new AccountRegistrationTask(username, password, nickname, this, listener);
        task.execute();
    }

    public final void setup(String username, String password) {
        // Only stores the credentials; nothing connects until a task runs.
        userId = username;
        FantasticIMService.password = password;
    }

    public final void startReceivePushMessage(final FTIMListener.FTIMAccountListener listener) {
        final FantasticIMService service = this;
        // Writes the current push device token into the DEVICE_TOKEN field of the user's own
        // vCard. If no token has been obtained yet, the field is set to null, the same call
        // stopReceivePushMessage makes.
        AccountTask task = new AccountTask(new ResultProducer<Boolean>() {
            public final Boolean produce() {
                boolean result = false;
                VCard vCard = service.loadVCard(null);
                if (vCard != null) {
                    String gcmDeviceToken = FantasticPush.getInstance().getDeviceToken();
                    try {
                        vCard.setField("DEVICE_TOKEN", gcmDeviceToken);
                        result = service.saveVCard(vCard);
                    } catch (Exception ex) {
                    }
                }
                return result;
            }

        }, listener);
        task.execute();
    }

    public final void stopReceivePushMessage(final FTIMListener.FTIMAccountListener listener) {
        final FantasticIMService service = this;
        // Clears DEVICE_TOKEN on the own vCard; a failure to load or save the card ends in
        // didFail.
        AccountTask task = new AccountTask(new ResultProducer<Boolean>() {
            public final Boolean produce() {
                boolean result = false;
                VCard vCard = service.loadVCard(null);
                if (vCard != null) {
                    try {
                        vCard.setField("DEVICE_TOKEN", null);
                        result = service.saveVCard(vCard);
                    } catch (Exception ex) {
                    }
                }
                return result;
            }
        }, listener);
        task.execute();
    }

    public final void updateNickname(final String nickname, final FTIMListener.FTIMAccountListener listener) {
        final FantasticIMService service = this;
        AccountTask task = new AccountTask(new ResultProducer<Boolean>() {
            public final Boolean produce() {
                return service.setNickname(nickname);
            }
        }, listener);
        task.execute();
    }

    public final void updateAvatar(final Bitmap bitmap, final FTIMListener.FTIMAccountListener listener) {
        final FantasticIMService service = this;
        AccountTask task = new AccountTask(new ResultProducer<Boolean>() {
            public final Boolean produce() {
                return service.setAvatar(bitmap);
            }
        }, listener);
        task.execute();
    }

    public final void getMyProfile(final FTIMListener.FTIMProfileListener listener) {
        final FantasticIMService service = this;
        // Loads the own vCard (null id) as an FTIMUser; if the card cannot be read, the result is
        // null and the listener gets didFail.
        ServiceTask<FTIMUser> task = new ServiceTask<FTIMUser>(new ResultProducer<FTIMUser>() {
            public final FTIMUser produce() {
                return service.fetchProfile(null);
            }
        }) {
            protected final void onPostExecute(FTIMUser result) {
                super.onPostExecute(result);
                if (listener!=null) {
                    if (result != null) listener.didGetProfile(result);
                    else listener.didFail();
                }
            }
        };
        task.execute();
    }

    public final void getAvatar(final String username, final FTIMListener.FTIMAvatarListener listener) {
        final FantasticIMService service = this;
        // A null or empty username fetches the logged-in user's avatar; a card without a photo
        // ends in didFail.
        ServiceTask<Bitmap> task = new ServiceTask<Bitmap>(new ResultProducer<Bitmap>() {
            public final Bitmap produce() {
                return service.fetchAvatar(username);
            }
        }) {
            protected final void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                if (listener!=null) {
                    if (result != null) listener.didGetAvatar(result);
                    else listener.didFail();
                }
            }
        };
        task.execute();
    }

    final boolean setNickname(String nickname) {
        // Returns false when the own vCard cannot be loaded or saved.
        VCard vCard = loadVCard(null);
        if (vCard != null) {
            vCard.setNickName(nickname);
            try {
                return saveVCard(vCard);
            } catch (Exception ex) {
            }
        }
        return false;
    }

    public final void getUnreadMessageCount(final FTIMListener.FTIMUnreadCountListener listener) {
        final FantasticIMService service = this;
        ServiceTask<Map<String, Integer>> task = new ServiceTask<Map<String, Integer>>(new ResultProducer<Map<String, Integer>>() {
            public final Map<String, Integer> produce() {
                return pollUnread();
            }

            private Map<String, Integer> pollUnread() {
                // Announcing available presence makes the server deliver messages held while
                // offline, and messageListener then stores them.
                Presence p = new Presence(Presence.Type.available);
                service.connection.sendPacket(p);
                // Waits in 3-second rounds, at most five (15 seconds), and stops at the first
                // round in which no new message body arrived. For example, messages during rounds
                // one and two but none in round three return after about 9 seconds; an interrupt
                // also ends the wait early.
                for (int i = 0; i < 5; i++) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ex) {
                        break;
                    }
                    if (!service.isUnreadPending()) break;
                    service.setUnreadPending(false);
                }
                // Counts are read from the local store for the static userId, not from the server.
                return messageStore.countUnread(userId);
            }
        }) {
            protected final void onPostExecute(Map<String, Integer> result) {
                super.onPostExecute(result);
                if (listener!=null) {
                    if (result != null) listener.didGetUnreadCount(result);
                    else listener.didFail();
                }
            }
        };
        task.execute();
    }

    /**
     * Returns true only when the card loads, the JPEG encode succeeds and the save completes.
     */
    final boolean setAvatar(Bitmap image) {
        VCard vCard = loadVCard(null);
        if (vCard == null)
            return false;
        try {
            Bitmap resized = null;
            // An image wider or taller than 60 pixels is scaled to exactly 60x60 without keeping
            // its aspect ratio, so 120x80 becomes 60x60; smaller images pass through unscaled.
            if (image.getWidth() > 60 || image.getHeight() > 60) {
                resized = Bitmap.createScaledBitmap(image, 60, 60, true);
            } else {
                resized = image;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Encodes as JPEG at quality 70; a failed encode returns false before the card is
            // changed.
            if (!resized.compress(Bitmap.CompressFormat.JPEG, 70, baos))
                return false;

            byte[] b = baos.toByteArray();
            vCard.setAvatar(b);
            // Saves directly rather than through saveVCard, so a save exception falls to the catch
            // below and returns false.
            vCard.save(connection);
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    private VCard loadVCard(String userId) {
        VCard vCard = null;
        try {
            // Registers the vCard parser on every call before loading, so replies parse no matter
            // which method runs first. A null or empty id loads the logged-in user's own card, and
            // any failure returns null instead of throwing.
            ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp", new VCardProvider());

            vCard = new VCard();
            if (userId != null && userId.length() > 0) {
                vCard.load(connection, BannerHelper.toJid(userId));
            } else {
                vCard.load(connection);
            }
        } catch (Exception ex) {
            vCard = null;
        }
        return vCard;
    }

    final Bitmap fetchAvatar(String userId) {
        Bitmap avatar = null;
        try {
            // A null card or null avatar bytes throw inside the try and yield a null result, as
            // does data that cannot be decoded.
            VCard vCard = loadVCard(userId);
            byte[] avatarBytes = vCard.getAvatar();
            avatar = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
        } catch (Exception ex) {
        }
        return avatar;
    }

    final FTIMUser fetchProfile(String userId) {
        FTIMUser user = null;
        try {
            // With a null id the own card is loaded and the user's id is then filled from the
            // stored userId; a card without a photo still gives a user, with a null photo.
            VCard vCard = loadVCard(userId);
            byte[] avatarBytes = vCard.getAvatar();
            Bitmap avatar = null;
            if (avatarBytes != null) {
                avatar = BitmapFactory.decodeByteArray(avatarBytes, 0,
                        avatarBytes.length);
            }
            user = new FTIMUser(userId, vCard.getNickName());
            user.setPhoto(avatar);
            if (userId == null) {
                user.setId(FantasticIMService.userId);
            }
        } catch (Exception ex) {
        }
        return user;
    }

    public final void getAppUsers(FTIMListener.FTIMAppUsersListener listener) {
        AppUsersTask task = new AppUsersTask(this, listener);
        task.execute();
    }

    private boolean saveVCard(VCard vCard) {
        // Returns true only when save completes without an exception; avatar bytes are set back
        // onto the card only when it has some.
        try {
            byte[] avatar = vCard.getAvatar();
            if (avatar != null)
                vCard.setAvatar(avatar);
            vCard.save(connection);
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    public final IBinder onBind(Intent intent) {
        return binder;
    }

    final List<ChatMessage> getMessages(String owner, String partner, long beforeId) {
        return messageStore.loadMessages(owner, partner, beforeId);
    }

    final void saveMessage(ChatMessage chatMessage) {
        messageStore.saveMessage(chatMessage);
    }

    final void markRead(String owner, String partner) {
        messageStore.markRead(owner, partner);
    }

    final void setChatPartner(String uid) {
        // Set while a conversation is open so messageListener saves that partner's messages as
        // read; null means no conversation is open.
        chatPartner = uid;
    }

    public final String getUserID() {
        return userId;
    }

    public final String getPassword() {
        return password;
    }

    private synchronized void setUnreadPending(boolean pending) {
        unreadPending = pending;
    }

    private synchronized boolean isUnreadPending() {
        return unreadPending;
    }

    /**
     * HTTP request for the app's user list, whose result AppUsersTask consumes. The device fields
     * describe the caller, and deviceToken is null until push registration has produced a token.
     */
    static class UserListRequest extends ApiRequestTask {
        @Override
        protected final String getUrl() {
            return "https://im.acmex.example:8080/getUserList";
        }

        public UserListRequest(Context context) {
            super(null);
            params.put("key", Fantastic.getApiKey());
            params.put("appCode", Fantastic.getAppCode());
            params.put("deviceToken", FantasticPush.getInstance().getDeviceToken());
            params.put("deviceId", BannerHelper.getAndroidId(context));
            params.put("devicePlatform", "Android");
            params.put("deviceType", Build.MODEL);
            params.put("deviceSystemVersion", Build.VERSION.RELEASE);
            params.put("deviceSystemLanguage", BannerHelper.getLocaleTag(context));
        }
    }

    static class RegistrationRequest extends ApiRequestTask {
        @Override
        protected final String getUrl() {
            return "https://im.acmex.example:8080/userRegistration";
        }

        public RegistrationRequest(String username, String password,
                                   String nickname, Context context) {
            super(null);
            // Registers the username with the same app-code prefix that login adds, so the new
            // account can later sign in with the bare username.
            params.put("username", Fantastic.getAppCode() + "." + username);
            params.put("password", password);
            params.put("name", nickname);
            params.put("key", Fantastic.getApiKey());
            params.put("appCode", Fantastic.getAppCode());
            params.put("deviceToken", FantasticPush.getInstance().getDeviceToken());
            params.put("deviceId", BannerHelper.getAndroidId(context));
            params.put("devicePlatform", "Android");
            params.put("deviceType", Build.MODEL);
            params.put("deviceSystemVersion", Build.VERSION.RELEASE);
            params.put("deviceSystemLanguage", BannerHelper.getLocaleTag(context));
        }

        @Override
        protected final Map<String, Object> parseResponse(String response) {
            return null;
        }
    }
}
