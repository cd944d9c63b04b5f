/*
 * Drives GSNotify through its JNI entry points and watches the results through Robolectric's alarm
 * and notification shadows. The first test fires a scheduled alarm and follows the posted
 * notification's tap to EntryActivity, checking that the id rides along. The second test checks
 * the rules for scheduling: repeat intervals, a malformed payload that leaves the alarm in place,
 * a same-id call that replaces the alarm, fixed-time alarms and cancelling by id.
 */
package com.sylelor.activity;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sylelor.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Local notifications: GSNotify alarms and ZenteFenLocalNotification. */
@RunWith(RobolectricTestRunner.class)
public class GSNotifyTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records every alarm set through the application's AlarmManager, so each test can
     * read the alarms back and fire them.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Builds a notify payload with the fixed title "Bonus" and empty sound, bg, big and icon
     * fields. The timing fields are spliced in raw, and msg is inserted unescaped, so callers pass
     * plain text.
     */
    private static String notify(int id, String msg, String timing) {
        return "{\"id\":" + id + ",\"msg\":\"" + msg + "\",\"title\":\"Bonus\",\"sound\":\"\",\"bg\":\"\",\"big\":\"\",\"icon\":\"\"," + timing + "}";
    }

    /**
     * Reads the "msg" extra of the intent wrapped in the alarm's PendingIntent; the tests use it
     * to tell which payload an alarm carries.
     */
    private static String savedMsg(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getStringExtra("msg");
    }

    @Test
    public void alarmShowsNotificationWhoseTapOpensTheApp() throws Exception {
        GameRun.launch();
        long now = System.currentTimeMillis();
        GameRun.jni(GSNotify.class, "scheduleNotify", notify(5, "Chips waiting", "\"trigger\":60,\"interval\":0"));

        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // A trigger of 60 means 60 seconds, so the alarm is expected at now + 60000 ms, with 1000
        // ms allowed for the time the call takes.
        assertEquals(now + 60_000, alarm.triggerAtTime, 1000);
        alarms.fireAlarm(alarm);
        // The receiver's work may be posted to the main thread, so the looper is drained before
        // the notification is looked up.
        ShadowLooper.idleMainLooper();

        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
        assertEquals("Bonus", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chips waiting", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        shown.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), opened.getComponent().getClassName());
        // The notification id travels to the opened activity as a string extra.
        assertEquals("5", opened.getStringExtra("GCM_NOTIFY_ID"));
    }

    @Test
    public void repeatFixedTimeReplaceKeepAndCancel() throws Exception {
        GameRun.launch();
        long now = System.currentTimeMillis();
        GameRun.jni(GSNotify.class, "scheduleNotify", notify(5, "first", "\"trigger\":60,\"interval\":30"));
        // Intervals are given in seconds and scheduled in milliseconds: 30 becomes 30000.
        assertEquals(30_000, alarms.getScheduledAlarms().get(0).interval);

        // a missing key (no "title") leaves the earlier alarm as it was
        GameRun.jni(GSNotify.class, "scheduleNotify", notify(5, "broken", "\"trigger\":10,\"interval\":0").replace("\"title\"", "\"name\""));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("first", savedMsg(alarms.getScheduledAlarms().get(0)));

        // the same id replaces the alarm, with the new message
        GameRun.jni(GSNotify.class, "scheduleNotify", notify(5, "second", "\"trigger\":10,\"interval\":0"));
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(now + 10_000, scheduled.get(0).triggerAtTime, 1000);
        assertEquals(0, scheduled.get(0).interval);
        assertEquals("second", savedMsg(scheduled.get(0)));

        // With date 1, hour 9 and minute 0, the expected time is tomorrow at 09:00. The Calendar
        // keeps the current seconds and milliseconds, and the assertion allows 1000 ms.
        GameRun.jni(GSNotify.class, "scheduleFixNotify", notify(6, "daily", "\"date\":1,\"hour\":9,\"minute\":0,\"interval\":86400"));
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, 1);
        at.set(Calendar.HOUR_OF_DAY, 9);
        at.set(Calendar.MINUTE, 0);
        // Cancelling id 5 must remove only that alarm, which leaves the id 6 alarm as the only
        // one.
        GameRun.jni(GSNotify.class, "cancelNotify", "5");
        scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(at.getTimeInMillis(), scheduled.get(0).triggerAtTime, 1000);
        // An interval of 86400 seconds is expected as 86_400_000 ms, one day.
        assertEquals(86_400_000, scheduled.get(0).interval);
        assertEquals("daily", savedMsg(scheduled.get(0)));

        // the same id at a fixed time replaces the alarm too, with the new message
        GameRun.jni(GSNotify.class, "scheduleFixNotify", notify(6, "weekly", "\"date\":1,\"hour\":9,\"minute\":0,\"interval\":86400"));
        scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals("weekly", savedMsg(scheduled.get(0)));
    }
}
