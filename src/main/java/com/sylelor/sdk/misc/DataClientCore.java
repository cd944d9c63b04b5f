/*
 * Buffers analytics events in disk-backed static queues and uploads them from one background
 * thread. onCreate loads or creates the store, whose slot 0 is cacheQueue, slot 1 is producerQueue
 * and slots from 2 on are ready batches. It then starts a thread that waits for the client/server
 * time adjust and runs mainLoop every ten seconds. publishQueue turns producerQueue into a batch
 * at the end of the store, and mainLoop posts batches from slot 2 onward, removing each once sent.
 * publishQueue, peekQueue, removeQueue, the file read/write and the duration updates from
 * onResume/onPause are static synchronized, so they share the class lock.
 */
package com.sylelor.sdk.misc;

import android.util.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public abstract class DataClientCore {
    /**
     * Sent as base.version in every event that buildBaseEvent creates.
     */
    protected static final String SDK_VERSION = "0.8.0";
    /**
     * Pause between consumer cycles; each cycle of the background thread is one mainLoop call
     * followed by this sleep.
     */
    private static final int SDK_THREAD_INTERVAL = 10000; // 10sec
    /**
     * Limit on packed bytes posted in one mainLoop cycle: the loop stops once the running total of
     * JSONPack sizes reaches it, e.g. batches of 3000 and 2500 bytes stop after the second, since
     * 5500 >= 5000.
     */
    private static final int BATCH_SEND_SIZE = 5000; // 5k Bytes
    protected static final int SESSION_EXPIRE_TIME = 30000; // 30sec
    /**
     * Keys kept in a duration event's event map next to the reported start_time/end_time;
     * START_TIME marks where the current running span began and IS_RUNNING says whether onPause
     * adds to the duration.
     */
    protected static final String START_TIME = "START_TIME";
    protected static final String END_TIME = "END_TIME";
    protected static final String IS_RUNNING = "IS_RUNNING";
    /**
     * Slot of the oldest ready batch in store; slots 0 and 1 hold cacheQueue and producerQueue, so
     * the consumer only reads and removes from here on.
     */
    private static final int CONSUMER_INDEX = 2;

    /**
     * Upload endpoint, built once in onCreate from the server host, the app id and Utils.Crc32 of
     * the machine id; it stays null if building it throws.
     */
    private static URL url;
    protected static String SERVER_HOST;

    /** This is the SylelorSDK data pool.
     * Part of BUFFERED-PIPE (PRODUCER-CONSUMER) pattern implementation.
     * It look like below picture:
     *
     *      +--------------------+
     *      |      CONSUMER      |
     *      +--------------------+
     *      |        POOL        |
     *      +--------------------+
     *      |   |  cacheQueue    |
     *      + 0 +----------------+
     *      |   | producerQueue  |
     *      + 1 +----------------+
     *      | 0 |  batch event   |
     *      + 2 +----------------+
     *      | 1 |  batch event   |
     *      + 3 +----------------+
     *      | 2 |  batch event   |
     *      + . +----------------+
     *      | 3 |  batch event   |
     *      + . +----------------+
     *      | . |       .        |
     *      + . +----------------+
     *      | . |       .        |
     *      +--------------------+
     *      |      PRODUCER      |
     *      +--------------------+
     * */
    private static List<Object> store;

    /** This queue keeps the status of events which would be sent in the future.
     * index 0 of "store" object. */
    protected static Map<String, Object> cacheQueue;

    /** This queue keeps the events that will be sent in a single request.
     * index 1 of "store" object.*/
    protected static List<Object> producerQueue;

    /**
     * Registered properties; buildBaseEvent refreshes them and merges their snapshot into every
     * event.
     */
    protected static GlobalProperties globalProperties;

    /**
     * Single HTTP helper used by mainLoop to POST each packed batch.
     */
    private static HttpRequest httpRequest;

    /**
     * The store file is <files dir>/sdk_data/log; writeStoreToFile writes it and readStoreFromFile
     * reads it once at startup.
     */
    private static String logFilePath;
    private static String logFileName;

    /**
     * Consumer thread started in onCreate; onDestroy interrupts it to end the loop.
     */
    private static Thread sdkThread;

    /**
     * Set true in onCreate; while it is false, publishQueue, peekQueue and removeQueue return
     * without doing anything.
     */
    protected static Boolean isRunning;
    // If initThread() successfully runs, this variable is true.
    // Then, mainLoop() and client/server time adjust could done.
    private static Boolean isInitialized = false;

    // calling in client(app) context
    protected static void onCreate() {
        // DeviceContext.context must already be set, since the file path, app id and machine id
        // all read from it; setup has to finish before readStoreFromFile and the thread start,
        // which depend on these fields.
        SERVER_HOST = Utils.getServerHost();
        logFilePath = DeviceContext.context.getFilesDir().getAbsolutePath() + "/sdk_data";
        logFileName = "log";

        globalProperties = new GlobalProperties();
        httpRequest = new HttpRequest();

        try {
            url = new URL(String.format("https://%s/1.0/projects/%s/events/%s",
                    SERVER_HOST, DeviceContext.getAppId(),
                    Utils.Crc32(DeviceContext.getMachineId())));
        } catch (Exception e) {
            // url stays unset
        }

        // Set before the thread starts so that its first publishQueue and peekQueue calls are not
        // skipped.
        isRunning = true;

        // Loads the persisted store before the consumer thread exists, so the thread never sees
        // store, cacheQueue or producerQueue unset.
        readStoreFromFile();
        // initThread: Client and Server time adjust.
        // mainLoop:   Transform events to JsonPack format,
        // and send request to server.
        sdkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                  // Blocks until the time adjust succeeds or onDestroy interrupts the thread.
                  // Until the adjust succeeds isInitialized stays false
                  // and publishQueue drops nothing but publishes nothing.
                  initThread();
                  // The loop ends once the thread is interrupted; sleep re-sets the flag that
                  // Thread.sleep clears, so an interrupt during the ten-second pause also stops
                  // it.
                  while (!Thread.currentThread().isInterrupted()) {
                        try {
                              // An exception in one cycle is reported and the thread keeps
                              // running, so a bad batch or network error does not end the
                              // consumer.
                              mainLoop();
                        } catch (Exception e) {
                              Utils.sendErrorLog(e, "mainLoop");
                        }
                        sleep(SDK_THREAD_INTERVAL);
                  }
            }
        });
        sdkThread.start();
    }

    /**
     * Both lifecycle hooks forward to synchronized duration updates, so calls from the app thread
     * take the same lock as publishQueue and the file write.
     */
    protected static void onResume(Long currentTime) {
        onResumeDurationEvent(currentTime);
    }

    protected static void onPause(Long currentTime) {
        onPauseDurationEvent(currentTime);
    }

    protected static void onDestroy() {
        // Only interrupts: the thread finishes its current step and exits at its next interrupt
        // check. Nothing writes the store here.
        sdkThread.interrupt();
    }

    private static void initThread() {
        String traceTag = "initThread";
        Utils.Log(Log.INFO, traceTag);
        Utils.debugSt(traceTag);
        // Here, multithread wait android getTimeMillis() setup.
        while (!(Utils.setTimeMillis(5000))) {
            // Retries once per second until onDestroy interrupts the thread; the thread then ends
            // without the time adjust.
            if (Thread.currentThread().isInterrupted()) return;
            sleep(1*1000);
        }
        Utils.debugEt(traceTag);
        // SET CLIENT/SERVER TIME ADJUST FINISHED.
        isInitialized = true;
    }

    // CONSUMER (LOCKER USE!!!)
    private static void mainLoop() {
        // Each cycle first moves pending events into a new batch, then drains batches from slot 2,
        // oldest first.
        Utils.Log(Log.INFO, "mainLoop PublishQueue : ");
        publishQueue();
        List<Object> obj;
        // Read out current store data size, it avoid store request size
        // that is too large.
        int currentStoreSize = 0;
        while (true) {
            // Peeks rather than removes, so a batch stays in the store until its POST succeeds.
            obj = (List<Object>) peekQueue();
            if (obj == null) break;
            printPeekQueue();

            byte[] packedData = Utils.JSONPack(obj);
            // The byte counter includes every batch attempted in this cycle and starts again at
            // zero on the next mainLoop call.
            currentStoreSize += packedData.length;

            // Avoid going public log.
            if (Utils.STOP_LOGGING || httpRequest.execute(url, "POST", packedData, null)) {
                // Reached when STOP_LOGGING is set, which drops the batch unsent, or when execute
                // reported success. A null removal means isRunning turned false or no batch is
                // left, so the loop stops.
                if (removeQueue() == null) {
                    break;
                } else if (currentStoreSize >= BATCH_SEND_SIZE) {
                    break;
                } else {
                    // If send successfully and keep more than a event,
                    // thread would sleep for TWO SECONDS.
                    sleep(2 * 1000);
                }
            } else {
                // A failed POST ends the cycle and leaves the batch at slot 2, so the same batch
                // is retried after the ten-second pause.
                break;
            }
        }
    }

    // PRODUCER (LOCKER USE!!!)
    protected synchronized static void publishQueue() {
        // If time synchronize have not been done, it won't publish event.
        if (!isInitialized || !isRunning || producerQueue.size() == 0 ||
                cacheQueue.containsKey("game_record")) return;
        // Reached only after the time adjust, while running, with events waiting and no
        // game_record key in cacheQueue; while that key is present, events keep collecting in
        // producerQueue.
        printPublishQueue();
        // Here, package_id is only used to tags how many events
        // would be send at once in the JsonPack format.
        String packageId = UUID.randomUUID().toString();
        // Each event is edited in place. A failure on one event, such as a missing base, event or
        // member map, is reported, and that event is still batched as far as it was changed.
        for (Object obj : producerQueue) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) obj;
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> base = (Map<String, Object>) m.get("base");
                // convert java timestamp to server timestamp
                base.put("timestamp", Utils.getTimeMillis((Long) base.get("timestamp")));
                // set package_id in all event
                base.put("package_id", packageId);
                @SuppressWarnings("unchecked")
                Map<String, Object> event = (Map<String, Object>) m.get("event");
                // convert java timestamp to server timestamp
                if (event.containsKey("start_time")) {
                    event.put("start_time",
                            Utils.getTimeMillis((Long) event.get("start_time")));
                }
                if (event.containsKey("end_time")) {
                    event.put("end_time",
                            Utils.getTimeMillis((Long) event.get("end_time")));
                }
                // avoid sending blank event and blank property
                @SuppressWarnings("unchecked")
                Map<String, Object> props = (Map<String, Object>) m.get("member");
                // member is dropped when it is empty or when the base event name is in
                // Utils.deviceLayerEventList.
                if (props.isEmpty() || Utils.deviceLayerEventList.contains(base.get("event"))) {
                    m.remove("member");
                }
                if (event.isEmpty()) {
                    m.remove("event");
                }
            } catch (Exception e) {
                Utils.sendErrorLog(e, String.format("publishQueue : %s", Utils.eventToString(m)));
            }
        }
        // Here, package to JsonPack format.
        // Each batch starts with the machine id map.
        List<Object> eList = new ArrayList<Object>();
        eList.add(DeviceContext.getMachineIdMap());
        // addAll copies the references into eList, so clearing producerQueue afterwards empties
        // only the producer slot, not the new batch. Appending at the end keeps batches in
        // creation order for the consumer.
        eList.addAll(producerQueue);
        store.add(eList);
        producerQueue.clear();
    }

    private synchronized static Object peekQueue() {
        // this function must be synchronized and not blocking
        // use this queue for read
        if (!isRunning || store.size() <= CONSUMER_INDEX) return null;
        return store.get(CONSUMER_INDEX);
    }

    private synchronized static Object removeQueue() {
        // Same guard as peekQueue. Producers only append, and in this class only mainLoop removes,
        // so slot 2 still holds the batch that was just peeked and sent.
        if (!isRunning || store.size() <= CONSUMER_INDEX) return null;
        return store.remove(CONSUMER_INDEX);
    }

    protected synchronized static void writeStoreToFile() {
        String traceTag = "writeFile";
        Utils.debugSt(traceTag);

        File f = new File(logFilePath, logFileName);
        // Packs the whole store list, so cacheQueue, producerQueue and unsent batches are all
        // saved; the class lock keeps batches from being added or removed mid-pack.
        Utils.writeFile(f, Utils.JSONPack(store));

        Utils.debugEt(traceTag);
    }

    private synchronized static void readStoreFromFile() {
        File f = new File(logFilePath, logFileName);
        if (Utils.STOP_LOGGING && f.exists()) f.delete(); // Avoid going public log.
        try {
            // A missing file is turned into an exception so that it takes the same path as an
            // unreadable or malformed file: a fresh empty store.
            if (!f.exists()) throw new RuntimeException();
            store = (List<Object>) Utils.JSONUnpack(Utils.readFile(f));
            store = Collections.synchronizedList(store);
            // The queues are taken from the loaded list itself, so changes to them show up in
            // store and are saved with it.
            cacheQueue = (Map<String, Object>) store.get(0);
            producerQueue = (List<Object>) store.get(1);
        } catch (Exception e) {
            // Fresh layout: slot 0 is cacheQueue, slot 1 is producerQueue and no batches exist
            // yet; the queues are added by reference for the same reason.
            store = Collections.synchronizedList(new ArrayList<Object>());
            cacheQueue = new HashMap<String, Object>();
            producerQueue = new ArrayList<Object>();
            store.add(cacheQueue);
            store.add(producerQueue);
        }
        Utils.Log(Log.INFO, "readStoreFromFile : ");
        printCacheStore();
    }

    protected static Map<String, Object> buildBaseEvent(String eventType,
                                                        Map<String, Object> eventProperties) {
        // Builds the event map: base holds the event name, SDK version, local time in ms and time
        // zone id, the globalProperties snapshot adds its top-level sections, and eventProperties
        // is merged last.
        Map<String, Object> m = new HashMap<String, Object>();
        Map<String, Object> base = new HashMap<String, Object>();
        base.put("event", eventType);
        base.put("version", SDK_VERSION);
        // Here is sdk report time to server.
        base.put("timestamp", System.currentTimeMillis());
        base.put("timezone", TimeZone.getDefault().getID());
        m.put("base", base);

        // NOTICE: binding dynamic data from container of registered properties.
        globalProperties.updateMutableProps();
        // The base variable is reused for the snapshot; the base entry already placed in m is
        // unaffected.
        base = globalProperties.getSnapshot();

        m.putAll(base);

        if (eventProperties != null && !eventProperties.isEmpty()) {
            // Section mode applies when the caller passes device, member, application or event.
            // Each entry is merged into the matching section map already in m, or added as a new
            // top-level entry if none exists. Values for existing sections must be maps or the
            // cast throws. Example: {member: {vip: true}} adds vip to the member section.
            if (eventProperties.containsKey("device") ||
                    eventProperties.containsKey("member") ||
                    eventProperties.containsKey("application") ||
                    eventProperties.containsKey("event")) {
                for (Map.Entry<String, Object> e : eventProperties.entrySet()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> eMap = (Map<String, Object>) m.get(e.getKey());
                    if (eMap != null) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> eProps = (Map<String, Object>) e.getValue();
                        eMap.putAll(eProps);
                    } else {
                        m.put(e.getKey(), e.getValue());
                    }
                }
            } else {
                // Plain mode: the whole map becomes the event section, e.g. {level: 3} gives event
                // = {level: 3}; the caller's own map object is stored.
                m.put("event", eventProperties);
            }
        }

        // Guarantees an event map, so buildDurationEvent and publishQueue can read it without a
        // null check.
        if (!m.containsKey("event"))
            m.put("event", new HashMap<String, Object>());
        return m;
    }

    protected static Map<String, Object> buildDurationEvent(String eventType,
                                                            Map<String, Object> eventProperties) {
        // Adds duration bookkeeping to the event section. start_time and START_TIME both get the
        // current time, duration and value start at 0, and IS_RUNNING is true, so the first
        // onPause counts time from now.
        Map<String, Object> m = buildBaseEvent(eventType, eventProperties);
        Map<String, Object> event = (Map<String, Object>) m.get("event");
        long currentTime = System.currentTimeMillis();
        event.put("start_time", currentTime);
        event.put("duration", (long) 0);
        event.put("value", (long) 0);
        event.put(START_TIME, currentTime);
        event.put(IS_RUNNING, true);
        return m;
    }

    // timestamp = current time
    private synchronized static void onResumeDurationEvent(Long timestamp) {
        // Every cached entry gets START_TIME reset to the resume time. Only keys in
        // Utils.onResumeRunningList are set running again; the others keep IS_RUNNING false and
        // gain no duration on the next pause.
        for (Map.Entry<String, Object> e : cacheQueue.entrySet()) {
            // check type
            @SuppressWarnings("unchecked")
            Map<String, Object> event = (Map<String, Object>) Utils.getDeepObject(
                    (Map<String, Object>) e.getValue(), "event");
            event.put(START_TIME, timestamp);
            if (Utils.onResumeRunningList.contains(e.getKey())) {
                event.put(IS_RUNNING, true);
            }
        }
    }

    // timestamp = current time
    private synchronized static void onPauseDurationEvent(Long timestamp) {
        for (Map.Entry<String, Object> e : cacheQueue.entrySet()) {
            // check type
            @SuppressWarnings("unchecked")
            Map<String, Object> event = (Map<String, Object>) Utils.getDeepObject(
                    (Map<String, Object>) e.getValue(), "event");
            // A running entry adds the span since START_TIME to its duration and then stops.
            // Example: duration 0, START_TIME 1000 and a pause at 4000 give 3000; a resume at
            // 10000 and a pause at 12000 then give 5000. value mirrors duration, and
            // end_time/END_TIME take the pause time.
            if ((Boolean) event.get(IS_RUNNING)) {
                long duration = (Long) event.get("duration") + timestamp -
                        (Long) event.get(START_TIME);
                event.put("duration", duration);
                event.put("value", duration);
                event.put("end_time", timestamp);
                event.put(END_TIME, timestamp);
                event.put(IS_RUNNING, false);
           }
        }
    }

    private static void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            // Thread.sleep clears the interrupt flag when it throws; setting it again lets the run
            // loop and initThread see the interrupt and stop.
            Thread.currentThread().interrupt();
        }
    }

    ///////////////////////// Below is debug part, they're removable. /////////////////////////

    public static void printAppLaunch(String eventType, Map<String, Object> eventProperties) {
        // Logs the launch properties and the machine id map only for app_launch events while
        // DEBUG_LOG is on.
        if (!Utils.DEBUG_LOG) return;
        if (!eventType.equals("app_launch")) return;

        Utils.Log(Log.DEBUG, "app_launch event : ", eventProperties);
        Utils.Log(Log.DEBUG, "IdMap : ", DeviceContext.getMachineIdMap());
    }

    private static void printPeekQueue() {
        if (!Utils.DEBUG_LOG) return;

        List<Object> objs;
        // Reads store without the class lock, for logging only; an empty list is logged when no
        // batch is waiting.
        if (store.size() > CONSUMER_INDEX) {
            objs = (List<Object>) store.get(CONSUMER_INDEX);
        } else {
            objs = new ArrayList<Object>();
        }
        List<String> eventList = new ArrayList<String>();
        List<Object> eventMapList = new ArrayList<Object>();
        for (Object obj : objs) {
            String event;
            Object eventMap;
            // Position 0 of a batch is the machine id map, so it is labelled IdMap instead of
            // being read as an event.
            if (objs.indexOf(obj) == 0) {
                event = "IdMap";
                eventMap = new HashMap<String, Object>();
            } else {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = (Map<String, Object>) obj;
                event = Utils.getDeepObject(m, "base.event").toString();
                eventMap = Utils.getDeepObject(m, "event");
            }

            Map<String, Object> eventMapItem = new HashMap<String, Object>();
            eventMapItem.put(event, eventMap);

            eventList.add(event);
            eventMapList.add(eventMapItem);
        }
        Utils.Log(Log.DEBUG, "PeekQueue events : ",  eventList);
        Utils.Log(Log.DEBUG, "PeekQueue eventMap: ", eventMapList);
    }

    private static void printPublishQueue() {
        if (!Utils.DEBUG_LOG) return;

        List<Object> cacheQueueKey = new ArrayList<Object>();
        for (Map.Entry<String, Object> e : cacheQueue.entrySet()) {
            cacheQueueKey.add(e.getKey());
        }

        List<Object> producerQueueEvent = new ArrayList<Object>();
        for (Object obj : producerQueue) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) obj;
            producerQueueEvent.add(Utils.getDeepObject(m, "base.event"));
        }

        Utils.Log(Log.DEBUG, "Store Size : " + store.size());
        Utils.Log(Log.DEBUG, "cacheEvents : ", cacheQueueKey);
        Utils.Log(Log.DEBUG, "producerEvents : ", producerQueueEvent);
    }

    public static void printCacheStore() {
        if (!Utils.DEBUG_LOG) return;

        Utils.Log(Log.DEBUG, "store SIZE : " + store.size());
        Utils.Log(Log.DEBUG, "cacheQueue SIZE : " + cacheQueue.size());
        Utils.Log(Log.DEBUG, "producerQueue SIZE : " + producerQueue.size());

        List<Object> cacheQueueKey = new ArrayList<Object>();
        for (Map.Entry<String, Object> e : cacheQueue.entrySet()) {
            cacheQueueKey.add(e.getKey());
        }

        List<Object> producerQueueEvent = new ArrayList<Object>();
        for (Object obj : producerQueue) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) obj;
            producerQueueEvent.add(Utils.getDeepObject(m, "base.event"));
        }

        Utils.Log(Log.DEBUG, "cacheQueue : ", cacheQueueKey);
        Utils.Log(Log.DEBUG, "producerQueue : ", producerQueueEvent);

        // Lists each waiting batch from slot 2 onward by its event names, with IdMap for the
        // leading machine id map.
        for (int i = CONSUMER_INDEX; i < store.size(); i++) {
            List<Object> eList = new ArrayList<Object>();
            List<Object> objs = (List<Object>) store.get(i);
            for (Object obj : objs) {
                if (objs.indexOf(obj) == 0) {
                    eList.add("IdMap");
                } else {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> m = (Map<String, Object>) obj;
                    eList.add(Utils.getDeepObject(m, "base.event"));
                }
            }
            Utils.Log(Log.DEBUG, String.format("%s : store[%s] : ", "peek consumerQueue", i), eList);
        }
   }

    public static void printCacheQueue() {
        if (!Utils.DEBUG_LOG) return;
        List<Object> output = new ArrayList<Object>();
        // Logs each cached entry's key with its event section, where the duration fields live.
        for (Map.Entry<String, Object> e : cacheQueue.entrySet()) {
            String event = e.getKey();
            // check type
            @SuppressWarnings("unchecked")
            Map<String, Object> eventMap = (Map<String, Object>) Utils.getDeepObject(
                    (Map<String, Object>) e.getValue(), "event");
            Map<String, Object> m = new HashMap<String, Object>();
            m.put(event, eventMap);
            output.add(m);
        }
        Utils.Log(Log.DEBUG, "cacheQueue: ", output);
    }

    public static void printGlobalProperties() {
        // Unlike the other print helpers, it has no DEBUG_LOG check of its own.
        Utils.Log(Log.DEBUG, "GlobalProperties : ", globalProperties.getSnapshot());
    }
}
