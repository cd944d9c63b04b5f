package com.zentefen.ToolBox;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Iterator;
import java.util.List;

public class ZenteFenC2DM extends BroadcastReceiver {

	// C2DM Register ID String
	private static String C2DM_String = null;
	private static final int  RUNNING_TAG = 999;

	// --------------------------------------------------
	public static String getC2DMString( )
	{
		return C2DM_String;
	}
	
	// --------------------------------------------------
	// C2DM
	// --------------------------------------------------
	public static void startRegisterC2DM( Activity activity )
	{
		Intent regIntent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf");

		// Application send C2DM Message
		// It is use to receive RegisterID
		regIntent.putExtra("app",PendingIntent.getBroadcast(activity, 0 , new Intent(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));

		// Get RegisterID be sure to use your account email
		regIntent.putExtra("sender", "push-sender@mail.example");

		activity.startService(regIntent);
	}
	
	public static void addStatusBarNotify(Activity gameActivity,  String notificationText )
	{
		// Get application information.
		ApplicationInfo appInfo = gameActivity.getApplicationInfo( );
		
		// Get the current application name.
		String appname = "(unknown)";

		if (appInfo != null)
			appname = gameActivity.getString(appInfo.labelRes);
		
		int icon = appInfo.icon;
		
		// Get current manager system notification from the application.
		NotificationManager mNotifyManager = (NotificationManager)gameActivity.getSystemService(Context.NOTIFICATION_SERVICE);		
		
		// Create an notification.
		Notification notification = new Notification(icon, notificationText, System.currentTimeMillis());
		
		// Remove the notification when it is touched.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// When touch the notification,it will refurn to the original application,keep the application in top and refure to original running status(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
		Intent notificationIntent = new Intent();
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
		notificationIntent.setClassName(gameActivity.getPackageName(), gameActivity.getComponentName().getClassName());
	
		PendingIntent pIntent = PendingIntent.getActivity(gameActivity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
		
		// use support library
		NotificationCompat.Builder builder = new NotificationCompat.Builder(gameActivity);
		
		builder.setAutoCancel(true);
		builder.setWhen(System.currentTimeMillis());			
		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setVibrate(notification.vibrate);
		builder.setContentTitle(appname);
		builder.setContentText(notificationText);
		builder.setSmallIcon(appInfo.icon);
		builder.setContentIntent(pIntent);

		notification = builder.build();
		mNotifyManager.notify(RUNNING_TAG, notification);
		
	}

	@Override
	public void onReceive(Context context, Intent intent ){
		String action = intent.getAction();

		if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
			String registration = intent.getStringExtra("registration_id");

			if (intent.getStringExtra("error") != null) {
				//registration failed
			} else if (registration != null) {
				// Registerd complete and can use message to push
				C2DM_String = registration;
			}
		}else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
			this.onMessageReceived( context, intent );
        }
	}

	/**
	 * Shows a notification for a pushed message unless the app is in front
	 * and the message carries no link.
	 * 
	 * @param context
	 * @param intent
	 */
	protected void onMessageReceived( Context context, Intent intent ) {
		// True only when this app's process is in the foreground and no other task is listed before
		// this app's task.
		boolean isAppOnTop = true;
		String  topClassName = null;
		
		try {
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

			// The task list may hold only this app's own tasks, or none, so it cannot tell alone.
			ActivityManager.RunningAppProcessInfo appProcess = new ActivityManager.RunningAppProcessInfo();
			ActivityManager.getMyMemoryState(appProcess);
			isAppOnTop = appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

			//@maxResults
			//Maximum number of entries to return in the list.
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(255);
			
			// get current  package 
			String packageName = context.getPackageName();
			
			for( Iterator<ActivityManager.RunningTaskInfo> iterator = tasks.iterator(); iterator.hasNext(); )
			{
				ActivityManager.RunningTaskInfo taskinfo = iterator.next();
				
				if( taskinfo.baseActivity.getPackageName().equals(packageName) )
				{
					// take current activity in top.
					topClassName = taskinfo.topActivity.getClassName( );
					break;
				}
				// Another task is in front of this app.
				isAppOnTop = false;
			}
			
			// has gglink 
			String ggLink = intent.getStringExtra("GGLink");

			if(false == isAppOnTop || 
					( isAppOnTop 
							&& 
						 null != ggLink 
						 && 
						 ggLink.length( ) > 0 ))
			{
				String message = intent.getStringExtra("GGMessage");
				
				// Get application data
				ApplicationInfo appInfo = context.getApplicationInfo( );
				
				// Get the current application name.
				String appname = "(unknown)";
				
				if (appInfo != null)
					appname = context.getString(appInfo.labelRes);

				
				int icon = appInfo.icon;
				
				// Get current manager system notification from the application.
				NotificationManager mNotifyManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);		
				
				// Create an notification.
				Notification notification = new Notification(icon, message, System.currentTimeMillis());
				
				// Remove the notification when it is touched.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				
				// When touch the notification,it will refurn to the original application,keep the application in top and refure to original running status(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
				Intent notificationIntent;
				
				if( null != ggLink && ggLink.length() > 0 )
				{
					notificationIntent = new Intent(Intent.ACTION_VIEW);
					notificationIntent.setData(Uri.parse(ggLink));
				}
				else if( null == topClassName )
				{
					// null == topClassName
					// Use Default 
					notificationIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
				}
				else
				{
					notificationIntent = new Intent();
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
					notificationIntent.setClassName(packageName, topClassName);
				}
			
				PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
				
				// use support library
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				
				builder.setAutoCancel(true);
				builder.setWhen(System.currentTimeMillis());			
				builder.setDefaults(Notification.DEFAULT_VIBRATE);
				builder.setVibrate(notification.vibrate);
				builder.setContentTitle(appname);
				builder.setContentText(message);
				builder.setSmallIcon(appInfo.icon);
				builder.setContentIntent(pIntent);

				notification = builder.build();
				mNotifyManager.notify(0, notification);
			}
			
			
		}catch (Exception e) 
		{
		}		
	}
	
}
