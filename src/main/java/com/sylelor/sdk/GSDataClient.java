/*
 * Records app analytics as event maps covering launch, lifecycle, login, purchase, screen,
 * session, game and casino activity. Each event is either added straight to producerQueue or held
 * as a timed record in cacheQueue until it is closed. Timed records are opened with startEvent,
 * and the code expects each one's event map to hold duration, START_TIME, END_TIME and IS_RUNNING.
 * endEvent adds the elapsed time, strips those working fields and moves the record to
 * producerQueue. Casino handlers share static references to the current casino record, so bet,
 * patch and finish calls accumulate into one record, and screen handlers keep the current screen
 * record the same way. Many methods lock DataClientCore.class, so nested calls reenter the same
 * monitor.
 */
package com.sylelor.sdk;

import android.content.Context;
import android.util.Log;

import com.sylelor.sdk.misc.DataClientCore;
import com.sylelor.sdk.misc.DeviceContext;
import com.sylelor.sdk.misc.Utils;

import java.util.HashMap;
import java.util.Map;

import static com.sylelor.sdk.misc.Utils.JSONDecode;
import static com.sylelor.sdk.misc.Utils.JSONEncode;
import static com.sylelor.sdk.misc.Utils.casinoCacheKeySet;
import static com.sylelor.sdk.misc.Utils.casinoCacheMap;
import static com.sylelor.sdk.misc.Utils.casinoFlushMap;
import static com.sylelor.sdk.misc.Utils.eventToString;
import static com.sylelor.sdk.misc.Utils.firstNonNull;
import static com.sylelor.sdk.misc.Utils.getDeepObject;
import static com.sylelor.sdk.misc.Utils.getOrDefault;
import static com.sylelor.sdk.misc.Utils.getOrDefaultInt;
import static com.sylelor.sdk.misc.Utils.getOrDefaultLong;
import static com.sylelor.sdk.misc.Utils.megaFunSlotInitMap;

/**
 * Every member shown is static, so callers use the class directly and all state is shared across
 * the process.
 */
public class GSDataClient extends DataClientCore {

    /**
     * Set by casinoPatch only when the patch carries response_time, and read by miniGameFinish to
     * decide whether it still has to count a reward.
     */
    private static boolean isCasinoReward;                      // 捷報

    private static String casinoType;                           // 娛樂場
    private static String casinoCacheKey;                       // casinoLog cache key
    /**
     * Whole cached casino record; it is the object fetched from cacheQueue, so edits made through
     * it or through casinoLogEventLayer change the cached record in place.
     */
    private static Map<String, Object> casinoLog;               // casinoLog
    private static Map<String, Object> casinoLogEventLayer;     // casinoLog event layer
    private static String lastCasinoType;                       // casinoType cache
    /**
     * Screen the current casino record belongs to; a change of screen triggers a flush of the
     * previous screen's record, and null means there is nothing to flush.
     */
    private static String lastCasinoScreen;                     // casino screen cache
    /**
     * Name of the most recently started screen, written into the next screen record as
     * last_screen.
     */
    private static String lastScreenName;                       // screen_name cache
    /**
     * Current open screen record from cacheQueue and, below, its event map; both are refreshed by
     * switchScreenCacheLog after each screen start.
     */
    private static Map<String, Object> screenLog;               // screen event
    private static Map<String, Object> screenLogEventLayer;     // screen event layer

    /**
     * Applies each setting through its own setter, and each setter catches its own errors, so one
     * bad value does not stop the others from being applied.
     */
    public static void setConfig(Map<String, Object> data) {
        try {
            setDebugMode(data.get("isDebugLog"));
            setStopLogging(data.get("isStopLogging"));
            setIsThirdStore(data.get("isThirdStore"));
            setIsAPK(data.get("isAPK"));
            setAppsflyerChannel(data.get("appsflyerChannel"));
        } catch (Exception e) {
            Utils.sendErrorLog(e, String.format("setConfig : %s", eventToString(data)));
        }
    }

    public static void setDebugMode(Object data) {
        try {
            Utils.Log(Log.INFO, "setDebugMode : " + data);
            // A missing value falls back to false through firstNonNull; a non-Boolean value, such
            // as the string "true", fails the cast, which is reported and leaves DEBUG_LOG
            // unchanged.
            Utils.DEBUG_LOG = (Boolean) Utils.firstNonNull(data, false);
        } catch (Exception e) {
            Utils.sendErrorLog(e, "setDebugMode");
        }
    }

    public static void setStopLogging(Object data) {
        try {
            Utils.Log(Log.INFO, "setStopLogging : " + data);
            Utils.STOP_LOGGING = (Boolean) Utils.firstNonNull(data, false);
        } catch (Exception e) {
            Utils.sendErrorLog(e, "setStopLogging");
        }
    }

    public static void setIsThirdStore(Object data) {
        try {
            Utils.Log(Log.INFO, "setIsThirdStore : " + data);
            // Expects a numeric String. Null becomes "-1" and so -1, while a non-numeric string
            // throws NumberFormatException, which is reported and leaves isThirdStore unchanged.
            DeviceContext.isThirdStore = Integer.valueOf((String)Utils.firstNonNull(data, "-1"));
        } catch (Exception e) {
            Utils.sendErrorLog(e, "setIsThirdStore");
        }
    }

