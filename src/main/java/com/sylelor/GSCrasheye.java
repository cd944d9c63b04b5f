/*
 * Sends script errors, a user ID, key-value extras and custom log lines to the Crasheye crash
 * reporter through private static wrappers.
 */
package com.sylelor;

import com.xsj.crasheye.Crasheye;

public class GSCrasheye {

	private static int extraSeq = 0;

	private static void recordErrorException(String name, String message){
		// Reported exceptions are marked with the "JS" script type.
		Crasheye.sendScriptException(name, message, "JS");
	}

	private static void setUserID(String str) {
		Crasheye.setUserIdentifier(str);
	}

	private static void setString(String key, String value) {
		Crasheye.addExtraData(key, value);
	}

	private static void log(String str) {
		Crasheye.addCustomLog(str);
	}
}
