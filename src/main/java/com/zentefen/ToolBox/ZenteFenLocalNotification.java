/*
 * Posts a notification when an alarm broadcast arrives, unless the stored user flag is false or
 * the message extra is blank. The title falls back to the app label. The sound extra selects both
 * a channel id and a raw resource, and the notify id keys the notification, its pending intent and
 * an extra on the launch intent. With no big or background image the notification is posted
 * straight away. Otherwise the receiver calls goAsync, downloads the images on a new thread, adds
 * a big-picture style and/or a custom layout, posts the notification and then finishes the pending
 * result.
 */
package com.zentefen.ToolBox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Target of the alarms GSNotify schedules. Shows a local notification built from the alarm's
 * extras (msg, notify_id, title, sound, icon_img, big_img, background_img) the way
 * ZenteFenFCMMessage builds a pushed one; touching it opens the app with the notify id in the
 * GCM_NOTIFY_ID extra.
 */
public class ZenteFenLocalNotification extends BroadcastReceiver {

	private static final String TAG = "ZenteFenLocalNotify";

	private static final String PREFS_NAME                    = "SYLELOR_PREFERENCES";
	private static final String PREFS_KEY_USER_DEFAULT_NOTIFY = "UserDefaultNotify";
	private static final String INTENT_MESSAGE_EXTRA          = "msg";
	private static final String INTENT_NOTIFY_ID              = "notify_id";
	private static final String INTENT_TITLE_EXTRA            = "title";
	private static final String INTENT_SOUND_EXTRA            = "sound";
	private static final String INTENT_ICON_IMAGE_EXTRA       = "icon_img";
	private static final String INTENT_BIG_IMAGE_EXTRA        = "big_img";
	private static final String INTENT_BACKGROUND_IMAGE_EXTRA = "background_img";
	private static final String GCM_NOTIFY_ID                 = "GCM_NOTIFY_ID";
	private static final String CHANNEL_ID                    = "sylelor_channel_id";
	private static final String UNKNOWN_STRING                = "(unknown)";

	@Override
	public void onReceive(Context context, Intent intent) {
		final Context appContext = context.getApplicationContext();

		SharedPreferences preference = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing preference counts as enabled; only an explicit false suppresses every local
		// notification.
		if (!preference.getBoolean(PREFS_KEY_USER_DEFAULT_NOTIFY, true)) {
			return;
		}

		final String message = intent.getStringExtra(INTENT_MESSAGE_EXTRA);
		// A whitespace-only message is dropped as well.
		if (message == null || message.trim().isEmpty()) {
			return;
		}
		final String notifyId = intent.getStringExtra(INTENT_NOTIFY_ID);
		final String bigImageURI = intent.getStringExtra(INTENT_BIG_IMAGE_EXTRA);
		final String backgroundImageURI = intent.getStringExtra(INTENT_BACKGROUND_IMAGE_EXTRA);
		final String iconImageURI = intent.getStringExtra(INTENT_ICON_IMAGE_EXTRA);
		String title = intent.getStringExtra(INTENT_TITLE_EXTRA);
		String soundString = intent.getStringExtra(INTENT_SOUND_EXTRA);

		final ApplicationInfo appInfo = appContext.getApplicationInfo();
		String appname = UNKNOWN_STRING;
		// When the label is not a string resource, the channel name and the fallback title stay
		// "(unknown)".
		if (appInfo.labelRes != 0) {
			appname = appContext.getString(appInfo.labelRes);
		}
		if (title == null || title.trim().isEmpty()) {
			title = appname;
		}

		// A sound "name.ext" plays res/raw/name and gets its own channel; "mute" plays nothing.
		String channelId = CHANNEL_ID;
		if (soundString == null) {
			soundString = "";
		}
		if (!soundString.isEmpty()) {
			// Example: "coin.mp3" becomes "coin" and the channel "sylelor_channel_id_coin"; a name
			// without a dot is used whole.
			soundString = soundString.split("\\.")[0];
			// A channel's sound cannot be changed after it is created, so each sound needs its own
			// channel id, and "mute" gets a "_mute" channel with no sound.
			channelId += "_" + soundString;
		}
		Uri soundUri = null;
		if (!soundString.isEmpty() && !soundString.equals("mute")) {
			soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + appContext.getPackageName() + "/raw/" + soundString);
		}

		final NotificationManager notifyManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists does not reset it; its sound and
			// vibration stay as first set.
			NotificationChannel channel = new NotificationChannel(channelId, appname, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription("Sylelor Notification");
			channel.enableVibration(true);
			channel.enableLights(true);
			// An empty sound extra sets nothing here, so the base channel keeps the system default
			// sound.
			if (soundString.equals("mute")) {
				channel.setSound(null, null);
			} else if (soundUri != null) {
				channel.setSound(soundUri,
						new AudioAttributes.Builder()
								.setUsage(AudioAttributes.USAGE_NOTIFICATION)
								.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
								.build());
			}
			notifyManager.createNotificationChannel(channel);
		}

