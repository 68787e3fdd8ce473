// Stand-in for the Akamai media analytics plugin (com.akamai.android.analytics): nothing is sent
// to Akamai; the plugin keeps the events it is given.
// Every plugin appends to one process-wide list, one string per call: "sessionInit", "play",
// "pause", "resume:<isBuffering>", "bufferStart", "bufferEnd", "seekStart:<pos>", "seekEnd:<pos>",
// "playEnd:<reason>", "error:<code>", "enterBackground", "exitBackground", "applicationClose".
package com.akamai.android.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnalyticsPlugin {

	private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	private final String configUrl;
	private PluginCallBacks callBacks;

	public AnalyticsPlugin(Context ctx, String configUrl) {
		this.configUrl = configUrl;
	}

	/** The events of all plugins, oldest first (test access; clear it between tests). */
	public static List<String> getEvents() {
		return events;
	}

	public String getConfigUrl() {
		return configUrl;
	}

	public PluginCallBacks getCallBacks() {
		return callBacks;
	}

	public void handleSessionInit(PluginCallBacks callBacks, boolean isLive) {
		this.callBacks = callBacks;
		events.add("sessionInit");
	}

	public void handlePlay() {
		events.add("play");
	}

	public void handlePause() {
		events.add("pause");
	}

	public void handleResume(boolean isBuffering) {
		events.add("resume:" + isBuffering);
	}

	public void handleBufferStart() {
		events.add("bufferStart");
	}

	public void handleBufferEnd() {
		events.add("bufferEnd");
	}

	public void handleSeekStart(float position) {
		events.add("seekStart:" + (int) position);
	}

	public void handleSeekEnd(float position) {
		events.add("seekEnd:" + (int) position);
	}

	public void handlePlayEnd(String endReason) {
		events.add("playEnd:" + endReason);
	}

	public void handleError(String errorCode) {
		events.add("error:" + errorCode);
	}

	public void handleEnterBackground() {
		events.add("enterBackground");
	}

	public void handleExitBackground() {
		events.add("exitBackground");
	}

	public static void handleApplicationClose() {
		events.add("applicationClose");
	}
}
