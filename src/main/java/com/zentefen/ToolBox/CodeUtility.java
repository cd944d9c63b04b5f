package com.zentefen.ToolBox;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CodeUtility {

	private static Vibrator sVibrator = null;

	// --------------------------------------------------
	// Turns hardware acceleration of one view on (hardware layer) or off (software layer).
	// --------------------------------------------------
	public static void setViewLayerTypeHardwareAccelerated(View view, boolean enable) {
		if (view == null) {
			return;
		}
		view.setLayerType(enable ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
	}

	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// --------------------------------------------------
	// The hardware address of wlan0 as "aa:bb:cc:dd:ee:ff", or null when there is none.
	// --------------------------------------------------
	public static String getWifiMacAddress() {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface networkInterface : interfaces) {
				if (!networkInterface.getName().equalsIgnoreCase("wlan0")) {
					continue;
				}
				byte[] mac = networkInterface.getHardwareAddress();
				if (mac == null || mac.length == 0) {
					return null;
				}
				StringBuilder builder = new StringBuilder();
				for (byte b : mac) {
					if (builder.length() > 0) {
						builder.append(':');
					}
					builder.append(String.format(Locale.US, "%02x", b & 0xff));
				}
				return builder.toString();
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	// --------------------------------------------------
	// Total RAM in MB, from MemTotal in /proc/meminfo; 0 when it cannot be read.
	// --------------------------------------------------
	public static int getTotalMemory_() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/meminfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("MemTotal:")) {
					// e.g. "MemTotal:        3869388 kB"
					String[] parts = line.substring("MemTotal:".length()).trim().split("\\s+");
					long kb = Long.parseLong(parts[0]);
					return (int) (kb / 1024L);
				}
			}
		} catch (Exception ignored) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignored) {
				}
			}
		}
		return 0;
	}

	// --------------------------------------------------
	// Keeps the system vibrator.
	// --------------------------------------------------
	public static void setVibrator(Vibrator v) {
		sVibrator = v;
	}

	// --------------------------------------------------
	// A device whose screen is at least the "large" size class counts as a pad.
	// --------------------------------------------------
	public static boolean isPad(Context context) {
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
