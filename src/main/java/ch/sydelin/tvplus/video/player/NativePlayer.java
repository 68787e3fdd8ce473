/*
 * Plays a stream in the activity's VideoView with the platform MediaPlayer. start saves the URL
 * and listener, registers itself with AkamaiAnalyticsWrapper and the VideoView, and sets the URI.
 * The VideoView then prepares the stream, and the prepared listener starts analytics on a
 * background thread, starts the video and reports the start. pause, stop and completion all detach
 * the listeners and stop the VideoView.
 */
package ch.sydelin.tvplus.video.player;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import ch.sydelin.tvplus.analytics.PLAYER;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.utils.AkamaiAnalyticsWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Implementation of {@link Player} */
public class NativePlayer extends Player implements OnBufferingUpdateListener,
		OnCompletionListener, OnErrorListener, OnInfoListener {

	private final Logger logger = LoggerFactory
			.getLogger(NativePlayer.class);

	// layout variables
	private Player.ActivityCallback callback;
	private VideoView videoview;

	// parameters for callback
	private Player.PlayerListener listener;
	private String url;
	/**
	 * Read once from the PrefsHandler singleton when the player is constructed, not on each start.
	 */
	final String configUrl = PrefsHandler.getInstance().getAkamaiConfigURL();

	@Override
	public void init(ActivityCallback callback) {
		// Only stores the callback; the VideoView is fetched from it in start.
		this.callback = callback;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return false;
	}

	@Override
	public void start(String url, PlayerListener listener, PLAYER playerType) {

		// Always reports NATIVE to analytics, whatever playerType is passed.
		super.start(url, listener, PLAYER.NATIVE);

		this.url = url;
		this.listener = listener;
		// The VideoView is fetched from the callback on every start, and stopPlayback and
		// unsetListeners use it.
		this.videoview = this.callback.getVV();
		// Hides the custom control group and shows the native one.
		this.callback.setVideoControlVisibility(View.GONE, View.VISIBLE);

		try {
			AkamaiAnalyticsWrapper.setOnErrorListener(this);
			AkamaiAnalyticsWrapper.setOnCompletionListener(this);
			AkamaiAnalyticsWrapper.setOnBufferingUpdateListener(this);
			AkamaiAnalyticsWrapper.setOnInfoListener(this);
			Uri video = Uri.parse(url);
			this.videoview.setOnPreparedListener(onPreparedListener);
			this.videoview.setOnCompletionListener(this);
			this.videoview.setOnErrorListener(this);
			// Setting the URI starts preparation; playback begins in onPreparedListener once the
			// stream is ready.
			this.videoview.setVideoURI(video);
		} catch (Exception e) {
			logger.error("Error playing video", e);
			// Setup failures reach the listener as -1 for both codes.
			this.listener.onVideoError(-1, -1);
		}
	}

	/**
	 * Built when the object is constructed, so every start reuses the same listener instance.
	 */
	private OnPreparedListener onPreparedListener = new OnPreparedListener() {
		public void onPrepared(MediaPlayer mediaplayer) {
			// Analytics starts on its own thread, so focus and playback start are not delayed by
			// it.
			logToAkamai(mediaplayer);
			videoview.requestFocus();
			videoview.start();
			if (listener != null) {
				listener.onVideoStarted();
			}
		}
	};

	@Override
	public void pause() {
		// Pausing is a full stop, so the stream must be started again to resume.
		stop();
	}

	@Override
	public void stop() {
		super.stop();
		stopPlayback();
	}

	@Override
	protected void stopPlayback() {
		// also a stream still preparing: its prepared callback must not start it
		if (this.videoview != null) {
			unsetListeners();
			this.videoview.stopPlayback();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaplayer) {
		// End of stream goes through stop, so the shared state returns to IDLE and the listeners
		// are detached.
		stop();
	}

	@Override
	public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
		if (listener != null) {
			listener.onVideoError(what, extra);
		}
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (listener != null) {
			listener.onInfo(what, extra);
		}
		return false;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (listener != null) {
			listener.onBufferingUpdate(percent);
		}
	}

	@Override
	public void onDestroy() {
		// Only the analytics wrapper is shut down here; the VideoView is not touched.
		AkamaiAnalyticsWrapper.onDestroy();
	}

	@Override
	protected void unsetListeners() {
		AkamaiAnalyticsWrapper.setOnErrorListener(null);
		AkamaiAnalyticsWrapper.setOnCompletionListener(null);
		AkamaiAnalyticsWrapper.setOnBufferingUpdateListener(null);
		AkamaiAnalyticsWrapper.setOnInfoListener(null);
		// The VideoView listeners are cleared as well, so a stream still preparing cannot start
		// itself later.
		this.videoview.setOnPreparedListener(null);
		this.videoview.setOnCompletionListener(null);
		this.videoview.setOnErrorListener(null);
	}

	private void logToAkamai(final MediaPlayer mediaplayer) {
		// A new thread is started on each prepare. It reads the url field when it runs, so a start
		// with a newer URL before then reports the newer one.
		new Thread(new Runnable() {
			@Override
			public void run() {
				AkamaiAnalyticsWrapper.init(callback.getActivity(), configUrl,
						mediaplayer);
				AkamaiAnalyticsWrapper.setStreamURL(url);
			}
		}).start();
	}

	@Override
	public int getType() {
		// Reported as the NATIVE player type.
		return Player.NATIVE;
	}
}
