package com.zentefen.ToolBox;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 for strings (UTF-8). The map type is global: true selects the URL-safe alphabet
 * ("-" and "_"), false the standard one ("+" and "/"). Output is one line with "=" padding.
 */
public class Base64Coder {

	private static volatile boolean sUrlSafeMap = false;

	public static void setMapType(boolean urlSafe) {
		sUrlSafeMap = urlSafe;
	}

	private static int getFlags() {
		return sUrlSafeMap ? (Base64.NO_WRAP | Base64.URL_SAFE) : Base64.NO_WRAP;
	}

	public static String encodeString(String s) {
		return new String(Base64.encode(s.getBytes(StandardCharsets.UTF_8), getFlags()), StandardCharsets.US_ASCII);
	}

	/**
	 * Throws IllegalArgumentException when s is not Base64 in the current alphabet.
	 */
	public static String decodeString(String s) {
		return new String(Base64.decode(s, getFlags()), StandardCharsets.UTF_8);
	}
}
