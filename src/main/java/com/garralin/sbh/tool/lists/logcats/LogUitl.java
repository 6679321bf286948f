/*
 * Sends debug messages to the Android log under one fixed tag, sbh.
 */
package com.garralin.sbh.tool.lists.logcats;

import android.util.Log;

public class LogUitl {
	private static final String TAG = "sbh";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
