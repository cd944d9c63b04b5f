/*
 * Tests the analytics pipeline of DataClientCore through the game's JNI calls and through
 * reflection on its static fields. Events are checked in producerQueue, and a pause writes them to
 * sdk_data/log, which the next launch reads back. Other tests cover the session timing across
 * pauses, an open game record holding back publication, bad JSON reported over UDP port 5001
 * instead of thrown, and the SDK thread ending on destroy. The isInitialized flag, normally set by
 * the NTP time sync, is forced through synced() and reset after each test.
 */
package com.sylelor.sdk.misc;

import com.sylelor.GSSylelorSDK;
import com.sylelor.GameRun;
import com.sylelor.activity.GameActivity;
import com.sylelor.nativegame.NativeGame;
import com.sylelor.sdk.GSDataClientNative;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Analytics calls of the game, purchase report, and the rules the event pipeline rests on. */
@RunWith(RobolectricTestRunner.class)
public class DataClientTest {

    private static final Class<?> GAME = GSDataClientNative.class;

    @After
    public void unsync() throws Exception {
        // Resets the forced time-sync flag after each test so the next one starts unsynced.
        synced(false);
    }

    @Test
    public void gameCallsQueueEventsThatPauseStoresAndCreateReadsBack() throws Exception {
        ActivityController<GameActivity> game = GameRun.launch();
        GameRun.jni(GAME, "addEvent", "tap", "{\"x\":1}");
        GameRun.jni(GAME, "startEvent", "tutorial");
        // Advancing Robolectric's clock makes durations exact: 4000 ms between startEvent and
        // endEvent becomes the tutorial duration.
        advance(4000);
        GameRun.jni(GAME, "endEvent", "tutorial");
        GameRun.jni(GAME, "setLogin", "{\"account\":\"a1\",\"idc\":\"us777.example\",\"way\":\"fb\"}");
        advance(1000);
        GameRun.jni(GAME, "setLogout");
        GameRun.jni(GAME, "setRoomID", "{\"room_id\":7}");
        advance(3000);
        GameRun.jni(GAME, "setGameFinish", "{\"result\":\"win\"}");
        GameRun.jni(GAME, "setCasinoBet", "{\"casino_name\":\"casino.blackjack\",\"bet_gold\":100,\"original_gold\":1000}");
        GameRun.jni(GAME, "setCasinoPatch", "{\"get_gold\":300}");
        GameRun.jni(GAME, "setCasinoFinish", "{\"gold\":1200,\"casino_name\":\"casino.blackjack\"}");
        GameRun.jni(GAME, "setMiniGameEnter", "{\"casino_name\":\"casino.slot_monkey\"}");
        GameRun.jni(GAME, "setMiniGameFinish", "{\"get_gold\":50}");
        GameRun.jni(GAME, "setScreenStart", "{\"screen_name\":\"shop\"}");
        advance(2000);
        GameRun.jni(GAME, "setScreenEnd", "{\"screen_name\":\"lobby\"}");
        GameRun.jni(GAME, "setLostConnection");
        // The three purchase flags give only two events in the queue, purchase and
        // purchase_cancel, as the check on the last three names shows.
        for (int flag : new int[]{1, 0, 2}) {
            GameRun.jni(GAME, "setPurchaseFlag", flag);
        }

        List<Object> queue = DataClientCore.producerQueue;
        assertEquals(1L, event(queue, "tap", 0).get("x"));
        assertEquals(4000L, event(queue, "tutorial", 0).get("duration"));
        Map<String, Object> login = find(queue, "login", 0);
        assertEquals("fb", ((Map<?, ?>) login.get("event")).get("way"));
        assertEquals("a1", ((Map<?, ?>) login.get("member")).get("account_id"));
        // The login's idc host is reported in the device section as "US".
        assertEquals("US", ((Map<?, ?>) login.get("device")).get("idc"));
        assertEquals(1000L, event(queue, "logout", 0).get("duration"));
        Map<String, Object> room = event(queue, "game_record", 0);
        assertEquals(Arrays.asList(7L, "win", 3000L), Arrays.asList(room.get("room_id"), room.get("result"), room.get("duration")));
        Map<String, Object> casino = event(queue, "game_record", 1);
        assertEquals(Arrays.asList(100L, 300L, 200L, 1200L, "win"), Arrays.asList(casino.get("bet_gold"),
                casino.get("get_gold"), casino.get("patch_gold"), casino.get("gold"), casino.get("result")));
        Map<String, Object> mini = event(queue, "game_record", 2);
        assertEquals(Arrays.asList(1, 50L, "win", 1), Arrays.asList(mini.get("count_mini_game"), mini.get("patch_gold"),
                mini.get("result"), mini.get("count_reward")));
        Map<String, Object> shop = event(queue, "screen", 2);
        assertEquals(Arrays.asList("shop", "lobby", 2000L), Arrays.asList(shop.get("screen_name"), shop.get("next_screen"), shop.get("duration")));
        List<String> sent = names(queue);
        assertEquals(Arrays.asList("lost_connection", "purchase", "purchase_cancel"), sent.subList(sent.size() - 3, sent.size()));

        // A pause writes the queue to the store file, a packed list whose element 1 holds the
        // events.
        game.pause();
        List<Object> stored = (List<Object>) ((List<Object>) Utils.JSONUnpack(Utils.readFile(storeFile()))).get(1);
        // The stored events begin with every event queued so far, in the same order.
        assertEquals(sent, names(stored).subList(0, sent.size()));

        // A new launch reads the stored events back first, and events of the new launch such as
        // app_launch follow them.
        GameRun.launch();
        List<String> readBack = names(DataClientCore.producerQueue);
        assertEquals(names(stored), readBack.subList(0, stored.size()));
        assertTrue(readBack.subList(stored.size(), readBack.size()).contains("app_launch"));
    }

