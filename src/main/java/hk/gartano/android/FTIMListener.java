/*
 * Groups the callback interfaces through which the IM service reports results. Each has a success
 * method that carries its data and a didFail; only the account listener's failure carries an error
 * code.
 */
package hk.gartano.android;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Map;

public final class FTIMListener {

	/**
	 * On didSuccess, MainActivity stores the credentials and opens the tabs; on didFail it shows a
	 * toast and ignores the code.
	 */
	public interface FTIMAccountListener {
		void didSuccess();
		void didFail(String errorCode);
	}

	public interface FTIMAppUsersListener {
		void didGetAppUsers(List<FTIMUser> users);
		void didFail();
	}

	public interface FTIMProfileListener {
		void didGetProfile(FTIMUser user);
		void didFail();
	}

	public interface FTIMAvatarListener {
		void didGetAvatar(Bitmap avatar);
		void didFail();
	}

	public interface FTIMUnreadCountListener {
		void didGetUnreadCount(Map<String, Integer> unreadCounts);
		void didFail();
	}
}
