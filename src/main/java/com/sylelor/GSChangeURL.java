/*
 * Declares a native method that maps a URL string to another string.
 */
package com.sylelor;

public class GSChangeURL {
	public native static String getChangeURL(String url);
}
