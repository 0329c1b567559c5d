/*
 * Writes debug messages to the Android log when the global constant or a caller's flag is true.
 */
package com.ft.debug;

import android.util.Log;

public class D {
	public final static boolean DEBUG_ALL = true;
	public static void d(String tag, String message) {
		if(DEBUG_ALL) Log.d(tag, message);
	}

	public static void d(boolean debug, String tag, String message) {
		if(debug) Log.d(tag, message);
	}
}
