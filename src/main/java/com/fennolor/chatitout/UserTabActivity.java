/*
 * Hosts three tabs, for all users, favourites and the account, and passes calls between them.
 * Sibling activities call its public methods, which look up the All Users or Favourite tab
 * activity by its tab tag and forward the call; if that activity does not exist yet, the method
 * does nothing or returns a default. On creation it picks the tab to show from the launching
 * intent's extras and a stored notification flag. On pause it saves the current tab and asks the
 * list tab to store its user list. It also runs the options menu, logout through the bound
 * FantasticIMService, and a static launch counter that decides when to offer the rating dialog.
 */
package com.fennolor.chatitout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import hk.gartano.android.FTIMListener;
import hk.gartano.android.FTIMUser;
import hk.gartano.android.FantasticIMService;

import java.util.Collections;
import java.util.Map;

public class UserTabActivity extends TabActivity {

	/**
	 * These indices follow the order of the addTab calls below: All Users is 0, Favourite is 1 and
	 * Account is 2.
	 */
	final int PROFILE_PAGE = 2;
	final int ALL_USER_PAGE = 0;
	final int FAVOURITE_PAGE = 1;

	private ProgressDialog loadingDialog;
	/**
	 * Set only after the user confirms logout, so the onPause that follows finish() does not
	 * overwrite the "MainActivity" value written to last_activity.
	 */
	private boolean logout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_tab);

		loadingDialog = MainActivity.LoadingDialog(this);

		logout = false;

		TabHost tabHost = getTabHost();

		Bundle extras = getIntent().getExtras();

		// Tab for All User
		TabSpec allUserListSpec = tabHost.newTabSpec("All Users");

		allUserListSpec.setIndicator(getResources().getString(R.string.all_users), getResources().getDrawable(R.drawable.all_user_tab_icon));
		Intent allUserListIntent = new Intent(this, UserListActivity.class);
		// Missing extras are treated as a fresh start, so the list tab is asked to fetch the user
		// list; when extras are present, the list is restored from storage further down instead.
		if (extras == null) {
			allUserListIntent.putExtra("getUserList", true);
		}
		// check notification
		SharedPreferences keyValues = getApplicationContext().getSharedPreferences("has_notification", MODE_PRIVATE);
		// The preferences file and the key are both named has_notification, and the flag is
		// cleared at the end of onCreate, so it affects only this one creation.
		if (keyValues != null && keyValues.getBoolean("has_notification", false)) {
			allUserListIntent.putExtra("getUnread", true);
		}
		allUserListSpec.setContent(allUserListIntent);

		// Tab for Favourite
		TabSpec favouriteUserListSpec = tabHost.newTabSpec("Favourite");
		favouriteUserListSpec.setIndicator(getResources().getString(R.string.favourite), getResources().getDrawable(R.drawable.favourite_tab_icon));
		Intent favouriteUserListIntent = new Intent(this, FavouriteUserListActivity.class);
		favouriteUserListSpec.setContent(favouriteUserListIntent);

		// Tab for Account
		TabSpec accountSpec = tabHost.newTabSpec("Account");
		accountSpec.setIndicator(getResources().getString(R.string.account), getResources().getDrawable(R.drawable.account_tab_icon));
		Intent accountIntent = new Intent(this, UserProfileActivity.class);
		accountSpec.setContent(accountIntent);

		// Adding all TabSpec to TabHost
		tabHost.addTab(allUserListSpec); // Adding all users tab
		tabHost.addTab(favouriteUserListSpec); // Adding favourite tab
		tabHost.addTab(accountSpec); // Adding account tab

		if (extras != null) {

			// A pending notification overrides the saved page and opens All Users; otherwise
			// getInt returns 0 when lastPage is absent, which also opens All Users.
			if (keyValues != null && keyValues.getBoolean("has_notification", false)) {
				tabHost.setCurrentTab(ALL_USER_PAGE);
			} else {
				int lastPage = extras.getInt("lastPage");
				tabHost.setCurrentTab(lastPage);
			}

			// The local activity manager keys embedded activities by tab tag, so "All Users" must
			// match the tag passed to newTabSpec above.
			UserListActivity userListAct = (UserListActivity) getLocalActivityManager().getActivity("All Users");
			if (userListAct != null) {
				userListAct.restoreUserList();
			}

		}

		if (keyValues != null && keyValues.getBoolean("has_notification", false)) {
			SharedPreferences.Editor keyValuesEditor = keyValues.edit();
			keyValuesEditor.putBoolean("has_notification", false);
			keyValuesEditor.commit();
		}

		Intent intent = new Intent(this, FantasticIMService.class);
		getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private FantasticIMService fantasticIMService;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			fantasticIMService = ((FantasticIMService.FantasticIMServiceIBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			fantasticIMService = null;
		}
	};

	@Override
	protected void onDestroy() {
		getApplicationContext().unbindService(serviceConnection);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Skipped once logout has begun, so last_activity stays at MainActivity; otherwise this
		// activity and the current tab index are recorded, and the list tab stores its list.
		if (!logout) {
			SharedPreferences keyValues = getApplicationContext().getSharedPreferences("last_activity", MODE_PRIVATE);

			SharedPreferences.Editor keyValuesEditor = keyValues.edit();
			keyValuesEditor.putString("last_activity", "UserTabActivity");
			keyValuesEditor.putInt("last_page", getTabHost().getCurrentTab());
			keyValuesEditor.commit();

			UserListActivity userListAct = (UserListActivity) getLocalActivityManager().getActivity("All Users");
			if (userListAct != null) {
				userListAct.storeUserList();
			}
		}
	}

	public void updateFavouriteUserList() {
		// Switching to the Favourite page first makes it the current tab, so getCurrentActivity
		// returns it and the cast holds.
		getTabHost().setCurrentTab(FAVOURITE_PAGE);
		FavouriteUserListActivity favouriteAct = (FavouriteUserListActivity) getCurrentActivity();
		favouriteAct.getUserList();
	}

	public void updateFavouriteListUnread() {
		FavouriteUserListActivity favouriteAct = (FavouriteUserListActivity) getLocalActivityManager().getActivity("Favourite");
		if (favouriteAct != null) {
			favouriteAct.updateUnreadList();
		}
	}

	public void removeFavouriteUnreadCount(ChatUser user) {
		FavouriteUserListActivity favouriteAct = (FavouriteUserListActivity) getLocalActivityManager().getActivity("Favourite");
		if (favouriteAct != null) {
			favouriteAct.removeUserUnreadCount(user);
		}
	}

	public void removeUserListUnreadCount(ChatUser user) {
		UserListActivity userListAct = (UserListActivity) getLocalActivityManager().getActivity("All Users");
		if (userListAct != null) {
			userListAct.removeUserUnreadCount(user);
		}
	}

	/**
	 * Returns null until the All Users tab activity has been created, so callers such as the
	 * profile tab must handle null.
	 */
	public FTIMUser getCurrentUser() {
		FTIMUser currentUser = null;
		UserListActivity userListAct = (UserListActivity) getLocalActivityManager().getActivity("All Users");
		if (userListAct != null) {
			currentUser = userListAct.getCurrentUser();
		}
		return currentUser;
	}

	/**
	 * When the list tab is absent, callers get an empty map instead of null; Collections.emptyMap
	 * rejects additions.
	 */
	public Map<String, Integer> getUnreadCountList() {
		Map<String, Integer> unreadCountList = Collections.emptyMap();
		UserListActivity userListAct = (UserListActivity) getLocalActivityManager().getActivity("All Users");
		if (userListAct != null) {
			unreadCountList = userListAct.getUnreadCountList();
		}
		return unreadCountList;
	}

	/**
	 * Asks for confirmation in a dialog that cannot be cancelled. "Yes" records MainActivity as
	 * the last activity, sets logout, stops push messages through the service and finishes on
	 * either callback; "no" just closes the dialog.
	 */
	public void logout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(UserTabActivity.this);
		builder.setMessage(getResources().getString(R.string.logout)).setCancelable(false).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				SharedPreferences keyValues = getApplicationContext().getSharedPreferences("last_activity", MODE_PRIVATE);
				SharedPreferences.Editor keyValuesEditor = keyValues.edit();
				keyValuesEditor.putString("last_activity", "MainActivity");
				keyValuesEditor.commit();
				logout = true;

				// logout FTIM
				loadingDialog.show();
				fantasticIMService.stopReceivePushMessage(new FTIMListener.FTIMAccountListener() {
					@Override
					public void didSuccess() {
						loadingDialog.dismiss();
						finish();
					}

					@Override
					public void didFail(String errorCode) {
						loadingDialog.dismiss();
						//close anyway, even logout fail. user can press log in form main activity
						finish();
					}
				});

			}
		}).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.user_main, menu);
		return true;
	}

	/**
	 * Returns false only for items it does not handle, which leaves them to default processing;
	 * each handled item returns true.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume = true;
		final Intent intent;

		int item_id = item.getItemId();

		switch (item_id) {
		case R.id.about:
			MainActivity.openAboutDialog(this);
			break;
		case R.id.settings:
			intent = new Intent(this, Preferences.class);
			startActivity(intent);
			break;
		case R.id.rate:
			// startActivity throws when nothing on the device can open the store link, and the
			// catch turns that into a toast.
			try {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.fennolor.chatitout"));
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(UserTabActivity.this, getResources().getString(R.string.no_android_market), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.logout:
			logout();
			break;
		default:
			consume = false;
		}
		return consume;
	}

	/**
	 * Counts each call as a launch in the apprater preferences and records the time of the first
	 * one, where 0 means not yet recorded. Once dontshowagain is set, it returns before counting
	 * anything. The editor is committed at the end, so the counter is saved even when no dialog is
	 * shown.
	 */
	public static void checkShowRateDialog(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Show on the third launch, later only once four days have passed since the first launch
		if (launch_count == 3) {
			showRateDialog(mContext, editor);
		} else if (launch_count > 3) {
			// The span is 4 * 24 * 60 * 60 * 1000 = 345,600,000 ms; for example, a fourth call two
			// days after the first launch shows nothing, while a fifth call five days in shows the
			// dialog.
			if (System.currentTimeMillis() >= date_firstLaunch + (4 * 24 * 60 * 60 * 1000)) {
				showRateDialog(mContext, editor);
			}
		}

		editor.commit();
	}

	/**
	 * Builds the dialog in code from a description and three buttons. "Rate" and "No, thanks" both
	 * set dontshowagain through the caller's editor and commit it, which ends all later prompts.
	 * "Remind me later" writes nothing, so the four-day rule in checkShowRateDialog can offer the
	 * dialog again. With a null editor, no choice is saved.
	 */
	public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
		String APP_TITLE = mContext.getResources().getString(R.string.app_name);
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle("Rate " + APP_TITLE);

		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView tv = new TextView(mContext);
		tv.setText(mContext.getResources().getString(R.string.rate_description));
		tv.setWidth(240);
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);

		Button b1 = new Button(mContext);
		b1.setText("Rate " + APP_TITLE);
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.fennolor.chatitout"));
					mContext.startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.no_android_market), Toast.LENGTH_LONG).show();
				}
				dialog.dismiss();
			}
		});
		ll.addView(b1);

		Button b2 = new Button(mContext);
		b2.setText("Remind me later");
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ll.addView(b2);

		Button b3 = new Button(mContext);
		b3.setText("No, thanks");
		b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		ll.addView(b3);

		dialog.setContentView(ll);
		dialog.show();
	}

}
