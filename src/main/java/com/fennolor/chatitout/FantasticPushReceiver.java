/*
 * Handles incoming push messages by turning each one into a status-bar notification that opens
 * MainActivity. onMessage extracts the message text, records in the "has_notification" preferences
 * file that a notification arrived, and passes the text to sendNotification. sendNotification
 * builds the notification and posts it only if the user's "notification" preference allows, with
 * lights, vibration and sound each chosen from its own preference.
 */
package com.fennolor.chatitout;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import hk.gartano.android.FantasticPush;
import hk.gartano.android.GCMReceiver;

public class FantasticPushReceiver extends GCMReceiver {

    @Override
    protected void onMessage(Context context, Intent intent) {
    	String msg = FantasticPush.extractGCMMessage(intent);
    	Intent newIntent = new Intent(context, MainActivity.class);
    	// The flag is written before the notification preference is checked, so it is set even
    	// when no notification is shown.
    	SharedPreferences keyValues = getApplicationContext().getSharedPreferences("has_notification",0);
		SharedPreferences.Editor keyValuesEditor = keyValues.edit();	
		keyValuesEditor.putBoolean("has_notification",true);
		keyValuesEditor.commit();	
    	int icon = R.drawable.ic_launcher;
    	String contentTitle = context.getResources().getString(R.string.app_name);
    	// The message text serves as both the ticker text and the body of the notification.
    	sendNotification(context, icon, msg, contentTitle, msg, newIntent);
    }
    
    private void sendNotification(Context context, int icon, String tickerText, String contentTitle, String contentText, Intent intent) 
    {
            // A fixed ID means each new push replaces the previous notification instead of
            // stacking a second one.
            int notificationID = 0;
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationID, intent, 0);
            long when = System.currentTimeMillis();
            Notification notification = new Notification(icon, tickerText, when);
            notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
            
            // Auto-cancel removes the notification once the user taps it.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            boolean showNotification = SP.getBoolean("notification", true);
            if (showNotification)
            {
	            boolean lightNotify = SP.getBoolean("notification_lights", true);
	            boolean vibrateNotify = SP.getBoolean("notification_vibrate", true);
	            boolean soundNotify = SP.getBoolean("notification_sound", true);
	            
	            // Defaults are cleared and rebuilt as a bit mask; with all three preferences at
	            // their default of true the mask holds lights, vibrate and sound.
	            notification.defaults = 0;
	            if (lightNotify) notification.defaults |= Notification.DEFAULT_LIGHTS;
	            if (vibrateNotify) notification.defaults |= Notification.DEFAULT_VIBRATE;
	            if (soundNotify) notification.defaults |= Notification.DEFAULT_SOUND;
	            
	            mNotificationManager.notify(notificationID, notification);
            }
    }
}
