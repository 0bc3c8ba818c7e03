/*
 * Stand-in for Google Analytics' hit builders (not served here): an event hit as a map of its
 * fields.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {

		private final Map<String, String> hit = new LinkedHashMap<String, String>();

		public EventBuilder() {
			// Keys lack the library's leading "&".
			hit.put("t", "event");
		}

		public EventBuilder setCategory(String category) {
			hit.put("ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			hit.put("ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			hit.put("el", label);
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(hit);
		}
	}
}
