/*
 * Declares static native methods implemented in native code: Java pushes profile values, picked
 * dates and countries, and event messages down, and reads session key and account strings back.
 */
package com.zentefen.texas.Data;

public class ProfileData {

	/**
	 * Each call needs its native implementation linked first, or the JVM throws
	 * UnsatisfiedLinkError.
	 */
	public static native void processKeyValue(int iKey, String value);	
	public static native void setSessionKey(String sessionkey);
	public static native void setTMoney(long value);
	public static native void datePickerChange(String strDate);
	public static native void countryChange(String strCountry);
	public static native void goQuickPlay();
	public static native void getVerifySMS(String strCode);
	public static native void postNotificationMessage(String message);
	public static native void postNotificationMessageWithValue(String message, String value);
	public static native String getSessionKey();
	public static native String getFaceBookOldSessionKey();
	public static native String getAccount();
}
