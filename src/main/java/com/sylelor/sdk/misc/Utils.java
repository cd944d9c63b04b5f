/*
 * Static helpers for the SDK: logging gated by DEBUG_LOG, clock correction against NTP, error and
 * event reports sent through SocketRequest, JSON/GZIP/Base64 packing, file I/O and fixed lookup
 * tables. setTimeMillis stores a pair of NTP and local timestamps, and getTimeMillis reads that
 * pair, so corrected time is only available after a sync succeeds. Reports are nested maps with
 * base, event, device and application sections, which JSONPack turns into bytes. Several helpers
 * catch their own exceptions, report them through sendErrorLog, and return null or an empty map
 * instead of throwing.
 */
package com.sylelor.sdk.misc;

import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.simple.JSONValue;

public class Utils {

	/**
	 * Charset for the GZIP helpers only; Crc32 uses the platform default instead.
	 */
	private static final String ENCODING = "UTF-8";

	/**
	 * Start times keyed by method name, written by debugSt and read by debugEt.
	 */
	public static Map<String , Long> debugDuration = new HashMap<String, Long>();

	/**
	 * NTP time and the local wall-clock time taken at the same moment; both stay 0 until
	 * setTimeMillis succeeds.
	 */
	private static long NTP_TIMESTAMP = 0l;
	private static long SYSTEM_TIMESTAMP = 0l;

	public static boolean DEBUG_LOG = false;

	public static boolean STOP_LOGGING = false;

	public static final Map<String,String> AppId2ServerHost = new HashMap<String,String>(){{
		put("com.sylelor.android.luxytexasholdem", "dc-sg");
		put("com.sylelor.android.ongtrumpoker", "dc-sg");
		put("com.huibang.android.daigiapoker", "dc-sg");
		put("com.sylelor.android.richtexaspoker", "dc-sg");
		put("com.sylelor.tankhit.android", "dc-sg");
		put("com.sylelor.android.teenpatti", "dc-in");
		put("com.sylelor.android.bollywoodtambola", "dc-in");
		put("com.sylelor.android.bollywoodblackjack", "dc-in");
		put("com.sylelor.android.slots", "dc-sg");
	}};

	public static final Set<String> casinoCacheKeySet = new HashSet<String>() {{
		add("original_gold");
		add("original_table_gold");
		add("level");
		add("vip_level");
		add("trigger");
	}};

	/**
	 * Maps each game name to a cache category; most names appear both with and without the
	 * "casino." prefix, so either form resolves to the same category.
	 */
	public static final Map<String,String> casinoCacheMap = new HashMap<String,String>() {{
		put("casino.888blackjack","888blackjack");
		put("casino.blackjack","blackjack");
		put("casino.bonus","slot");
		put("casino.sicbo","slot");
		put("casino.25line","slot");
		put("casino.slot_fa_tsai","slot");
		put("casino.slot_monkey","slot");
		put("casino.slot_fruit","slot");
		put("casino.baccarat","slot");
		put("casino.fish_shrimp_crab","slot");
		put("casino.5pk","5pk");

		put("happy_farm","slot");
		put("alice","slot");
		put("life_of_luxury","slot");
		put("timun_mas","slot");
		put("detective_holmes","slot");
		put("snow_queen","slot");
		put("do_not_mess_with_grandma","slot");
		put("o_captain","slot");
		put("shop_o_sweets","slot");
		put("sugar_land","slot");
		put("dragon_lair","slot");
		put("kiss_of_blood","slot");
		put("fairy_night","slot");
		put("cats_and_dogs","slot");

		put("rise_of_ra","slot");
		put("dancing_halloween","slot");
		put("double_xmas","slot");

		put("888blackjack","888blackjack");
		put("blackjack","blackjack");
		put("bonus","slot");
		put("sicbo","slot");
		put("25line","slot");
		put("slot_fa_tsai","slot");
		put("slot_monkey","slot");
		put("slot_fruit","slot");
		put("baccarat","slot");
		put("fish_shrimp_crab","slot");
		put("5pk","5pk");
	}};

