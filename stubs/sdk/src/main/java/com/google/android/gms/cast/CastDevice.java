// Stand-in for a Google Cast receiver device (com.google.android.gms.cast.CastDevice together with the
// session and RemoteMediaPlayer calls made on it). Nothing goes over the network: the device records the
// receiver application launched on it, the media it is asked to load (MediaInfo, autoplay, position) and
// its play/pause state. suspendConnection/recoverConnection act out a lost and recovered connection.
package com.google.android.gms.cast;

public class CastDevice {

    /** Connection events of a session (GoogleApiClient's suspended/connected callbacks). */
    public interface Listener {
        void onConnectionSuspended(int cause);

        void onConnectionRecovered();
    }

    private final String friendlyName;
    private Listener listener;
    private String sessionId;
    private int sessions;
    private MediaInfo mediaInfo;
    private boolean autoplay;
    private int position;
    private boolean playing;

    public CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /** Starts a session running the given receiver application. */
    public synchronized ApplicationMetadata launchApplication(String applicationId, Listener listener) {
        this.listener = listener;
        this.sessionId = friendlyName + "-" + (++sessions);
        return new ApplicationMetadata(applicationId, friendlyName);
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    public synchronized boolean isConnected() {
        return listener != null;
    }

    /** Ends the session; the media keeps playing unless it was stopped first. */
    public synchronized void disconnect() {
        listener = null;
        sessionId = null;
    }

    public synchronized void load(MediaInfo mediaInfo, boolean autoplay, int position) {
        this.mediaInfo = mediaInfo;
        this.autoplay = autoplay;
        this.position = position;
        this.playing = autoplay;
    }

    public synchronized void play() {
        playing = mediaInfo != null;
    }

    public synchronized void pause() {
        playing = false;
    }

    /** Stops playback; the last loaded media stays readable. */
    public synchronized void stop() {
        playing = false;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public synchronized boolean getAutoplay() {
        return autoplay;
    }

    public synchronized int getPosition() {
        return position;
    }

    public void suspendConnection(int cause) {
        Listener l = listener;
        if (l != null) {
            l.onConnectionSuspended(cause);
        }
    }

    public void recoverConnection() {
        Listener l = listener;
        if (l != null) {
            l.onConnectionRecovered();
        }
    }
}
