/*
 * Handles push intents from Google Cloud Messaging on the IntentService worker thread.
 * onHandleIntent classifies each intent with GoogleCloudMessaging, passes non-empty extras to
 * sendNotification, and then releases the wake lock. sendNotification posts a notification only
 * for pushes whose "type" extra is "msg" or "chat". The title is built from string resources and
 * the optional sender name, and tapping the notification starts SplashScreen with START_FROM_PUSH
 * set. isProcessRunning separately reports whether the most recent task's base activity is
 * HomeScreenActivity.
 */
package net.alrolor.mydating;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

public class GcmIntentService extends IntentService
{
	private static final String TAG = GcmIntentService.class.getSimpleName();
	/**
	 * Static and overwritten per message: 1 for "msg", 2 for "chat"; a push of any other type
	 * posts nothing.
	 */
	private static int NOTIFICATION_ID = 0;

	private NotificationManager mNotificationManager = null;
	NotificationCompat.Builder builder = null;

	public GcmIntentService()
	{
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Log.e(TAG, TAG);
		
		Log.i(TAG, "intent=" + intent);
		
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		
		String messageType = gcm.getMessageType(intent);
		
		Log.i(TAG, "intent      ===> " + intent);
		Log.i(TAG, "messageType ===> " + messageType);
		
		// The message type only chooses the prefix of msg. Each branch passes the same extras on,
		// so whether anything is posted depends on the "type" extra inside sendNotification.
		if(!extras.isEmpty())
		{
			/*
             * Filter messages based on message type; any other
             * message types are ignored.
             * 
             */
			if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
			{
				sendNotification("Send error: " + extras.toString(), extras);
			}
			else if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
			{
				sendNotification("Deleted messages on server: " + extras.toString(), extras);
			}
			/* 
             * If a GCM message is received
             * 
             */
			else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				sendNotification("Received: " + extras.toString(), extras);
			
				Log.i(TAG, "Received: " + extras.toString());
			}
		}
		
		// Release the wake lock provided by GcmBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
	} /* End of onHandleIntent */

	/* Build a notification from the push extras and post it */
	private void sendNotification(String msg, Bundle extras)
	{
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		if(extras != null)
		{
			for(String key : extras.keySet())
			{
				Log.i(TAG, "GCM         ===> key=" + key + ", value=" + extras.get(key));
			}
			
			Log.i(TAG, "****************************");
			Log.i(TAG, "MY_PROFILE_ID ===> " + MainActivity.MY_PROFILE_ID);
			Log.i(TAG, "USERNAME      ===> " + MainActivity.USERNAME);
			
			String sender_name = extras.getString("sender_name");
			extras.getString("sub");
			
			try
			{
		    	String title = "";
		    	
		    	// If a push has no "type" extra, getString returns null. The NullPointerException
		    	// this raises is caught below, so nothing is posted.
		    	if(extras.getString("type").equals("msg"))
		    	{
		    		// For sender "S" the title is the message text, then the from-text, "S" and a
		    		// space, then the arrived-text. Without sender_name only the first and last
		    		// parts remain.
		    		title = getString(R.string.message) +
		    				   (sender_name != null ? getString(R.string.from) + sender_name + " " : "") +
		    				   getString(R.string.arrived);
		    		
		    		NOTIFICATION_ID = 1;
		    	}
		    	else if(extras.getString("type").equals("chat"))
		    	{
		    		title = getString(R.string.chat_request) +
		    				   (sender_name != null ? getString(R.string.from) + sender_name + " " : "") +
		    				   getString(R.string.arrived);
		    		
		    		NOTIFICATION_ID = 2;
		    	}
		    	else
		    	{
		    		return;
		    	}
		    		 
		        // The id is written back into extras, but these extras are not attached to the
		        // launch intent built below.
		        extras.putInt("notification_id", NOTIFICATION_ID);
		    	
		        NotificationCompat.Builder mBuilder =
		        						new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
		        																 .setDefaults(Notification.DEFAULT_ALL)
		        											.setContentTitle(title)
		        											.setShowWhen(true)
		        											.setAutoCancel(true)
		        											.setTicker(title);
		        
		        Intent intent = new Intent(this, SplashScreen.class);
		        intent.putExtra("START_FROM_PUSH", true);

		        // Using the notification id as the request code keeps the msg and chat
		        // PendingIntents distinct, and FLAG_ONE_SHOT lets each be sent once.
		        PendingIntent pIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_ONE_SHOT);
		        mBuilder.setContentIntent(pIntent);
		        // Posting with id 1 or 2 replaces any earlier notification of the same type, so at
		        // most one msg and one chat notification show at a time.
		        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		} /* End of if(extras != null) */
	} /* End of sendNotification */

	public boolean isProcessRunning(String myPackage)
	{
		boolean flag = false;
		
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// getRunningTasks(1) returns at most the single most recent task, so at most one entry is
		// checked; an empty result returns false.
		List< ActivityManager.RunningTaskInfo > alltasks = activityManager.getRunningTasks(1);
		
		for(ActivityManager.RunningTaskInfo aTask : alltasks) 
		{
			Log.i(TAG, "****************************");
			Log.i(TAG, "topActivity  ===> " + aTask.topActivity.getClassName());
			Log.i(TAG, "baseActivity ===> " + aTask.baseActivity.getClassName());
			Log.i(TAG, "description  ===> " + aTask.description);
			
			Log.i(TAG, "HomeScreen   ===> " + HomeScreenActivity.class.getName());
			
			if(aTask.baseActivity.getClassName().compareTo(HomeScreenActivity.class.getName()) == 0)
			{
				flag = true;
				break;
			}
		}
		
		return flag;
	}
}