    public static void setIsAPK(Object data) {
        try {
            Utils.Log(Log.INFO, "setIsAPK : " + data);
            // Same parsing rule as setIsThirdStore: a String is parsed to an int, null becomes -1,
            // and a failure keeps the old value.
            DeviceContext.isAPK = Integer.valueOf((String)Utils.firstNonNull(data, "-1"));
        } catch (Exception e) {
            Utils.sendErrorLog(e, "setIsAPK");
        }
    }

    public static void setAppsflyerChannel(Object data) {
        try {
            Utils.Log(Log.INFO, "setAppsflyerChannel : " + data);
            // Same parsing rule as setIsThirdStore: a String is parsed to an int, null becomes -1,
            // and a failure keeps the old value.
            DeviceContext.appsflyerChannel = Integer.valueOf((String)Utils.firstNonNull(data, "-1"));
        } catch (Exception e) {
            Utils.sendErrorLog(e, "setAppsflyerChannel");
        }
    }

    /**
     * Stores the device identity before DataClientCore.onCreate runs, then tidies whatever
     * cacheQueue holds at that point before logging app_launch.
     */
    public static void onCreate(Context context, String uuid, String uuid2) {
        try {
            Utils.Log(Log.INFO, "---------------onCreate----------------");

            DeviceContext.context = context;
            DeviceContext.uuid = uuid;
            DeviceContext.uuid2 = uuid2;

            DataClientCore.onCreate();

            // The order matters here. Casino records are settled first, then the screen references
            // are reloaded, then any leftover logout record is closed without adding time, since
            // logout(false) skips the duration update.
            flushCasinoCacheAll();
            switchScreenCacheLog();
            logout(false);

            Map<String, Object> device = new HashMap<>();
            device.put("uuid", DeviceContext.uuid);
            device.put("uuid2", DeviceContext.uuid2);
            device.put("os_product", DeviceContext.getOSProduct());
            device.put("os_device", DeviceContext.getOSDevice());
            device.put("country_code_sim", DeviceContext.getSIMCountry());

            Map<String, Object> data = new HashMap<>();
            data.put("device", device);
            addEvent("app_launch", data);
        } catch (Exception e) {
            Utils.sendErrorLog(e);
        }
    }

    /**
     * Expects a JSON object string describing the screen; an empty string stands for the launcher
     * screen, and null makes isEmpty throw, which is then reported.
     */
    public static void onResume(String data) {
        try {
            isRunning = true;
            Utils.Log(Log.INFO, "onResume : " + data);

            printCacheQueue();

            Map<String, Object> screen = new HashMap();
            if (data.isEmpty()) {
                screen.put("screen_name", "launcher");
            } else {
                screen = (Map<String, Object>) JSONDecode(data);
            }
            // Closes the open screen record before the session check, so the time spent up to now
            // is charged to that screen.
            screenEnd(screen);

            long timestamp = System.currentTimeMillis();
            DataClientCore.onResume(timestamp);
            // onResumeSession has no try block of its own, so an exception there goes to this
            // catch and screenStart below is skipped.
            onResumeSession(timestamp);

            screenStart(screen);
        } catch (Exception e) {
            Utils.sendErrorLog(e, data);
        }
    }

    public static void onPause(String data) {
        try {
            Utils.Log(Log.INFO, "onPause : " + data);

            // Ends the screen record and immediately starts a fresh one for the same screen, so
            // time before the pause is closed out. The new record then waits for the next resume.
            Map<String, Object> screen = (Map<String, Object>) JSONDecode(data);

            screenEnd(screen);
            DataClientCore.onPause(System.currentTimeMillis());
            screenStart(screen);

            // isRunning is cleared before the store is written, so events added while paused are
            // also written to file at once by addEvent and endEvent.
            isRunning = false;
            writeStoreToFile();
        } catch (Exception e) {
            Utils.sendErrorLog(e, data);
        }
    }

    public static void onDestroy() {
        try {
            Utils.Log(Log.INFO, "---------------onDestroy----------------");

            DataClientCore.onDestroy();
        } catch (Exception e) {
            Utils.sendErrorLog(e);
        }
    }

    public static void sceneStart(String scene) {
    }

    public static void sceneEnd() {
    }

    public static void addEvent(String key) {
        addEvent(key, buildBaseEvent(key, null));
    }

    /**
     * A map that already has a "base" key is queued as is; any other map, or null, is first
     * wrapped by buildBaseEvent.
     */
    public static void addEvent(String key, Map<String, Object> data) {
        synchronized (DataClientCore.class) {
            try {
                Utils.Log(Log.INFO, "addEvent : " + key);
                if (data == null || !data.containsKey("base")) {
                    data = buildBaseEvent(key, data);
                }
                printAppLaunch(key, data);
                producerQueue.add(data);

                // While the app is paused, each event is written to file immediately instead of
                // waiting for the next pause.
                if (!isRunning) {
                    writeStoreToFile();
                }
            } catch (Exception e) {
                Utils.sendErrorLog(e, "addEvent_" + key);
            }
        }
    }

    public static void startEvent(String key, Map<String, Object> data) {
        synchronized (DataClientCore.class) {
            try {
                Utils.Log(Log.INFO, "startEvent : " + key);

                // 插入事件需 Publish Queue
                Utils.Log(Log.INFO, "startEvent PublishQueue : ");
                // Only game_record triggers publishQueue before its record is cached; other keys
                // are cached without publishing.
                if (key.equals("game_record")) {
                    publishQueue();
                }

                cacheQueue.put(key, buildDurationEvent(key, data));
            } catch (Exception e) {
                Utils.sendErrorLog(e, "startEvent_" + key);
            }
        }
    }

