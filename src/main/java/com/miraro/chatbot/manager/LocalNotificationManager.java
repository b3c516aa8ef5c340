/*
 * Schedules, shows and cancels local notifications. scheduleNotification sets a wake-up alarm that
 * later broadcasts to NotificationReceiver with title, body, icon and activity name as extras;
 * fireNotificationNew reads those extras back and posts an inbox-style notification unless the app
 * is in the foreground. unscheduleNotification cancels both the alarm and any posted notification.
 * The notificationCode serves as both the PendingIntent request code and the notification id,
 * which lets a later call with the same code replace or cancel an earlier one. The static methods
 * need ChatServiceActivity.getActivity() to return an activity; otherwise they throw internally
 * and only log.
 */
package com.miraro.chatbot.manager;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.miraro.chatbot.NotificationReceiver;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

public class LocalNotificationManager {

	/**
	 * Seperator between notification body contents
	 */
	public static final String NOTIFICATION_CONTENT_SEPERATOR = "\n";
	
	public static final String MAIN_ACTIVITY_CLASS_NAME_KEY = "com.miraro.mainActivityClassNameKey";
	public static final String NOTIFICATION_ID_KEY = "com.miraro.notificationIdKey";
	
	/** 
	 * Extras keys for notification bundles. 
	 */
	public static final String ICON_RESOURCE = "NOTIF_ICON_RESOURCE";
	public static final String TITLE = "NOTIF_TITLE";
	public static final String BODY = "NOTIF_BODY";
	public static final String HAS_ACTION = "NOTIF_HAS_ACTION";

