// Stand-in for the Google IMA SDK v3 (com.google.ads.interactivemedia.v3.api, early API): no ad
// server; it plays the ad tag URL through the app's VideoAdPlayer and reports the ad flow.
// requestAds answers on the main looper: an AdErrorEvent when the tag URL is empty or not an
// http(s) URL, else an AdsManagerLoadedEvent whose manager plays the tag URL as the ad.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdsLoader {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<AdErrorEvent.AdErrorListener>();
	private final List<AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<AdsLoadedListener>();
	private final ImaSdkSettings settings;
	private int contentCompleteCount;

	AdsLoader(ImaSdkSettings settings) {
		this.settings = settings;
	}

	public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
		errorListeners.add(listener);
	}

	public void addAdsLoadedListener(AdsLoadedListener listener) {
		loadedListeners.add(listener);
	}

	public void requestAds(final AdsRequest request) {
		final String url = request.getAdTagUrl();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
					AdErrorEvent event = new AdErrorEvent(new AdError("empty ad tag URL: " + url));
					for (AdErrorEvent.AdErrorListener l : errorListeners) {
						l.onAdError(event);
					}
				} else {
					AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(
							new AdsManager(request.getAdDisplayContainer().getPlayer(), url));
					for (AdsLoadedListener l : loadedListeners) {
						l.onAdsManagerLoaded(event);
					}
				}
			}
		});
	}

	public void contentComplete() {
		contentCompleteCount++;
	}

	public int getContentCompleteCount() {
		return contentCompleteCount;
	}

	public interface AdsLoadedListener {
		void onAdsManagerLoaded(AdsManagerLoadedEvent event);
	}
}