    /**
     * When data is null the record is looked up by key. If there is none, data.get throws and the
     * error is reported with nothing queued. keepDuration must not be null, because it is unboxed.
     */
    public static void endEvent(String key, Map<String, Object> data, Boolean keepDuration) {
        synchronized (DataClientCore.class) {
            try {
                Utils.Log(Log.INFO, "endEvent : " + key);

                long timestamp = System.currentTimeMillis();
                if (data == null) {
                    data = (Map<String, Object>) cacheQueue.get(key);
                }
                Map<String, Object> event = (Map<String, Object>) data.get("event");

                if (keepDuration) {
                    // Adds the time since the last start to the time already banked. For example,
                    // duration 2000, START_TIME 10000 and a current time of 13000 give 2000 +
                    // 13000 - 10000 = 5000, which is stored as duration and value.
                    long duration = ((Long) event.get("duration")) + timestamp - ((Long) event.get("START_TIME"));
                    event.put("duration", duration);
                    event.put("value", duration);
                    event.put("end_time", timestamp);
                }
                // The working timer fields are removed whether or not the duration was updated, so
                // they never reach producerQueue.
                event.remove("START_TIME");
                event.remove("END_TIME");
                event.remove("IS_RUNNING");

                producerQueue.add(data);
                // The record leaves cacheQueue only after it is queued; a later startEvent with
                // the same key begins a new record.
                cacheQueue.remove(key);

                if (!isRunning) {
                    writeStoreToFile();
                }
            } catch (Exception e) {
                Utils.sendErrorLog(e, eventToString(data));
            }
        }
    }

    /**
     * Keeps the cached session while it is still fresh. An expired one is closed without adding
     * time, and a new session starts when none is left.
     */
    private static void onResumeSession(Long timestamp) {
        synchronized (DataClientCore.class) {
            Map<String, Object> data = (Map<String, Object>) cacheQueue.get("session");
            if (data != null) {
                if (isSessionExpire(data, timestamp)) {
                    endEvent("session", data, false);
                } else {
                    return;
                }
            }
            startEvent("session", null);
        }
    }

    private static boolean isSessionExpire(Map<String, Object> data, Long timestamp) {
        synchronized (DataClientCore.class) {
            Long endTime = (Long) getDeepObject(data, "event.END_TIME");
            // The session is expired when more than SESSION_EXPIRE_TIME has passed since its
            // END_TIME. A missing END_TIME fails to unbox and throws to the caller.
            return (timestamp - endTime) > SESSION_EXPIRE_TIME;
        }
    }

    public static void login(Map<String, Object> data) {
        synchronized (DataClientCore.class) {
            try {
                // account and idc are moved into globalProperties and removed from the caller's
                // map, so the login event does not carry them.
                globalProperties.updateAccountId((String) data.get("account"));
                data.remove("account");

                if (data.containsKey("idc")) {
                    globalProperties.updateIdc((String) data.get("idc"));
                    data.remove("idc");
                }

                addEvent("login", data);

                // 登出計時開始
                startEvent("logout", null);
            } catch (Exception e) {
                Utils.sendErrorLog(e);
            }
        }
    }

    /**
     * Removes the account id even when no logout record is cached; keepDuration decides whether
     * the time since login is added.
     */
    public static void logout(boolean keepDuration) {
        synchronized (DataClientCore.class) {
            try {
                globalProperties.removeAccountId();

                // 登出時結算
                Map<String, Object> data = (Map<String, Object>) cacheQueue.get("logout");
                if (data != null) {
                    endEvent("logout", data, keepDuration);
                }
            } catch (Exception e) {
                Utils.sendErrorLog(e);
            }
        }
    }

    public static void onPurchase(Map<String, Object> data) {
        synchronized (DataClientCore.class) {
            try {
                addEvent("purchase", data);
            } catch (Exception e) {
                Utils.sendErrorLog(e);
            }
        }
    }

    public static void gameStart(Map<String, Object> data) {
        synchronized (DataClientCore.class) {
            try {
                Map<String, Object> game = (Map<String, Object>) cacheQueue.get("game_record");
                if (game != null) {
                    // The same room_id restarts the timer on the existing record instead of
                    // opening a new one. A cached record without room_id throws here, and the
                    // error is reported.
                    if (getDeepObject(game, "event.room_id").equals(data.get("room_id"))) {
                        Map<String, Object> event = (Map<String, Object>) game.get("event");
                        event.put("START_TIME", System.currentTimeMillis());
                        event.put("IS_RUNNING", true);
                        return;
                    } else {
                        // 結束已注後開啟新局
                        endEvent("game_record", game, false);
                    }
                }
                // 重新開啟新遊戲，需結算事件時長
                game = new HashMap<>();
                game.putAll(data);
                // result is preset to disconnect, so a record closed without gameFinish reports
                // that value; gameFinish can overwrite it with its own fields.
                game.put("result", "disconnect");
                startEvent("game_record", game);
            } catch (Exception e) {
                Utils.sendErrorLog(e);
            }
        }
    }

