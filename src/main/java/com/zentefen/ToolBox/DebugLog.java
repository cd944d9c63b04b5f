package com.zentefen.ToolBox;

import android.util.Log;

import com.sylelor.sdk.misc.Utils;

import java.util.HashMap;
import java.util.Map;

public class DebugLog {

	private static final String TAG = "ZenteFenDebugLog";

	// --------------------------------------------------
	// Reports a debug message, tagged with the app's bundle id and version, through the same
	// log socket the SDK uses for its error logs, and writes it to logcat.
	// --------------------------------------------------
	public static void sendDebugLog(String bundleId, String version, String message) {
		Log.d(TAG, String.format("[%s %s] %s", bundleId, version, message));

		Map<String, Object> property = new HashMap<String, Object>();
		property.put("bundle_id", bundleId);
		property.put("version", version);
		property.put("message", message);
		Utils.sendSocketLog("debug_log", property);
	}
}
