/*
 * Passes friend data to native code through static native methods, either as key-value pairs or as
 * a JSON string.
 */
package com.zentefen.texas.Data;

public class FacebookFriendData {
	public static native void processKeyValue(int iKey, String strValue);
	public static native void setFriendList(String strJSON);
}