    public static void gameFinish(Map<String, Object> data) {
        synchronized (DataClientCore.class) {
            try {
                Map<String, Object> game = (Map<String, Object>) cacheQueue.get("game_record");

                // With no game_record cached, game is null and this line throws; the error is
                // reported and nothing is queued.
                Map<String, Object> event = (Map<String, Object>) game.get("event");
                event.putAll(data);
                endEvent("game_record", game, true);
            } catch (Exception e) {
                Utils.sendErrorLog(e);
            }
        }
    }

    public static void casinoBet(Map<String, Object> data) {
        // 此 Handler 需同步，避免執行中途被切換
        synchronized (DataClientCore.class) {
            try {
                Utils.Log(Log.DEBUG, "casinoBet : casinoCacheKey: " + casinoCacheKey);
                Utils.Log(Log.DEBUG, "casinoBet : lastCasinoScreen: " + lastCasinoScreen);

                // 處理遊戲前發生的 casinoEvent
                buildCasinoCache(data);
                // buildCasinoCache must run first, because it sets casinoCacheKey and the
                // event-layer reference used from here on.
                keepDurationRunning(casinoCacheKey);

                boolean isFreeTicket = 1 == getOrDefaultInt(data, "free_ticket", 0);
                boolean isFreeSpin = 1 == getOrDefaultInt(data, "free_spin", 0);
                long originalBetGold = getOrDefaultLong(casinoLogEventLayer, "bet_gold", 0L);
                // Free tickets and free spins add nothing to the bet total. For example, bet_gold
                // 100 so far plus a paid bet of 50 gives 150, while the same bet with free_spin 1
                // leaves 100.
                long delta = isFreeTicket || isFreeSpin ? 0 : getOrDefaultLong(data,"bet_gold", 0L);
                casinoLogEventLayer.put("bet_gold", originalBetGold + delta);
                // The raw bet is removed so that putAll below cannot overwrite the running total.
                data.remove("bet_gold");

                if (data.containsKey("slot_status")) {
                    // The first slot spin on a record seeds it with megaFunSlotInitMap and its
                    // spin_type; later spins keep the original spin_type.
                    if (!casinoLogEventLayer.containsKey("spin_type")) {
                        casinoLogEventLayer.putAll(megaFunSlotInitMap);
                        casinoLogEventLayer.put("spin_type", data.get("spin_type"));
                    }
                    casinoLogEventLayer.put("count_spin", getOrDefaultInt(casinoLogEventLayer, "count_spin", 0) + 1);
                    // Builds the counter name from the status value, so slot_status "x" increments
                    // count_x. Each distinct status gets its own counter.
                    String countName = String.format("count_%s", data.get("slot_status"));
                    casinoLogEventLayer.put(countName, getOrDefaultInt(casinoLogEventLayer,  countName, 0) + 1);
                    if (isFreeTicket) {
                        casinoLogEventLayer.put("count_free_ticket", getOrDefaultInt(casinoLogEventLayer,  "count_free_ticket", 0) + 1);
                    }
                    if (isFreeSpin) {
                        casinoLogEventLayer.put("count_free_spin", getOrDefaultInt(casinoLogEventLayer,  "count_free_spin", 0) + 1);
                    }
                    // The spin fields are removed so that putAll below does not copy them into the
                    // event layer; their effect is already in the counters.
                    data.remove("slot_status");
                    data.remove("spin_type");
                    data.remove("free_ticket");
                    data.remove("free_spin");
                } else if (data.containsKey("isDoubleBet")) {
                    // The first double-bet call only sets count_double_bet to -1 and
                    // double_bet_gold to 0. Later calls add 1 and the bet delta, so the first call
                    // adds nothing to either total.
                    if (!casinoLogEventLayer.containsKey("count_double_bet")) {
                        casinoLogEventLayer.put("count_double_bet", -1);
                        casinoLogEventLayer.put("double_bet_gold", 0);
                    } else {
                        casinoLogEventLayer.put("count_double_bet", getOrDefaultInt(casinoLogEventLayer, "count_double_bet", 0) + 1);
                        casinoLogEventLayer.put("double_bet_gold", getOrDefaultLong(casinoLogEventLayer, "double_bet_gold", 0L) + delta);
                    }
                    data.remove("isDoubleBet");
                }

                casinoLogEventLayer.putAll(data);
                Utils.Log(Log.DEBUG, "after casinoBet : casinoLogEventLayer: " + eventToString(casinoLogEventLayer));
            } catch (Exception e) {
                Utils.sendErrorLog(e, String.format("casinoLog : %s, casinoBet: %s", eventToString(casinoLog), eventToString(data)));
            }
        }
    }