		// GSNotify uses the numeric id as the alarm's request code, so it also keys the
		// notification and its content intent.
		int notificationId = 0;
		if (notifyId != null) {
			try {
				// Example: " 42 " gives 42. "promo" falls back to its hashCode. A missing id stays
				// 0, so all such notifications share one slot and replace each other.
				notificationId = Integer.parseInt(notifyId.trim());
			} catch (NumberFormatException e) {
				notificationId = notifyId.hashCode();
			}
		}

		Intent notificationIntent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		if (notifyId != null && notifyId.length() > 0) {
			notificationIntent.putExtra(GCM_NOTIFY_ID, notifyId);
		}

		int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// FLAG_IMMUTABLE exists from API 23. With FLAG_UPDATE_CURRENT, a later notification
			// with the same id replaces the extras of the earlier pending intent.
			pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
		}
		// Using the notification id as the request code keeps content intents with different ids
		// apart.
		PendingIntent contentIntent = PendingIntent.getActivity(appContext, notificationId, notificationIntent, pendingIntentFlags);

		// No delay, then a 400 ms vibration; on API 26 and later the channel's vibration setting
		// applies instead.
		long[] pattern = {0, 400};
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelId);
		builder.setAutoCancel(true);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setVibrate(pattern);
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setContentIntent(contentIntent);
		if (soundString.equals("mute")) {
			builder.setSound(null);
		} else if (soundUri != null) {
			builder.setSound(soundUri);
		}
		builder.setSmallIcon(R.drawable.ic_notification_default);
		// The launcher icon resource doubles as the large icon, the big picture's large icon and
		// the custom layout's fallback icon.
		final Bitmap appIcon = BitmapFactory.decodeResource(appContext.getResources(), appInfo.icon);
		builder.setLargeIcon(appIcon);

		final String contentTitle = title;
		final int id = notificationId;
		// An icon image alone does not trigger the download path, because it is used only inside
		// the background layout.
		final boolean hasImages = notEmpty(bigImageURI) || notEmpty(backgroundImageURI);
		if (!hasImages) {
			notifyManager.notify(id, builder.build());
			return;
		}

		// The images are downloaded off the main thread; the broadcast stays alive until the
		// notification is posted.
		final PendingResult pendingResult = goAsync();
		// Past this point only this thread touches the builder, so no locking is needed.
		new Thread(new Runnable() {
			public void run() {
				try {
					// Any exception while downloading the big image aborts the rest of the try, so
					// the background layout is skipped too.
					if (notEmpty(bigImageURI)) {
						Bitmap image = downloadBitmap(bigImageURI);
						// decodeStream yields null for data it cannot decode; the style is then
						// skipped and plain text remains.
						if (image != null) {
							NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
							style.setBigContentTitle(contentTitle)
									.setSummaryText(message)
									.bigLargeIcon(appIcon)
									.bigPicture(image);
							builder.setStyle(style);
						}
					}

					if (notEmpty(backgroundImageURI)) {
						RemoteViews contentView = new RemoteViews(appContext.getPackageName(), R.layout.zentefen_gcm_remoteview);
						contentView.setTextViewText(R.id.zentefen_gcm_title, contentTitle);
						contentView.setTextViewText(R.id.zentefen_gcm_contextText, message);
						contentView.setBitmap(R.id.zentefen_gcm_backgroundImage, "setImageBitmap", downloadBitmap(backgroundImageURI));

						Bitmap icon = notEmpty(iconImageURI) ? downloadBitmap(iconImageURI) : null;
						if (icon != null) {
							contentView.setImageViewBitmap(R.id.zentefen_gcm_icon, icon);
						} else {
							contentView.setImageViewResource(R.id.zentefen_gcm_icon, appInfo.icon);
						}
						// One RemoteViews serves both the collapsed and the expanded view.
						builder.setCustomContentView(contentView);
						builder.setCustomBigContentView(contentView);
					}
				} catch (Exception e) {
					// Without its images the notification is still shown as plain text.
					Log.w(TAG, "notification image failed: " + e.getMessage());
				}
				try {
					notifyManager.notify(id, builder.build());
				} finally {
					// Finishing in finally releases the broadcast even when build or notify
					// throws.
					pendingResult.finish();
				}
			}
		}).start();
	}

	private static boolean notEmpty(String s) {
		// "" counts as absent, but a blank " " counts as present and is passed to URL.
		return s != null && s.length() > 0;
	}

	private static Bitmap downloadBitmap(String uri) throws IOException {
		InputStream in = new URL(uri).openStream();
		try {
			// The stream is closed after decoding, whether or not decoding succeeds.
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}
}