	/**
	 * Maps a category from casinoCacheMap to a field name; "5pk" has no entry here, so a lookup
	 * for it returns null.
	 */
	public static final Map<String,String> casinoFlushMap = new HashMap<String,String>() {{
		put("888blackjack","patch_gold");
		put("blackjack","patch_gold");
		put("slot","bet_gold");
	}};

	/**
	 * A single shared mutable map of counters, all starting at 0.
	 */
	public static final Map<String,Object> megaFunSlotInitMap = new HashMap<String,Object>() {{
		put("count_spin", 0);
		put("count_reward", 0);
		put("count_normal", 0);
		put("count_hot", 0);
		put("count_jackpot", 0);
		put("count_mini_game", 0);
		put("count_free_spin", 0);
		put("count_free_ticket", 0);
	}};

	public static final List<String> deviceLayerEventList = new ArrayList<String>() {{
		add("app_launch");
		add("session");
	}};

    public static final List<String> onResumeRunningList = new ArrayList<String>() {{
        add("session");
        add("logout");
    }};

	/**
	 * Appends the JSON form of message to event and passes the result to the two-argument
	 * overload, which logs it only while DEBUG_LOG is set.
	 */
	public static void Log(int priority, String event, Object message) {
        if(Utils.DEBUG_LOG) Utils.Log(priority, event + JSONEncode(message));
    }
	public static void Log(int priority, Object message) {
        if(Utils.DEBUG_LOG) Log.println(priority, "SylelorSDK", message.toString());
    }
	public static void debugSt(String methodName){
		if (Utils.DEBUG_LOG) debugDuration.put(methodName,System.currentTimeMillis());
	}
	/**
	 * Must follow debugSt with the same name while DEBUG_LOG is on; otherwise get returns null and
	 * unboxing it throws.
	 */
	public static void debugEt(String methodName){
		if (Utils.DEBUG_LOG) Utils.Log(Log.INFO,methodName + " time : " + (System.currentTimeMillis() - debugDuration.get(methodName)));
	}

	public static boolean setTimeMillis(int timeout) {
		SntpClient sntpClient = new SntpClient();
		boolean responseOK = sntpClient.requestTime(null, timeout);
		if (responseOK) {
			// Advances the reported NTP time by the elapsed realtime since its reference point,
			// giving NTP time now, and pairs it with the current wall clock.
			long ntpTimestamp = sntpClient.getNtpTime() + SystemClock.elapsedRealtime() - sntpClient.getNtpTimeReference();
			Utils.NTP_TIMESTAMP = ntpTimestamp;
			Utils.SYSTEM_TIMESTAMP = System.currentTimeMillis();
		}
		return responseOK;
	}

	// Shifts a local timestamp (or now, when 0) by the offset measured against NTP time.
	public static long getTimeMillis(long timestamp) {
		if (timestamp == 0)
			timestamp = System.currentTimeMillis();
		// Example: after a sync with SYSTEM_TIMESTAMP 1000 and NTP_TIMESTAMP 1500, a timestamp of
		// 2000 becomes 2500; before any sync, the timestamp comes back unchanged.
		return timestamp - SYSTEM_TIMESTAMP + NTP_TIMESTAMP;
	}

