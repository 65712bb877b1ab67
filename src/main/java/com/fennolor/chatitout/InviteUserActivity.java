/*
 * Prefills an email invitation with a subject and greeting built around a username passed in the
 * starting intent, then hands the message to an email app chosen by the user. sendClick builds a
 * mailto link from the address, subject and body fields, or shows a toast when the address is
 * blank.
 */
package com.fennolor.chatitout;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

public class InviteUserActivity extends Activity {

 	private EditText addressText;
	private EditText subjectText;
	private EditText bodyText;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.invite);
        
        addressText = (EditText) findViewById(R.id.to);
        subjectText = (EditText) findViewById(R.id.subject);
        bodyText = (EditText) findViewById(R.id.content);
        
        // Falls back to a single space when the intent carries no extras at all.
        String username = " ";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            username = extras.getString("username");
        }

		subjectText.setText(username + getResources().getString(R.string.email_subject));
		bodyText.setText(getResources().getString(R.string.email_greeting)+"    "+username+getResources().getString(R.string.email_content));
	}

	// Subject and body are URI-encoded; spaces in the address are replaced with %20.
	public void sendClick(View view) {
 		// Addresses made only of spaces count as empty and trigger the toast instead.
 		if(!addressText.getText().toString().trim().equalsIgnoreCase("")){
			Intent eIntent = new Intent(Intent.ACTION_SENDTO);
			Uri uri = Uri.parse(("mailto:" +addressText.getText().toString()+"?subject=" + Uri.encode(subjectText.getText().toString())+"&body=" + Uri.encode(bodyText.getText().toString())).replace(" ", "%20"));
			eIntent.setData(uri);
	
			// The chooser lets the user pick which app sends the message.
			startActivity(Intent.createChooser(eIntent,getResources().getString(R.string.sending)));
       	}else{
       		Toast.makeText(this,
					getResources().getString(R.string.no_email_address),
					Toast.LENGTH_SHORT).show();
       	}
	}
  
}
