/*
 * Collects a login, nickname and password, checks them locally, and asks a bound IM service to
 * create the account. onCreate binds the service, the connection callback fills
 * fantasticIMService, onClick requires that reference before submitting, and onDestroy unbinds it.
 * On success the credentials are saved to wrapped preferences when none exist yet, the form is
 * cleared and the screen closes; on failure known error texts are replaced with localized
 * messages. onStop records this screen as the last activity.
 */
package com.fennolor.chatitout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import hk.gartano.android.FTIMListener;
import hk.gartano.android.FantasticIMService;

public class RegistrationActivity extends Activity implements View.OnClickListener {
	
	private EditText loginEditText;
	private EditText nicknameEditText;
	private EditText passwordEditText;
	private EditText confirmPasswordEditText;
	private Button regBtn;
	private ProgressDialog loadingDialog;
	private FantasticIMService fantasticIMService;
	/**
	 * Binding completes asynchronously, so fantasticIMService stays null until onServiceConnected
	 * runs and becomes null again after a disconnect; onClick checks for that null before using
	 * it.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {  
    	@Override  
    	public void onServiceConnected(ComponentName className, IBinder service) {  
    		fantasticIMService = ((FantasticIMService.FantasticIMServiceIBinder)service).getService();  
		}  
    	@Override  
    	public void onServiceDisconnected(ComponentName className) {  
    		fantasticIMService = null;  
		}  
	};
	
	@Override  
	protected void onCreate(Bundle savedInstanceState)   
	{  
		super.onCreate(savedInstanceState);  
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.registration);  
		loginEditText = (EditText)findViewById(R.id.login);
		nicknameEditText = (EditText)findViewById(R.id.nickname);
		passwordEditText = (EditText)findViewById(R.id.password);
		confirmPasswordEditText = (EditText)findViewById(R.id.confirm_password);
		regBtn = (Button)findViewById(R.id.reg);
		regBtn.setOnClickListener(this);
		// Built once and reused: it is shown just before the request and dismissed by both result
		// callbacks.
		loadingDialog = MainActivity.LoadingDialog(this);
		
		//bind to service
		Intent intent = new Intent(this, FantasticIMService.class);
		// BIND_AUTO_CREATE starts the service if it is not running, but a tap on the button can
		// still arrive before the connection callback has set the field.
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy()   
	{  
		// Releases the binding made in onCreate; every onCreate bind is matched here.
		unbindService(serviceConnection);
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Writes the key "last_activity" into a preferences file of the same name in mode 0
		// (private), and commit saves it synchronously.
		SharedPreferences keyValues = getApplicationContext().getSharedPreferences("last_activity", 0);
		SharedPreferences.Editor keyValuesEditor = keyValues.edit();
        keyValuesEditor.putString("last_activity", "RegistrationActivity");
        keyValuesEditor.commit();
	}
	
	@Override
	public void onClick(View v) {
		if(v == regBtn){
			String _userName = loginEditText.getText().toString();
			String _nickname = nicknameEditText.getText().toString();
			String _password = passwordEditText.getText().toString();
			String _confirmPassword = confirmPasswordEditText.getText().toString();
			// Whole-string match of ASCII letters, digits and punctuation with no spaces, so
			// "bob_1" passes while "bob smith" fails on the space.
			String validUserChar = "[A-Za-z0-9!\"#$%&'()*+,./:;<=>?@\\^_`{|}~-]*";
			// Checks run in this order and only the first failure is reported, so an empty login
			// with a short password shows only the empty-login toast.
			if (_userName == null || _userName.length() <= 0) {
				Toast.makeText(this, getResources().getString(R.string.username_empty),
						Toast.LENGTH_SHORT).show();
			} else if (_userName.length() > 25) {
				Toast.makeText(this, getResources().getString(R.string.username_too_long),
						Toast.LENGTH_SHORT).show();
			} else if (!_userName.matches(validUserChar)) {
				Toast.makeText(this, getResources().getString(R.string.username_invalid),
						Toast.LENGTH_SHORT).show();
			} else if (_nickname == null || _nickname.length() <= 0) {
				Toast.makeText(this, getResources().getString(R.string.nickname_empty),
						Toast.LENGTH_SHORT).show();
			} else if (_nickname.length() > 25) {
				Toast.makeText(this, getResources().getString(R.string.nickname_too_long),
						Toast.LENGTH_SHORT).show();
			} else if (_password == null || _password.length() < 6) {
				Toast.makeText(this, getResources().getString(R.string.password_too_short),
						Toast.LENGTH_SHORT).show();
			} else if (_confirmPassword == null || !_password.equals(_confirmPassword)) {
				Toast.makeText(this, getResources().getString(R.string.password_not_match),
						Toast.LENGTH_SHORT).show();
			} else {
				// The offline check, which also covers a service not bound yet, comes before the
				// dialog is shown; both callbacks below dismiss it.
				if(!MainActivity.isOnline(this) || fantasticIMService == null){
					Toast.makeText(this, getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
					return;
				}
				loadingDialog.show();
				// The service takes username, password, nickname, which is not the order the
				// fields appear on the form.
				fantasticIMService.createAccount(_userName, _password, _nickname, 
					new FTIMListener.FTIMAccountListener(){
						@Override
						public void didSuccess() {
							loadingDialog.dismiss();
							Toast.makeText(RegistrationActivity.this, getResources().getString(R.string.reg_success), Toast.LENGTH_SHORT).show();
							SharedPreferences prefs = 
									new ObscuredSharedPreferences(RegistrationActivity.this.getApplicationContext(), 
											RegistrationActivity.this.getApplicationContext().getSharedPreferences("chatitout", 0));
							// Credentials are stored only when no username is saved yet, so a
							// later registration on the same device keeps the first saved login.
							String username = prefs.getString("username", null);
							if (username==null) {
								// Reads the fields again rather than the validated locals; they
								// still hold the submitted text because they are cleared only
								// below.
								prefs.edit().putString("username", RegistrationActivity.this.loginEditText.getText().toString()).commit();
								prefs.edit().putString("password", RegistrationActivity.this.passwordEditText.getText().toString()).commit();
							}
							RegistrationActivity.this.loginEditText.setText(null);
							RegistrationActivity.this.nicknameEditText.setText(null);
							RegistrationActivity.this.passwordEditText.setText(null);
							RegistrationActivity.this.confirmPasswordEditText.setText(null);
							RegistrationActivity.this.finish();
						}
						@Override
						public void didFail(String errorCode) {
							loadingDialog.dismiss();
							// A null error is treated as a lost connection; two exact server
							// messages are then swapped for localized ones, and any other text is
							// shown unchanged after the reg_failed prefix.
							if (errorCode == null) {
								errorCode = getResources().getString(R.string.no_connection);
							}
							if (errorCode.equals("Could not connect to im.fantasticx.com:5222.")) {
								errorCode = getResources().getString(R.string.server_busy);
							}
							if (errorCode.equals("conflict(409)")) {
								errorCode = getResources().getString(R.string.username_duplicated);
							}
							Toast toast = Toast.makeText(RegistrationActivity.this, getResources().getString(R.string.reg_failed)+": "+errorCode, Toast.LENGTH_LONG);
							toast.show();
							return;
						}
						
					});
			}  
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;  
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false for items not handled here so the system can process them.
		boolean completedAction = true;
        switch (item.getItemId()) {
        case R.id.about:
				MainActivity.openAboutDialog(this);
        	break;
        case R.id.settings:
            startActivity(new Intent(this, Preferences.class));
        	break;
        default:
        	completedAction = false;
        	break;
		}
        return completedAction;
   }
}
