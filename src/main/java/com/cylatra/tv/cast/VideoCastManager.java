package com.cylatra.tv.cast;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;

import com.cylatra.tv.cast.callbacks.VideoCastConsumerImpl;
import com.cylatra.tv.utils.SampleMediaInfo;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the cast session: a route picked with the MediaRouteButton connects to its device and launches
 * the receiver application, media is loaded and controlled there, and the session's events go to the
 * registered VideoCastConsumerImpl callbacks. Unselecting the route or disconnect() ends the session.
 */
public class VideoCastManager {

    private final Logger logger = LoggerFactory.getLogger(VideoCastManager.class);

    private final String mApplicationId;
    private final MediaRouter mMediaRouter;
    private final Set<VideoCastConsumerImpl> mConsumers = new CopyOnWriteArraySet<VideoCastConsumerImpl>();
    private Context mContext;
    private int mFeatures;
    private int mVisibilityCounter;
    private boolean mStopOnDisconnect;
    private CastDevice mDevice;
    private boolean mStopped;

    private final CastDevice.Listener mDeviceListener = new CastDevice.Listener() {
        @Override
        public void onConnectionSuspended(final int cause) {
            notifyConsumers(new Notifier() {
                public void notify(VideoCastConsumerImpl c) {
                    c.onConnectionSuspended(cause);
                }
            });
        }

        @Override
        public void onConnectionRecovered() {
            notifyConsumers(new Notifier() {
                public void notify(VideoCastConsumerImpl c) {
                    c.onConnectivityRecovered();
                }
            });
        }
    };

    private interface Notifier {
        void notify(VideoCastConsumerImpl consumer);
    }

    private VideoCastManager(Context context, String applicationId) {
        mContext = context;
        mApplicationId = applicationId;
        mMediaRouter = MediaRouter.getInstance(context);
        mMediaRouter.addCallback(new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                onDeviceSelected(route.getDevice());
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                onDeviceUnselected();
            }
        });
    }

    /**
     * targetActivity and dataNamespace are not used: the app has no cast controller screen and no custom
     * data channel.
     */
    public static VideoCastManager initialize(Context context, String applicationId,
            Class<?> targetActivity, String dataNamespace) {
        return new VideoCastManager(context, applicationId);
    }

    /** Bit mask of the optional cast features (1 debugging, 2 lock screen, 4 notification). */
    public void enableFeatures(int features) {
        mFeatures = features;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /** Whether the receiver application is stopped when the session ends. */
    public void setStopOnDisconnect(boolean stopOnDisconnect) {
        mStopOnDisconnect = stopOnDisconnect;
    }

    /** The button offers MediaRouter's routes; this manager hears the pick through its router callback. */
    public void addMediaRouterButton(MediaRouteButton button) {
    }

    public void addVideoCastConsumer(VideoCastConsumerImpl consumer) {
        if (consumer != null) {
            mConsumers.add(consumer);
        }
    }

    public void removeVideoCastConsumer(VideoCastConsumerImpl consumer) {
        if (consumer != null) {
            mConsumers.remove(consumer);
        }
    }

    /** Counts the screens that show cast controls. */
    public synchronized void incrementUiCounter() {
        mVisibilityCounter++;
    }

    public synchronized void decrementUiCounter() {
        mVisibilityCounter--;
    }

    public synchronized boolean isConnected() {
        return mDevice != null;
    }

    public boolean isRemoteMoviePlaying() {
        return device().isPlaying();
    }

    /**
     * Loads the media on the connected device. The app has no cast controller screen of its own, so
     * nothing is started on the phone: the local screen keeps showing the channel.
     */
    public void startCastControllerActivity(Context context, MediaInfo mediaInfo, int position,
            boolean autoPlay) {
        logger.debug("loading {} on the cast device", mediaInfo.getContentId());
        device().load(mediaInfo, autoPlay, position);
        mStopped = false;
    }

    public void stop() {
        device().stop();
        mStopped = true;
    }

    /** Pauses or resumes the loaded media; after stop() it loads the current media and plays it. */
    public void togglePlayback() {
        CastDevice device = device();
        if (mStopped) {
            startCastControllerActivity(mContext, SampleMediaInfo.getMediaInfo(), 0, true);
        } else if (device.isPlaying()) {
            device.pause();
        } else {
            device.play();
        }
    }

    public void disconnect() {
        // Unselecting the route ends the session (onDeviceUnselected).
        mMediaRouter.unselect();
    }

    private synchronized CastDevice device() {
        if (mDevice == null) {
            throw new IllegalStateException("Not connected to a cast device");
        }
        return mDevice;
    }

    private void onDeviceSelected(CastDevice device) {
        final ApplicationMetadata appMetadata = device.launchApplication(mApplicationId, mDeviceListener);
        final String sessionId = device.getSessionId();
        synchronized (this) {
            mDevice = device;
        }
        logger.info("connected to cast device {}", device.getFriendlyName());
        notifyConsumers(new Notifier() {
            public void notify(VideoCastConsumerImpl c) {
                c.onApplicationConnected(appMetadata, sessionId, true);
            }
        });
    }

    private void onDeviceUnselected() {
        CastDevice device;
        synchronized (this) {
            device = mDevice;
            mDevice = null;
        }
        if (device == null) {
            return;
        }
        if (mStopOnDisconnect) {
            device.stop();
        }
        device.disconnect();
        logger.info("disconnected from cast device {}", device.getFriendlyName());
        notifyConsumers(new Notifier() {
            public void notify(VideoCastConsumerImpl c) {
                c.onDisconnected();
            }
        });
    }

    /** A failing consumer is logged and does not keep the others from being told. */
    private void notifyConsumers(Notifier notifier) {
        for (VideoCastConsumerImpl c : mConsumers) {
            try {
                notifier.notify(c);
            } catch (Exception e) {
                logger.error("Failed to inform cast consumer " + c, e);
            }
        }
    }
}
