// Stand-in for the Akamai media analytics plugin (com.akamai.android.analytics): nothing is sent
// to Akamai; the plugin keeps the events it is given.
package com.akamai.android.analytics;

public interface PluginCallBacks {

	boolean isPlaying();

	float streamHeadPosition();

	float streamLength();

	String streamURL();

	String videoSize();

	String viewSize();
}
