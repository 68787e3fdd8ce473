// Stand-in for the Google IMA SDK v3 (com.google.ads.interactivemedia.v3.api, early API): no ad
// server; it plays the ad tag URL through the app's VideoAdPlayer and reports the ad flow.
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {

	public enum AdEventType { LOADED, STARTED, PAUSED, RESUMED, COMPLETED, CONTENT_RESUME_REQUESTED }

	private final AdEventType type;

	public AdEvent(AdEventType type) {
		this.type = type;
	}

	public AdEventType getType() {
		return type;
	}

	public interface AdEventListener {
		void onAdEvent(AdEvent event);
	}
}
