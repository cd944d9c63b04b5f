/*
 * Saves the referrer string from an install-referrer broadcast in the app's private preferences
 * and later parses it into decoded name/value pairs. The receiver and the static reader share
 * nothing but that preferences file and key. getInstallReferrerValues therefore returns pairs only
 * after some earlier broadcast stored a string. Each later broadcast overwrites the stored string.
 */
package com.zentefen.ToolBox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Receives com.android.vending.INSTALL_REFERRER and keeps the intent's "referrer" extra, e.g.
 * "utm_source=abc&enc=xyz", for getInstallReferrerValues.
 */
public class ZenteFenInstallReferrer extends BroadcastReceiver {

	private static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
	private static final String EXTRA_REFERRER          = "referrer";
	private static final String PREFS_NAME              = "SYLELOR_PREFERENCES";
	private static final String PREFS_KEY_REFERRER      = "ZenteFenInstallReferrer";
	private static final String ENCODING                = "UTF-8";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent or any other action leaves the stored referrer untouched.
		if (intent == null || !ACTION_INSTALL_REFERRER.equals(intent.getAction())) {
			return;
		}
		String referrer = intent.getStringExtra(EXTRA_REFERRER);
		if (referrer == null) {
			return;
		}
		SharedPreferences preference = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// apply makes the new value visible to readers in this process at once and writes it to
		// disk in the background.
		preference.edit().putString(PREFS_KEY_REFERRER, referrer).apply();
	}

	// --------------------------------------------------
	// The stored referrer as its decoded name/value pairs; empty when none was received.
	// --------------------------------------------------
	public static HashMap<String, String> getInstallReferrerValues(Context context) {
		HashMap<String, String> values = new HashMap<String, String>();
		if (context == null) {
			return values;
		}
		SharedPreferences preference = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String referrer = preference.getString(PREFS_KEY_REFERRER, null);
		if (referrer == null || referrer.isEmpty()) {
			return values;
		}
		// The whole string sometimes arrives encoded once more ("a%3Db%26c%3Dd").
		if (!referrer.contains("=") && referrer.contains("%")) {
			// Example: "a%3Db%26c%3Dd" becomes "a=b&c=d", which then splits into a→b and c→d.
			referrer = decode(referrer);
		}
		// Example: "utm_source=abc&x&=y" gives utm_source→abc, x→"" and ""→y. Empty pieces from
		// "&&" are skipped, and a repeated name keeps its last value.
		for (String pair : referrer.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int index = pair.indexOf('=');
			if (index < 0) {
				values.put(decode(pair), "");
			} else {
				// Splitting at the first "=" keeps any later "=" in the value, so "k=a=b" maps k
				// to "a=b".
				values.put(decode(pair.substring(0, index)), decode(pair.substring(index + 1)));
			}
		}
		return values;
	}

	private static String decode(String s) {
		try {
			// URLDecoder also turns "+" into a space.
			return URLDecoder.decode(s, ENCODING);
		} catch (UnsupportedEncodingException e) {
			return s;
		} catch (IllegalArgumentException e) {
			// A stray "%" that starts no escape; keep the text as it came.
			return s;
		}
	}
}
