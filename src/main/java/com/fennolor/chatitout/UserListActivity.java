/*
 * Shows the All Users tab inside UserTabActivity and binds the IM service. Started with
 * "getUserList", it fetches the profile and the app's users, drops the current user, loads each
 * avatar and shows the list. Started with "getUnread", it fetches the unread counts and asks the
 * parent to refresh the Favourite tab. Sorting, row display and the add dialog use
 * FavouriteUserListActivity's adapters and static members, including its selectedUserList and
 * typeface. storeUserList and restoreUserList save and reload the users and the current user
 * through plain preferences, so the parent can rebuild the tab without fetching.
 */
package com.fennolor.chatitout;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import hk.gartano.android.FTIMListener;
import hk.gartano.android.FTIMUser;
import hk.gartano.android.FantasticIMService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Content of the All Users tab: the app's users without the current user, with their avatars,
 * unread users first. The parent must be a UserTabActivity. Opened with "getUserList" it fetches
 * the users; otherwise UserTabActivity brings back the stored list through restoreUserList.
 */
public class UserListActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Set by the profile fetch or by restoreUserList and null until then; while it is null the
	 * invite screen gets no username and storeUserList writes no current user.
	 */
	private FTIMUser currentUser;
	/**
	 * Maps user id to unread count, from the service; it is null until getUnreadCount answers, and
	 * updateUnreadList skips flagging while it is null.
	 */
	private Map<String, Integer> unreadCountList;
	/**
	 * Replaced by a new list on each fetch or restore; adapters built from the first list receive
	 * the new one through setUserList.
	 */
	private List<ChatUser> userList = new ArrayList<ChatUser>();
	private FavouriteUserListActivity.ContactListAdapter listAdapter;
	private FavouriteUserListActivity.ManageUserAdapter manageUserListAdapter;
	private Dialog manageDialog;
	private Button addButton;
	private Button inviteButton;

	private FantasticIMService fantasticIMService;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			fantasticIMService = ((FantasticIMService.FantasticIMServiceIBinder) service).getService();
			if (getIntent().getBooleanExtra("getUserList", false)) {
				getUserList();
			}
			if (getIntent().getBooleanExtra("getUnread", false)) {
				getUnreadCount();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			fantasticIMService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_list);
		// The typeface goes into a static field of FavouriteUserListActivity, so it is shared with
		// that tab rather than held by this screen.
		FavouriteUserListActivity.unicodeTypeFace = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Cabin-Regular-TTF.ttf");

		EditText searchEditText = (EditText) findViewById(R.id.search_text);
		searchEditText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke refilters through the adapter; listAdapter is created below,
				// before the user can type anything.
				listAdapter.filterUsers(s.toString());
			}

			public void afterTextChanged(Editable s) {}
		});
		addButton = (Button) findViewById(R.id.add_button);
		addButton.setOnClickListener(this);
		inviteButton = (Button) findViewById(R.id.invite_button);
		inviteButton.setOnClickListener(this);

		listAdapter = new FavouriteUserListActivity.ContactListAdapter(this, userList);
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setAdapter(listAdapter);
		createManageUserDialog();

		// Binding comes last, so the connection callback finds the adapter and the dialog already
		// built.
		getApplicationContext().bindService(new Intent(this, FantasticIMService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		getApplicationContext().unbindService(serviceConnection);
		super.onDestroy();
	}

	private void getUserList() {
		// The profile and user requests start together and nothing orders their replies, so
		// currentUser may still be null when the users arrive.
		fantasticIMService.getMyProfile(new FTIMListener.FTIMProfileListener() {
			public void didGetProfile(FTIMUser user) {
				currentUser = user;
			}

			public void didFail() {}
		});
		fantasticIMService.getAppUsers(new FTIMListener.FTIMAppUsersListener() {
			public void didGetAppUsers(List<FTIMUser> users) {
				userList = new ArrayList<ChatUser>();
				for (FTIMUser user : users) {
					// The current user is matched by id, ignoring case, against the service's user
					// id, so it is left out of its own list.
					if (!user.getId().equalsIgnoreCase(fantasticIMService.getUserID())) {
						ChatUser chatUser = new ChatUser(user);
						userList.add(chatUser);
						// Each avatar is fetched separately and redraws the list when it arrives;
						// a failed fetch leaves that user without a photo.
						getAvatar(chatUser);
					}
				}
				// Flags unread users only if the counts have already arrived; counts that arrive
				// later run updateUnreadList again through getUnreadCount.
				updateUnreadList();
			}

			public void didFail() {
				Toast.makeText(UserListActivity.this, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void getAvatar(final ChatUser user) {
		fantasticIMService.getAvatar(user.getId(), new FTIMListener.FTIMAvatarListener() {
			public void didGetAvatar(Bitmap avatar) {
				user.setPhoto(avatar);
				listAdapter.notifyDataSetChanged();
			}

			public void didFail() {}
		});
	}

	private void getUnreadCount() {
		fantasticIMService.getUnreadMessageCount(new FTIMListener.FTIMUnreadCountListener() {
			public void didGetUnreadCount(Map<String, Integer> unreadCounts) {
				unreadCountList = unreadCounts;
				// This list is reflagged first, then the parent is asked to refresh the Favourite
				// tab's unread state.
				updateUnreadList();
				((UserTabActivity) getParent()).updateFavouriteListUnread();
			}

			public void didFail() {}
		});
	}

	/**
	 * Flags the users with unread messages and shows the list sorted as the Favourite tab sorts.
	 */
	private void updateUnreadList() {
		if (unreadCountList != null) {
			for (ChatUser user : userList) {
				// Only the presence of an id counts, not its number; this method only sets flags,
				// and clearing is left to removeUserUnreadCount and onItemClick.
				if (unreadCountList.containsKey(user.getId()))
					user.setHasMessage(true);
			}
		}
		// The shared sort keeps this list in the same order as the Favourite tab.
		FavouriteUserListActivity.sortUserList(userList);
		listAdapter.setUserList(userList);
	}

	public void storeUserList() {
		// Clearing first drops users stored earlier who are no longer in the list; the file maps
		// each id to its display name.
		SharedPreferences.Editor users = getApplicationContext().getSharedPreferences("user_list", 0).edit().clear();
		for (ChatUser user : userList) {
			users.putString(user.getId(), user.getDisplayName());
		}
		users.commit();
		if (currentUser != null) {
			getApplicationContext().getSharedPreferences("current_user", 0).edit()
					.putString("id", currentUser.getId()).putString("name", currentUser.getDisplayName()).commit();
		}
	}

	public void restoreUserList() {
		userList = new ArrayList<ChatUser>();
		for (Map.Entry<String, ?> user : getApplicationContext().getSharedPreferences("user_list", 0).getAll().entrySet()) {
			// Restored users carry only an id and a name, with no avatar; their order from getAll
			// does not matter, because updateUnreadList sorts them.
			userList.add(new ChatUser(new FTIMUser(user.getKey(), user.getValue().toString())));
		}
		SharedPreferences current = getApplicationContext().getSharedPreferences("current_user", 0);
		// When no current user was stored, currentUser keeps its previous value.
		if (current.contains("id")) {
			currentUser = new FTIMUser(current.getString("id", null), current.getString("name", null));
		}
		updateUnreadList();
	}

	public FTIMUser getCurrentUser() {
		return currentUser;
	}

	public Map<String, Integer> getUnreadCountList() {
		return unreadCountList;
	}

	public void removeUserUnreadCount(ChatUser user) {
		for (ChatUser listed : userList) {
			// Matched by exact id, unlike the case-ignoring check in getUserList; every matching
			// entry is cleared.
			if (listed.getId().equals(user.getId()))
				listed.setHasMessage(false);
		}
		listAdapter.notifyDataSetChanged();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ChatUser user = listAdapter.getItem(position);
		// The flag is cleared here and in the Favourite tab before the chat opens, so both tabs
		// agree on return.
		user.setHasMessage(false);
		listAdapter.notifyDataSetChanged();
		((UserTabActivity) getParent()).removeFavouriteUnreadCount(user);
		Intent intent = FavouriteUserListActivity.chatIntent(this, user);
		intent.putExtra("userName", user.getDisplayName());
		startActivity(intent);
	}

	public void onClick(View v) {
		if (v == addButton) {
			// One unchecked entry per row of the dialog, as the Favourite tab's dialog keeps them.
			manageUserListAdapter.setUserList(userList);
			// selectedUserList is rebuilt on each open with one false per user, so its indexes
			// match the dialog rows that the done handler reads.
			FavouriteUserListActivity.selectedUserList = new ArrayList<Boolean>();
			for (int i = 0; i < userList.size(); i++)
				FavouriteUserListActivity.selectedUserList.add(false);
			manageDialog.show();
		} else if (v == inviteButton) {
			Intent intent = new Intent(this, InviteUserActivity.class);
			if (currentUser != null)
				intent.putExtra("username", currentUser.getDisplayName());
			startActivity(intent);
		}
	}

	/**
	 * The dialog that adds the checked users to the "favourite_user_list" preferences, id to
	 * display name, and shows them in the Favourite tab.
	 */
	private void createManageUserDialog() {
		manageDialog = new Dialog(this);
		manageDialog.setContentView(R.layout.manage_user);
		manageDialog.setTitle(getResources().getString(R.string.add_favourite));
		manageUserListAdapter = new FavouriteUserListActivity.ManageUserAdapter(this, userList);
		((ListView) manageDialog.findViewById(R.id.user_list)).setAdapter(manageUserListAdapter);

		manageDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				manageDialog.dismiss();
			}
		});
		manageDialog.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor favourites = getApplicationContext().getSharedPreferences("favourite_user_list", 0).edit();
				// Index i of selectedUserList matches row i of manageUserListAdapter, which holds
				// userList as it was when the dialog opened. Existing favourites are kept, and an
				// id that is already present is overwritten with the current name.
				for (int i = 0; i < FavouriteUserListActivity.selectedUserList.size(); i++) {
					if (FavouriteUserListActivity.selectedUserList.get(i)) {
						ChatUser user = manageUserListAdapter.getItem(i);
						favourites.putString(user.getId(), user.getDisplayName());
					}
				}
				favourites.commit();
				manageDialog.dismiss();
				((UserTabActivity) getParent()).updateFavouriteUserList();
			}
		});
	}

	/**
	 * Back sends the whole task to the background instead of finishing this tab, so the tab host
	 * and its tabs stay alive.
	 */
	@Override
	public void onBackPressed() {
		((UserTabActivity) getParent()).moveTaskToBack(true);
	}
}
