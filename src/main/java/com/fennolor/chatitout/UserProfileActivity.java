/*
 * Shows and edits the signed-in user's nickname and avatar inside a tab of UserTabActivity, which
 * supplies the user record when the activity is created. Edits are sent to a bound
 * FantasticIMService, and its listener callbacks either confirm the change or restore the values
 * held in the shared static user. Avatars come from a fixed set of drawables laid out four per row
 * in a dialog. Tapping one records its index, and only the dialog's confirm button sends it. The
 * service is bound on the application context in onCreate and unbound in onDestroy.
 */
package com.fennolor.chatitout;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.Toast;

import hk.gartano.android.FTIMListener;
import hk.gartano.android.FTIMUser;
import hk.gartano.android.FantasticIMService;

public class UserProfileActivity extends Activity implements View.OnClickListener {

	private ImageButton			avatarButton;
	private EditText			nicknameEditText;
	private Button				nicknameUpdateBtn;
	/**
	 * Static, so every instance of this activity shares it; the failure callbacks read it to put
	 * back the nickname and avatar shown before the edit.
	 */
	private static FTIMUser		currentUser;

	private ProgressDialog		loadingDialog;

	//user choose avatar dialog
	private Dialog				avatarDialog;
	private Button				avatarConfirmBtn;
	private Button				avatarCancelBtn;

