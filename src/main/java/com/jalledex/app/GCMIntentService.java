/*
 * Handles Google Cloud Messaging callbacks. A new registration id is sent to the app's server by
 * an HTTP GET with the id appended to SERVER_URL. An incoming message becomes a status-bar
 * notification that opens MessageActivity with the message's id, but only while a profile is
 * saved, and it also sets SkApplication.hasMessages. Unregistration, deleted messages and errors
 * are only logged; onRecoverableError passes its answer on from the base class.
 */
package com.jalledex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.jalledex.app.feeds.MyHttpGet;

public class GCMIntentService extends GCMBaseIntentService {
    
	static final String SENDER_ID = "YOUR_SENDER_ID";  // Place here you Google project id
    static final String SERVER_URL = "http://admin.cinema.example/app_messages/register_device/";
    private static final String TAG = "GCMIntentService";
    
    public GCMIntentService() {
    	super(SENDER_ID);
    }

	@Override
	protected void onRegistered(Context context, String registrationId) {
        Log.d("Marlow", "Device registered: regId = " + registrationId);		
        // The id forms the last part of the request URL, and the response string is not used.
        new MyHttpGet().getUrlToString(SERVER_URL + registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d("Marlow", "Device unregistered");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		//only notify when a profile is saved
		if(SkApplication.savedProfileId != 0) {
			SkApplication.hasMessages = true;
			String message = intent.getExtras().getString("message");
			String messageId = intent.getExtras().getString("messageId");
			// A missing messageId becomes "", so the hashCode, equals and parse steps in
			// generateNotification always have a value.
			messageId = messageId == null ? "" : messageId;
			generateNotification(context, message, messageId);
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.d("Marlow", "GCM INTENT Received error: " + errorId);
	}	
	
	@Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.d("Marlow","Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }	
	
	
    @SuppressWarnings("deprecation")
	private static void generateNotification(Context context, String message, String messageId) {
    	//if the current session/booking is in progress do something 
    	if(!"".equals(SkApplication.bapiSessionId)) {
    		// When a booking session is active (bapiSessionId not empty), the text warns that
    		// opening the message cancels it.
    		message = message+"\nViewing this message will cancel your current booking.";  
    	}
    	
        int icon = R.drawable.sk_icon;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, message, when);
        String title = context.getString(R.string.app_name);
        //create intent which will open the app when the notification is clicked
        Intent notificationIntent = new Intent(context, MessageActivity.class);
        Log.d("Marlow", "Message ID : "+messageId);
        
	notificationIntent.putExtra("messageId", messageId);
        
        // The request code is messageId's hash, so distinct ids get distinct PendingIntents;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same code, and an
        // empty id always maps to code 0.
        PendingIntent intent = PendingIntent.getActivity(context, messageId.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification.setLatestEventInfo(context, title, message, intent);
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        //play default sound
        notification.defaults |= Notification.DEFAULT_SOUND;
        //vibrate the device
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // The notification id is the numeric messageId, or 0 when the id is empty. A new message
        // with the same id replaces the earlier notification, so all messages without an id share
        // one slot. A non-empty messageId has to be a decimal int for parseInt.
        int mId = messageId.equals("") ? 0 : Integer.parseInt(messageId);
        notificationManager.notify(mId, notification);        
    }
    
}
