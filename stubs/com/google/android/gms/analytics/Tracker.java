/*
 * Stand-in for Google Analytics' tracker (not served here): send logs the hit.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	private final String trackingId;
	private final Logger logger;
	private boolean exceptionReporting;
	private boolean autoActivityTracking;

	Tracker(String trackingId, Logger logger) {
		this.trackingId = trackingId;
		this.logger = logger;
	}

	public void enableExceptionReporting(boolean enable) {
		exceptionReporting = enable;
	}

	public void enableAutoActivityTracking(boolean enable) {
		autoActivityTracking = enable;
	}

	/**
	 * Logs the hit at info level instead of sending it to Google Analytics.
	 */
	public void send(Map<String, String> hit) {
		logger.info("Hit for " + trackingId + " (exceptions " + exceptionReporting + ", activities "
				+ autoActivityTracking + "): " + hit);
	}
}