    //將 casinoEvent 納入與娛樂場相同 screen 的 casinoCache 中
    private static void buildCasinoCache(Map<String, Object> data) {
        synchronized (DataClientCore.class) {
            try {
                // Without casino_name nothing changes, and later steps keep using whatever casino
                // record is currently selected.
                if (data != null && data.containsKey("casino_name")) {
                    String casinoScreen = (String) data.get("casino_name");
                    // 切換進不同娛樂場 flush 上個娛樂場
                    if (lastCasinoScreen != null && !casinoScreen.equals(lastCasinoScreen)) {
                        // Screens missing from casinoCacheMap share the "slot" cache key.
                        String cacheKey = firstNonNull(casinoCacheMap.get(lastCasinoScreen), "slot");
                        flushCasinoCache(cacheKey);
                    }

                    // Selects the record for this screen. If none is cached, a new one is built
                    // from the keys in casinoCacheKeySet and the selection is repeated so the
                    // static references point at it.
                    switchCasinoCacheLog(casinoScreen);
                    if (casinoLog == null) {
                        Map<String, Object> recordData = new HashMap<>();
                        recordData.put("result", "disconnect");
                        for (String key: casinoCacheKeySet) {
                            if (data.containsKey(key)) {
                                recordData.put(key, data.get(key));
                            }
                        }
                        cacheQueue.put(casinoCacheKey, buildDurationEvent("game_record", recordData));
                        switchCasinoCacheLog(casinoScreen);
                    }
                    // The identifying keys are removed from the caller's map so that the later
                    // putAll in casinoBet cannot overwrite them in the event layer.
                    data.keySet().removeAll(casinoCacheKeySet);

                    Utils.Log(Log.DEBUG, "buildCasinoCache : casinoCacheKey: " + casinoCacheKey);
                    Utils.Log(Log.DEBUG, "buildCasinoCache : lastCasinoScreen: " + lastCasinoScreen);
                }
            } catch (Exception e) {
                Utils.sendErrorLog(e, String.format("buildCasinoCache : casinoEvent: %s", eventToString(data)));
            }
        }
    }

    /**
     * Restarts timing on a record paused by casinoPopToGame; a running record, or a missing key,
     * is left unchanged.
     */
    private static void keepDurationRunning(String key) {
        synchronized (DataClientCore.class) {
            try {
                if (cacheQueue.containsKey(key)) {
                    Map<String, Object> data = (Map<String, Object>) cacheQueue.get(key);
                    Map<String, Object> event = (Map<String, Object>) data.get("event");

                    // 計時中，什麼都不做
                    if (!event.get("IS_RUNNING").equals(false)) {
                        return;
                    }
                    //重新開啟計時
                    event.put("START_TIME", System.currentTimeMillis());
                    event.put("IS_RUNNING", true);
                }
            } catch (Exception e) {
                Utils.sendErrorLog(e, String.format("keepDurationRunning : cacheKey: %s, cacheLog: %s", key, eventToString(cacheQueue.get(key))));
            }
        }
    }

    private static void switchCasinoCacheLog(String casinoScreen) {
        // 此 Handler 需同步，避免執行中途被切換
        synchronized (DataClientCore.class) {
            try {
                // The cache key, the record and its event layer are updated together. When the key
                // has no record, both references become null, which callers check to decide
                // whether to build one.
                casinoCacheKey = firstNonNull(casinoCacheMap.get(casinoScreen), "slot");
                casinoLog = (Map<String, Object>) cacheQueue.get(casinoCacheKey);
                casinoLogEventLayer = casinoLog != null ? (Map<String, Object>) casinoLog.get("event") : null;
                lastCasinoScreen = casinoScreen;
            } catch (Exception e) {
                Utils.sendErrorLog(e);
            }
        }
    }

    public static void casino21Reconnect(Map<String, Object> data) {
        synchronized (DataClientCore.class) {
            try {
                buildCasinoCache(data);
                keepDurationRunning(casinoCacheKey);
                // Only fills bet_gold when the record has none. A free-ticket round records 0, and
                // any other round takes the bet from data and is marked as a reconnect.
                if (!casinoLogEventLayer.containsKey("bet_gold")) {
                    if (getOrDefaultInt(casinoLogEventLayer, "free_ticket", 0) == 1) {
                        casinoLogEventLayer.put("bet_gold", 0);
                    } else {
                        casinoLogEventLayer.put("bet_gold", data.get("bet_gold"));
                        casinoLogEventLayer.put("is_reconnect", 1);
                    }
                }
            } catch (Exception e) {
                Utils.sendErrorLog(e);
            }
        }
    }

    public static void casinoPatch(Map<String, Object> data) {
        // 此 Handler 需同步，避免執行中途被切換
        synchronized (DataClientCore.class) {
            try {
                // 處理牌局前發生的 casinoEvent
                keepDurationRunning(casinoCacheKey);

                // Totals winnings and derives the net result. For example, get_gold 0 plus 300
                // against bet_gold 100 gives get_gold 300 and patch_gold 200, which casinoFinish
                // reads to set result.
                long originGetGold = getOrDefaultLong(casinoLogEventLayer, "get_gold", 0L);
                long patchGetGold = getOrDefaultLong(data,"get_gold", 0L);
                casinoLogEventLayer.put("get_gold", originGetGold + patchGetGold);
                data.remove("get_gold");

                long originBetGold = getOrDefaultLong(casinoLogEventLayer, "bet_gold", 0L);
                casinoLogEventLayer.put("patch_gold", originGetGold + patchGetGold - originBetGold);

                // Only a patch with response_time updates isCasinoReward and count_reward; patches
                // without it leave the flag as it was.
                if (data.containsKey("response_time")) {
                    casinoLogEventLayer.put("response_time", getOrDefaultLong(casinoLogEventLayer, "response_time", 0L) + getOrDefaultLong(data,"response_time", 0L));
                    data.remove("response_time");
                    if (patchGetGold > 0) {
                        isCasinoReward = true;
                        casinoLogEventLayer.put("count_reward", getOrDefaultInt(casinoLogEventLayer, "count_reward", 0) + 1);
                    } else {
                        isCasinoReward = false;
                    }
                }

                // A winning patch turns the -1 left by the first double bet into 0.
                if (patchGetGold > 0 && getOrDefaultInt(casinoLogEventLayer, "count_double_bet", 0) == -1) {
                    casinoLogEventLayer.put("count_double_bet", 0);
                }

                casinoLogEventLayer.putAll(data);
                Utils.Log(Log.DEBUG, "casinoPatch : casinoLogEventLayer: " + eventToString(casinoLogEventLayer));
            } catch (Exception e) {
                Utils.sendErrorLog(e, String.format("casinoLog : %s, casinoPatch: %s", eventToString(casinoLog), eventToString(data)));
            }
        }
    }

