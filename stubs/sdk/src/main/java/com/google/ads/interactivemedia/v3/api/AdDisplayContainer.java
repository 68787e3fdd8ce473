// Stand-in for the Google IMA SDK v3 (com.google.ads.interactivemedia.v3.api, early API): no ad
// server; it plays the ad tag URL through the app's VideoAdPlayer and reports the ad flow.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.Collection;

public class AdDisplayContainer {

	private VideoAdPlayer player;
	private ViewGroup adContainer;
	private Collection<CompanionAdSlot> companionSlots;

	public void setPlayer(VideoAdPlayer player) {
		this.player = player;
	}

	public VideoAdPlayer getPlayer() {
		return player;
	}

	public void setAdContainer(ViewGroup container) {
		adContainer = container;
	}

	public ViewGroup getAdContainer() {
		return adContainer;
	}

	public void setCompanionSlots(Collection<CompanionAdSlot> slots) {
		companionSlots = slots;
	}
}
