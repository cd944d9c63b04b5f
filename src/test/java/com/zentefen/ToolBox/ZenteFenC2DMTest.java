/*
 * Runs the C2DM receiver and its two static entry points under Robolectric. deliver sends an
 * intent as a broadcast limited to the app's package, then drains the main looper so the receiver
 * has finished before any assert. task builds the task entries that the shadow ActivityManager
 * reports. The first test checks which registration id is kept and when a RECEIVE message posts a
 * notification. The second calls startRegisterC2DM and addStatusBarNotify through GameRun.jni,
 * then inspects the started service intent and the notification's tap intent.
 */
package com.zentefen.ToolBox;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.sylelor.GameRun;
import com.sylelor.activity.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The C2DM receiver and its two static calls. */
@RunWith(RobolectricTestRunner.class)
public class ZenteFenC2DMTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * setPackage keeps the broadcast to this app's receivers; idling the main looper runs the
     * delivery queued there, so onReceive has run before the caller asserts.
     */
    private void deliver(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    private static ActivityManager.RunningTaskInfo task(String pkg, String top) {
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.baseActivity = new ComponentName(pkg, top);
        info.topActivity = info.baseActivity;
        return info;
    }

    @Test
    public void registrationKeptAndMessageInBackgroundNotifies() {
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-2").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        // The second REGISTRATION carries an error next to reg-2, and the assert expects reg-1 to
        // survive it, so an error reply must not replace the stored id.
        assertEquals("reg-1", ZenteFenC2DM.getC2DMString());

        // in front and without a link: nothing; behind another app's task: the message shows
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("GGMessage", "ignored"));
        assertEquals(0, notifications.size());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(
                task("other.app", "other.app.Main"), task(app.getPackageName(), GameActivity.class.getName())));
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("GGMessage", "Tournament starts"));

        // The message is expected under notification id 0; the last message of this test is read
        // back from id 0 too, so a later message replaces the earlier one in that slot.
        Notification shown = notifications.getNotification(0);
        assertEquals("Tournament starts", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(GameActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // in the background, its own task the only one listed (as current platforms list): the message shows
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.pid = Process.myPid();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(background));
        // setTasks replaces the earlier two-task list, so from here only the app's own task is
        // reported, with GameActivity on top.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(
                task(app.getPackageName(), GameActivity.class.getName())));
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("GGMessage", "Your turn"));
        assertEquals("Your turn", notifications.getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void registerAsksGsfAndStatusBarNotifyOpensTheGame() throws Exception {
        GameActivity game = GameRun.launch().get();
        GameRun.jni(ZenteFenC2DM.class, "startRegisterC2DM", game);
        // getNextStartedService takes the oldest intent passed to startService from this activity
        // and removes it from the shadow's queue.
        Intent register = shadowOf(game).getNextStartedService();
        assertEquals("com.google.android.gsf", register.getPackage());
        PendingIntent app = register.getParcelableExtra("app");
        // Only the FLAG_IMMUTABLE bit is compared, so other flags on the PendingIntent may be set
        // as well; this local app hides the field of the same name.
        assertEquals(PendingIntent.FLAG_IMMUTABLE, shadowOf(app).getFlags() & PendingIntent.FLAG_IMMUTABLE);

        GameRun.jni(ZenteFenC2DM.class, "addStatusBarNotify", game, "Daily bonus");
        Notification shown = notifications.getNotification(999);
        assertEquals("Daily bonus", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(GameActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // an activity of the app's own package is named in full
        String own = game.getPackageName() + ".MainActivity";
        // buildActivity(...).get() creates the activity without running onCreate; only its intent,
        // naming own, matters here, and the direct call posts again under id 999, replacing the
        // earlier notification.
        Activity activity = Robolectric.buildActivity(Activity.class, new Intent().setClassName(game.getPackageName(), own)).get();
        ZenteFenC2DM.addStatusBarNotify(activity, "Gift");
        assertEquals(own, shadowOf(notifications.getNotification(999).contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
