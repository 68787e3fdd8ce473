// Stand-in for the Google IMA SDK v3 (com.google.ads.interactivemedia.v3.api, early API): no ad
// server; it plays the ad tag URL through the app's VideoAdPlayer and reports the ad flow.
package com.google.ads.interactivemedia.v3.api;

public class AdsRequest {

	private String adTagUrl;
	private AdDisplayContainer adDisplayContainer;

	public void setAdTagUrl(String url) {
		adTagUrl = url;
	}

	public String getAdTagUrl() {
		return adTagUrl;
	}

	public void setAdDisplayContainer(AdDisplayContainer container) {
		adDisplayContainer = container;
	}

	public AdDisplayContainer getAdDisplayContainer() {
		return adDisplayContainer;
	}
}
