/*
 * Writes any object at error level under a single fixed tag, with a prefix; null prints as "null".
 */
package com.ralderel.oreo.util;

import android.util.Log;

public class LumisLog {

	public static void log(Object o) {
		Log.e("Lumis", "Lumis > " + o);
	}
}
