// Stand-in for the Google IMA SDK v3 (com.google.ads.interactivemedia.v3.api, early API): no ad
// server; it plays the ad tag URL through the app's VideoAdPlayer and reports the ad flow.
package com.google.ads.interactivemedia.v3.api.player;

public class VideoProgressUpdate {

	public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

	private final long currentTime;
	private final long duration;

	public VideoProgressUpdate(long currentTime, long duration) {
		this.currentTime = currentTime;
		this.duration = duration;
	}

	public long getCurrentTime() {
		return currentTime;
	}

	public long getDuration() {
		return duration;
	}
}
