/*
 * Turns Firebase Cloud Messaging data messages into status-bar notifications and offers a static
 * helper to subscribe to a topic. Each data payload is first saved as a string in private
 * preferences. It is then dropped if the user setting turns notifications off or the message text
 * is blank. The service checks whether the app's task is in front with the screen on; if so, only
 * messages with a link produce a notification. The tap intent, sound and channel are chosen on the
 * calling thread, while a worker thread downloads optional images, builds the notification and
 * posts it.
 */
package com.zentefen.ToolBox;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.sylelor.GSGameInstance;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class ZenteFenFCMMessage extends FirebaseMessagingService {

    private static final String TAG = "ZenteFenFCM";

    private static final String UNKNOWN_STRING = "(unknown)";
    private static final String INTENT_NOTIFY_ID          = "notify_id";
    private static final String INTENT_SERIAL_EXTRA       = "serial";
    /**
     * Every received data payload is stored under this key as the map's toString text, overwriting
     * the previous one.
     */
    public  static final String PREFS_KEY_REMOTE_NOTIFY_LASTLY_DATA = "GS_Message_Lastly_Remote_Notify_Data";
    private static final String INTENT_GGMESSAGE_EXTRA    = "msg";
    private static final String INTENT_GGLINK_EXTRA       = "GGLink";
    private static final String INTENT_SOUND_EXTRA        = "sound";
    private static final String INTENT_ICON_IMAGE_EXTRA   = "icon_img";
    private static final String INTENT_BIG_IMAGE_EXTRA    = "big_img";
    private static final String INTENT_BACKGROUND_IMAGE_EXTRA = "background_img";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> dataMap = remoteMessage.getData();

        // Messages without a data payload, such as notification-only messages, are ignored here.
        if (dataMap.size() > 0) {
            sendNotification(dataMap);
        }
    }

    /**
     * Subscription runs asynchronously; success or failure is only logged, never reported to the
     * caller.
     */
    public static void regiestTopic(String topic) {
        //======== FCM topic subscribe ========//
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        String msg = "message subscribed";
                        if (task.isSuccessful() == false) {
                            msg = "message subscribed failed";
                        }
                        GSGameInstance.Log(Log.DEBUG, TAG, "fcm su:" + msg);
                    }
                });
        //======== FCM topic subscribe ========//
    }

    private void sendNotification(Map<String, String> data) {

        GSGameInstance.Log(Log.DEBUG, TAG, "sendNotification" + " data:" + data.toString());

        Context appContext = getApplicationContext();

        SharedPreferences preference = appContext.getSharedPreferences("SYLELOR_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preference.edit();
        // The payload is saved before any of the checks below, so it is kept even when no
        // notification is shown; apply writes it to disk in the background.
        ed.putString(PREFS_KEY_REMOTE_NOTIFY_LASTLY_DATA, data.toString());
        ed.apply();


        // Notifications stay on unless this preference has been set to false.
        boolean  userDefaultNotify = preference.getBoolean("UserDefaultNotify", true);

        if( userDefaultNotify == false )
            return;


        // Vibration pattern: no initial delay, then vibrate for 400 ms.
        long[] pattern = {0, 400};

        String  ggLink = data.get(INTENT_GGLINK_EXTRA);
        String  serial = data.get(INTENT_SERIAL_EXTRA);
        String  backgroundImageURI = data.get(INTENT_BACKGROUND_IMAGE_EXTRA);
        String  bigImageURI = data.get(INTENT_BIG_IMAGE_EXTRA);
        String  iconImageURI = data.get(INTENT_ICON_IMAGE_EXTRA);
        String  notifyId = data.get(INTENT_NOTIFY_ID);

        String  message    = data.get(INTENT_GGMESSAGE_EXTRA);
        String  packageName = appContext.getPackageName();
        String  soundString = data.get(INTENT_SOUND_EXTRA);

        String androidNotificationChannelId = "sylelor_channel_id";

        if (soundString == null) {
            soundString = "";
        }
        if (soundString.isEmpty() == false) {
            // Only the part before the first dot is kept, and each sound gets its own channel id:
            // sound "alert.mp3" gives base "alert" and a channel id ending in "_alert". On Android
            // 8 and later the app cannot change a channel's sound once the channel exists, so a
            // per-sound id lets each sound take effect.
            soundString = soundString.split("\\.")[0];
            androidNotificationChannelId += "_" + soundString;
        }

        // A missing or blank message stops here, after the payload has been saved.
        if (message == null) {
            return;
        }
        if (message.trim().isEmpty()) {
            return;
        }


        // Starts false, so any failure in the task query below counts as the app not being in
        // front, and a notification is shown.
        boolean isAppOnTop   = false;
        String  topClassName = null;

        try {
            ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            //@maxResults
            //Maximum number of entries to return in the list.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
            // getMyMemoryState fills in this process's importance, which is combined with the
            // task's position below.
            ActivityManager.RunningAppProcessInfo appProcess = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(appProcess);

            if (tasks != null) {
                for (int i = 0; i < tasks.size(); i++) {
                    ActivityManager.RunningTaskInfo taskinfo = tasks.get(i);

                    // The first task whose base activity belongs to this package decides. It
                    // counts as in front only at index 0 with a foreground process, but its top
                    // activity is recorded either way so that a tap can reopen it.
                    if(taskinfo.baseActivity.getPackageName().equals(packageName)) {
                        // Base package is same; the list may hold only this app's own tasks, so
                        // its process must be in the foreground too.
                        isAppOnTop = (i == 0) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                        // take current activity in top.
                        topClassName = taskinfo.topActivity.getClassName();
                        break;
                    }
                }
            }

        } catch (Exception e) {
            GSGameInstance.Log(Log.DEBUG, TAG, "Get isAppOnTop Exception: " + e.getLocalizedMessage());
        }

        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);

        // With the screen off the app is treated as not in front, so the notification is still
        // posted.
        if (isAppOnTop) {
            if (!powerManager.isScreenOn()) {
                isAppOnTop = false;
            }
        }

        Uri defaultSoundUri = null;
        if (soundString.isEmpty() == false) {
            defaultSoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +"://"+appContext.getPackageName() +"/raw/" + soundString); // use for API < 26
        }

        // A notification is shown when the app is not in front, or when it is in front and the
        // payload has a non-empty link. In front with no link, nothing is shown.
        if(false == isAppOnTop || ( isAppOnTop && null != ggLink && ggLink.length() > 0))
        {
            // Get application data
            ApplicationInfo appInfo = appContext.getApplicationInfo( );

            // Get the current application name.
            String appname = UNKNOWN_STRING;

            // A zero labelRes means the label is not a string resource, so the placeholder name is
            // kept.
            if (appInfo.labelRes != 0)
                appname = appContext.getString(appInfo.labelRes);

            // Get current manager system notification from the application.
            NotificationManager mNotifyManager = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);

            // used for API >= 26
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is named after the app. Creating a channel whose id already exists
                // keeps that channel's sound, which is why the id carries the sound name.
                NotificationChannel androidNotificationChannel = new NotificationChannel(androidNotificationChannelId, appname, NotificationManager.IMPORTANCE_DEFAULT);

                androidNotificationChannel.setDescription("Sylelor Notification");
                androidNotificationChannel.enableVibration(true);
                androidNotificationChannel.enableLights(true);

                // The sound value mute gives a silent channel. Otherwise a custom sound is set
                // only when a sound name was sent; with none, the channel keeps the default sound.
                if (soundString.equals("mute")) {
                    androidNotificationChannel.setSound(null,null);
                }
                else if (defaultSoundUri != null) {
                    androidNotificationChannel.setSound(defaultSoundUri,
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build());
                }

                if (mNotifyManager != null) {
                    mNotifyManager.createNotificationChannel(androidNotificationChannel);
                }
            }

            // When touch the notification,it will refurn to the original application,keep the application in top and refure to original running status(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            Intent notificationIntent;

            // A link wins and opens with ACTION_VIEW on the parsed URI. Otherwise the recorded top
            // activity is reopened by class name, and failing that the package's launch intent is
            // used.
            if( null != ggLink && ggLink.length() > 0 )
            {
                notificationIntent = new Intent(Intent.ACTION_VIEW);
                notificationIntent.setData(Uri.parse(ggLink));
            }
            else if(topClassName != null)
            {
                notificationIntent = new Intent();
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
                notificationIntent.setClassName(packageName, topClassName);
            }
            else
            {
                // null == topClassName
                // Use Default
                notificationIntent = appContext.getPackageManager().getLaunchIntentForPackage(packageName);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
            }

            // put notify id extra
            if( null != notifyId && notifyId.length() > 0 ) {
                // The notify id is passed on to the opened activity under the extra GCM_NOTIFY_ID.
                notificationIntent.putExtra("GCM_NOTIFY_ID", notifyId);
            }

            // Final copies let the anonymous Runnable below capture these values.
            final Uri soundUri = defaultSoundUri;
            final String soundName = soundString;
            final String channelId = androidNotificationChannelId;

            final String applicationLabelName  = appname;
            final Context applicationContext   = appContext;
            final ApplicationInfo applicationInfo = appInfo;

            // Images are downloaded off the calling thread
            new Thread(new Runnable() {
                public void run() {
                    try {

                        // use support library
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, channelId);

                        builder.setAutoCancel(true);
                        builder.setWhen(System.currentTimeMillis());
                        builder.setDefaults(Notification.DEFAULT_VIBRATE);
                        builder.setVibrate(pattern);
                        builder.setContentTitle(applicationLabelName);
                        builder.setContentText(message);

                        // These sound settings take effect before Android 8; from then on the
                        // channel's sound governs.
                        if (soundName.equals("mute")) {
                            builder.setSound(null);
                        }
                        else if (soundUri != null) {
                            builder.setSound(soundUri);
                        }

                        // From Lollipop on, a dedicated drawable is the small icon; earlier
                        // versions use the app icon.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                            builder.setSmallIcon(R.drawable.ic_notification_default);
                        } else {
                            builder.setSmallIcon(applicationInfo.icon);
                        }

                        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), applicationInfo.icon));


                        // FLAG_IMMUTABLE on Android 12 and later
                        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
                        }
                        // With request code 0 and FLAG_UPDATE_CURRENT, notifications whose intents
                        // match in action, data and class share one PendingIntent, and the newest
                        // extras replace the older ones.
                        builder.setContentIntent(PendingIntent.getActivity(applicationContext, 0, notificationIntent, pendingIntentFlags));

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN ) {
                            if( null != bigImageURI && bigImageURI.length() > 0 ) {
                                Bitmap image;
                                // The big picture is fetched synchronously over the network and
                                // the stream closes after decoding; decodeStream yields null for
                                // data it cannot decode.
                                try (InputStream imageStream = new URL(bigImageURI).openStream()) {
                                    image = BitmapFactory.decodeStream( imageStream );
                                }

                                NotificationCompat.BigPictureStyle style = new  NotificationCompat.BigPictureStyle( );
                                style.setBigContentTitle(applicationLabelName)
                                        .setSummaryText(message)
                                        .bigLargeIcon( BitmapFactory.decodeResource(getResources( ), applicationInfo.icon))
                                        .bigPicture(image);
                                builder.setStyle(style);
                            }
                        }

                        if (null != backgroundImageURI && backgroundImageURI.length() > 0 ) {
                            // A background image switches to a custom layout holding the title,
                            // the text, the downloaded background and an icon, used for both the
                            // collapsed and the expanded view.
                            RemoteViews contentView = new RemoteViews(applicationContext.getPackageName(), R.layout.zentefen_gcm_remoteview);

                            contentView.setTextViewText(R.id.zentefen_gcm_title, applicationLabelName);
                            contentView.setTextViewText(R.id.zentefen_gcm_contextText, message);

                            try (InputStream imageStream = new URL(backgroundImageURI).openStream()) {
                                // setBitmap calls setImageBitmap by name on the background view
                                // inside the layout.
                                contentView.setBitmap(R.id.zentefen_gcm_backgroundImage, "setImageBitmap", BitmapFactory.decodeStream(imageStream) );
                            }

                            // The icon comes from its own URL when one is given, and otherwise
                            // from the app icon resource.
                            if (iconImageURI != null && iconImageURI.length() > 0 ) {
                                try (InputStream imageStream = new URL(iconImageURI).openStream()) {
                                    contentView.setImageViewBitmap(R.id.zentefen_gcm_icon, BitmapFactory.decodeStream(imageStream));
                                }
                            } else {
                                contentView.setImageViewResource(R.id.zentefen_gcm_icon, applicationInfo.icon);
                            }

                            builder.setCustomContentView(contentView);
                            builder.setCustomBigContentView(contentView);

                        }

                        int notificationId = 0;
                        if (serial != null) {
                            // The trimmed serial becomes the notification id, so " 42 " gives 42.
                            // With no serial every message uses id 0 and replaces the previous
                            // one; a non-numeric serial throws, is caught below, and nothing is
                            // posted.
                            notificationId = Integer.parseInt(serial.trim());
                        }
                        mNotifyManager.notify(notificationId, builder.build());

                    } catch ( MalformedURLException e ) {
                        // Each of these catch blocks only prints the stack trace, so any failure,
                        // including a download error, leaves no notification posted.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).start();

            try {
                if (!powerManager.isScreenOn()) {
                    // With the screen off, a wake lock that causes wakeup turns the screen on, and
                    // the 10 ms timeout releases it without an explicit release call. An
                    // IllegalArgumentException from creating the lock is caught, so it does not
                    // escape the service.
                    PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Wake lock");
                    wl.acquire(10);
                }
            } catch (java.lang.IllegalArgumentException e){
                e.printStackTrace();
            }

        }
    }

}
