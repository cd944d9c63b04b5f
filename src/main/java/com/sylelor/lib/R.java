package com.sylelor.lib;

public final class R {
	private R() {
	} // Do not allow instantiation
}
