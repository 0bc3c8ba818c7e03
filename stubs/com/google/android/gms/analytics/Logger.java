/*
 * Stand-in for Google Analytics' logger (not served here): holds the level below which hits
 * are not logged.
 */
package com.google.android.gms.analytics;

import android.util.Log;

public class Logger {

	private int logLevel = 1;

	public void setLogLevel(int level) {
		logLevel = level;
	}

	void info(String message) {
		if (logLevel <= 1) {
			Log.i("GAv4", message);
		}
	}
}
