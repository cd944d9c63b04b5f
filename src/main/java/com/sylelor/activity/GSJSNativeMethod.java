/*
 * Sends named events from Java into the game's JavaScript by building GS.dispatchCustomEvent calls
 * with single-quoted, escaped arguments.
 */
package com.sylelor.activity;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class GSJSNativeMethod{

	private static boolean isRunJS = false;

	public static void postNotificationMessage(String message) {
		String js = "GS.dispatchCustomEvent('" + escapeJS(message) + "');";
		Cocos2dxJavascriptJavaBridge.evalString(js);
	}

	public static void postNotificationMessageWithValue(String message,
			String value) {
		String js = "GS.dispatchCustomEvent('" + escapeJS(message) + "','" + escapeJS(value)
				+ "');";
		Cocos2dxJavascriptJavaBridge.evalString(js);
	}

	// 跳脫字元，讓內容只能作為JS單引號字串使用
	private static String escapeJS(String text) {
		if (text == null) {
			// A null argument reaches the script as the quoted text 'null', not a JavaScript null.
			return "null";
		}
		return text.replace("\\", "\\\\")
				.replace("'", "\\'")
				.replace("\n", "\\n")
				.replace("\r", "\\r");
	}

}