	public static void sendErrorLog(Exception error) {
		sendErrorLog(error, null);
	}
	public static void sendErrorLog(Exception error, String clue) {
		try {
			// Only the top stack frame is reported, so an exception with an empty trace sends
			// nothing.
			if (error.getStackTrace().length > 0) {
				StackTraceElement stackTrace = error.getStackTrace()[0];
				Map<String,Object> base = new HashMap<String,Object>();
				base.put("event", "error_log");
				base.put("version", DataClientCore.SDK_VERSION);
				base.put("timestamp", System.currentTimeMillis());
				base.put("timezone",TimeZone.getDefault().getID());

				Map<String,Object> event = new HashMap<String,Object>();
				event.put("class", stackTrace.getClassName());
				event.put("method", stackTrace.getMethodName());
				event.put("line", stackTrace.getLineNumber());
				event.put("message", error.getMessage());
				if (clue != null)
					event.put("clue", clue);

				Map<String,Object> device = new HashMap<String,Object>();
				device.put("machine_id", DeviceContext.getMachineId());

				Map<String,Object> application = new HashMap<String,Object>();
				application.put("app_id", DeviceContext.getAppId());
				application.put("app_version", DeviceContext.getAppVersion());

				Map<String,Object> pack = new HashMap<String,Object>();
				pack.put("base", base);
				pack.put("event", event);
				pack.put("device", device);
				pack.put("application", application);

                byte[] body = Utils.JSONPack(pack);
                if (body != null) SocketRequest.execute(body);

				Utils.Log(Log.DEBUG, "sendErrorLog : ", pack);
			}
		} catch (Exception e) {
			Utils.Log(Log.DEBUG, "sendErrorLog : exception " +e.getMessage());
		}
	}

    public static void sendSocketLog(String event, Map<String, Object> property) {
        try {
            Map<String,Object> base = new HashMap<String,Object>();
            base.put("event", event);
            base.put("version", DataClientCore.SDK_VERSION);
            base.put("timestamp", System.currentTimeMillis());
            base.put("timezone",TimeZone.getDefault().getID());

            Map<String,Object> device = new HashMap<String,Object>();
            device.put("machine_id", DeviceContext.getMachineId());

            Map<String,Object> application = new HashMap<String,Object>();
            application.put("app_id", DeviceContext.getAppId());
            application.put("app_version", DeviceContext.getAppVersion());

            Map<String,Object> pack = new HashMap<String,Object>();
            pack.put("base", base);
            // The caller's property map becomes the event section as is.
            pack.put("event", property);
            pack.put("device", device);
            pack.put("application", application);

            SocketRequest.execute(JSONPack(pack));
            Utils.Log(Log.DEBUG, "sendSocketLog : ", property);

        } catch (Exception e) {
            Utils.sendErrorLog(e);
        }
    }

	// Walks nested maps along a dot-separated key path.
	public static Object getDeepObject(Map<String,Object> map, String key) {
		Object value = map;
		// Example: "a.b" reads map.get("a").get("b"); every step except the last must be a Map,
		// and a missing step before the end throws.
		String[] keys = (!key.contains(".")) ? new String[] {key} : key.split("\\.");
		for (String current : keys) {
			value = ((Map<String,Object>) value).get(current);
		}
		return value;
	}

	public static String eventToString(Object obj) {
		if (obj != null)
			return obj.toString();
		return "unknown";
	}

	/**
	 * Returns null when every argument is null or none are given.
	 */
	public static<T> T firstNonNull(T ...objs) {
		for (T obj : objs) {
			if (obj != null)
				return obj;
		}
		return null;
	}

	public static Object getOrDefault(Map<String,Object> map, String key, Object defaultValue) {
		// Uses containsKey, so a key that is present but mapped to null returns null, not the
		// default.
		return (map.containsKey(key)) ? map.get(key) : defaultValue;
	}

	public static long getOrDefaultLong(Map<String,Object> map, String key, long defaultValue) {
		// The stored value must be a Number; any other type throws ClassCastException, and null
		// throws NullPointerException.
		return (map.containsKey(key)) ? ((Number) map.get(key)).longValue() : defaultValue;
	}

	public static int getOrDefaultInt(Map<String,Object> map, String key, int defaultValue) {
		return (map.containsKey(key)) ? ((Number) map.get(key)).intValue() : defaultValue;
	}

	/**
	 * Deep-copies through a JSON round trip, so only JSON-representable values survive; on failure
	 * it reports the error and returns an empty map.
	 */
	public static Object JSONClone(Object data) {
		try {
			return JSONDecode(JSONEncode(data));
		} catch(Exception e) {
			sendErrorLog(e,"JSONClone : "+eventToString(data));
			return new HashMap<String, Object>();
		}
	}

