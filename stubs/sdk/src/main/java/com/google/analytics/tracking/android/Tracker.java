// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android): keeps the fields set on
// it and every hit sent (each hit with the tracker's fields at that time, as the SDK would send it).
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final String trackingId;
	private final Map<String, String> fields = new HashMap<String, String>();
	private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public synchronized void set(String key, String value) {
		fields.put(key, value);
	}

	public synchronized String get(String key) {
		return fields.get(key);
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.put("&tid", trackingId);
		hit.putAll(params);
		hits.add(hit);
	}

	/** Every hit sent so far, oldest first (test access). */
	public List<Map<String, String>> getHits() {
		return hits;
	}
}
