package com.cylatra.tv.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

/**
 * Callbacks of VideoCastManager, all no-ops; consumers override the ones they need.
 */
public class VideoCastConsumerImpl {

    /** A session runs the receiver application on the picked device. */
    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId,
            boolean wasLaunched) {
    }

    /** An operation failed; resourceId names its message. */
    public void onFailed(int resourceId, int statusCode) {
    }

    /** The receiver application ended on its own. */
    public void onApplicationDisconnected(int errorCode) {
    }

    /** The session with the device ended. */
    public void onDisconnected() {
    }

    public void onConnectionSuspended(int cause) {
    }

    public void onConnectivityRecovered() {
    }
}
