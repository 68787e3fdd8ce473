/*
 * Casts playback to a Cast receiver through the activity's VideoCastManager instead of drawing
 * video locally. The constructor registers a consumer: when the receiver app connects, the
 * consumer tells the subclass, opens the cast controller for the media held in SampleMediaInfo and
 * reports the start to the listener. Any disconnect calls onCastingStopped. start hides the local
 * controls, then restartCasting stops remote media, stores the new URL in SampleMediaInfo and, if
 * connected, toggles playback two seconds later. init raises and onDestroy lowers the manager's UI
 * counter, so each init needs a matching onDestroy.
 */
package ch.sydelin.tvplus.video.player;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import ch.sydelin.tvplus.MainActivity;
import ch.sydelin.tvplus.R;
import ch.sydelin.tvplus.analytics.PLAYER;

import com.google.android.gms.cast.ApplicationMetadata;
import com.cylatra.tv.cast.VideoCastManager;
import com.cylatra.tv.cast.callbacks.VideoCastConsumerImpl;
import com.cylatra.tv.utils.CastUtils;
import com.cylatra.tv.utils.SampleMediaInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ChromeCastPlayer extends Player {

    private final Logger logger = LoggerFactory
            .getLogger(ChromeCastPlayer.class);

    /**
     * Taken from the activity in the constructor; every remote operation in this class goes
     * through it.
     */
    private VideoCastManager mCastManager;
    private VideoCastConsumerImpl mCastConsumer;

    private Player.PlayerListener listener;
    private ActivityCallback callback;
    private MainActivity activity;

    public ChromeCastPlayer(MainActivity activity) {
        // The callbacks read ChromeCastPlayer.this.activity only when they run, which is after the
        // constructor has assigned it below.
        mCastConsumer = new VideoCastConsumerImpl() {

            @Override
            public void onApplicationConnected(
                    ApplicationMetadata appMetadata, String sessionId,
                    boolean wasLaunched) {
                onCastingStarted();

                try {
                    // Opens the controller at position 0 with autoPlay false, using whatever URL
                    // restartCasting last stored in SampleMediaInfo.
                    loadRemoteMedia(0, false);
                } catch (Exception e) {
                    // Load failures are handed to CastUtils with the activity instead of being
                    // thrown, so the listener below is still told the video started.
                    CastUtils.handleException(ChromeCastPlayer.this.activity,
                            e);
                }
                // The listener stays null until start has run.
                if (listener != null) {
                    listener.onVideoStarted();
                }
            }

            // Cast failures are not passed on to the listener.
            @Override
            public void onFailed(int resourceId, int statusCode) {

            }

            @Override
            public void onApplicationDisconnected(int errorCode) {
                onCastingStopped();
            }

            @Override
            public void onDisconnected() {
                onCastingStopped();
            }

            @Override
            public void onConnectionSuspended(int cause) {
                CastUtils.showToast(ChromeCastPlayer.this.activity,
                        R.string.connection_temp_lost);
            }

            @Override
            public void onConnectivityRecovered() {
                CastUtils.showToast(ChromeCastPlayer.this.activity,
                        R.string.connection_recovered);
            }

        };

        this.activity = activity;
        this.mCastManager = activity.getVCM();

        // Registered only after activity and manager are set, so no callback can see them unset.
        mCastManager.addVideoCastConsumer(mCastConsumer);
    }

    public abstract void onCastingStopped();

    public abstract void onCastingStarted();

    @Override
    public void init(ActivityCallback callback) {
        this.callback = callback;
        // init must run before start, because start uses callback without a null check.
        mCastManager.incrementUiCounter();
    }

    @Override
    public void start(String url, PlayerListener listener, PLAYER playerType) {
        // Always reports CHROME_CAST to analytics, whatever playerType the caller passes, and sets
        // the shared base state to PLAYING.
        super.start(url, listener, PLAYER.CHROME_CAST);

        this.listener = listener;
        // Both control groups are hidden, since playback is controlled on the cast side.
        this.callback.setVideoControlVisibility(View.GONE, View.GONE);
        this.callback.setProgressVisibility(false);
        restartCasting(url);

    }

    private boolean isConnected() {
        return mCastManager.isConnected();
    }

    /**
     * Asks the remote device instead of reading the base class's shared state; any exception
     * counts as not playing.
     */
    @Override
    public boolean isPlaying() {
        boolean res = false;
        try {
            res = mCastManager.isRemoteMoviePlaying();
        } catch (Exception e) {
            // ignore the error
        }
        return res;
    }

    /**
     * Empty, so unlike stop it leaves the base state at PLAYING.
     */
    @Override
    public void pause() {
    }

    @Override
    public void stop() {
        super.stop();
        stopPlayback();
    }

    /**
     * The media comes from SampleMediaInfo's shared state, not from a parameter.
     */
    private void loadRemoteMedia(int position, boolean autoPlay) {
        mCastManager.startCastControllerActivity(activity,
                SampleMediaInfo.getMediaInfo(), position, autoPlay);
    }

    @Override
    protected void unsetListeners() {
        // nop
    }

    @Override
    public void onDestroy() {
        // Removing the consumer stops connection callbacks from reaching this player once it is
        // destroyed.
        if (mCastManager != null) {
            mCastManager.removeVideoCastConsumer(mCastConsumer);
            mCastManager.decrementUiCounter();
            mCastConsumer = null;
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume up and down are consumed (true) so the caller does not handle them locally; every
        // other key returns false.
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * The order matters: stop the old media, store the new URL, then start playback.
     */
    protected void restartCasting(String url) {
        stopPlayback();
        SampleMediaInfo.setUrl(url);
        startPlayback();
    }

    @Override
    protected void stopPlayback() {
        // also paused media: only after a stop does startPlayback load the new url
        if (isConnected()) {
            try {
                // Exceptions from the remote stop are swallowed, so restartCasting still goes on
                // to store the URL and start.
                mCastManager.stop();

            } catch (Exception e) {
                // ignore
            }
        }

    }

    /**
     * Does nothing when no device is connected.
     */
    protected void disconnectChromeCast() {
        if (isConnected()) {
            mCastManager.disconnect();
        }
    }

    private void startPlayback() {
        if (isConnected()) {
            // The connection is checked only now and not again when the task runs. The Handler
            // posts to the calling thread's Looper, and togglePlayback runs after 2000 ms;
            // failures are only logged at debug level.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        mCastManager.togglePlayback();
                    } catch (Exception e) {
                        logger.debug(e.getMessage());
                    }
                }
            }, 2000);
        }
    }

    @Override
    public int getType() {
        return Player.CHROME_CAST;
    }

}
