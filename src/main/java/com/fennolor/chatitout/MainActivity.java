/*
 * Starts the app by binding the IM service and, once it is connected, setting it up with the
 * stored login. If the last recorded screen was the tab screen, no form is shown: the connection
 * callback forwards to UserTabActivity at the stored last page. Otherwise the login form is shown.
 * Its login button sets up the service, registers for push and starts receiving push messages, and
 * it saves the credentials and opens the tabs only when the login succeeds. A login tap needs the
 * service connection to have arrived first, since onClick calls fantasticIMService directly.
 */
package com.fennolor.chatitout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import hk.gartano.android.FTIMListener;
import hk.gartano.android.FantasticIMService;
import hk.gartano.android.FantasticPush;

/**
 * The start. It goes straight back to the tabs when they were the last screen; otherwise it shows
 * the login form. The stored login sets up the IM service on every start.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * The app's GCM sender id.
	 */
	static final String SENDER_ID = "417265513964";

	private EditText usernameEditText;
	private EditText passwordEditText;
	private Button loginButton;
	private Button registerButton;
	private ProgressDialog loadingDialog;
	private SharedPreferences loginPrefs;
	/**
	 * Set in onCreate when the "last_activity" preference reads "UserTabActivity"; the connection
	 * callback then forwards instead of waiting for a login.
	 */
	private boolean reopenTabs;

	private FantasticIMService fantasticIMService;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			fantasticIMService = ((FantasticIMService.FantasticIMServiceIBinder) service).getService();
			// With no stored username the service is not set up here; a stored username whose
			// password is missing reaches setup with a null password.
			String username = loginPrefs.getString("username", null);
			if (username != null) {
				fantasticIMService.setup(username, loginPrefs.getString("password", null));
			}
			// Forwarding waits for the connection, so the tabs open with the service already set
			// up; last_page reads as 0 when it was never written.
			if (reopenTabs) {
				Intent intent = new Intent(MainActivity.this, UserTabActivity.class);
				intent.putExtra("lastPage", getApplicationContext().getSharedPreferences("last_activity", 0).getInt("last_page", 0));
				startActivity(intent);
				// finish takes this screen off the back stack, so Back from the tabs does not
				// return to an empty login screen.
				finish();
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
		// Strings read and written through loginPrefs are encrypted in the "chatitout" file; a
		// value that fails to decrypt reads as the given default.
		loginPrefs = new ObscuredSharedPreferences(this, getApplicationContext().getSharedPreferences("chatitout", 0));
		SharedPreferences lastActivity = getApplicationContext().getSharedPreferences("last_activity", 0);
		reopenTabs = "UserTabActivity".equals(lastActivity.getString("last_activity", null));
		// Bound through the application context so that the unbind in onDestroy uses the same
		// context; BIND_AUTO_CREATE starts the service if it is not running.
		getApplicationContext().bindService(new Intent(this, FantasticIMService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		// In the reopen case no layout is set and every view field stays null; the screen only
		// waits for the connection callback to forward.
		if (reopenTabs) {
			return;
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		usernameEditText = (EditText) findViewById(R.id.username);
		passwordEditText = (EditText) findViewById(R.id.password);
		loginButton = (Button) findViewById(R.id.login_button);
		registerButton = (Button) findViewById(R.id.register_button);
		loginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		// Prefills the form from the stored login, or leaves it empty when nothing is stored or
		// the value cannot be decrypted.
		usernameEditText.setText(loginPrefs.getString("username", ""));
		passwordEditText.setText(loginPrefs.getString("password", ""));
		loadingDialog = LoadingDialog(this);
	}

	@Override
	protected void onDestroy() {
		getApplicationContext().unbindService(serviceConnection);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v == registerButton) {
			startActivity(new Intent(this, RegistrationActivity.class));
			return;
		}
		final String username = usernameEditText.getText().toString();
		final String password = passwordEditText.getText().toString();
		// Empty fields are checked before connectivity, so an offline user who has left a field
		// empty sees the empty-login message.
		if (username.length() == 0 || password.length() == 0) {
			Toast.makeText(this, getResources().getString(R.string.login_empty), Toast.LENGTH_SHORT).show();
		} else if (!isOnline(this)) {
			Toast.makeText(this, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
		} else {
			// The dialog cannot be cancelled, so it stays until one of the two callbacks dismisses
			// it.
			loadingDialog.show();
			fantasticIMService.setup(username, password);
			FantasticPush.getInstance().registerDeviceToken(this, SENDER_ID);
			fantasticIMService.startReceivePushMessage(new FTIMListener.FTIMAccountListener() {
				@Override
				public void didSuccess() {
					loadingDialog.dismiss();
					// Credentials are stored only after the server accepts them, so a failed login
					// keeps the previously stored login.
					loginPrefs.edit().putString("username", username).putString("password", password).commit();
					startActivity(new Intent(MainActivity.this, UserTabActivity.class));
					finish();
				}

				@Override
				public void didFail(String errorCode) {
					loadingDialog.dismiss();
					Toast.makeText(MainActivity.this, getResources().getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Builds a progress dialog with the loading text that the user cannot cancel; it is returned
	 * unshown, for the caller to show.
	 */
	public static ProgressDialog LoadingDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(context.getResources().getString(R.string.loading));
		dialog.setCancelable(false);
		return dialog;
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as offline
		// here.
		return network != null && network.isConnected();
	}

	/**
	 * Shows the app's name and version.
	 */
	public static void openAboutDialog(Context context) {
		// If the package lookup fails, the version stays empty and the about text is formatted
		// with an empty version.
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		new AlertDialog.Builder(context).setTitle(R.string.about)
				.setMessage(context.getResources().getString(R.string.about_text, context.getResources().getString(R.string.app_name), version))
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
