package com.fennolor.chatitout;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The notification settings, kept in the default shared preferences that FantasticPushReceiver
 * reads.
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