	/** 
	 * schedule a local notification
	 * @param notificationTime delay before the notification, in seconds
	 * @param body the body of your notification
	 * @param notificationCode the unique code to identify the notification
	 */
	public static void scheduleNotification(int notificationTime, String body, int notificationCode) {
		
		try {
			
			Log.i("elvaNotification", "beign:" + body + ":" +notificationCode+":" +notificationTime);
			// always schedule the call to the receiver 
			Context context = ChatServiceActivity.getActivity().getApplicationContext();
			
			// Seconds become an absolute wall-clock time; the 1000L keeps the product in long
			// arithmetic, e.g. 90 gives now plus 90000 ms.
			long notificationTimeInMillis = notificationTime * 1000L + System.currentTimeMillis();
			Intent intent = new Intent(context, NotificationReceiver.class);			
			intent.putExtra(LocalNotificationManager.NOTIFICATION_ID_KEY, notificationCode);
			intent.putExtra(LocalNotificationManager.BODY, body);
			intent.putExtra(LocalNotificationManager.HAS_ACTION, true);
			intent.putExtra(LocalNotificationManager.MAIN_ACTIVITY_CLASS_NAME_KEY, ChatServiceActivity.getActivity().getClass().getName());

			//更换为APP的名字
			String title = ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName();
			intent.putExtra(LocalNotificationManager.TITLE, title);
			
			// Falls back to ic_launcher when no app_icon drawable is found, a 0 result being
			// treated as not found; the id can still be 0 if both lookups fail.
			int iconResourceId = ResUtils.getId(context, "drawable", "app_icon");
			if (iconResourceId == 0) {
				iconResourceId = ResUtils.getId(context, "drawable", "ic_launcher");
			}
			intent.putExtra(LocalNotificationManager.ICON_RESOURCE, iconResourceId);		        
			// With notificationCode as request code and FLAG_UPDATE_CURRENT, a second call with
			// the same code reuses this PendingIntent with the new extras, and AlarmManager
			// replaces the earlier alarm for it.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		        
			//fire the notification
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, notificationTimeInMillis, pendingIntent);
			Log.i("elvaNotification", "end:" + body + ":" +notificationCode+":" +notificationTime );
		
		} catch (Exception e) {
			e.printStackTrace();
		}
			 	        
	 }
	
	
	
	
	
	
		/**
		 * This will handle pushing out the actual notification
		 * @param context 
		 * @param intent
		 */
		public void fireNotificationNew(Context context, Intent intent) {
			
			try {
				//First check if App is still in the foreground. If so, do not send a notification
				boolean mIsAppInForeground = CommonUtils.isAppInForeground(context);
				// When the app is in the foreground, the alarm's delivery is simply dropped;
				// nothing is rescheduled.
				if (mIsAppInForeground) {
					Log.i("elvaNotification", "fireNotificationNew return due to App is running in foreground");
					return;
				}				
				
				// If the intent carries no extras, this is null and the next line throws, which
				// the Throwable catch swallows.
				Bundle extras = intent.getExtras();
				
				// Missing keys read as false or 0, so an intent without HAS_ACTION gets no service
				// target and one without an icon gets icon id 0.
				boolean hasAction = extras.getBoolean(LocalNotificationManager.HAS_ACTION);
				int iconResourceId =  extras.getInt(LocalNotificationManager.ICON_RESOURCE);
				int notificationCode =  extras.getInt(LocalNotificationManager.NOTIFICATION_ID_KEY);
				String title = extras.getString(LocalNotificationManager.TITLE);
				String body = extras.getString(LocalNotificationManager.BODY);
				
				Log.i("elvaNotification", "fireNotificationNew:" + notificationCode+ ":" + iconResourceId +":" + body +":" + title);

				//Push needs a body and a title
				if (body == null || title == null) {
					Log.e("elvaNotification", "notification body or title is null:" + title +":" + body);
					return;
				}
			
				String expandableText = body;
				
				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
				// Each non-blank line of the body becomes one inbox line, kept untrimmed; e.g. a
				// body of a, an empty line and b yields the two inbox lines a and b.
				String [] events = expandableText.split(NOTIFICATION_CONTENT_SEPERATOR);
				for (String event : events) {
					String trimmedString = event.trim();
					if (trimmedString.length() > 0) {
						inboxStyle.addLine(event);
					}
				}
				inboxStyle.setBigContentTitle(title);
						
				
				//build the notification itself
				NotificationCompat.Builder mBuilder =	new NotificationCompat.Builder(context);

				mBuilder.setSmallIcon(iconResourceId)
					.setContentTitle(title)
			    	.setContentText(body)
			    	.setAutoCancel(true)
			    	.setTicker(body)
			    	.setPriority(Notification.PRIORITY_HIGH);
			
				Intent notificationIntent = new Intent();
				// scheduleNotification always sets HAS_ACTION true; without it the intent has no
				// component and carries only the launcher action and category.
				if (hasAction) {
					//Route the tap through the intent service, passing on the main activity class name
					String mainActivityClassName =  extras.getString(LocalNotificationManager.MAIN_ACTIVITY_CLASS_NAME_KEY);
					notificationIntent.setClassName(context, "com.miraro.chatbot.LocalNotificationIntentService");
					notificationIntent.putExtra(LocalNotificationManager.MAIN_ACTIVITY_CLASS_NAME_KEY, mainActivityClassName);			
				}
				notificationIntent.setAction(Intent.ACTION_MAIN);
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		        
				// The tap starts a service rather than an activity, using the same request code,
				// so re-posting with one code updates this intent's extras.
				PendingIntent pendingIntent = PendingIntent.getService(context, notificationCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		        
				mBuilder.setContentIntent(pendingIntent);
				mBuilder.setStyle(inboxStyle);
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Posting under notificationCode replaces any notification already shown with that
				// id, and unscheduleNotification cancels by the same id.
				mNotificationManager.notify(notificationCode, mBuilder.build());      
					
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	
		
		
    /** 
	 * code to unschedule a local notification
	 * @param notificationCode the unique code of the notification to unschedule
	 */
    public static void unscheduleNotification(int notificationCode) {

    	Log.i("elvaNotification", "called with notification code: " + notificationCode);

    	try {
		Context context = ChatServiceActivity.getActivity().getApplicationContext();
        	// No extras are needed to match, since PendingIntent equality ignores extras; the same
        	// receiver class and request code find the intent registered by scheduleNotification.
        	Intent intent = new Intent(context, NotificationReceiver.class);
        	// FLAG_CANCEL_CURRENT cancels the existing PendingIntent before returning a fresh one,
        	// and am.cancel then removes alarms whose intent matches it.
        	PendingIntent pi = PendingIntent.getBroadcast(context, notificationCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = getAlarmManager();
        	am.cancel(pi);
				
	       //Also remove any push notification from notification manager
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(notificationCode);
		Log.i("elvaNotification", "over Called with notification code: " + notificationCode);
			
	} catch (Exception e) {
		Log.e("elvaNotification", notificationCode + " cancel Exception: " + e.getMessage());
		e.printStackTrace();
	}
			
    }
    
    /**
     * Same context and service lookup as scheduleNotification, so it likewise needs
     * ChatServiceActivity.getActivity() to be non-null.
     */
    private static AlarmManager getAlarmManager() {
		Context context = ChatServiceActivity.getActivity().getApplicationContext();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		return am;
	}
}
