/*
 * Stand-in for Google Analytics (not served here): hands out trackers that log each hit instead
 * of sending it to the analytics service.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;
	private final Logger logger = new Logger();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Logger getLogger() {
		return logger;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId, logger);
	}

	/** A tracker configured from an XML resource, named after that resource. */
	public Tracker newTracker(int configResId) {
		// The resource is not read, unlike Analytics.
		return new Tracker("res:" + configResId, logger);
	}
}
