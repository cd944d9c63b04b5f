package com.zentefen.ToolBox;

import java.util.Random;

public class GameRandom {

	private static final Random sRandom = new Random();

	// --------------------------------------------------
	// Returns a random int from 0 up to, but not including, n; 0 when n is not positive.
	// --------------------------------------------------
	public static int getIntRandomZeroTo(int n) {
		if (n <= 0) {
			return 0;
		}
		return sRandom.nextInt(n);
	}
}
