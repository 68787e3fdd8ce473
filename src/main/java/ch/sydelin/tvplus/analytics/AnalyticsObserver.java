/*
 * Wraps the Google Analytics Android tracker to send screen views, events and timing hits for an
 * app that plays channels and shows ads. One lazily created Tracker serves every call, and custom
 * dimensions and metrics set on it go out with the hits sent after them. An isStarted flag,
 * switched by onStarted and onStopped, decides whether the app start and ad finish events are
 * sent. For the current channel, a StreamTracker subclass reports watch time and, when it stops,
 * the number of stream breaks counted through incrStreamBreaks.
 */
package ch.sydelin.tvplus.analytics;

import android.content.Context;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class AnalyticsObserver {
    /**
     * Set by onStarted and cleared by onStopped; every method that reads or writes it is
     * synchronized on this instance.
     */
    private boolean isStarted = false;
    private StreamTracker streamTracker;
    /**
     * Breaks counted for the current stream; a stopping StreamTracker sends it as metric 3 and
     * then sets it back to zero.
     */
    private int streamBreaksCount = 0;
    private Tracker tracker;
    private GoogleAnalytics analytics = null;
    /**
     * Local dispatch period in seconds; setInterval replaces it.
     */
    private int interval = 120;
    /**
     * Property key passed to getTracker when the Tracker is first created.
     */
    private final String ANALYTICS_KEY;

    /**
     * Constructor
     *
     * @param ctx      - app context
     * @param trackKey - corresponding google analytics key
     */
    public AnalyticsObserver(Context ctx, String trackKey) {
        analytics = GoogleAnalytics.getInstance(ctx);
        ANALYTICS_KEY = trackKey;
        // Hits queue locally and are sent in batches every interval seconds, 120 by default.
        // setInterval changes the period later.
        GAServiceManager.getInstance().setLocalDispatchPeriod(interval);
        // Dry run is turned off here, so hits are really sent until setDryRun(true) is called.
        setDryRun(false);
        analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
    }

    /**
     * Synchronized so that two threads making the first call at once still create just one
     * Tracker.
     */
    private synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = analytics.getTracker(ANALYTICS_KEY);
        }

        return tracker;
    }

    //Add Custom Dimension to Hit(Event or View)
    private void setDimension(int dim, String value) {
        // The value is stored on the tracker and goes out with each later hit. String.valueOf on a
        // null String yields the text "null", so setDimAge(null) sends that word.
        getTracker().set(Fields.customDimension(dim), String.valueOf(value));
    }

    private void setMetric(int met, int value) {
        // The metric is sent as decimal text; for example, 45 becomes "45".
        getTracker().set(Fields.customMetric(met), String.valueOf(value));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //Add Timing or Event to Hit
    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Add default tracking fields to hit//(Event or View)
     */
    public void setScreen(String screenName) {
        MapBuilder builder = MapBuilder.createAppView();
        //Set screen name here
        builder.set("&cd", screenName);
        // Screen views are not gated by isStarted and are queued at once.
        getTracker().send(builder.build());
    }

    /**
     * Add Event to Hit //(Tags)
     */
    private void setEvent(EVENT_CAT category, EVENT_ACTION action, String label) {
        // The label may be null, as it is for app start, and the event value is always 0.
        MapBuilder builder = MapBuilder.createEvent(category.toString(), action.toString(), label, /** Tag value **/ 0L);
        getTracker().send(builder.build());
    }

    /**
     * Add Timing to Hit
     */
    private void setTiming(EVENT_CAT category, long interval, String name, String label) {
        MapBuilder builder = MapBuilder.createTiming(category.toString(),  // Timing category (required)
                interval,       // Timing interval in milliseconds (required)
                name,           // Timing name
                label);         // Timing label
        getTracker().send(builder.build());
    }

    /**
     * Add Timing to Hit for Switch events
     */
    public void setTimingSwitch(long time, String channel) {
        // For example, setTimingSwitch(850, "news") sends a Streaming timing named "Channel
        // Switch" with 850 ms and the label "news".
        setTiming(EVENT_CAT.STREAMING, time, "Channel Switch", channel);
    }

    public synchronized void setEventAppStart() {
        // The app start event is sent only while not started: once onStarted has run, it is
        // dropped until onStopped. Ad finish events are sent only while started.
        if (isStarted == false) {
            setEvent(EVENT_CAT.INTERACTION, EVENT_ACTION.INTERACTION_APP_START, null);
        }
    }

    public synchronized void setEventSkipUser() {
        if (isStarted) {
            setEvent(EVENT_CAT.ADS, EVENT_ACTION.AD_FINISH, "Skip user");
        }
    }

    public synchronized void setEventLoadError() {
        if (isStarted) {
            setEvent(EVENT_CAT.ADS, EVENT_ACTION.AD_FINISH, "Load Error");
        }
    }

    public synchronized void setEventComplete() {
        if (isStarted) {
            setEvent(EVENT_CAT.ADS, EVENT_ACTION.AD_FINISH, "Complete");
        }
    }

    /**
     * The event is sent before the flag is set, so the first onStarted after a stop sends one app
     * start event and a repeated onStarted sends none. The nested synchronized call re-enters the
     * lock this thread already holds.
     */
    public synchronized void onStarted() {
        setEventAppStart();
        isStarted = true;
    }

    /**
     * The flag is cleared first, so ad finish events are dropped from now on; queued hits are then
     * flushed, and after that the current stream is stopped.
     */
    public synchronized void onStopped() {
        isStarted = false;
        GAServiceManager.getInstance().dispatchLocalHits();
        onStreamingStopped();
    }

    public synchronized void onStreamingStopped() {
        setCurrentStream(null);
    }

    /**
     * Not synchronized; it only changes the batching period in the service manager.
     */
    public void setInterval(int seconds) {
        interval = seconds;
        GAServiceManager.getInstance().setLocalDispatchPeriod(interval);
    }

    public void setDryRun(boolean arg) {
        analytics.setDryRun(arg);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //Rest of Event Types
    //////////////////////////////////////////////////////////////////////////////////////////////

    private void setEventAppWatchChannel(String channelName, int data) {
        // The watch time metric is set before the event, so the event hit carries it.
        setWatchTime(data);
        setEvent(EVENT_CAT.INTERACTION, EVENT_ACTION.INTERACTION_WATCH_CHANNEL, channelName);
    }

    /**
     * Sent whatever the started state.
     */
    public void setEventFatalError(String channelName) {
        setEvent(EVENT_CAT.STREAMING, EVENT_ACTION.FATAL_ERROR, channelName);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //Rest of Dimensions & Metrics
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void setDimPremium(ACC_TYPE ty) {
        // Index 1 receives "Premium" or "Free"; the setters below fill indices 2 to 6 in the same
        // way.
        setDimension(1, ty.toString());
    }

    public void setDimGender(GEN ty) {
        setDimension(2, ty.toString());
    }

    public void setDimAge(String ty) {
        setDimension(3, ty);
    }

    public void setDimConnectionType(CONN_TYPE ty) {
        setDimension(4, ty.toString());
    }

    public void setDimPlayerType(PLAYER ty) {
        setDimension(5, ty.toString());
    }

    public void setDimDeviceType(DEVICE ty) {
        setDimension(6, ty.toString());
    }

    //Add stream breaks count
    private void setMetBufferEmpty(int val) {
        // Metric 3 holds the break count.
        setMetric(3, val);
    }

    //Add TimeInSec
    private void setWatchTime(int timeSec) {
        // Metric 1 holds the seconds watched.
        setMetric(1, timeSec);
    }

    /**
     * Sets current stream
     *
     * @param channelName channel identifier, or null to stop tracking
     */
    public synchronized void setCurrentStream(final String channelName) {
        // Passing null only stops and drops the tracker, and it does nothing if no stream is
        // tracked.
        if (channelName == null) {
            if (streamTracker != null) {
                streamTracker.stop();
                streamTracker = null;
            }
        } else {
            if (streamTracker != null) {
                // The old tracker is stopped before it is replaced, so its onStop reports under
                // the channel name it captured.
                streamTracker.stop();
            }

            // The anonymous subclass captures channelName, so each tracker's callbacks always
            // report the channel it was made for.
            streamTracker = new StreamTracker() {
                @Override
                public void notifyAnalytics(int passedSec) {
                    setEventAppWatchChannel(channelName, passedSec);
                }

                @Override
                public void onStop(int passedSec) {
                    // The break count goes out as metric 3 and is then reset, so the next stream
                    // starts from zero; the watch event sent after it carries this metric and the
                    // elapsed seconds.
                    setMetBufferEmpty(streamBreaksCount);

                    resetStreamBreaks();

                    setEventAppWatchChannel(channelName, passedSec);
                }
            };

            streamTracker.start();
        }
    }

    //Stream breaks counter
    public synchronized void incrStreamBreaks() {
        // For example, three calls before the stream stops make metric 3 read "3".
        streamBreaksCount++;
    }

    public synchronized void resetStreamBreaks() {
        streamBreaksCount = 0;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //Types
    //////////////////////////////////////////////////////////////////////////////////////////////
    public enum ACC_TYPE {
        PREMIUM,
        FREE;

        @Override
        public String toString() {
            // Gives the label sent as the dimension value. The default branch lets the method
            // compile, because Java does not treat an enum switch as covering every case.
            switch (this) {
                case PREMIUM:
                    return "Premium";
                case FREE:
                    return "Free";
                default:
                    return "Free";
            }
        }
    }

    public enum GEN {
        MALE,
        FEMALE,
        UNKNOWN;

        @Override
        public String toString() {
            // Gives the label sent for dimension 2.
            switch (this) {
                case MALE:
                    return "Male";
                case FEMALE:
                    return "Female";
                case UNKNOWN:
                    return "Unknown";
                default:
                    return "Unknown";
            }
        }
    }

    public enum CONN_TYPE {
        CELLULAR,
        WIFI,
        ETHERNET,
        UNKNOWN;

        @Override
        public String toString() {
            // Unlike the other labels, these are upper case.
            switch (this) {
                case CELLULAR:
                    return "CELLULAR";
                case WIFI:
                    return "WIFI";
                case ETHERNET:
                    return "ETHERNET";
                case UNKNOWN:
                    return "UNKNOWN";
                default:
                    return "UNKNOWN";
            }
        }
    }

    /**
     * Package-private and used only as the category text of events and timings.
     */
    enum EVENT_CAT {
        INTERACTION,
        STREAMING,
        ADS;

        @Override
        public String toString() {
            // Gives the category string of the hit.
            switch (this) {
                case ADS:
                    return "Ads";
                case INTERACTION:
                    return "Interaction";
                case STREAMING:
                    return "Streaming";
                default:
                    return "Streaming";
            }
        }
    }

    enum EVENT_ACTION {
        INTERACTION_APP_START,
        INTERACTION_WATCH_CHANNEL,
        FATAL_ERROR,
        AD_FINISH;

        @Override
        public String toString() {
            // Gives the action string of the event; the unused default falls back to "Fatal
            // Error".
            switch (this) {
                case INTERACTION_APP_START:
                    return "Interaction App Start";
                case INTERACTION_WATCH_CHANNEL:
                    return "Interaction Watch Channel";
                case FATAL_ERROR:
                    return "Fatal Error";
                case AD_FINISH:
                    return "Ad Finish";
                default:
                    return "Fatal Error";
            }
        }
    }

    public enum DEVICE {
        TABLET,
        PHONE;

        @Override
        public String toString() {
            // Gives the label sent for dimension 6.
            switch (this) {
                case TABLET:
                    return "Tablet";
                case PHONE:
                    return "Phone";
                default:
                    return "Phone";
            }
        }
    }
}