    @Test
    public void purchaseReportCarriesGameStateWithoutCmd() throws Exception {
        GameRun.launch();
        GameRun.jni(GSSylelorSDK.class, "recordCurrentMoneyBeforePurchase");
        GameRun.jni(GSSylelorSDK.class, "setPurchase", "{\"cmd\":\"buy\",\"item\":\"gold_1\",\"level\":99}");

        // recordCurrentMoneyBeforePurchase asks the game for its money exactly once.
        assertEquals(1, NativeGame.calls("GSSylelorSDK.getAllMoney").size());
        Map<String, Object> purchase = event(DataClientCore.producerQueue, "purchase", 0);
        assertFalse(purchase.containsKey("cmd"));
        assertEquals("gold_1", purchase.get("item"));
        // level 99 from the game is not kept; the event carries 1. original_gold is 0 here.
        assertEquals(1L, purchase.get("level"));
        assertEquals(0L, purchase.get("original_gold"));
        for (String key : new String[]{"events_before_purchase", "trigger", "friends", "vip_level", "decision_duration"}) {
            assertTrue(key, purchase.containsKey(key));
        }

        int queued = DataClientCore.producerQueue.size();
        // JSON that is not an object, an array or null, is ignored and adds nothing to the queue.
        GameRun.jni(GSSylelorSDK.class, "setPurchase", "[1]");
        GameRun.jni(GSSylelorSDK.class, "setPurchase", "null");
        assertEquals(queued, DataClientCore.producerQueue.size());
    }

    @Test
    public void sessionOutlivesPausesUpTo30sAndAddsOnlyRunningTime() throws Exception {
        ActivityController<GameActivity> game = GameRun.launch();
        advance(2000);
        game.pause();
        // The first pause caches the session with the 2000 ms that ran before it.
        long firstSlice = (Long) cachedSession().get("duration");
        // A gap of exactly 30000 ms keeps the same session, and the paused time is not counted.
        advance(30000);
        game.resume();
        advance(3000);
        game.pause();
        assertFalse(names(DataClientCore.producerQueue).contains("session"));

        // 30001 ms is just past the limit, so the resume publishes the old session with 2000 +
        // 3000 ms of running time and resets the cached duration to 0.
        advance(30001);
        game.resume();
        assertEquals(firstSlice + 3000, event(DataClientCore.producerQueue, "session", 0).get("duration"));
        assertEquals(0L, cachedSession().get("duration"));
    }

    @Test
    public void openGameRecordHoldsBackPublication() throws Exception {
        GameRun.launch();
        // Marks the time sync as done, without which publishQueue would not publish.
        synced(true);
        GameRun.jni(GAME, "setRoomID", "{\"room_id\":1}");
        List<Object> store = core("store");
        int batches = store.size();
        GameRun.jni(GAME, "addEvent", "tap");
        DataClientCore.publishQueue();
        // A room entered but not finished leaves a game record open, and no batch is added while
        // it is open.
        assertEquals(batches, store.size());

        GameRun.jni(GAME, "setGameFinish", "{\"result\":\"lose\"}");
        DataClientCore.publishQueue();
        assertEquals(batches + 1, store.size());
        List<Object> batch = (List<Object>) store.get(batches);
        // Element 0 of a batch is not an event, so names are read from index 1: the tap, and then
        // the finished game record.
        assertEquals(Arrays.asList("tap", "game_record"), names(batch.subList(1, batch.size())));
        assertTrue(DataClientCore.producerQueue.isEmpty());
    }

