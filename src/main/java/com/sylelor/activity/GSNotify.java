/*
 * Schedules and cancels local notifications through AlarmManager, each alarm firing a broadcast to
 * ZenteFenLocalNotification that carries the text, images, sound and title as extras. The static
 * methods use the Context that onCreate stores on the lazily created singleton, and they do
 * nothing before onCreate or after onDestroy. The numeric id is the PendingIntent request code, so
 * scheduling an id again replaces its alarm and cancelNotify with that id removes it.
 */
package com.sylelor.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zentefen.ToolBox.ZenteFenLocalNotification;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

//其實是本地通知
public class GSNotify {

	//全域變數
	private static GSNotify mGsNotify = null; //自己

	public void onCreate(Context context) {
		mContext = context;
	}
	public void onDestroy() {
		mContext = null;
	}
	private GSNotify() {};

	//本地變數
	private Context mContext; //目前Activity資訊

	//獲得自己的實體，如果為null則產生新的，不為null則續用
	public static GSNotify getInstance() {
		if(mGsNotify == null) {
			mGsNotify = new GSNotify();
		}
		return mGsNotify;
	}

	public Context getContext() {
		return mContext;
	}

	/*
	排程本地通知
	 */
	public static void scheduleNotify(String dataString) {
		Context context = GSNotify.getInstance().getContext();
		if(context == null) return; //沒資料停止

		//建立設定警報排程器
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		try {
			// The JSON must hold msg, id, bg, big, sound, icon, title, trigger and interval; a
			// missing key or bad JSON throws JSONException, which is only logged, and no new alarm
			// is set.
			JSONObject data = new JSONObject(dataString); //JSON 資料轉換

			//建立callback(排程註冊)
			Intent intent = new Intent(context, ZenteFenLocalNotification.class);
			intent.putExtra("msg", data.getString("msg"));
			intent.putExtra("notify_id", data.getString("id"));
			intent.putExtra("background_img", data.getString("bg"));
			intent.putExtra("big_img", data.getString("big"));
			intent.putExtra("sound", data.getString("sound"));
			intent.putExtra("icon_img", data.getString("icon"));
			intent.putExtra("title", data.getString("title"));

			//有會重複使用的ID，先取消原本的，在建立新排程
			PendingIntent pi;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				// PendingIntent matching ignores extras, so the request code and receiver class
				// pick the alarm to cancel, and FLAG_UPDATE_CURRENT writes this call's extras into
				// it; Android 12 and later also require a mutability flag.
				pi = PendingIntent.getBroadcast(context, data.getInt("id"), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				am.cancel(pi);
			} else {
				pi = PendingIntent.getBroadcast(context, data.getInt("id"), intent, PendingIntent.FLAG_UPDATE_CURRENT);
				am.cancel(pi);
			}

			//觸發時間設定
			int trigger = data.getInt("trigger");
			Calendar calendar = Calendar.getInstance();
			// trigger is seconds from now, so a trigger of 60 fires about a minute after
			// scheduling.
			calendar.add(Calendar.SECOND, trigger);

			//依據預定時間排程通知
			Long interval = data.getLong("interval") * 1000L;
			if(interval > 0L) {
				// Inexact repeats let the system shift delivery to batch it with other alarms.
				am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pi);
			}
			else {
				am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
			}
		} catch(JSONException e) {
			e.printStackTrace(); //例外
		}
	}

	public static void scheduleFixNotify(String dataString) {
		Context context = GSNotify.getInstance().getContext();
		if(context == null) return; //沒資料停止

		//建立設定警報排程器
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		try {
			//建立callback(排程註冊)
			JSONObject data = new JSONObject(dataString); //JSON 資料轉換
			Intent intent = new Intent(context, ZenteFenLocalNotification.class);
			intent.putExtra("msg", data.getString("msg"));
			intent.putExtra("notify_id", data.getString("id"));
			intent.putExtra("background_img", data.getString("bg"));
			intent.putExtra("big_img", data.getString("big"));
			intent.putExtra("sound", data.getString("sound"));
			intent.putExtra("icon_img", data.getString("icon"));
			intent.putExtra("title", data.getString("title"));

			//觸發時間設定
			Calendar calendar = Calendar.getInstance();
			// Adds date whole days and then sets the clock time, keeping the current seconds; date
			// 1, hour 9 and minute 30 scheduled at 14:05:20 give tomorrow at 09:30:20.
			calendar.add(Calendar.DATE, data.getInt("date"));
			calendar.set(Calendar.HOUR_OF_DAY, data.getInt("hour"));
			calendar.set(Calendar.MINUTE, data.getInt("minute"));

			//有會重複使用的ID，先取消原本的，在建立新排程
			PendingIntent pi;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				pi = PendingIntent.getBroadcast(context, data.getInt("id"), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				am.cancel(pi);
			} else {
				pi = PendingIntent.getBroadcast(context, data.getInt("id"), intent, PendingIntent.FLAG_UPDATE_CURRENT);
				am.cancel(pi);
			}

			//依據預定時間排程通知
			Long interval = data.getLong("interval") * 1000L;
			if(interval > 0L) {
				// Repeats here are exact, so each one keeps the fixed clock time.
				am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pi);
			}
			else {
				am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
			}
		} catch(JSONException e) {
			e.printStackTrace(); //例外
		}
	}

	/*
	取消本地通知
	 */
	public static void cancelNotify(String notifyID) {
		Context context = GSNotify.getInstance().getContext();
		if(context == null) return; //沒資料停止

		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, ZenteFenLocalNotification.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// notifyID must be a decimal integer string or Integer.parseInt throws; an intent
			// without extras still matches the scheduled one because extras are not compared.
			PendingIntent pi = PendingIntent.getBroadcast(context, Integer.parseInt(notifyID), intent, PendingIntent.FLAG_IMMUTABLE);
			am.cancel(pi);
		} else {
			PendingIntent pi = PendingIntent.getBroadcast(context, Integer.parseInt(notifyID), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(pi); 
		}
	}
}
