/*
 * Runs ZenteFenFCMMessage and the local-alarm receiver under Robolectric, feeding push data maps
 * straight to onMessageReceived. Notifications are built off the test thread, so awaitNotification
 * polls the shadow notification manager instead of idling a looper. The tests cover four areas.
 * The first is the sound channel, the tap intent of a linked message with its notify_id extra,
 * topic subscription and the token handed to the native side. The second is that blank text, or
 * UserDefaultNotify set to false, posts nothing while the data is still stored. The third is the
 * background tap target, and the fourth is that named images are downloaded from a local HTTP
 * server.
 */
package com.zentefen.ToolBox;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.sylelor.GSDeviceInfo;
import com.sylelor.GameRun;
import com.sylelor.activity.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, and the images a message names. */
@RunWith(RobolectricTestRunner.class)
public class ZenteFenFCMMessageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);
    /**
     * setupService constructs the service and runs its onCreate; the tests then call
     * onMessageReceived directly, without Firebase delivering anything.
     */
    private final ZenteFenFCMMessage service = Robolectric.setupService(ZenteFenFCMMessage.class);

    /**
     * The serial value is the notification id the tests look up: serial 12 is read back with
     * getNotification(12).
     */
    private static Map<String, String> message(String msg, String serial) {
        Map<String, String> data = new HashMap<>();
        data.put("msg", msg);
        data.put("serial", serial);
        return data;
    }

    /** The notification is built on its own thread. */
    private Notification awaitNotification(int id) throws InterruptedException {
        // At most 250 polls of 20 ms, about five seconds; if nothing was posted by then it returns
        // null, so callers fail on assertNotNull or a NullPointerException.
        for (int i = 0; i < 250 && notifications.getNotification(id) == null; i++) {
            Thread.sleep(20);
        }
        return notifications.getNotification(id);
    }

    @Test
    public void pushNotifiesOnSoundChannelWithLinkTopicAndToken() throws Exception {
        Map<String, String> data = message("Your table is ready", "12");
        data.put("GGLink", "sylelor://?room=7");
        data.put("sound", "coin.mp3");
        data.put("notify_id", "34");
        service.onMessageReceived(new RemoteMessage(data));

        Notification shown = awaitNotification(12);
        // The channel name comes from the sound's file name without its extension, coin.mp3 giving
        // sylelor_channel_id_coin, and the channel's sound points at the raw resource coin.
        assertEquals("sylelor_channel_id_coin", shown.getChannelId());
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/raw/coin"),
                manager.getNotificationChannel("sylelor_channel_id_coin").getSound());
        assertEquals("Your table is ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(Uri.parse("sylelor://?room=7"), tap.getData());
        assertEquals("34", tap.getStringExtra("GCM_NOTIFY_ID"));
        // The same map is resent with serial 13 and notify_id 35; the second tap intent must carry
        // 35, not the 34 of the first notification, which is still shown.
        data.put("serial", "13");
        data.put("notify_id", "35");
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals("35", shadowOf(awaitNotification(13).contentIntent).getSavedIntent().getStringExtra("GCM_NOTIFY_ID"));

        GameRun.jni(ZenteFenFCMMessage.class, "regiestTopic", "vip");
        assertTrue(FirebaseMessaging.subscribedTopics.contains("vip"));

        GameRun.launch();
        // After launch, the token the native side gets from getPushNotifyToken must equal the
        // result of FirebaseMessaging's getToken task.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), GameRun.jni(GSDeviceInfo.class, "getPushNotifyToken"));
    }

    @Test
    public void blankOrSwitchedOffPostsNothingButStoresTheData() throws Exception {
        service.onMessageReceived(new RemoteMessage(message("  ", "1")));
        // commit writes the flag synchronously, so it is in place before the next
        // onMessageReceived reads it.
        app.getSharedPreferences("SYLELOR_PREFERENCES", Context.MODE_PRIVATE).edit().putBoolean("UserDefaultNotify", false).commit();
        Map<String, String> off = message("Switched off", "2");
        service.onMessageReceived(new RemoteMessage(off));
        // Even with notifications switched off, the last data is stored; the expected value is the
        // received map's own toString.
        assertEquals(off.toString(), app.getSharedPreferences("SYLELOR_PREFERENCES", Context.MODE_PRIVATE)
                .getString(ZenteFenFCMMessage.PREFS_KEY_REMOTE_NOTIFY_LASTLY_DATA, null));

        app.getSharedPreferences("SYLELOR_PREFERENCES", Context.MODE_PRIVATE).edit().putBoolean("UserDefaultNotify", true).commit();
        service.onMessageReceived(new RemoteMessage(message("Back on", "3")));
        assertNotNull(awaitNotification(3));
        // Only serial 3 was posted: the blank message of serial 1 and the switched-off serial 2
        // produced nothing.
        assertEquals(1, notifications.size());
    }

    @Test
    public void pushWithoutLinkNotifiesWhileTheAppIsInTheBackground() throws Exception {
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.pid = Process.myPid();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager.RunningTaskInfo own = new ActivityManager.RunningTaskInfo();
        own.baseActivity = new ComponentName(app, GameActivity.class);
        own.topActivity = own.baseActivity;
        // current platforms list only the app's own tasks
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(background));
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(own));

        // No GGLink here, so the tap intent is expected to open GameActivity by component rather
        // than view a link.
        service.onMessageReceived(new RemoteMessage(message("Come back", "8")));
        assertEquals(GameActivity.class.getName(),
                shadowOf(awaitNotification(8).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void namedImageIsFetchedFromItsAddress() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        List<String> served = new ArrayList<>();
        // Port 0 lets the system pick a free port; the handler records each requested path and
        // answers every path with the same 8 by 4 PNG.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            served.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String address = "http://127.0.0.1:" + server.getAddress().getPort();
            Map<String, String> data = message("Big win", "5");
            data.put("big_img", address + "/big.png");
            service.onMessageReceived(new RemoteMessage(data));
            assertNotNull(awaitNotification(5).extras.get(Notification.EXTRA_PICTURE));
            assertEquals(List.of("/big.png"), served);

            // an alarm's notification with a background image (and no icon image)
            app.sendBroadcast(new Intent(app, ZenteFenLocalNotification.class).putExtra("msg", "Daily spin")
                    .putExtra("notify_id", "6").putExtra("background_img", address + "/bg.png").putExtra("icon_img", ""));
            ShadowLooper.idleMainLooper();
            assertNotNull(awaitNotification(6).contentView);
            // The alarm's empty icon_img caused no request: only /bg.png was added after /big.png.
            assertEquals(List.of("/big.png", "/bg.png"), served);
        } finally {
            // Stopping in finally frees the port even when an assert above fails.
            server.stop(0);
        }
    }
}