	//hold the avatar list from drawable
	private static final int[]	avatars			= { R.drawable.thumbnail000, R.drawable.thumbnail006, R.drawable.thumbnail012, R.drawable.thumbnail018,
														R.drawable.thumbnail024, R.drawable.thumbnail030, R.drawable.thumbnail036, R.drawable.thumbnail042,
														R.drawable.thumbnail048, R.drawable.thumbnail054, R.drawable.thumbnail060, R.drawable.thumbnail066,
														R.drawable.thumbnail072, R.drawable.thumbnail078, R.drawable.thumbnail084, R.drawable.thumbnail090,
														R.drawable.thumbnail102, R.drawable.thumbnail108, R.drawable.thumbnail114, R.drawable.thumbnail120,
														R.drawable.thumbnail126, R.drawable.thumbnail132, R.drawable.thumbnail138, R.drawable.thumbnail144,
														R.drawable.thumbnail150, R.drawable.thumbnail156, R.drawable.thumbnail162, R.drawable.thumbnail168,
														R.drawable.thumbnail174, R.drawable.thumbnail180, R.drawable.thumbnail186, R.drawable.thumbnail192,
														R.drawable.thumbnail198, R.drawable.thumbnail204, R.drawable.thumbnail210, R.drawable.thumbnail216,
														R.drawable.thumbnail222, R.drawable.thumbnail228, R.drawable.thumbnail234, R.drawable.thumbnail240,
														R.drawable.thumbnail246, R.drawable.thumbnail252, R.drawable.thumbnail258, R.drawable.thumbnail270  };
	/**
	 * Index into avatars of the picture last tapped in the dialog, or -1 when none is pending;
	 * cancel resets it, but confirm leaves it set.
	 */
	private int					avatarSelection	= -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_profile);

		avatarButton = (ImageButton) findViewById(R.id.avatar);
		nicknameEditText = (EditText) findViewById(R.id.nickname);
		nicknameUpdateBtn = (Button) findViewById(R.id.nickname_update);

		avatarButton.setOnClickListener(this);
		nicknameUpdateBtn.setOnClickListener(this);

		//setup font-family
		Typeface unicodeTypeFace = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Cabin-Regular-TTF.ttf");
		nicknameEditText.setTypeface(unicodeTypeFace);

		loadingDialog = MainActivity.LoadingDialog(this);

		//setup avatar dialog
		avatarDialog = new Dialog(this);
		// The no-title feature must be requested before the dialog's content is set on the next
		// line, otherwise the window rejects the request.
		avatarDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		avatarDialog.setContentView(getLayoutInflater().inflate(R.layout.avatar_list, null));
		avatarConfirmBtn = (Button) avatarDialog.getWindow().findViewById(R.id.avatar_update);
		avatarConfirmBtn.setOnClickListener(this);
		avatarCancelBtn = (Button) avatarDialog.getWindow().findViewById(R.id.avatar_cancel);
		avatarCancelBtn.setOnClickListener(this);

		ViewGroup avatarLayout = (ViewGroup) avatarDialog.getWindow().findViewById(R.id.avatar_layout);

		//insert avatar ImageButton into TableRow
		TableRow row = new TableRow(this);
		boolean newRow = true;
		// With 44 avatars this builds 11 rows; for example i = 5 gives 5 % 4 = 1, so no row is
		// created and the button becomes the second entry in the row started at i = 4.
		for (int i = 0; i < avatars.length; i++) {
			//one row will hold four avatars so we need to create new row
			if (i % 4 == 0) {
				newRow = true;
			}

			if (newRow) {
				newRow = false;
				row = new TableRow(this);
				row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				avatarLayout.addView(row);
			}

			ImageButton imgBtn = new ImageButton(this);
			// The view id is the array index, 0 to 43, and onClick's last branch stores it
			// directly as avatarSelection.
			imgBtn.setId(i);

			//we have defined a list of resource IDs in avatars
			imgBtn.setImageResource(avatars[i]);
			imgBtn.setOnClickListener(this);
			row.addView(imgBtn);
		}//for

		// Works only while this activity is embedded in UserTabActivity, whose getCurrentUser
		// returns null until its All Users tab activity exists; in that case the fields keep their
		// layout defaults.
		currentUser = ((UserTabActivity) getParent()).getCurrentUser();
		if (currentUser != null) {
			avatarButton.setImageBitmap(currentUser.getPhoto());
			nicknameEditText.setText(currentUser.getDisplayName());
		}

		Intent intent = new Intent(this, FantasticIMService.class);
		// Bound through the application context so that onDestroy can unbind through the same
		// context; fantasticIMService stays null until onServiceConnected runs.
		getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		//check if it is time that we shall ask user to rate our app
		UserTabActivity.checkShowRateDialog(this);
	}

	@Override
	protected void onDestroy() {
		getApplicationContext().unbindService(serviceConnection);
		super.onDestroy();
	}

	private FantasticIMService	fantasticIMService;
	private ServiceConnection	serviceConnection	= new ServiceConnection() {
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
	public void onClick(View v) {
		// Views are matched by identity; any clicked view that is not one of the four named
		// buttons is an avatar button from the dialog grid.
		if (v == nicknameUpdateBtn) {
			final String _nickname = nicknameEditText.getText().toString();
			if (_nickname != null && _nickname.length() > 0) {
				// Accepted nicknames have 1 to 25 characters; a 26-character entry only shows the
				// too-long message and nothing is sent.
				if (_nickname.length() > 25) {
					Toast.makeText(UserProfileActivity.this, getResources().getString(R.string.nickname_too_long), Toast.LENGTH_SHORT).show();
				} else {
					loadingDialog.show();

					fantasticIMService.updateNickname(_nickname, new FTIMListener.FTIMAccountListener() {
						@Override
						public void didSuccess() {
							loadingDialog.dismiss();
							Toast.makeText(UserProfileActivity.this, getString(R.string.update_succeed), Toast.LENGTH_SHORT).show();
						}

						@Override
						public void didFail(String errorCode) {
							loadingDialog.dismiss();
							// Discards what the user typed and shows the stored name again.
							if (currentUser != null){
								nicknameEditText.setText(currentUser.getDisplayName());
							}
							Toast.makeText(UserProfileActivity.this, getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
						}
					});

				}
			} else {
				Toast.makeText(UserProfileActivity.this, getResources().getString(R.string.nickname_empty), Toast.LENGTH_SHORT).show();
			}
		} else if (v == avatarButton) {
			avatarDialog.show();
		} else if (v == avatarConfirmBtn) {
			avatarDialog.dismiss();

			// Confirming without tapping any avatar leaves avatarSelection at -1, so the dialog
			// just closes and nothing is sent.
			if (avatarSelection != -1) {
				updateAvatar();
			}
		} else if (v == avatarCancelBtn) {
			avatarSelection = -1;
			avatarDialog.dismiss();
		} else {
			//user select one avatar
			avatarSelection = v.getId();
		}
	}

	/**
	 * Decodes the chosen drawable into a bitmap and sends it to the service. On success the
	 * profile button shows that same bitmap; on failure it goes back to currentUser's photo when a
	 * user is known. Expects avatarSelection to be a valid index, which onClick ensures by
	 * checking it against -1 first.
	 */
	private void updateAvatar() {
		loadingDialog.show();

		final Bitmap avatar = BitmapFactory.decodeResource(getResources(), avatars[avatarSelection]);
		fantasticIMService.updateAvatar(avatar, new FTIMListener.FTIMAccountListener() {
			@Override
			public void didSuccess() {
				loadingDialog.dismiss();
				avatarButton.setImageBitmap(avatar);
				Toast.makeText(UserProfileActivity.this, getString(R.string.update_succeed), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void didFail(String errorCode) {
				loadingDialog.dismiss();
				if (currentUser != null){
					avatarButton.setImageBitmap(currentUser.getPhoto());
				}
				Toast.makeText(UserProfileActivity.this, getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Back moves the whole task, through the parent tab activity, to the background instead of
	 * finishing this tab's activity.
	 */
	@Override
	public void onBackPressed() {
		((UserTabActivity) getParent()).moveTaskToBack(true);
	}
}