    public static void casinoFinish(Map<String, Object> data) {
        // 此 Handler 需同步，避免執行中途被切換
        synchronized (DataClientCore.class) {
            try {
                keepDurationRunning(casinoCacheKey);

                Map<String, Object> screenEvent = new HashMap<>();
                long gold = getOrDefaultLong(data, "gold", 0L);
                casinoLogEventLayer.put("gold", gold);

                // set game_result
                long patchGold = getOrDefaultLong(casinoLogEventLayer, "patch_gold", Long.MAX_VALUE);
                if (patchGold == Long.MAX_VALUE) {
                    casinoLogEventLayer.put("result", "unknown");
                } else if (patchGold > 0) {
                    casinoLogEventLayer.put("result", "win");
                } else if (patchGold < 0) {
                    casinoLogEventLayer.put("result", "lose");
                } else if (patchGold == 0) {
                    casinoLogEventLayer.put("result", "draw");
                }

                screenEvent.put("original_gold", gold);
                // Only fields already present in the event layer are carried into the seed for the
                // next record.
                for (String key: new String[]{"level", "vip_level", "trigger", "friends"}) {
                    if (casinoLogEventLayer.containsKey(key)) {
                        screenEvent.put(key, getOrDefault(data, key, casinoLogEventLayer.get(key)));
                    }
                }

                // set tableGold, make game_record table_gold as original_table_gold
                if (data.containsKey("table_gold")) {
                    long tableGold = getOrDefaultLong(data, "table_gold", 0L);
                    screenEvent.put("original_table_gold", tableGold);
                    casinoLogEventLayer.put("table_gold", tableGold);
                }

                // Closes the record with elapsed time added and drops the static references.
                // casinoCacheKey is kept, so the follow-up build below stores under the same key.
                endEvent(casinoCacheKey, casinoLog, true);
                casinoLog = null;
                casinoLogEventLayer = null;

                // With no casino_name, a new record is started at once for the same screen, seeded
                // with gold as original_gold. With casino_name, lastCasinoScreen is cleared so the
                // next casino call does not flush a screen.
                if (!data.containsKey("casino_name")) {
                    buildCasinoCache(lastCasinoScreen, screenEvent);
                } else {
                    lastCasinoScreen = null;
                }
            } catch (Exception e) {
                Utils.sendErrorLog(e, String.format("casinoLog : %s, casinoFinish: %s", eventToString(casinoLog), eventToString(data)));
            }
        }
    }

    /**
     * Pauses the current casino record without closing it: elapsed time is banked into duration
     * and IS_RUNNING becomes false, which keepDurationRunning later reverses.
     */
    public static void casinoPopToGame() {
        synchronized (DataClientCore.class) {
            try {
                // 此函式用來結算娛樂場計時，當娛樂場計時為空代表娛樂場沒有開啟中
                if (lastCasinoScreen != null && casinoLogEventLayer != null) {
                    long timestamp = System.currentTimeMillis();

                    // Reads through Number so Integer or Long values both work. For example,
                    // duration 5000 and START_TIME 10000 at a current time of 13000 give 8000.
                    long duration = ((Number) casinoLogEventLayer.get("duration")).longValue() + timestamp - ((Number) casinoLogEventLayer.get("START_TIME")).longValue();
                    casinoLogEventLayer.put("duration", duration);
                    casinoLogEventLayer.put("value", duration);
                    casinoLogEventLayer.put("end_time", timestamp);

                    casinoLogEventLayer.put("END_TIME", timestamp);
                    casinoLogEventLayer.put("IS_RUNNING", false);
                }
            } catch (Exception e) {
                Utils.sendErrorLog(e);
            }
        }
    }

    public static void miniGameEnter(Map<String, Object> data) {
        synchronized (DataClientCore.class) {
            try {
                // 處理 miniGameEnter 前發生的 casinoEvent
                buildCasinoCache(data);
                keepDurationRunning(casinoCacheKey);

                Map<String, Object> screenEvent = new HashMap<>();
                // The mini-game screen name is the casino screen with ".mini_game" appended;
                // screenStart closes the previous screen record first.
                String screenName = String.format("%s.%s", lastCasinoScreen, "mini_game");
                screenEvent.put("screen_name", screenName);
                // Opening gold for the mini-game is the record's original_gold plus its net
                // patch_gold, for example 1000 + 200 = 1200.
                screenEvent.put("original_gold", getOrDefaultLong(casinoLogEventLayer, "original_gold", 0L) + getOrDefaultLong(casinoLogEventLayer, "patch_gold", 0L));
                screenEvent.put("level", casinoLogEventLayer.get("level"));
                screenStart(screenEvent);

                casinoLogEventLayer.put("slot_status", "mini_game");
                casinoLogEventLayer.put("count_mini_game", getOrDefaultInt(casinoLogEventLayer, "count_mini_game", 0) + 1);
            } catch (Exception e) {
                Utils.sendErrorLog(e, String.format("casinoLog : %s, miniGameEnter: %s", eventToString(casinoLog), eventToString(data)));
            }
        }
    }

