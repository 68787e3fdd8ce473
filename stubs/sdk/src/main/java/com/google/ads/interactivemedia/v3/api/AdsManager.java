// Stand-in for the Google IMA SDK v3 (com.google.ads.interactivemedia.v3.api, early API): no ad
// server; it plays the ad tag URL through the app's VideoAdPlayer and reports the ad flow.
// init loads the ad into the player and reports LOADED; start plays it. The player's callbacks
// give STARTED (first play), PAUSED, RESUMED, and on end COMPLETED then CONTENT_RESUME_REQUESTED;
// a player error gives an AdErrorEvent. Events reach the listeners on the main looper.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdsManager implements VideoAdPlayer.VideoAdPlayerCallback {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<AdErrorEvent.AdErrorListener>();
	private final List<AdEvent.AdEventListener> eventListeners = new CopyOnWriteArrayList<AdEvent.AdEventListener>();
	private final List<AdEventType> sentEvents = Collections.synchronizedList(new ArrayList<AdEventType>());
	private final VideoAdPlayer player;
	private final String adUrl;
	private boolean started;

	AdsManager(VideoAdPlayer player, String adUrl) {
		this.player = player;
		this.adUrl = adUrl;
	}

	public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
		errorListeners.add(listener);
	}

	public void addAdEventListener(AdEvent.AdEventListener listener) {
		eventListeners.add(listener);
	}

	public void init() {
		player.addCallback(this);
		player.loadAd(adUrl);
		fire(AdEventType.LOADED);
	}

	public void start() {
		player.playAd();
	}

	/** The events sent so far, oldest first (test access). */
	public List<AdEventType> getSentEvents() {
		return sentEvents;
	}

	@Override
	public void onPlay() {
		if (!started) {
			started = true;
			fire(AdEventType.STARTED);
		}
	}

	@Override
	public void onPause() {
		fire(AdEventType.PAUSED);
	}

	@Override
	public void onResume() {
		fire(AdEventType.RESUMED);
	}

	@Override
	public void onEnded() {
		player.removeCallback(this);
		fire(AdEventType.COMPLETED);
		fire(AdEventType.CONTENT_RESUME_REQUESTED);
	}

	@Override
	public void onError() {
		player.removeCallback(this);
		final AdErrorEvent event = new AdErrorEvent(new AdError("ad playback failed: " + adUrl));
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (AdErrorEvent.AdErrorListener l : errorListeners) {
					l.onAdError(event);
				}
			}
		});
	}

	private void fire(final AdEventType type) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				sentEvents.add(type);
				AdEvent event = new AdEvent(type);
				for (AdEvent.AdEventListener l : eventListeners) {
					l.onAdEvent(event);
				}
			}
		});
	}
}
