// Stand-in for the Google IMA SDK v3 (com.google.ads.interactivemedia.v3.api, early API): no ad
// server; it plays the ad tag URL through the app's VideoAdPlayer and reports the ad flow.
package com.google.ads.interactivemedia.v3.api;

public class AdsManagerLoadedEvent {

	private final AdsManager adsManager;

	public AdsManagerLoadedEvent(AdsManager adsManager) {
		this.adsManager = adsManager;
	}

	public AdsManager getAdsManager() {
		return adsManager;
	}
}