    public static void miniGameFinish(Map<String, Object> data) {
        synchronized (DataClientCore.class) {
            try {
                keepDurationRunning(casinoCacheKey);
                // Accumulates winnings and recomputes patch_gold in the same way as casinoPatch.
                // get_gold is not removed from data here.
                long originGetGold = getOrDefaultLong(casinoLogEventLayer, "get_gold", 0L);
                long patchGetGold = getOrDefaultLong(data,"get_gold", 0L);
                casinoLogEventLayer.put("get_gold", originGetGold + patchGetGold);

                long originBetGold = getOrDefaultLong(casinoLogEventLayer, "bet_gold", 0L);
                casinoLogEventLayer.put("patch_gold", originGetGold + patchGetGold - originBetGold);

                long originFreeSpin = getOrDefaultLong(casinoLogEventLayer, "get_free_spin", 0L);
                long freeSpin = getOrDefaultLong(data, "get_free_spin", 0L);
                casinoLogEventLayer.put("get_free_spin", originFreeSpin + freeSpin);

                // A reward is counted here only when the last casinoPatch with response_time did
                // not already count one. It is counted before casinoFinish below can close the
                // record.
                if (!isCasinoReward) {
                    casinoLogEventLayer.put("count_reward", getOrDefaultInt(casinoLogEventLayer, "count_reward", 0) + 1);
                }

                // A record without spin_type is not a slot spin record, so it gets spin_type 0 and
                // is closed right away through casinoFinish, which reenters the same lock.
                if (!casinoLogEventLayer.containsKey("spin_type")) {
                    casinoLogEventLayer.put("spin_type", 0);
                    casinoFinish(data);
                }

            } catch (Exception e) {
                Utils.sendErrorLog(e, String.format("casinoLog : %s, miniGameFinish: %s", eventToString(casinoLog), eventToString(data)));
            }
        }
    }

    /**
     * Closes any open game_record without adding elapsed time.
     */
    public static void flushGameCache() {
        synchronized (DataClientCore.class) {
            try {
                if(cacheQueue.containsKey("game_record")) {
                    endEvent("game_record", (Map<String, Object>) cacheQueue.get("game_record"),false);
                }
            } catch (Exception e) {
                Utils.sendErrorLog(e);
            }
        }
    }

    /**
     * Takes no lock itself; each flushCasinoCache call locks on its own. Afterwards
     * lastCasinoScreen is null, so no screen is treated as open.
     */
    public static void flushCasinoCacheAll() {
        try {
            for (Map.Entry<String, String> entry: casinoFlushMap.entrySet()) {
                flushCasinoCache(entry.getKey());
            }
            lastCasinoScreen = null;
        } catch (Exception e) {
            Utils.sendErrorLog(e);
        }
    }

    /**
     * The parameter hides the static casinoCacheKey, so this method never changes the selected
     * key.
     */
    public static void flushCasinoCache(String casinoCacheKey) {
        synchronized (DataClientCore.class) {
            try {
                if(cacheQueue.containsKey(casinoCacheKey)) {
                    Map<String, Object> data = (Map<String, Object>) cacheQueue.get(casinoCacheKey);
                    Map<String, Object> event = (Map<String, Object>) data.get("event");

                    // casinoFlushMap gives, for each cache key, the field that marks a record
                    // worth sending. With that field the record is closed and queued. Without it
                    // and without bet_gold it is dropped. With bet_gold but no marker it stays
                    // cached.
                    if (event.containsKey(casinoFlushMap.get(casinoCacheKey))) {
                        endEvent(casinoCacheKey, data, false);
                    } else if (!event.containsKey("bet_gold")) {
                        cacheQueue.remove(casinoCacheKey);
                    }

                    // The static references are cleared whenever the key was cached, even when the
                    // record stays in cacheQueue.
                    casinoLog = null;
                    casinoLogEventLayer = null;
                }
            } catch (Exception e) {
                Utils.sendErrorLog(e, eventToString(cacheQueue.get(casinoCacheKey)));
            }
        }
    }

    private static void switchScreenCacheLog() {
        synchronized (DataClientCore.class) {
            try {
                if(cacheQueue.containsKey("screen")) {
                    screenLog = (Map<String, Object>) cacheQueue.get("screen");
                    screenLogEventLayer = screenLog != null ? ((Map<String, Object>) screenLog.get("event")) : null;
                    // lastScreenName is updated only while a screen record exists, so after
                    // startEvent it holds the name of the screen just started.
                    lastScreenName = (String) screenLogEventLayer.get("screen_name");
                }
            } catch (Exception e) {
                Utils.sendErrorLog(e, eventToString(screenLog));
            }
        }
    }