	public static byte[] JSONPack(Object data) {
		try {
			// Runs JSON text, then GZIP, then Base64; a null input or any failure along the way
			// yields null.
			return (data != null) ? Base64Encode(GZIPCompress(Utils.JSONEncode(data))) : null;
		} catch(Exception e) {
			sendErrorLog(e,"JSONPack");
		}
		return null;
	}

	public static Object JSONUnpack(byte[] body) {
		try {
			// Reverses JSONPack: Base64 decode, gunzip, then JSON parse.
			return (body != null) ? Utils.JSONDecode(GZIPDecompress(Base64Decode(body))) : null;
		} catch(Exception e) {
			sendErrorLog(e,"JSONUnpack");
		}
		return null;
	}

	public static String JSONEncode(Object data) {
		// If encoding throws, the text "null" is returned.
		String json = "null";
		try {
			json = JSONValue.toJSONString(data);
		} catch(Exception e) {}
		return json;
	}

	public static Object JSONDecode(String data) {
        return JSONValue.parse(data);
	}

	public static byte[] Base64Encode(byte[] data) {
    	return Base64.encode(data, Base64.DEFAULT);
	}

	public static byte[] Base64Decode(byte[] data) {
    	return Base64.decode(data, Base64.DEFAULT);
	}

	/**
	 * Returns null instead of throwing on failure; JSONPack then fails when Base64-encoding the
	 * null and reports it.
	 */
	public static byte[] GZIPCompress(String value) {
		byte[] output = null;

		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(outputStream);
			gzip.write(value.getBytes(ENCODING));
			gzip.close();
			output = outputStream.toByteArray();
		} catch(Exception e) {
			output = null;
		}

		return output;
	}

	public static String GZIPDecompress(byte[] data) {
		String output = null;

		try {
			GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
			BufferedReader reader = new BufferedReader(new InputStreamReader(gzip, ENCODING));
			String line;
			output = "";
			// Lines are joined with no separator, so line terminators are not kept in the result.
			while ((line = reader.readLine()) != null) {
				output += line;
			}
		} catch(Exception e) {
			output = null;
		}

		return output;
	}

	public static long Crc32(String data) {
		// The result lies in 0 to 2^32-1 and depends on the platform default charset.
		byte[] bytes = data.getBytes();

		Checksum checksum = new CRC32();
		checksum.update(bytes, 0, bytes.length);

		return checksum.getValue();
	}

	public static void writeFile(File target, byte[] data) {
		OutputStream output = null;
		try {
			// The target needs a parent path; the missing directories are created first.
			if (!target.getParentFile().exists())
				target.getParentFile().mkdirs();
			output = new FileOutputStream(target);
			output.write(data);
			// closeQuietly in the finally block closes the stream again when the write fails
			// before reaching here.
			output.close();
		} catch(Exception e) {
			sendErrorLog(e,"writeFile");
		} finally {
			closeQuietly(output);
		}
	}

	public static byte[] readFile(File target) {
		byte[] bytes = null;
		try {
			InputStream input = new FileInputStream(target);
			// The buffer is sized from the file length when the read starts.
			bytes = new byte[(int)target.length()];
			input.read(bytes);
			input.close();
		} catch(Exception e) {
			sendErrorLog(e,"readFile");
			return null;
		}
		return bytes;
	}

	/**
	 * Accepts null, and swallows any IOException that close throws.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch(IOException e) {}
		}
	}

    public static final String getServerHost() {
    	// The prefix comes from AppId2ServerHost for the current app id, or "dc-tw" when the id is
    	// not listed, and is joined to the fixed domain with a dot.
    	return String.format("%s.%s", AppId2ServerHost.get(DeviceContext.getAppId()) == null ? "dc-tw" : AppId2ServerHost.get(DeviceContext.getAppId()), "sdk-backend.example");
    }
}
