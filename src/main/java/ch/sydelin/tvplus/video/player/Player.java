package ch.sydelin.tvplus.video.player;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import ch.sydelin.tvplus.analytics.AnalyticsReceiver;
import ch.sydelin.tvplus.analytics.PLAYER;
import ch.sydelin.tvplus.video.VideoViewCustom;

/**
 * Abstract class that should be inherited by custom player implementations.
 */
public abstract class Player {

    public static final int NATIVE = 0;
    public static final int FALLBACK = 1;
    public static final int CHROME_CAST = 2;
    public static final int UNKNOWN_ERROR = -1;

    private static PlaybackState playbackState = PlaybackState.IDLE;

    /**
     * Implementations may use this listener to notify the event listeners
     */
    public interface PlayerListener {
        void onVideoError(int what, int extra);

        void onInfo(int what, int extra);

        void onBufferingUpdate(int percent);

        void onVideoStarted();
    }

    /**
     * Implementations may use this callback to interop with the hosting
     * activity.
     */
    public interface ActivityCallback {
        Activity getActivity();

        VideoViewCustom getVV();

        void setVideoControlVisibility(int customVisibility, int nativeVisibility);

        View findViewById(int id);

        void pressScreen();

        void logout(boolean callService);

        void setProgressVisibility(boolean visibility);
    }

    /**
     * Initializes the player with the given callback.
     */
    public abstract void init(ActivityCallback callback);

    /**
     * Should be called if playback should start or the url has changed
     *
     * @param url              the url to play
     * @param listener         a lister for error and buffering events
     * @param playerType       the player type reported to analytics
     */
    public synchronized void start(String url, PlayerListener listener,
                                   PLAYER playerType) {
        playbackState = PlaybackState.PLAYING;
        AnalyticsReceiver.notifyPlayerType(playerType);
    }

    public abstract boolean dispatchKeyEvent(KeyEvent event);

    /**
     * Should be called if the playback is paused.
     */
    public synchronized void pause() {
        playbackState = PlaybackState.IDLE;
    }

    /**
     * Should be called if the playback shall stop.
     */
    public synchronized void stop() {
        playbackState = PlaybackState.IDLE;
    }

    /**
     * A player may call this to release its resources when destroyed.
     */
    public abstract void onDestroy();

    /**
     * A player may call this to stop the playback and free resources
     */
    protected abstract void stopPlayback();

    /**
     * A player may call this to release its Listeners
     */
    protected abstract void unsetListeners();

    /**
     * Tells whether the video is playing or not
     *
     * @return true if there is a playback
     */
    public synchronized boolean isPlaying() {
        return playbackState == PlaybackState.PLAYING;
    }

    public synchronized boolean isIdle() {
        return !isPlaying();
    }

    public abstract int getType();

    private enum PlaybackState {
        PLAYING, IDLE
    }

}
