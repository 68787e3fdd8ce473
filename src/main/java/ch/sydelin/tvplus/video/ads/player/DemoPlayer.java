/*
 * Plays IMA ads and channel content in one TrackingVideoView, with a FrameLayout for the ad UI
 * stacked over it. VideoAdPlayer calls are forwarded to the view, and registered SDK callbacks go
 * to that view to hear about play state. pauseAd stores the playback position, restorePosition
 * seeks back to it and clearPosition forgets it.
 */
package ch.sydelin.tvplus.video.ads.player;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

/**
 * The IMA ad player: a TrackingVideoView with an ad UI container over it. The position saved on
 * pauseAd is sought again by restorePosition.
 */
public class DemoPlayer extends RelativeLayout implements VideoAdPlayer {

	private final TrackingVideoView video;
	private final FrameLayout adUiContainer;
	private int savedPosition;

	public DemoPlayer(Context context) {
		super(context);
		video = new TrackingVideoView(context);
		RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Fills the parent and is centred in it.
		addView(video, videoParams);
		adUiContainer = new FrameLayout(context);
		// Added after the video, so it is drawn above it and ad controls stay visible.
		addView(adUiContainer, new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setCompletionCallback(TrackingVideoView.CompleteCallback callback) {
		video.setCompleteCallback(callback);
	}

	public ViewGroup getUiContainer() {
		return adUiContainer;
	}

	public void playContent(String url) {
		video.setVideoPath(url);
		video.start();
	}

	public void restorePosition() {
		// Zero means nothing is saved, so a position of 0 is never sought.
		if (savedPosition > 0) {
			video.seekTo(savedPosition);
		}
	}

	public void clearPosition() {
		savedPosition = 0;
	}

	@Override
	public void loadAd(String url) {
		// Only sets the source; playback begins with playAd.
		video.setVideoPath(url);
	}

	@Override
	public void playAd() {
		video.start();
	}

	@Override
	public void stopAd() {
		video.stopPlayback();
	}

	@Override
	public void pauseAd() {
		// Read before pausing so it records where the ad stopped.
		savedPosition = video.getCurrentPosition();
		video.pause();
	}

	@Override
	public void resumeAd() {
		video.start();
	}

	@Override
	public VideoProgressUpdate getProgress() {
		int duration = video.getDuration();
		// A VideoView reports no positive duration before its media is prepared; e.g. at 4000 ms
		// of a 15000 ms ad the update is 4000 of 15000.
		if (duration <= 0) {
			return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
		}
		return new VideoProgressUpdate(video.getCurrentPosition(), duration);
	}

	@Override
	public void addCallback(VideoAdPlayerCallback callback) {
		video.addCallback(callback);
	}

	@Override
	public void removeCallback(VideoAdPlayerCallback callback) {
		video.removeCallback(callback);
	}
}