    public static void screenStart(Map<String, Object> data) {
        synchronized (DataClientCore.class) {
            try {
                String currentName = (String) data.get("screen_name");
                // The previous screen record is closed with elapsed time and gets next_screen and,
                // when given, the gold at the switch.
                if (cacheQueue.containsKey("screen")) {
                    screenLogEventLayer.put("next_screen", currentName);
                    if (data.containsKey("original_gold")) {
                        screenLogEventLayer.put("gold", data.get("original_gold"));
                    }
                    endEvent("screen", screenLog, true);
                }
                // last_screen is written into the caller's map before it becomes the new record.
                data.put("last_screen", lastScreenName);
                startEvent("screen", data);
                switchScreenCacheLog();

                // Entering the lobby closes any open game and all casino records, and entering the
                // casino screen closes casino records only.
                if (currentName.equals("lobby")) {
                    flushGameCache();
                    flushCasinoCacheAll();
                }

                if (currentName.equals("casino")) {
                    flushCasinoCacheAll();
                }

                // @deprecated
                if (data.containsKey("trigger") && casinoCacheMap.containsKey(currentName)) {
                    // Screens mapped in casinoCacheMap that carry trigger are also passed to
                    // casinoEnter as JSON, including the last_screen just added.
                    casinoEnter(currentName, JSONEncode(data));
                }
            } catch (Exception e) {
                Utils.sendErrorLog(e, String.format("screenLog : %s, screenEvent: %s", eventToString(screenLog), eventToString(data)));
            }
        }
    }

    /**
     * Closes the open screen record, if any, without starting another; the caller's screen_name
     * becomes next_screen.
     */
    public static void screenEnd(Map<String, Object> data) {
        synchronized (DataClientCore.class) {
            try {
                if (cacheQueue.containsKey("screen")) {
                    screenLogEventLayer.put("next_screen", data.get("screen_name"));
                    if (data.containsKey("original_gold")) {
                        screenLogEventLayer.put("gold", data.get("original_gold"));
                    }
                    endEvent("screen", screenLog, true);
                }
            } catch (Exception e) {
                Utils.sendErrorLog(e, String.format("screenLog : %s, screenEvent: %s", eventToString(screenLog), eventToString(data)));
            }
        }
    }

    // @deprecated
    public static void onResume() {
        // Starts the session but does no screen handling.
        try {
            isRunning = true;
            Utils.Log(Log.INFO, "@deprecated -- onResume");

            long timestamp = System.currentTimeMillis();
            DataClientCore.onResume(timestamp);
            onResumeSession(timestamp);

        } catch (Exception e) {
            Utils.sendErrorLog(e);
        }
    }

    // @deprecated
    public static void onPause() {
        // Pauses and writes the store like onPause(String), but leaves screen records untouched.
        try {
            Utils.Log(Log.INFO, "@deprecated -- onPause");

            DataClientCore.onPause(System.currentTimeMillis());

            isRunning = false;
            writeStoreToFile();
        } catch (Exception e) {
            Utils.sendErrorLog(e);
        }
    }

    // @deprecated
    public static void casinoEnter(String screenName, String data) {
        // 此 Handler 需同步，避免執行中途被切換
        synchronized (DataClientCore.class) {
            try {
                Utils.Log(Log.INFO, "@deprecated -- casinoEnter screenName");

                Map<String, Object> screenEvent = (Map<String, Object>) JSONDecode(data);

                // The previous screen is compared before the switch below overwrites it.
                if (lastCasinoScreen != null && !screenName.equals(lastCasinoScreen)) {
                    // No "slot" default is used here, so a previous screen missing from
                    // casinoCacheMap passes null as the key.
                    String cacheKey = casinoCacheMap.get(lastCasinoScreen);
                    flushCasinoCache(cacheKey);
                }
                // 加入計時
                switchCasinoCacheLog(screenName);

                // With no cached record one is built from the screen event. Otherwise the existing
                // record resumes timing, and original gold values are recorded only before any
                // bet.
                if (casinoLog == null) {
                    buildCasinoCache(screenName, screenEvent);
                } else {
                    casinoLogEventLayer.put("START_TIME", System.currentTimeMillis());
                    casinoLogEventLayer.put("IS_RUNNING", true);
                    if (screenEvent.containsKey("original_table_gold") && !casinoLogEventLayer.containsKey("bet_gold")) {
                        casinoLogEventLayer.put("original_gold", getOrDefaultLong(screenEvent, "original_gold", 0L));
                        casinoLogEventLayer.put("original_table_gold", getOrDefaultLong(screenEvent, "original_table_gold", 0L));
                    }
                }

                lastCasinoScreen = screenName;
            } catch (Exception e) {
                Utils.sendErrorLog(e, "casinoEnter : " + data);
            }
        }
    }

    private static void buildCasinoCache(String casinoScreen, Map<String, Object> data) {
        synchronized (DataClientCore.class) {
            try {
                Utils.Log(Log.INFO, "@deprecated -- buildCasinoCache screenName");

                // The screen name is split on dots. For example, "a.b" gives primary_type a and
                // secondary_type b, and a name without a dot sets only primary_type.
                String[] casinoInfo = casinoScreen.split("\\.");
                data.put("primary_type", casinoInfo[0]);
                if (casinoInfo.length > 1) {
                    data.put("secondary_type", casinoInfo[1]);
                }
                // Screen-only fields are removed and result is preset to disconnect before the map
                // is stored as a game_record under the currently selected cache key.
                data.put("result", "disconnect");
                data.remove("last_screen");
                data.remove("screen_name");

                // 需先將 data 於 cacheQueue 中創建 key，然後 switch ，才不會受到 flushCasinoCache 影響
                cacheQueue.put(casinoCacheKey, buildDurationEvent("game_record", data));
                switchCasinoCacheLog(casinoScreen);
            } catch (Exception e) {
                Utils.sendErrorLog(e, String.format("buildCasinoCache : %s, casinoEvent: %s", casinoScreen, eventToString(data)));
            }
        }
    }
}
