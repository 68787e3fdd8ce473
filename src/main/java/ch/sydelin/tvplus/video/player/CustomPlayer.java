/*
 * Plays a stream on the activity's surface with the Vitamio MediaPlayer, with player events routed
 * through AkamaiAnalyticsWrapper back to this object. init checks the Vitamio libraries and
 * creates the player. start clears the readiness flags, resets the player, sets the source and
 * display, registers itself as listener and prepares asynchronously. Video starts only when both
 * the prepared callback and a non-zero video size have arrived, in either order. pause and stop
 * detach the listeners and reset the player, and onDestroy releases it.
 */
package ch.sydelin.tvplus.video.player;

import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;

import ch.sydelin.tvplus.MainActivity;
import ch.sydelin.tvplus.analytics.PLAYER;
import ch.sydelin.tvplus.io.PrefsHandler;
import ch.sydelin.tvplus.utils.AkamaiAnalyticsWrapper;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.MediaPlayer.OnBufferingUpdateListener;
import io.vov.vitamio.MediaPlayer.OnCompletionListener;
import io.vov.vitamio.MediaPlayer.OnErrorListener;
import io.vov.vitamio.MediaPlayer.OnInfoListener;
import io.vov.vitamio.MediaPlayer.OnPreparedListener;
import io.vov.vitamio.MediaPlayer.OnVideoSizeChangedListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomPlayer extends Player implements OnErrorListener,
        OnVideoSizeChangedListener, OnCompletionListener,
        OnBufferingUpdateListener, OnInfoListener {

    private final Logger logger = LoggerFactory.getLogger(CustomPlayer.class);
    // layout variables
    private Player.ActivityCallback callback;
    private MediaPlayer mMediaPlayer;
    private MainActivity activity;
    // parameters for callback
    private Player.PlayerListener listener;
    /**
     * This flag and the next gate startVideoPlayback; doCleanUp clears both before each new
     * source.
     */
    private boolean mIsVideoSizeKnown = false;
    private boolean mIsVideoReadyToBePlayed = false;
    /**
     * Width and height are applied to the surface holder just before start.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    public CustomPlayer(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void init(ActivityCallback callback) {
        this.callback = callback;
        // Checks the Vitamio libraries against the activity before the player is built.
        LibsChecker.checkVitamioLibs(callback.getActivity());
        mMediaPlayer = new MediaPlayer(callback.getActivity());

    }

    @Override
    public void start(String url, PlayerListener _listener,
                      PLAYER playerType) {
        // Always reports CUSTOM to analytics, whatever playerType is passed.
        super.start(url, _listener, PLAYER.CUSTOM);

        // Shows the custom control group and hides the native one.
        this.callback.setVideoControlVisibility(View.VISIBLE, View.GONE);
        this.listener = _listener;
        // Clears the flags so a size known from the previous stream cannot start the new one
        // before it is prepared.
        doCleanUp();
        // mMediaPlayer is null if init never ran or onDestroy has released it; the listener then
        // gets UNKNOWN_ERROR for both codes.
        if (mMediaPlayer == null) {
            if (this.listener != null) {
                this.listener.onVideoError(Player.UNKNOWN_ERROR,
                        Player.UNKNOWN_ERROR);
            }
        } else {
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                    doCleanUp();
                }
                // also a player still preparing or stopped needs the reset before a new source
                mMediaPlayer.reset();

                // setDataSource runs only after reset, which returns the player to its idle state.
                mMediaPlayer.setDataSource(url);
                mMediaPlayer.setDisplay(activity.getHolder());
                // monitor this url
                AkamaiAnalyticsWrapper.setStreamURL(url);
                // The wrapper is initialised for each new URL with the config URL from preferences
                // and this player.
                AkamaiAnalyticsWrapper.init(activity, PrefsHandler
                                .getInstance().getAkamaiConfigURL(),
                        mMediaPlayer);
                // Errors, completion, buffering, size and info events reach this object through
                // the wrapper.
                AkamaiAnalyticsWrapper.setOnErrorListenerVitamio(this);
                AkamaiAnalyticsWrapper.setOnCompletionListenerVitamio(this);
                AkamaiAnalyticsWrapper.setOnBufferingUpdateListenerVitamio(this);
                AkamaiAnalyticsWrapper.setOnVideoSizeChangedListenerVitamio(this);
                AkamaiAnalyticsWrapper.setOnInfoListenerVitamio(this);
                AkamaiAnalyticsWrapper
                        .setOnPreparedListenerVitamio(new OnPreparedListener() {
                            // The listener hears onVideoStarted on prepare, even if the size is
                            // not known yet. Example: prepare arrives first, the ready flag is set
                            // and the size flag is false, so nothing starts; a later size event of
                            // 1280x720 then starts playback.
                            public void onPrepared(MediaPlayer mediaplayer) {
                                if (listener != null) {
                                    listener.onVideoStarted();
                                }
                                mIsVideoReadyToBePlayed = true;
                                if (mIsVideoReadyToBePlayed
                                        && mIsVideoSizeKnown) {
                                    startVideoPlayback();

                                    mMediaPlayer.getMetadata();
                                    // The volume stream is set only when playback starts on this
                                    // path, not when onVideoSizeChanged starts it.
                                    activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                                }
                            }
                        });
                // Returns at once; the prepared callback above fires later.
                mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                // call error listener
                logger.error("Error playing video", e);
                // Any exception during setup reaches the listener as UNKNOWN_ERROR for both codes.
                if (this.listener != null) {
                    this.listener.onVideoError(Player.UNKNOWN_ERROR,
                            Player.UNKNOWN_ERROR);
                }
            }
        }

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaplayer, int width,
                                   int height) {
        // ignore size events without width or height
        if (width == 0 || height == 0) {
            return;
        }
        // mIsVideoSizeKnown is now true, so the check below depends only on whether prepare has
        // already happened.
        mIsVideoSizeKnown = true;
        mVideoWidth = width;
        mVideoHeight = height;
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
        if (listener != null) {
            listener.onVideoError(what, extra);
        }
        // Returns false to show the error was not handled here.
        return false;
    }

    private void startVideoPlayback() {
        // Sizes the surface to the video before starting, so the frame matches the reported width
        // and height.
        activity.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
        mMediaPlayer.start();
    }

    private void doCleanUp() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
    }

    @Override
    public void onDestroy() {
        // Stops only while playing, then releases and clears the player; start then reports an
        // error until init runs again.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        AkamaiAnalyticsWrapper.onDestroy();
    }

    @Override
    public void pause() {
        // Pausing is a full stop: the player is reset and a new start is needed to play again.
        stop();
    }

    @Override
    public void stop() {
        super.stop();
        stopPlayback();
    }

    @Override
    protected void stopPlayback() {
        // Works only while isPlaying is true; otherwise the listeners stay registered and nothing
        // is reset.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            // Listeners are detached first, so events raised by the stop and reset do not reach
            // this object.
            unsetListeners();
            mMediaPlayer.stop();
            mMediaPlayer.reset();
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // No key is consumed by this player.
        return false;
    }

    @Override
    protected void unsetListeners() {
        // Clears each listener registered in start, including the prepared one.
        AkamaiAnalyticsWrapper.setOnErrorListenerVitamio(null);
        AkamaiAnalyticsWrapper.setOnCompletionListenerVitamio(null);
        AkamaiAnalyticsWrapper.setOnBufferingUpdateListenerVitamio(null);
        AkamaiAnalyticsWrapper.setOnVideoSizeChangedListenerVitamio(null);
        AkamaiAnalyticsWrapper.setOnInfoListenerVitamio(null);
        AkamaiAnalyticsWrapper.setOnPreparedListenerVitamio(null);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (listener != null) {
            listener.onInfo(what, extra);
        }
        return false;
    }

    /**
     * Completion is ignored; the listener is not told.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (listener != null) {
            listener.onBufferingUpdate(percent);
        }
    }

    @Override
    public int getType() {
        // Reported as the FALLBACK player type.
        return Player.FALLBACK;
    }
}