    @Test
    public void badJsonIsLoggedByUdpNotThrown() throws Exception {
        GameRun.launch();
        // Binds UDP port 5001 on loopback to catch the debug logs; the 5 s timeout makes receive
        // fail rather than hang.
        try (DatagramSocket sdkHost = new DatagramSocket(5001, InetAddress.getByName("127.0.0.1"))) {
            sdkHost.setSoTimeout(5000);
            int queued = DataClientCore.producerQueue.size();
            GameRun.jni(GAME, "addEvent", "tap", "[1]");
            GameRun.jni(GAME, "setLogin", "{not json");
            assertEquals(queued, DataClientCore.producerQueue.size());

            Map<?, ?> log;
            // Skips unrelated log packets until the one for the addEvent JSON error arrives.
            do {
                DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
                sdkHost.receive(packet);
                log = (Map<?, ?>) ((Map<?, ?>) Utils.JSONUnpack(Arrays.copyOf(packet.getData(), packet.getLength()))).get("event");
            } while (!"ClientGSDataClientNativeNative addEvent with JSON".equals(log.get("clue")));
            assertEquals(GSDataClientNative.class.getName(), log.get("class"));
            assertNotNull(log.get("message"));
        }

        // Each log's socket is closed once sent: twenty logs leave no twenty descriptors open.
        Field field = SocketRequest.class.getDeclaredField("socketExecutor");
        field.setAccessible(true);
        ExecutorService sender = (ExecutorService) field.get(null);
        // An empty task run to completion drains the sender, so its pending sends are done before
        // the descriptors are counted.
        sender.submit(() -> { }).get();
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            GameRun.jni(GAME, "addEvent", "tap", "[1]");
        }
        sender.submit(() -> { }).get();
        // Counts open descriptors through /proc/self/fd, which exists only on Linux. Twenty logs
        // must add fewer than ten descriptors.
        assertTrue(new File("/proc/self/fd").list().length - open < 10);
    }

    @Test
    public void destroyEndsTheSdkThreadWhileTheTimeSyncFails() throws Exception {
        // The NTP server's name is unknown here, so the time sync keeps failing.
        ActivityController<GameActivity> game = GameRun.launch();
        // The thread is read before destroy so the test can join it after the reference is gone.
        Thread sdkThread = core("sdkThread");
        game.pause().stop().destroy();
        // Waits up to 5 s for the thread to end, while the NTP sync keeps failing.
        sdkThread.join(5000);
        assertFalse(sdkThread.isAlive());
    }

    private static void advance(long millis) {
        ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(millis));
    }

    private static Map<?, ?> cachedSession() {
        // The cached session entry's "event" map, which holds the running duration.
        return (Map<?, ?>) ((Map<?, ?>) DataClientCore.cacheQueue.get("session")).get("event");
    }

    private static File storeFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "sdk_data/log");
    }

    /** The NTP time sync's outcome: its server (port 123) is out of a test's reach. */
    static void synced(boolean done) throws Exception {
        Field field = DataClientCore.class.getDeclaredField("isInitialized");
        field.setAccessible(true);
        field.set(null, done);
    }

    @SuppressWarnings("unchecked")
    static <T> T core(String name) throws Exception {
        Field field = DataClientCore.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(null);
    }

    /**
     * Collects each event's base.event name, in queue order.
     */
    static List<String> names(List<Object> events) {
        List<String> names = new ArrayList<>();
        for (Object event : events) {
            names.add((String) Utils.getDeepObject((Map<String, Object>) event, "base.event"));
        }
        return names;
    }

    /** The index-th event of that name in events. */
    static Map<String, Object> find(List<Object> events, String name, int index) {
        for (Object event : events) {
            // index counts down only on matching names and is compared before the decrement, so
            // index 2 returns the third match.
            if (name.equals(Utils.getDeepObject((Map<String, Object>) event, "base.event")) && index-- == 0) {
                return (Map<String, Object>) event;
            }
        }
        throw new AssertionError("no " + name + " in " + names(events));
    }

    static Map<String, Object> event(List<Object> events, String name, int index) {
        // Returns only the event's "event" section, where the event-specific fields are kept.
        return (Map<String, Object>) find(events, name, index).get("event");
    }
}
