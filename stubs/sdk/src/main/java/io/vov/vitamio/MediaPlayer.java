// Stand-in for the Vitamio SDK (io.vov.vitamio, a native media renderer): no decoding; it keeps
// what it is given and reports prepared and a video size through its listeners on the main looper.
package io.vov.vitamio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.util.Collections;
import java.util.Map;

public class MediaPlayer {

	/** Video size the stand-in reports after prepareAsync. */
	public static final int VIDEO_WIDTH = 1280;
	public static final int VIDEO_HEIGHT = 720;

	private static MediaPlayer lastInstance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private String dataSource;
	private SurfaceHolder display;
	private boolean playing;

	private OnPreparedListener onPreparedListener;
	/**
	 * The error, completion, info, buffering and seek-complete listeners are stored but never
	 * called here, while Vitamio calls them as playback events occur.
	 */
	private OnErrorListener onErrorListener;
	private OnCompletionListener onCompletionListener;
	private OnInfoListener onInfoListener;
	private OnBufferingUpdateListener onBufferingUpdateListener;
	private OnVideoSizeChangedListener onVideoSizeChangedListener;
	private OnSeekCompleteListener onSeekCompleteListener;

	public MediaPlayer(Context ctx) {
		lastInstance = this;
	}

	/** The player created last (test access). */
	public static MediaPlayer getLastInstance() {
		return lastInstance;
	}

	public void setDataSource(String path) {
		dataSource = path;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDisplay(SurfaceHolder sh) {
		display = sh;
	}

	public SurfaceHolder getDisplay() {
		return display;
	}

	/**
	 * Never opens the data source; only posts onPrepared and then a fixed 1280x720 size to the
	 * main looper, whereas Vitamio prepares the stream and reports its real size or an error.
	 */
	public void prepareAsync() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (onPreparedListener != null) {
					onPreparedListener.onPrepared(MediaPlayer.this);
				}
				if (onVideoSizeChangedListener != null) {
					onVideoSizeChangedListener.onVideoSizeChanged(MediaPlayer.this, VIDEO_WIDTH, VIDEO_HEIGHT);
				}
			}
		});
	}

	public void start() {
		playing = true;
	}

	public void pause() {
		playing = false;
	}

	public void stop() {
		playing = false;
	}

	public void reset() {
		playing = false;
		dataSource = null;
	}

	public void release() {
		playing = false;
	}

	public boolean isPlaying() {
		return playing;
	}

	public Map<String, String> getMetadata() {
		return Collections.emptyMap();
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		onPreparedListener = l;
	}

	public void setOnErrorListener(OnErrorListener l) {
		onErrorListener = l;
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		onCompletionListener = l;
	}

	public void setOnInfoListener(OnInfoListener l) {
		onInfoListener = l;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
		onBufferingUpdateListener = l;
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
		onVideoSizeChangedListener = l;
	}

	public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
		onSeekCompleteListener = l;
	}

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnInfoListener {
		boolean onInfo(MediaPlayer mp, int what, int extra);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(MediaPlayer mp, int width, int height);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete(MediaPlayer mp);
	}
}
