/*
 * Reports a VideoView's playback to IMA ad callbacks by tracking its own stopped, paused or
 * playing state. That state picks the callback: start from STOPPED fires onPlay, from PAUSED
 * onResume, and from PLAYING nothing. pause fires only when playing. Completion, errors and
 * stopPlayback reset the state to STOPPED, so the next start is reported as a fresh play.
 */
package ch.sydelin.tvplus.video.ads.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer.VideoAdPlayerCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A VideoView that tells the ad player callbacks when it plays, pauses, resumes, ends or fails.
 * At the end of playback the complete callback runs after the callbacks.
 */
public class TrackingVideoView extends VideoView implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	public interface CompleteCallback {
		void onComplete();
	}

	private enum PlaybackState { STOPPED, PAUSED, PLAYING }

	/**
	 * Copy on write, so a callback may add or remove callbacks while a notification loop runs; the
	 * loop sees a snapshot.
	 */
	private final List<VideoAdPlayerCallback> callbacks = new CopyOnWriteArrayList<VideoAdPlayerCallback>();
	private CompleteCallback completeCallback;
	private PlaybackState state = PlaybackState.STOPPED;

	public TrackingVideoView(Context context) {
		super(context);
		// The view is its own completion and error listener, so those events reach the state
		// tracking.
		super.setOnCompletionListener(this);
		super.setOnErrorListener(this);
	}

	public void setCompleteCallback(CompleteCallback callback) {
		completeCallback = callback;
	}

	public void addCallback(VideoAdPlayerCallback callback) {
		callbacks.add(callback);
	}

	public void removeCallback(VideoAdPlayerCallback callback) {
		callbacks.remove(callback);
	}

	@Override
	public void start() {
		super.start();
		// The old state is kept to pick the transition; e.g. start, pause, start gives onPlay,
		// onPause, onResume, and a second start in a row fires nothing.
		PlaybackState old = state;
		state = PlaybackState.PLAYING;
		for (VideoAdPlayerCallback callback : callbacks) {
			if (old == PlaybackState.STOPPED) {
				callback.onPlay();
			} else if (old == PlaybackState.PAUSED) {
				callback.onResume();
			}
		}
	}

	@Override
	public void pause() {
		super.pause();
		// Pausing while stopped or already paused changes nothing and fires nothing.
		if (state == PlaybackState.PLAYING) {
			state = PlaybackState.PAUSED;
			for (VideoAdPlayerCallback callback : callbacks) {
				callback.onPause();
			}
		}
	}

	@Override
	public void stopPlayback() {
		super.stopPlayback();
		// No callback is fired here.
		state = PlaybackState.STOPPED;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		state = PlaybackState.STOPPED;
		for (VideoAdPlayerCallback callback : callbacks) {
			callback.onEnded();
		}
		// Runs after every callback has had onEnded.
		if (completeCallback != null) {
			completeCallback.onComplete();
		}
	}

	/**
	 * Handled here (true), so the view shows no error dialog and reports no completion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Reset so the next start reports onPlay rather than onResume.
		state = PlaybackState.STOPPED;
		for (VideoAdPlayerCallback callback : callbacks) {
			callback.onError();
		}
		return true;
	}
}
